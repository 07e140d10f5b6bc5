package org.evdevia.util.sched.impl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

import org.evdevia.util.aop.IFileDeleter;
import org.evdevia.util.sched.cache.IScratchBucket;
import org.evdevia.util.sched.cache.IScratchFileCache;
import org.evdevia.util.sched.cache.ScratchFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Our class for <em>Scheduler</em> based scratch file caches.
 */
public class ScratchFileCacheImpl implements IScratchFileCache {

	/**
	 * Converts a byte count to MB; a file of 1048576 bytes counts as 1.0MB.
	 */
	private static final double MB_FAC = 1.0d / (1024 * 1024);
	private static final Logger log = LoggerFactory.getLogger(ScratchFileCacheImpl.class);

	/**
	 * Handshake between the thread that announced a key and the threads waiting for it; finished
	 * stays true once set, so a later waitForFinish returns at once.
	 */
	private static final class EntryLock {
		private boolean finished;

		public synchronized void waitForFinish(final long timeout) throws InterruptedException {
			if (!finished) {
				wait(timeout);
			}
		}

		public synchronized void finish() {
			finished = true;
			notifyAll();
		}
	}

	/**
	 * Cache record holding the file's size in MB at the time it was added and the time it was last
	 * touched.
	 */
	private static final class CacheEntry implements Comparable<CacheEntry> {
		private final String key;
		private final ScratchFile scratchFile;
		private final double entryMB;
		private long lastAccess;

		public CacheEntry(final String key, final ScratchFile scratchFile, final double entryMB) {
			this.key = key;
			this.scratchFile = scratchFile;
			this.entryMB = entryMB;
			touch();
		}

		public String getKey() {
			return key;
		}

		public ScratchFile getScratchFile() {
			return scratchFile;
		}

		public double getEntryMB() {
			return entryMB;
		}

		public long getLastAccess() {
			return lastAccess;
		}

		public void touch() {
			lastAccess = System.currentTimeMillis();
		}

		@Override
		public int compareTo(final CacheEntry o) {
			// Reversed order so the most recently touched entry compares smallest; the purge queue
			// then polls newest first and keeps the oldest.
			if (lastAccess < o.lastAccess)
				return 1;
			if (lastAccess > o.lastAccess)
				return -1;
			return 0;
		}
	}

	private class ScratchBucketImpl implements IScratchBucket {
		private final String key;
		private ScratchFile scratchFile;
		private boolean closeScratchFile;
		private boolean closed;

		public ScratchBucketImpl(final String key, final ScratchFile scratchFile) {
			this.key = key;
			this.scratchFile = scratchFile;
		}

		@Override
		public void close() throws IOException {
			// Calling close more than once has no further effect.
			if (!closed) {
				closed = true;
				// No file means this bucket got none from the cache and provided none, so the
				// announcement for the key is withdrawn to let waiting threads go.
				if (scratchFile == null) {
					// we have previously created the entry but no file was ever returned
					// --> remove announcement
					cancelAnnouncement(key);
				} else {
					// a new file was flagged for addition,
					if (closeScratchFile) {
						// however it failed to be added
						// --> delete file and close it
						scratchFile.deleteAndClose();
					}
				}
			}
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public ScratchFile getScratchFile() {
			return scratchFile;
		}

		@Override
		public ScratchFile provideScratchFile(final File file, final String mimeType, final String disposition) {
			scratchFile = newScratchFile(file, mimeType, disposition);
			// A rejected file is flagged so that close() deletes it; an accepted one belongs to
			// the cache from now on.
			closeScratchFile = ! addScratchFile(key, scratchFile);
			return scratchFile;
		}
	}

	private double cacheSizeMB;
	private long maxWaitMillis;
	private IFileDeleter fileDeleter;

	private double currentCacheSizeMB;
	private final Map<String, CacheEntry> entriesByKey;
	private final Map<String, EntryLock> announcedKeys;

	/**
	 * The default constructor.
	 */
	public ScratchFileCacheImpl() {
		super();
		entriesByKey = new HashMap<String, CacheEntry>();
		announcedKeys = new HashMap<String, EntryLock>();
	}

	/**
	 * This method wraps a given file with the appropriate decorator class before returning it.
	 * 
	 * @param file
	 *            A file.
	 * @return Returns a {@link ScratchFile} for your <em>file</em>.
	 */
	public ScratchFile newScratchFile(final File file, final String mimeType, final String disposition) {
		return new ScratchFile(fileDeleter, file, mimeType, disposition);
	}

