/*
 * Serves WebDAV and plain HTTP requests against the file store. doWebdavMethod rejects bad or
 * unauthenticated requests, checks HTTP condition headers and dispatches by method name to one
 * private handler per method. Each handler looks up the target entry, checks permissions and If
 * conditions, changes the file system and records the outcome in the shared WebdavStatusImpl.
 * Anything a handler throws is passed to doException instead of reaching the caller. Move, copy
 * and delete follow one order: compute permissions, lock the affected entries, recheck the
 * normalized destination name, change the entries, and only then report a missing permission.
 * Public helpers also build absolute entry, RSS and thumbnail URLs and read WebDAV properties for
 * other code.
 */
package com.bridelin.webdav.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.fileSystem.AclException;
import com.bridelin.fileSystem.DaslQuery;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.InternalFileSystemUtil;
import com.bridelin.fileSystem.Lock;
import com.bridelin.fileSystem.NullResource;
import com.bridelin.fileSystem.RootDirectory;
import com.bridelin.fileSystem.VersionException;
import com.bridelin.fileSystem.events.FileSystemEntryCopiedEventImpl;
import com.bridelin.security.HTTPContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.SessionManager;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.BandwidthExceededException;
import com.bridelin.storageServer.api.ContentEncodingException;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryMissingException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryPermissionException;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidContentTypeException;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.RecursiveLockException;
import com.bridelin.storageServer.api.RecursiveMoveException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.storageServer.api.classification.EntryClassificationException;
import com.bridelin.storageServer.api.classification.InvalidClassificationActionException;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.recordsManagement.RecordsManagementUtil;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.ApplicationFile;
import com.bridelin.webdav.Collection;
import com.bridelin.webdav.NoBridelinResource;
import com.bridelin.webdav.ThumbnailResponse;
import com.bridelin.webdav.VCR;
import com.bridelin.webdav.VHR;
import com.bridelin.webdav.Version;
import com.bridelin.webdav.WebdavNullResource;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.WebdavResponse;
import com.bridelin.webdav.WebdavStatusImpl;
import com.bridelin.webdav.dasl.DaslResultSetImpl;
import com.bridelin.webdav.dasl.api.DaslStatement;
import com.bridelin.webdav.dasl.api.QuerySchemaException;
import com.bridelin.webdav.rss.RSSResponse;
import com.bridelin.webdav.xml.AclDocHandler;
import com.bridelin.webdav.xml.CheckInDocHandler;
import com.bridelin.webdav.xml.CheckOutDocHandler;
import com.bridelin.webdav.xml.CopyDocHandler;
import com.bridelin.webdav.xml.LockDocHandler;
import com.bridelin.webdav.xml.OptionDocHandler;
import com.bridelin.webdav.xml.PropfindDocHandler;
import com.bridelin.webdav.xml.PropfindResponse;
import com.bridelin.webdav.xml.ProppatchDocHandler;
import com.bridelin.webdav.xml.ProppatchProperty;
import com.bridelin.webdav.xml.ReportDocHandler;
import com.bridelin.webdav.xml.TicketDocHandler;
import com.bridelin.webdav.xml.VersionControlDocHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

