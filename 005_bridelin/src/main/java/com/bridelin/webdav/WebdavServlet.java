package com.bridelin.webdav;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.BridelinHttpServlet;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.api.WebdavLogic;
import com.bridelin.webdav.api.WebdavRequest;
import com.bridelin.webdav.api.WebdavStatus;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the WebDAV requests on the document space: builds the context and the
 * request, lets WebdavLogic run the method, sends the status and commits the
 * context, or rolls it back when the method ended in an error.
 */
public class WebdavServlet extends BridelinHttpServlet
{
	public String getServletInfo()
	{
		return "WebDAV servlet";
	}

	@Override
	protected void service(HttpServletRequest p_req, HttpServletResponse p_res)
		throws ServletException, IOException
	{
		// When the check fails the request ends here. No context exists yet, so there is nothing
		// to roll back.
		if (!checkWFSAvailability(p_res))
			return;

		// The message is built only when WebDAV tracing is on.
		if (XSSLog.m_bWebDavTrace) XSSLog.log(29, "WebdavServlet:40", p_req.getMethod()+" request to '"+p_req.getRequestURI()+"'");

		// Stays null if creation fails, so the finally block knows whether a context exists.
		HTTPContext l_context = null;
		try
		{
			Properties l_prop = new Properties();
			l_prop.put("Bridelin.Logger.IPAddress", p_req.getRemoteAddr());
			l_context = ContextFactory.create(p_req, p_res, l_prop,
											  Parameters.getWebdavServletInPrefix(),
											  Parameters.getWebdavServletOutPrefix());
			WebdavRequest l_wdReq = WebdavLogic.createWebdavRequest(l_context, getServletContext());
			WebdavStatus l_status = WebdavLogic.doWebdavMethod(l_context, l_wdReq, p_req.getMethod(), new Properties());
			// The status is sent before the context is committed or rolled back.
			l_status.send(l_context);
			// An error status discards the changes the method made.
			if (l_status.isError())
				l_context.rollbackContext();
			else
				l_context.commitContext();
		}
		catch (BridelinException l_xe)
		{
			XSSLog.logException(31, "WebdavServlet:60", "WebDAV request failed", l_xe);
			// Once the response is committed, headers are already out and sendError would throw
			// IllegalStateException.
			if (!p_res.isCommitted())
				p_res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		finally
		{
			if (l_context != null)
			{
				try
				{
					// Runs on every path, also after commitContext. A failure here is logged, not
					// thrown, so it cannot replace an earlier exception.
					l_context.rollbackContext();
				}
				catch (BridelinException l_e)
				{
					XSSLog.logException(31, "WebdavServlet:74", "Rollback failed", l_e);
				}
			}
		}
	}
}
