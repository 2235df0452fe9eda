/*
 * Renders thumbnails for image and PDF content by copying the stored file to a temporary file,
 * running the ImageMagick convert command on it, and returning the resulting JPEG as a stream over
 * the output file. The convert path comes from an optional ImageMagickDir setting in a classpath
 * properties file loaded once at class initialization; otherwise the bare command name is used.
 * I/O and execution failures are logged and yield null, while any BridelinException propagates to
 * the caller.
 */
package com.bridelin.storageServer.thumbnail;

import com.bridelin.common.TempFileInputStream;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.exec.ExecWrapper;
import com.bridelin.exec.ExecuteException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.util.XSSLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class ImageMagickThumbnailProvider extends BaseThumbnailProvider {

    /**
     * initProps logs and returns empty properties when the file is missing or unreadable, so
     * ImageMagickDir is then null and the bare command name is used.
     */
    private static Properties PROP_CONFIG = initProps("/imageMagickProvider.properties");
	
	@Override
	public boolean supportsContentType(final String p_contentType) {
        // A null content type counts as unsupported rather than failing on startsWith.
        if (p_contentType == null) {
            return false;            
        }
        return p_contentType.startsWith("image/") || p_contentType.startsWith("application/pdf");
	}

	@Override
	protected InputStream render(final FileSystemFile p_file, final FileSystemEntry.ThumbnailSize p_size, final Context p_context) 
	throws BridelinException {
		
		TempFileInputStream l_tempFileInputStream = null;
		File l_file = null;
		
		try {
			l_file = FileSystemFileTempProvider.copyFileToTemp(p_file, getTemporaryDirectory(), p_context);
			File l_ret = File.createTempFile("quickView_", ".jpg",  getTemporaryDirectory());
			String l_path = l_ret.getAbsolutePath();
			l_ret.delete();	//only the unique path is kept; convert creates the file

			//create command array
			String l_execPath = "convert";

			String l_imageMagickDir = PROP_CONFIG.getProperty("ImageMagickDir");
			if (l_imageMagickDir != null) {
				File l_imgMagicDirInstance = new File (l_imageMagickDir);
				if (l_imgMagicDirInstance.exists()) {
					// getCanonicalPath can throw IOException, which the catch below logs, so
					// render returns null.
					l_execPath = new File (l_imgMagicDirInstance, l_execPath).getCanonicalPath();
				} else {
					XSSLog.log(56,"ImageMagickThumbnailProvider:72","Failed to find imageMagickDir: " + l_imageMagickDir);
				}
			}
			
			// The "[0]" suffix makes convert read only the first frame or page, for example page
			// one of a multi-page PDF; a requested size of 200 by 150 becomes the geometry
			// "200x150".
			String[] l_commandArray = {
					l_execPath, "-strip", "-thumbnail", 
					p_size.getWidth() + "x" + p_size.getHeight(), "-colorspace", "sRGB", 
					"-compress", "JPEG", "-quality", "75", 
					"-limit", "memory", getMaxMemoryInMB() + "MiB",
					l_file.getAbsolutePath() + "[0]",  
					l_path};

		    ExecWrapper l_launch = ExecWrapper.create(l_commandArray);
		    l_launch.run();

			if (XSSLog.m_bQuickViewTrace) {
				String l_commandArrayString = StringUtils.join(l_commandArray, ", ");
				XSSLog.log(55, "ImageMagickThumbnailProvider:111", "Command Array: " + l_commandArrayString);
				XSSLog.log(55, "ImageMagickThumbnailProvider:112", "Exit code: " + l_launch.getReturnValue());
				if (l_launch.getStdOut().length() > 0) {
					XSSLog.log(55, "ImageMagickThumbnailProvider:114", "StdOut:\n" + l_launch.getStdOut());
				}
			}

			// Because l_ret was deleted above, exists() confirms that convert actually wrote the
			// output at l_path; exit code 0 alone is not enough.
			if (l_launch.getReturnValue() == 0 && l_ret != null && l_ret.exists()) {
				l_tempFileInputStream = new TempFileInputStream(new FileInputStream(l_path), new File (l_path));
			} else {		
				XSSLog.log(56,"ImageMagickThumbnailProvider:122","Failed to render " + p_file.getName());
				if (l_launch.getStdErr().length() > 0) {
					//in some cases thumbnailing fails with exit code 0 and non-empty stdErr
					XSSLog.log(56,"ImageMagickThumbnailProvider:123","StdErr: " + l_launch.getStdErr());
				}
			}
		} catch (IOException l_ex) {
			XSSLog.logException(56,"ImageMagickThumbnailProvider:128","Failed to render " + p_file.getName(), l_ex);
		} catch (ExecuteException l_ex) {
			XSSLog.logException(56,"ImageMagickThumbnailProvider:130","Failed to render " + p_file.getName(), l_ex);
		} finally {
			// Only the input copy is removed here; the output file at l_path is handed to the
			// returned stream.
			if (l_file != null) {
				l_file.delete();
			}
		}
		// Null when rendering failed; errors are logged rather than thrown, except
		// BridelinException.
		return l_tempFileInputStream;
	}//end render

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/thumbnail/ImageMagickThumbnailProvider.java#20 $");
	}
}//end ImageMagickThumbnailProvider
