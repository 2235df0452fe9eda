/*
 * Builds RSS feed URLs for saved searches, directories and files, and serves the feed XML when
 * such a URL is requested. The URL builders and the request handlers agree on one format: private
 * search feeds use RSS_PREFIX followed by an internal principal ID, a dash and the search name,
 * while entry feeds add the view parameter set to RSS. printSearch parses that path back, and each
 * print method asks RSS for the XML. The private print helper then buffers the XML, sets the
 * status and length headers and writes the body.
 */
package com.bridelin.webdav.rss;

import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.PrintUTF8Writer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.File;
import com.bridelin.security.HTTPContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.webdav.api.WebdavLogic;
import com.bridelin.webdav.api.WebdavRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the HTTP response once the server determines that the CONTENT TYPE is RSS.
 */
public class RSSResponse {
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/rss/RSSResponse.java#16 $");
	}

	public static final String RSS                  = "RSS";

	public static final String PARAM_VIEW		= "view";

	/**
	 * printSearch requires an authenticated user for this prefix but not for RSS_PUB_PREFIX.
	 */
	public static final String RSS_PREFIX	        = "/_xy-rss-"; // Used for private RSS
	public static final String RSS_PUB_PREFIX	        = "/_xy-rsspub-"; // Used for public RSS

	public static String getSearchRSSURL (String p_searchName, UserBase p_user, HttpServletRequest p_req, Context p_context)
	throws BridelinException {
		// The numeric internal ID is embedded in the URL so printSearch can recover whose search
		// to run.
		int  l_internalPrincipalId = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", p_user, p_context);
		String l_servletOutPrefix = null;
		// An HTTP context supplies the servlet output prefix directly; any other context derives
		// it from the web application module named in its config.
		if (p_context instanceof HTTPContext)
			l_servletOutPrefix = ((HTTPContextImpl)p_context).getWebdavServletOutPrefix();
		else {
		    ContextConfigData l_config = p_context.getContextConfigData();
            WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig (l_config);
            l_servletOutPrefix = l_app.getWebdavServletOutPrefix();
        }
		// Only the private prefix is built here; for internal ID 42 and search "reports" this
		// yields "/_xy-rss-42-reports".
		String         l_entryPath = RSS_PREFIX + l_internalPrincipalId + "-" + p_searchName;
		return WebdavLogic.getEntryURL (l_entryPath, p_req, l_servletOutPrefix);
	}

	public static String getEntryRSSURL (FileSystemEntry p_entry, HttpServletRequest p_req, String p_servletOutPrefix)
	throws BridelinException {
		String         l_entryName = p_entry.getName();
		if (p_entry instanceof FileSystemDirectory)
			l_entryName += "/"; // Add trailing slash to any directories since that is what is used by Webdav
		return getEntryRSSURL (l_entryName, p_req, p_servletOutPrefix);
	}

	public static String getEntryRSSURL (String p_entryName, HttpServletRequest p_req, String p_servletOutPrefix)
	throws BridelinException {
		// For an entry URL of ".../docs/" the result ends in "?view=RSS".
		return WebdavLogic.getEntryURL (p_entryName, p_req, p_servletOutPrefix) + "?"
			+ PARAM_VIEW + "=" + RSS;
	}

	/**
	 * Prints out the rss for the saved search whose URI is passed in.
	 * @param p_searchURI the request URI that specifies which saved search to print
	 * @param p_context the context
	 * @param p_wdReq the webdav request
	 * @return 200 if the search is successfully printed out
	 * @exception BridelinException
	 */
	public static int printSearch(String p_searchURI, BridelinServletContext p_context, WebdavRequest p_wdReq) throws BridelinException {
		RSS l_rss = new RSS(p_context.getHttpServletRequest());
		String l_temp = "";
		// Checks the private prefix first; since the public prefix does not start with it, each
		// URI matches at most one branch.
		if (p_searchURI != null && p_searchURI.startsWith(RSS_PREFIX)) {
		    // Fail if this is an anonymous (unauthenticated) user; private feeds
		    // require a logged-in user
		    if (p_context.getContextUser().getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
		        throw new SavedSearchNotFoundException("RSSResponse:63", p_context);
            l_temp = p_searchURI.substring(RSS_PREFIX.length());// chop off the leading _xy-rss-
		} else if (p_searchURI != null && p_searchURI.startsWith(RSS_PUB_PREFIX)) {
            l_temp = p_searchURI.substring(RSS_PUB_PREFIX.length());// chop off the leading _xy-rsspub-
        } else {
            throw new SavedSearchNotFoundException("RSSResponse:67", p_context);
        }

		String l_internal_pid_str = null;
		String l_searchName = null;
		try {
				// strip off myintpid-
				int l_sepIndex = l_temp.indexOf('-');
				// Splits at the first dash only, so "42-my-report" gives ID "42" and search name
				// "my-report"; a dash inside the name is kept.
				if (l_sepIndex != -1) {
				    l_internal_pid_str = l_temp.substring(0, l_sepIndex);
				    l_searchName = l_temp.substring(l_sepIndex+1);
				}
		} catch (IndexOutOfBoundsException l_ex) {
			// swallow
			// this means a bad URL was given
		}
		// A remainder with no dash leaves both values null and is reported as a missing search.
		if (l_internal_pid_str == null || l_searchName == null)
		    throw new SavedSearchNotFoundException("RSSResponse:83", p_context);

		int l_internal_principal_id;
        try {
            // A non-numeric ID, such as "abc" from "abc-reports", or an empty ID from a leading
            // dash, fails parsing and is also reported as a missing search.
            l_internal_principal_id = Integer.parseInt(l_internal_pid_str);
        } catch (NumberFormatException l_ne) {
            throw new SavedSearchNotFoundException("RSSResponse:89", p_context);
        }
		// RSS builds the feed for the parsed name and owner; print sends it.
		return print(l_rss.printSearch(l_searchName, l_internal_principal_id, p_wdReq, p_context), p_context);
	}

	public static int printDirectory(FileSystemDirectory p_directory, WebdavRequest p_wdReq, BridelinServletContext p_context) throws BridelinException {
		RSS l_rss = new RSS(p_context.getHttpServletRequest());
		return print(l_rss.printDirectory(p_directory, p_wdReq, p_context), p_context);
	}

	public static int printFile(File p_file, WebdavRequest p_wdReq, BridelinServletContext p_context) throws BridelinException {
		RSS l_rss = new RSS(p_context.getHttpServletRequest());
		return print(l_rss.printFile(p_file, p_wdReq, p_context), p_context);
	}

	private static int print(String p_xml, BridelinServletContext p_context) throws BridelinException {
		HttpServletRequest  l_req = p_context.getHttpServletRequest();
		HttpServletResponse l_res = p_context.getHttpServletResponse();
		// Status and content type are set before any body bytes are written, while headers can
		// still change.
		l_res.setStatus(HttpServletResponse.SC_OK);
		l_res.setContentType("application/xml; charset=UTF-8");
		// Buffering the whole body lets the exact Content-Length be sent before streaming.
		ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
		// Closing the writer when the try block ends flushes its bytes into the buffer, so the
		// size read below includes all of them.
		try (PrintWriter l_out = new PrintUTF8Writer(l_bytes, true)) {
			// For HEAD no XML is written, so the buffer stays empty and the Content-Length sent is
			// 0.
			if (!l_req.getMethod().equals("HEAD"))
				l_out.println(p_xml);
		}
		l_res.setContentLength(l_bytes.size());
		try {
			l_bytes.writeTo(l_res.getOutputStream());
			// flushBuffer commits the headers and body to the client; an I/O failure is rethrown
			// as a storage server exception.
			l_res.flushBuffer();
		} catch (IOException l_ioe) { throw new StorageServerIOException("RSSResponse:112", l_ioe, p_context);}
		return HttpServletResponse.SC_OK;
	}

}