public class WebdavLogic
{
  public static final int DAVID = 0;
  public static final int WFSID = -1;
  public static final int NULLID = -2;
  public static final int WFS_ACLID = -3;
  public static final int SOAP_ENCID = -5;
  public static final int XML_SCHEMAID = -6;
  public static final int XML_SCHEMA_INSTANCEID = -7;
  /**
   * DAV: is the namespace URI that WebDAV itself uses for its XML elements and properties; the
   * others are complete namespace URI strings.
   */
  public static final String DAVNS = "DAV:";
  public static final String WFSNS = "http://www.bridelin.com/namespaces/StorageServer";
  public static final String WFS_ACLNS = "http://www.bridelin.com/namespaces/StorageServer/acl/";
  public static final String SOAP_ENCNS = "http://schemas.xmlsoap.org/soap/encoding/";
  public static final String XML_SCHEMANS = "http://www.w3.org/2001/XMLSchema";
  public static final String XML_SCHEMA_INSTANCENS = "http://www.w3.org/2001/XMLSchema-instance";
  static { ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/api/WebdavLogic.java#219 $"); }

  /**
   * Returns the absolute URL of an entry
   * e.g. http://server/webdav/path/to/entry
   * @param p_entryName an entry path
   * @param p_req a HttpServletRequest object (to retrieve the hostname, port, etc.)
   * @return the absolute URL of the entry
   */
  public static String getEntryURL(String p_entryName, HttpServletRequest p_req) throws BridelinException
  {
    // Delegates with the configured WebDAV output prefix, so the URL points at the path clients
    // use to reach the servlet.
    return getEntryURL(p_entryName,p_req,Parameters.getWebdavServletOutPrefix());
  }

  /**
   * Returns the absolute URL of an entry
   * e.g. http://server/webdav/path/to/entry
   * @param p_entryName an entry path
   * @param p_req a HttpServletRequest object (to retrieve the hostname, port, etc.)
   * @param p_servletOutPrefix the prefix to the entry e.g. "/webdav"
   * @return the absolute URL of the entry
   */
  public static String getEntryURL(String p_entryName, HttpServletRequest p_req, String p_servletOutPrefix)
  {
    StringBuffer l_return = new StringBuffer(p_req.getScheme());
    l_return.append("://");
    l_return.append(p_req.getServerName());
    if ((p_req.getServerPort() > -1) &&
        (p_req.getServerPort() != 80) && 
        (p_req.getServerPort() != 443))
    {
      l_return.append(":");
      l_return.append(p_req.getServerPort());
    }
    l_return.append(p_servletOutPrefix);
    // Only the entry path is escaped; the prefix is appended as given, so it must already be
    // URL-safe.
    l_return.append(ServletUtil.string2HttpSafe(p_entryName));
    return l_return.toString();
  }

  /**
   * Returns the absolute URL to retrieve a RSS feed on an entry
   * @param p_entryName an entry path
   * @param p_req a HttpServletRequest object (to retrieve the hostname, port, etc.)
   * @return the absolute path to retrieve a RSS feed on an entry
   */
  public static String getEntryRSSURL(String p_entryName, HttpServletRequest p_req) throws BridelinException
  {
    // Same as the entry URL overload, except that RSSResponse builds the feed URL, here with the
    // configured output prefix.
    return getEntryRSSURL(p_entryName,p_req,Parameters.getWebdavServletOutPrefix());
  }

  /**
   * Returns the absolute URL to retrieve a RSS feed on an entry
   * @param p_entryName an entry path
   * @param p_req a HttpServletRequest object (to retrieve the hostname, port, etc.)
   * @param p_servletOutPrefix the prefix to the entry e.g. "/webdav"
   * @return the absolute path to retrieve a RSS feed on an entry
   */
  public static String getEntryRSSURL(String p_entryName, 
                                      HttpServletRequest p_req, 
                                      String p_servletOutPrefix) throws BridelinException
  {
    return RSSResponse.getEntryRSSURL(p_entryName,p_req,p_servletOutPrefix);
  }

  /**
   * Returns the absolute URL to retrieve a RSS feed on a search
   * @param p_searchName the name of the search
   * @param p_principalID the users principalID
   * @param p_req a HttpServletRequest object (to retrieve the hostname, port, etc.)
   * @param p_context bridelin context
   * @return the absolute path to retrieve a RSS feed of a search
   */  
  public static String getSearchRSSURL(String p_searchName, 
                                       String p_principalID,
                                       HttpServletRequest p_req,
                                       Context p_context) throws BridelinException
  {
    // Resolves the principal ID through the cached user lookup, then builds the URL through the
    // UserBase overload.
    UserBase l_user = InternalUsersUtil.findUserCached(p_principalID);
    return getSearchRSSURL(p_searchName,l_user,p_req,p_context);
  }
  
  /**
   * Returns the absolute URL to retrieve a RSS feed on a search
   * @param p_searchName the name of the search
   * @param p_user the UserBase object of the user
   * @param p_req a HttpServletRequest object (to retrieve the hostname, port, etc.)
   * @param p_context bridelin context
   * @return the absolute path to retrieve a RSS feed of a search
   */  
  public static String getSearchRSSURL(String p_searchName, 
                                       UserBase p_user,
                                       HttpServletRequest p_req,
                                       Context p_context) throws BridelinException
  {
    return RSSResponse.getSearchRSSURL(p_searchName,p_user,p_req,p_context);
  }
  
  /**
   * Returns the absolute URL to retrieve a thumbnail of an entry
   * e.g. http://server/webdav/path/to/img.gif?digest=0&view=thumb
   * @param p_entry the entry from which to retrieve a thumbnail
   * @param p_size the ThumbnailSize to retrieve a thumbnail of. If null, no size parameter is added.
   * @param p_req a HttpServletRequest object (to retrieve the hostname, port, etc.)
   * @param p_servletOutPrefix the prefix to the entry e.g. "/webdav"
   * @return the absolute URL to retrieve a thumbnail of an entry
   */
  public static String getEntryThumbnailURL(FileSystemEntry p_entry, 
                                            com.bridelin.storageServer.api.FileSystemEntry.ThumbnailSize p_size,
                                            HttpServletRequest p_req,
                                            String p_servletOutPrefix) throws BridelinException
  {
    // Directories and other non-file entries get the digest -1; a file gets the digest of its
    // current version, so the URL text changes with that digest, e.g.
    // ...?digest=<digest>&view=thumb&thumbnailSize=<size>.
    String l_digest = "-1";
    if (p_entry instanceof FileSystemFile)
      l_digest = ((FileSystemFile)p_entry).getFileVersionDigest();
    return getEntryURL(p_entry.getName(),p_req,p_servletOutPrefix)+
      "?digest=" + l_digest + "&" + 
      "view" + "=" + "thumb" 
      + (p_size != null ? "&thumbnailSize="+p_size : "");

  }

  /**
   * Returns the absolute URL to retrieve a thumbnail of an entry.  This URL
   * does not include a parameter giving the digest of the file version.
   * e.g. http://server/webdav/path/to/img.gif?view=thumb
   * @param p_entryName the full path of the entry from which to retrieve a thumbnail
   * @param p_size the ThumbnailSize to retrieve a thumbnail of. If null, no size parameter is added.
   * @param p_req a HttpServletRequest object (to retrieve the hostname, port, etc.)
   * @param p_servletOutPrefix the prefix to the entry e.g. "/webdav"
   * @return the absolute URL to retrieve a thumbnail of an entry
   * @see #getEntryThumbnailURL(FileSystemEntry,FileSystemEntry.ThumbnailSize,HttpServletRequest,String)
   */
  public static String getEntryThumbnailURL(String p_entryName,
                                            com.bridelin.storageServer.api.FileSystemEntry.ThumbnailSize p_size,
                                            HttpServletRequest p_req,
                                            String p_servletOutPrefix) throws BridelinException
  {
    return getEntryURL(p_entryName,p_req,p_servletOutPrefix)+
      "?" + "view" + "=" + "thumb" 
      + (p_size != null ? "&thumbnailSize="+p_size : "");
  }
  /**
   * Convert the WebDAV-relative URL into an absolute URL.
   * <p>
   * The primary network address of the Virtual Server is used; if none is
   * primary, the first one is used.  Without a Virtual Server or network
   * address, a placeholder host from the message bundle is used.
   * @return a URL that a user can use to access the resource
   */
  public static String createAbsoluteWebuiURL(String p_relativeURL,
                                              VirtualServer p_vs,
                                              String p_preferredLanguage)
  {
    // With no virtual server the host part is the text of message key
    // XM_DUMMY_HOST_FOR_NO_VIRTUAL_SERVER in the caller's language, and a slash is inserted before
    // the relative URL.
    if (p_vs == null)
    {
      if(XSSLog.m_bInfo)
        XSSLog.log(30,
                   "WebdavLogic:327",
                   "No default virtual server defined.  A default virtual " +
                       "server is needed for some webui email functionality."
                  );
      return "http://" +
        getTranslatedString("XM_DUMMY_HOST_FOR_NO_VIRTUAL_SERVER", p_preferredLanguage)
        +"/"+p_relativeURL;
    }
    // A lookup failure is only logged; l_nas stays null and the next check falls back to the
    // placeholder host.
    NetworkAddress[] l_nas = null;
    try 
    {
      l_nas = p_vs.findAllNetworkAddresses();
    }
    catch (BridelinException l_xe)
    {
      XSSLog.logException(31,
                          "WebdavLogic:339",
                          "Failure when finding all network addresses.",
                          l_xe);
    }

    // In this fallback the relative URL is appended directly after the placeholder host, with no
    // slash added, unlike the no-server branch above.
    if (l_nas == null || l_nas.length == 0)
    {
      if (XSSLog.m_bInfo)
        XSSLog.log(30,
                   "WebdavLogic:344",
                   "No network addresses defined for the virtual server " +
                   p_vs.getName()+
                   ". Network address needed for webui email functionality."
                  );
      return "http://" +
                 getTranslatedString("XM_DUMMY_HOST_FOR_NO_VIRTUAL_SERVER",
                                     p_preferredLanguage)
                 +p_relativeURL;
    }
    // Defaults to the first address, so a result exists even if no address reports itself primary
    // or the admin context cannot be obtained.
    NetworkAddress l_na = l_nas[0];
    Context l_context = null;
    try
    {
      // isPrimary needs a Context, so an admin context is opened just for this check; the first
      // primary address found wins and ends the loop.
      l_context = AdminUtil.getContextForAdmin("WebdavLogic:351");
      for (int i=0; i < l_nas.length; i++)
      {
        if (l_nas[i].isPrimary(l_context))
        {
          l_na = l_nas[i];
          break;
        }
      }
      l_context.commitContext();
    } 
    catch (BridelinException l_xe)
    {
      XSSLog.logException(31,
                          "WebdavLogic:363",
                          l_xe);
    }
    finally
    {
      // The finally runs a rollback whenever a context was obtained, so an exception thrown before
      // commitContext does not leave the admin context open; rollback errors are only logged.
      if (l_context != null)
      {
        try
        {
          l_context.rollbackContext();
        }
        catch (BridelinException l_xe)
        {
          XSSLog.logException(31,
                              "WebdavLogic:369",
                              l_xe);
        }
      }
    }
    // The chosen address's toString forms the scheme-and-host part; p_relativeURL is appended
    // unchanged.
    return l_na.toString()+p_relativeURL;
  }

  /**
   * Create a WebdavRequest from the <b>BridelinServletContext</b> object
   * @param p_context   The <b>BridelinServletContext</b> object
   * @param p_servContext The <b>ServletContext</b> object
   * @return The <b>WebdavRequest</b> object
   * @exception com.bridelin.common.api.BridelinException
   */
  public static WebdavRequest createWebdavRequest(BridelinServletContext p_context, ServletContext p_servContext)
    throws BridelinException
  {
    return new WebdavRequestImpl(p_context,p_servContext,false);
  }
  /**
   * Checks the request (bad request, failed authentication, HTTP condition
   * headers) and dispatches it to the handler of the given method.
   * @param p_context   The <b>HTTPContext</b> object
   * @param p_wdReq     A <b>WebdavRequest</b> object 
   * @param p_methodName The method being executed (i.e. GET, PUT, etc.)
   * @param p_headers Special headers
   * @return The <b>WebdavStatus</b> object
   */
  public static WebdavStatus doWebdavMethod(HTTPContext p_context, WebdavRequest p_wdReq, 
                                         String p_methodName, Properties p_headers)
  {
    // One status object carries the whole response; every handler below writes its outcome into
    // it, and it is returned to the caller on every path.
    WebdavStatusImpl l_response = new WebdavStatusImpl(p_headers, 
                                                              ((WebdavRequestImpl)p_wdReq).getWebdavServletOutPrefix());
    HTTPContextImpl l_context = (HTTPContextImpl) p_context;

    // Sets the context's operation type only when no earlier step set one, so a value chosen by an
    // outer caller is kept.
    l_context.setOperationTypeIfNotSet(12);
    // Checks run in a fixed order: unparseable request URI (400), then failed authentication
    // (challenge), then HTTP condition headers, and only then dispatch.
    if (p_wdReq.isBadRequest())
    {
      l_response.doError(l_context, HttpServletResponse.SC_BAD_REQUEST,
                         "WebdavLogic:183 Parse error in request URI");
      return l_response;
    }

    // An authentication failure always returns here with a challenge; if building the challenge
    // itself fails, the client gets 500 instead.
    if (l_context.getAuthFailed())
    {
      try
      {
        l_response.doMustAuthenticateResponse(l_context);
      }
      catch (BridelinException l_e)
      {
        CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected" , l_e);
        l_response.doError(l_context,
                           HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                           "Error trying to authenticate user");
      }
      return l_response;
    }

    
    // Both earlier error paths return, so this test sees only error state set when the status
    // object was built.
    if (!l_response.isError())
    {
      try
      {
        // check HTTP If- headers preconditions are valid 
        String l_httpIfResult = l_context.checkHTTPConditionHeaders();

        // checkHTTPConditionHeaders reports a code string: CONDITIONS_FAILED stops every method
        // with 412, while the If-Range and not-modified results are accepted only for GET, which
        // handles them in doFileGet; any other method gets 400.
        if (l_httpIfResult.equals("CONDITIONS_FAILED"))
        {
          l_response.doError(l_context,
                             HttpServletResponse.SC_PRECONDITION_FAILED, "Conditions failed with code "+l_httpIfResult);
          return l_response;
        }

        if (l_httpIfResult.equals("CONDITIONS_HTTP_IF_RANGE_FAILED") &&
            !p_methodName.equals("GET"))
        {
          l_response.doError(l_context,
                             HttpServletResponse.SC_BAD_REQUEST,
                             "Server does not support If-Range header on requests other than GET method.");
          return l_response;
        }

        if (l_httpIfResult.equals("CONDITIONS_HTTP_NOT_MODIFIED") &&
            !p_methodName.equals("GET"))
        {
          l_response.doError(l_context,
                             HttpServletResponse.SC_BAD_REQUEST,
                             "Server does not support If-Modified header on requests other than GET method.");
          return l_response;
        }
        if (!l_response.isError())
        {
          WebdavRequestImpl l_wdReqImpl = (WebdavRequestImpl)p_wdReq;

          // GET and HEAD share doGet with commit false, OPTIONS is answered whatever the WebDAV
          // setting, and POST is always refused with 405.
          if (p_methodName.equals("GET"))
            doGet(l_context, l_wdReqImpl, l_response, false);

          else if (p_methodName.equals("HEAD"))
            doGet(l_context, l_wdReqImpl, l_response, false);

          else if (p_methodName.equals("OPTIONS"))
            doOptions(l_context, l_wdReqImpl, l_response);
          
          else if (p_methodName.equals("POST"))
            l_response.doError(l_context,
                               HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                               "Method Not Allowed");
          else
          {
            // Every remaining method needs WebDAV to be enabled; when it is disabled they all get
            // 501, the same answer as an unknown method name.
            if(Parameters.isWebdavEnabled())
            {
              if (p_methodName.equals("PROPFIND"))
                doPropfind(l_context, l_wdReqImpl, l_response);
              
              else if (p_methodName.equals("PUT"))
                doPut(l_context, l_wdReqImpl, l_response);
              
              else if (p_methodName.equals("PROPPATCH"))
                doProppatch(l_context, l_wdReqImpl, l_response);
              
              else if (p_methodName.equals("MKCOL"))
                doMkcol(l_context, l_wdReqImpl, l_response);
              
              else if (p_methodName.equals("MOVE"))
                doMove(l_context, l_wdReqImpl, l_response);
              
              else if (p_methodName.equals("COPY"))
                doCopy(l_context, l_wdReqImpl, l_response);
              
              else if (p_methodName.equals("LOCK"))
                doLock(l_context, l_wdReqImpl, l_response);
              
              else if (p_methodName.equals("UNLOCK"))
                doUnlock(l_context, l_wdReqImpl, l_response);
              
              else if (p_methodName.equals("SEARCH")) 
                doSearch(l_context, l_wdReqImpl, l_response);
              
              else if (p_methodName.equals("VERSION-CONTROL"))
                doVersionControl(l_context, l_wdReqImpl, l_response);
              
              else if (p_methodName.equals("CHECKIN"))
                doCheckIn(l_context, l_wdReqImpl, l_response);
              
              else if (p_methodName.equals("CHECKOUT"))
                doCheckOut(l_context, l_wdReqImpl, l_response);
              
              else if (p_methodName.equals("UNCHECKOUT"))
                doUnCheckOut(l_context, l_wdReqImpl, l_response);
              
              else if (p_methodName.equals("REPORT")) 
                doReport(l_context, l_wdReqImpl, l_response);
                
              else if (p_methodName.equals("ACL")) 
                doAcl(l_context, l_wdReqImpl, l_response);
              
              else if (p_methodName.equals("MKTICKET")) 
                doMakeTicket(l_context, l_wdReqImpl, l_response);
              
              else if (p_methodName.equals("DELTICKET"))
                doDelTicket(l_context, l_wdReqImpl, l_response);
              
              else if (p_methodName.equals("DELETE"))
                doDelete(l_context, l_wdReqImpl, l_response);
              
              else //The method is not known
                l_response.doError(l_context, 
                                   HttpServletResponse.SC_NOT_IMPLEMENTED, 
                                   "Method Not Implemented");
            } 
              else 
              {
                l_response.doError(l_context, HttpServletResponse.SC_NOT_IMPLEMENTED,
                                   "Method Not Implemented");
              }
          }
        }
      } 
      catch (Exception l_e)
      {
        // Any exception a handler lets escape, checked or unchecked, is handed to doException here
        // instead of reaching the caller.
        l_response.doException(l_context, (WebdavRequestImpl)p_wdReq, l_e);
      }
    }
    return l_response;
  } 
  /**
   * Performs a HTTP GET like method, passing the commit flag on to the
   * file output.
   * @param p_context   The <b>HTTPContext</b> object
   * @param p_wdReq     A <b>WebdavRequest</b> object 
   * @param p_headers Special headers
   * @return The <b>WebdavStatus</b> object
   * @throws IOException
   * @see WebdavLogic#doWebdavMethod(HTTPContext, WebdavRequest, String, Properties)
   */
  public static WebdavStatus doGetWithCommit(HTTPContext p_context, WebdavRequest p_wdReq, Properties p_headers) 
    throws IOException
  {
    // Unlike doWebdavMethod, this path neither sets the operation type nor checks condition
    // headers up front, and dispatches straight to doGet; doFileGet still checks the condition
    // headers for files.
    WebdavStatusImpl l_response = new WebdavStatusImpl(p_headers,
                                                              ((WebdavRequestImpl)p_wdReq).getWebdavServletOutPrefix());

    if (p_wdReq.isBadRequest())
    {
      l_response.doError(p_context,HttpServletResponse.SC_BAD_REQUEST,
                         "Parse error in request URI");
      return l_response;
    }

    if (p_context.getAuthFailed())
    {
      try
      {
        l_response.doMustAuthenticateResponse(p_context);
      }
      catch (BridelinException l_e)
      {
        CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected" , l_e);
        l_response.doError(p_context,
                           HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                           "Error trying to authenticate user");
      }
      return l_response;
    }
    if (!l_response.isError())
    {
      // The true flag is what differs from a plain GET: doGet forwards it to the file and
      // directory handlers and on to printFile.
      doGet((HTTPContextImpl)p_context, (WebdavRequestImpl)p_wdReq, l_response,true);
    }
    return l_response;
    
  }

  /**
   * Get the constructed version path of the current version of a file.
   * @param p_file The file for which the versioning path is desired.
   */
  public static String getVersioningPath(FileSystemFile p_file) throws BridelinException
  {
    // Builds the version path from the file's current version number, so it follows the latest
    // version at the time of the call.
    return Version.getConstructedVersionPath(p_file,p_file.getFileVersion());
  }
  /**
   * Get the constructed path of the working resource of a file.
   * @param p_file The file for which the working resource path is desired.
   */
  public static String getWorkingResourcePath(FileSystemFile p_file) throws BridelinException
  {
    // -10 is the version number this class uses for the working resource: doCheckOut builds its
    // Location from it, and doPut matches a checked-out working file against it.
    return Version.getConstructedVersionPath(p_file,-10);
  }
  /**
   * Get all of the properties that are associated with a file
   * @param p_vs the VirtualServer object
   * @param p_url the URL
   * @param p_context a valid Context object 
   * @throws BridelinException
   */
  public static Property[] getWebDavProperties(VirtualServer p_vs, String p_url, Context p_context) 
    throws BridelinException
  {
    // The false flag is passed to the resource lookup as given; all properties come from the
    // resolved WebdavResource.
    WebdavResource l_resource = WebdavResource.getWebdavResource(p_vs,p_url,false, p_context);
    return l_resource.getAllWebdavProperties();
  }
  /**
   * Get the webdav property associated with a file
   * @param p_vs the VirtualServer object
   * @param p_url the URL
   * @param p_propertyName property name
   * @param p_namespace namespace name
   * @param p_context a valid Context object 
   * @throws BridelinException
   */
  public static Property getWebDavProperty(VirtualServer p_vs, String p_url, 
                                           String p_propertyName, String p_namespace, Context p_context) 
    throws BridelinException
  {
    
    try
    {
      // An unknown namespace URI yields null before any resource lookup is done.
      Namespace l_ns = Namespace.find(p_namespace);
      if(l_ns == null)
      {
        return null;
      }
      WebdavResource l_resource = WebdavResource.getWebdavResource(p_vs,p_url,false, p_context);
      PropertyID l_pid = new PropertyID(l_ns,p_propertyName);
      return l_resource.findWebdavProperty(l_pid);
    }
    catch (InternalException l_ie)
    {
      // An InternalException from the namespace, resource or PropertyID steps is replaced by a
      // StorageServerException; the original exception is not attached.
      throw new StorageServerException("WebdavLogic:395", p_context);
    }
  } 
  
  /////////////////// The do___() methods ////////////////////////////////



  private static void doGet(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status, boolean p_commit)
  {
    // Serves GET and HEAD: RSS search paths, a redirect from the root to the web UI,
    // application-file and trailing-slash redirects, then permission, condition and bandwidth
    // checks before files and directories go to their own printers. BridelinExceptions become
    // error responses through doException.
    try
    {
      HttpServletRequest l_req = p_context.getHttpServletRequest();

      // A bridelin-download parameter with any value, even an empty one, makes the response force
      // a download; the later steps still decide what is sent.
      if (l_req.getParameter("bridelin-download") != null)
        p_status.doForceDownload();

      //RSS search feeds are requested as /_xy-rss-... or /_xy-rsspub-...
      String l_entryName = p_wdReq.getRequestFullPath();
      // Search feeds are served by path prefix before any entry lookup, so such names never reach
      // the file-system checks below.
      if (l_entryName != null && (l_entryName.startsWith("/_xy-rss-") || l_entryName.startsWith("/_xy-rsspub-")))
      {
        p_status.setStatusCode(RSSResponse.printSearch(l_entryName,p_context,p_wdReq));
        return;
      }

      // Casting a null entry yields null, which the branches below treat as not found.
      DirectoryEntry l_dirent = (DirectoryEntry)p_wdReq.getWebdavResource().getEntry();
      String l_view = l_req.getParameter("view");

      // Only a request for the root itself with no view parameter is redirected to the web UI
      // prefix, e.g. GET /?lang=en becomes a redirect to that prefix plus ?lang=en; ?view=RSS on
      // the root falls through to the directory handling.
      if( Parameters.isWebUIEnabled() &&
          ((p_wdReq.getRequestFullPath().equals("")) || (p_wdReq.getRequestFullPath().equals("/"))) &&
          (l_view == null) )
      {
        String l_redirectTo = Parameters.getServletOutPrefix();
        if(l_req.getQueryString() != null)
          l_redirectTo += "?" + l_req.getQueryString();

        if(XSSLog.m_bWebDavTrace)
          XSSLog.log(29,
                   "WebdavLogic:427",
                   "Redirect to "+ l_redirectTo);
        p_status.doRedirect(p_context, l_redirectTo);
        return;

      }
      // Application files are answered with a redirect before any read, condition or bandwidth
      // check in this method.
      if(p_wdReq.getWebdavResource() instanceof ApplicationFile)
        {

          p_status.printRedirect((ApplicationFile)p_wdReq.getWebdavResource(), p_context);
        }
      else if(l_dirent instanceof Directory && !(p_wdReq.isRequestSlashTerminated()))
        {
        // A directory requested without a trailing slash is redirected to the slash form, e.g.
        // /docs becomes prefix/docs/; here the prefix is escaped together with the name, and the
        // query string is kept only when a view parameter exists.
        String l_redirectUrl = ServletUtil.string2HttpSafe(p_wdReq.getWebdavServletOutPrefix()
                                                         + l_dirent.getName() + "/");

          if (l_view != null)
            l_redirectUrl += "?" + l_req.getQueryString();
          p_status.doRedirect(p_context, l_redirectUrl);

        }
      else if (l_dirent == null)
        {
        // the requested resource does not exist
        if (p_context.getHttpServletRequest().getMethod().equals("HEAD"))
          p_status.setStatusCodeMessage(4, null);
          // For HEAD the status message is set first; both GET and HEAD then get 404 with no
          // message.
          p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND,null);

        }
        else if (l_dirent instanceof NullResource)
          p_status.doError(p_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "XM_ERROR_NULL_RESOURCE_OPERATION");
      else
      {
        /**
         * First check if the user lacks read permission and if that is the case then reject the request
         */
        if (p_context.isEntryReadable(l_dirent) == false)
        {
          // Read permission is checked first; an unreadable entry throws EntryReadException, which
          // the catch below passes to doException, before conditions or bandwidth are evaluated.
          throw new EntryReadException(l_dirent.getVirtualServer(), l_dirent.getName(), p_context);
        }
        /**
         * Now check for If-* headers conditions and reject the request on failure
         */
        if (p_context.verifyConditions(l_dirent) == false)
        {
          throw new EntryConditionsException(l_dirent.getVirtualServer(), l_dirent.getName(), p_context);
        }

        boolean l_bandwidthAvail = true;
        // Do not verify bandwidth if request is at root ("" or "/")
        if ( (p_wdReq.getRequestFullPath().equals("/") == false) && 
             (p_wdReq.getRequestFullPath().equals("") == false) )
        {
          // Bandwidth is counted only for named entries, not the root; when it is exhausted, the
          // request is refused only when the bandwidth-limit setting is 1 or 3, and with other
          // settings it proceeds.
          l_bandwidthAvail = p_context.verifyBandwidth( l_dirent.getVirtualServer(), l_dirent.getName(), p_context );
          if ( !l_bandwidthAvail && 
               ((Parameters.getBandwidthLimitsEnabled() == 1) || 
                (Parameters.getBandwidthLimitsEnabled() == 3)) )
          {
            throw new BandwidthExceededException( "WebdavLogic:33" , p_context ); 
          }
        }

        //reject the request on the root directory if it is not readable
        if ( l_dirent instanceof RootDirectory )
        {
          // Repeats the read check for the root directory, reporting the request path instead of
          // the entry name in the exception.
          if (! p_context.isEntryReadable(l_dirent) )
            throw new EntryReadException(l_dirent.getVirtualServer(), p_wdReq.getRequestFullPath(), p_context);
        } 
        // p_commit travels unchanged to the file and directory printers.
        if (l_dirent instanceof File)
          doFileGet((File)l_dirent, p_context, p_wdReq, p_status, p_commit);
        else if (l_dirent instanceof Directory)
          doDirectoryGet((Directory)l_dirent, p_context, p_wdReq, p_status, p_commit);
        else
        {
          // the entry is neither a file nor a directory
          if (p_context.getHttpServletRequest().getMethod().equals("GET"))
            p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
          else //If it is a HEAD request
          {
            // Entries that are neither files nor directories answer 404; a HEAD request also gets
            // the status message set first.
            p_status.setStatusCodeMessage(4, null);
            p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
          }
        }
      }
    }
    catch (BridelinException l_e)
    {
      // Only BridelinExceptions are caught here; anything else propagates to doWebdavMethod's own
      // catch.
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }


  /**
   * Chooses the directory representation by the view parameter, compared case-insensitively: RSS,
   * thumb, or otherwise an index file or a listing.
   */
  private static void doDirectoryGet(Directory p_dir, HTTPContextImpl p_context, WebdavRequestImpl p_wdReq, 
                                     WebdavStatusImpl p_response, boolean p_commit)
    throws BridelinException
  {
    String l_view = p_context.getHttpServletRequest().getParameter("view");

    if (l_view!=null && l_view.equalsIgnoreCase("RSS"))
    {
      p_response.setStatusCode(RSSResponse.printDirectory(p_dir,p_wdReq,p_context)); 
    }
    else if(l_view!=null && l_view.equalsIgnoreCase("thumb"))
    {
      p_response.setStatusCode(ThumbnailResponse.printThumbnail(p_dir,p_context, p_response));
    }
    else
    {
      /*
       * Serve the first configured index file that exists and is readable;
       * otherwise list the directory.
       */
      String[] l_indexFiles = Parameters.getDirectoryIndexFiles();
      VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();

      // Index names are appended to the request path with a slash, e.g. /docs with index.html and
      // default.htm looks up /docs/index.html and then /docs/default.htm; an entry with one of
      // those names that is a directory is skipped.
      for (int i=0; i<l_indexFiles.length; i ++)
      {
        DirectoryEntry l_indexFile = DirectoryEntry.find(l_vServer,
                                                         p_wdReq.getRequestFullPath()+"/"+l_indexFiles[i],
                                                         false, 
                                                         p_context);
        if (l_indexFile != null && l_indexFile instanceof File &&
            p_context.isEntryReadable(l_indexFile))
        {
          // The index file is printed with commit true, regardless of the p_commit this method
          // received.
          doFileGet((File)l_indexFile, p_context, p_wdReq, p_response, true);
          return;
        }
      }
      // With no usable index file the response is a listing of p_dir.
      p_response.doDirectoryListing(p_context, p_dir, p_wdReq);
    }
  }

  /**
   * Sends one file: re-evaluates condition headers, then serves an RSS or thumbnail view, an
   * application redirect, or the content of the current version.
   */
  private static void doFileGet(File p_file, HTTPContext p_context, WebdavRequestImpl p_wdReq, 
                                WebdavStatusImpl p_response, boolean p_commit)
    throws BridelinException
  {
    // Condition headers are evaluated again here because this method is also reached from
    // doGetWithCommit, which does not check them first.
    boolean l_ignoreRangeHeaders = false;
    String l_conditionsCode = p_context.checkHTTPConditionHeaders();

    if (!l_conditionsCode.equals("CONDITIONS_OK"))
    {
      
      // A failed If-Range means the whole file is sent: range headers are ignored instead of
      // refusing the request.
      if (l_conditionsCode.equals("CONDITIONS_HTTP_IF_RANGE_FAILED"))
      {
        l_ignoreRangeHeaders = true;
      }
      else if (l_conditionsCode.equals("CONDITIONS_HTTP_NOT_MODIFIED"))
      {

        // Not-modified is a success, 304, with no body; any other non-OK code answers 412.
        p_response.doSuccess(p_context, HttpServletResponse.SC_NOT_MODIFIED);
        return;
      }
      else
      {
        p_response.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, 
                           "A HTTP condition header failed");
        return;
      }
    }

    String l_view = p_context.getHttpServletRequest().getParameter(
    "view");

    // view=RSS and view=thumb are matched case-insensitively, as for directories; without a view,
    // ApplicationFile.doRedirectForFile decides whether to redirect instead of sending the
    // content.
    if(l_view!=null && l_view.equalsIgnoreCase("RSS"))
    {
      p_response.setStatusCode(
      RSSResponse.printFile(p_file,p_wdReq,p_context)); 

    }
    else if(l_view!=null && l_view.equalsIgnoreCase("thumb"))
    {
      p_response.setStatusCode(
      ThumbnailResponse.printThumbnail(p_file,p_context, p_response));
    }
    else if (ApplicationFile.doRedirectForFile(p_file, p_context))
      p_response.printRedirect(p_file, p_context);
    else
    {
      // The current version's revision is printed, with the commit flag and whether to honour
      // Range headers.
      p_response.printFile(p_context, p_file, 
                           p_file.getRevision(p_file.getFileVersion()), 
                           p_commit, 
                           l_ignoreRangeHeaders);
    }
  }



