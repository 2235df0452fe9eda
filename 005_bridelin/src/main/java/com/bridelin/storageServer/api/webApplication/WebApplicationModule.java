package com.bridelin.storageServer.api.webApplication;

import com.bridelin.common.api.BridelinException;

/**
 * There may be multiple instances of this class
 * but there should never be multiple instances of this
 * class with the same ID.
 *
 *
 */
public interface WebApplicationModule
{
	/**
	 * Implementations decide how an entry's name is written into a URL.
	 */
	public String getEntryNameForURL(com.bridelin.storageServer.api.FileSystemEntry p_fse);
	public String getURLWithTicketForEntry(com.bridelin.storageServer.api.FileSystemEntry p_fse, String p_ticket);
	public String getAbsoluteURLWithTicketForEntry(
		com.bridelin.storageServer.api.FileSystemEntry p_fse,
		String p_ticket,
		javax.servlet.http.HttpServletRequest p_req,
		String p_servletPath);

	/**
	 * This reverses the ticket URLs produced by getURLWithTicketForEntry, resolving the URI back
	 * to its entry within the given context.
	 */
	com.bridelin.storageServer.api.FileSystemEntry getEntryFromURLWithTicket(
		String p_uri, com.bridelin.security.api.Context p_context)
		throws BridelinException;

	/**
	 * Returns the name
	 */
	public String getName();

	/**
	 * Ids come from the xy_web_application_modules sequence. The in-memory fallback module uses
	 * -1.
	 */
	public int getId();

	/**
	 * When true, users must log in to this application. When false, anonymous access is allowed.
	 */
	public boolean getProtected();
	public void setProtected(boolean p_protected, com.bridelin.security.api.Context p_context)
		throws com.bridelin.common.api.BridelinException;

	/**
	 * Returns the class name for the PrincipalManager impl
	 *
	 * @return the class name for the manager
	 */
	public String getPrincipalManager();


	public void setPrincipalManager(String p_implClass, com.bridelin.security.api.Context p_context)
		throws com.bridelin.common.api.BridelinException;

	/**
	 * Returns the class name for the HttpSessionLifecycleImpl impl
	 *
	 * @return the class name for the lifecycle
	 */
	public String getSessionManager();


	public void setSessionManager(String p_implClass, com.bridelin.security.api.Context p_context)
		throws com.bridelin.common.api.BridelinException;

	/**
	 * Initializes any user settings for the user account that are instance specific
	 *
	 * @param p_forced if true, the initialization will be forced
	 */
	public void initializeUserAccount(
		com.bridelin.security.api.UserBase p_user,
		com.bridelin.common.api.VirtualServer p_virtualServer,
		boolean p_forced)
			throws com.bridelin.common.api.BridelinException;

	/**
	 * Returns true if the users account needs to be initialized.
	 * This may be a very expensive operation.
	 *
	 * @param p_context A context to use.
	 * @return boolean denoting if a given account has already been initialized.
	 */
	public boolean needsAccountInitialization(
		com.bridelin.security.api.UserBase p_user,
		com.bridelin.security.api.Context p_context)
		throws com.bridelin.common.api.BridelinException;

	/**
	 * The in and out prefixes are the path prefixes this module uses for its WebDAV and principal
	 * servlets.
	 */
	public String getWebdavServletInPrefix();
	public String getWebdavServletOutPrefix();

	public String getPrincipalServletInPrefix();
	public String getPrincipalServletOutPrefix();


	/**
	 * This is designed to mark some user attribute (for the given user) showing that the
	 * account was initialized.
	 *
	 * @param p_user The user to mark
	 */
	public void markUserAccountInitialized(com.bridelin.security.api.UserBase p_user, com.bridelin.security.api.Context p_context)
		throws com.bridelin.common.api.BridelinException;

}
