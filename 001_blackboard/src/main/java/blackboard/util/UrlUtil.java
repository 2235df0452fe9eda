package blackboard.util;

import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.platform.config.BbConfig;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for building and taking apart URLs.
 */
public class UrlUtil
{
  /**
   * A session id may be embedded in a URL as its first path segment: "/@@&lt;session id&gt;/rest/of/path".
   */
  private static final String EMBEDDED_SESSION_PREFIX = "/@@";

  private UrlUtil()
  {
  }

  // ---------------------------------------------------------------- encoding

  /**
   * @return the value URL-encoded in UTF-8.
   */
  public static String encodeUrl( String value )
  {
    return URLUTF8Encoder.encode( value );
  }

  public static String decodeUrl( String value )
  {
    return URLUTF8Encoder.decode( value );
  }

  /**
   * Encodes each segment of a path, keeping the '/' separators; spaces become "%20".
   */
  public static String encodePathSafeUrl( String path )
  {
    if ( path == null )
    {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    // The -1 limit keeps empty segments, so leading, trailing and doubled slashes survive, e.g.
    // "/a b/" gives "/a%20b/".
    String[] segments = path.split( "/", -1 );
    for ( int i = 0; i < segments.length; i++ )
    {
      if ( i > 0 )
      {
        sb.append( '/' );
      }
      // Each segment is encoded whole, so '?', '#' and '%' inside a name are escaped too. An
      // already encoded "%20" becomes "%2520".
      sb.append( URLUTF8Encoder.encode( segments[ i ], URLUTF8Encoder.Option.ALTERNATE_SPACE ) );
    }
    return sb.toString();
  }

  /**
   * Escapes the path of a content file URL (web root directory plus file name) segment by segment;
   * a query string is kept as is. When the request came in under an embedded session id, the file
   * URL keeps that session segment so the file's relative links resolve the same way.
   */
  public static String escapeContentFileUrl( HttpServletRequest request, String url )
  {
    if ( url == null )
    {
      return null;
    }
    // Only the part before the first '?' is escaped. The query is kept as given, so its values
    // must already be encoded.
    int q = url.indexOf( '?' );
    String escaped = encodePathSafeUrl( q < 0 ? url : url.substring( 0, q ) ) + ( q < 0 ? "" : url.substring( q ) );
    String sessionId = request == null ? null : getEmbeddedSessionId( request.getRequestURI() );
    // Only a root-relative URL gets the session segment of the current request, e.g. "/a/b" under
    // "/@@s1/x" becomes "/@@s1/a/b".
    if ( sessionId != null && escaped.startsWith( "/" ) && getEmbeddedSessionId( escaped ) == null )
    {
      escaped = EMBEDDED_SESSION_PREFIX + sessionId + escaped;
    }
    return escaped;
  }

  /**
   * @return the URL that shows the file of the content item inside the course frame.
   */
  public static String getContentFileUrl( HttpServletRequest request, Content content, ContentFile contentFile )
  {
    String url = "/webapps/blackboard/execute/content/file?cmd=view&content_id=" + content.getId().toExternalString()
                 + "&course_id=" + content.getCourseId().toExternalString();
    // The file id is added only when the content file has an id that is set. Otherwise the link
    // names only the content item and the course.
    if ( contentFile != null && contentFile.getId() != null && contentFile.getId().isSet() )
    {
      url += "&file_id=" + contentFile.getId().toExternalString();
    }
    return escapeContentFileUrl( request, url );
  }

  /**
   * @return the path without leading and trailing slashes.
   */
  public static String stripUrlSlashes( String path )
  {
    if ( path == null )
    {
      return null;
    }
    int start = 0;
    int end = path.length();
    while ( start < end && path.charAt( start ) == '/' )
    {
      start++;
    }
    // The end never passes the start, so a path of only slashes gives "".
    while ( end > start && path.charAt( end - 1 ) == '/' )
    {
      end--;
    }
    return path.substring( start, end );
  }

  // ---------------------------------------------------------------- parts

  /**
   * @return the scheme of the URL ("http", "https", ...), or null for a URL without one.
   */
  public static String getProtocol( String url )
  {
    int idx = url == null ? -1 : url.indexOf( "://" );
    // idx <= 0 also rejects a string that begins with "://", e.g. "://host" gives null.
    return idx <= 0 ? null : url.substring( 0, idx );
  }

  /**
   * @return the host the request was sent to; without a request, the configured front-end host name.
   */
  public static String getHostName( HttpServletRequest request )
  {
    if ( request != null )
    {
      return request.getServerName();
    }
    ConfigurationService config = ConfigurationServiceFactory.getInstance();
    // The application server host name is the default, used when no front-end host name is
    // configured.
    return config.getBbProperty( BbConfig.FRONTEND_FULLHOSTNAME,
                                 config.getBbProperty( BbConfig.APPSERVER_FULLHOSTNAME ) );
  }

  /**
   * @return true if the URL is relative or points at the given host.
   */
  public static boolean isLocal( String host, String url )
  {
    if ( url == null || getProtocol( url ) == null )
    {
      // Backslashes count as '/', so a URL starting with two backslashes is checked like one
      // starting with "//".
      String u = url == null ? null : url.replace( '\\', '/' );
      // A URL with any other scheme, such as "mailto:x" or "javascript:x", is never local.
      if ( u != null && u.matches( "(?s)[a-zA-Z][a-zA-Z0-9+.-]*:.*" ) )
      {
        return false;
      }
      // A protocol-relative "//host/..." is local only for the given host. Any other path without
      // a scheme is local.
      return u == null || !u.startsWith( "//" ) || hostOf( u.substring( 2 ) ).equalsIgnoreCase( host );
    }
    String protocol = getProtocol( url );
    return ( "http".equalsIgnoreCase( protocol ) || "https".equalsIgnoreCase( protocol ) )
           && hostOf( url.substring( url.indexOf( "://" ) + 3 ) ).equalsIgnoreCase( host );
  }

  private static String hostOf( String rest )
  {
    int end = rest.length();
    // The host ends at the first '/', '?', '#' or ':', whichever comes first.
    for ( char c : new char[] { '/', '?', '#', ':' } )
    {
      int idx = rest.indexOf( c );
      if ( idx >= 0 && idx < end )
      {
        end = idx;
      }
    }
    String host = rest.substring( 0, end );
    int at = host.lastIndexOf( '@' );
    // Anything up to the last '@' is dropped, e.g. "user@host:8080/x" gives "host".
    return at >= 0 ? host.substring( at + 1 ) : host;
  }

  // ---------------------------------------------------------------- full URLs

  /**
   * @return the path made absolute with the configured front-end protocol and host.
   */
  public static String calculateFullUrl( String path )
  {
    // Without a request, getHostName returns the configured front-end host.
    return calculateFullUrl( getHostName( null ), path, false, false, true );
  }

  /**
   * @return the path made absolute with the configured front-end protocol and the given host.
   */
  public static String calculateFullUrl( String path, String hostName )
  {
    return calculateFullUrl( hostName, path, false, false, true );
  }

  /**
   * @return the path made absolute with the protocol, host and (non-default) port of the request.
   */
  public static String calculateFullUrl( HttpServletRequest request, String path )
  {
    return calculateFullUrl( request, path, true );
  }

  /**
   * @param includePort true to add the request's port when it is not the protocol's default
   */
  public static String calculateFullUrl( HttpServletRequest request, String path, boolean includePort )
  {
    return calculateFullUrl( request, path, includePort, false );
  }

  /**
   * @param includePort true to add the request's port
   * @param includeDefaultPort true to add it even when it is the protocol's default (e.g. ":443")
   */
  public static String calculateFullUrl( HttpServletRequest request, String path, boolean includePort,
                                         boolean includeDefaultPort )
  {
    // A port of -1 means no port is written.
    return buildUrl( request.getScheme(), request.getServerName(), includePort ? request.getServerPort() : -1,
                     includeDefaultPort, path );
  }

  /**
   * @param includePort true to add the configured front-end port
   * @param includeDefaultPort true to add it even when it is the protocol's default
   * @param useConfiguredProtocol true for the configured front-end protocol, false for http
   */
  public static String calculateFullUrl( String host, String path, boolean includePort, boolean includeDefaultPort,
                                         boolean useConfiguredProtocol )
  {
    ConfigurationService config = ConfigurationServiceFactory.getInstance();
    // When no front-end protocol is configured, https is used. With useConfiguredProtocol false,
    // the protocol is always http.
    String scheme = useConfiguredProtocol ? config.getBbProperty( BbConfig.FRONTEND_PROTOCOL, "https" ) : "http";
    int port = -1;
    if ( includePort )
    {
      try
      {
        // A missing or non-numeric port setting gives -1, so no port is written.
        port = Integer.parseInt( config.getBbProperty( BbConfig.FRONTEND_PORTNUMBER, "-1" ).trim() );
      }
      catch ( NumberFormatException e )
      {
        port = -1;
      }
    }
    return buildUrl( scheme, host, port, includeDefaultPort, path );
  }

  private static String buildUrl( String scheme, String host, int port, boolean alwaysIncludePort, String path )
  {
    StringBuilder sb = new StringBuilder( scheme ).append( "://" ).append( host );
    // Only 80 for http and 443 for https count as default ports, in any case of scheme.
    boolean defaultPort = ( "http".equalsIgnoreCase( scheme ) && port == 80 )
                          || ( "https".equalsIgnoreCase( scheme ) && port == 443 );
    if ( port > 0 && ( alwaysIncludePort || !defaultPort ) )
    {
      sb.append( ':' ).append( port );
    }
    if ( StringUtil.notEmpty( path ) && !path.startsWith( "/" ) )
    {
      sb.append( '/' );
    }
    return sb.append( path == null ? "" : path ).toString();
  }

  /**
   * @return the https URL of the same page as the request.
   */
  public static String calculateHttpsRedirectLocation( HttpServletRequest request )
  {
    ConfigurationService config = ConfigurationServiceFactory.getInstance();
    int port = -1;
    try
    {
      port = Integer.parseInt( config.getBbProperty( BbConfig.APPSERVER_HTTPS_PORTNUMBER, "-1" ).trim() );
    }
    catch ( NumberFormatException e )
    {
      port = -1;
    }
    String query = request.getQueryString();
    // The request URI is reused as sent, still encoded, with its query string.
    String path = request.getRequestURI() + ( StringUtil.isEmpty( query ) ? "" : "?" + query );
    // The configured https port is added only when it is set and not 443. The request's own port
    // is never used.
    return buildUrl( "https", request.getServerName(), port, false, path );
  }

  // ---------------------------------------------------------------- embedded sessions

  /**
   * @return the session id embedded in the URI, or null if there is none.
   */
  public static String getEmbeddedSessionId( String uri )
  {
    if ( uri == null || !uri.startsWith( EMBEDDED_SESSION_PREFIX ) )
    {
      return null;
    }
    // The id ends at the next '/' or at the end, e.g. "/@@abc/x" and "/@@abc" give "abc", and
    // "/@@" gives "".
    int end = uri.indexOf( '/', EMBEDDED_SESSION_PREFIX.length() );
    return uri.substring( EMBEDDED_SESSION_PREFIX.length(), end < 0 ? uri.length() : end );
  }

  /**
   * @return the URI without its embedded session segment.
   */
  public static String unformatEmbeddedSessionUrl( String uri )
  {
    if ( uri == null || !uri.startsWith( EMBEDDED_SESSION_PREFIX ) )
    {
      return uri;
    }
    int end = uri.indexOf( '/', EMBEDDED_SESSION_PREFIX.length() );
    // "/@@abc/x" gives "/x". A URI that is only the session segment, e.g. "/@@abc", gives "/".
    return end < 0 ? "/" : uri.substring( end );
  }

  // ---------------------------------------------------------------- parameters

  /**
   * @return the request parameter, or null when it is absent.
   */
  public static String getRequestParameter( HttpServletRequest request, String name )
  {
    return request.getParameter( name );
  }

  /**
   * @return the first (decoded) value of the parameter in the URL or query string, or null.
   */
  public static String getRequestParameter( String url, String name )
  {
    List<String> values = getParameterMapping( url ).get( name );
    return values == null || values.isEmpty() ? null : values.get( 0 );
  }

  /**
   * @param url a URL, or a bare query string ("a=b&amp;c=d")
   * @return the (decoded) parameters of the URL or query string, in order.
   */
  public static Map<String, List<String>> getParameterMapping( String url )
  {
    Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
    if ( url == null )
    {
      return result;
    }
    String query = url;
    // The query is everything after the first '?'. A string without '?' counts as a bare query
    // only if it holds an '='.
    int q = url.indexOf( '?' );
    if ( q >= 0 )
    {
      query = url.substring( q + 1 );
    }
    else if ( url.indexOf( '=' ) < 0 )
    {
      // neither a query string nor a URL with one
      return result;
    }
    // A fragment is not part of the query and is cut off.
    int hash = query.indexOf( '#' );
    if ( hash >= 0 )
    {
      query = query.substring( 0, hash );
    }
    for ( String pair : query.split( "&" ) )
    {
      if ( pair.length() == 0 )
      {
        continue;
      }
      int eq = pair.indexOf( '=' );
      // A pair without '=' gets the value "", e.g. "a&b=1" gives a=[""] and b=["1"]. Repeated
      // names collect their values in order.
      String name = decodeUrl( eq < 0 ? pair : pair.substring( 0, eq ) );
      String value = eq < 0 ? "" : decodeUrl( pair.substring( eq + 1 ) );
      List<String> values = result.get( name );
      if ( values == null )
      {
        values = new ArrayList<String>();
        result.put( name, values );
      }
      values.add( value );
    }
    return result;
  }

  /**
   * @return "name=value&..." with names and values encoded; a value may be a String, or a String[] or a
   *         collection (a request's parameter map, replaceParameter) giving one pair per element.
   */
  public static String getQueryString( Map<String, ?> params )
  {
    StringBuilder sb = new StringBuilder();
    for ( Map.Entry<String, ?> e : params.entrySet() )
    {
      Object value = e.getValue();
      // An array or collection gives one pair per element, and an empty one gives none. Any other
      // value gives one pair, with null written as an empty value.
      Collection<?> values = value instanceof Object[] ? Arrays.asList( (Object[]) value )
          : value instanceof Collection ? (Collection<?>) value : Collections.singletonList( value );
      for ( Object v : values )
      {
        if ( sb.length() > 0 )
        {
          sb.append( '&' );
        }
        sb.append( encodeUrl( e.getKey() ) ).append( '=' ).append( encodeUrl( v == null ? "" : v.toString() ) );
      }
    }
    return sb.toString();
  }

  /**
   * @return the query string of all the request's parameters, encoded.
   */
  public static String constructQueryString( HttpServletRequest request )
  {
    return constructQueryString( request, null );
  }

  /**
   * @return the query string of the request's parameters, leaving out the excluded names, encoded.
   */
  public static String constructQueryString( HttpServletRequest request, Set<String> excludes )
  {
    StringBuilder sb = new StringBuilder();
    for ( Enumeration<String> names = request.getParameterNames(); names.hasMoreElements(); )
    {
      String name = names.nextElement();
      if ( excludes != null && excludes.contains( name ) )
      {
        continue;
      }
      // Every value of a repeated parameter is kept, in the order the request gives them.
      for ( String value : request.getParameterValues( name ) )
      {
        if ( sb.length() > 0 )
        {
          sb.append( '&' );
        }
        sb.append( encodeUrl( name ) ).append( '=' ).append( encodeUrl( value ) );
      }
    }
    return sb.toString();
  }

  /**
   * Appends "name=value" to the URL's query string.
   *
   * @param encode true to URL-encode the value
   */
  public static String addParameterToUrl( String url, String name, String value, boolean encode )
  {
    // The name is never encoded. With encode false, the value must already be encoded.
    return appendQueryParamStringToUrl( url, name + "=" + ( encode ? encodeUrl( value ) : value ) );
  }

  /**
   * Appends the parameters ("a=b&c=d") to the URL, after '?' or '&' as needed.
   */
  public static String appendQueryParamStringToUrl( String url, String params )
  {
    // Empty params leave the URL as it is, even a null URL.
    if ( StringUtil.isEmpty( params ) )
    {
      return url;
    }
    String base = url == null ? "" : url;
    String fragment = "";
    // A fragment is moved after the new parameters, e.g. "a#top" plus "x=1" gives "a?x=1#top".
    int hash = base.indexOf( '#' );
    if ( hash >= 0 )
    {
      fragment = base.substring( hash );
      base = base.substring( 0, hash );
    }
    // One leading '&' or '?' is dropped, so "&x=1" and "x=1" are appended the same way.
    String p = params.startsWith( "&" ) || params.startsWith( "?" ) ? params.substring( 1 ) : params;
    // '?' is used when there is no query yet. Nothing is added after a trailing '?' or '&', and
    // '&' is used otherwise.
    String sep = base.indexOf( '?' ) < 0 ? "?" : ( base.endsWith( "?" ) || base.endsWith( "&" ) ? "" : "&" );
    return base + sep + p + fragment;
  }

  /**
   * @return the URL with the parameter set to the value (replacing any earlier values).
   */
  public static String updateParameterInUrl( String url, String name, String value, boolean encode )
  {
    // Removing first drops every earlier value, and the new one goes at the end of the query.
    return addParameterToUrl( removeParametersFromUrl( url, new String[] { name } ), name, value, encode );
  }

  /**
   * @return the URL without the named parameters.
   */
  public static String removeParametersFromUrl( String url, String[] names )
  {
    // A URL without a query comes back unchanged.
    int q = url == null ? -1 : url.indexOf( '?' );
    if ( q < 0 )
    {
      return url;
    }
    List<String> drop = Arrays.asList( names );
    StringBuilder sb = new StringBuilder( url.substring( 0, q ) );
    String query = url.substring( q + 1 );
    String fragment = "";
    int hash = query.indexOf( '#' );
    if ( hash >= 0 )
    {
      fragment = query.substring( hash );
      query = query.substring( 0, hash );
    }
    char sep = '?';
    for ( String pair : query.split( "&" ) )
    {
      int eq = pair.indexOf( '=' );
      // Names are decoded before comparing, so "a%5Bb%5D" matches "a[b]". Kept pairs are copied
      // exactly as written.
      String name = decodeUrl( eq < 0 ? pair : pair.substring( 0, eq ) );
      // Empty pairs from "&&" are dropped. If every pair is dropped, the '?' goes too.
      if ( pair.length() > 0 && !drop.contains( name ) )
      {
        sb.append( sep ).append( pair );
        sep = '&';
      }
    }
    return sb.append( fragment ).toString();
  }

  /**
   * Sets the parameter in a request parameter map to the single value.
   */
  @SuppressWarnings( { "unchecked", "rawtypes" } )
  public static void replaceParameter( Map params, String name, String value )
  {
    // The value is stored as a one-element String[], the form of a request parameter map, which
    // getQueryString expands.
    params.put( name, new String[] { value } );
  }
}
