package blackboard.platform.plugin;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Stores content handlers with their types.
 */
public interface ContentHandlerDbPersister extends Persister
{
  public static final String TYPE = "ContentHandlerDbPersister";
  /**
   * Persister factory registered under TYPE.
   */
  public static final DbPersisterFactory<ContentHandlerDbPersister> Default =
      DbPersisterFactory.newInstance(ContentHandlerDbPersister.class, TYPE);

  public void persist(ContentHandler handler) throws ValidationException, PersistenceException;

  /**
   * Runs on the caller's connection, so the caller controls the transaction.
   */
  public void persist(ContentHandler handler, Connection con) throws ValidationException, PersistenceException;

  /** Deletes the handler and its types. */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
