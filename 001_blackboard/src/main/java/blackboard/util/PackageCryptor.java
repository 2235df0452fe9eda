package blackboard.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Access to the encrypted package formats of other systems, one instance per format.
 * <p>
 * Decoding such archives is not provided here: {@link #getDecryptedInputStream(InputStream)}
 * refuses with an IOException, which callers treat as an unreadable archive.
 */
public class PackageCryptor
{
  /** The encrypted package formats. */
  public enum Type
  {
    VISTA_ARCHIVE
  }

  /**
   * One shared instance per type. getInstance is synchronized because the EnumMap is not
   * thread-safe.
   */
  private static final Map<Type, PackageCryptor> INSTANCES = new EnumMap<Type, PackageCryptor>( Type.class );

  private final Type _type;

  private PackageCryptor( Type type )
  {
    _type = type;
  }

  /**
   * The same type always returns the same instance.
   */
  public static synchronized PackageCryptor getInstance( Type type )
  {
    PackageCryptor cryptor = INSTANCES.get( type );
    if ( cryptor == null )
    {
      cryptor = new PackageCryptor( type );
      INSTANCES.put( type, cryptor );
    }
    return cryptor;
  }

  /**
   * @throws IOException always: no decoder for the format is available; the stream is closed.
   */
  public InputStream getDecryptedInputStream( InputStream encrypted ) throws IOException
  {
    // The caller's stream is closed before the exception, so callers cannot read from it
    // afterwards.
    encrypted.close();
    throw new IOException( "Decryption of " + _type + " packages is not available" );
  }
}
