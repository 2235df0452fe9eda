package com.bridelin.webdav.html;

import com.bridelin.common.OutputStreamUTF8Writer;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.ApplicationFile;

import java.io.IOException;
import java.io.OutputStreamWriter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Generates the page that sends a browser from an application (xapp) folder, or from its landing
 * page requested directly, to the landing page itself. The target URL carries REDIRECT_PARAM=true,
 * so the second request is served as the plain file.
 */
public class RedirectHtml
{
    /** Request parameter that, set to "true", turns the redirect off. */
    public static final String REDIRECT_PARAM = "redirect";

    /**
     * Builds the redirect page for the given landing page.
     *
     * @param p_appFile the landing page to go to
     * @param p_req the current request, or null
     * @param p_servletOutPrefix the WebDAV servlet prefix the URL starts with
     * @param p_context the context of the request
     */
    public static String getRedirectContent(FileSystemEntry p_appFile, HttpServletRequest p_req, String p_servletOutPrefix, Context p_context)
    {
        // Only the path goes through string2HttpSafe; a null prefix counts as empty. Prefix "/dav"
        // and entry "/app/x.html" give "/dav/app/x.html?redirect=true" before encoding.
        String l_url = ServletUtil.string2HttpSafe((p_servletOutPrefix == null ? "" : p_servletOutPrefix) + p_appFile.getName())
                       + "?" + REDIRECT_PARAM + "=true";
        // Other query parameters of the request are handed on to the landing page.
        if (p_req != null && p_req.getQueryString() != null && p_req.getQueryString().length() > 0)
        {
            // The query string is appended as received, after REDIRECT_PARAM.
            l_url += "&" + p_req.getQueryString();
        }
        StringBuffer l_html = new StringBuffer("<html>\n");
        l_html.append("<head>\n");
        l_html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n");
        // A zero-delay refresh redirects browsers without JavaScript. The URL is HTML-escaped for
        // the attribute.
        l_html.append("<meta http-equiv=\"Refresh\" content=\"0; URL=").append(ServletUtil.makeHtmlSafe(l_url)).append("\">\n");
        l_html.append("</head>\n");
        l_html.append("<body>\n");
        l_html.append("<script type=\"text/javascript\">\n");
        // JSONObject.quote gives a quoted, escaped JavaScript string. location.replace keeps the
        // redirect page out of the browser history.
        l_html.append("location.replace(").append(JSONObject.quote(l_url)).append(");\n");
        l_html.append("</script>\n");
        l_html.append("</body>\n");
        l_html.append("</html>\n");
        return l_html.toString();
    }

    /**
     * Answers a GET on an application folder with the redirect page to its landing page.
     *
     * @return the HTTP status code (200)
     */
    public static int printGetResponse(ApplicationFile p_appFile, HttpServletRequest p_req, HttpServletResponse p_res) throws IOException
    {
        // The servlet out prefix and the context come from the application folder.
        return print(getRedirectContent(p_appFile.getAppFileEntry(), p_req, p_appFile.getServletOutPrefix(), p_appFile.getContext()), p_req, p_res);
    }

    /**
     * Answers a GET on a landing page requested without REDIRECT_PARAM with the redirect page.
     *
     * @return the HTTP status code (200)
     */
    public static int printGetResponse(com.bridelin.fileSystem.File p_file, HttpServletRequest p_req, HttpServletResponse p_res, String p_servletOutPrefix) throws IOException
    {
        // The caller supplies the prefix; the context comes from the file.
        return print(getRedirectContent(p_file, p_req, p_servletOutPrefix, p_file.getContextImpl()), p_req, p_res);
    }

    private static int print(String p_content, HttpServletRequest p_req, HttpServletResponse p_res) throws IOException
    {
        // 200 with a page, not a 3xx, so the page itself does the redirect.
        p_res.setStatus(HttpServletResponse.SC_OK);
        p_res.setContentType("text/html; charset=UTF-8");
        p_res.setHeader("Cache-Control", "no-cache");
        // Content-Length counts UTF-8 bytes, the same encoding the writer uses.
        byte[] l_bytes = p_content.getBytes("UTF-8");
        p_res.setContentLength(l_bytes.length);

        // Only write the output if we're not doing a HEAD method
        if (!p_req.getMethod().equals("HEAD"))
        {
            OutputStreamWriter l_writer = new OutputStreamUTF8Writer(p_res.getOutputStream());
            l_writer.write(p_content);
            l_writer.flush();
        }
        return HttpServletResponse.SC_OK;
    }

    /**
     * Prevents instantiation.
     */
    private RedirectHtml() { }
}
