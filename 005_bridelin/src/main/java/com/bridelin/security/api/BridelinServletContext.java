package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;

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

	/**
	 * Whether the user holds the ability to classify files on the virtual server; false when the
	 * virtual server has no such ability, i.e. classification is not enabled there.
	 */
	public default boolean canUseClassification(UserBase p_user, VirtualServer p_virtualServer) throws BridelinException
	{
		// Null when the virtual server has no classify ability. This context is also passed to the
		// lookup.
		Ability l_ability = RolesManager.findAbility(ClassificationManager.ABILITY_TO_CLASSIFY_FILES_NAME, p_virtualServer, this);
		// The null check comes first, so hasAbility never gets a null ability. The ability comes
		// from p_virtualServer, not from getVirtualServer().
		return (l_ability != null) && hasAbility(p_user, l_ability, this);
	}
}