	/**
	 * This method adds the entry to the cache, or rejects it, if it is too large.
	 * 
	 * @param key
	 *            A key.
	 * @param scratchFile
	 *            The {@link ScratchFile} to add for this <em>key</em>.
	 * @return Returns true, if the newly created entry is accepted by the cache.
	 */
	public synchronized boolean addScratchFile(final String key, final ScratchFile scratchFile) {
		// A file larger than one tenth of cacheSizeMB is rejected; with a 100MB cache a 12MB file
		// is not cached and the method returns false.
		final double entryMB = MB_FAC * scratchFile.getFile().length();

		// clean cache announcement
		{
			// The announcement is removed and finished before the size check, so waiting threads
			// are released even when the file is then rejected, and a late waiter does not wait.
			final EntryLock lock = announcedKeys.remove(key);
			if (lock != null) {
				lock.finish();
			}
		}

		// do not cache files greater one tenth of the entire cache
		// TODO make parametrizable
		if (entryMB > cacheSizeMB * 0.1) {
			if (log.isDebugEnabled()) {
				log.debug("Rejecting too large entry [{}] for key [{}] with size [{}MB].", scratchFile, key, entryMB);
			}
			return false;
		}

		if (log.isDebugEnabled()) {
			log.debug("Adding entry [{}] for key [{}] with size [{}MB].", scratchFile, key, entryMB);
		}

		// create and link cache entry
		final CacheEntry oldEntry = entriesByKey.put(key, new CacheEntry(key, scratchFile, entryMB));
		// A replaced entry's file is deleted and its size taken off the total before the new size
		// is added, so currentCacheSizeMB counts each key once.
		if (oldEntry != null) {
			// in case an existing entry was replaced, remove it from the cache
			log.warn("Purging duplicate entry [{}] for key [{}].", oldEntry.getScratchFile(), key);
			oldEntry.getScratchFile().deleteAndClose();
			currentCacheSizeMB -= oldEntry.getEntryMB();
		}
		currentCacheSizeMB += entryMB;
		if (log.isDebugEnabled()) {
			log.debug("Total cache size is now [{}MB].", currentCacheSizeMB);
		}

		// if no more space remains in our cache, ---IT'S GARBAGE COLLECTION TIME!--- :-)
		if (currentCacheSizeMB > cacheSizeMB) {
			// TODO make parametrizable
			final PriorityQueue<CacheEntry> entriesToBePurged = new PriorityQueue<CacheEntry>(256);
			// Purging aims below the limit, at 90% of it, so the next add does not trigger it at
			// once; e.g. a limit of 100MB and a total of 105MB gives 15MB to purge.
			final double toPurgeMB = currentCacheSizeMB - cacheSizeMB * 0.9d;
			double purgedMB = 0;

			// choose oldest entries first
			// newly added entry gets a free pass :-)
			for (final Map.Entry<String, CacheEntry> e : entriesByKey.entrySet()) {
				// The entry just added is never chosen, even if it is the oldest by access time.
				if (e.getKey().equals(key)) {
					continue;
				}
				entriesToBePurged.add(e.getValue());
				purgedMB += e.getValue().getEntryMB();
				// Once the collected entries exceed toPurgeMB, drop the newest ones again while
				// more than one remains, so the queue ends up holding old entries whose total just
				// covers the excess.
				while (purgedMB > toPurgeMB && entriesToBePurged.size() > 1) {
					final CacheEntry leftEntry = entriesToBePurged.poll();
					purgedMB -= leftEntry.getEntryMB();
				}
			}

			// garbage collect entries
			for (final CacheEntry e : entriesToBePurged) {
				if (log.isDebugEnabled()) {
					log.debug("Garbage collecting entry [{}] for key [{}], last modified at [{}].", e.getScratchFile(), e.getKey(),
							e.getLastAccess());
				}

				// Entries chosen for purging leave the map and the running total, and their files are deleted.
				entriesByKey.remove(e.getKey());
				e.getScratchFile().deleteAndClose();
				currentCacheSizeMB -= e.getEntryMB();
			}
		}

		return true;
	}

	public synchronized void cancelAnnouncement(final String key) {
		final EntryLock lock = announcedKeys.remove(key);
		if (lock != null) {
			if (log.isDebugEnabled()) {
				log.debug("Cancelling announcement for key [{}].", key);
			}
			lock.finish();
		}
	}

	/**
	 * Returns one of three kinds: null when this caller has just announced the key and must
	 * provide the file, the EntryLock of another thread's announcement, or the cached ScratchFile.
	 * Doing this under the cache monitor lets only one thread announce a given key.
	 */
	private synchronized Object getScratchFileOrLock(final String key) {
		final CacheEntry entry = entriesByKey.get(key);
		if (entry == null) {
			if (log.isDebugEnabled()) {
				log.debug("Found no entry for key [{}].", key);
			}
			final EntryLock lock = announcedKeys.get(key);
			if (lock == null) {
				if (log.isDebugEnabled()) {
					log.debug("Announcing creation of entry for key [{}].", key);
				}
				announcedKeys.put(key, new EntryLock());
				return null;
			}
			// other thread will provide this file
			// --> wait for the other thread to finish
			else {
				return lock;
			}
		} else {
			entry.touch();
			return entry.getScratchFile();
		}
	}

