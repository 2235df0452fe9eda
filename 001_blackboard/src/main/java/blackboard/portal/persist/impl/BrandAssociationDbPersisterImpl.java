/*
 * Writes and deletes brand association rows through the base persister using
 * BrandAssociationDbMap.MAP. After each write or delete that returns normally, it calls
 * notifyCache, which passes the loader name "BrandAssociationDbLoader" to _pm.refreshLoader. That
 * name matches the one BrandAssociationDbLoaderImpl puts in its cache keys and its refresh filter.
 */
package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.BrandAssociation;
import blackboard.portal.persist.BrandAssociationDbPersister;

import java.sql.Connection;

/**
 * Implementation of persister interface.
 */
public class BrandAssociationDbPersisterImpl extends NewBaseDbPersister<BrandAssociation>
    implements BrandAssociationDbPersister
{
  /*
   * (non-Javadoc)
   * 
   * @see blackboard.portal.persist.BrandAssociationDbPersister#persist(blackboard.portal.data
   * .BrandAssociation)
   */
  @Override
  public void persist(BrandAssociation target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.portal.persist.BrandAssociationDbPersister#persist(blackboard.portal.data
   * .BrandAssociation, java.sql.Connection)
   */
  @Override
  public void persist(BrandAssociation target, Connection con) throws ValidationException,
      PersistenceException
  {
    super.doPersist(BrandAssociationDbMap.MAP, target, con);
    // Runs only after doPersist returns; if doPersist throws, the exception propagates and this
    // refresh is skipped.
    notifyCache();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.portal.persist.BrandAssociationDbPersister#deleteById(blackboard.persist.Id)
   */
  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.portal.persist.BrandAssociationDbPersister#deleteById(blackboard.persist.Id,
   * java.sql.Connection)
   */
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(BrandAssociationDbMap.MAP);
    // The delete procedure receives the primary key under the mapped name "id".
    query.addParameter("id", id);
    super.runQuery(query, con);
    notifyCache();
  }

  /**
   * Notify our loader that our contents have changed.
   * 
   * @throws PersistenceException
   */
  private void notifyCache() throws PersistenceException
  {
    // Keep this string in step with the loader name used in BrandAssociationDbLoaderImpl's cache
    // keys.
    _pm.refreshLoader("BrandAssociationDbLoader");
  }
}
