package blackboard.persist.content.metadata;

import blackboard.data.content.metadata.Metadata;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Metadata XML data store loader interface.
 */
public interface MetadataXmlLoader extends Loader
{
  /** The type of this persistence interface. */
  public final static String TYPE =
    "MetadataXmlLoader";

  /**
   * Loads the given DOM element and returns the newly parsed {@link Metadata}
   * object.
   *
   * @param hNode  The DOM element from which to load the {@link Metadata} object.
   *
   * @return The loaded {@link Metadata} object.
   * @throws IllegalArgumentException
   * @throws PersistenceException
   */
  public Metadata load( Element hNode ) 
    throws IllegalArgumentException, PersistenceException;

  /**
   * Loads the given Inputstream and returns the newly parsed {@link Metadata}
   * object.
   *
   * @param hInput  The Inputstream from which to load the {@link Metadata} object.
   *
   * @return The loaded {@link Metadata} object.
   * @throws IllegalArgumentException
   * @throws PersistenceException
   */
  public Metadata load( InputStream hInput )
  	throws IllegalArgumentException, PersistenceException;

}
