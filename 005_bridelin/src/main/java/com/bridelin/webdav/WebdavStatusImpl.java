/*
 * Builds the status, headers and body of a single WebDAV response, then writes them to the servlet
 * response. The do* handlers record their outcome in fields: status code m_sc, body kind m_type, a
 * plain message or a prebuilt body, and the error flag. send later renders that state into a UTF-8
 * byte buffer, applies the headers, sets the exact content length and writes the buffer out.
 * doOptionsBody, doRedirect, printFile, printRedirect and doDirectoryListing work differently:
 * they write to the servlet response at once or pass it to helper printers, and send does nothing
 * once the response is committed. doException turns a caught exception into a status and message.
 * It rolls back the context first and then checks the wrapped exception types in a fixed order.
 * The header Properties come from the constructor and are stored as given. setHeader therefore
 * adds entries to the caller's own object.
 */
package com.bridelin.webdav;

import com.bridelin.common.PreconditionException;
import com.bridelin.common.PrintUTF8Writer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.Revision;
import com.bridelin.fileSystem.VersionException;
import com.bridelin.fileSystem.events.PolicyVetoEventException;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.AuthenticationException;
import com.bridelin.security.api.CannotStartWorklfowNoAbilityException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.SessionManager;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.BandwidthExceededException;
import com.bridelin.storageServer.api.ContentEncodingException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryMissingException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.classification.InvalidClassificationActionException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.trackers.WebdavRequestTracker;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.api.WebappOptionsProvider;
import com.bridelin.webdav.api.WebdavRequest;
import com.bridelin.webdav.api.WebdavStatus;
import com.bridelin.webdav.dasl.api.ScopeException;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;
import com.bridelin.webdav.html.BandwidthExceededHtml;
import com.bridelin.webdav.html.RedirectHtml;
import com.bridelin.webdav.html.api.DirectoryHtml;
import com.bridelin.webdav.rss.SavedSearchNotFoundException;
import com.bridelin.webdav.server.FileHtml;
import com.bridelin.webdav.xml.DeleteXml;
import com.bridelin.webdav.xml.LockXml;
import com.bridelin.webdav.xml.MoveXml;
import com.bridelin.webdav.xml.OptionDocHandler;
import com.bridelin.webdav.xml.ProppatchProperty;
import com.bridelin.webdav.xml.ProppatchXml;
import com.bridelin.webdav.xml.TicketXml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

