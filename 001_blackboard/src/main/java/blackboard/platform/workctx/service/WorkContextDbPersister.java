package blackboard.platform.workctx.service;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.workctx.WorkContext;

import java.sql.Connection;

/**
 * Creates and deletes work contexts.
 */
public interface WorkContextDbPersister extends Persister
{
  /**
   * The name under which DbPersisterFactory registers and looks up the implementation.
   */
  public static final String TYPE = "WorkContextDbPersister";
  public static final DbPersisterFactory<WorkContextDbPersister> Default =
      DbPersisterFactory.newInstance(WorkContextDbPersister.class, TYPE);

  public void persist(WorkContext ctx) throws ValidationException, PersistenceException;

  /**
   * The overloads with a Connection use the caller's connection rather than one of their own.
   */
  public void persist(WorkContext ctx, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
