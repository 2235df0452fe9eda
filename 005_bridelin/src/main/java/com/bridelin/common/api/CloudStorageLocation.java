package com.bridelin.common.api;

import com.bridelin.common.AwsCloudStorageConfigImpl;
import com.bridelin.common.BaseCloudStorageConfigImpl;
import com.bridelin.common.CloudStorageLocationImpl;
import com.bridelin.common.InternalException;
import com.bridelin.security.api.Context;

/**
 * Represents a Cloud Storage location.
 *
 */
public abstract class CloudStorageLocation extends StorageLocation {
	//
	// STATIC METHODS
	//

	/**
	 * Creates a cloud storage location
	 *
	 * @param p_cloudStorageLocationConfig Configuration parameters for cloud storage location; must extend BaseCloudStorageConfigImpl
	 * @param p_context caller's context
	 *
	 *
	 * @return CloudStorageLocation Created cloud storage location
	 * @exception BridelinException
	 */
	public static CloudStorageLocation create(CloudStorageConfig p_cloudStorageLocationConfig, Context p_context)  throws BridelinException {
		// A null config also fails this check, but the message then calls getClass on null and a
		// NullPointerException is thrown instead.
		if (! (p_cloudStorageLocationConfig instanceof BaseCloudStorageConfigImpl)) {
			throw new InternalException("Parameters must extend BaseCloudStorageConfigImpl. Received class: " + p_cloudStorageLocationConfig.getClass().getName());
		}
		// The cast is safe only because of the instanceof check above; other CloudStorageConfig
		// implementations are rejected rather than converted.
		return CloudStorageLocationImpl.createNew((BaseCloudStorageConfigImpl)p_cloudStorageLocationConfig, p_context);
	}

	/**
	 * Returns a list of all CloudStorageLocations in the system
	 *
	 * @param p_context calling users context
	 *
	 * @return All cloud storage locations in the system
	 * @exception BridelinException
	 */
	public static CloudStorageLocation[] getAllCloudStorageLocations(Context p_context) throws BridelinException {
		return CloudStorageLocationImpl.getAllCloudLocations(p_context);
	}


	/**
	 * Finds cached CloudStorageLocation based on its ID
	 *
	 * @param p_locationID CloudStorageLocation ID number
	 * @return CloudStorageLocation object
	 * @exception BridelinException
	 */
	public static CloudStorageLocation find(int p_locationID) throws BridelinException {
		// Looks the location up by numeric id only; no context is passed, so no per-caller check
		// happens here.
		return CloudStorageLocationImpl.findLocation(p_locationID);
	}

	/**
	 * Creates an aws specific configuration object for use with the create() method above
	 * and does basic validation of the passed parms. An
	 * exception is thrown if invalid parms exist
	 *
	 * @param p_writeCacheSize Size, in MB, of the write cache
	 * @param p_accessID The access id
	 * @param p_secretkey The secret key
	 * @param p_bucketName The bucket name
	 * @param p_endpoint The endpoint to use
	 * @param p_relativePath The relative path to where this cloud storage location starts relative to its root
	 *
	 * @return AwsCloudStorageConfig Configuration Object
	 *
	 * @exception BridelinException
	 */
	public static AwsCloudStorageConfig createAwsCloudStorageConfig(long p_writeCacheSize,
			String p_accessID, String p_secretkey, String p_bucketName, String p_endpoint, String p_relativePath) throws BridelinException {
		String l_httpPrefix = "http://";
		String l_httpsPrefix = "https://";
		if (p_endpoint != null && ! p_endpoint.startsWith(l_httpPrefix) && ! p_endpoint.startsWith(l_httpsPrefix)) {
			throw new InternalException("If the enpoint is specified then it must have prefix [" + l_httpPrefix + "] or [" + l_httpsPrefix + "]");
		}

		// Only the endpoint is validated here; the write cache size, credentials, bucket name and
		// relative path are passed through as given.
		return new AwsCloudStorageConfigImpl(p_writeCacheSize, p_accessID, p_secretkey, p_bucketName, p_endpoint, p_relativePath);
	}

	//
	// ABSTRACT METHODS
	//

	/**
	 * Returns a cloudStorageConfig object that is current for this CloudStorageLocation.
	 * Any modifications made to the returned object will not affect this CloudStorageLocation.
	 *
	 * @return CloudStorageConfig with the current settings of this CloudStorageLocation
	 * @exception BridelinException
	 */
	public abstract CloudStorageConfig getCopyOfConfig() throws BridelinException ;

	/**
	 * Modifies the settings for this storage location. If the system is not in a valid state after
	 * modifying this Cloud Storage location then modify() will throw an exception prior to
	 * performing any actual database updates.
	 *
	 * @param p_config Config with new settings - valid settings must correspond to the location type
	 * @param p_context caller's context (must be non-null)
	 * @exception BridelinException
	 */
	public abstract void modify(CloudStorageConfig p_config, Context p_context) throws BridelinException ;


	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/CloudStorageLocation.java#7 $");
	}

}
