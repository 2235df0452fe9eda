package blackboard.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encoding and decoding in UTF-8.
 */
public class URLUTF8Encoder
{
  private static final String UTF8 = "UTF-8";

  /**
   * Options for {@link URLUTF8Encoder#encode(String, Option)}.
   */
  public enum Option
  {
    /** Encode a space as "%20" rather than "+". */
    ALTERNATE_SPACE
  }

  private URLUTF8Encoder()
  {
  }

  /**
   * @return the URL-encoded form of s (a space becomes "+"), or null for null.
   */
  public static String encode( String s )
  {
    if ( s == null )
    {
      return null;
    }
    try
    {
      return URLEncoder.encode( s, UTF8 );
    }
    catch ( UnsupportedEncodingException e )
    {
      // Every JVM supports UTF-8, so this is not expected to happen.
      throw new IllegalStateException( e );
    }
  }

  public static String encode( String s, Option option )
  {
    String result = encode( s );
    // URLEncoder writes a literal '+' only for a space, so every '+' can be swapped, e.g. "a b+c"
    // gives "a%20b%2Bc".
    return result != null && option == Option.ALTERNATE_SPACE ? result.replace( "+", "%20" ) : result;
  }

  /**
   * @return the decoded form of the URL-encoded s, or null for null.
   */
  public static String decode( String s )
  {
    if ( s == null )
    {
      return null;
    }
    try
    {
      // decode turns '+' into a space. A malformed escape such as "%zz" throws
      // IllegalArgumentException.
      return URLDecoder.decode( s, UTF8 );
    }
    catch ( UnsupportedEncodingException e )
    {
      throw new IllegalStateException( e );
    }
  }
}
