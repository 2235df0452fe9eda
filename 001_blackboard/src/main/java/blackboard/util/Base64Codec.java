package blackboard.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding and decoding of bytes and of strings in a given character set.
 */
public class Base64Codec
{
  private Base64Codec()
  {
  }

  /**
   * @return the bytes as Base64 text.
   */
  public static String encode( byte[] bytes )
  {
    // The basic encoder never inserts line breaks. For example, encode("é", "UTF-8") gives "w6k=".
    return Base64.getEncoder().encodeToString( bytes );
  }

  /**
   * @return the string's bytes in the given character set, as Base64 text.
   */
  public static String encode( String str, String charset )
  {
    return encode( str.getBytes( Charset.forName( charset ) ) );
  }

  /**
   * @return the bytes the Base64 text stands for.
   */
  public static byte[] decodeString( String base64 )
  {
    return decodeString( base64, StandardCharsets.US_ASCII.name() );
  }

  /**
   * @return the bytes the Base64 text, held in the given character set, stands for.
   */
  public static byte[] decodeString( String base64, String charset )
  {
    // The MIME decoder skips line breaks and other characters outside the Base64 alphabet. An
    // unknown charset name throws.
    return Base64.getMimeDecoder().decode( base64.getBytes( Charset.forName( charset ) ) );
  }

  /**
   * @return the Base64 text decoded to bytes, read as a string in the given character set.
   */
  public static String decode( String base64, String charset )
  {
    // The text is always read as US-ASCII. The charset argument applies only to the decoded bytes.
    return new String( decodeString( base64 ), Charset.forName( charset ) );
  }
}
