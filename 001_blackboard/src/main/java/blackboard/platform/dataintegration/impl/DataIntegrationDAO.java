package blackboard.platform.dataintegration.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleCachedDAO;
import blackboard.persist.impl.SimpleCountQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.platform.dataintegration.DataIntegration;
import blackboard.platform.query.Criteria;
import blackboard.util.StringUtil;

import java.util.List;

/**
 * Internal data integration DAO implementation 
 */
public class DataIntegrationDAO extends SimpleCachedDAO<DataIntegration> {

  /**
   * Default constructor
   */
  public DataIntegrationDAO()
  {
    // Shares the singleton cache, so every DAO instance reads and invalidates the same entries.
    super(DataIntegration.class, DataIntegrationCache.getInstance());
  }

  /**
   * Loads all data integrations by given type.
   *
   * @param typeHandle data integration type
   * @return list of data integrations
   */
  public List<DataIntegration> loadAllDataIntegrationsByType(String typeHandle)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "di");
    query.addWhere("typeHandle", typeHandle);
    return getDAOSupport().loadList(query);
  }
  
  /**
   * Loads DataIntegration by GUID, checking the cache first
   * @param guid
   * @return the data integration, or null if none was found
   * @throws KeyNotFoundException
   */
  public DataIntegration loadByGuid(String guid) throws KeyNotFoundException{
    // The cast holds only because the constructor always passes DataIntegrationCache.
    DataIntegration result = ((DataIntegrationCache)_cache).getByGuid(guid);
    if(null == result){
      SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "di");
      query.addWhere("guid", guid);
      result = getDAOSupport().load(query);
      // Only a found row is cached; a GUID with no row is looked up in the database again on every
      // call.
      if(null != result)
        _cache.put(result);
    }      
    return result;
  }

  /**
   * See if a given data source BatchUid is used by any data integration
   * @param dataSourceBatchUid  - the Uid to check
   * @return true if at least one data integration uses it
   */
  public boolean hasSlavedIntegrations( String dataSourceBatchUid) {
    // A null or empty batch uid returns false without querying.
    if (StringUtil.notEmpty(dataSourceBatchUid))
    {
      int total = 0;
      SimpleCountQuery query = new SimpleCountQuery(getDAOSupport().getMap(), "di");

      Criteria criteria = query.getCriteria();
      criteria.add(criteria.equal("dataSourceBatchUid",dataSourceBatchUid));
      getDAOSupport().execute(query);
      total = ((Integer)query.getResult()).intValue();
      return total > 0;
    }
    return false;
  }
  /**
   * un-slave any data integrations linked to a specific data source BatchUid
   * @param dataSourceBatchUid - the batchUid to use
    */
  public void unslaveIntegrationsByBatchUid(String dataSourceBatchUid) {
    ExternalModificationQuery q;
    try {
      q = ExternalQueryFactory.getInstance().loadModify("data_integration/modify_integration/clear_integration_data_source.batch_uid");
      q.setValue("batch_uid", dataSourceBatchUid);
      q.run();
      // The update runs as raw SQL outside the cache, so every cached entry may now be stale; the
      // whole cache is flushed, not just the affected integrations.
      _cache.flushAll();
    } catch (PersistenceException e) {
      // The checked exception is wrapped so callers need no throws clause.
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * un-slave any data integrations linked to a specific data source id
   * @param dataSourceId - the id to use
    */
  public void unslaveIntegrationsById(Id dataSourceId) {
    ExternalModificationQuery q;
    try {
      q = ExternalQueryFactory.getInstance().loadModify("data_integration/modify_integration/clear_integration_data_source.id");
      q.setValue("ds_pk1", dataSourceId);
      q.run();
      // Same reason as the batch uid variant: the SQL update bypasses the cache, so it is flushed
      // completely.
      _cache.flushAll();
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }
  

}