	/**
	 * This method tries to look up the provided key in the cache. If found, returns the existing entry. Otherwise announces a new entry. Based on the
	 * return value, the caller should decide whether he should (always provide a new file for a key) or not (if a key is already known, then a previous
	 * user created an appropriate {@link ScratchFile}).
	 * 
	 * @param key
	 *            A key.
	 * @return Returns an existing {@link ScratchFile} for the given <em>key</em> or <code>null</code>.
	 * @throws InterruptedException
	 *             Thrown, if this <em>Thread</em> is interrupted while waiting on another <em>Thread</em> that is creating an entry.
	 */
	public ScratchFile getScratchFile(final String key) throws InterruptedException {
		final Object o = getScratchFileOrLock(key);
		if (o == null) {
			return null;
		}
		// Exact class comparison; anything else returned here is a ScratchFile.
		if (o.getClass() == EntryLock.class) {

			if (log.isDebugEnabled()) {
				log.debug("Waiting [{}ms] for another thread to provide data for key [{}]...", maxWaitMillis, key);
			}
			final EntryLock lock = (EntryLock) o;
			// Waits on the lock's own monitor, not the cache's, so the providing thread can still
			// enter addScratchFile or cancelAnnouncement. A maxWaitMillis of 0 waits until
			// notified, as with Object.wait(0).
			lock.waitForFinish(maxWaitMillis);

			// Looks the key up again after waking, because the wait ends on timeout, on a
			// cancelled announcement or on a rejected file as well as on a successful add.
			synchronized (this) {
				final CacheEntry entry = entriesByKey.get(key);
				if (entry == null) {
					if (log.isWarnEnabled()) {
						log.warn("No data after wait for [{}ms] for another thread to provide data for key [{}].", maxWaitMillis, key);
					}
					return null;
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Another thread provided entry [{}] for key [{}].", entry.getScratchFile(), key);
					}
					entry.touch();
					return entry.getScratchFile();
				}
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Found existing entry [{}] for key [{}].", o, key);
			}
			return (ScratchFile) o;
		}
	}

	/**
	 * This method returns the cache's current cache size in MB.
	 * 
	 * @return Returns the total cache size.
	 */
	public synchronized double getCurrentCacheSizeMB() {
		return currentCacheSizeMB;
	}

	/**
	 * This method returns the number of currently announced keys in the cache. Announcements happen only for short periods of time and are removed as
	 * soon as the appropriate entry was provided.
	 * 
	 * @return Returns the number of announced keys.
	 */
	public synchronized int getAnnouncementCount() {
		return announcedKeys.size();
	}

	/**
	 * This method returns the current number of cache entries.
	 * 
	 * @return Returns the number of cache entries.
	 */
	public synchronized int getEntryCount() {
		return entriesByKey.size();
	}

	/**
	 * This method deletes all files in the cache.
	 */
	public synchronized void destroy() {
		// Deletes and drops every cached file; announced keys are left as they are.
		log.info("Purging [{}] cache entries with a total size of [{}MB].", entriesByKey.size(), currentCacheSizeMB);
		for (final Map.Entry<String, CacheEntry> e : entriesByKey.entrySet()) {
			e.getValue().getScratchFile().deleteAndClose();
		}
		entriesByKey.clear();
		currentCacheSizeMB = 0.0d;
	}

	@Override
	public IScratchBucket getBucket(final String key) throws InterruptedException {
		// The lookup may block on another thread's announcement before the bucket is built.
		return new ScratchBucketImpl(key, getScratchFile(key));
	}

	/**
	 * This method returns the maximum cache size in MB.
	 * 
	 * @return Returns the maximum cache size in MB.
	 */
	public double getCacheSizeMB() {
		return cacheSizeMB;
	}

	/**
	 * This method returns the maximum time after that we want to stop waiting for a lock.
	 * 
	 * @return Returns the maximum time after that we want to stop waiting for a lock.
	 */
	public long getMaxWaitMillis() {
		return maxWaitMillis;
	}

	/**
	 * This method returns the file deleter implementation.
	 * 
	 * @return Returns the file deleter implementation.
	 */
	public IFileDeleter getFileDeleter() {
		return fileDeleter;
	}

	/**
	 * This method sets the maximum cache size in MB.
	 * 
	 * @param cacheSizeMB
	 *            The maximum cache size in MB.
	 */
	public void setCacheSizeMB(final double cacheSizeMB) {
		this.cacheSizeMB = cacheSizeMB;
	}

	/**
	 * This method sets the maximum wait time after which we will stop waiting for another thread to have created a cache entry.
	 * 
	 * @param maxWaitMillis
	 *            The maximum wait time after which we will stop waiting for another thread to have created a cache entry.
	 */
	public void setMaxWaitMillis(final long maxWaitMillis) {
		this.maxWaitMillis = maxWaitMillis;
	}

	/**
	 * This method sets the file deleter implementation.
	 * 
	 * @param fileDeleter
	 *            The file deleter implementation.
	 */
	public void setFileDeleter(final IFileDeleter fileDeleter) {
		this.fileDeleter = fileDeleter;
	}
}
