package org.evdevia.util.aop;

import java.io.File;

/**
 * Deletes a file; handed in by the caller, e.g. <code>File::delete</code>.
 */
public interface IFileDeleter {

	/**
	 * Called with the file to remove; whether it is gone afterwards is up to the implementation.
	 */
	void deleteFile(File file);
}
