package com.bridelin.webui;

import com.bridelin.fileSystem.StorageServerContextFreeException;
import com.bridelin.storageServer.api.batchedProcessing.ZipOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

/**
 * A ZIP archive that is streamed, chunk by chunk, as the body of an HTTP response.
 */
public class Archive extends com.bridelin.storageServer.download.Archive
{
    public Archive(HttpServletResponse p_res, String p_encoding, TimeZone p_userTimeZone)
        throws StorageServerContextFreeException
    {
        // The response is wrapped so that the base archive writes its chunks straight into the
        // response body instead of buffering the whole archive.
        super(new ResponseZipOutput(p_res), p_encoding, p_userTimeZone);
    }

    /**
     * Writes the rest of the archive to the response and flushes it.
     */
    public void finish(HttpServletResponse p_res)
        throws StorageServerContextFreeException
    {
        // The rest of the archive goes to the response given at construction, through the
        // ResponseZipOutput.
        finish();
    }

    /**
     * Sends the zip data to the response; the content type is set before the first bytes.
     */
    private static class ResponseZipOutput implements ZipOutput
    {
        ResponseZipOutput(HttpServletResponse p_res)
        {
            m_res = p_res;
        }

        public void flushChunks(ByteArrayOutputStream p_zipFileFlush) throws IOException
        {
            // The content type has to be set before the first bytes are written. Once the body has
            // started, the response may be committed and header changes no longer take effect.
            if (!m_started)
            {
                m_res.setContentType("application/zip");
                m_started = true;
            }
            p_zipFileFlush.writeTo(m_res.getOutputStream());
        }

        public void finish() throws IOException
        {
            // Flushing pushes out whatever the servlet container still buffers.
            m_res.getOutputStream().flush();
        }

        private final HttpServletResponse m_res;
        private boolean m_started = false;
    }
}
