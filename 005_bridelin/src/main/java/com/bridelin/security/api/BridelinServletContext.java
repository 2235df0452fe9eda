package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Bridelin context of one servlet request/response: the authenticated user plus the
 * request, the response and the virtual server the request addresses.
 */
public interface BridelinServletContext
	extends Context
{
	public HttpServletRequest getHttpServletRequest();

	public HttpServletResponse getHttpServletResponse();

	public VirtualServer getVirtualServer();

	public boolean canUnlock(FileSystemEntry p_entry) throws BridelinException;

	public boolean areConditionsValid(FileSystemEntry p_entry) throws StorageServerException, InvalidRequestException;

	/**
	 * Whether authentication failed on this context, so a caller can answer with an
	 * authentication failure (e.g. 401).
	 */
	public boolean getAuthFailed();

	public void setAuthFailed(boolean p_authFailed);

	public AuthenticationException getAuthenticationException();

	public String getSessionID();

	public String getBaseResourceURL();
}
