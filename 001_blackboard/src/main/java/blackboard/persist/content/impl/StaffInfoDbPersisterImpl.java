package blackboard.persist.content.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.StaffInfo;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.StaffInfoDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;

import java.sql.Connection;

/**
 * Writes staff information to staff_information through StaffInfoDbMap.
 */
public class StaffInfoDbPersisterImpl extends NewBaseDbPersister<StaffInfo> implements StaffInfoDbPersister
{
  @Override
  public void persist(StaffInfo si) throws ValidationException, PersistenceException
  {
    persist(si, null);
  }

  @Override
  public void persist(StaffInfo si, Connection conn) throws ValidationException, PersistenceException
  {
    super.doPersist(StaffInfoDbMap.MAP, si, conn);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  /** Deletes the item and, for a folder, the items in it. */
  @Override
  public void deleteById(Id id, Connection conn) throws KeyNotFoundException, PersistenceException
  {
    // Rows whose parent is this id are deleted first, then the row itself. For an item that is not
    // a folder, the first query matches no rows. Only direct children are named here.
    DeleteProcedureQuery children = new DeleteProcedureQuery(StaffInfoDbMap.MAP);
    children.addParameter("ParentId", id);
    super.runQuery(children, conn);
    DeleteProcedureQuery query = new DeleteProcedureQuery(StaffInfoDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, conn);
  }
}
