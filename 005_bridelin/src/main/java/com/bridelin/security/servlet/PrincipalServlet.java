/*
 * Serves WebDAV PROPFIND, REPORT and OPTIONS requests on principal URLs. service creates a context
 * through setup and builds a status object and a request wrapper. It then requires an
 * authenticated user, confirms the path maps to at least one principal entry, and dispatches on
 * the HTTP method to one of the three handlers. Each handler records its result or error in the
 * shared status, and sendAndCommit sends it and commits or rolls back the context. A finally block
 * rolls the context back whenever it was created, and any BridelinException that escapes becomes a
 * 400 HTML page.
 */
package com.bridelin.security.servlet;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrintUTF8Writer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.BridelinHttpServlet;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.PropertyNameImpl;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PropertyName;
import com.bridelin.security.api.URLMap;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavStatusImpl;
import com.bridelin.webdav.xml.PrincipalPropfindXml;
import com.bridelin.webdav.xml.PropfindDocHandler;
import com.bridelin.webdav.xml.ReportDocHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

/**
 * This Servlet handles the display of principals when
 * WebDAV is the interface used. It answers PROPFIND, REPORT
 * and OPTIONS requests on the principal URL space.
 */
public class PrincipalServlet extends BridelinHttpServlet
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/servlet/PrincipalServlet.java#50 $");
	}

	public String getServletInfo()
	{
		return "Principal URLspace servlet";
	}

 	/**
 	 * The nested try blocks split the work: the inner finally always releases the context, and the
 	 * outer catch turns failures that never reached the status object into a plain 400 response.
 	 */
 	@Override
 	protected void service(HttpServletRequest p_req, HttpServletResponse p_res)
 		throws ServletException, IOException
 	{
		// Returns before any context is created when the availability check reports false.
		if (!checkWFSAvailability(p_res))
			return;

 		if (XSSLog.m_bWebDavTrace) XSSLog.log(29, "PrincipalServlet:112",p_req.getMethod()+" request to '"+p_req.getRequestURI()+"' on "+p_req.getServerName()+":"+p_req.getServerPort() );

 		BridelinServletContext l_context = null;
 		WebdavRequestImpl l_webdavRequest = null;
 		try
 		{
 		try
 		{
 			l_context = setup(p_req, p_res);
 			ContextConfigData l_config = l_context.getContextConfigData();
 			WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig( l_config );
 			// This status object is shared by every handler below, and sendAndCommit is what
 			// finally sends it.
 			WebdavStatusImpl l_status = new WebdavStatusImpl(null, l_app.getWebdavServletOutPrefix());
 			l_webdavRequest = new WebdavRequestImpl(l_context, getServletContext(),true);
 			// InvalidRequestException is a BridelinException, so this skips the status object and
 			// lands in the outer catch as a 400 page.
 			if (l_webdavRequest.isBadRequest())
 				throw new InvalidRequestException("Bad request", l_context);

 			// Unauthenticated callers get the authentication response and the method returns
 			// without sendAndCommit, so nothing is committed; the finally block still rolls back.
 			if (!forceAuthentication(l_context, l_status))
 				return;
	
 			// Depth is fixed at "0" here, so this only checks that the requested path itself
 			// exists; the PROPFIND handler maps again using the client's Depth header.
 			URLMap[] l_maps = PrincipalManager.mapPrincipalURLSpace(l_webdavRequest.getRequestFullPath(), "0", l_context);
	
 			// A 404 marks the status as an error, so the method dispatch below is skipped.
 			if (l_maps == null || l_maps.length == 0)
 			{
 				l_status.doError(l_context, HttpServletResponse.SC_NOT_FOUND, null);
 				l_status.send(l_context);
 			}
 
 			if (!l_status.isError())
 			{
 				String l_method = p_req.getMethod();

 				try
 				{
 					if(l_method.equals("PROPFIND"))
 					{
 						doPrincipalPropfind(l_context, l_webdavRequest, l_status);
 					}
 					else if(l_method.equals("REPORT"))
 					{
 						doPrincipalReport(l_context, l_webdavRequest, l_status);
 					}
 					else if(l_method.equals("OPTIONS"))
 					{
 						doPrincipalOptions(l_context, l_webdavRequest, l_status);
 					}
 					else
 					{
 						// any other method is not supported on principal URLs
 						l_status.doError(l_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED, l_method+" not allowed for this URL.");
 					}
 				}
 				catch (BridelinException l_xe)
 				{
 					// Handler failures are recorded in the status instead of propagating, so they
 					// are sent as WebDAV errors and the context is rolled back rather than
 					// producing the 400 page.
 					l_status.doException(l_context, l_webdavRequest, l_xe);
 				}
 			}

 			sendAndCommit(p_res, l_context, l_status);
 		}
 		finally
 		{
 			// The context is null only when setup threw, so there is nothing to roll back in that
 			// case.
 			if(l_context != null)
 			{
 				l_context.rollbackContext();
 			}
 		}
 		}
 		catch (BridelinException l_ire) {
			p_res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			// The body is buffered first so its exact byte size can be set as Content-Length
			// before anything is written.
			ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
			try (PrintWriter l_out = new PrintUTF8Writer(l_bytes, true)) {
				l_out.println("<P>The request could not be handled.  Possibly the request was badly formatted: " + l_ire.getMessage() + "</P>");
				p_res.setContentType("text/html; charset=UTF-8");
				p_res.setContentLength(l_bytes.size());
				l_bytes.writeTo(p_res.getOutputStream());
				p_res.flushBuffer();
			}
 			if (XSSLog.m_bWebDavTrace) XSSLog.log(29, "PrincipalServlet:161" ,"Invalid request or other request problem handled by PrincipalServlet",l_ire.getMessage());
 		}
 	}

	/**
	 * OPTIONS returns only headers with an empty body; the request wrapper and status arguments
	 * are not used.
	 */
	protected void doPrincipalOptions(BridelinServletContext p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status)
   		throws ServletException, IOException
	{
		HttpServletResponse l_res = p_context.getHttpServletResponse();

		l_res.setHeader("DAV", "1");
		l_res.setHeader("MS-Author-Via", "DAV"); // for MS clients
		// Lists exactly the three methods that service dispatches; any other method gets 405.
		l_res.setHeader("Allow","PROPFIND, OPTIONS, REPORT");
		l_res.setHeader("Content-Length", "0");
		l_res.setHeader("Accept-Ranges", "bytes");

		l_res.setStatus(HttpServletResponse.SC_OK);
	}


	protected static void doPrincipalPropfind(BridelinServletContext p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status)
		throws ServletException, IOException, BridelinException
	{
		HttpServletRequest l_req = p_context.getHttpServletRequest();
		PropfindDocHandler l_docHandler;
		List<PropertyID> l_requestedPropertyIDs = null;

		// With no request body the PROPFIND is treated as ALLPROP.
		String l_requestedPropertyInfo = "ALLPROP";

		if(p_wdReq.hasBody())
		{
			l_docHandler = new PropfindDocHandler(l_req.getInputStream(), p_context);
			try
			{
				l_docHandler.parse();
			}
			catch(SAXException l_se)
			{
				// A parse error is recorded in the status and nothing is printed.
				p_status.doException(p_context, p_wdReq, l_se);
				return;
			}

			l_requestedPropertyInfo = l_docHandler.getPropfindType();

			if (l_requestedPropertyInfo.equals("PROP"))
			{
				// The property list is read only for the PROP type; for other types the list stays
				// null and the name array below is empty.
				l_requestedPropertyIDs = l_docHandler.getPropList();
			}
		}

		URLMap[] l_maps = PrincipalManager.mapPrincipalURLSpace(p_wdReq.getRequestFullPath(), l_req.getHeader("Depth"), p_context);

		if(l_maps == null || l_maps.length == 0)
		{
			p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
			return;
		}
		int i;
		// For example, a body requesting 3 properties gives an array of 3 PropertyNameImpl
		// entries, while ALLPROP gives a zero-length array.
		int l_size = l_requestedPropertyIDs == null ? 0 : l_requestedPropertyIDs.size();  //the properties requested in the PROPFIND body

 		PropertyName[] l_props = new PropertyName[l_size];

 		for(i = 0;i < l_size;i++)
 		{
 			l_props[i] = new PropertyNameImpl(l_requestedPropertyIDs.get(i));
 		}
 
 		PrincipalPropfindXml.print(p_context, l_maps, p_status, l_props, l_requestedPropertyInfo);
 	}

 
 	protected static void doPrincipalReport(BridelinServletContext p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status)
 		throws ServletException, IOException, BridelinException
 	{
 		HttpServletRequest l_req = p_context.getHttpServletRequest();
 		ReportDocHandler l_docHandler;

 		if(p_wdReq.hasBody())
 		{
 			l_docHandler = new ReportDocHandler(l_req.getInputStream(), p_context);
 			try
 			{
 				l_docHandler.parse();
 			}
 			catch(SAXException l_se)
 			{
 				// When the SAXException wraps another exception, the wrapped cause is reported so
 				// the client sees the original error.
 				Exception l_e = l_se.getException();
 				p_status.doException(p_context, p_wdReq, (l_e == null) ? l_se : l_e);
 				return;
 			}

			String l_depth = l_req.getHeader("Depth");
 			// A missing Depth header defaults to "0".
 			l_docHandler.getReport().doReport(p_context, p_wdReq, p_status, (l_depth == null) ?  "0" : l_depth);
 		}
 		else
 		{  //no body, thus no report instructions, therefore return this.
 			// A REPORT without a body has no report instructions, so it is answered with 400.
 			p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, null);
 		}
 		return;
 	}

 
 	/**
 	 * Returns false, after writing the authentication response, when authentication failed or the
 	 * context user is the unauthenticated principal. If that response cannot be produced, the
 	 * status is set to 500 instead.
 	 */
 	private static boolean forceAuthentication(BridelinServletContext p_context, WebdavStatusImpl p_status)
 	{
 		if ( p_context.getAuthFailed() || p_context.getContextUser().getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
 		{
 			try
 			{
 				p_status.doMustAuthenticateResponse(p_context);
 			}
 			catch (BridelinException l_e)
 			{
 				HttpServletResponse l_res = p_context.getHttpServletResponse();
 				XSSLog.logException(29, "PrincipalServlet:297", l_e );
 				l_res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
 			}
 			return false;
 		}
 		return true;
 	}
 
 
 	private BridelinServletContext setup(HttpServletRequest p_req, HttpServletResponse p_res)
 		throws BridelinException
 	{
 		Properties l_prop = new Properties();
 		// Passes the client's remote address to the context under the logger property key.
 		l_prop.put("Bridelin.Logger.IPAddress",p_req.getRemoteAddr());
 
 		BridelinServletContext l_return = null;
 		try
		{
 			l_return = ContextFactory.create(p_req, p_res, l_prop);
 		}
 		catch (BridelinException l_xe)
 		{
 			// Each branch rethrows the same exception, so every BridelinException reaches the caller
 			// unchanged.
 			if (l_xe instanceof StorageServerException)
				throw (StorageServerException) l_xe;
 			if (l_xe instanceof InternalException)
				throw (InternalException) l_xe;
 			if (l_xe instanceof InvalidRequestException)
				throw (InvalidRequestException) l_xe;
 			else
				throw l_xe;
 		}
 		return l_return;
 	}


	/**
	 * Sends the status and then commits on success or rolls back on error. If sending or the
	 * commit fails, it attempts a rollback, logs the failure and answers 500 when the response can
	 * still be changed.
	 */
	private void sendAndCommit(HttpServletResponse  p_res, BridelinServletContext p_context, WebdavStatusImpl  p_return)
	{
		try
		{
			p_return.send( p_context );
			if (p_return.isError())
				p_context.rollbackContext();
			else
				p_context.commitContext();
		}
		catch (BridelinException l_xe)
		{
			if( p_context != null )
			{
				try
				{
					p_context.rollbackContext();
				}
				catch( Exception l_e )
				{
					XSSLog.logException(0, "somewhere", "Rollback failed", l_e );
				}
			}
			XSSLog.logException(31, "PrincipalServlet:321", "Failure to commit or rollback context", l_xe );
			try
			{
				// sendError may be used only before the response is committed; afterwards the
				// status line has already gone out.
				if (!p_res.isCommitted())
					p_res.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
			}
			catch( Exception l_e )
			{
				CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
			}
		}
	}
	
}
