package blackboard.platform.plugin;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Stores installed Building Blocks.
 */
public interface PlugInDbPersister extends Persister
{
  public static final String TYPE = "PlugInDbPersister";
  /**
   * Resolves the implementation registered under TYPE.
   */
  public static final DbPersisterFactory<PlugInDbPersister> Default =
      DbPersisterFactory.newInstance(PlugInDbPersister.class, TYPE);

  public void persist(PlugIn plugIn) throws ValidationException, PersistenceException;

  /**
   * Same as persist(PlugIn) but on a caller-supplied connection, like the delete and clear methods
   * take.
   */
  public void persist(PlugIn plugIn, Connection con) throws ValidationException, PersistenceException;

  /** Removes the Building Block and everything registered for it. */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /** Removes what the Building Block registered (tools, handlers...) but keeps it, ready for an update. */
  public void clearForUpdateById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
