package com.bridelin.security.api;

import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * The context of one WebDAV (HTTP) request: the resource it addresses, its condition
 * headers and the servlet prefixes of the WebDAV URLs.
 */
public interface HTTPContext
	extends BridelinServletContext
{
	public String getRequestedResourceName();

	public FileSystemEntry getRequestedResource() throws StorageServerException;

	public String checkHTTPConditionHeaders() throws StorageServerException;

	public FileSystemEntry getEntryFromRelativeUrl(String p_fullUrl) throws InvalidRequestException, StorageServerException;

	public void removeLockFromRequest(String p_lockToken);

	/**
	 * Two prefixes are kept, one for incoming URLs and one for outgoing URLs. They need not be
	 * equal.
	 */
	public String getWebdavServletInPrefix();

	public String getWebdavServletOutPrefix();
}
