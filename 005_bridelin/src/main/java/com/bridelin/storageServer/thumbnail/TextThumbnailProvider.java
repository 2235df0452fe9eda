/*
 * Renders the start of a text file as a thumbnail image. supportsContentType accepts any content
 * type beginning with "text/". render copies the file to a temporary location and draws its lines
 * in black 9-point text on a white canvas of the requested size. It then passes the image to the
 * inherited writeImage for encoding. An IOException is logged and yields null, and the temporary
 * copy is deleted on every path.
 */
package com.bridelin.storageServer.thumbnail;

import com.bridelin.common.InputStreamUTF8Reader;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.util.XSSLog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class TextThumbnailProvider
    extends BaseThumbnailProvider
{
    static
    {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/thumbnail/TextThumbnailProvider.java#15 $");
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
        return p_contentType.startsWith("text/");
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

        try
        {
            l_file = FileSystemFileTempProvider.copyFileToTemp(p_file, this.getTemporaryDirectory(), p_context);

            BufferedImage l_outputImage = new BufferedImage(p_size.getWidth(), p_size.getHeight(),
                BufferedImage.TYPE_INT_RGB);

            Graphics2D l_output = l_outputImage.createGraphics();
            l_output.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            l_output.setFont(l_output.getFont().deriveFont(9f));
            l_output.setBackground(Color.WHITE);
            l_output.setColor(Color.BLACK);

            // clearRect fills with the background colour set above; without it the new RGB image
            // would stay black.
            l_output.clearRect(0, 0, p_size.getWidth(), p_size.getHeight());

            // open input text file
            try (BufferedReader l_reader = new BufferedReader(new InputStreamUTF8Reader(l_file)))
            {        
                int l_fontHeight = l_output.getFontMetrics().getHeight();
                String l_line;
                // The first baseline sits one font height down, and each further line moves one
                // font height lower: with a font height of 11 and a thumbnail 100 high, baselines
                // 11 to 99 fit nine lines. The height test runs before readLine, so no line is
                // read past the last one drawn. Lines wider than the canvas are clipped.
                for (float l_yOff = l_fontHeight; (l_yOff <= p_size.getHeight()) && ((l_line = l_reader.readLine()) != null); l_yOff += l_fontHeight)
                {
                    l_output.drawString(l_line, 0, l_yOff);
                }
            }

            // Releases the graphics context before the image is encoded.
            l_output.dispose();
            l_output = null;

            l_thumbnailInputStream = this.writeImage(p_file, l_outputImage, p_context);
            if (l_thumbnailInputStream == null)
            {
                // Logged when writeImage returned no stream.
                XSSLog.log(56, "TextThumbnailProviderImpl:108", "Failed to render " + p_file.getName());
            }
        }
        catch (IOException l_ex)
        {
            XSSLog.logException(56, "TextThumbnailProviderImpl:106", "Failed to render " + p_file.getName(),
                l_ex);
        }
        finally
        {
            // clean up, no need to keep the temporary file around
            if (l_file != null)
            {
                l_file.delete();
            }
        }

        return l_thumbnailInputStream;
    }
}
