package blackboard.collab.persist;

import blackboard.collab.data.CollabTool;
import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.sql.Connection;


/**
 * Persister for collaboration tools.
 */
public interface CollabToolDbPersister extends Persister
{
  public static final String TYPE = "CollabToolDbPersister";
  public static final DbPersisterFactory<CollabToolDbPersister> Default = DbPersisterFactory.newInstance( CollabToolDbPersister.class, TYPE );

  /**
   * A ValidationException collects one warning per failed check. The Connection form runs on a
   * connection the caller supplies.
   */
  public void persist( CollabTool target ) throws ValidationException, PersistenceException;

  public void persist( CollabTool target, Connection con ) throws ValidationException, PersistenceException;
}
