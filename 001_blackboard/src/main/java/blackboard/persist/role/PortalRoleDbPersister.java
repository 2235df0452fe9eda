package blackboard.persist.role;

import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

/**
 * Stores PortalRole objects.
 */
public interface PortalRoleDbPersister extends Persister
{
  String TYPE = "PortalRoleDbPersister";
  DbPersisterFactory<PortalRoleDbPersister> Default = DbPersisterFactory.newInstance(PortalRoleDbPersister.class, TYPE);

  /**
   * Takes no connection, so the write cannot share a caller's connection.
   */
  void persist(PortalRole role) throws ValidationException, PersistenceException;
}
