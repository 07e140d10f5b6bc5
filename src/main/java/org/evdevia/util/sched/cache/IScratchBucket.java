package org.evdevia.util.sched.cache;

import java.io.Closeable;
import java.io.File;

/**
 * A bucket of a scratch file cache for one key; closing it withdraws an unfulfilled announcement of the key.
 */
public interface IScratchBucket extends Closeable {

	String getKey();

	/**
	 * Null when nothing is cached yet and this caller is expected to provide the file.
	 */
	ScratchFile getScratchFile();

	/**
	 * Provides the file for this bucket's key, to be cached if the cache takes it.
	 */
	ScratchFile provideScratchFile(File file, String mimeType, String disposition);
}
