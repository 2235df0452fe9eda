/*
 * Creates, looks up and removes data sources, writing through a SimpleDAO and reading from the
 * DataSourceCache singleton first. Lookups by batch uid try the cache, then a direct BatchUid
 * query, and put any database hit into the cache. Creation and id loads also put their result into
 * the cache. Removal unslaves integrations, deletes the row and then flushes the cache entry.
 * Exceptions thrown while reading or flushing the cache are rewrapped as PersistenceException.
 */
package blackboard.platform.datasource.impl;

import blackboard.data.datasource.BbDataSource;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.datasource.impl.DataSourceCache;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.dataintegration.impl.DataIntegrationDAO;
import blackboard.platform.datasource.DataSourceManager;
import blackboard.platform.integration.service.impl.DataSourceDbMap;
import blackboard.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class DataSourceManagerImpl implements DataSourceManager
{
  
  /**
   * Data access object to access BbDatasource from the persistence.
   */
  private class DataSourceDAO extends SimpleDAO<BbDataSource>
  {
    public DataSourceDAO()
    {
      super(DataSourceDbMap.MAP);
    }
  }
 
  /**
   * One DAO per manager, built in the constructor and used for persist, delete and id loads.
   */
  private DataSourceDAO _dao;
  
  public DataSourceManagerImpl()
  {
    _dao = new DataSourceDAO();
  }
  
  /*
   * (non-Javadoc)
   * @see blackboard.platform.datasource.DataSourceManager#createDataSource(java.lang.String, java.lang.String)
   */
  public Id createDataSource(String dataSourceBatchUid, String description) throws PersistenceException
  {
    // An empty or null uid fails with an unchecked IllegalArgumentException, not the
    // ValidationException the interface declares.
    if (StringUtil.isEmpty(dataSourceBatchUid))
    {
      throw new IllegalArgumentException("dataSourceBatchUid can not be null or empty");
    }
    BbDataSource dataSource = new BbDataSource();
    dataSource.setBatchUid(dataSourceBatchUid);
    dataSource.setDescription(description);
    // The object is cached and its Id returned only after persist completes, so a failed persist
    // leaves the cache untouched.
    _dao.persist(dataSource);
    
    // Here is is assumed that caching a new data source not in the cache does nothing bad.
    final DataSourceCache cache = DataSourceCache.getInstance();
    cache.putDataSourceInCache(dataSource);
    
    return dataSource.getId();
  }


  /*
   * (non-Javadoc)
   * @see blackboard.platform.datasource.DataSourceManager#removeDataSource(blackboard.persist.Id)
   */
  public void removeDataSource(Id dataSourceId) throws PersistenceException
  {
    // An invalid id skips unslaving its integrations but still goes on to deleteById.
    if(Id.isValid(dataSourceId))
    {
      new DataIntegrationDAO().unslaveIntegrationsById(dataSourceId);
    }
    
    // The row is deleted before the cache is flushed; if the delete throws, the cached entry stays
    // in place.
    _dao.deleteById(dataSourceId);
    
    try
    {
      DataSourceCache.getInstance().flushDataSourceById(dataSourceId);
    }
    catch(Exception e)
    {
      throw new PersistenceException("Error removing DataSource from Cache.", e);
    }
  }


  /*
   * (non-Javadoc)
   * @see blackboard.platform.datasource.DataSourceManager#getDataSourceData(blackboard.persist.Id)
   */
  public Map<String, String> getDataSourceData(Id dataSourceId) throws KeyNotFoundException, PersistenceException
  {
    // A null or unset id fails with IllegalArgumentException before any cache or database access.
    if(null == dataSourceId || !dataSourceId.isSet())
    {
      throw new IllegalArgumentException("Data source must not be null and must be set");
    }
    // Tries the cache first and falls back to the DAO, as in loadById below.
    BbDataSource dataSource = loadById(dataSourceId);
    if(null != dataSource)
    {
      Map<String, String> map = new HashMap<String,String>();
      map.put(DataSourceManager.DATA_SOURCE_BATCH_UID, dataSource.getBatchUid());
      map.put(DataSourceManager.DATA_SOURCE_DESCRIPTION, dataSource.getDescription());
      // Here is is assumed that caching a new data source not in the cache does nothing bad.
      final DataSourceCache cache = DataSourceCache.getInstance();
      // The source is put into the cache even when it was just read from there.
      cache.putDataSourceInCache(dataSource);
      return map;
    }
    else
    {
      throw new KeyNotFoundException("Can not find data source by id: " + dataSourceId);
    }
  }


  /*
   * (non-Javadoc)
   * @see blackboard.platform.datasource.DataSourceManager#isExistingDataSource(java.lang.String)
   */
  
  public boolean isExistingDataSource(String dataSourceBatchUid) throws PersistenceException
  {
    if (StringUtil.isEmpty(dataSourceBatchUid))
    {
      throw new IllegalArgumentException("dataSourceBatchUid can not be null or empty");
    }
    // Starts as true and is cleared only by a KeyNotFoundException. A cache hit returns true
    // without a query; a cache miss followed by an empty query throws KeyNotFoundException, which
    // gives false.
    boolean exist = true;
    try
    {
      BbDataSource dbSource = DataSourceCache.getInstance().getDataSourceByBatchUid(dataSourceBatchUid);
      if (null == dbSource)
      {
        loadDataSourceByBatchUid(dataSourceBatchUid);
      }
    }
    catch (KeyNotFoundException knf)
    {
      exist = false;
    }
    catch(Exception e)
    {
      throw new PersistenceException("Error retrieving DataSource from Cache.", e);
    }

    return exist;
  }


  /*
   * (non-Javadoc)
   * @see blackboard.platform.datasource.DataSourceManager#getDataSourceId(java.lang.String)
   */
  public Id getDataSourceId(String dataSourceBatchUid) throws KeyNotFoundException, PersistenceException
  {
    if (StringUtil.isEmpty(dataSourceBatchUid))
    {
      throw new IllegalArgumentException("dataSourceBatchUid can not be null or empty");
    }
    // Throws KeyNotFoundException when neither the cache nor the BatchUid query finds the source.
    return loadDataSourceByBatchUid(dataSourceBatchUid).getId();
  }
  
  /**
   * Shared lookup: cache, then database query, then cache fill. A miss in both is reported as
   * KeyNotFoundException rather than a null return.
   */
  private BbDataSource loadDataSourceByBatchUid(String dsBatchUid)throws PersistenceException
  {
    BbDataSource dSource;
    
    try
    {
      dSource = DataSourceCache.getInstance().getDataSourceByBatchUid(dsBatchUid);
    }
    catch(Exception e)
    {
      throw new PersistenceException("Error retrieving DataSource from Cache.", e);
    }
    if (null != dSource)
    {
      return dSource;
    }
    dSource = loadDataSourceByBatchUidQuery(dsBatchUid);
    if (dSource == null)
    {
      throw new KeyNotFoundException("Could not find data source for : " + dsBatchUid);
    }
    // Caches the query result so that later lookups of the same uid are answered from the cache.
    DataSourceCache.getInstance().putDataSourceInCache(dSource);
    return dSource;
  }
  
  /**
   * Loads the data source with the given batch uid from the database, bypassing the cache.
   */
  private BbDataSource loadDataSourceByBatchUidQuery(String batchUid) throws PersistenceException
  {
    // Queries by the BatchUid column directly; a null result means no row matched, and the caller
    // turns that into KeyNotFoundException.
    SimpleSelectQuery query = new SimpleSelectQuery(DataSourceDbMap.MAP);
    query.addWhere("BatchUid", batchUid);
    query.run();
    return (BbDataSource)query.getResult();
  }

 /*
  * (non-Javadoc)
  * @see blackboard.platform.datasource.DataSourceManager#loadOrCreateDataSourceForBatchUid(java.lang.String)
  */ 
  public Id loadOrCreateDataSourceForBatchUid(String batchUid)throws PersistenceException
  {
    if  (StringUtil.isEmpty(batchUid))
    {
      throw new IllegalArgumentException("dataSourceBatchUid can not be null or empty");
    }
  
    Id dataSourceId = null;
    try
    {
      // Only a KeyNotFoundException leads to creation; other persistence failures from the lookup
      // propagate unchanged.
      dataSourceId = loadDataSourceByBatchUid(batchUid).getId();
    
    }
    catch(KeyNotFoundException knf)
    {
      try
      {
        // Creates the source with an empty description; the unchecked PersistenceRuntimeException
        // from creation is rewrapped as the checked PersistenceException.
        dataSourceId = createDataSource(batchUid, "");
      }
      catch(PersistenceRuntimeException e)
      {
        throw new PersistenceException("Error creating DataSource.", e);
      }
    }
  
    return dataSourceId;
  }
  
  /*
   * (non-Javadoc)
   * @see blackboard.platform.datasource.DataSourceManager#loadById(blackboard.persist.Id)
   */
  public BbDataSource loadById(Id dataSourceId)throws KeyNotFoundException, PersistenceException
  {
    BbDataSource dataSource = null;
    
    try
    {
      // The cache is keyed by the id's external string. A null id throws inside this try block and
      // therefore surfaces as a PersistenceException.
      dataSource = DataSourceCache.getInstance().getDataSourceById(dataSourceId.getExternalString());
      if(null != dataSource)
      {
        return dataSource;
      }
    }
    catch(Exception e)
    {
      throw new PersistenceException("Error retrieving DataSource from Cache.", e);
    }
    
    // On a cache miss the DAO loads the source, and the result is put into the cache before it is
    // returned.
    dataSource = _dao.loadById(dataSourceId);
 
    // Here is is assumed that caching a new data source not in the cache does nothing bad.
    DataSourceCache.getInstance().putDataSourceInCache(dataSource);

    return dataSource;
  }
}
