package blackboard.persist.registry.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.RegistryEntryDef;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.data.registry.UserRegistryEntryDef;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.registry.UserRegistryEntryDbPersister;

import java.sql.Connection;

/**
 * Writes user registry entries to user_registry through UserRegistryEntryDbMap.
 */
public class UserRegistryEntryDbPersisterImpl extends NewBaseDbPersister<UserRegistryEntry> implements
    UserRegistryEntryDbPersister
{
  @Override
  public void persist(UserRegistryEntry target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  @Override
  public void persist(UserRegistryEntry target, Connection con) throws ValidationException, PersistenceException
  {
    // The null-connection overload above delegates here, so both paths write through the same map.
    super.doPersist(UserRegistryEntryDbMap.MAP, target, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(UserRegistryEntryDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
  }

  @Override
  public void deleteByKeyAndUserId(String strKey, Id userId) throws KeyNotFoundException, PersistenceException
  {
    deleteByKeyAndUserId(strKey, userId, null);
  }

  @Override
  public void deleteByKeyAndUserId(String strKey, Id userId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(UserRegistryEntryDbMap.MAP);
    // The parameter names come from the entry defs, so they match the property names in
    // UserRegistryEntryDbMap.
    query.addParameter(RegistryEntryDef.KEY, strKey);
    query.addParameter(UserRegistryEntryDef.USER_ID, userId);
    super.runQuery(query, con);
  }

  @Override
  public void deleteByKey(String strKey, Connection con) throws KeyNotFoundException, PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(UserRegistryEntryDbMap.MAP);
    // Only the key is bound, with no user id, so the delete is scoped by key alone.
    query.addParameter(RegistryEntryDef.KEY, strKey);
    super.runQuery(query, con);
  }

  @Override
  public void deleteByKey(String strKey) throws KeyNotFoundException, PersistenceException
  {
    deleteByKey(strKey, null);
  }
}