  /**
   * Creates one directory at the request path. The steps are: reject typed bodies, check
   * conditions on any existing entry, validate the name, create, and map failures to statuses.
   */
  private static void doMkcol(HTTPContextImpl p_context, 
                              WebdavRequestImpl p_wdReq, 
                              WebdavStatusImpl p_status)
  {

    // MKCOL with any non-empty Content-Type is refused with 415 before any lookup; only the header
    // is tested, not the body length.
    String l_contentType = p_context.getHttpServletRequest().getContentType();
    if (l_contentType != null && l_contentType.length() > 0)
    {
      p_status.doError(p_context, HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, null);
      return;
    }
    VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();
    
    try
    {
      
      // The path is looked up in normalized form so the If conditions are checked against any
      // entry already under the normalized name; a null result still goes through
      // verifyConditions.
      DirectoryEntry l_dirent = DirectoryEntry.findNormalized(l_vServer, p_wdReq.getRequestFullPath(), false, p_context);
      if (!p_context.verifyConditions(l_dirent))
      {
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        return;
      }
      try
      {
        // The new name is validated against its parent path first; an invalid name answers 409
        // without calling create.
        String l_newDirName = FileSystemUtil.getBaseName(p_wdReq.getRequestFullPath());
        if ( !InternalFileSystemUtil.isValidEntryNameForCreate(FileSystemUtil.getParentFullName(p_wdReq.getRequestFullPath()), l_newDirName ) )
        {        
          p_status.doError(p_context, HttpServletResponse.SC_CONFLICT, null);
          return;
        }
        // Creates the directory in the parent of the request path, owned by the current principal;
        // the Unicode mode FAIL is passed here, while PUT and MOVE pass OVERWRITE.
        Directory.create(l_vServer, FileSystemUtil.getParentFullName(p_wdReq.getRequestFullPath()), 
                         l_newDirName, p_context, null,
                         false, false, null, null, DirectoryEntry.TRASH_OP.NONE, false, false,
                         p_context.getContextUser().getPrincipalID(), 0L, null, null, false, -1, null, null, FileSystem.UnicodeNorm.FAIL);
        p_status.doSuccess(p_context, HttpServletResponse.SC_CREATED);
      }
      catch (QuotaExceededException l_uqee)
      {
        // Failures map to statuses: quota 403, an existing entry 405, a delete problem to
        // authentication or 403, an invalid name 409.
        p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN, null);
      }
      catch (DuplicateEntryException l_dfe)
      {
          p_status.doError(p_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED, null);
      }
      catch (EntryDeleteException l_opde)
      {
        p_status.doAuthOrForbidden(p_context, l_opde);
      }
      catch (InvalidEntryNameException l_ine)
      {
        p_status.doError(p_context, HttpServletResponse.SC_CONFLICT, null);
      }
      catch (RecursiveDeleteException l_rde)
      {
        // A RecursiveDeleteException is rethrown as StorageServerException, which the outer catch
        // passes to doException.
        throw new StorageServerException("WebdavLogic:10", l_rde, p_context);
      }
      
    }
    catch (BridelinException l_e)
    {
      
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Answers OPTIONS with Allow and Accept-Ranges and, when WebDAV is on, DAV, MS-Author-Via and
   * DASL headers; an optional XML body can ask for a response body and web UI links. Read
   * permission is checked unless the override below applies.
   */
  private static void doOptions(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status) throws IOException
  {

    StringBuffer l_allow = new StringBuffer();

    boolean l_userAuthenticated = false;
    try
    {
      DirectoryEntry l_dirent = (DirectoryEntry)p_wdReq.getWebdavResource().getEntry();
      

      BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
      // The user counts as authenticated when the context user differs from the principal
      // manager's unauthenticated principal.
      boolean l_isAuthenticated = !p_context.getContextUser().equals(l_xyCoreInstance.getUnauthenticatedPrincipal());
      // The root is either / or an empty path with a trailing slash; an authenticated root request
      // that needs root OPTIONS skips the read check, so it is answered even when that user cannot
      // read the root.
      boolean l_isRequestToRoot = ((p_wdReq.getRequestFullPath().equals("/")) ||
                                  (((p_wdReq.getRequestFullPath().equals("")) && 
                                    (p_wdReq.isRequestSlashTerminated()))));
      boolean l_overrideException = (l_isAuthenticated && l_isRequestToRoot && p_wdReq.isRootOptionsRequired());


      //authenticated requests to the root that require root OPTIONS skip the read check
      if( (!l_overrideException && (l_dirent != null)) &&
          !p_context.isEntryReadable( l_dirent ) )
      {
        throw new EntryReadException(l_dirent.getVirtualServer(), l_dirent.getName(), p_context);   
      }

      // check for If header conditions, reject the request if this fails
      if (p_context.verifyConditions(l_dirent) == false)
      {
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        return;
      }
      OptionDocHandler l_docHandler = null;
      // A body is parsed only when present; without one l_docHandler stays null and neither web UI
      // links nor a response body are produced.
      if (p_wdReq.hasBody())
      {
        l_docHandler = new OptionDocHandler(p_context.getHttpServletRequest().getInputStream(), p_context);
        l_docHandler.parse();
      }
      if(l_docHandler != null && l_docHandler.requestsWebuiLinks())
      {
        // Web UI links count as authenticated only when the session's authenticated user is the
        // same principal as the context user; otherwise a Require-token header equal to true, in
        // any letter case, forces an authentication challenge and ends the request.
        UserBase l_user = SessionManager.getUserFromAuthentication(p_context.getHttpServletRequest());
        if((l_user != null) && (l_user.getPrincipalID().equals(p_context.getContextUser().getPrincipalID())))
        {
          l_userAuthenticated = true;
        }
        else
        {
          String l_headerVal = p_context.getHttpServletRequest().getHeader("Require-token");
          if(l_headerVal != null) l_headerVal = l_headerVal.toLowerCase();
          if("true".equals(l_headerVal))
          {
            p_status.doMustAuthenticateResponse(p_context);
            return;
          }
        }
      }

      //if l_dirent is null report root or non-existent entry options, else report the options for l_dirent
      if(l_dirent == null)
      {
      // The test uses the context's requested resource name, not the request full path used above.
      if(p_context.getRequestedResourceName().equals("/"))
        rootEntryOptions(l_allow);
      else
        nonExistentEntryOptions(l_allow);
      }
      else
      existentEntryOptions(l_allow, p_wdReq.getWebdavResource());

      HttpServletResponse l_res = p_context.getHttpServletResponse();

      l_res.setContentType("text/html");

      l_res.setHeader("Allow", l_allow.toString());
      l_res.setHeader("Accept-Ranges", "bytes");

      if(Parameters.isWebdavEnabled())
      {
        // The DAV header lists compliance classes; with tickets enabled it reads 1,2,
        // access-control, ticket, version-control, otherwise the ticket token is left out.
        l_res.setHeader("DAV", "1,2, access-control, " +
                        (Parameters.getTicketsEnabledFlag() ? "ticket, " : "")+
                        "version-control");
        l_res.setHeader("MS-Author-Via", "DAV");
        l_res.setHeader("DASL", "<DAV:basicsearch>");
      }
      getWfsVersion(l_res);
      // A body is written only when the parsed request asks for one and WebDAV is on; otherwise
      // Content-Length 0 is set explicitly.
      if (l_docHandler != null && l_docHandler.requiresResponseBody() && Parameters.isWebdavEnabled())
       p_status.doOptionsBody(p_context, p_wdReq, l_docHandler, l_userAuthenticated);
      else //no response body
        l_res.setContentLength(0);

      l_res.flushBuffer(); //To ensure that the text is sent to the client immediately.
    }
    catch (BridelinException l_e)
    {
      // Only BridelinException and SAXException are caught; an IOException from reading the body
      // or flushing propagates to doWebdavMethod.
      p_status.doException(p_context, p_wdReq, l_e);
    }
    catch (SAXException l_se)
    {
      p_status.doException(p_context, p_wdReq, l_se);
    }
  }


  /**
   * VERSION-CONTROL: makes a file revisionable, or unversioned if the body
   * asks for it. Not allowed on directories.
   */
  private static void doVersionControl(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status)
  {
    // Write permission is required before conditions are checked, and areConditionsValid is used
    // here rather than verifyConditions.
    try
    {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      DirectoryEntry l_dirent = (DirectoryEntry)p_wdReq.getWebdavResource().getEntry();
      if (l_dirent == null)
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
      else
      {
        if (!p_context.isEntryWriteable(l_dirent))
          throw new EntryWriteException(l_dirent.getVirtualServer(), l_dirent.getName(), p_context);
        if (p_context.areConditionsValid(l_dirent) == false)
        {
          p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        }
        else if (l_dirent instanceof File)
        {
          // If there's an xml body, create a document handler to parse it.
          boolean l_makeRevisionable = true;
          if (p_wdReq.hasBody())
          {
            VersionControlDocHandler l_docHandler = new VersionControlDocHandler(l_req.getInputStream(), p_context);
            l_docHandler.parse();
            // The file becomes revisionable unless the body asks for unversioned; with no body it
            // is always made revisionable.
            l_makeRevisionable = !l_docHandler.getMakeUnversioned();
          }
          
          ((File)l_dirent).setFileRevisionable(l_makeRevisionable);
          p_status.doSuccess(p_context, HttpServletResponse.SC_OK);

          
        }
        else
          p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN, "XM_ERROR_DIRECTORY_VERSION_CONTROL");
      }
    } 
    catch (Exception l_e)
    {
      
      // VersionExceptions get their own response through doVersionException; everything else,
      // including IOException and SAXException from the body, goes to doException.
      if (l_e instanceof VersionException)
        p_status.doVersionException(p_context, p_wdReq, (VersionException)l_e);
      else
        p_status.doException(p_context, p_wdReq, l_e);
    }

  }

