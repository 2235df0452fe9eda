package blackboard.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Text file encodings with their byte order mark (BOM).
 */
public enum BbFileEncoding
{
  /**
   * The UTF-8 mark is 3 bytes; the UTF-16 marks are 2.
   */
  Utf8( StandardCharsets.UTF_8, new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF } ),
  Utf16BE( StandardCharsets.UTF_16BE, new byte[] { (byte) 0xFE, (byte) 0xFF } ),
  Utf16LE( StandardCharsets.UTF_16LE, new byte[] { (byte) 0xFF, (byte) 0xFE } );

  private final Charset _charset;
  private final byte[] _bom;

  private BbFileEncoding( Charset charset, byte[] bom )
  {
    _charset = charset;
    _bom = bom;
  }

  public Charset getCharset()
  {
    return _charset;
  }

  /**
   * @return a copy of the byte order mark.
   */
  public byte[] getBOMHeader()
  {
    // Cloned so callers cannot alter the constant's shared array.
    return _bom.clone();
  }

  /**
   * @return the byte order mark as the one character it decodes to (U+FEFF).
   */
  public String getBOMHeaderAsString()
  {
    return new String( _bom, _charset );
  }
}
