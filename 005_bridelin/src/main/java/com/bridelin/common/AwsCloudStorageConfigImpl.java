package com.bridelin.common;

import com.bridelin.common.api.AwsCloudStorageConfig;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.cloudStorage.AwsStorageProvider;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * AWS-Specific Cloud Storage config
 *
 */
public class AwsCloudStorageConfigImpl extends BaseCloudStorageConfigImpl implements AwsCloudStorageConfig 
{
	private static final String PARAM_AWS_ACCESS_ID = "XY_AWS_ACCESS_ID";
	private static final String PARAM_AWS_SECRETKEY = "XY_AWS_SECRETKEY";
	private static final String PARAMETER_BUCKET_NAME = "XY_BUCKET_NAME";
	private static final String PARAMETER_ENDPOINT = "XY_ENDPOINT";
	private static final String PARAMETER_RELATIVE_PATH = "XY_RELATIVE_PATH";

	/**
	 * Constructor for AWS-specific configs
	 * 
	 * @param p_writeCacheSize The maximum size of the write cache
	 * @param p_accessID AWS access ID
	 * @param p_secretkey AWS secret key
	 * @param p_bucketName AWS bucket name for the storage to be used
	 * @param p_endpoint AWS Endpoint
	 * @param p_relativePath relate storage path for this EDM appserver instance
	 * @throws InternalException if the write cache size is below the minimal AWS part size
	 */
	public AwsCloudStorageConfigImpl(long p_writeCacheSize, String p_accessID, String p_secretkey, String p_bucketName, String p_endpoint, String p_relativePath) throws InternalException
	{
		super(AwsStorageProvider.class.getName(), p_writeCacheSize);

		// 5242880 bytes is 5 * 1024 * 1024, i.e. 5 MB; the check runs after super(), so nothing is
		// stored from the remaining arguments when it fails.
		if (p_writeCacheSize < 5242880L)
			throw new InternalException("The write cache size value must be bigger than minimal part size allowed by AWS which is 5242880. Received value " + p_writeCacheSize + ".");

		addProviderSpecificParameter(PARAM_AWS_ACCESS_ID, p_accessID);
		addProviderSpecificParameter(PARAM_AWS_SECRETKEY, p_secretkey);
		addProviderSpecificParameter(PARAMETER_BUCKET_NAME, p_bucketName);
		addProviderSpecificParameter(PARAMETER_ENDPOINT, p_endpoint);
		// A blank relative path is not stored, so getRelativePath then returns null.
		if (StringUtils.isNotBlank(p_relativePath))
		{
			addProviderSpecificParameter(PARAMETER_RELATIVE_PATH, p_relativePath);
		}
	}
	
	public AwsCloudStorageConfigImpl()
	{
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAccessId()
	{
		return getParameterValue(PARAM_AWS_ACCESS_ID);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSecretKey()
	{
		return getParameterValue(PARAM_AWS_SECRETKEY);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getBucketName()
	{
		return getParameterValue(PARAMETER_BUCKET_NAME);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getEndpoint()
	{
		return getParameterValue(PARAMETER_ENDPOINT);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * null value by default, "" empty string will be turned to null value
	 */
	@Override
	public String getRelativePath()
	{
		String l_relativePath = getParameterValue(PARAMETER_RELATIVE_PATH);
		// Blank or absent values both come back as null, so callers only need a null check.
		return StringUtils.isBlank(l_relativePath)?null:l_relativePath;
	}

	@Override
	protected Set<String> getModifiableParamKeys()
	{
		// A fresh set on every call, so callers may change it without affecting this object.
		Set<String> l_modifiableParams = new HashSet<String>();
		l_modifiableParams.add(PARAM_AWS_ACCESS_ID);
		l_modifiableParams.add(PARAM_AWS_SECRETKEY);
		l_modifiableParams.add(PARAMETER_ENDPOINT);
		l_modifiableParams.add(PARAMETER_BUCKET_NAME);
		l_modifiableParams.add(PARAMETER_RELATIVE_PATH);
		return l_modifiableParams;
	}
	
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/AwsCloudStorageConfigImpl.java#4 $");
	}

	
}
