package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;
import com.bridelin.workflow.api.security.WorkflowSecurityManager;

import java.util.Hashtable;
import java.util.Properties;

/*
 * Context.java
 */

/**	Context is an interface which specifies that implementing classes have a Context. This interface is
*	an abstraction from a security point of view of other concepts related to user requests, such as a user session, http request or http response.
*
*	A context holds the current user, its properties, the security managers in use, the
*	transactional data and the configuration data, and carries out transactions.
*
* 	Unlike <code>HTTPContext</code>, in order to construct this <code>Context</code> using {@link ContextFactory}, you do not have to specify a
* 	<code>HttpServletRequest</code> and <code>HttpServletResponse</code> as arguments
*/

public interface Context
	extends FileSystemSecurityManager6
{

	/**
	 * Returns the properties this context was created with.
	 */
	public Properties getProperties();

	/**	returns the current user associated with this context */
	public UserBase getContextUser();

	/**	returns the {@link FileSystemSecurityManager6} associated with this context.
	*/
	public FileSystemSecurityManager6 getContextFileSystemSecurityManager6();

	/**
	 * Replaces the file system security manager that getContextFileSystemSecurityManager6 returns.
	 */
	public void setFileSystemSecurityManager6(FileSystemSecurityManager6 p_fssm);

	/**	sets the {@link WorkflowSecurityManager} associated with this context.
	*/
	public void setWorkflowSecurityManager(WorkflowSecurityManager p_wfsm);

	/**	returns the {@link WorkflowSecurityManager} associated with this context.
	*/
	public WorkflowSecurityManager getContextWorkflowSecurityManager();


	/**	verifies the conditions for the given file system entry. */
	public boolean verifyConditions(FileSystemEntry p_fse) throws BridelinException;

	/**	returns the transaction data for this Context.
	*/
	public Hashtable getTransactionalData();

	/**	Checks to see if the Context's current transaction has been aborted. */
	public boolean isTransactionAborted();

	/**	Commits the Context's transaction.
	*/
	public void commitContext() throws BridelinException;

	/**	Rolls back the Context's current transaction.
	*/
	public void rollbackContext() throws BridelinException;

	/**	Marks the coming rollback as intended, so it is not reported as a dirty rollback.
	*/
	public void intentionallyRollingBackChanges();


	/**	Sets the configuration data used to configure the Context. See the {@link ContextConfigData} interface for more details.
	*/
	public void setContextConfigData(ContextConfigData p_data);

	/** Returns the {@link ContextConfigData} used to configure this Context's configurable parameters.
	*/
	public ContextConfigData getContextConfigData();


	/**
	 * Reports whether this context holds uncommitted changes. The meaning comes from the
	 * implementing class.
	 */
	public boolean isDirty();



}
