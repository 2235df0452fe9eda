package com.bridelin.webdav.html;

import com.bridelin.common.OutputStreamUTF8Writer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.security.HTTPContextImpl;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.html.api.DirectoryHtml;

import java.io.IOException;
import java.io.OutputStreamWriter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Default directory listing: a table of the readable entries of the directory with a link, the
 * size and the last modification date of each, and a link to the parent directory.
 */
public class DirectoryHtmlImpl implements DirectoryHtml
{
    public int print(Directory p_dir, BridelinServletContext p_context) throws BridelinException
    {
        // An HTTP context supplies its own servlet out prefix; other contexts use the configured
        // one.
        String l_prefix = (p_context instanceof HTTPContext)
                          ? ((HTTPContextImpl)p_context).getWebdavServletOutPrefix()
                          : Parameters.getWebdavServletOutPrefix();
        // The full path of the directory, shown as title and heading.
        String l_dirName = p_dir.getName();

        StringBuffer l_html = new StringBuffer("<html>\n<head>\n");
        l_html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n");
        l_html.append("<title>").append(ServletUtil.makeHtmlSafe(l_dirName)).append("</title>\n");
        l_html.append("</head>\n<body>\n");
        l_html.append("<h1>").append(ServletUtil.makeHtmlSafe(l_dirName)).append("</h1>\n");
        l_html.append("<table>\n<tr><th>Name</th><th>Size</th><th>Last Modified</th></tr>\n");
        // Every directory but the root links to its parent.
        if (l_dirName.length() > 1)
        {
            // The parent gets a trailing slash so the link opens its listing: "/a/b" links to
            // "/a/", and the root's "/" stays "/".
            String l_parent = FileSystemUtil.getParentFullName(l_dirName);
            appendRow(l_html, l_prefix + (l_parent.endsWith("/") ? l_parent : l_parent + "/"), "..", "", "");
        }
        // Only entries the caller may read are listed.
        FileSystemEntry[] l_entries = p_dir.getReadableDirectoryContents(false, true);
        for (int i = 0; i < l_entries.length; i++)
        {
            FileSystemEntry l_entry = l_entries[i];
            boolean l_isDir = l_entry instanceof FileSystemDirectory;
            String l_baseName = FileSystemUtil.getBaseName(l_entry.getName());
            // Directories get a trailing slash on link and label and an empty size column.
            appendRow(l_html, l_prefix + l_entry.getName() + (l_isDir ? "/" : ""),
                      l_baseName + (l_isDir ? "/" : ""),
                      l_isDir ? "" : String.valueOf(l_entry.getEntrySize()),
                      WebdavUtil.formatHTTPDate(l_entry.getLastUpdateTimestamp()));
        }
        l_html.append("</table>\n</body>\n</html>\n");
        // The page is built in full first so Content-Length can be set before any body byte is
        // written.
        String l_content = l_html.toString();

        HttpServletRequest l_req = p_context.getHttpServletRequest();
        HttpServletResponse l_res = p_context.getHttpServletResponse();
        try
        {
            l_res.setStatus(HttpServletResponse.SC_OK);
            l_res.setContentType("text/html; charset=UTF-8");
            l_res.setHeader("Cache-Control", "no-cache");
            // The length counts UTF-8 bytes, not chars ('ä' is 2 bytes), matching
            // OutputStreamUTF8Writer.
            l_res.setContentLength(l_content.getBytes("UTF-8").length);
            // Only write the output if we're not doing a HEAD method
            if (!"HEAD".equals(l_req.getMethod()))
            {
                // The writer is flushed, not closed, leaving the stream to the container.
                OutputStreamWriter l_writer = new OutputStreamUTF8Writer(l_res.getOutputStream());
                l_writer.write(l_content);
                l_writer.flush();
            }
        }
        catch (IOException l_ioe)
        {
            throw new StorageServerIOException("DirectoryHtmlImpl:80", l_ioe, p_context);
        }
        return HttpServletResponse.SC_OK;
    }

    private static void appendRow(StringBuffer p_html, String p_href, String p_label, String p_size, String p_date)
    {
        // The path is first made URL-safe, then escaped for use inside the attribute value.
        p_html.append("<tr><td><a href=\"").append(ServletUtil.makeHtmlSafe(ServletUtil.string2HttpSafe(p_href))).append("\">");
        // The size and date are a number and a formatted date, appended as they are.
        p_html.append(ServletUtil.makeHtmlSafe(p_label)).append("</a></td><td>").append(p_size);
        p_html.append("</td><td>").append(p_date).append("</td></tr>\n");
    }
}
