package com.bridelin.common.api;

/**
 * Base interface that all cloud storage configuration classes must implement. Cloud storage configuration classes
 * are used for cloud storage CRUD operations .
 *
 */
public interface CloudStorageConfig {
	/**
	 * Returns the relative path of the cloud storage location
	 * @return String the relative path
	 */
	String getRelativePath();



	/**
	 * Returns the size of the cloud storage location write cache
	 * @return long The size of the write cache (in Megabytes)
	 * @exception BridelinException The wfs exception
	 */
	long getWriteCacheSize() throws BridelinException;

}