  /**
   * CHECKOUT: checks out a file in place, or to a working resource whose
   * location is returned in the Location header.
   */ 
  private static void doCheckOut(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status)
  {
    try
    {
      
      // The body is parsed before the entry is looked up, so parse errors are reported before a
      // missing entry would be.
      boolean l_bApplyTo = false;

      if (p_wdReq.hasBody())
      {
        CheckOutDocHandler l_docHandler = new CheckOutDocHandler(p_context.getHttpServletRequest().getInputStream(), p_context);
        l_docHandler.parse();
        l_bApplyTo = l_docHandler.getApplyToVersion();
      }
      

      HttpServletResponse l_res = p_context.getHttpServletResponse();

      DirectoryEntry l_dirent = (DirectoryEntry)p_wdReq.getWebdavResource().getEntry();
      
      if (l_dirent == null)
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
      else
      {
        // Version resources cannot be checked out; the VersionException goes to doVersionException
        // in the catch.
        if (p_wdReq.getWebdavResource() instanceof Version)
          throw new VersionException(6, p_context);
        if (p_context.verifyConditions(l_dirent) == false)
        {
          p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        }
        else if (l_dirent instanceof File)
        {
          File l_File = (File)l_dirent;
          // With apply-to-version the file is checked out to a working resource and Location
          // points at it, i.e. base URL + output prefix + the constructed -10 path; otherwise it
          // is checked out in place and no Location is set. Both answer 204.
          if (l_bApplyTo)
          {
            l_File.doCheckOutWorking();
            String l_conPath = Version.getConstructedVersionPath(l_File, -10);
            String l_working = p_context.getBaseResourceURL() + p_wdReq.getWebdavServletOutPrefix() + l_conPath;
            l_res.setHeader("Location", l_working);

          }
          else
          {
            l_File.doCheckOutInPlace();
          }
          p_status.doSuccess(p_context, HttpServletResponse.SC_NO_CONTENT);
        }
        else
        {
          // Directories cannot be checked out and answer 403.
          p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN, "XM_ERROR_CANNOT_CHECKOUT_DIR");
        }
      }

    }
    catch (Exception l_e)
    {
      if (l_e instanceof VersionException)
        p_status.doVersionException(p_context, p_wdReq, (VersionException)l_e);
      else
        p_status.doException(p_context, p_wdReq, l_e);
    }

  }

  /**
   * CHECKIN: checks in a file and returns the new version in the Location
   * header. With keep-checked-out, an in-place checkout is renewed.
   **/
  private static void doCheckIn(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status)
    throws IOException
  {
    try
    {
      
      // keep-checked-out defaults to false when there is no body.
      boolean l_bKeepCheckOut = false;

      if (p_wdReq.hasBody())
      {
        CheckInDocHandler l_docHandler = new CheckInDocHandler(p_context.getHttpServletRequest().getInputStream(), p_context);
        l_docHandler.parse();
        l_bKeepCheckOut = l_docHandler.getKeepCheckedOut();
      }
      
    
      
      DirectoryEntry l_dirent = (DirectoryEntry)p_wdReq.getWebdavResource().getEntry();

      // Checks run in order: missing entry 404, non-file 403, failed conditions 412.
      if (l_dirent == null)
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
      else if (!(l_dirent instanceof File))
        p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN, null);
      else if (p_context.verifyConditions(l_dirent) == false)
      {
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
      }
      else
      {
        File l_file = (File)l_dirent;
        // The in-place state is read before checkIn, so keep-checked-out re-checks out only a file
        // that was checked out in place when the request arrived; a working-resource checkout is
        // not renewed.
        boolean l_bInPlace = l_file.isCheckedOutInPlace();
        l_file.checkIn();
        // The Location is built from the version number read after checkIn, pointing at the new
        // version; the response is 201.
        String l_conPath = Version.getConstructedVersionPath(l_file, l_file.getFileVersion());
        String l_newVersion = p_context.getBaseResourceURL() + p_wdReq.getWebdavServletOutPrefix() + l_conPath;
        if(l_bInPlace && l_bKeepCheckOut)
          l_file.doCheckOutInPlace();
        HttpServletResponse l_res = p_context.getHttpServletResponse();
        
        l_res.setHeader("Location", l_newVersion);
        p_status.doSuccess(p_context, HttpServletResponse.SC_CREATED);

      }
    }
    catch (BridelinException l_e)
    {
      // A locked entry during check-in answers 403 with the cannot-write message instead of the
      // generic exception handling.
      if (l_e instanceof VersionException)
        p_status.doVersionException(p_context, p_wdReq, (VersionException)l_e);
      else if (l_e instanceof EntryLockedException)
          p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN, "XM_ERROR_CANNOT_WRITE_TO_FILE");
      else
       p_status.doException(p_context, p_wdReq, l_e);
    }
    catch (SAXException l_se)
    {
      p_status.doException(p_context, p_wdReq, l_se);
    }
  }
   
  /**
   * UNCHECKOUT: cancels the checkout of a file.
   */
  private static void doUnCheckOut(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status)
  {
    try
    {
      
      // Uses areConditionsValid, as VERSION-CONTROL and UNLOCK do; only files can be unchecked
      // out, and a collection answers 405.
      DirectoryEntry l_dirent = (DirectoryEntry) p_wdReq.getWebdavResource().getEntry();

      if (l_dirent == null)
      {
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
      }
      else if (p_context.areConditionsValid(l_dirent) == false)
      {
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
      }
      else if (l_dirent instanceof File)
      {
        File l_file = (File)l_dirent;
        l_file.unCheckOut();
        p_status.doSuccess(p_context, HttpServletResponse.SC_NO_CONTENT);
      }
      else //its a collection.
        p_status.doError(p_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED, 
                         "Cannot do UNCHECKOUT method on this type of resource.");
    }
    catch (BridelinException l_e)
    {
      if (l_e instanceof VersionException)
        p_status.doVersionException(p_context, p_wdReq, (VersionException)l_e);
      else
       p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Moves the request entry to the Destination URL on the same virtual server. It normalizes the
   * destination name, computes permissions, locks source and destination, checks that the
   * normalized name did not change under the lock, removes a destination of the other kind when
   * overwriting, and moves; a new name answers 201 and a replaced one 204.
   */
  private static void doMove(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status) 
  {
    VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();
    
    try
    {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      String l_destinationURL = l_req.getHeader("Destination");
      if (l_destinationURL == null)
      {
        String l_uri = l_req.getHeader("New-uri");
        if (l_uri == null)
        {
          p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, null);
          return;
        }
        l_destinationURL = WebdavUtil.getScheme(l_req) + "://" + p_wdReq.getRequestServerName() + l_uri;
      }

      URL l_destURL;
      try
      {
        // getHeaderURL also accepts a bare path by retrying with the request's host and input
        // prefix; a URL it still cannot parse answers 400.
        l_destURL = getHeaderURL(l_destinationURL, l_req, p_wdReq);
      }
      catch (MalformedURLException l_mue)
      {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, null);
        return;
      }
      String l_destinationPath;
      try
      {
        // The output prefix is removed to get the file-system path; either exception from
        // stripping answers 409 Invalid destination URL.
        l_destinationPath = WebdavUtil.stripPrefixFromURI(l_destURL.getFile(), p_wdReq.getWebdavServletOutPrefix());
      }
      catch(IllegalArgumentException l_iae)
      {
        p_status.doError(p_context, HttpServletResponse.SC_CONFLICT, "Invalid destination URL");
        return;
      }
      catch(ParseException l_pe)
      {
        p_status.doError(p_context, HttpServletResponse.SC_CONFLICT, "Invalid destination URL");
        return;
        
      }
      // A trailing slash is dropped, so /docs/new/ and /docs/new name the same destination.
      l_destinationPath = FileSystemUtil.stripTrailingSlash(l_destinationPath);

      String l_overwriteHeader = l_req.getHeader("Overwrite");
      boolean l_overwrite;
      // Only the exact values T and F are accepted, case-sensitively; a missing header means
      // overwrite, matching WebDAV's default.
      if (l_overwriteHeader == null || l_overwriteHeader.equals("T"))
        l_overwrite = true;
      else if (l_overwriteHeader.equals("F"))
        l_overwrite = false;
      else
      {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, "Overwrite header must be T or F");
        return;
      }

      VirtualServer l_toServer = NetworkAddress.findVirtualServer(l_destURL);
      try
      {
        // A destination on a different or unknown virtual server is refused with 403, so moves
        // never cross servers.
        if ((l_toServer == null) || (!l_toServer.equals(l_vServer)))
        {
          p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN, null);
          return;
        }
        DirectoryEntry l_from = (DirectoryEntry)p_wdReq.getWebdavResource().getEntry();
        if (l_from == null)
        {
          p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
          return;
        }
        if( l_from instanceof NullResource )
        {
          p_status.doError(p_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                           "XM_ERROR_NULL_RESOURCE_OPERATION");
          return;
        }
          
        // Source conditions are checked before any locking or normalization.
        if (!p_context.verifyConditions(l_from))
        {
          p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
          return;
        }

        // get target directory name after normalization in order to verify permissions on normalized name
        String l_destPathNormalized = DirectoryEntry.getNameAfterNormalization (l_vServer, l_destinationPath, FileSystem.UnicodeNorm.OVERWRITE, 
            false, p_context);

        // Permissions are checked on the parent of the normalized destination; the result is
        // handed to the locking step as an argument rather than thrown here.
        String l_destinationParent = FileSystemUtil.getParentFullName(l_destPathNormalized);
        boolean l_userHasNeededPermissions = DirectoryEntry.userHasPermissionsForMove(l_vServer, l_from.getName(), l_toServer, l_destinationParent, p_context);

        // Locks the source and the normalized destination before anything is changed; the name is
        // normalized again after this with the flag set to true.
        DirectoryEntry.lockEntriesForMoveOperation(l_vServer, l_from.getName(), l_toServer, l_destPathNormalized, l_userHasNeededPermissions, p_context);

        // verify that the normalized name does not change, otherwise throws exception
        String l_destPathAfterLock = DirectoryEntry.getNameAfterNormalization(l_vServer, 
                                                                              l_destinationPath, 
                                                                              FileSystem.UnicodeNorm.OVERWRITE,
                      true,
                      p_context);

        if( ! l_destPathAfterLock.equals( l_destPathNormalized ) )
        {
          throw new EntryMissingException( "WebdavLogic:14107" , p_context );
        }
          
        l_destinationPath = l_destPathNormalized;

        // The destination is looked up only after locking, and its If conditions are checked; a
        // null destination is passed to verifyConditions as well.
        DirectoryEntry l_to = DirectoryEntry.find(l_toServer, l_destinationPath, true, p_context);
        
        if (!p_context.verifyConditions(l_to))
        {
          p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
          return;
        }
        
        // With overwrite on, a destination of the other kind (a file where a directory moves, or
        // the reverse) is deleted first; same-kind destinations are left to moveNode's overwrite
        // flag.
        if (l_overwrite && (l_to != null))
        {
          if ((l_to instanceof Directory && !(l_from instanceof Directory)) ||
              (l_to instanceof File && !(l_from instanceof File)))
            l_to.delete();
        }

        // moveNode gets the destination parent twice, as new parent and as the last argument, plus
        // the base name; the other flags are literals.
        l_from.moveNode(FileSystemUtil.getParentFullName(l_destinationPath), FileSystemUtil.getBaseName(l_destinationPath),
                        l_overwrite, DirectoryEntry.TRASH_OP.NONE, true, false, FileSystemUtil.getParentFullName(l_destinationPath));
        // The permission result is acted on only after moveNode has run; the EntryMissingException
        // then goes to the outer catch and doException.
        if ( !l_userHasNeededPermissions )
        {
          throw new EntryMissingException("WebdavLogic:1448", p_context);
        }
        // 201 when no destination existed before the move, 204 when one was replaced.
        p_status.doSuccess(p_context, (l_to == null) ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_NO_CONTENT);
      }
      catch (DuplicateEntryException l_dfe)
      {
        // An existing destination reported by moveNode answers 412, moving into its own
        // subdirectory 403, and a bad name 400.
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
      }
      catch (MoveCopyToSubdirectoryException l_mctse)
      {
       p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN, "XM_ERROR_MOVE_COPY_TO_SUBDIR");
      }
      catch (InvalidEntryNameException l_ine)
      {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, null);
      }
      catch (RecursiveDeleteException l_rde)
      {
        // Partial recursive failures roll the context back first and then report each failed
        // element in a multi-entry error response.
        p_context.rollbackContext();
        p_status.doDeleteError(p_context, p_wdReq, l_rde.elements());
      }
      catch (RecursiveMoveException l_rme)
      {
        p_context.rollbackContext();
        p_status.doMultipleMoveError(p_context, p_wdReq, l_rme.elements());
      }
    }
    catch (BridelinException l_e)
    {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }
 

  /**
   * Creates a new lock when the request has a body, and otherwise refreshes a lock the current
   * user owns. A missing target gets a null resource created so that it can be locked.
   */
  private static void doLock(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status)
  {
    
    VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();
    try
    {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      //Get timeout in seconds.
      int l_timeout = WebdavUtil.parseTimeoutHeader(l_req.getHeader("Timeout"),
                                                    Parameters.getMinLockSeconds(),
                                                    Parameters.getMaxLockSeconds());
      
      int l_depth;

      try
      {
        // A missing Depth header counts as infinity; a value getDepthCode rejects answers 400, and
        // depth code 1 is refused for LOCK as well.
        l_depth = getDepthCodeFromHeader(l_req);
      }
      catch (InternalException l_ie)
      {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, "Invalid Depth value");
        return;
      }

      if (l_depth == 1)
      {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, "Invalid Depth value for Lock");
        return;
      }

      try
      {
        // The lookup passes true, as doDelTicket and the MOVE destination lookup do; conditions
        // are checked before any null resource is created, with a null entry passed when nothing
        // exists.
        DirectoryEntry l_dirent = DirectoryEntry.find(l_vServer, p_wdReq.getRequestFullPath(), true, p_context);
        WebdavResource l_resource = null;


        if (!p_context.verifyConditions(l_dirent))
        {
          p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
          return;
        }
        if (l_dirent == null)
        {
          //locking a missing resource creates a null resource
          l_dirent = NullResource.create(l_vServer, FileSystemUtil.getParentFullName(p_wdReq.getRequestFullPath()), 
                                         FileSystemUtil.getBaseName(p_wdReq.getRequestFullPath()),
                                         p_context.getContextUser().getPrincipalID(), p_context);
          // The new null resource, owned by the current principal, gets a WebdavNullResource
          // wrapper, which is what doLockSuccess later receives.
          l_resource = WebdavNullResource.getWebdavNullResource((NullResource)l_dirent);
        }
        else
        {
          l_resource = WebdavResource.getWebdavResource(l_dirent);
        }
        // Write permission is checked on the entry found or just created.
        if (!p_context.isEntryWriteable(l_dirent))
          throw new EntryWriteException(l_vServer, p_wdReq.getRequestFullPath(), p_context);
        
        // Version history resources can never be locked, and a version resource only when its file
        // is a working resource; both cases throw VersionException.
        if (l_resource instanceof VHR)
          throw new VersionException(7, p_context);
        if (l_resource instanceof Version && 
            !((File)l_dirent).isWorkingResource())
          throw new VersionException(7, p_context);

        String l_lockScopeString;
        // These defaults matter only on the refresh path; a new lock takes scope and owner from
        // the body, where SHARED in any letter case maps to 2 and anything else, including
        // exclusive, to 1.
        int l_lockScope = 1;
        String l_owner = "NONE";

        if (p_wdReq.hasBody()) //if there is a body, it is a new lock entry request
        {
          LockDocHandler l_lockHandler = new LockDocHandler(l_req.getInputStream(), p_context);
          l_lockHandler.parse();
          l_lockScopeString = l_lockHandler.getLockScope();
          if (l_lockScopeString.equalsIgnoreCase("SHARED"))
            l_lockScope = 2;
          else
            l_lockScope = 1;
          l_owner = l_lockHandler.getOwner();

          try
          {
           
            // createLock gets the scope, owner, depth code and the parsed timeout; the new lock's
            // ID goes into the success response.
            LockEntry l_lock = l_dirent.createLock(l_lockScope, l_owner, l_depth, l_timeout);
            p_status.doLockSuccess(p_context, l_resource, l_lock.getID());
          }
            
          catch (EntryLockedException l_ole)
          {
            // A lock conflict answers 423 with an empty message; a recursive lock failure rolls
            // the context back and lists the failing entries.
            p_status.doError(p_context, 423, "");
          }
          catch (RecursiveLockException l_rle)
          {
            p_context.rollbackContext();
            p_status.doLockErrors(p_context, p_wdReq, l_resource, l_rle.elements());
          }
        }
        else
        {
          /* 
           * Without a body this is a lock refresh, which requires the
           * "If" header.
           */
          
          if (p_context.getHttpServletRequest().getHeader("If") == null)
          {
            // A body-less LOCK without an If header answers 400; with one, the entry must already
            // have locks, otherwise 412.
            p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, "LOCK request must either have a body " +
                             "or the 'If' header.");
            return;
          }

          else if (!l_dirent.hasExistingLocks())
          {
            p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, "That lock does not exist.");
            return;
          }

          Lock l_lock = null;
          try
          {
            // isEntryUnlocked decides whether this request may act on the locked entry; if not,
            // EntryLockedException is thrown while l_lock is still null.
            if (!p_context.isEntryUnlocked(l_dirent))
              throw new EntryLockedException(l_dirent.getVirtualServer(), l_dirent.getName(), p_context);
          
          
          
            // The first lock owned by the current user is renewed with the new timeout, and the
            // success response carries no lock ID; if none is owned, the StorageServerException
            // reaches the outer catch and doException.
            Hashtable l_locks = l_dirent.internalGetLocks();
            Enumeration l_enum = l_locks.elements();
            while (l_enum.hasMoreElements())
            {
              l_lock = (Lock)l_enum.nextElement();
              if (l_lock.isCurrentUserLockOwner(p_context))
              {
                l_dirent.renewLock(l_lock, l_timeout);
                p_status.doLockSuccess(p_context, l_resource, null);

                return;
              }
            }
            //none of the existing locks is owned by the current user
            throw new StorageServerException("WebdavLogic:20", p_context);
          }
          
          catch (EntryLockedException l_ele)
          {
            // When the exception comes from the isEntryUnlocked check, l_lock is null, so the
            // owner message is used; the token message needs a lock already found to be the
            // user's.
            String l_error = "Could not refresh lock.  ";

            if ((l_lock != null) && (l_lock.isCurrentUserLockOwner(p_context)))
              l_error += "Must have correct lock token.";
            else 
              l_error += "You must be the lock owner to refresh a lock.";

            p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, l_error);

          }
        }
      }
      catch (InvalidEntryNameException l_ine)
      {
        // An invalid name for the null resource answers 409; a duplicate is rethrown as
        // StorageServerException and handled by the outer catch.
        p_status.doError(p_context, HttpServletResponse.SC_CONFLICT, null);
      }
      catch (DuplicateEntryException l_dfe)
      {
        throw new StorageServerException("WebdavLogic:30", p_context);
      }
    }
    catch (Exception l_e)
    {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Removes the lock named by the Lock-Token header from the request entry and, for a null
   * resource, removes the null resource itself; success answers 204.
   */
  private static void doUnlock(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status)
  {

    try
    {
      
      HttpServletRequest l_req = p_context.getHttpServletRequest();

      // When parseLockToken yields no token the answer is 412 before the entry is looked up.
      String l_lockToken = WebdavUtil.parseLockToken(l_req.getHeader("Lock-Token"));
      if (l_lockToken == null)
      {
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, "No lock token provided");
       return;
      }

      DirectoryEntry l_dirent = (DirectoryEntry)p_wdReq.getWebdavResource().getEntry();
      
      
      if (l_dirent != null)
      {
        if (!p_context.areConditionsValid(l_dirent))
        {
          p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, "If header failed");
          return;
        }
        // A token that matches no lock on this entry answers 412.
        LockEntry l_le = l_dirent.getLock(l_lockToken);
        if (l_le == null)
        {
          p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, "No lock found");
          return;
        }
        l_dirent.deleteLock(l_le);
        // Removes the placeholder entry that a LOCK on a missing path creates, together with its
        // lock.
        if (l_dirent instanceof NullResource)
          ((NullResource)l_dirent).removeNullResource();
        p_status.doSuccess(p_context, HttpServletResponse.SC_NO_CONTENT);
        return;
      }
      // Reached only when the request entry does not exist.
      p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
      
    }
    catch (BridelinException l_e)
    {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Copies in one of two modes: with a Destination header the request entry is copied to that URL,
   * and with a Source header the entry at that URL is copied to the request path. Both normalize
   * and lock the destination, copy with the depth and overwrite settings, copy comments and queue
   * a copied event; the answer is 201 or 204.
   */
  private static void doCopy(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status)
  {
    VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();
    
    try
    {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      
      String l_destinationHeader = l_req.getHeader("Destination");
      String l_sourceHeader = l_req.getHeader("Source");
      // Compares two booleans, so it is true when both headers are missing or both are present;
      // exactly one of them must be given.
      if (l_destinationHeader == null == (l_sourceHeader == null))
      {
        
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, 
                         "Must have either source or destination header.");
        return;
      }

      String l_header = (l_destinationHeader == null) ? l_sourceHeader : l_destinationHeader; 
      // Unlike MOVE, an unparseable header URL throws MalformedURLException into the generic
      // catch; a parsed URL must use http or https.
      URL l_headerURL = getHeaderURL(l_header, l_req, p_wdReq);
      if ((!l_headerURL.getProtocol().equals("http")) &&
          (!l_headerURL.getProtocol().equals("https"))) 
      {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, "Invalid request URL");
        return;
      }
      
      int l_depth;
      try
      {
        // Depth rules match LOCK: absent means infinity, and a rejected value or code 1 answers
        // 400.
        l_depth = getDepthCodeFromHeader(l_req);
      }
      catch (InternalException l_ie)
      {        
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, "Invalid depth header value"); 
        return;
      }

      if (l_depth == 1)
      {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, "Invalid depth header value for Copy"); 
        return;
      }

      String l_overwriteHeader = l_req.getHeader("Overwrite");
      boolean l_overwrite;
      // Overwrite is parsed as in MOVE, but an invalid value gets 400 with no message.
      if (l_overwriteHeader == null || l_overwriteHeader.equals("T"))
        l_overwrite = true;
      else if (l_overwriteHeader.equals("F"))
        l_overwrite = false;
      else
      {
        
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, null);
        return;
      }

      CopyDocHandler l_copyHandler = null;




      // The body is parsed when present; a parse error ends the request through the generic catch.
      if (p_wdReq.hasBody())
      {
        l_copyHandler = new CopyDocHandler (l_req.getInputStream(), p_context);
        l_copyHandler.parse();
      }

      // Scheme and host of the header URL must equal the request's own; otherwise 502 is returned.
      if ((!p_wdReq.getSchemeServer(p_context).equals(l_headerURL.getMethodAndHost())))
      {
        
        p_status.doError(p_context, HttpServletResponse.SC_BAD_GATEWAY, "Cross-server operations not supported.");
        return;
      }

      // The virtual server resolved from the header URL is the source server in Source mode and
      // the destination server in Destination mode.
      VirtualServer l_headerVirtualServer = NetworkAddress.findVirtualServer(l_headerURL);
      boolean l_alreadyExists = false;
      if (l_destinationHeader == null)
      {
        
        // Source header: the request URI is the copy destination
        String l_destinationPath = p_wdReq.getRequestFullPath();
        // Source mode: the request path is the destination; if an entry exists under its
        // normalized form, that entry's actual name is used.
        DirectoryEntry l_dest = DirectoryEntry.findNormalized(l_vServer, l_destinationPath, false, p_context);
        if( l_dest != null )
          l_destinationPath = l_dest.getName();
        
        // An existing null resource at the destination cannot be copied onto and answers 405.
        if (l_dest!=null && l_dest instanceof NullResource)
        {
          p_status.doError(p_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "XM_ERROR_NULL_RESOURCE_OPERATION");
          return;
        }

        if (!p_context.verifyConditions(l_dest))
        {
          p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, "WebDAV If header failed.");
          return;
        }
        if (l_dest != null)
          l_alreadyExists = true;

        // The source is located from the header URL with the output prefix; a missing source
        // answers 404, after the destination checks.
        DirectoryEntry l_from = DirectoryEntry.find(l_headerVirtualServer, l_headerURL, p_wdReq.getWebdavServletOutPrefix(), p_context);

        
        if (l_from == null)
        {
          p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
          return;
        }
        
        if (l_from!=null && l_dest instanceof NullResource)     
        {
          p_status.doError(p_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "XM_ERROR_NULL_RESOURCE_OPERATION");
          return;
        }
        
        // The source file's current version is copied; directories use -1.
        int l_version = (l_from instanceof File) ? ((File)l_from).getFileVersion() : -1; //Setting the copy revision
        // Permissions and locks are taken on source and destination before the name recheck; here
        // the recheck compares with the destination name as found, not a separately normalized
        // form.
        boolean l_userHasNeededPermissions = DirectoryEntry.userHasPermissionsForCopy(l_from.getVirtualServer(), l_from.getName(), l_vServer, l_destinationPath, p_context);
        DirectoryEntry.lockEntriesForCopyOperation(l_from.getVirtualServer(), l_from.getName(), l_vServer, l_destinationPath, l_userHasNeededPermissions, p_context);
        String l_entryNameNormalizedAfterLock = DirectoryEntry.getNameAfterNormalization(l_vServer, l_destinationPath, FileSystem.UnicodeNorm.OVERWRITE, true, p_context);
        if( !l_entryNameNormalizedAfterLock.equals(l_destinationPath) )
          throw new EntryMissingException("DE:867",p_context);
        // copyNode returns the new entry, which then receives the source's comments; the depth
        // code and overwrite flag are passed through.
        DirectoryEntry l_created = l_from.copyNode(l_version,
                                                   l_vServer, 
                                                   FileSystemUtil.getParentFullName(l_destinationPath), 
                                                   FileSystemUtil.getBaseName(l_destinationPath),
                                                   p_context.getContextUser().getPrincipalID(),
                                                   l_depth,
                                                   l_overwrite,
                                                   DirectoryEntry.TRASH_OP.NONE,
                                                   false);
        // As in MOVE, a missing permission is thrown only after copyNode has run.
        if( !l_userHasNeededPermissions )
          throw new EntryMissingException( "WebdavLogic:1786" , p_context );
        l_created.copyComments(l_from);

        // Source mode names the request server in the event; Destination mode below names the
        // destination virtual server instead.
        p_context.addEvent(new FileSystemEntryCopiedEventImpl(l_from, l_version, l_destinationPath, p_wdReq.getRequestServerName()),
                           true);
      }
      else
      {
        // Destination mode: the source is the request entry; its version is read before the null
        // check, and instanceof on null is false, giving -1.
        DirectoryEntry l_entry = DirectoryEntry.find(l_vServer, p_wdReq.getRequestFullPath(), false, p_context);
        int l_entryVersion = l_entry instanceof File ? ((File)l_entry).getFileVersion() : -1;
        if (l_entry == null)
        {
          
          p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
          return;
        }

        // The destination is resolved from the header URL and its If conditions checked; an
        // existing destination makes the result 204.
        DirectoryEntry l_destEntry = DirectoryEntry.find(l_headerVirtualServer, l_headerURL, p_wdReq.getWebdavServletOutPrefix(), p_context);
        if (!p_context.verifyConditions(l_destEntry))
        {
          p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, "WebDAV If header failed");
          return;
        }

        if (l_destEntry != null)
          l_alreadyExists = true;

        String l_headerUri;
        try
        {
          // The destination path is taken from the header URL's file part; a parse failure is
          // wrapped as StorageServerException.
          l_headerUri = WebdavUtil.stripPrefixFromURI(l_headerURL.getFile(), p_wdReq.getWebdavServletOutPrefix());
        }
        catch(ParseException l_iae)
        {
          throw new StorageServerException("Remote:45", l_iae, p_context);
        }
        l_headerUri = FileSystemUtil.stripTrailingSlash(l_headerUri);
        String l_destinationPath = l_headerUri;

        // Follows the same normalize, check permissions, lock and renormalize sequence as MOVE.
        String l_destPathNormalized = DirectoryEntry.getNameAfterNormalization (l_vServer, 
                                                                                l_destinationPath, 
                                                                                FileSystem.UnicodeNorm.OVERWRITE, 
                                                                                false, 
                                                                                p_context);

        boolean l_userHasNeededPermissions = DirectoryEntry.userHasPermissionsForCopy(l_entry.getVirtualServer(), 
                                                                                      l_entry.getName(), 
                                                                                      l_headerVirtualServer, 
                                                                                      l_destPathNormalized, 
                                                                                      p_context);

        DirectoryEntry.lockEntriesForCopyOperation(l_entry.getVirtualServer(), 
                                                   l_entry.getName(), 
                                                   l_headerVirtualServer, 
                                                   l_destPathNormalized, 
                                                   l_userHasNeededPermissions, 
                                                   p_context);

        // verify that the normalized name does not change, otherwise throws exception
        String l_destPathAfterLock = DirectoryEntry.getNameAfterNormalization( l_vServer, 
                                                                               l_destinationPath, 
                                                                               FileSystem.UnicodeNorm.OVERWRITE, 
                                                                               true, 
                                                                               p_context);

        if( ! l_destPathAfterLock.equals( l_destPathNormalized ) )
        {
          throw new EntryMissingException( "WebdavLogic:14107" , p_context );
        }
  
        l_destinationPath = l_destPathNormalized;

        // As in MOVE, only a destination of the other kind is deleted before copying; same-kind
        // destinations rely on the overwrite flag.
        if (l_overwrite && l_alreadyExists)
        {
          if ((l_destEntry instanceof Directory && !(l_entry instanceof Directory)) ||
              (l_destEntry instanceof File && !(l_entry instanceof File)))
            l_destEntry.delete();
        }

        
        // The copy targets the header URL's virtual server, with the request user as owner.
        DirectoryEntry l_created = l_entry.copyNode(l_entryVersion, l_headerVirtualServer, FileSystemUtil.getParentFullName(l_destinationPath), 
                                                    FileSystemUtil.getBaseName(l_destinationPath), 
                                                    p_context.getContextUser().getPrincipalID(), l_depth, l_overwrite, DirectoryEntry.TRASH_OP.NONE, false);
        if( !l_userHasNeededPermissions )
          throw new EntryMissingException( "WebdavLogic:1875" , p_context );
        l_created.copyComments(l_entry);
        p_context.addEvent(new FileSystemEntryCopiedEventImpl(l_entry, l_entryVersion, l_destinationPath,
                                                              l_headerVirtualServer.getName()), true);
      }
      // Shared final status: 204 when the destination existed, otherwise 201.
      p_status.doSuccess(p_context, l_alreadyExists ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_CREATED);
    }
    catch (Exception l_e)
    {

      // Exceptions are mapped: bad name 400, copy into its own subdirectory 403, duplicate,
      // recursive delete and failed conditions 412, quota 507; anything else, and any exception
      // raised while reporting, goes to doException.
      try
      {
        if (l_e instanceof InvalidEntryNameException)
          p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, "");
        else if (l_e instanceof MoveCopyToSubdirectoryException)
        {
         
          p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN, "XM_ERROR_MOVE_COPY_TO_SUBDIR");
        }
        else if (l_e instanceof DuplicateEntryException)
          p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        else if (l_e instanceof QuotaExceededException)
          p_status.doError(p_context, 507, null);
        else if (l_e instanceof RecursiveDeleteException ||
                 l_e instanceof EntryConditionsException)
          p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        else
          p_status.doException(p_context, p_wdReq, l_e);
      }
      catch (Exception l_newE)
      {
        p_status.doException(p_context, p_wdReq, l_newE);
      }
    }

  }
 
  /**
   * Returns properties of the request resource alone for depth 0 or a constructed URL, and
   * otherwise of the resource and its members through a DASL query, dropping unreadable members.
   */
  private static void doPropfind(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status)
  {
    VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();
    
    try
    {
      HttpServletRequest l_req = p_context.getHttpServletRequest();

      int l_depth;
      try
      {
        l_depth = getDepthCodeFromHeader(l_req);
      }
      catch (InternalException l_ie)
      {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, "Bad Depth Header Value");
        return;
      }

      boolean isDepthInfinityPropfindAllowed = Parameters.getAllowDepthInfinityPropfind();
      // Depth code 2 is the infinity case, refused with 403 unless the setting allows it; a
      // request with no Depth header falls into it.
      if(2 == l_depth && !isDepthInfinityPropfindAllowed)
      {
        p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN, "Depth infinity PROPFIND not allowed");
        return;
      }

      /*
       * Without a body, all properties are returned.
       */
      String l_propFindType = "ALLPROP";
      // PROP requests use the body's property list, an empty Vector replacing a null list; ALLPROP
      // and other types keep a null list.
      List<PropertyID> l_propList = null;

      if (p_wdReq.hasBody())
      {
        PropfindDocHandler l_docHandler = new PropfindDocHandler(l_req.getInputStream(), p_context);
        l_docHandler.parse();

        l_propFindType = l_docHandler.getPropfindType();
        if ((l_propFindType.equals("PROP")))
        {
          l_propList = l_docHandler.getPropList();
          if (l_propList == null)
            l_propList = new Vector<PropertyID>(0, 0);
        }
      }


      WebdavResponse l_wdRes = new WebdavResponse(p_status, p_wdReq, p_context);
      String l_url = p_wdReq.getRequestFullPath();


      // Constructed URLs are always answered as a single resource, whatever the depth.
      if ((l_depth == 0) || WebdavResource.isURLConstructed(l_url))
      {
        WebdavResource l_resource = p_wdReq.getWebdavResource();

        // A resource that maps to no stored entry answers 404; an unreadable one is answered
        // through doAuthOrNotFound.
        if (l_resource instanceof NoBridelinResource)
        {
          p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);

          return;
        }
        if (!p_context.isEntryReadable(l_resource.getEntry()))
        {
          p_status.doAuthOrNotFound(p_context);
          return;
        }
        PropfindResponse.print(p_wdReq, l_wdRes, l_propList, l_propFindType, false);
      }
      else
      {
        // The query starts at the request path with the depth code and an empty condition vector;
        // the literal true and the property selection are passed through.
        DaslResultSetImpl l_daslRes = DaslQuery.executeQuery(l_vServer, p_wdReq.getRequestFullPath(), 
                                                             l_depth, new Vector(0), p_context, true, l_propFindType, l_propList);

        if (l_daslRes.getQueryResultSize() != 0)
        {
          // Unreadable entries are removed from a non-empty result; if none remain, the whole
          // request becomes a read error.
          l_daslRes.dropUnreadableEntries();
          if (l_daslRes.getNumEntries()==0)
            throw new EntryReadException(l_vServer, p_wdReq.getRequestFullPath(), p_context);
          PropfindResponse.print(p_wdReq, l_wdRes, l_daslRes, false);
          if (XSSLog.m_bWebDavTrace)
          {
            XSSLog.log(29,
                     "WebdavLogic:1319",
                     "Successful PROPFIND 207 response to user = " +
                             p_context.getContextUser().getPrincipalID()
                     );
          }
          return;
        }
        else
        {
          //Empty result: check whether the entry exists and is readable

          DirectoryEntry l_dirent = (DirectoryEntry)p_wdReq.getWebdavResource().getEntry();
          // An empty result prompts one retry only when the entry exists and is readable; a second
          // empty result, or an unreadable entry, throws EntryReadException, and a missing entry
          // answers 404.
          if (l_dirent != null)
          {
            if (p_context.isEntryReadable(l_dirent))
            {
              l_daslRes = DaslQuery.executeQuery(l_vServer, p_wdReq.getRequestFullPath(),
                                                 l_depth, new Vector(0), p_context, true, l_propFindType, l_propList);
               if (l_daslRes.getQueryResultSize() != 0)
                {
                  PropfindResponse.print(p_wdReq, l_wdRes, l_daslRes, false);

                  return;
                }
                else throw new EntryReadException(l_vServer, p_wdReq.getRequestFullPath(), p_context);
            }
                
            else
              throw new EntryReadException(l_vServer, p_wdReq.getRequestFullPath(), p_context);
          }  
          p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
          
        }
      }
    }
    catch (Exception l_e)
    {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * REPORT needs an existing entry and a body; the parsed body supplies the report object that
   * writes the response.
   */
  private static void doReport(HTTPContext p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status)
    throws IOException
  {
    try
    {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      FileSystemEntry l_file = p_wdReq.getWebdavResource().getEntry();

      if (l_file == null)
      {
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
        return;
      }

      if (!p_wdReq.hasBody())
      {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, "REPORT method must have body");
        return;
      }
      ReportDocHandler l_docHandler = new ReportDocHandler(l_req.getInputStream(), p_context);
      try
      {
        l_docHandler.parse();
      }
      catch (SAXException l_se)
      {
        Exception l_e = l_se.getException();
        // A SAXException that wraps another exception is reported as the wrapped one, so an error
        // raised inside the handler keeps its own type.
        p_status.doException(p_context, p_wdReq, (l_e == null) ? l_se : l_e);
        return;
      }

      String l_depth = l_req.getHeader("Depth");
      
      // The raw Depth header is passed on, defaulting to 0 when absent, unlike the infinity
      // default of getDepthCodeFromHeader.
      l_docHandler.getReport().doReport(p_context, p_wdReq, p_status, ((l_depth == null) ? "0" : l_depth));

    }
    catch (BridelinException l_e)
    {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Parses the DASL query from the request body, runs it and prints the result as a property
   * response; a malformed request answers 400 and an unsupported query schema 501, each with the
   * exception message.
   */
  private static void doSearch(HTTPContext p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status)
    throws IOException
  {
    try
    {
      HttpServletRequest l_req = p_context.getHttpServletRequest();

      WebdavResponse l_wdRes = new WebdavResponse(p_status, p_wdReq, p_context);

      

      DaslStatement l_ds = new DaslStatement(l_req.getInputStream(), p_context);

      DaslResultSetImpl l_drs = (DaslResultSetImpl)l_ds.executeDaslQuery(true); 

      
      
      PropfindResponse.print(p_wdReq, l_wdRes, l_drs, false);
    }
    catch (InvalidRequestException l_ire)
    {
      p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, l_ire.getMessage());
    }
    catch (QuerySchemaException l_qse)
    {
      p_status.doError(p_context, HttpServletResponse.SC_NOT_IMPLEMENTED, l_qse.getMessage());
    }
    catch (BridelinException l_e)
    {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }
  
  
  
  /**
   * Deletes the request resource: a constructed resource loses a version, its versioning or the
   * whole file, and a collection requires infinite depth. Permissions are computed and entries
   * locked before either branch.
   */
  private static void doDelete(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status)
  {
    
    try
    {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      String l_query = l_req.getQueryString(); //an empty query or one containing '?' is rejected
      // For example a query of a?b is rejected with 400, while a=1 and no query at all are
      // accepted.
      if (l_query != null &&
          ((l_query.equals("")) || (l_query.indexOf('?') != -1) ))
      {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, null);
        return;
      }

      DirectoryEntry l_dirent = (DirectoryEntry)p_wdReq.getWebdavResource().getEntry();
      if (l_dirent == null)
      {
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
        return;
      }
      if ( l_dirent instanceof NullResource )
      {
        p_status.doError(p_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "XM_ERROR_NULL_RESOURCE_OPERATION");
        return;
      }
      if (!p_context.verifyConditions(l_dirent))
      {
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        return;
      }

      try
      {
        WebdavResource l_resource = p_wdReq.getWebdavResource();

        // The permission result is computed before locking and handed to the lock step. A missing
        // permission is only raised after the entry is changed, on both branches.
        boolean l_userHasNeededPermissions = DirectoryEntry.userHasPermissionsForDelete(l_dirent.getVirtualServer(), l_dirent.getName(), p_context);

        DirectoryEntry.lockEntriesForDeleteOperation(l_dirent.getVirtualServer(), l_dirent.getName(), l_userHasNeededPermissions, p_context);
              
        // Deleting a version history turns versioning off for the file, deleting a version removes
        // that version, and any other constructed resource deletes the whole file.
        if (l_resource.isConstructed())
        {
          File l_file = (File)l_dirent; //all constructed resources are Files.
          if (l_resource instanceof VHR)
          {
            l_file.setFileRevisionable(false);
          }
          else if (l_resource instanceof Version)
            l_file.deleteFileVersion();
          else  //just call deleteNode() on the whole file
            l_dirent.deleteNode(false, true, false);
        }
        else
        {         
          int l_depth = 0;
          // Only collections read the Depth header; an absent header counts as infinity, so a
          // plain DELETE on a collection passes. A depth that cannot be parsed answers 500 here
          // rather than 400.
          if (l_resource instanceof Collection)
          {
            try
            {
              l_depth = getDepthCodeFromHeader(l_req);
            }
            catch (InternalException l_ie)
            {
              if(XSSLog.m_bInfo)
                XSSLog.logException(30,
                                  "WebdavLogic:1785",
                                  "Handling exception type "+l_ie.getClass(), l_ie);
              p_status.doError(p_context, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error "+l_ie.getMessage());
              return;
            }

            // Any depth other than code 2, the infinity case, is refused for collections.
            if (l_depth != 2)
            {
              p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, 
                               "Invalid Depth value. To delete a collection "+
                               "depth should be infinity.");
              return;
            }
          }
          l_dirent.deleteNode(false, true, false);
        }
        if ( !l_userHasNeededPermissions )
          throw new EntryMissingException( "WebdavLogic:1448" , p_context );
        p_status.doSuccess(p_context, HttpServletResponse.SC_NO_CONTENT);
      }
      catch (QuotaExceededException l_uqee)
      {
        // Quota errors on delete answer 507; a partial recursive delete rolls the context back and
        // lists the failed entries.
        p_status.doError(p_context, 507, "XM_ERROR_INSUFFICIENT_STORAGE_ON_DELETE");
      }
      catch (RecursiveDeleteException l_rde)
      {
        p_context.rollbackContext();
        p_status.doDeleteError(p_context, p_wdReq, l_rde.elements());
      }

    }
    catch (BridelinException l_e)
    {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }
  

  /**
   * Creates or replaces the file from the request body: decodes the content encoding, settles the
   * content type, calls File.create with the stream and the request's Content-Length, and finally
   * sets Content-Language if present.
   */
  private static File saveFileBody(WebdavRequestImpl p_wdReq, String p_parentPath, String p_fileName, HTTPContextImpl p_context)
    throws ContentEncodingException, IOException, DuplicateEntryException, 
    StorageServerException, QuotaExceededException, RecursiveDeleteException,
    EntryLockedException, NoSuchParentDirectoryException, EntryConditionsException,
    InvalidEntryNameException, EntryWriteException, BandwidthExceededException, 
    EntryDeleteException, VersionException, InvalidRequestException,
    EntryPermissionDeniedException, InvalidTrashCanException,
    EntryClassificationException, InvalidClassificationActionException,
    InvalidContentTypeException
  {
    VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();
    ServletContext l_servContext = p_wdReq.getServletContext();
    HttpServletRequest l_req = p_context.getHttpServletRequest();
    
    InputStream l_requestIn = l_req.getInputStream();

    String l_contentEncoding = l_req.getHeader("Content-Encoding");
    // gzip and x-gzip wrap the stream in GZIPInputStream; compress and x-compress are read as a
    // ZIP archive positioned at its first entry, so only that entry's bytes are stored; any other
    // encoding throws ContentEncodingException.
    if (l_contentEncoding != null) {
      if (l_contentEncoding.equalsIgnoreCase("gzip") ||
        l_contentEncoding.equalsIgnoreCase("x-gzip")) {
        l_requestIn = new GZIPInputStream(l_requestIn);
      } else if (l_contentEncoding.equalsIgnoreCase("compress") ||
        l_contentEncoding.equalsIgnoreCase("x-compress")) {
        ZipInputStream l_zipIn = new ZipInputStream(l_requestIn);
        l_zipIn.getNextEntry();
        l_requestIn = l_zipIn;
      } else {
        //unsupported content encoding
        throw new ContentEncodingException("WebdavServlet:33" , p_context );
      }
    }

    String l_contentType = l_req.getContentType();
    // The client's type is used only when it is present, not application/octet-stream, and editing
    // types is allowed; otherwise it is guessed from the file name through the servlet context,
    // falling back to application/octet-stream.
    if ((l_contentType == null) || (Parameters.getAllowEditContentType() == false) || (l_contentType.equals("application/octet-stream")))
    {
      l_contentType = ServletUtil.getMimeType(l_servContext, p_fileName);

      if (l_contentType == null)
        l_contentType = "application/octet-stream";
    }
    
    // The type is URL-decoded as UTF-8, so text/plain%3B%20charset%3Dutf-8 becomes text/plain;
    // charset=utf-8 and a + becomes a space; a malformed percent sequence throws
    // IllegalArgumentException, which doPut answers with 400.
    l_contentType = URLDecoder.decode(l_contentType, StandardCharsets.UTF_8.name());

    String l_principalID = p_context.getContextUser().getPrincipalID();
    // The length given is getContentLength, which is -1 when the header is absent and the encoded
    // size when the body was compressed; the OVERWRITE Unicode mode is passed.
    File l_file = File.create(l_vServer, p_parentPath, p_fileName, 
                              p_context, l_contentType, null, 
                              null, true, l_req.getContentLength(), 
                              l_principalID,
                              true,l_requestIn,
                              null, null, FileSystem.UnicodeNorm.OVERWRITE);

    if (l_req.getHeader("Content-Language") != null)
      l_file.setFileContentLanguage(l_req.getHeader("Content-Language")); 
    return l_file;
  }

  /**
   * Stores the request body at the resource's real URL, sets an ETag, optionally applies
   * client-supplied dates, and answers 204 for an existing file or 201 for a new one.
   */
  private static void doPut(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status) throws IOException
  {
    
    try
    {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      Enumeration l_headers = l_req.getHeaderNames();
      if (l_headers != null)
        while (l_headers.hasMoreElements())
        {
          String l_header = (String)l_headers.nextElement();
          // Header names are compared upper-cased, so any Content-* header other than Length,
          // Type, Language and Encoding, for example Content-Range, makes the PUT answer 501.
          if (l_header.toUpperCase().startsWith("CONTENT-") &&
              !(l_header.toUpperCase().equals("CONTENT-LENGTH") ||
                l_header.toUpperCase().equals("CONTENT-TYPE") ||
                l_header.toUpperCase().equals("CONTENT-LANGUAGE") ||
                l_header.toUpperCase().equals("CONTENT-ENCODING")))  
          {
           
            p_status.doError(p_context, HttpServletResponse.SC_NOT_IMPLEMENTED, null);
            return;
          }
        }

      DirectoryEntry l_tempDirEnt = (DirectoryEntry)p_wdReq.getWebdavResource().getEntry();
      // A null resource left by LOCK counts as new for the dates below but answers 204, since 201
      // is kept for paths where nothing existed: no entry gives 201, a null resource 204, an
      // existing file 204.
      boolean l_alreadyExists = ((l_tempDirEnt != null) && !(l_tempDirEnt instanceof NullResource));
      
      boolean l_returnSCCreated = (l_tempDirEnt == null);

      if (!p_context.verifyConditions(l_tempDirEnt))
      {
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        return;
      }
      
      // The reference time defaults to now and becomes the stored last update time for an existing
      // file; only existing files compare against it below.
      Timestamp l_lastModified = ServletUtil.getGMT();
      if (l_tempDirEnt instanceof File)
      {
        File l_file = (File)l_tempDirEnt;

        int l_requestedVersion = -1;
        if (p_wdReq.getWebdavResource() instanceof Version) 
          l_requestedVersion =
            l_file.getVersionFromVersionID(((Version)p_wdReq.getWebdavResource()).getVersionID());
        // The file must be checked out to a working resource exactly when the PUT targets the
        // working-resource version -10; the XOR throws VersionException when one holds without the
        // other, e.g. a PUT to the working resource of a file not checked out that way.
        if (l_file.isCheckedOutWorking() ^ (l_requestedVersion == -10))
          throw new VersionException(2, p_context);

        l_lastModified = l_file.getLastUpdateTimestamp();
      }
    
    
      // The resource's real URL, not the request path, gives the parent and name to write.
      String l_fileName = FileSystemUtil.getBaseName(p_wdReq.getWebdavResource().getRealUrl());
      String l_parentPath = FileSystemUtil.getParentFullName(p_wdReq.getWebdavResource().getRealUrl());
        
      
      
      try
      {
        File l_file = saveFileBody(p_wdReq, l_parentPath, l_fileName, p_context);

        // The ETag is the current revision's ETag value wrapped in double quotes.
        p_status.setHeader("ETag", "\"" + l_file.getRevision(l_file.getFileVersion()).getETagValue() + "\"");

        // Client dates apply only when the setting is on and the file is outside
        // records-management space.
        boolean l_useHttpHeaderDates =
          Parameters.useBridelinHttpHeaderDates() && !RecordsManagementUtil.isInRMSpace(l_file);
        
        if (l_useHttpHeaderDates)
        {
          //dates are passed as Bridelin-* HTTP headers
          String l_bridelinLastModifiedDate = p_context.getHttpServletRequest().getHeader("Bridelin-LastModifiedDate");
          // For an existing file the header time is applied only when it is not earlier than the
          // stored time, e.g. stored 10:00 and header 09:00 leaves 10:00, while header 11:00 sets
          // 11:00; new files always take it.
          if ((l_bridelinLastModifiedDate!=null) && 
              (Parameters.getWebdavUpdateLastModifiedDateForAllPuts() || !l_alreadyExists)) 
            //the last update timestamp is set for newly created resources,
            //or for existing resources if the Parameter
            //webdav_updateLastModifiedDateForAllPuts is enabled
          {
            Timestamp l_headerLastModifiedTime = WebdavUtil.convertISO8601ToTimeStamp(l_bridelinLastModifiedDate);
            if (!l_alreadyExists
                || 
                l_lastModified.before(l_headerLastModifiedTime) 
                || l_lastModified.equals(l_headerLastModifiedTime)
                )
              l_file.changeLastUpdateTimestamp(l_headerLastModifiedTime);
          }
        }

        if (l_alreadyExists)
          p_status.doSuccess(p_context, HttpServletResponse.SC_NO_CONTENT); 
        else 
        {
          // A creation date is applied only to files that did not exist before, from the
          // Bridelin-CreationDate header in ISO 8601 form.
          if (l_useHttpHeaderDates)
          {
            //dates are passed as Bridelin-* HTTP headers
            String l_bridelinCreationDate = p_context.getHttpServletRequest().getHeader("Bridelin-CreationDate");
            if (l_bridelinCreationDate != null)
              l_file.changeCreationTimestamp(WebdavUtil.convertISO8601ToTimeStamp(l_bridelinCreationDate));
          }
          if (l_returnSCCreated)
            p_status.doSuccess(p_context, HttpServletResponse.SC_CREATED);
          else
            p_status.doSuccess(p_context, HttpServletResponse.SC_NO_CONTENT);
        }
      }
      catch (DuplicateEntryException l_dfe)
      {
        // Duplicate, invalid name and invalid type errors answer 409; a storage IO error answers
        // 400.
        p_status.doError(p_context, HttpServletResponse.SC_CONFLICT, "XM_ERROR_DUPLICATE_ENTRY");
      }
      catch (InvalidEntryNameException l_ine)
      {
        p_status.doError(p_context, HttpServletResponse.SC_CONFLICT, "XM_ERROR_INVALID_ENTRY_NAME");
      }
      catch(InvalidContentTypeException l_icte)
      {
        p_status.doError(p_context, HttpServletResponse.SC_CONFLICT, "Invalid content type");
      }
      catch(StorageServerIOException l_ssioe)
      {
          p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, "IO exception");
      }
    }
    catch (BridelinException l_e)
    {
      p_status.doException(p_context, p_wdReq, l_e);
    }
    catch(IllegalArgumentException l_iae)
      {
        // IllegalArgumentException, such as a malformed percent sequence in the content type,
        // answers 400.
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, "Illegal argument");  
      }
  }

  /**
   * Applies the property changes in the body and answers with a per-property response; on a
   * versioned file the changes are bracketed by versionWriteStart and versionWriteEnd.
   */
  private static void doProppatch(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status) 
  {
    HttpServletRequest l_req = p_context.getHttpServletRequest();
    File l_file = null;
    try
    {
      
      // Returns at once if the status already holds an error, writing nothing more.
      if (p_status.isError() == true)
      {
        return;
      }

      DirectoryEntry l_dirent = (DirectoryEntry)p_wdReq.getWebdavResource().getEntry();
      if (l_dirent == null)
      {
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
        return;
      }

      if( l_dirent instanceof NullResource )
      {
        p_status.doError(p_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                         "XM_ERROR_NULL_RESOURCE_OPERATION");
        return;
      }

      if (p_context.verifyConditions(l_dirent) == false)
      {
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        return;
      }
      
      if( l_dirent instanceof File )    //Restricting the transactions to file operations since they are intended for Versioning.
      {
        // l_file is kept only for revisionable files, so versionWriteEnd below runs only for a
        // write that was started here.
        l_file = (File)l_dirent;
        if( l_file.isRevisionable() == true )  //Checking whether the file is versioned.
          l_file.versionWriteStart(null);
        else
          l_file = null;
      }
      
      List<ProppatchProperty> l_propertyList = null;
      Map<String, Namespace> l_namespaceList = null;

      if (p_wdReq.hasBody())
      {
        ProppatchDocHandler l_docHandler = new ProppatchDocHandler(l_req.getInputStream(), p_wdReq.getWebdavResource(),p_context);
        l_docHandler.parse();
        l_propertyList = l_docHandler.getPropertyList();
        l_namespaceList = l_docHandler.getNamespaceList();
        
        // If any property failed, the context is rolled back and versionWriteEnd is not called;
        // the response still lists each property along with the error flag.
        if (l_docHandler.hadError()) 
        {
          p_context.rollbackContext();
        }
        else if(l_file != null)
        {
          l_file.versionWriteEnd();
        }

        p_status.doProppatchResponse(l_dirent, l_propertyList, l_namespaceList, p_wdReq, p_context, l_docHandler.hadError());
      }
      else
      {
        // A PROPPATCH without a body answers 400.
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, null);
      }
    }
    catch (PropertyWriteException l_pwe)
    {
      // A PropertyWriteException answers 405; other exceptions go to doException.
      p_status.doError(p_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED, null);
    }
    catch (Exception l_e)
    {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }


  /**
   * Replaces the access control of the request entry from the ACL body. Checks run in order:
   * existence, permission to change permissions, body present, lock state, If conditions.
   */
  private static void doAcl(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status) throws IOException
  {
    VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();
    
    try
    {
      HttpServletRequest l_req = p_context.getHttpServletRequest();

      DirectoryEntry l_dirent = (DirectoryEntry)p_wdReq.getWebdavResource().getEntry();

      if (l_dirent == null)
      {
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
        return;
      }

      if (!p_context.isEntryPermissionable(l_dirent))
        throw new EntryPermissionException(l_vServer, l_dirent.getName(), p_context);
      if (!p_wdReq.hasBody())
      {
       p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, null);
       return;
      }

      // A locked entry answers 423 when the request has no If header and 412 when it has one that
      // still leaves the entry locked for this request.
      if (p_context.isEntryUnlocked(l_dirent) == false)
      {
        if (l_req.getHeader("If") == null)
        {
          p_status.doError(p_context, 423, null);
        }
        else
        {
          p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        }
        return;
      }

      if (p_context.verifyConditions(l_dirent) == false)
      {
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        return;
      }
     
      AclDocHandler l_docHandler = null;
      try
      {
        // Null resources are refused with 405 through PropertyWriteException, before the body is
        // read.
        if( l_dirent instanceof NullResource )
        {
          throw new PropertyWriteException(null, p_context);  //a null resource is answered with 405
        }
        // The handler receives the entry and does its work while parsing; success is reported as
        // soon as parse returns.
        l_docHandler = new AclDocHandler(l_req.getInputStream(), l_dirent, p_context);
        l_docHandler.parse();
        p_status.doSuccess(p_context, HttpServletResponse.SC_OK);
      }
      catch (PropertyWriteException l_pwe)
      {
        p_status.doError(p_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED, null);
      }
      catch (SAXException l_se)
      {
        p_status.doException(p_context, p_wdReq,l_se);
      }
      catch (AclException l_ae)
      {
        p_status.doException(p_context, p_wdReq,l_ae);
      }
      catch (EntryPermissionDeniedException l_epde)
      {
        p_status.doException(p_context, p_wdReq, l_epde);
      }
    }
    catch (BridelinException l_e)
    {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  /**
   * Creates an access ticket on the request entry from the MKTICKET body, with read or write
   * rights, a visit limit, an optional password and an optional duration, and returns it through
   * doTicketSuccess.
   */
  private static void doMakeTicket(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status)
  {
    try
    {
      if (Parameters.getTicketsEnabledFlag() == false)
      {
        p_status.doError(p_context, HttpServletResponse.SC_METHOD_NOT_ALLOWED, 
                         "Method not allowed because tickets are not enabled." );
        return;
      }

      HttpServletRequest l_req = p_context.getHttpServletRequest();
      WebdavResource l_resource = p_wdReq.getWebdavResource();
      DirectoryEntry l_dirent = (DirectoryEntry)l_resource.getEntry();
      
         
      if (l_dirent == null)
      {
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
        return;
      }
      if (p_context.verifyConditions(l_dirent) == false)
      {
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        return;
      }
      if (!p_wdReq.hasBody())
      {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, "MKTICKET method must have body");
        return;
      }
      TicketDocHandler l_docHandler = null;
      l_docHandler = new TicketDocHandler(l_req.getInputStream(), p_context);      
      l_docHandler.parse();
      
      
      boolean l_read = l_docHandler.getRead();
      boolean l_write = l_docHandler.getWrite();
      int l_visits = l_docHandler.getVisits();
      String l_password = l_docHandler.getPassword();
      
      // At least one right is needed and visits must be -1 or positive: -1 and 5 pass, while 0 and
      // -2 answer 400; -1 is the case the message calls infinity.
      if (((l_read == false) && (l_write == false)) ||
          (l_visits == 0) ||
          (l_visits < -1))
      {
        p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, 
                         "MKTICKET method defined does not create useable ticket." +
                         " Read and/or Write privileges and a positive value for number "+
                         "of visits (or 'infinity') required.");
        return;
      }

      // A duration of -1 gives no expiration; otherwise the expiry is now plus the seconds, e.g.
      // 3600 gives now plus 3,600,000 ms.
      long l_duration = l_docHandler.getDuration(); // in seconds
      long l_nowMillis = ServletUtil.getGMT().getTime();    
      Timestamp l_expiration = null;
      if (l_duration != -1L)
      {
        long l_expireMillis = l_nowMillis + (l_duration*1000L);
        l_expiration = new Timestamp(l_expireMillis);
      }

      String l_ticketName = FileSystemUtil.generateTicketName(p_context.getContextUser(), l_dirent, p_context);
      
      Ticket l_ticket = null;

      FileSystemSecurityManager6 l_secMgr = null;

      try
      {
        // a readable read-only ticket may be created with admin rights
        if (  p_context.isEntryPermissionable(l_dirent) == false &&
              l_write == false &&
              Parameters.getSharingRequireAdminPermission() == false &&
              p_context.isEntryReadable(l_dirent) == true )
        {
          // The current security manager is saved before the admin one is swapped in, and the
          // finally puts it back only when a swap happened; the swap needs all four listed
          // conditions, including that sharing does not require admin permission.
          l_secMgr = p_context.getContextFileSystemSecurityManager6();
          p_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
        }

        // The ticket's own principal gets an ACE on the entry; for a write ticket that ACE is then
        // made writable.
        l_ticket = l_dirent.createTicket(l_ticketName, l_password, l_expiration);

        if (l_write)
        {        
          AccessControlEntry l_ace = l_dirent.getAccessControlEntry(l_ticket.getPrincipalID());

          // Directory entries get their full set of flags through DirectoryAccessControlEntry; any
          // other ACE only gets setWriteable(true).
          if (l_ace instanceof DirectoryAccessControlEntry)
          {
            ((DirectoryAccessControlEntry)l_ace).
              setAccessControlEntry(true,
                                    Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), 
                                    Boolean.valueOf(false), Boolean.valueOf(true), Boolean.valueOf(true),
                                    Boolean.valueOf(false), Boolean.valueOf(false));
          }
          else
          {
            l_ace.setWriteable(true);
          }
        }
      }
      finally
      {
        //  swap back in the real security mgr
        if (l_secMgr != null)
          p_context.setFileSystemSecurityManager6(l_secMgr);
      }

      p_status.doTicketSuccess(p_context, l_ticket, l_resource);
    }
    catch (Exception l_e)
    {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }

  
  /**
   * Deletes the ticket named by the Ticket header; the ticket's owner, or a user who may change
   * permissions on the entry or who owns it, may delete it.
   */
  private static void doDelTicket(HTTPContextImpl p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status) 
  {

    VirtualServer l_vServer = p_wdReq.getRequestVirtualServer();
    
    try
    {
      HttpServletRequest l_req = p_context.getHttpServletRequest();
      // A missing Ticket header and an unknown ticket key both answer 412.
      String l_ticketID = l_req.getHeader("Ticket");
      if (l_ticketID == null)
      {
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        return;
      }
      
      
      DirectoryEntry l_dirent = DirectoryEntry.find(l_vServer, p_wdReq.getRequestFullPath(), true, p_context);
      
      if (l_dirent == null)
      {
        p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND, null);
        return;
      }

      if (p_context.verifyConditions(l_dirent) == false)
      {
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
        return;
      }
      BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();

      Ticket l_ticket = l_xyCoreInstance.findTicketByTicketKey(l_ticketID);
      
      String l_ownerID = null;

      if(l_ticket != null)
      {
        l_ownerID = l_ticket.getOwnerID();
        // 403 only when the user is not the ticket owner and has neither permission-change rights
        // on the entry nor ownership of it.
        if (!l_ownerID.equals(p_context.getContextUser().getPrincipalID())
            && (l_dirent.isUserPermissionable() == false) && (p_context.isEntryOwner(l_dirent) == false))
        {
          p_status.doError(p_context, HttpServletResponse.SC_FORBIDDEN, null);
          return;
        }
            
        l_xyCoreInstance.deleteTicket(l_ticket);
        p_status.doSuccess(p_context, HttpServletResponse.SC_NO_CONTENT);
      }
      else
        p_status.doError(p_context, HttpServletResponse.SC_PRECONDITION_FAILED, null);
    }
    catch (BridelinException l_e)
    {
      p_status.doException(p_context, p_wdReq, l_e);
    }
  }


  /**
   * Adds the version header only when server headers are enabled.
   */
  private static void getWfsVersion(HttpServletResponse p_res)
  {
    if (Parameters.isServerHeaderEnabled())
      p_res.setHeader("Bridelin-WFS-Version", "Bridelin WebFile Server "+ Parameters.getBridelinPatchVersionNumber());
  }

  /**
   * No instances; every member is static.
   */
  private WebdavLogic(){}

 
  /**
   * A missing path allows the creating methods LOCK, MKCOL and PUT only when WebDAV is on.
   */
  private static void nonExistentEntryOptions(StringBuffer p_allow)
  {
    if (Parameters.isWebdavEnabled())
    {
      p_allow.append("HEAD, OPTIONS, TRACE, LOCK, MKCOL, PUT");
    }
    else {
      p_allow.append("HEAD, OPTIONS, TRACE");
    }
  }

  /**
   * The root always allows GET; WebDAV adds the write, property and search methods.
   */
  private static void rootEntryOptions(StringBuffer p_allow)
  {
    if (Parameters.isWebdavEnabled()) {
      p_allow.append("HEAD, OPTIONS, TRACE, LOCK, MKCOL, PUT, PROPFIND, PROPPATCH, GET, SEARCH");
    }
    else {
      p_allow.append("HEAD, OPTIONS, TRACE, GET");
    }
  }

  private static void existentEntryOptions(StringBuffer p_allow, WebdavResource p_resource)
    throws BridelinException
  {
    // Joins allowableMethods with comma and space, e.g. [GET, PUT, DELETE] gives GET, PUT, DELETE;
    // version-controlled resources then get CHECKOUT-IN-PLACE and WORKING-RESOURCE appended.
    Iterator<String> e = WebdavUtil.allowableMethods(p_resource).iterator();
    if (e.hasNext())
      p_allow.append(e.next());
    while (e.hasNext())
    {
      p_allow.append(", ");
      p_allow.append(e.next());
    }

    if (p_resource instanceof VCR)
      p_allow.append(", CHECKOUT-IN-PLACE, WORKING-RESOURCE");

  }

  /**
   * An absent Depth header is treated as INFINITY; getDepthCode maps the text to a code and throws
   * InternalException for values it does not accept, and the callers here treat code 2 as
   * infinity.
   */
  private static int getDepthCodeFromHeader(HttpServletRequest p_req) throws InternalException
  {
    String l_depthHeader = p_req.getHeader("Depth");
    if (l_depthHeader == null)
      l_depthHeader = "INFINITY";
    return WebdavUtil.getDepthCode(l_depthHeader);
  }

  /**
   * Parses a header URL, handling the case of the protocol and
   * host name missing
   * @param p_header destination or source header
   * @param p_req to get host name if needed this is the http request incoming
   * @param p_wdReq to get webdav_servlet_in_prefix  if needed
   */
  private static URL getHeaderURL(String p_header, HttpServletRequest p_req, WebdavRequest p_wdReq)
    throws MalformedURLException
  {
    URL l_headerURL=null; 
    try
    {
      l_headerURL = new URL(p_header);
    }  
    catch (MalformedURLException l_mue)
    {
      // construct String http://hostname + inprefix + header and try again
      StringBuffer l_strBuf = new StringBuffer(p_req.getScheme() +"://" + p_req.getServerName());
      int l_port = p_req.getServerPort();
      if (l_port!= -1 && URL.ProtocolToPort(p_req.getScheme()) != l_port)
      {
        l_strBuf.append(":").append(l_port);
      }
      l_strBuf.append(((WebdavRequestImpl)p_wdReq).getWebdavServletInPrefix());
      l_strBuf.append(p_header);
      l_headerURL = new URL(l_strBuf.toString());
    }
    return l_headerURL;
  }
  
  /**
   * Get a translated string from the properties file corresponding to 
   * language of the user with the given key.
   * @param p_messageKey Key into the properties file
   * @param p_languageCode Language locale of the user
   * @return Translated message
   */
  private static String getTranslatedString(String p_messageKey, String p_languageCode)
  {
    // Looks the key up in the Common message bundle for the given language code.
    return MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", p_languageCode).getString(p_messageKey);
  }

}
