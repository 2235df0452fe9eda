package blackboard.platform.datasource;

import blackboard.data.ValidationException;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.Map;

/**
 * Lookups by batch uid go through the cache first; only creation, removal and misses reach the
 * database.
 */
public interface DataSourceManager
{
  
  /**
   * Default source to use if no source is approriate.
   */
  public static final String DEFAULT_SOURCE = "SYSTEM";

  /**
   * Key under which getDataSourceData returns the batch uid.
   */
  public static final String DATA_SOURCE_BATCH_UID = "batchUid";
  /**
   * Key under which getDataSourceData returns the description, which may be null or empty.
   */
  public static final String DATA_SOURCE_DESCRIPTION = "description";
  

	/**
	 * Create an Data Source with Batch Uid
	 * 
	 * @param dataSourceBatchUid
	 *              The name of the dataSource in BatchUid.
	 * @param description
	 *              Description about the dataSource
	 * @return Id of the created dataSource if creation is successful
	 * @throws ValidationException
	 * @throws PersistenceException
	 */
  Id createDataSource(String dataSourceBatchUid, String description)throws ValidationException, PersistenceException;
  
  
  /**
   * Remove Datasource
   * @param dataSourceId
   * @throws PersistenceException
   */
  void removeDataSource(Id dataSourceId)throws PersistenceException;
  
  
  /**
   * Retrive Datasource as a map
   * @param dataSourceId
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  Map<String, String> getDataSourceData(Id dataSourceId)throws KeyNotFoundException, PersistenceException;
  
  
  /**
   * Find DataSource give a data source batch Uid
   * @param dataSourceBatchUid
   * @return
   * @throws PersistenceException
   */
  boolean isExistingDataSource(String dataSourceBatchUid)throws PersistenceException;
  
  
  /**
   * Find DataSource give a data source batch Uid
   * @param dataSourceBatchUid
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  Id getDataSourceId(String dataSourceBatchUid)throws KeyNotFoundException, PersistenceException;
  
  /**
   * Create or get existing data source id for Data Source Batch Uid
   * @param dsBatchUid
   * @return
   */
 public Id loadOrCreateDataSourceForBatchUid(String dsBatchUid)throws ValidationException, PersistenceException;
 
 /**
  * Retrieve a DataSource object given its Id
  * @param dataSourceId
  * @return
  * @throws KeyNotFoundException
  * @throws PersistenceException
  */
 BbDataSource loadById(Id dataSourceId)throws KeyNotFoundException, PersistenceException;

}