public class WebdavStatusImpl implements WebdavStatus
  {
    public void send(BridelinServletContext p_context) throws BridelinException
      {
        // The committed check must come before any header or status call, because once committed
        // the container ignores changes.
        HttpServletResponse l_res = p_context.getHttpServletResponse();
        // A committed response means output was already sent, for example by sendRedirect in
        // doRedirect. Headers and status can no longer change then, so send leaves silently.
        if (l_res.isCommitted())
          return;
        // Set headers on response
        setHeaders(l_res);
        // Headers are applied before the status, and both before the body. The body goes into
        // l_bytes first, so nothing reaches the client until the length is known.
        l_res.setStatus(m_sc);
        // The whole body is buffered in memory so its exact byte length can be set as
        // Content-Length before any output is written.
        ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
        PrintWriter l_out = getPrintWriter(p_context,l_bytes);
        // m_type decides the body. 0 is a generated HTML error page, 2 is a prebuilt HTML body, 3
        // is a prebuilt XML body, 4 is no body, and 5 is a DAV:error element wrapping m_message.
        // Any other value, such as 1, makes send throw.
        switch (m_type)
          {
            case 0 :
              l_res.setContentType("text/html; charset=UTF-8");
              // The text comes from the server's message bundle for this context's user, so the
              // wording follows that user's bundle.
              MessageBundle l_msgBun = new InternalUser(p_context).getServerMessageBundle();
              l_out.println("<html><title>Error " + m_sc + "</title><body>");
              l_out.println("Error: " + m_sc);
              // Only 401, 404 and 400 get an extra explanatory line. Any other code, such as 403
              // or 500, shows just "Error: <code>" plus the optional message.
              if (m_sc==401)
                {
                  l_out.println(l_msgBun.getString("401_FORBIDDEN_RESPONSE"));
                }
              else if(m_sc==404)
                {
                  l_out.println(l_msgBun.getString("NOT_FOUND"));
                }
              else if(m_sc==400)
                {
                  l_out.println(l_msgBun.getString("400_BADLY_FORMATTED_REQUEST"));
                }
              if(m_message != null)
                {
                  // m_message can hold text taken from exception messages or request data. It is
                  // XML-escaped here because it is placed inside HTML markup.
                  l_out.println("<p><p>" + WebdavUtil.escapeXmlCharacters(m_message) + "</p></p>");
                }
              l_out.println("</body></html>");
              break;
            case 2 :
              l_res.setContentType("text/html; charset=UTF-8");
              // Type 2 bodies are printed as stored, with no escaping. Whoever builds them must
              // supply complete, well-formed HTML.
              l_out.println(m_responseBody);
              break;
            case 3 :
              l_res.setContentType(Xml.XML_CONTENT_TYPE);
              l_out.println(m_responseBody);
              break;
            case 4 :
              l_res.setContentType("text/html; charset=UTF-8");
              // Type 4 is a success with an empty body, so Content-Length becomes 0.
              break;
            case 5:
              l_res.setContentType(Xml.XML_CONTENT_TYPE);
              l_out.println(Xml.XML_HEADER);
              // An empty or null message yields only the XML header line, with no DAV:error
              // element. m_message is placed in the element unescaped, so it must already be XML,
              // such as a precondition element.
              if (m_message != null && m_message.length() > 0)
                {
                  l_out.println("<D:error xmlns:D=\"DAV:\">");
                  l_out.println(m_message);
                  l_out.println("</D:error>");
                }
              break;
            default:
              // This is reached only if m_type holds a value no branch handles. The status is
              // already set at this point, but nothing has been written.
              throw new StorageServerException("WebdavStatus:181 - invalid status type", p_context);
          }
        // Set content length.
        l_res.setContentLength(l_bytes.size());
        // Write response to output stream.
        try
          {
            // A failure while writing the buffer is wrapped as a storage I/O exception, and the
            // trace log below is skipped.
            l_bytes.writeTo(l_res.getOutputStream());
          }
        catch (Exception l_e)
          {
            throw new StorageServerIOException("WebdavStatusImpl:126", l_e, p_context);
          }
        if (XSSLog.m_bWebDavTrace)
          {
            // The trace line is written only after the body has been handed to the output stream.
            XSSLog.log(29, "WebdavStatusImpl:131", "HTTP Status = "+m_sc+", requesting user = "+p_context.getContextUser().getPrincipalID() + ", message = "+m_message );
          }
        try
          {
            // Flush output
            l_res.flushBuffer();
          }
        catch (IOException l_ioe)
          {
            // The exception is matched by class-name text, so the servlet container's abort class
            // is not needed at compile time. An abort is recorded with its elapsed time and then
            // rethrown. Any other flush failure is only logged, and send returns normally.
            if (l_ioe.getClass().getName().indexOf("ClientAbortException") > -1)
              {
                // The client aborted the session, guessing its because of a timeout.
                trackTimedoutQuery(p_context);
                throw new StorageServerIOException("WebdavStatusImpl:185: Client connection timed out", p_context);
              }
              else
              {
                XSSLog.logException(31, "WebdavStatusImpl:153", "Error flushing response", l_ioe);
              }
          }
      }


    public int getStatusCode()
      {
        return(m_sc);
      }

    public void doForceDownload()
      {
        // Once set, the flag is passed to FileHtml.print in printFile. No method clears it.
        m_forceDownload = true;
      }

    public void setStatusCode(int p_statusCode)
      {
        // Any code of 400 or above also sets the error flag, which then stays set. For example,
        // 404 makes isError true, while 207 leaves the flag as it was.
        m_sc = p_statusCode;
        if (p_statusCode >= 400)
          m_errorFound = true;
      }

    public void setStatusCodeNoError(int p_statusCode)
      {
        // Unlike setStatusCode, this never touches the error flag. An error status can therefore
        // be sent while isError stays false.
        m_sc = p_statusCode;
      }

    public String getStatusCodeMessage()
      {
        return(m_message);
      }

    public int getStatusMessageType()
      {
        return(m_type);
      }

    public Properties getHeaders()
      {
        // This returns the same Properties object passed to the constructor, which setHeader also
        // writes into.
        return(m_headers);
      }

    public void setStatusCodeMessage(int p_bodyType,String p_msg)
      {
        // The body type decides which field holds the text. Types 2 and 3 store it as the finished
        // body. Any other type, such as 5 or 0, stores it as m_message, which send wraps or
        // escapes. For example, (5, "<D:lock-token-matches/>") ends up inside a DAV:error element.
        m_type = p_bodyType;
        if (m_type == 3 || m_type == 2)
          m_responseBody = p_msg;
        else
          m_message = p_msg;
      }

    // ---- Errors and informational status codes --------------------------
    public void doOptionsBody(BridelinServletContext p_context, WebdavRequestImpl p_wdReq, OptionDocHandler p_requestBody, boolean p_userAuthenticated) throws BridelinException
      {
        // OPTIONS always answers 200 and writes the body here instead of through send. The XML is
        // generated, buffered, measured and flushed in one step.
        m_sc = 200;
        HttpServletResponse l_res = p_context.getHttpServletResponse();
        setHeaders(l_res);
        l_res.setStatus(m_sc);
        ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
        PrintWriter l_out = getPrintWriter(p_context,l_bytes);
        // The content type here is the literal "text/xml; charset=UTF-8", not the Xml constant
        // used by send.
        l_res.setContentType("text/xml; charset=UTF-8");
        // If printXmlOptions throws, for example on an unauthenticated prefix request, headers and
        // status are set but no body is written.
        printXmlOptions(l_out,p_wdReq,p_requestBody,p_context,p_userAuthenticated);
        // Set content length.
        l_res.setContentLength(l_bytes.size());
        // Write response to output stream.
        try
          {
            l_bytes.writeTo(l_res.getOutputStream());
            // Flush output
            l_res.flushBuffer();
          }
        catch (Exception l_e)
          {
            throw new StorageServerIOException("WebdavStatus:159", l_e, p_context);
          }
      }

    public void doMustAuthenticateResponse(BridelinServletContext p_context) throws BridelinException
      {
       // SessionManager builds the login challenge on the response and returns the status to use.
       // The exception handling rethrows PlugInException and StorageServerException unchanged and
       // wraps every other BridelinException.
       try { m_sc = SessionManager.generateHttpLoginResponse(p_context); }
        catch (BridelinException l_xe)
          {
            if(l_xe instanceof PlugInException)
              throw (PlugInException)l_xe;
            if (l_xe instanceof StorageServerException)
              throw (StorageServerException)l_xe;
            throw new StorageServerException("WebdavStatus:192", l_xe, p_context);
          }
        // Headers are applied to the response at once, but the body type is not changed. A later
        // send still renders whatever m_type holds.
        setHeaders(p_context.getHttpServletResponse());
        m_errorFound = true;
      }

    public void setHeader(String p_name, String p_value)
      {
        m_headers.setProperty(p_name,p_value);
      }

    public boolean isError()
      {
        return(m_errorFound);
      }

    public void doError(BridelinServletContext p_context, int p_statusCode, String p_msg)
      {
        // The error flag and status are set before translation, so they hold even if translation
        // fails.
        m_errorFound = true;
        m_sc = p_statusCode;

        try
        {
            // A null message is stored as null. send's type 0 page then shows no message
            // paragraph.
            if(p_msg == null)
                m_message = p_msg;
            else
            {
                try
                {
                    // Keys that start with "XM_" become text from the user's message bundle. If
                    // that lookup fails, the raw key is kept.
                    m_message = translateMessageIfNeeded(p_msg, p_context);
                }
                catch(BridelinException l_e)
                {
                    // p_msg is never null inside this branch, so the log always receives its text.
                    XSSLog.logException(0, "WebdavStatus:346", "Unable to translate message: " + ((p_msg == null) ? "null" : "" + p_msg) , l_e);
                    m_message = p_msg;
                }
            }
        }
        finally
        {
            // The rollback runs in finally, so the context is undone even when translation throws
            // an unchecked exception. A failed rollback is only logged and never propagates.
            try
              {
                p_context.rollbackContext();
              }
            catch (BridelinException l_sse)
              {
                XSSLog.logException(0, "WebdavStatus:105", "Unable to roll back context", l_sse);
              }
        }
      }

    public void doSuccess(BridelinServletContext p_context, int p_statusCode)
      {
        // The body type is set to 4, so send writes headers and status with an empty body. The
        // error flag is not reset, so an earlier error still shows in isError.
        m_sc = p_statusCode;
        m_type = 4;
      }

    public void doRedirect(BridelinServletContext p_context, String p_redirectURI) throws BridelinException
      {
        try
          {
            // sendRedirect commits the response with its own status, which is why m_sc is not
            // changed here and send returns early afterwards.
            p_context.getHttpServletResponse().sendRedirect(p_redirectURI);
          }
        catch (java.io.IOException l_ioe)
          {
            throw new StorageServerException("WebdavStatusImpl:303", l_ioe, p_context);
          }
      }

    public void doBandwidthExceeded(BridelinServletContext p_context, WebdavRequestImpl p_wdReq) throws BridelinException
      {
        try
          {
            ByteArrayOutputStream l_outStream = new ByteArrayOutputStream(1024);
            // BandwidthExceededHtml writes the HTML page into the buffer and returns the status to
            // send.
            m_sc = BandwidthExceededHtml.print(l_outStream, p_context, p_wdReq.getRequestFullPath());
            // Type 2 makes send output the stored HTML unchanged.
            m_type = 2;
            // The bytes are decoded as UTF-8 into a String. send encodes them again through its
            // UTF-8 writer.
            m_responseBody = l_outStream.toString(StandardCharsets.UTF_8.name());
            m_errorFound = true;
          }
        catch (UnsupportedEncodingException l_uee)
          {
            // The original UnsupportedEncodingException is not passed to the new exception.
            throw new StorageServerException("WebdavStatusImpl:334", p_context);
          }
      }

    // --- Special cases of success (with directory listing) ----
    public void doDirectoryListing(BridelinServletContext p_context, Directory p_dir, WebdavRequest p_wdReq) throws BridelinException
      {
        ContextConfigData l_config = p_context.getContextConfigData();
        // A context parameter can name another DirectoryHtml implementation. The class must have a
        // public no-argument constructor, because newInstance is used.
        String l_directoryHtmlClass = l_config.getContextParamValue("directory_html_class");

        if (l_directoryHtmlClass == null)
          {
            l_directoryHtmlClass = "com.bridelin.webdav.html.DirectoryHtmlImpl";
          }

        try
          {
            // The class is loaded by name on every listing. No instance is cached.
            Class l_class = Class.forName(l_directoryHtmlClass);
            DirectoryHtml l_dirHtml = (DirectoryHtml)l_class.newInstance();
            // The renderer prints the listing itself and returns the status.
            m_sc = l_dirHtml.print(p_dir, p_context);
          }
        catch(IllegalAccessException l_ex)
          {
             // The three reflection failures are only logged. m_sc keeps its previous value (200
             // unless changed), and no listing is printed.
             XSSLog.logException(37, "WebdavStatusImpl:866", "Failed to load options provider: "+l_directoryHtmlClass,l_ex);
          }
        catch(InstantiationException l_ex)
          {
             XSSLog.logException(37, "WebdavStatusImpl:868", "Failed to load options provider: "+l_directoryHtmlClass,l_ex);
          }
        catch(ClassNotFoundException l_ex)
          {
             XSSLog.logException(37, "WebdavStatusImpl:870", "Failed to load options provider: "+l_directoryHtmlClass,l_ex);
          }
      }

    public void printFile(BridelinServletContext p_context, File p_file, Revision p_revision, boolean p_commit, boolean p_ignoreRangeHeaders) throws BridelinException
      {
        try
          {
            // An index.html whose parent is a dropbox directory gets its own rendering path. Every
            // other file is printed through FileHtml.print with the caller's revision, commit and
            // range settings and the force-download flag.
            if(isDropboxIndex(p_file, p_context))
              { m_sc = FileHtml.printDropboxIndex(p_file, p_context.getHttpServletRequest(), p_context.getHttpServletResponse()); }
            else
              { m_sc = FileHtml.print(p_file, p_revision, p_context.getHttpServletRequest(), p_context.getHttpServletResponse(), p_commit, true, p_ignoreRangeHeaders, m_forceDownload); }
          }
        catch (IOException l_ioe)
          {
            // Only IOException is wrapped here. Other BridelinExceptions from the printers
            // propagate unchanged.
            throw new StorageServerIOException("WebdavStatus:349", l_ioe, p_context);
          }
      }


    public void printRedirect(ApplicationFile p_appFile, BridelinServletContext p_context) throws StorageServerException
      {
        try
          {
            // RedirectHtml writes the redirect response for an application file and returns its
            // status.
            m_sc = RedirectHtml.printGetResponse(p_appFile, p_context.getHttpServletRequest(), p_context.getHttpServletResponse());
          }
        catch (IOException l_ioe)
          {
            throw new StorageServerIOException("WebdavStatus:349", l_ioe, p_context);
          }
      }

    public void printRedirect(File p_file, BridelinServletContext p_context) throws StorageServerException
      {
        try
          {
            // This overload for a plain File also passes the servlet output prefix given to the
            // constructor, so the helper can build the target address.
            m_sc = RedirectHtml.printGetResponse(p_file, p_context.getHttpServletRequest(), p_context.getHttpServletResponse(),m_servletOutPrefix);
          }
        catch (IOException l_ioe)
          {
            throw new StorageServerIOException("WebdavStatus:349", l_ioe, p_context);
          }
      }

    public void doAuthOrForbidden(BridelinServletContext p_context, EntryPermissionDeniedException l_epde) throws StorageServerException
      {
        try
          {
            // An unauthenticated principal gets a login challenge instead of a 403, so the client
            // can retry with credentials.
            if (p_context.getContextUser().getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
              {
                doMustAuthenticateResponse(p_context);
              }
            else
              {
                // A permission error that is also a PreconditionException can carry a precondition
                // element. If that element is non-empty, it replaces the generic 403. For example,
                // precondition "<D:x/>" with status 409 sends 409 and a DAV:error body containing
                // it.
                if (l_epde instanceof PreconditionException)
                  {
                    String l_precondition = ((PreconditionException)l_epde).getPrecondition();
                    // An empty precondition falls through to the plain 403.
                    if (l_precondition.length() > 0)
                      {
                        setStatusCode(((PreconditionException)l_epde).getStatusCode());
                        setStatusCodeMessage(5,l_precondition);
                        return;
                      }
                  }
                // doError also rolls back the context, so a forbidden answer always undoes pending
                // work.
                doError(p_context, 403, "Forbidden.");
              }
          }
        catch (BridelinException l_xe)
          {
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe);
            // If the user lookup or the challenge fails, the result falls back to a plain 403.
            doError(p_context, 403, "Forbidden.");
          }
      }

    public void doAuthOrNotFound(BridelinServletContext p_context)
      {
        try
          {
            // An anonymous request gets a login challenge. A known user gets a 404 with no
            // message, so a missing entry looks the same as an unreadable one.
            if (p_context.getContextUser().getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
              doMustAuthenticateResponse(p_context);
            else
              doError(p_context, 404, null);
          }
        catch (Exception l_e)
          {
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
            // Any exception here, including unchecked ones, becomes a 500 with no message.
            doError(p_context, 500, null);
          }
      }

    public WebdavStatusImpl(Properties p_headers,String p_servletOutPrefix)
      {
        // The Properties object is stored as given. setHeader and getHeaders work on the caller's
        // object, and setHeaders copies its entries onto the response.
        m_headers = p_headers;
        m_errorFound = false;
        // The status defaults to 200, so a request that sets nothing gets a 200 with the default
        // type 0 body.
        m_sc = 200;
        m_servletOutPrefix = p_servletOutPrefix;
      }


    public void doMultipleMoveError(BridelinServletContext p_context, WebdavRequestImpl p_wdReq, Enumeration p_errors) throws StorageServerException
      {
        ByteArrayOutputStream l_outStream = new ByteArrayOutputStream(1024);
        // MoveXml writes a multistatus-style error document listing each failed entry and returns
        // the status. The XML is stored as a type 3 body, and the error flag is set.
        m_sc = MoveXml.printError(p_wdReq,l_outStream,p_errors,p_context);
        m_type = 3;
        m_responseBody = decodeResponseBody(l_outStream, p_context);
        m_errorFound = true;
      }
    public void doProppatchResponse(DirectoryEntry p_dirent, List<ProppatchProperty> p_propertyList,Map<String,Namespace> p_namespaceList, WebdavRequestImpl p_wdReq, BridelinServletContext p_context, boolean p_isError) throws StorageServerException
      {
        ByteArrayOutputStream l_outStream = new ByteArrayOutputStream(1024);
        // ProppatchXml reports the result for each property. The status comes from the printer.
        // Unlike the other XML error builders, this method leaves the error flag unchanged.
        m_sc = ProppatchXml.print(p_wdReq,p_dirent,l_outStream,p_propertyList,p_namespaceList,p_context);
        m_type = 3;
        m_responseBody = decodeResponseBody(l_outStream, p_context);
      }

    public void doDeleteError(BridelinServletContext p_context, WebdavRequestImpl p_wdReq, Enumeration p_errors) throws StorageServerException
      {
        ByteArrayOutputStream l_outStream = new ByteArrayOutputStream(1024);
        // This follows the move-error pattern: the per-entry delete errors become an XML body, and
        // the error flag is set.
        m_sc = DeleteXml.printError(p_wdReq,l_outStream,p_errors,p_context);
        m_type = 3;
        m_responseBody = decodeResponseBody(l_outStream, p_context);
        m_errorFound = true;
      }

    public void doLockSuccess(BridelinServletContext p_context, WebdavResource p_dirent, String p_newLockID) throws StorageServerException
      {
        ByteArrayOutputStream l_outStream = new ByteArrayOutputStream(1024);
        // The Lock-Token header is added only when a new lock was created. For example, ID abc
        // becomes "<opaquelocktoken:abc>". A refresh of an existing lock passes null and gets no
        // header.
        if (p_newLockID != null)
          {
            setHeader("Lock-Token","<opaquelocktoken:" + p_newLockID + '>');
          }
        // The header is stored before the body is built. setHeaders later copies it onto the
        // response together with the other stored headers.
        m_sc = LockXml.printSuccess(p_dirent,l_outStream,p_context);
        m_type = 3;
        m_responseBody = decodeResponseBody(l_outStream, p_context);
      }

    public void doLockErrors(BridelinServletContext p_context, WebdavRequestImpl p_wdReq, WebdavResource p_resource, Enumeration  p_errors) throws StorageServerException
      {
        ByteArrayOutputStream l_outStream = new ByteArrayOutputStream(1024);
        // The error document covers the target resource and each conflicting entry. The status
        // comes from LockXml.
        m_sc=LockXml.printError(p_wdReq,l_outStream,p_resource,p_errors,p_context);
        m_type = 3;
        m_responseBody = decodeResponseBody(l_outStream, p_context);
        m_errorFound = true;
      }

    // ---- Other one-offs
    public void doVersionException(BridelinServletContext p_context, WebdavRequestImpl p_wdReq, VersionException p_versionException)
      {
        // The DAV:error document is built inline, and type 3 is used instead of type 5. Type 3
        // prints the stored body as-is, so the XML header is included here rather than by send.
        StringBuffer l_body = new StringBuffer();
        l_body.append(Xml.XML_HEADER);
        l_body.append("\n<D:error xmlns:D=\"DAV:\">\n  ");
        // The precondition string is inserted unescaped, so it must already be a valid XML
        // element.
        l_body.append(p_versionException.getPrecondition());
        l_body.append("\n</D:error>");
        m_sc = p_versionException.getStatusCode();
        m_type = 3;
        m_responseBody = l_body.toString();
        m_errorFound = true;
      }

    public void doVetoEventException(BridelinServletContext p_context, VetoEventException p_vetoException) throws BridelinException
      {
        // A policy veto supplies its own status, body type and body, and its message is translated
        // when it is an "XM_" key. Any other veto becomes a 403 HTML error page with the raw
        // message.
        if (p_vetoException instanceof PolicyVetoEventException)
          {
            m_sc = ((PolicyVetoEventException)p_vetoException).getResponseCode();
            // The body type comes from the exception, so it must be one of the values send
            // handles. Otherwise send throws.
            m_type = ((PolicyVetoEventException)p_vetoException).getResponseType();
            m_responseBody = ((PolicyVetoEventException)p_vetoException).getResponseBody();
            m_message = translateMessageIfNeeded(((PolicyVetoEventException)p_vetoException).getMessage(), p_context);
          }
        else
          {
            m_sc = 403;
            m_message = p_vetoException.getMessage();
            m_type = 0;
          }
         // Both branches mark the response as an error, whatever status the policy chose.
         m_errorFound = true;
      }

    public void doTicketSuccess(BridelinServletContext p_context, Ticket p_ticket, WebdavResource p_dirent) throws StorageServerException
      {
        ByteArrayOutputStream l_outStream = new ByteArrayOutputStream(1024);
        // The ticket key is returned in a Ticket header as well as in the XML body that TicketXml
        // writes.
        setHeader("Ticket",p_ticket.getTicketKey());
        m_sc = TicketXml.printSuccess(p_ticket,p_dirent,l_outStream,p_context);
        m_type = 3;
        m_responseBody = decodeResponseBody(l_outStream, p_context);
      }

    public void doException(BridelinServletContext p_context, WebdavRequestImpl p_wdReq, Exception l_e)
      {
      // With WebDAV tracing on, every exception reaching this handler is logged before it is
      // mapped.
      if(XSSLog.m_bWebDavTrace)
        XSSLog.logException(31, "WebdavStatusImpl:636", l_e);
      // For GET requests, an inline Content-Disposition is set so the error page is shown instead
      // of offered as a download.
      if(p_context.getHttpServletRequest().getMethod().equals("GET"))
        setHeader("Content-Disposition","inline");
      m_errorFound = true;

        try
          {
            // The rollback comes before any mapping. If it fails, the request ends as 500 with the
            // original exception's message, and no type-specific handling runs.
            p_context.rollbackContext();
          }
        catch (Exception l_e2)
          {
            XSSLog.logException(0, "WebdavStatusImpl:548", "Unable to rollback context", l_e2);
            XSSLog.logException(0, "WebdavStatusImpl:549", "Rollback failed while handling exception", l_e);
            m_sc = 500;
            m_message = l_e.getMessage();
            return;
          }
      try
        {

          // A client abort found as the direct cause is only recorded. Mapping then continues
          // normally.
          if (l_e.getCause() != null && l_e.getCause().getClass().getName().indexOf("ClientAbortException") > -1)
            {
             trackTimedoutQuery(p_context);
            }
          // isWrappedInstanceOf checks whether the exception, or one it wraps, is of the given
          // type. The branches are tested in order, so the first match wins. A permission-denied
          // exception that also wraps a precondition is handled as a permission problem.
          if (l_e instanceof BridelinException)
            {
              if (((BridelinException)l_e).isWrappedInstanceOf(EntryPermissionDeniedException.class))
                {
                  if (XSSLog.m_bWebDavTrace)
                    XSSLog.log(29, "WebdavStatusImpl:488", l_e.getClass() + " --> access error");
                  // Locked, failed-condition and unreadable entries are special kinds of
                  // permission denial. They become 423, 412, or 404/auth, and any other denial
                  // goes through doAuthOrForbidden.
                  if (((BridelinException)l_e).isWrappedInstanceOf(EntryLockedException.class))
                    {
                      m_sc = 423;
                      // The text is appended to m_message, which starts as an empty string, so a
                      // fresh status gets just this text and the entry name.
                      m_message += "Resource locked. If header expected with lock token.  Resource name = ";
                      m_message+=((EntryLockedException)l_e).getEntryName();
                    }
                  else if (((BridelinException)l_e).isWrappedInstanceOf(EntryConditionsException.class))
                    {
                      m_sc = 412;  // Precondition failed
                    }
                  else if (((BridelinException)l_e).isWrappedInstanceOf(EntryReadException.class))
                    {
                      // An unreadable entry is answered like a missing one, or with a login
                      // challenge for anonymous users.
                      doAuthOrNotFound(p_context);
                    }
                  else
                  {
                    doAuthOrForbidden(p_context,(EntryPermissionDeniedException)l_e);
                  }
                }
              else if (((BridelinException)l_e).isWrappedInstanceOf(PreconditionException.class))
                {
                   // setStatusCode is used here, so a precondition status of 400 or above also
                   // sets the error flag. The body becomes type 5, a DAV:error element holding the
                   // precondition.
                   setStatusCode(((PreconditionException)l_e).getStatusCode());
                   setStatusCodeMessage(5,((PreconditionException)l_e).getPrecondition());
                  if (XSSLog.m_bWebDavTrace)
                    XSSLog.log(29, "WebdavStatusImpl:494", "Precondition failure: " + getStatusCodeMessage());
                }
              else if (((BridelinException)l_e).isWrappedInstanceOf(BadRequestException.class))
                {
                  m_sc = 400;
                  // The exception message is appended to any text already in m_message.
                  m_message+=l_e.getMessage();
                  if (XSSLog.m_bWebDavTrace)
                    XSSLog.log(29, "WebdavStatusImpl:513", "BadRequestException: " + m_message);
                }
              else if (((BridelinException)l_e).isWrappedInstanceOf(UnprocessableEntityException.class))
                {
                  m_sc=422;
                  m_message+=" "+l_e.getMessage();
                  if (XSSLog.m_bWebDavTrace)
                    XSSLog.log(29, "WebdavStatusImpl:526", "Possible client error in request body.");
                }
              else if (((BridelinException)l_e).isWrappedInstanceOf(AuthenticationException.class))
                {
                  if (XSSLog.m_bWebDavTrace)
                    XSSLog.log(29, "WebdavStatusImpl:624","AuthenticationException Caught in WebdavStatusIMpl, returning Must Authenticate Response.");
                  // Authentication failures always become a login challenge, whatever status was
                  // set before.
                  doMustAuthenticateResponse(p_context);
                }
              else if(((BridelinException)l_e).isWrappedInstanceOf(SavedSearchNotFoundException.class))
                {
                  doAuthOrNotFound(p_context);
                }
              else
                {
                  if (XSSLog.m_bWebDavTrace)
                    XSSLog.logException(29, "WebdavStatusImpl:520", "Handling exception type " + l_e.getClass(),l_e);

                  // Remaining BridelinExceptions are matched against storage-level types. A type
                  // that matches none of them keeps the status and message already present.
                  if (((BridelinException)l_e).isWrappedInstanceOf(NoSuchParentDirectoryException.class))
                    {
                      m_sc = 409;
                      m_message+="  Parent directory does not exist.";
                    }
                  else if (((BridelinException)l_e).isWrappedInstanceOf(StorageServerIOException.class))
                    {
                      // probably a client timeout
                      if (XSSLog.m_bInfo)
                        XSSLog.log(30, "WebDavStatusImpl:502", "Client request probably timed out. StorageServerIOException: " + l_e.getMessage());
                      // A storage I/O failure is answered with 400, not 500, because it is taken
                      // as a client that timed out.
                      m_sc = 400;
                      m_errorFound = true;
                    }
                  else if (((BridelinException)l_e).isWrappedInstanceOf(ContentEncodingException.class))
                    m_sc = 415;
                  else if (((BridelinException)l_e).isWrappedInstanceOf(RecursiveDeleteException.class))
                    {
                      ByteArrayOutputStream l_outStream = new ByteArrayOutputStream(1024);
                      // The elements of a recursive delete failure are reported as a per-entry XML
                      // document, as in doDeleteError, with its status from DeleteXml.
                      m_sc = DeleteXml.printError(p_wdReq,l_outStream,((RecursiveDeleteException)l_e).elements(),p_context);
                      m_type = 3;
                      m_responseBody = l_outStream.toString(StandardCharsets.UTF_8.name());
                    }
                  else if (((BridelinException)l_e).isWrappedInstanceOf(ScopeException.class))
                    {
                      m_sc=400;
                    }
                  else if(((BridelinException)l_e).isWrappedInstanceOf(QuotaExceededException.class))
                    {
                      // 507 (Insufficient Storage) tells the client the directory quota is full.
                      m_sc=507;
                      m_message+="  Directory quota exceeded.";
                    }
                  else if (((BridelinException)l_e).isWrappedInstanceOf(NoSuchVirtualServerException.class))
                    {
                      // This message replaces, rather than extends, any earlier text, and it is
                      // logged together with the exception.
                      m_message = "Network Address used does not resolve into a valid VirtualServer";
                      XSSLog.logException(30, "WebdavStatus:154 " + m_message, l_e);
                      // 502 is returned when the address used by the request matches no virtual
                      // server.
                      m_sc = 502;
                    }
                  else if(((BridelinException)l_e).isWrappedInstanceOf(BandwidthExceededException.class))
                    doBandwidthExceeded(p_context, p_wdReq);
                  else if(((BridelinException)l_e).isWrappedInstanceOf(InvalidRequestException.class))
                    {
                      m_sc=400;
                      // The exception message replaces m_message instead of being appended.
                      m_message=l_e.getMessage();
                    }
                  else if (((BridelinException)l_e).isWrappedInstanceOf(CannotStartWorklfowNoAbilityException.class))
                    {
                      m_sc=403;
                      // The explanation is appended so the user knows which ability is missing.
                      m_message+="User couldn't start workflow because they don't have Use Workflow ability "
                             +  "assigned and there is a template assigned to the folder.";
                      if (XSSLog.m_bWebDavTrace)
                        XSSLog.logException(29, "WebdavStatusImpl:757 " + m_message, l_e);
                    }
                  else if(((BridelinException)l_e).isWrappedInstanceOf(VetoEventException.class))
                    {
                      // A veto reaching this handler directly always becomes a plain 403 with the
                      // veto's message. Only doVetoEventException gives policy vetoes their own
                      // status.
                      m_sc = 403;
                      m_message = l_e.getMessage();
                      if (XSSLog.m_bWebDavTrace)
                        XSSLog.logException(29, "WebdavStatusImpl:721 " + m_message, l_e);
                    }
                  else if(((BridelinException)l_e).isWrappedInstanceOf(InvalidClassificationActionException.class))
                    {
                      m_sc = 403;
                      m_message = l_e.getMessage();
                      if (XSSLog.m_bWebDavTrace)
                        XSSLog.logException(29, "WebdavStatusImpl:728 " + m_message, l_e);
                    }
                  else if(((BridelinException)l_e).isWrappedInstanceOf(EntryMissingException.class))
                    {
                      // A missing entry gives 404 with no extra text, even for anonymous users,
                      // unlike the EntryReadException branch.
                      m_sc=404;
                    }
                }
            }
          else if (l_e instanceof SAXException)
            {
              // Malformed request XML is treated as a client error. The parser's exception class
              // and message are appended to help diagnose the body.
              m_sc = 400;
              if (XSSLog.m_bWebDavTrace)
                XSSLog.log(29, "WebdavStatusImpl:520", "Possible client error or unterminated XML request body.");
              m_message += "  XML Parsing error: type " + l_e.getClass().getName() + ", " + l_e.getMessage();
            }
          else if (l_e instanceof MalformedURLException)
            {
              m_sc = 400;
              m_message+= "  Malformed URL in request or header.";
            }
          else
            {
              // Any other exception is logged and becomes a 500 carrying its own message.
              m_message = l_e.getMessage();
              XSSLog.logException(0, "WebdavStatusImpl:561 " + m_message, l_e);
              m_sc = 500;
            }
        }
      catch (Exception l_e2)
        {
          if (XSSLog.m_bInfo)
            XSSLog.logException(30, "WebdavStatusImpl:566", "Unable to return WebDAV error", l_e2);
          // Any failure while mapping, such as an error building a body, falls back to 500 with
          // the original exception's message.
          m_sc = 500;
          m_message = l_e.getMessage();
        }
      }

    private String translateMessageIfNeeded(String p_message, Context p_context) throws BridelinException
      {
      // Null is returned unchanged. Only strings beginning with "XM_" are treated as keys. For
      // example, "XM_QUOTA" is looked up, while "Forbidden." passes through as-is.
      if(p_message != null)
        {
        if(p_message.startsWith("XM_"))
          {
          // The bundle is chosen by the context user's language code, so the translated text is in
          // that user's language.
          MessageBundle l_msgBundle = MessageBundleImpl.getStorageServerMessageBundle(p_context.getContextUser().getLanguageCode());
          p_message = l_msgBundle.getString(p_message);
          }
        }

      return p_message;
      }


    // we call this just before we render the response
    private void setHeaders(HttpServletResponse p_res)
      {
        // The caching headers and Date are set first. Stored headers are applied after them, and
        // setHeader replaces a value with the same name, so a stored Cache-Control overrides
        // "no-cache".
        p_res.setHeader("Cache-Control","no-cache");
        p_res.setHeader("Pragma","no-cache");
        p_res.setHeader("Date",WebdavUtil.formatHTTPDate(ServletUtil.getGMT()));
        if (m_headers != null)
          {
            // Every stored name is copied with its current value. Properties keeps one value per
            // name, so duplicate header names are not possible.
            Enumeration l_e = m_headers.propertyNames();
            while (l_e.hasMoreElements())
              {
                String l_headerName = (String)l_e.nextElement();
                p_res.setHeader(l_headerName,m_headers.getProperty(l_headerName));
              }
          }
      }

    private void printXmlOptions(PrintWriter p_out, WebdavRequestImpl p_wdReq, OptionDocHandler p_requestBody, BridelinServletContext p_context, boolean p_userAuthenticated) throws BridelinException
      {
        // The x prefix binds the server's own namespace, which is used by every non-DAV element
        // below.
        final String OPTIONS_OPEN = "<D:options-response xmlns:D=\"DAV:\" xmlns:x=\"http://www.bridelin.com/namespaces/StorageServer\">";
        final String OPTIONS_CLOSE = "</D:options-response>";
        final String LOCKOWNERPREFIX_OPEN = "<x:lockownerprefix>";
        final String LOCKOWNERPREFIX_CLOSE = "</x:lockownerprefix>";
        BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
        // The public-user check compares the context user with the core manager's unauthenticated
        // principal. It decides whether the servlet prefix may be disclosed.
        boolean l_isPublicUser = p_context.getContextUser().equals(l_xyCoreInstance.getUnauthenticatedPrincipal());
        WebappOptionsProvider l_optionsProvider = WebdavUtil.getOptionsProvider(p_context);
        p_out.println(Xml.XML_HEADER);
        p_out.println(OPTIONS_OPEN);
        // Each requested item adds one element, in a fixed order inside options-response. Items
        // the request body does not ask for are left out entirely.
        if (p_requestBody.isVHistCollSet())
          {
            // The version history collection is reported as the href of the top-level directory
            // that contains the requested path.
            String l_tldPath = FileSystemUtil.getTopLevelDirectory(p_wdReq.getRequestFullPath());
            p_out.println("<D:version-history-collection-set xmlns:D=\"DAV:\">");
            p_out.println(p_wdReq.getResourceHref(l_tldPath));
            p_out.println("</D:version-history-collection-set>");
          }

        if (p_requestBody.requestsWebdavPrefix())
          {
            if (l_isPublicUser)
              {
                // This throws partway through the document, before any bytes reach the client, so
                // the caller can turn it into a login challenge.
                throw new AuthenticationException("WebdavStatusImpl:750 Must authenticate to request webdav-servlet-prefix",p_context.getContextUser().getID());
              }
            p_out.println("<x:webdav-servlet-prefix>");
            // Escape all mapped chars again as they will be portrayed in the XML node.
            p_out.println(WebdavUtil.escapeXmlCharacters(p_wdReq.getWebdavServletOutPrefix()));
            p_out.println("</x:webdav-servlet-prefix>");
          }
        if (p_requestBody.requestsUserHome())
          {
            String l_homePath = p_context.getContextUser().getHomeDirectoryName();
            p_out.println("<x:userhome>");
            p_out.println(p_wdReq.getResourceHref(l_homePath));
            p_out.println("</x:userhome>");
          }
        if (p_requestBody.requestsWebuiLinks())
          {
            p_out.println("<x:webuilinks>");
            // Without an options provider, the element is still written, but empty.
            if (l_optionsProvider != null)
              {
                l_optionsProvider.printOptionsMenuItemList(p_out,p_context,p_userAuthenticated);
              }
            p_out.println("</x:webuilinks>");
          }
        if (p_requestBody.requestsLockOwnerPrefix())
          {
            // The lock owner prefix is printed without line breaks, so the element holds exactly
            // the provider's prefix, or nothing when there is no provider or no prefix.
            p_out.print(LOCKOWNERPREFIX_OPEN);
            if (l_optionsProvider != null)
              {
                String l_prefix = l_optionsProvider.getLockOwnerPrefix();
                if (l_prefix != null)
                  {
                    p_out.print(l_prefix);
                  }
              }
            p_out.println(LOCKOWNERPREFIX_CLOSE);
          }
        if (p_requestBody.requestsDocumentServletPrefix())
          {
            p_out.print("<x:docservletprefix>");
            // The document servlet prefix comes from global server parameters and is written
            // unescaped.
            p_out.print(Parameters.getDocumentServletPrefix());
            p_out.println("</x:docservletprefix>");
          }
        p_out.println(OPTIONS_CLOSE);
      }


    private static PrintWriter getPrintWriter(BridelinServletContext p_context, ByteArrayOutputStream p_bytes) throws StorageServerException
      {
        try
          {
            // The output goes to the in-memory buffer. Any construction failure is wrapped in
            // StorageServerException.
            PrintWriter l_out = new PrintUTF8Writer(p_bytes, true);
            return(l_out);
          }
        catch (Exception l_e)
          {
            throw new StorageServerException("WebdavStatus:113", l_e, p_context);
          }
      }

    private static boolean isDropboxIndex(FileSystemFile p_file, BridelinServletContext p_context) throws BridelinException
     {
       // check for filename 'index.html' in name of the file
       if(FileSystemUtil.getBaseName(p_file.getName()).equals("index.html"))
         {
           // The parent is looked up on the file's own virtual server. The false argument is
           // passed through to findEntry unchanged.
           FileSystemEntry l_parent = FileSystem.findEntry(p_file.getVirtualServer(), FileSystemUtil.getParentFullName(p_file.getName()), false, p_context);

           // true only if the parent is a directory with the dropbox content type
           return  l_parent != null &&
                   CONTENT_TYPE_DROPBOX.equals(l_parent.getFileContentType()) &&
                   l_parent instanceof FileSystemDirectory;
         }
       return false;
     }
    private void trackTimedoutQuery(BridelinServletContext p_context) throws BridelinException
      {
        long l_duration = 0;
        // The session timestamp is read from the context properties as epoch milliseconds. For
        // example, a value of 1000 ms ago gives a duration of 1000.
        Long l_sessionTimestamp = (Long)p_context.getProperties().get("Bridelin.Session.Timestamp");
        if (l_sessionTimestamp != null)
          l_duration = System.currentTimeMillis() - l_sessionTimestamp;
        else
          l_duration = -1;
        // The tracker receives the duration, the HTTP method and the request URI converted to a
        // safe string.
        WebdavRequestTracker.getInstance().trackRequest(l_duration,p_context.getHttpServletRequest().getMethod(),ServletUtil.httpURISafe2String(p_context.getHttpServletRequest().getRequestURI()));
      }

    /**
     * Decodes response body from a message output stream
     *
     * @param p_stream output stream containing the response body
     * @param p_context requesting context
     *
     * @return decoded response body
     *
     * @throws StorageServerException if encoding cannot be found
     */
    private String decodeResponseBody(ByteArrayOutputStream p_stream, BridelinServletContext p_context) throws StorageServerException {
    try
    {
        return p_stream.toString(StandardCharsets.UTF_8.name());
    }
    catch(UnsupportedEncodingException l_uee)
    {
        throw new StorageServerException("Decoding response body failed.", l_uee, p_context);
    }
    }

    // Variables
    private String m_message = "";
    /**
     * This holds the finished body used when m_type is 2 or 3.
     */
    private String m_responseBody = "";
    /**
     * Once true, this stays true. No method resets it to false.
     */
    private boolean m_errorFound = false;
    /**
     * m_sc is the HTTP status that send applies. It is set by the constructor to 200 and
     * overwritten by most handlers.
     */
    private int m_sc;
    /**
     * These are the caller's Properties. The extra headers are applied by setHeaders after the
     * fixed caching headers.
     */
    private Properties m_headers;
    /**
     * m_type selects the body send renders: 0 HTML error page, 2 stored HTML, 3 stored XML, 4
     * empty, 5 DAV:error around m_message.
     */
    private int m_type = 0;
    private boolean m_forceDownload = false;
    /**
     * The prefix is kept only to pass to RedirectHtml when printRedirect is called with a plain
     * File.
     */
    private String m_servletOutPrefix;


    /**
     * A parent directory must have this content type for isDropboxIndex to treat an index.html
     * inside it as a dropbox index.
     */
    private static final String CONTENT_TYPE_DROPBOX = "xythosxapp/dropbox";
    static
        {
            // This runs once when the class is loaded and registers the class's identifier string
            // with ClassVersionCache.
            ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/WebdavStatusImpl.java#119 $");
        }
  }
