package blackboard.persist.content.metadata;

import blackboard.data.ValidationException;
import blackboard.data.content.metadata.Metadata;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Metadata data store persister interface.
 */
public interface MetadataDbPersister extends Persister
{
  /** The type of this persistence interface. */
  public final static String TYPE =
    "MetadataDbPersister";

  /** The factory used to create default instances of this persistence interface. */
  public final static DbPersisterFactory<MetadataDbPersister> Default =
    DbPersisterFactory.newInstance( MetadataDbPersister.class, TYPE );

  /**
   * Store values from the given object in the database, creating it if new.
   *
   * @param target  The {@link Metadata} object to persist to the data store.
   *
   * @throws ValidationException Problem validating object before persisting it.
   * @throws PersistenceException Problem persisting object.
   */
  public void persist( Metadata target )
    throws ValidationException, PersistenceException;

  /**
   * Store values from the given object in the database, creating it if new.
   * This method will persist the object using the given connection.
   *
   * @param target  The {@link Metadata} object to persist to the data store.
   * @param con The open database connection to use for persisting the
   * object. If no connection (i.e., null) is given, a new connection is
   * retrieved from the internal connection pool and the default connection
   * settings apply.
   *
   * @throws ValidationException Problem validating object before persisting it.
   * @throws PersistenceException Problem persisting object.
   */
  public void persist( Metadata target, Connection con )
    throws ValidationException, PersistenceException;

  /**
   * Delete the specified {@link Metadata} object.
   *
   * @param id Id of {@link Metadata} object to delete.
   *
   * @throws KeyNotFoundException object with the specified id was not found.
   * @throws PersistenceException There was an error while deleting the object.
   */
  public void deleteById( Id id )
    throws KeyNotFoundException, PersistenceException;

  /**
   * Delete the specified {@link Metadata} object.
   *
   * @param id Id of {@link Metadata} object to delete.
   * @param con Open database connection to use for deleting. If no connection
   * (i.e., null) is given, a new connection is retrieved from the internal
   * connection pool and the default connection settings apply.
   *
   * @throws KeyNotFoundException object with the specified id was not found.
   * @throws PersistenceException There was an error while deleting the object.
   */
  public void deleteById( Id id, Connection con )
    throws KeyNotFoundException, PersistenceException;
}
