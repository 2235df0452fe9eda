package blackboard.util;

import blackboard.persist.PersistenceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns serializable objects into text (Java serialization, Base64 encoded) and back, e.g. to
 * pass them in remote calls.
 */
public class ObjectSerializer
{
  private ObjectSerializer()
  {
  }

  public static String serializeObject( Object obj ) throws PersistenceException
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // The object stream is closed before toByteArray so that its buffered data reaches the byte
      // array.
      try ( ObjectOutputStream out = new ObjectOutputStream( bytes ) )
      {
        out.writeObject( obj );
      }
      return Base64Codec.encode( bytes.toByteArray() );
    }
    catch ( IOException e )
    {
      throw new PersistenceException( "Unable to serialize object", e );
    }
  }

  /**
   * Reverses serializeObject. The string must be a Base64 encoded Java serialization stream.
   */
  public static Object deSerializeObject( String str ) throws PersistenceException
  {
    // Every failure is wrapped in PersistenceException, including a class that is not on this
    // class path.
    try ( ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( Base64Codec.decodeString( str ) ) ) )
    {
      return in.readObject();
    }
    catch ( IOException | ClassNotFoundException e )
    {
      throw new PersistenceException( "Unable to deserialize object", e );
    }
  }
}
