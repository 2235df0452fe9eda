package com.bridelin.storageServer.thumbnail;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.StorageServerContextFreeException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.thumbnail.ThumbnailProvider;
import com.bridelin.util.XSSLog;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public abstract class BaseThumbnailProvider extends ThumbnailProvider {

	/**
	 * Resolved once under the instance lock, then reused for all thumbnails from this provider.
	 */
	private File m_tempDirectory = null;
	
	/**
	 * This is the tolerance used to determine if the image should be rescaled to a smaller size.
	 * It is expressed in pixels. Only images that exceed the desired image size by less or equal
	 * the tolerance won't be scaled;
	 */
	private static final double SCALE_TOLERANCE = 10d;
	
    /**
     * Gets directory for temporary files.
     * @return temp directory
     * @throws BridelinException if fails to get temp directory 
     */
    @Override
    public File getTemporaryDirectory () throws BridelinException {
    	synchronized (this) {	// to prevent obtaining System Property more than once
	    	if (m_tempDirectory == null) {
				try {
					// If java.io.tmpdir is not set, getProperty returns null and the File
					// constructor throws, which is reported as a
					// StorageServerContextFreeException.
					m_tempDirectory = new File(System.getProperty("java.io.tmpdir"));
				} catch (Exception l_ex) {
					throw new StorageServerContextFreeException("BaseThumbnailProvider:53 Can not get temporary directory",l_ex);
				}
	    	}
			return m_tempDirectory;
    	}
    }//end getTemporaryDirectory

	@Override
	public final InputStream generateThumbnail(final FileSystemEntry p_entry, final FileSystemEntry.ThumbnailSize p_size, final Context p_context)
			throws BridelinException {
		
		// Folders and other non-file entries get no thumbnail; null here means "not supported",
		// the same as a failed render.
		if (!(p_entry instanceof FileSystemFile)) {
			return null;
		}
		
        long l_startTime = 0;
        InputStream l_thumbnailInputSteam = null;
        
        // The start time is taken only when tracing is on, and the elapsed time is read only under
        // the same flag.
        if (XSSLog.m_bQuickViewTrace) {
        	l_startTime = System.currentTimeMillis();
        	XSSLog.log(55, "BaseThumbnailProvider:89", "Start rendering thumbnail for: \"" + p_entry.getName() + "\" using provider: " + this.getClass().getName());
        }
        
        // Any BridelinException from render() passes through without the end trace line.
        l_thumbnailInputSteam = render((FileSystemFile)p_entry, p_size, p_context);
        
        if (XSSLog.m_bQuickViewTrace) {
        	long l_executionTime = System.currentTimeMillis() - l_startTime;
        	// Example: 2345 ms is logged as 2 seconds and 345 milliseconds.
        	long l_executionSeconds = l_executionTime / 1000;
        	long l_executionMillis = l_executionTime % 1000;
        	
        	XSSLog.log(55, "BaseThumbnailProvider:94", "End rendering thumbnail for: \"" + p_entry.getName() + "\". The execution took " + l_executionSeconds + " seconds and " + l_executionMillis + " milliseconds. Result: " + 
        			(l_thumbnailInputSteam != null ? "SUCCESS" : "FAIL"));
        }
        return l_thumbnailInputSteam;
	}
	
    /**
     * Loads properties file with provider configuration.
     * Assuming the file is on the classPath.
     * @param p_fileName Property file to load
     * @return configuration properties
     */
    protected static Properties initProps (final String p_fileName) {
    	Properties l_props = new Properties();
    	InputStream l_propInput = null;
    	try {
    		try {
    			// Loaded through this class's resource lookup, so a name starting with "/" is
    			// resolved from the classpath root.
    			l_propInput = ImageMagickThumbnailProvider.class.getResourceAsStream(p_fileName);
    			if (l_propInput != null) {
    				l_props.load(l_propInput);
    			} else {
    				// A missing file is only logged; callers get empty Properties and must handle
    				// absent keys.
    				XSSLog.log(56,"BaseThumbnailProvider:58","Failed to find provider config file. Please make sure " + p_fileName + " is on the classpath.");
    			}
    		} finally {
    			if (l_propInput != null) {
    				l_propInput.close();
    			}
    		}
    	} catch (IOException l_ex) {
    		// On a read error, any properties already loaded stay in the returned object.
    		XSSLog.logException(56,"BaseThumbnailProvider:67","Failed to load provider config.", l_ex);
    	}
    	return l_props;
    }
    
    /**
     * For internal access.
     * Gets writer for jpeg image.
     * @param p_context Context
     * @return JPEG image writer
     * @throws BridelinException if no JPEG image writer is available
     */
    protected ImageWriter getWriter (final Context p_context) throws BridelinException {
        Iterator<ImageWriter> l_writerIter = ImageIO.getImageWritersByFormatName("jpg");
        if (!l_writerIter.hasNext()) {
            throw new StorageServerException("ThumbnailProviderImpl:75 - Could not find JPEG image writer", p_context);
        }
        // The first writer found is used, and a new writer is taken on every call.
        return l_writerIter.next();
    }

	/**
	 * Scales image if needed and encodes it as JPEG.<br>
	 * @param p_file File passed on to writeImage
	 * @param l_sourceImage source image
	 * @param p_size desired size
	 * @param p_context Context
	 * @return stream with the encoded image
	 * @throws IOException -
	 * @throws BridelinException -
	 */
	protected InputStream scaleAndOutputImage(final FileSystemFile p_file,
			final BufferedImage l_sourceImage, final FileSystemEntry.ThumbnailSize p_size, final Context p_context) 
	throws IOException, BridelinException {
		
		// When neither branch condition holds, the source image is encoded as it is.
		BufferedImage l_outputImage = l_sourceImage;
		// Held as doubles so the scale ratios below are not cut off by integer division.
		double p_width = l_sourceImage.getWidth();
		double p_height = l_sourceImage.getHeight();
		
		//Scale image to smaller size
		//nonstandard scale will be scaled down to closest standard size.
		//resizing image that has transparency won't work properly =>
		//it can produce virtually random colours or total garbage.
		if (p_width > p_size.getWidth() + SCALE_TOLERANCE || 
				p_height > p_size.getHeight() + SCALE_TOLERANCE || 
				l_sourceImage.getTransparency() != Transparency.OPAQUE) {
			
			//calc scale factor that scales max(wxh) to standard size
			double l_scale = Math.min(
					Math.min(p_size.getWidth(), p_width)/p_width, 
					Math.min(p_size.getHeight(), p_height)/p_height);
			
			//Create destination image
			l_outputImage = new BufferedImage(
					(int) (p_width * l_scale), (int) (p_height * l_scale), 
					BufferedImage.TYPE_USHORT_565_RGB);
			
			//Scale source image
			Graphics2D l_output = l_outputImage.createGraphics();
			// Speed is favoured over quality for thumbnails.
			l_output.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			l_output.drawImage(l_sourceImage, AffineTransform.getScaleInstance(l_scale, l_scale), null);
			l_output.dispose();
			l_output = null;
		}
		return writeImage(p_file, l_outputImage, p_context);
	}

	/**
	 * Encodes image as JPEG in memory.
	 * @param p_file ignored
	 * @param l_outputImage image
	 * @param p_context Context
	 * @return stream with the encoded image
	 * @throws IOException -
	 * @throws BridelinException -
	 */
	protected InputStream writeImage(final FileSystemFile p_file,
			final BufferedImage l_outputImage, final Context p_context) 
	throws IOException, BridelinException {
		
		ImageWriter l_writer = getWriter(p_context);
		
		// The compression quality can only be set in explicit mode; otherwise
		// setCompressionQuality throws.
		ImageWriteParam l_params = l_writer.getDefaultWriteParam();
        l_params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        l_params.setCompressionQuality(0.75f);

        //initial buffer size of 20kB
        ByteArrayOutputStream l_thumb = new ByteArrayOutputStream(20*1024);

        // The ImageIO stream is closed and the writer disposed; closing the stream flushes the
        // encoded bytes into l_thumb.
        try {
            ImageOutputStream l_imageOutput = ImageIO.createImageOutputStream(l_thumb);
            try {
                l_writer.setOutput(l_imageOutput);
                l_writer.write(null, new IIOImage(l_outputImage, null, null), l_params);
            } finally {
                l_imageOutput.close();
            }
        } finally {
            l_writer.dispose();
        }
        
        // The whole JPEG is held in memory, so the stream returned needs no cleanup.
        return new ByteArrayInputStream(l_thumb.toByteArray());
	}

	/**
	 * Renders provided image.<br>
	 * @param p_file source image
	 * @param p_size desired dimensions
	 * @param p_context Context
	 * @return If successful returns thumbnail, null otherwise.
	 */
	protected abstract InputStream render (final FileSystemFile p_file, 
			final FileSystemEntry.ThumbnailSize p_size, final Context p_context) throws BridelinException;

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/thumbnail/BaseThumbnailProvider.java#19 $");
	}
}
