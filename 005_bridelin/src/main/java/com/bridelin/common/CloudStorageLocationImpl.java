/*
 * Manages cloud storage locations (type 2), each stored as a storage-location row plus key/value
 * parameter rows, and keeps a lazily loaded static map of them keyed by location ID. Every read
 * goes through getStorageLocationsSafely, which hands out a copy of the static map or, when the
 * map is null (before the first load or after reload()), rebuilds it from the database. createNew
 * and modify both run validateStorageLocationParameters before writing anything. That check
 * rejects a parameter set identical to an existing location, a write cache above 300 MiB and an
 * unusable relative path, and it round-trips a test file through a freshly built provider.
 * Configuration and provider objects are instantiated by reflection from class names held in the
 * parameters.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CloudStorageConfig;
import com.bridelin.common.api.CloudStorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.sql.StorageLocationImplSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.cloudStorage.CloudStorageProvider;
import com.bridelin.util.XSSLog;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class CloudStorageLocationImpl extends CloudStorageLocation {
   public static final int CLOUD_STORAGE_LOCATION_TYPE = 2;

   private int m_locationID;
   private String m_cloudProviderFullName;
   /**
    * Configuration this location was built from; its runtime class is what getCopyOfConfig
    * instantiates again.
    */
   private BaseCloudStorageConfigImpl m_params;

   /**
    * Lazily filled cache of all cloud locations; null means "not loaded", so the next read goes to
    * the database. Only touched inside synchronized methods.
    */
   private static Map<Integer, CloudStorageLocation> m_storageLocations = null;

   private static final String m_className = "com.bridelin.common.CloudStorageLocationImpl";

   /**
    * 300 * 1024 * 1024 = 314,572,800 bytes, computed in int without overflow; the upper bound for
    * getWriteCacheSize().
    */
   private static final long MAX_MEMORY_CONSUMPTION = 300 * 1024 * 1024;

   static
   {
	 ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/CloudStorageLocationImpl.java#6 $");
   }

   public CloudStorageLocationImpl(int locationID, String cloudProviderFullName, BaseCloudStorageConfigImpl params)
   {
	  m_locationID = locationID;
	  m_cloudProviderFullName = cloudProviderFullName;
	  m_params = params;
   }

   /**
    * Returns null when no cloud location has this ID, since the lookup is a plain HashMap get.
    */
   public static CloudStorageLocation findLocation(int ID) throws InternalException
   {
	  Map<Integer, CloudStorageLocation> storageLocations = getStorageLocationsSafely();
	  return storageLocations.get(ID);
   }

   /**
    * Validation runs before the sequence value is taken and before any row is written, so rejected
    * input leaves the database untouched.
    */
   public static CloudStorageLocation createNew(BaseCloudStorageConfigImpl params, Context context) throws InternalException, AdminInputException, StorageServerException
   {
	  validateStorageLocationParameters(params, context);
	  JDBCConnection dbcon = ((ContextImpl)context ).getBaseDBConnection();
	  int storageID = SequenceGenerator.getNextval("xy_storage_locations");
	  StorageLocationImplSql sql = (StorageLocationImplSql)dbcon.sqlClassLookup(m_className);
	  // The location row carries only the type; every setting lives in the parameter rows inserted
	  // below.
	  sql.create(dbcon, storageID, null, null, CLOUD_STORAGE_LOCATION_TYPE);
	  Map<String, String> params2store = params.getCopyOfParameters();
	  for(Map.Entry<String, String> l_entry : params2store.entrySet())
	  {
		 sql.createParameter(dbcon, storageID, l_entry.getKey(), l_entry.getValue());
	  }

	  CloudStorageLocation l_location = new CloudStorageLocationImpl(storageID, params.getProviderClassFullName(), params );

	  // Adds the new location to the static map only if that map is already loaded; otherwise the
	  // next load reads it from the database.
	  addNewLocationInternal(storageID, l_location);

	  //invalidate cloud storage location cache
	  CacheMaster.setReloadCloudStorageLocations(context);
	  return l_location;
   }

   @Override
   public void modify(CloudStorageConfig config, Context context) throws InternalException, AdminInputException, StorageServerException
   {
	  // Only the base config class exposes the parameter map and the modifiable-key set needed
	  // below.
	  if ( !(config instanceof BaseCloudStorageConfigImpl) )
	  {
		 throw new InternalException("Configuration object is not an instance of the base class " + BaseCloudStorageConfigImpl.class.getName());
	  }

	  BaseCloudStorageConfigImpl newConfig = (BaseCloudStorageConfigImpl)config;

	  Map<String, String> currentParams = m_params.getCopyOfParameters();
	  Map<String, String> newParams = newConfig.getCopyOfParameters();
	  Set<String> modifiableParamKeys = newConfig.getModifiableParamKeys();
	  // Keys from both maps are checked, so adding or removing a parameter counts as a change; for
	  // example, a key present only in the new map compares null with its value.
	  Set<String> allParameterKeys = new HashSet<>();
	  allParameterKeys.addAll(newParams.keySet());
	  allParameterKeys.addAll(currentParams.keySet());
	  for ( String key : allParameterKeys )
	  {
		 // StringUtils.equals treats two nulls as equal, so a key absent from both maps never
		 // triggers the error.
		 if ( !StringUtils.equals(currentParams.get(key), newParams.get(key) )
				 && ! modifiableParamKeys.contains(key))
		 {
			throw new AdminInputException("CloudStorageLocationImpl:102",
					"Attempt to modify non-modifiable parameter " + key + " Orig value: " + currentParams.get(key) + ", new value: " + newParams.get(key), context );
		 }
	  }

	  // The non-modifiable check comes first so that an illegal change is reported as such, not as
	  // a validation failure.
	  validateStorageLocationParameters(newConfig, context);

	  JDBCConnection dbcon = ((ContextImpl)context ).getBaseDBConnection();

	  StorageLocationImplSql sql = (StorageLocationImplSql)dbcon.sqlClassLookup(m_className);
	  // Parameters are replaced wholesale, deleting all old rows and then inserting the new set;
	  // m_params of this instance is not changed here.
	  sql.deleteAllStorageLocationParameters(dbcon, m_locationID);

	  for(Map.Entry<String, String> l_entry : newParams.entrySet())
		{
		 sql.createParameter(dbcon, m_locationID, l_entry.getKey(), l_entry.getValue());
		}

	  //invalidate cloud storage location cache
	  CacheMaster.setReloadCloudStorageLocations(context);
   }

   /**
    * Element order follows HashMap iteration and is unspecified; the array is built from a copy of
    * the cached map.
    */
   public static CloudStorageLocation[] getAllCloudLocations(Context context) throws InternalException
   {
	  Map<Integer, CloudStorageLocation> storageLocations = getStorageLocationsSafely();
	  CloudStorageLocation[] locationArray = new CloudStorageLocation[storageLocations.size()];
	  return storageLocations.values().toArray(locationArray);
   }


   /**
    * Only drops the cache; the database is read lazily on the next lookup.
    */
   public static synchronized void reload()
   {
	  m_storageLocations = null;
   }

   /**
    * Builds and initializes a new provider on every call from the stored class name and
    * configuration.
    */
   public CloudStorageProvider createCloudProvider() throws InternalException
   {
	  return createNewProviderInternal(m_cloudProviderFullName, m_params);
   }

   @Override
   public CloudStorageConfig getCopyOfConfig() throws BridelinException
   {
	  BaseCloudStorageConfigImpl config = null;
	  try
	  {
		 // Requires the config class to have an accessible no-argument constructor; the new object
		 // is filled from getCopyOfParameters rather than sharing m_params.
		 config = (BaseCloudStorageConfigImpl)m_params.getClass().newInstance();
	  }
	  catch ( InstantiationException | IllegalAccessException l_e )
	  {
		 throw new InternalException("Creation of parameter class " + m_params.getClass().getName() + " failed." , l_e);
	  }
	  config.initialize(m_params.getCopyOfParameters());
	  return config;
   }

   @Override
   public int getId()
   {
	  return m_locationID;
   }

   /**
    * Every step builds on the previous one: duplicate check, provider construction, size limit,
    * path check, then a live write test.
    */
   private static void validateStorageLocationParameters(BaseCloudStorageConfigImpl newLocationParameters, Context context) throws InternalException, AdminInputException
   {
	  Map<Integer, CloudStorageLocation> locations = getStorageLocationsSafely();
	  for ( CloudStorageLocation location : locations.values() )
	  {
		 try
		 {
			// Duplicates are detected by Map.equals on the full parameter maps, so any differing
			// key or value makes the sets distinct.
			if ( ((BaseCloudStorageConfigImpl)location.getCopyOfConfig() ).getCopyOfParameters().equals(newLocationParameters.getCopyOfParameters() ) )
			{
			   throw new AdminInputException("CloudStorageLocationImpl:100",
					   "Cannot create cloud location with the exact same parameters as an existing one."
							   + " Cloud location ID " + location.getId() + " has exactly the same parameters.",
					   context);
			}
		 }
		 catch ( BridelinException l_e )
		 {
			throw new InternalException(l_e );
		 }
	  }

	 // Construction fails with InternalException if the provider class name is empty or the class
	 // cannot be instantiated or initialized.
	 CloudStorageProvider provider = createNewProviderInternal(newLocationParameters.getProviderClassFullName(), newLocationParameters);

	 if ( newLocationParameters.getWriteCacheSize() > MAX_MEMORY_CONSUMPTION )
	 {
		throw new AdminInputException("CloudStorageLocationImpl:192", "The configured memory consumption "
				+ newLocationParameters.getWriteCacheSize() + " bytes for provider [" + provider
				.getClass()
				.getName() + "] exceeds maximum allowed part size " + MAX_MEMORY_CONSUMPTION + " bytes.", context);
	 }

	 String l_relativePath = newLocationParameters.getRelativePath();
	 // A null relative path skips this check; an empty string is still passed to the provider.
	 if ( l_relativePath != null && !provider.directoryExistsAndHasValidName(l_relativePath))
	 {
		throw new AdminInputException("CloudStorageLocationImpl:191", "The relative path \"" + l_relativePath + "\" doesn't exist in container or contains invalid characters.",
				context);
	 }
	 
	 // A leftover file with this name is deleted first, so the upload does not collide with an
	 // earlier run.
	 String testFileName = "CloudStorageLocation_test_file";
	 try
	 {
		// test if the config is valid and provider initates connection properly
		if(provider.fileExists(testFileName))
		{
			provider.deleteFile(testFileName);
		}
		
		//test if provider can write/delete a file
		provider.uploadFile(testFileName, testFileName.getBytes(StandardCharsets.UTF_8));															
		provider.deleteFile(testFileName);
	 }
	 catch ( Exception e )
	 {
		// The full exception is logged only under admin tracing; the thrown error carries just its
		// message.
		if(XSSLog.m_bAdminTrace)
		{
			XSSLog.logException(35, "CloudStorageLocationImpl:112", e );
		}
		throw new AdminInputException("CloudStorageLocationImpl:114",
			"Test file upload to specified cloud location failed with message " + e.getMessage() + ". Turn on Admin tracing for detailed error code.",
			   context);
	 }

   }

   /**
    * Builds a fresh map from the database; a single row without a configuration class aborts the
    * whole load.
    */
   private static Map<Integer, CloudStorageLocation> loadStorageLocations() throws InternalException
   {
	  JDBCConnection dbcon = null;
	  JDBCResultSetWrapper rsetLocations = null;

	  // put loaded locations in map
	  Map<Integer, CloudStorageLocation> locations = new HashMap<>();

	  try
	  {
		 dbcon = JDBCConnectionPool.borrowBaseConnection();

		  // load the database records
		 StorageLocationImplSql sql = (StorageLocationImplSql)dbcon.sqlClassLookup(m_className);
		 // Selects only rows of the cloud type, so database locations are never loaded here.
		 rsetLocations = sql.loadStorageLocations(dbcon, CLOUD_STORAGE_LOCATION_TYPE);

		 while (rsetLocations.next())
		 {
			int l_storageLocationId = rsetLocations.getInt(1);

			Map<String, String> l_storageLocationParameters = sql.getStorageLocationParameters(dbcon, l_storageLocationId);
			// Both class names come from the location's own parameter rows; the provider name is
			// not checked here but only when a provider is built.
			String l_configClassName = l_storageLocationParameters.get("XY_GLOBAL_CONFIGURATION_CLASS");
			String l_providerClassName = l_storageLocationParameters.get("XY_GLOBAL_PROVIDER_CLASS");

			BaseCloudStorageConfigImpl l_cloudStorageConfig = null;
			// An empty or missing configuration class name falls through to the exception below.
			if ( StringUtils.isNotEmpty(l_configClassName) )
			{
			   //create a new instance of the class
			   try
			   {
				  Class<?> l_class = Class.forName(l_configClassName);
				  l_cloudStorageConfig = (BaseCloudStorageConfigImpl)l_class.newInstance();
			   }
			   catch ( ClassNotFoundException | InstantiationException | IllegalAccessException l_ex )
			   {
				  throw new InternalException("CloudStorageLocationImpl:162 Can't instantiate the cloud storage config class " + l_configClassName, l_ex);
			   }

			   // sets the parameters
			   l_cloudStorageConfig.initialize(l_storageLocationParameters);

			   // cache the location
			   CloudStorageLocation l_cloudStorageLocation = new CloudStorageLocationImpl(l_storageLocationId, l_providerClassName, l_cloudStorageConfig);
			   locations.put(l_storageLocationId, l_cloudStorageLocation);
			}
			else
			{
			   throw new InternalException("CloudStorageLocationImpl:166 CloudStorageConfig class name parameter can't be null.");
			}
		 }
	  }
	  finally
	  {
		 // release resources in all cases
		 if (rsetLocations != null)
		 {
			// The result set is closed before the connection goes back to the pool, on success and
			// on exception alike.
			rsetLocations.close();
		 }
		 if (dbcon != null)
		 {
			JDBCConnectionPool.returnConnection(dbcon);
		 }
	  }
	  return locations;
   }

   /**
	* Creates new provider class instance and sets the configuration.
	*
	* @throws InternalException
	*/
   private static CloudStorageProvider createNewProviderInternal(String providerClassName, BaseCloudStorageConfigImpl cloudStorageConfig) throws InternalException
   {
	  // An empty or null provider class name is rejected before any reflection happens.
	  if ( StringUtils.isNotEmpty(providerClassName) )
	  {
		 //create a new instance of the class
		 CloudStorageProvider cloudProvider;
		 try
		 {
			Class<?> l_class = Class.forName(providerClassName);
			cloudProvider = (CloudStorageProvider)l_class.newInstance();
		 }
		 catch ( ClassNotFoundException | InstantiationException | IllegalAccessException l_ex )
		 {
			throw new InternalException("CloudStorageLocationImpl:151 Can't instantiate the provider class " + providerClassName, l_ex);
		 }

		 // sets the parameters
		 try
		 {
			// Any exception from the provider's own initialization is wrapped, so callers see only
			// InternalException.
			cloudProvider.initializeProvider(cloudStorageConfig);
		 }
		 catch ( Exception l_ex )
		 {
			throw new InternalException("Initialization of provider class " + providerClassName + " with configuration class " + cloudStorageConfig
					.getClass()
					.getName() + " failed with message " + l_ex.getMessage(), l_ex);
		 }
		 return cloudProvider;
	  }
	  else
	  {
		 throw new InternalException("CloudStorageLocationImpl:147 CloudStorageConfig class name parameter can't be null.");
	  }
   }

   /**
	* Returns a thread safe map containing the cloud storage locations either directly from memory or after loading the data from the database.
	*
	* @return a map containing all cloud storage locations
	* @throws InternalException
	*/
   private static Map<Integer, CloudStorageLocation> getStorageLocationsSafely() throws InternalException
   {
	  // The null check and the load are not done under one lock; two threads may both load, and
	  // the map stored by the last reset is the one kept.
	  Map<Integer, CloudStorageLocation> esls = getStorageLocationsInternal();

	  // A freshly loaded map is returned to the caller as is, while the static field receives its
	  // own copy.
	  if (esls == null)
	  {
		 // get locations from DB if missing from cache
		 esls = loadStorageLocations();
		 resetStorageLocationsInternal(esls);
	  }

	  return esls;
   }

   /**
	* Returns a copy (thread-safe) of the internal map containing the cloud storage locations.
	*/
   private static synchronized Map<Integer, CloudStorageLocation> getStorageLocationsInternal()
   {
	  // Copying under the lock lets callers iterate the result without holding the class monitor.
	  if (m_storageLocations != null)
	  {
		 Map<Integer, CloudStorageLocation> esls = new HashMap<>();
		 esls.putAll(m_storageLocations);
		 return esls;
	  }
	  else
	  {
		 return null;
	  }
   }

   /**
	* Sets a copy (thread-safe) of the internal map containing the cloud storage locations.
	*/
   private static synchronized void resetStorageLocationsInternal(Map<Integer, CloudStorageLocation> p_loadedStorageLocations)
   {
	  // Stores a separate map, so later changes to the caller's map do not reach the cache.
	  m_storageLocations = new HashMap<>(p_loadedStorageLocations.size());
	  m_storageLocations.putAll(p_loadedStorageLocations);
   }

   /**
	* Puts a new cloud location with given ID in the local static map if the map already exists.
	*
	* @param locationId
	* @param location
	* @throws InternalException
	*/
   private static synchronized void addNewLocationInternal(int locationId, CloudStorageLocation location) throws InternalException
   {
	  // When the cache is unloaded nothing is added; the next load picks the location up from the
	  // database.
	  if ( m_storageLocations != null )
	  {
		 m_storageLocations.put(locationId, location);
	  }
   }


}
