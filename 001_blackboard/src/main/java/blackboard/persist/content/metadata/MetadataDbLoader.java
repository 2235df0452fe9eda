package blackboard.persist.content.metadata;

import blackboard.data.content.metadata.Metadata;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Metadata data store loader interface.
 */
public interface MetadataDbLoader extends Loader
{
  /** The type of this persistence interface. */
  public final static String TYPE =
    "MetadataDbLoader";

  /** The factory used to create default instances of this persistence interface. */
  public final static DbLoaderFactory<MetadataDbLoader> Default =
    DbLoaderFactory.newInstance( MetadataDbLoader.class, TYPE );

  /**
   * Load one {@link Metadata} object.
   *
   * @param id The id of the {@link Metadata} object to load.
   *
   * @return The requested {@link Metadata} object.
   *
   * @throws KeyNotFoundException No object was found in the data store with the given id.
   * @throws PersistenceException
   */
  public Metadata loadById( Id id )
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load one {@link Metadata} object.
   *
   * @param id The id of the {@link Metadata} object to load.
   * @param con Open database connection to use for loading. If no connection
   * (i.e., null) is given, a new connection is retrieved from the internal
   * connection pool and the default connection settings apply.
   *
   * @return The requested {@link Metadata} object.
   *
   * @throws KeyNotFoundException No object was found in the data store with the given id.
   * @throws PersistenceException
   */
  public Metadata loadById( Id id, Connection con )
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load one {@link Metadata} object, optionally with all nested information.
   *
   * @param id The id of the {@link Metadata} object to load.
   * @param con Open database connection to use for loading. If no connection
   * (i.e., null) is given, a new connection is retrieved from the internal
   * connection pool and the default connection settings apply.
   * @param bHeavy If true, load {@link Metadata}'s nested objects as well.
   * If false, load only the properties on the {@link Metadata} object itself.
   *
   * @return The requested {@link Metadata} object.
   *
   * @throws KeyNotFoundException No object was found in the data store with the given id.
   * @throws PersistenceException
   */
  public Metadata loadById( Id id, Connection con, boolean bHeavy )
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load one {@link Metadata} object by associated {@link Content} object.
   *
   * @param iContentId The id of the {@link Content} object whose {@link Metadata} to load.
   *
   * @return The requested {@link Metadata} object.
   *
   * @throws KeyNotFoundException No object was found in the data store with the given id.
   * @throws PersistenceException
   */
  public Metadata loadByContentId( Id iContentId )
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load one {@link Metadata} object by associated {@link Content} object.
   *
   * @param iContentId The id of the {@link Content} object whose {@link Metadata} to load.
   * @param con Open database connection to use for loading. If no connection
   * (i.e., null) is given, a new connection is retrieved from the internal
   * connection pool and the default connection settings apply.
   *
   * @return The requested {@link Metadata} object.
   *
   * @throws KeyNotFoundException No object was found in the data store with the given id.
   * @throws PersistenceException
   */
  public Metadata loadByContentId( Id iContentId, Connection con )
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load one {@link Metadata} object by associated {@link Content} object,
   * optionally with all nested information.
   *
   * @param iContentId The id of the {@link Content} object whose {@link Metadata} to load.
   * @param con Open database connection to use for loading. If no connection
   * (i.e., null) is given, a new connection is retrieved from the internal
   * connection pool and the default connection settings apply.
   * @param bHeavy If true, load {@link Metadata}'s nested objects as well.
   * If false, load only the properties on the {@link Metadata} object itself.
   *
   * @return The requested {@link Metadata} object.
   *
   * @throws KeyNotFoundException No object was found in the data store with the given id.
   * @throws PersistenceException
   */
  public Metadata loadByContentId( Id iContentId, Connection con, boolean bHeavy )
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load the {@link Metadata} objects by associated {@link CourseToc} object.
   *
   * @param tocId The id of the {@link CourseToc} object whose {@link Metadata} to load.
   *
   * @return The requested {@link Metadata} objects.
   *
   * @throws KeyNotFoundException No object was found in the data store with the given id.
   * @throws PersistenceException
   */
  public List<Metadata> loadByTocId( Id tocId )
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load the {@link Metadata} objects by associated {@link CourseToc} object.
   *
   * @param tocId The id of the {@link CourseToc} object whose {@link Metadata} to load.
   * @param con Open database connection to use for loading. If no connection
   * (i.e., null) is given, a new connection is retrieved from the internal
   * connection pool and the default connection settings apply.
   *
   * @return The requested {@link Metadata} objects.
   *
   * @throws KeyNotFoundException No object was found in the data store with the given id.
   * @throws PersistenceException
   */
  public List<Metadata> loadByTocId( Id tocId, Connection con )
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load the {@link Metadata} objects by associated {@link CourseToc} object,
   * optionally with all nested information.
   *
   * @param tocId The id of the {@link CourseToc} object whose {@link Metadata} to load.
   * @param con Open database connection to use for loading. If no connection
   * (i.e., null) is given, a new connection is retrieved from the internal
   * connection pool and the default connection settings apply.
   * @param bHeavy If true, load {@link Metadata}'s nested objects as well.
   * If false, load only the properties on the {@link Metadata} object itself.
   *
   * @return The requested {@link Metadata} objects.
   *
   * @throws KeyNotFoundException No object was found in the data store with the given id.
   * @throws PersistenceException
   */
  public List<Metadata> loadByTocId( Id tocId, Connection con, boolean bHeavy )
    throws KeyNotFoundException, PersistenceException;
}
