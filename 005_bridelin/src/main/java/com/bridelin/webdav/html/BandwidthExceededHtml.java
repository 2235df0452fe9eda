package com.bridelin.webdav.html;

import com.bridelin.common.InternalException;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.api.ServletUtil;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Prints the HTML page sent when a download is refused because the bandwidth quota of the entry's
 * top-level directory is used up.
 */
public class BandwidthExceededHtml
{
    /** HTTP status sent with the page (Bandwidth Limit Exceeded). */
    public static final int SC_BANDWIDTH_EXCEEDED = 509;

    /**
     * Writes the page to the given stream.
     *
     * @param p_outStream stream the page is written to
     * @param p_context context of the request
     * @param p_entryName full path of the requested entry
     * @return the HTTP status code to send with the page
     */
    public static int print(OutputStream p_outStream, BridelinServletContext p_context, String p_entryName) throws StorageServerException
    {
        PrintWriter l_out;
        try
        {
            // The utility's InternalException becomes this method's checked
            // StorageServerException.
            l_out = WebdavUtil.getBufferedPrintWriter(p_outStream);
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("BandwidthExceededHtml:40", l_ie, p_context);
        }
        l_out.println("<html>");
        l_out.println("<head>");
        l_out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
        l_out.println("<title>Bandwidth Limit Exceeded</title>");
        l_out.println("</head>");
        l_out.println("<body>");
        l_out.println("<h1>Bandwidth Limit Exceeded</h1>");
        l_out.print("<p>The bandwidth quota for ");
        // The path is escaped so characters like < and & show as text.
        l_out.print(ServletUtil.makeHtmlSafe(p_entryName));
        l_out.println(" has been used up. Please try again later.</p>");
        l_out.println("</body>");
        l_out.println("</html>");
        // PrintWriter never throws on write. checkError flushes and reports whether any write
        // failed.
        l_out.flush();
        if (l_out.checkError())
        {
            throw new StorageServerIOException("BandwidthExceededHtml:99", p_context);
        }
        // Only the code is returned. This method has just the stream, so the caller must set the
        // status.
        return SC_BANDWIDTH_EXCEEDED;
    }

    /**
     * Prevents instantiation.
     */
    private BandwidthExceededHtml() { }
}
