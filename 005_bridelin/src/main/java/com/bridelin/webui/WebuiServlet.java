package com.bridelin.webui;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.util.api.ServletUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Responses of the web UI servlet that its request handlers share.
 */
public class WebuiServlet
{
    /**
     * Answers a request about an entry with a page that shows a message, in the user's
     * language, and the entry it concerns.
     *
     * @param p_entryName the full name of the entry the request was about
     * @param p_messageName the key of the message to show
     */
    static void printView(RequestData p_rd, String p_entryName, String p_messageName) throws IOException
    {
        MessageBundle l_bundle = null;
        try
        {
            // With no user, or when the user's bundle cannot be loaded, the page falls back to the
            // default bundle instead of failing.
            l_bundle = (p_rd.getUser() == null) ? null : MessageUtil.getUserMessageBundle(p_rd.getUser());
        }
        catch (BridelinException l_xe)
        {
            WebuiLog.logError("WebuiServlet:30", "Cannot get the language of the user", l_xe);
        }
        if (l_bundle == null)
        {
            l_bundle = MessageUtil.getDefaultMessageBundle();
        }
        // The charset must be set before getWriter, or the writer does not encode in UTF-8.
        p_rd.getRes().setContentType("text/html; charset=UTF-8");
        PrintWriter l_out = p_rd.getRes().getWriter();
        // The entry name and the message both end up in HTML, so both are escaped.
        l_out.println("<html><head><title>" + ServletUtil.makeHtmlSafe(p_entryName) + "</title></head><body>");
        l_out.println("<h3>" + ServletUtil.makeHtmlSafe(p_entryName) + "</h3>");
        l_out.println("<p>" + ServletUtil.makeHtmlSafe(l_bundle.getString(p_messageName)) + "</p>");
        l_out.println("</body></html>");
        // Flushing commits the response with the page as written.
        l_out.flush();
    }
}
