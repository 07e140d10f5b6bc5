package org.evdevia.util.sched.cache;

import java.io.File;

import org.evdevia.util.aop.IFileDeleter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cached scratch file with the mime type and disposition to serve it with.
 */
public class ScratchFile {

	private static final Logger log = LoggerFactory.getLogger(ScratchFile.class);

	private final IFileDeleter fileDeleter;
	private final File file;
	private final String mimeType;
	private final String disposition;

	/**
	 * Arguments are stored unchecked; a null deleter only fails once deleteAndClose runs.
	 */
	public ScratchFile(final IFileDeleter fileDeleter, final File file, final String mimeType, final String disposition) {
		this.fileDeleter = fileDeleter;
		this.file = file;
		this.mimeType = mimeType;
		this.disposition = disposition;
	}

	public File getFile() {
		return file;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getDisposition() {
		return disposition;
	}

	/**
	 * Hands the file to the file deleter.
	 */
	public void deleteAndClose() {
		if (log.isDebugEnabled()) {
			log.debug("Deleting scratch file [{}].", file);
		}
		// Nothing here checks that the file is gone afterwards.
		fileDeleter.deleteFile(file);
	}

	@Override
	public String toString() {
		// String.valueOf gives "null" for a null file instead of throwing.
		return String.valueOf(file);
	}
}
