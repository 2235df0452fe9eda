package blackboard.portal.servlet;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.data.ValidationException;
import blackboard.platform.security.EscapeUtility;
import blackboard.portal.data.Module;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.persist.PortalExtraInfoDbLoader;
import blackboard.portal.persist.PortalExtraInfoDbPersister;
import blackboard.util.BundleUtil;
import blackboard.util.IOUtil;
import blackboard.util.UrlUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for rendering portal modules: the module and portal context of a request, the modules'
 * extra info, fetching included URLs and the "please wait" placeholder.
 */
public class PortalUtil
{
  /**
   * Request attribute holding the {@link Module} being rendered.
   */
  public static final String MODULE_ATTRIBUTE = "blackboard.portal.data.Module";

  private static final int URL_TIMEOUT_MS = 30000;

  private PortalUtil()
  {
  }

  /**
   * Null when the attribute is not set. Any other type stored under the name throws
   * ClassCastException.
   */
  public static Module getModule( ServletRequest request )
  {
    return (Module) request.getAttribute( MODULE_ATTRIBUTE );
  }

  public static PortalRequestContext getPortalRequestContext( ServletRequest request )
  {
    return (PortalRequestContext) request.getAttribute( PortalRequestContext.REQUEST_ATTRIBUTE );
  }

  /**
   * @return the extra info of the module for the viewer; new, empty settings of the module for the viewer when
   *         none are stored
   */
  public static PortalExtraInfo loadPortalExtraInfo( Id moduleId, Id portalViewerId ) throws KeyNotFoundException,
    PersistenceException
  {
    // A missing row is not an error here. The new object below has no id and is not stored until
    // savePortalExtraInfo is called.
    try
    {
      return PortalExtraInfoDbLoader.Default.getInstance().loadByCompositeId( moduleId, portalViewerId );
    }
    catch ( KeyNotFoundException e )
    {
      PortalExtraInfo pei = new PortalExtraInfo();
      pei.setModuleId( moduleId );
      pei.setPortalViewerId( portalViewerId );
      return pei;
    }
  }

  public static void savePortalExtraInfo( PortalExtraInfo pei ) throws ValidationException, PersistenceException
  {
    PortalExtraInfoDbPersister.Default.getInstance().persist( pei );
  }

  /**
   * Fetches the body of a URL as text, in the charset the server names (UTF-8 otherwise).
   */
  public static String loadUrlBody( String url ) throws IOException
  {
    URLConnection conn = new URL( url ).openConnection();
    // Each timeout is 30 s and bounds a single wait, not the whole download.
    conn.setConnectTimeout( URL_TIMEOUT_MS );
    conn.setReadTimeout( URL_TIMEOUT_MS );
    Charset charset = StandardCharsets.UTF_8;
    String contentType = conn.getContentType();
    if ( null != contentType && contentType.toLowerCase().contains( "charset=" ) )
    {
      try
      {
        // The offset 8 is the length of "charset=". For example, "text/html;
        // charset=\"ISO-8859-1\"" yields ISO-8859-1. Anything following the name, such as "; x",
        // makes the name invalid, and UTF-8 is kept.
        charset = Charset.forName( contentType.substring( contentType.toLowerCase().indexOf( "charset=" ) + 8 )
            .replace( "\"", "" ).trim() );
      }
      catch ( IllegalArgumentException e )
      {
        // unknown charset: keep UTF-8
      }
    }
    // The stream is closed even when reading fails. The whole body is held in memory.
    InputStream in = conn.getInputStream();
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      IOUtil.writeInputStreamToOutputStream( in, out, 8192 );
      return new String( out.toByteArray(), charset );
    }
    finally
    {
      in.close();
    }
  }

  /**
   * Writes the placeholder shown while a slow module loads; it reloads the tab's module after a short
   * wait.
   */
  public static void displayPleaseWait( Writer out, ModuleClass module, HttpServletRequest req, String tabId )
    throws IOException
  {
    // The id includes the module id, so each placeholder on one page is distinct.
    String divId = "pleaseWait_" + module.getModule().getId().toExternalString();
    // Built from the request URI alone, so the current query string is dropped. A null tabId
    // yields an empty tab_id value.
    String url = req.getRequestURI() + "?" + TabPortalRequestContext.PortalUrlQueryKey.tab_id.name() + "=" +
                 ( null == tabId ? "" : UrlUtil.encodeUrl( tabId ) );
    out.write( "<div id=\"" + divId + "\" class=\"pleaseWait\">" );
    out.write( BundleUtil.getMessage( "module", "module.please.wait" ) );
    // The URL is escaped for the JavaScript string. The page reloads after 3000 ms, that is 3 s.
    out.write( "</div>\n<script type=\"text/javascript\">setTimeout(function(){window.location.href='" +
               EscapeUtility.escapeForJavascript( url ) + "';}, 3000);</script>\n" );
  }
}
