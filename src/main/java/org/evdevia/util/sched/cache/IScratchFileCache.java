package org.evdevia.util.sched.cache;

/**
 * A cache of scratch files by key, handed out in buckets.
 */
public interface IScratchFileCache {

	/**
	 * Returns the bucket for a key: it holds the cached file, or none when the caller is to provide it. Waits while
	 * another thread provides the file for that key.
	 */
	IScratchBucket getBucket(String key) throws InterruptedException;
}
