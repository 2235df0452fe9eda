package blackboard.util;

import blackboard.persist.PersistenceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns serializable objects into text (Java serialization, Base64 encoded) and back, e.g. to
 * pass them in remote calls.
 */
public class ObjectSerializer
{
  /** A serialized Properties of Strings, and no other class. */
  public static final String PROPERTIES_FILTER = "java.util.Properties;java.util.Hashtable;java.util.Map$Entry;!*";

  private ObjectSerializer()
  {
  }

  public static String serializeObject( Object obj ) throws PersistenceException
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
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

  public static Object deSerializeObject( String str ) throws PersistenceException
  {
    return deSerializeObject( str, null );
  }

  /**
   * As deSerializeObject(String), but builds only the classes that the filter pattern (in the
   * syntax of ObjectInputFilter.Config.createFilter) accepts; a null pattern accepts any class.
   */
  public static Object deSerializeObject( String str, String filterPattern ) throws PersistenceException
  {
    try ( ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( Base64Codec.decodeString( str ) ) ) )
    {
      if ( filterPattern != null )
      {
        in.setObjectInputFilter( ObjectInputFilter.Config.createFilter( filterPattern ) );
      }
      return in.readObject();
    }
    catch ( IOException | ClassNotFoundException e )
    {
      throw new PersistenceException( "Unable to deserialize object", e );
    }
  }
}
