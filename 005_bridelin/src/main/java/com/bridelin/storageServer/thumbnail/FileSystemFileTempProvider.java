package com.bridelin.storageServer.thumbnail;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSystemFileTempProvider {
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/thumbnail/FileSystemFileTempProvider.java#13 $");
	}

	/**
	 * Copy FileSystemFile to temp directory, so it can be processed by
	 * commands that require a file to be on filesystem, not IS.
	 * 
	 * @param p_file
	 *            FileSystemFile
	 * @param p_tempDirectory
	 *            temp directory
	 * @param p_context Context
	 * @return copy of the file on filesystem
	 * @throws BridelinException
	 *             -
	 * @throws IOException
	 *             -
	 */
	public static File copyFileToTemp(final FileSystemFile p_file, final File p_tempDirectory, final Context p_context) throws BridelinException, IOException {
		// The original extension is kept so that tools which detect the format by extension can
		// read the copy.
		String l_extension = ThumbnailGenerator.getInstance().getExtension(
				p_file.getName());

		// copy File to temp
		File l_ret = null;
		try {
			l_ret = File
					.createTempFile("quickView_", "." + l_extension, p_tempDirectory);

			FileOutputStream l_copy = new FileOutputStream(l_ret, false);
			try {
				((com.bridelin.fileSystem.File) p_file).getFileContent(l_copy, false, false, true);
				// A failed copy deletes the partial temp file and rethrows; on success the caller
				// owns the file and must delete it.
				l_copy.flush();
			} finally {
				l_copy.close();
			}
		} catch (IOException l_ex) {
			if (l_ret != null) {
				l_ret.delete();
			}
			throw l_ex;
		} catch (BridelinException l_ex) {
			if (l_ret != null) {
				l_ret.delete();
			}
			throw l_ex;
		}
		return l_ret;
	}
}//end FileSystemFileTempProvider
