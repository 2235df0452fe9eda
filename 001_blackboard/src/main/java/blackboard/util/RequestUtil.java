package blackboard.util;

import blackboard.platform.filesystem.MultipartRequest;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers for reading requests and writing responses.
 */
public class RequestUtil
{
  private RequestUtil()
  {
  }

  /**
   * @return true if the value is null or empty.
   */
  public static boolean isNull( String value )
  {
    return StringUtil.isEmpty( value );
  }

  public static boolean isNotNull( String value )
  {
    return !isNull( value );
  }

  /**
   * @return the parameter's value, or null when it is missing or empty.
   */
  public static String getStringParameter( HttpServletRequest request, String name )
  {
    return getStringParameter( request, name, null );
  }

  /**
   * @return the parameter's value, or defaultValue when it is missing or empty.
   */
  public static String getStringParameter( HttpServletRequest request, String name, String defaultValue )
  {
    String value = request.getParameter( name );
    return isNull( value ) ? defaultValue : value;
  }

  /**
   * @return the parameter's value, or defaultValue when it is missing or empty.
   */
  public static String getStringParameter( MultipartRequest request, String name, String defaultValue )
  {
    String value = request.getParameter( name );
    return isNull( value ) ? defaultValue : value;
  }

  /**
   * @return the parameter as a number, or 0 when it is missing or not a number.
   */
  public static int getIntParameter( HttpServletRequest request, String name )
  {
    try
    {
      // The default "0" makes a missing parameter zero, and trim lets " 12 " parse. Values outside
      // the int range also give 0.
      return Integer.parseInt( getStringParameter( request, name, "0" ).trim() );
    }
    catch ( NumberFormatException e )
    {
      return 0;
    }
  }

  /**
   * Sets the headers that keep browsers and proxies from caching the response.
   */
  public static void setNoCache( HttpServletResponse response )
  {
    // no-store keeps the response out of caches altogether. must-revalidate forbids serving a
    // stale copy.
    response.setHeader( "Cache-Control", "no-cache, no-store, must-revalidate" );
    response.setHeader( "Pragma", "no-cache" );
    response.setDateHeader( "Expires", 0 );
  }

  /**
   * Sets the headers that let browsers cache the response privately.
   */
  public static void setCache( HttpServletResponse response )
  {
    response.setHeader( "Cache-Control", "private, max-age=86400" );
    // 86400000 ms is the same one day as max-age=86400 seconds.
    response.setDateHeader( "Expires", System.currentTimeMillis() + 86400000L );
  }

  /**
   * Adds a session cookie for the whole site.
   */
  public static void setCookie( HttpServletRequest request, HttpServletResponse response, String name, String value,
                                boolean secure )
  {
    // No max age is set, so the cookie lasts only until the browser closes.
    Cookie cookie = new Cookie( name, value );
    cookie.setPath( "/" );
    cookie.setSecure( secure );
    response.addCookie( cookie );
  }

  /**
   * Writes the map as a JSON object passed to the named JavaScript callback: callback({"key":"value",...}).
   */
  public static void writeJSONPResponse( Map<String, String> values, HttpServletResponse response, String callback )
      throws IOException
  {
    StringBuilder sb = new StringBuilder( callback ).append( "({" );
    boolean first = true;
    for ( Map.Entry<String, String> e : values.entrySet() )
    {
      if ( !first )
      {
        sb.append( ',' );
      }
      first = false;
      sb.append( jsonString( e.getKey() ) ).append( ':' ).append( jsonString( e.getValue() ) );
    }
    // The trailing ");" makes the body one complete JavaScript call statement.
    sb.append( "});" );
    response.setContentType( "application/javascript; charset=UTF-8" );
    setNoCache( response );
    // The content type, with its charset, is set before getWriter. The writer's encoding is fixed
    // when it is obtained.
    PrintWriter out = response.getWriter();
    out.print( sb );
    out.flush();
  }

  private static String jsonString( String s )
  {
    // A null key or value becomes the bare literal null, without quotes.
    if ( s == null )
    {
      return "null";
    }
    StringBuilder sb = new StringBuilder( "\"" );
    for ( char c : s.toCharArray() )
    {
      if ( c == '"' || c == '\\' )
      {
        sb.append( '\\' ).append( c );
      }
      else if ( c < 0x20 || c == '<' || c == '>' )
      {
        sb.append( String.format( "\\u%04x", (int) c ) );
      }
      else
      {
        sb.append( c );
      }
    }
    return sb.append( '"' ).toString();
  }
}
