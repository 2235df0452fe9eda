package com.bridelin.common.api;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * Thrown when an external storage location is not accessible (not mounted properly).
 */
public class ExternalStorageNotMountedException extends StorageServerException
{
	/**
	 * The id and the path go into the message and also stay readable through the getters.
	 */
	public ExternalStorageNotMountedException(int p_storageId, String p_storagePath, Context p_context)
	{
		// The quotes in the message show when the path is empty or has spaces at either end.
		super("External storage is not mounted properly. External storage id: '" + p_storageId
			+ "'; External storage path: '" + p_storagePath + "'", p_context);
		m_storageId = p_storageId;
		m_storagePath = p_storagePath;
	}

	public int getStorageId()
	{
		return m_storageId;
	}

	public String getStoragePath()
	{
		return m_storagePath;
	}

	private final int m_storageId;
	private final String m_storagePath;
}
