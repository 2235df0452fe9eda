package com.bridelin.common.api;

/**
 * Interface for Amazon S3 cloud storage configurations
 *
 */
public interface AwsCloudStorageConfig extends CloudStorageConfig {

	/**
	 * Returns the cloud storage location access id or null if no access id exists
	 * @return String The access id
	 */
	String getAccessId();

	/**
	 * Returns the cloud storage location secret key or null if no secret key exists
	 * @return String The secret key
	 */
	String getSecretKey();

	/**
	 * Returns the cloud storage location bucket name
	 * @return String The bucket name
	 */
	String getBucketName();

	/**
	 * Returns endpoint used to access the cloud storage location, or null if no endpoint exists
	 * @return String Endpoint
	 */
	String getEndpoint();

}
