package blackboard.util;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Estimates how much memory objects take, by the size of their serialized form (objects that
 * cannot be serialized are counted as zero).
 */
public class ObjectMemory
{
  /**
   * @return the estimated size in bytes of the object and everything it references.
   */
  public long sizeof( Object obj )
  {
    // The count includes the serialization stream header, so even null gives a few bytes.
    CountingStream counter = new CountingStream();
    try ( ObjectOutputStream out = new ObjectOutputStream( counter ) )
    {
      out.writeObject( obj );
    }
    catch ( NotSerializableException e )
    {
      // A graph with any non-serializable part counts as zero, not as the bytes written before the
      // failure.
      return 0;
    }
    catch ( IOException e )
    {
      // Other write failures return the bytes counted so far, so the estimate is low.
      return counter._count;
    }
    return counter._count;
  }

  /**
   * An output stream that only counts the bytes written to it.
   */
  private static final class CountingStream extends OutputStream
  {
    private long _count = 0;

    @Override
    public void write( int b )
    {
      _count++;
    }

    @Override
    public void write( byte[] b, int off, int len )
    {
      _count += len;
    }
  }
}
