/*
 * Produces image thumbnails by decoding files with the JDK's ImageIO readers. supportsContentType
 * accepts a content type only when its base MIME type matches one reported by
 * getSupportedMIMETypes. render copies the file to a temporary directory and picks the first
 * reader that recognises the bytes. It decodes a subsampled copy near the requested size and hands
 * it to the inherited scaleAndOutputImage. Any failure is logged and yields null, and the reader,
 * stream and temporary copy are released on every path.
 */
package com.bridelin.storageServer.thumbnail;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.util.XSSLog;

import java.awt.color.CMMException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.IOUtils;

public class ImageThumbnailProvider
    extends BaseThumbnailProvider
{
    static
    {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/thumbnail/ImageThumbnailProvider.java#18 $");
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean supportsContentType(String p_contentType)
    {
        if (p_contentType == null)
        {
            return false;
        }

        String[] l_supportedMIMETypes = this.getSupportedMIMETypes();

        // Drops any parameters after the first semicolon, so "image/png;q=1" becomes "image/png";
        // the match below is exact and case-sensitive.
        String l_mimeType = p_contentType.replaceAll(";.*$", "");

        for (String l_supportedMIME : l_supportedMIMETypes)
        {
            if (l_supportedMIME.equals(l_mimeType))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected InputStream render(FileSystemFile p_file, FileSystemEntry.ThumbnailSize p_size, Context p_context)
        throws BridelinException
    {
        InputStream l_thumbnailInputStream = null;
        File l_file = null;
        ImageInputStream l_input = null;
        ImageReader l_reader = null;

        try
        {
            l_file = FileSystemFileTempProvider.copyFileToTemp(p_file, this.getTemporaryDirectory(), p_context);

            // Turns off ImageIO's disk cache for streams; the setting is static and affects every
            // ImageIO user in the JVM.
            ImageIO.setUseCache(false);
            l_input = ImageIO.createImageInputStream(l_file);
            // Null means no stream provider can wrap the file, and render returns null without
            // logging.
            if (l_input == null)
            {
                return null;
            }

            Iterator<ImageReader> l_readers = ImageIO.getImageReaders(l_input);
            if (!l_readers.hasNext())
            {
                // No registered reader recognised the format, so there is no thumbnail.
                return null;
            }
            // Use the first available reader
            l_reader = l_readers.next();
            l_reader.setInput(l_input);

            // Get the best dimensions for the thumbnail (with subsampling)
            int l_minIndex = l_reader.getMinIndex();
            double l_width = l_reader.getWidth(l_minIndex);
            double l_height = l_reader.getHeight(l_minIndex);
            double l_samplingRateX = l_width / p_size.getWidth();
            double l_samplingRateY = l_height / p_size.getHeight();
            // The period is the larger shrink ratio, rounded down so the decoded image is never
            // smaller than the target in its limiting dimension: 1600x1200 to 100x100 gives ratios
            // 16 and 12, period 16, and a 100x75 decode. The 1.0 floor stops small images, such as
            // a 50-pixel width giving 0.5, from producing period 0, which ImageIO rejects.
            double l_samplingRate = Math.floor(Math.max(Math.max(l_samplingRateY, l_samplingRateX), 1.0));

            ImageReadParam l_param = l_reader.getDefaultReadParam();
            // Keeps every n-th pixel in both directions, starting at the top-left corner.
            l_param.setSourceSubsampling((int) l_samplingRate, (int) l_samplingRate, 0, 0);

            // Generate a smaller BufferedImage (subsample) than the original to save on memory
            BufferedImage l_sourceImage = l_reader.read(0, l_param);

            if (l_sourceImage != null)
            {
                // Final resizing and encoding are left to the base class.
                l_thumbnailInputStream = this.scaleAndOutputImage(p_file, l_sourceImage, p_size, p_context);
            }

            if (l_thumbnailInputStream == null)
            {
                XSSLog.log(56, "ImageThumbnailProvider:124", "Failed to render " + p_file.getName());
            }
        }
        catch (CMMException l_ex)
        {
            XSSLog.logException(56, "ImageThumbnailProvider:125", "Failed to render " + p_file.getName(),
                l_ex);
        }
        catch (IIOException l_ex)
        {
            XSSLog.logException(56, "ImageThumbnailProvider:126", "Failed to render " + p_file.getName(),
                l_ex);
        }
        catch (IOException l_ex)
        {
            XSSLog.logException(56, "ImageThumbnailProvider:128", "Failed to render " + p_file.getName(),
                l_ex);
        }
        catch (Exception l_ex)
        {
            // Any other rendering failure is logged and no thumbnail is returned
            XSSLog.logException(56, "ImageThumbnailProvider:133", "Failed to render " + p_file.getName(),
                l_ex);
        }
        finally
        {
            // Runs after success, early return or failure alike; closeQuietly tolerates a null
            // stream and swallows close errors.
            if (l_reader != null)
            {
                l_reader.dispose();
            }
            IOUtils.closeQuietly(l_input);
            // clean up, no need to keep the temporary file around
            if (l_file != null)
            {
                l_file.delete();
            }
        }

        return l_thumbnailInputStream;
    }

    /**
     * Returns an array of supported mime-types
     * 
     * @return An array of supported mime-types
     */
    protected String[] getSupportedMIMETypes()
    {
        // Lists the MIME types of every ImageIO reader registered in the running JVM; a subclass
        // can override this to narrow what supportsContentType accepts.
        return ImageIO.getReaderMIMETypes();
    }
}
