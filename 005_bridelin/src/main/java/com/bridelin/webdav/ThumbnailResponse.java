/*
 * Writes a thumbnail image for an entry into the servlet response. The size comes from a request
 * parameter and defaults to SMALL. printThumbnail picks one of three paths: a headers-only reply
 * for HEAD, a streamed body, or a redirect to a default thumbnail when the entry yields no stream.
 * Every path sets the same cache and validation headers through setCommonHeaders, and every
 * IOException reaches the caller wrapped in a StorageServerException.
 */
package com.bridelin.webdav;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.File;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.api.WebappOptionsProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

public class ThumbnailResponse
{
	public static final String VIEW_THUMBNAIL = "thumb"; //$NON-NLS-1$
	public static final String PARAM_SIZE = "thumbnailSize"; //$NON-NLS-1$

	static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/ThumbnailResponse.java#8 $"); }

	public static int printThumbnail(FileSystemEntry p_entry, HTTPContext p_context, WebdavStatusImpl p_res) throws BridelinException
	{
		try
		{
			// The parameter must match a ThumbnailSize constant name exactly; any other value
			// makes valueOf throw IllegalArgumentException, which the IOException handler below
			// does not catch.
			FileSystemEntry.ThumbnailSize l_size = FileSystemEntry.ThumbnailSize.valueOf(ServletUtil.getStringParameter(p_context.getHttpServletRequest(), PARAM_SIZE, "SMALL")); //$NON-NLS-1$

			//make thumbnail
			java.io.InputStream l_thumbStream = p_entry.getThumbnail(l_size, p_context);
			//print thumb content
			if (l_thumbStream != null)
			{
				if (p_context.getHttpServletRequest().getMethod().equals("HEAD"))
				{	// handle head request
					return writeHead(p_entry, p_context, p_res, l_thumbStream);
				}
				return writeThumbnailStream(p_entry, p_context, p_res, l_thumbStream);
			}
			else
			{
				// With no stream, the fallback always asks for the LARGE size, whatever size was
				// requested.
				return handleDefault(p_entry, FileSystemEntry.ThumbnailSize.LARGE, p_context, p_res);
			}
		}
		catch(java.io.IOException l_ex)
		{
			// IOException is wrapped with the entry name, so callers only see Bridelin exceptions.
			throw new StorageServerException("ThumbnailResponse:92 - Error generating thumbnail for " + p_entry.getName(), l_ex, p_context); //$NON-NLS-1$
		}
	}

	/**
	 * Sets the headers and a 200 status, then flushes the output so the headers are sent without
	 * any thumbnail bytes.
	 */
	private static int writeHead(FileSystemEntry p_entry, HTTPContext p_context, WebdavStatusImpl p_res, InputStream p_thumb) throws StorageServerException, IOException
	{
		//write headers, but not data
		setCommonHeaders(p_context, p_entry, p_thumb);
		p_res.setStatusCode(HttpServletResponse.SC_OK);
		OutputStream l_out = p_context.getHttpServletResponse().getOutputStream();
		l_out.flush();
		//return status code
		return HttpServletResponse.SC_OK;
	}

	/**
	 * Sets the headers before the first write, because once the body starts the headers can no
	 * longer change.
	 */
	private static int writeThumbnailStream(FileSystemEntry p_entry, HTTPContext p_context, WebdavStatusImpl p_res, InputStream l_thumbStream) throws StorageServerException, IOException
	{
		HttpServletResponse l_res = p_context.getHttpServletResponse();

		//write headers
		setCommonHeaders(p_context, p_entry, l_thumbStream);

		//stream content
		OutputStream l_output = l_res.getOutputStream();
		byte[] l_buf = new byte[4096];
		int l_read = 0;

		// The loop stops when read returns -1 or 0. For example, a 10000-byte stream is written as
		// chunks of 4096, 4096 and 1808 bytes, with a flush after each.
		while ((l_read = l_thumbStream.read(l_buf)) > 0)
		{
			l_output.write(l_buf, 0, l_read);
			l_output.flush();
		}

		//return status code
		return HttpServletResponse.SC_OK;
	}

	/**
	 * Asks the webapp options provider, if there is one, for a default thumbnail path. If a path
	 * comes back it redirects there and returns 302; with no provider or no path it throws.
	 */
	private static int handleDefault(FileSystemEntry p_entry, FileSystemEntry.ThumbnailSize p_size, HTTPContext p_context, WebdavStatusImpl p_res)
		throws BridelinException, StorageServerException, IOException
	{
		WebappOptionsProvider l_options = WebdavUtil.getOptionsProvider(p_context);
		String l_redirectPath = (l_options != null) ? l_options.getDefaultThumbnailRedirect(p_entry, p_size, p_context) : null;
		if (l_redirectPath != null)
		{
			// A null stream is passed here, so the content type and length headers are skipped.
			setCommonHeaders(p_context, p_entry, null);
			p_res.doRedirect(p_context, l_redirectPath);
			return HttpServletResponse.SC_MOVED_TEMPORARILY;
		}
		else
		{
			throw new StorageServerException("ThumbnailResponse.java:100 - Default thumbnail path was not defined for " + p_entry.getName(), p_context);  //$NON-NLS-1$
		}
	}

	/**
	 * Sets Accept-Ranges none, Last-Modified from the entry's update time, and Cache-Control
	 * private for every response.
	 */
	private static void setCommonHeaders(HTTPContext p_context, FileSystemEntry p_entry, InputStream p_thumb) throws StorageServerException, IOException
	{
		HttpServletResponse p_res = p_context.getHttpServletResponse();

		p_res.setHeader("Accept-Ranges", "none"); //$NON-NLS-1$ //$NON-NLS-2$
		p_res.setHeader("Last-Modified", WebdavUtil.formatHTTPDate(p_entry.getLastUpdateTimestamp())); //$NON-NLS-1$
		
		// Only File entries get an ETag; it comes from the revision that matches the file's
		// current version.
		if(p_entry instanceof File)
		{
			File l_file = (File)p_entry;
			p_res.setHeader("ETag", l_file.getRevision(l_file.getFileVersion()).getETag()); //$NON-NLS-1$
		}
		
		p_res.setHeader("Cache-Control", "private");//non-proxy caches can cache but users key w/credentials //$NON-NLS-1$ //$NON-NLS-2$
		//without a thumbnail stream (redirecting to a default), content type and length aren't known
		if (p_thumb != null)
		{
			p_res.setContentType("image/jpeg"); //$NON-NLS-1$
			p_res.setContentLength(p_thumb.available());
		}
	}
}
