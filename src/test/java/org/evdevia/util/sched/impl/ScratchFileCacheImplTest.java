/*
 * Unit tests of ScratchFileCacheImpl with a 1 MB cache, temp-folder files deleted by File::delete
 * and a 5 s wait limit. They cover caching a provided file, refusing an oversized one,
 * least-recently-used purging, waiting on another caller's announcement, and replacing and
 * destroying entries. A separate single-thread executor plays the competing caller.
 */
package org.evdevia.util.sched.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.evdevia.util.sched.cache.IScratchBucket;
import org.evdevia.util.sched.cache.ScratchFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScratchFileCacheImplTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private ScratchFileCacheImpl cache;
	private ExecutorService waiter;

	@Before
	public void setUp() {
		cache = new ScratchFileCacheImpl();
		// Using File::delete means file.exists() shows whether the cache has let a file go.
		cache.setFileDeleter(File::delete);
		cache.setCacheSizeMB(1);
		cache.setMaxWaitMillis(5000);
		waiter = Executors.newSingleThreadExecutor();
	}

	@After
	public void tearDown() {
		waiter.shutdownNow();
	}

	/**
	 * Writes that many zero bytes to a new file in the temporary folder.
	 */
	private File newFile(final int bytes) throws IOException {
		return Files.write(folder.newFile().toPath(), new byte[bytes]).toFile();
	}

	/**
	 * Gets a bucket, provides the file and closes the bucket, as one caller filling a key would.
	 */
	private ScratchFile provide(final String key, final File file) throws Exception {
		try (IScratchBucket bucket = cache.getBucket(key)) {
			return bucket.provideScratchFile(file, "application/octet-stream", "attachment");
		}
	}

	/** Lets another thread ask for the key and returns once it is in the given state. */
	private Future<ScratchFile> waitingGet(final String key, final Thread.State state) throws Exception {
		final AtomicReference<Thread> thread = new AtomicReference<>();
		// Records the worker thread so the loop below can watch its state.
		final Future<ScratchFile> result = waiter.submit(() -> {
			thread.set(Thread.currentThread());
			try (IScratchBucket bucket = cache.getBucket(key)) {
				return bucket.getScratchFile();
			}
		});
		// Spins until that thread reaches the given state: TIMED_WAITING while it waits on an
		// announced key, BLOCKED while it waits for a lock.
		while (thread.get() == null || thread.get().getState() != state) {
			Thread.sleep(1);
		}
		return result;
	}

	@Test
	public void cachesProvidedFileForTheNextBucket() throws Exception {
		final File file = newFile(1000);
		final ScratchFile provided;
		try (IScratchBucket bucket = cache.getBucket("k")) {
			// The first bucket for a key has no file, so this caller is the one to provide it.
			assertNull(bucket.getScratchFile());
			provided = bucket.provideScratchFile(file, "text/plain", "inline");
		}
		try (IScratchBucket bucket = cache.getBucket("k")) {
			assertSame(provided, bucket.getScratchFile());
			assertEquals("text/plain", bucket.getScratchFile().getMimeType());
		}
		// A file the cache takes is kept on disk.
		assertTrue(file.exists());
	}

	@Test
	public void rejectsFileLargerThanATenthAndDeletesItOnClose() throws Exception {
		// 110000 bytes is more than a tenth of 1 MB (1048576 / 10 = 104857.6), so the test expects
		// the cache to refuse the file.
		final File file = newFile(110_000);
		try (IScratchBucket bucket = cache.getBucket("big")) {
			bucket.provideScratchFile(file, "text/plain", "inline");
			// The provider keeps the file while its bucket is open; closing the bucket deletes it.
			assertTrue(file.exists());
		}
		assertFalse(file.exists());
		assertEquals(0, cache.getEntryCount());
	}

	@Test
	public void purgesLeastRecentlyUsedEntriesAndTheirFiles() throws Exception {
		// Eleven files of 100000 bytes: ten fit in 1 MB (1000000 ≤ 1048576), the eleventh does
		// not.
		final File[] files = new File[11];
		for (int i = 0; i < files.length; i++) {
			files[i] = newFile(100_000);
		}
		for (int i = 0; i < 10; i++) {
			provide("k" + i, files[i]);
			// The sleeps keep the access times apart, so the LRU order is strict.
			Thread.sleep(3);
		}
		// Touching k0 makes it recently used, which leaves k1 the oldest entry.
		cache.getBucket("k0").close();
		Thread.sleep(3);
		provide("k10", files[10]);

		// Adding k10 is expected to evict only k1 and delete its file.
		assertEquals(10, cache.getEntryCount());
		assertFalse(files[1].exists());
		assertNull(cache.getBucket("k1").getScratchFile());
		assertNotNull(cache.getBucket("k0").getScratchFile());
		assertNotNull(cache.getBucket("k10").getScratchFile());
		assertTrue(cache.getCurrentCacheSizeMB() <= cache.getCacheSizeMB());
	}

	@Test
	public void waiterGetsTheFileOrIsReleasedWhenTheAnnouncementIsWithdrawn() throws Exception {
		// This bucket announces k but does not provide a file yet.
		final IScratchBucket provider = cache.getBucket("k");
		final Future<ScratchFile> provided = waitingGet("k", Thread.State.TIMED_WAITING);
		final ScratchFile file = provider.provideScratchFile(newFile(1000), "text/plain", "inline");
		provider.close();
		// The waiter receives the very ScratchFile that was provided.
		assertSame(file, provided.get());

		final IScratchBucket withdrawing = cache.getBucket("none");
		final Future<ScratchFile> released = waitingGet("none", Thread.State.TIMED_WAITING);
		final long start = System.currentTimeMillis();
		// Closing without providing withdraws the announcement, releasing the waiter with no file
		// and well within the 5 s limit.
		withdrawing.close();
		assertNull(released.get());
		assertTrue(System.currentTimeMillis() - start < cache.getMaxWaitMillis());
		assertEquals(0, cache.getAnnouncementCount());

		// a waiter that reaches the announcement's lock only after the file was added does not wait
		final IScratchBucket early = cache.getBucket("late");
		// Reads the private announcement map by reflection to get the lock object for "late".
		final Field announced = ScratchFileCacheImpl.class.getDeclaredField("announcedKeys");
		announced.setAccessible(true);
		final Object lock = ((Map<?, ?>) announced.get(cache)).get("late");
		final Future<ScratchFile> late;
		final ScratchFile lateFile;
		synchronized (lock) {
			late = waitingGet("late", Thread.State.BLOCKED);
			lateFile = early.provideScratchFile(newFile(1000), "text/plain", "inline");
		}
		// The waiter returns the provided file within a second.
		assertSame(lateFile, late.get(1, TimeUnit.SECONDS));
	}

	@Test
	public void replacesDuplicateAndDestroysAll() throws Exception {
		final File first = newFile(1000);
		final File second = newFile(2000);
		provide("k", first);
		// A second file for the same key is expected to replace the first and delete it.
		provide("k", second);
		assertFalse(first.exists());
		assertEquals(second, cache.getBucket("k").getScratchFile().getFile());
		assertEquals(1, cache.getEntryCount());

		// destroy is expected to delete every cached file and reset the count and the size to
		// zero.
		cache.destroy();
		assertFalse(second.exists());
		assertEquals(0, cache.getEntryCount());
		assertEquals(0.0d, cache.getCurrentCacheSizeMB(), 0.0d);
	}
}
