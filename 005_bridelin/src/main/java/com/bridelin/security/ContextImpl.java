package com.bridelin.security;

import com.bridelin.common.ContextException;
import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.caches.CacheReloadFlagSet;
import com.bridelin.common.caches.CacheUpdateFlagSet;
import com.bridelin.common.caches.ContextCache;
import com.bridelin.common.caches.ContextCacheManager;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.dbConnect.BridelinHibernateSession;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.Lock;
import com.bridelin.fileSystem.TopLevelDirectory;
import com.bridelin.fileSystem.events.FileSystemEntryEventImpl;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrepareException;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.TransactionLimitExceededException;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.security.sql.ContextImplSql;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.storageServer.admin.taskmanager.ServerTaskAgent;
import com.bridelin.storageServer.admin.taskmanager.TaskAgentHolder;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.events.CustomEvent;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.events.UniqueEvent;
import com.bridelin.storageServer.properties.api.PropertyOwner;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;
import com.bridelin.storageServer.webApplication.ContextConfigDataHelper;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.util.XSSLogContextTrace;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.trackers.TopMemoryConsumersTracker;
import com.bridelin.util.trackers.TrackableMemoryConsumer;
import com.bridelin.workflow.Reactor;
import com.bridelin.workflow.api.security.WorkflowAdminSecurityManager;
import com.bridelin.workflow.api.security.WorkflowSecurityManager;
import com.bridelin.workflow.api.security.WorkflowStandardSecurityManager;
import com.bridelin.workflow.jetengine.WorkflowExecutor;
import com.bridelin.workflow.jetengine.instances.ContextHolderManager;
import com.bridelin.workflow.security.GlobalUserCacheManager;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.WeakHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Internal implementation of the interface com.bridelin.security.api.Context.<p>
 *
 * The context holds the DB connections, read cache and events of one
 * transaction; they are committed or rolled back when the transaction ends.
 */

public class ContextImpl extends Observable implements Context, FileSystemSecurityManager6, TrackableMemoryConsumer, TaskAgentHolder
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/ContextImpl.java#166 $");
	}

	/**
	 * Passed to observers after endTransaction: 0 means committed, 1 means rolled back.
	 */
	public static final Integer OBSERVERED_COMMIT = 0;
	public static final Integer OBSERVERED_ROLLBACK = 1;

	/**
	 * The context user that this context represents
	 */
	private UserBase m_user;
	/**
	 * Properties used to create this context
	 */
	private Properties m_prop;
	/**
	 * List of Exceptions that have signalled this Context to abort.  Usually
	 * empty unless we are in the middle of calling event handlers.
	 */
	private Stack<Exception> m_exceptions = new Stack<Exception>();
	/**
	 * Thread that is currently committing this context, used to skip re-entrant commits
	 */
	private Thread m_inCommit = null;

	/**
	 * Security manager to check permissions for filesystem actions on entries
	 */
	private FileSystemSecurityManager6 m_securityManager = getDefaultFileSystemSecurityManager();

	/**
	 * true if this is an admin context
	 */
	private boolean m_bAdmin = false;

	/**
	 * default implementation of the FileSystemSecurityManager
	 */
	private static FileSystemSecurityManager6 m_defaultSecurityManager;

	/**
	 * ContextImpl constructor method.
	 */
	public ContextImpl(UserBase p_user, Properties p_prop)
	{
		m_user = p_user;

		// A null Properties becomes an empty set, so m_prop is never null after construction.
		if (p_prop == null)
		{
			m_prop = new Properties();
		}
		else
		{
			m_prop = p_prop;
		}

		initializeLogicalOperation(getContextCreationLocation());
	}

	/**
	 * Method that returns the UserBase for the context
	 *
	 * @return UserBase for the Context
	 */
	public UserBase getContextUser()
	{
		return m_user;
	}

	/**
	 * Method to get the Properties associated with the current Context.
	 *
	 * @return Properties object for the context
	 */
	public Properties getProperties()
	{ return m_prop; }

	/**
	 * Method to set the UserBase associated with the current Context.  Used
	 * for setting the UserBase when the Context is retrieved from the
	 * ThreadLocal, as some of the parameters may be changing.
	 *
	 * @param p_user The new UserBase for the current Context
	 */
	public void setUser(UserBase p_user)
	{
		m_user = p_user;
		// Changing the user restarts the task agent, keeping its creation location and operation
		// type.
		initializeLogicalOperation(null);
	}
	/**
	 * Method to set the Properties associated with the current Context.  Used
	 * for setting the Properties when the Context is retrieved from the
	 * ThreadLocal, as some of the parameters may be changing.
	 *
	 * @param p_prop The new Properties for the current Context
	 */

	public void setProperties(Properties p_prop)
	{ m_prop = p_prop; }
	/**
	 * Operation type 0 means not set yet. A type that is already set is never overwritten.
	 */
	public void setOperationTypeIfNotSet(int p_typeCode)
	{
        startOperationIfNotStarted();
		if( m_taskAgent.getOperationType() == 0 )
		{
			m_taskAgent.setOperationType(p_typeCode);
		}
	}

	/**
	 * Method that returns the current WorkflowSecurityManager
	 * used to handle workflow thangs.  This can be called from within
	 * your WorkflowSecurityManager to get access to another
	 * WorkflowSecurityManger to which it has delegated tasks.
	 *
	 * @return WorkflowSecurityManager for the system
	 */
	public WorkflowSecurityManager getContextWorkflowSecurityManager()
	{
		try
		{
			// isAdminSecurityManager() goes through getContextFileSystemSecurityManager6(), so the
			// super-user upgrade may happen first. The workflow manager is then switched to match.
			if( isAdminSecurityManager() && !(m_wfSecurityManager instanceof WorkflowAdminSecurityManager))
			{
				setWorkflowSecurityManager(WorkflowAdminSecurityManager.getInstance());
			}
		}
		catch (BridelinException l_e)
		{
			CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
		}
		return m_wfSecurityManager;
	}

	/**
	 * Counts only the entries of the three caches this context owns directly.
	 */
	@Override
	public long getNumberOfMemoryUnitsAllocated(com.bridelin.util.trackers.TopMemoryConsumersTracker.TYPE_OF_MEMORY_UNIT p_unit)
	{
		// for now we only caluculate objects that this object is it's direct owner in terms of memory
		return (m_changedDirectoryEntries.size() + m_directoryEntries.size() + m_entryIdEntries.size());
	}
	/**
	 * @see	 	TrackableMemoryConsumer#getIdForLogging
	 */
	public String getIdForLogging()
	{
		return "A-" + m_bAdmin + " " + this.toString();
	}


	/**
	 * Returns the displayed name of the user for this context.
	 */
	public String getUserDisplayName()
	{
		if (m_user == null)
		{
			return ("<null>");
		}

		try
		{
			return(m_user.getDisplayName());
		}
		catch (BridelinException e)
		{
			XSSLog.logException(0, "ContextImpl:195", e);
		}
		return ("<error>");
	}


	/**
	 * Method that sets the current WorkflowSecurityManager
	 * used to handle workflow thangs.
	 *
	 * @param p_manager the WorkflowSecurityManager
	 */
	public void setWorkflowSecurityManager(com.bridelin.workflow.api.security.WorkflowSecurityManager p_manager)
	{
		m_wfSecurityManager = p_manager;
	}

	/**
	 * Method to return the current manager
	 *
	 * @return FileSystemSecurityManager6 the security manager currently being used for file system actions
	 */
	public FileSystemSecurityManager6 getContextFileSystemSecurityManager6()
	{
		// The first call on a non-admin manager may swap in the admin managers for super users. An
		// admin manager only marks the check as done.
		if (!(m_securityManager instanceof FileSystemAdminSecurityManager))
		{
			applySuperUserPermissionsIfNeeded();
		}
		else
		{
			m_applySuperUserPermissionsCalled = true;
		}

		return m_securityManager;
	}

	/**
	 * Method to set the current FileSystemSecurityManager6 to be used for file system actions
	 *
     * @param p_manager The manager for the current context
	 */
	public void setFileSystemSecurityManager6(com.bridelin.storageServer.security.api.FileSystemSecurityManager6 p_manager)
	{
		m_securityManager = p_manager;
	}

	/**
	 * Method to return an instance of the default FileSystemSecurityManager6 listed in the configuration
	 *
	 * @return FileSystemSecurityManager6 object
	 */
	public static FileSystemSecurityManager6 getDefaultFileSystemSecurityManager()
	{
		// Two-step lazy init: initManager() runs outside the lock so that class loading does not
		// hold the class monitor. Two racing threads may both build a manager. Only the first one
		// stored is kept and returned to both; the other is discarded.
		FileSystemSecurityManager6 l_manager;

		//two steps to limit number of init managers
		synchronized (ContextImpl.class)
		{
			l_manager = m_defaultSecurityManager;
		}
		// The result can be null when the configured class has the wrong type, because
		// initManager() returns null in that case. The null is not stored, so the next call tries
		// again.
		if (l_manager == null)
		{
			l_manager = initManager();
		}

		synchronized (ContextImpl.class)
		{
			if (m_defaultSecurityManager == null)
			{
				m_defaultSecurityManager = l_manager;
			}
			else
			{
				l_manager = m_defaultSecurityManager;
			}
		}
		return l_manager;
	}

	/**
	 * Tests if the entry is readable by the context principal.
	 *
	 * @param p_entry        File system entry to check.
	 * @return true if the readable
	 */
	public boolean isEntryReadable(FileSystemEntry p_entry) throws StorageServerException
	{
		checkCorrectContext(p_entry);
		try
		{
			return getContextFileSystemSecurityManager6().isEntryReadable(p_entry);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:174", l_xe, this);
		}
	}

	/**
	 * Tests if the entry is readable from the given principal.
	 *
	 * @param p_entry        File system entry to check.
	 * @param p_principal    The principal we are checking permission for
	 * @return true if the readable
	 */
	public boolean isEntryReadable(FileSystemEntry p_entry, Principal p_principal) throws BridelinException
	{
		checkCorrectContext(p_entry);
		try
		{
			return getContextFileSystemSecurityManager6().isEntryReadable(p_entry, p_principal);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:190", l_xe, this);
		}
	}

	/**
	 * Test if the given file system entry is writeable by the context principal.
	 *
	 * @param p_entry		File system entry to check.
	 * @return true if the entry is writeable
	 */
	public boolean isEntryWriteable(FileSystemEntry p_entry) throws StorageServerException
	{
		checkCorrectContext(p_entry);
		try
		{
			return getContextFileSystemSecurityManager6().isEntryWriteable(p_entry);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:174 - permissions denied to user "+getContextUser().getPrincipalID(), l_xe, this);
		}
	}

	/**
	 * Test if the given file system entry is writeable by the principal.
	 *
	 * @param p_entry		File system entry to check.
	 * @param p_principal    The principal attempting to get permission
	 * @return true if the entry is writeable
	 */
	public boolean isEntryWriteable(FileSystemEntry p_entry, Principal p_principal) throws BridelinException
	{
		checkCorrectContext(p_entry);
		try
		{
			return getContextFileSystemSecurityManager6().isEntryWriteable(p_entry, p_principal);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:200", l_xe, this);
		}
	}

	/**
	 * Test if the given file is deletable by the context principal.
	 *
	 * @param p_entry        File system entry to check.
	 * @return true if the entry is deleteable
	 */
	public boolean isEntryDeleteable(FileSystemEntry p_entry) throws StorageServerException
	{
		checkCorrectContext(p_entry);
		try
		{
			return getContextFileSystemSecurityManager6().isEntryDeleteable(p_entry);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:182", l_xe, this);
		}
	}

	/**
	 * Test if the given file is deletable by the principal.
	 *
	 * @param p_entry        File system entry to check.
	 * @param p_principal    The principal attempting to get permission
	 * @return true if the entry is deleteable
	 */
	public boolean isEntryDeleteable(FileSystemEntry p_entry, Principal p_principal) throws BridelinException
	{
		checkCorrectContext(p_entry);
		try
		{
			return getContextFileSystemSecurityManager6().isEntryDeleteable(p_entry, p_principal);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:210", l_xe, this);
		}
	}

	/**
	 * Test if the given file is permissionable by the context principal.
	 *
	 * @param p_entry        File system entry to check.
	 * @return true if the entry is permissionable
	 */
	public boolean isEntryPermissionable(FileSystemEntry p_entry) throws StorageServerException
	{
		checkCorrectContext(p_entry);
		try
		{
			return getContextFileSystemSecurityManager6().isEntryPermissionable(p_entry);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:174", l_xe, this);
		}
	}

	/**
	 * Test if the given file is permissionable by the principal.
	 *
	 * @param p_entry        File system entry to check.
	 * @param p_principal    The principal attempting to get permission
	 * @return true if the entry is permissionable
	 */
	public boolean isEntryPermissionable(FileSystemEntry p_entry, Principal p_principal) throws BridelinException
	{
		checkCorrectContext(p_entry);
		try
		{
			return getContextFileSystemSecurityManager6().isEntryPermissionable(p_entry, p_principal);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:220", l_xe, this);
		}
	}

	/**
	 * Tests if the children of the given directory entry are readable by the
	 * context principal.
	 *
	 * @param p_entry    A FileSystemDirectory to check
	 * @return true if the children are readable
	 */
	public boolean isEntryChildInheritReadable(FileSystemDirectory p_entry) throws StorageServerException
	{
		checkCorrectContext(p_entry);
		try
		{
			return getContextFileSystemSecurityManager6().isEntryChildInheritReadable(p_entry);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:174", l_xe, this);
		}
	}

	/**
	 * Tests if the children of the given directory entry are readable by the
	 * principal.
	 *
	 * @param p_entry        A FileSystemDirectory to check
	 * @param p_principal    The principal attempting to get permission
	 * @return true if the children are readable
	 */
	public boolean isEntryChildInheritReadable(FileSystemDirectory p_entry, Principal p_principal) throws BridelinException
	{
		checkCorrectContext(p_entry);
		try
		{
			return getContextFileSystemSecurityManager6().isEntryChildInheritReadable(p_entry, p_principal);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:190", l_xe, this);
		}
	}

	/**
	 * Tests if the children of the given directory entry are writeable
	 * by the context principal.
	 *
	 * @param p_entry        A FileSystemDirectory to check
	 * @return true if the children are writeable
	 */
	public boolean isEntryChildInheritWriteable(FileSystemDirectory p_entry) throws StorageServerException
	{
		checkCorrectContext(p_entry);
		try
		{
			return getContextFileSystemSecurityManager6().isEntryChildInheritWriteable(p_entry);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:174 - permissions denied to user "+getContextUser().getPrincipalID(), l_xe, this);
		}
	}

	/**
	 * Tests if the children of the given directory entry are writeable
	 * by the principal.
	 *
	 * @param p_entry        A FileSystemDirectory to check
	 * @param p_principal    The principal attempting to get permission
	 * @return true if the children are writeable
	 */
	public boolean isEntryChildInheritWriteable(FileSystemDirectory p_entry, Principal p_principal) throws BridelinException
	{
		checkCorrectContext(p_entry);
		try
		{
			return getContextFileSystemSecurityManager6().isEntryChildInheritWriteable(p_entry, p_principal);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:200", l_xe, this);
		}
	}

	/**
	 * Tests if the children of the given directory entry are deleteable
	 * by the context principal.
	 *
	 * @param p_entry        A FileSystemDirectory to check
	 * @return true if the children are deleteable
	 */
	public boolean isEntryChildInheritDeleteable(FileSystemDirectory p_entry) throws StorageServerException
	{
		checkCorrectContext(p_entry);
		try
		{
			return getContextFileSystemSecurityManager6().isEntryChildInheritDeleteable(p_entry);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:182", l_xe, this);
		}
	}

	/**
	 * Tests if the children of the given directory entry are deleteable
	 * by the principal.
	 *
	 * @param p_entry        A FileSystemDirectory to check
	 * @param p_principal    The principal attempting to get permission
	 * @return true if the children are deleteable
	 */
	public boolean isEntryChildInheritDeleteable(FileSystemDirectory p_entry, Principal p_principal) throws BridelinException
	{
		checkCorrectContext(p_entry);
		try
		{
			return getContextFileSystemSecurityManager6().isEntryChildInheritDeleteable(p_entry, p_principal);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:210", l_xe, this);
		}
	}

	/**
	 * Tests if the children of the given directory entry are permissionable
	 * by the context principal.
	 *
	 * @param p_entry        A FileSystemDirectory to check
	 * @return true if the children are permissionable
	 */
	public boolean isEntryChildInheritPermissionable(FileSystemDirectory p_entry) throws StorageServerException
	{
		checkCorrectContext(p_entry);
		try
		{
			return getContextFileSystemSecurityManager6().isEntryChildInheritPermissionable(p_entry);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:174", l_xe, this);
		}
	}

	/**
	 * Tests if the children of the given directory entry are permissionable
	 * by the principal.
	 *
	 * @param p_entry        A FileSystemDirectory to check
	 * @param p_principal    The principal attempting to get permission
	 * @return true if the children are permissionable
	 */
	public boolean isEntryChildInheritPermissionable(FileSystemDirectory p_entry, Principal p_principal) throws BridelinException
	{
		checkCorrectContext(p_entry);
		try
		{
			return getContextFileSystemSecurityManager6().isEntryChildInheritPermissionable(p_entry, p_principal);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:220", l_xe, this);
		}
	}

	/**
	 * Tests if the principal is an owner for the passed file system entry.
	 *
	 * @param p_entry        A FileSystemEntry to check
	 * @return true if the entry is owned by the principal
	 */
	public boolean isEntryOwner(FileSystemEntry p_entry) throws StorageServerException
	{
		checkCorrectContext(p_entry);
		try
		{
			return getContextFileSystemSecurityManager6().isEntryOwner(p_entry);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:207", l_xe, this);
		}
	}

	/**
	 * Tests if the passed principal is an owner for the passed file system
	 * entry.
	 *
	 * @param p_entry        A FileSystemEntry to check
	 * @param p_principal    The principal to check
	 * @return true if the entry is owned by the user
	 */
	public boolean isEntryOwner(FileSystemEntry p_entry, Principal p_principal) throws BridelinException
	{
		checkCorrectContext(p_entry);
		try
		{
			return getContextFileSystemSecurityManager6().isEntryOwner(p_entry, p_principal);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:230", l_xe, this);
		}

	}


	/**
	 * Tests whether the passed context can search from the given directory
	 * entry for objects.
	 *
	 * @param p_fse        A FileSystemEntry to check
	 * @param p_context    The context that wants to search
	 * @return true if the context can search down the given directory
	 */
	public boolean canSearchFromDirectory(FileSystemDirectory p_fse, Context p_context) throws BridelinException
	{
		try
		{
			return getContextFileSystemSecurityManager6().canSearchFromDirectory(p_fse, p_context);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:289", l_xe, this);
		}
	}

	/**
	 * Method the check to determine if the passed FileSystemEntry is unlocked.
	 *
	 * @param p_entry        A FileSystemEntry to check
	 * @return true if the entry is unlocked
	 */
	public boolean isEntryUnlocked(FileSystemEntry p_entry) throws StorageServerException
	{
		checkCorrectContext(p_entry);
		try
		{
			return getContextFileSystemSecurityManager6().isEntryUnlocked(p_entry);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:208", l_xe, this);
		}
	}

	/**
	 * Determines if the conditions placed on the given file system entry has
	 * been met.
     *
     * @param  p_entry    An entry to be verified
     * @return true if the conditions are valid
     */
    public boolean verifyConditions(FileSystemEntry p_entry) throws BridelinException
	{
		// A null entry skips the ownership check here. checkConditions() below rejects null
		// instead.
		if (p_entry != null)
		{
			checkCorrectContext(p_entry);
		}
		return areConditionsValid(p_entry);
    }

    public String checkConditions(FileSystemEntry p_entry) throws BridelinException
	{
		String l_verifyResult;

			checkCorrectContext(p_entry);
			l_verifyResult = areConditionsValid(p_entry)? "CONDITIONS_OK": "CONDITIONS_FAILED";

		return l_verifyResult;
	}

	/**
	 * Returns whether the specified file size times number of uses can be
	 * allowed.
	 *
	 * @param p_fileVirtualServer
	 * @param p_path             Downloaded Fully Qualified Path Name.
	 * @param p_context          The context to use to get the user's data.
	 * @return true if the bandwidth is available for this context to download a file, else false
     */
	public boolean verifyBandwidth(VirtualServer p_fileVirtualServer, String p_path, Context p_context) throws StorageServerException
	{
		try
		{
			return (getContextFileSystemSecurityManager6().verifyBandwidth(p_fileVirtualServer, p_path, p_context));
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:240", l_xe, this);
		}
	}

	/**
	 * Returns whether the specified user matches the context.
	 *
	 * @param p_user          A UserBase, to check match
	 * @param p_context       The target context
	 * @return true if the user is matched
     */
	public boolean doesUserMatchContext(UserBase p_user, Context p_context) throws StorageServerException
	{
		try
		{
			return getContextFileSystemSecurityManager6().doesUserMatchContext(p_user, p_context);
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:259", l_xe, this);
		}
	}

	/**
	 * Indicates whether this is the admin security manager
     */
	public boolean isAdminSecurityManager() throws BridelinException
	{
		try
		{
			return getContextFileSystemSecurityManager6().isAdminSecurityManager();
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof StorageServerException)
			{
				throw (StorageServerException)l_xe;
			}
			throw new StorageServerException("ContextImpl:224", l_xe, this);
		}
	}

	/**
	 * Returns whether this transaction has been aborted.
	 *
	 * @return true if there is at least one aborting exception
	 */
	public boolean isTransactionAborted()
	{ return !m_exceptions.empty(); }

	/**
	 * Returns the number of exceptions that are aborting. Usualy 0 if transaction is not aborted, otherwise >0
	 *
	 * @see	 	#isTransactionAborted
	 */
	public int getNumberOfAbortingExceptions()
	{ return m_exceptions.size(); }

	/**
	 * This method will cause the current context (transaction) to be aborted.
	 *
	 * @param p_e    Aborting exception.
	 */
	public void abortTransaction(Exception p_e)
	{
		// Exceptions are stacked LIFO. Any entry makes isTransactionAborted() true until
		// rollbackContext() clears the stack.
		m_exceptions.push(p_e);
		// PrepareException is still pushed, so it still aborts. It is only kept out of the task
		// agent's report.
		if(m_taskAgent != null && !(p_e instanceof PrepareException))
		{
			// PrepareException is not reported to the task agent
			m_taskAgent.exceptionOccured(p_e);
		}
	}

	/**
	 * Returns the most recently pushed exception, or null when the stack is empty.
	 */
	public Exception popException()
	{
		Exception l_result;
		try
		{
			l_result = m_exceptions.pop();
		}
		catch (EmptyStackException l_ese)
		{ // returns null when there is no exception
			l_result = null;
		}
		return l_result;
	}

	/**
	 * This method will cause the current transaction to be committed.
	 *
	 * @exception StorageServerException   Thrown when the transaction cannot be committed.
     */
	public void commitContext() throws StorageServerException
	{
		// Commit is re-entrant for the same thread: a nested call from an event handler returns at
		// once, and the outer call finishes the work. A different thread is not blocked by this
		// check.
		if (m_inCommit == Thread.currentThread())
		{
			return;
		}
		try
		{
			m_inCommit = Thread.currentThread();
			try
			{
				//raise sync event - it may abort transaction
				StorageServerEventBrokerImpl.raiseSetOfSyncEvents(m_events, this);

				//after propagation of sync events, we will rise TRANSACTION_ENDING event;
				StorageServerEventBrokerImpl.raiseTransactionEndingEvent(this);
			}
			catch (ContextException l_ce)
			{
				// ignored
			}
			catch (Exception l_e)
			{
				abortTransaction(l_e);
			}

			// The stack also holds exceptions pushed before the commit started, so an earlier
			// abortTransaction() call forces the abort path here.
			if (!m_exceptions.empty())
			{
				performAbortCleanup();
			}
			else
			{
				endTransaction(true);
				// Async events are raised only after the DB commit succeeded. If endTransaction
				// throws, they are never raised.
				StorageServerEventBrokerImpl.raiseSetOfAsyncEvents(m_events, this);
			}
		}
		finally
		{
			// Events are always cleared and the in-commit marker is always reset, so a failed
			// commit does not leave stale events for the next transaction.
			clearEvents();
			m_inCommit = null;
		}
	}

	/**
	 * This method will cause the current transaction to be rolled back.
	 *
	 * @exception StorageServerException   Thrown when the transaction cannot be rolled back.
     */
	public void rollbackContext() throws StorageServerException
	{
		// Rollback discards queued events and all aborting exceptions, so the next transaction on
		// this context starts unaborted.
		endTransaction(false);
		clearEvents();
		m_exceptions.clear();
	}


	/**
	* Checks if the principal in the context has the required ability.
	*
	* @param p_ability		Ability to check.
	* @param p_context		Context to use for Lookup.
	* @return true if the ability is set
	*/
	public boolean hasAbility(com.bridelin.storageServer.security.api.roles.Ability p_ability, Context p_context) throws com.bridelin.common.api.BridelinException
	{
		return getContextFileSystemSecurityManager6().hasAbility(p_ability,p_context);
	}

	/**
	* Checks if the given principal has the required ability.
	*
	* @param p_principal 	Principal to check for ability.
	* @param p_ability		Ability to check.
	* @param p_context		Context to use for Lookup.
	* @return true if the ability is set
	*/
	public boolean hasAbility(com.bridelin.security.api.Principal p_principal, com.bridelin.storageServer.security.api.roles.Ability p_ability, com.bridelin.security.api.Context p_context) throws com.bridelin.common.api.BridelinException
	{
		return getContextFileSystemSecurityManager6().hasAbility(p_principal,p_ability,p_context);
	}



	/**
	 * returns a connection to the bridelin pool, does not check whethe the
	 * transaction is cancelled
	 */
	public JDBCConnection getBaseDBConnection() throws StorageServerException
	{
		// One base connection per context is reused for the whole transaction under the key
		// "BRIDELIN_POOL". The admin flag matters only when the connection is first borrowed.
		synchronized(m_usedConnections)
		{
			JDBCConnection l_return;
			try
			{
				//if there is at least one active connection
                if( (l_return = m_usedConnections.get("BRIDELIN_POOL")) != null)
                {
                    // The agent and the select timeout are re-applied on every call, because the
                    // task agent is replaced at the end of each transaction and setSelectTimeout()
                    // may have changed.
                    startOperationIfNotStarted();
                    injectAgentIntoConnection(l_return);
					setTimeoutForConnection(l_return);
				    return l_return; // then return it
				}
				else // there are no connections, get a new one from the pools
				{
					JDBCConnection l_dbcon;
					if (m_bAdmin)
					{
						l_dbcon = JDBCConnectionPool.borrowBaseConnection(true);
					}
					else
					{
						l_dbcon = JDBCConnectionPool.borrowBaseConnection(false);
					}
					m_usedConnections.put("BRIDELIN_POOL",l_dbcon);
	                startOperationIfNotStarted();
					injectAgentIntoConnection(l_dbcon);
					setTimeoutForConnection(l_dbcon);
					return l_dbcon;
				}
			}
			catch (InternalException l_ie)
			{
				throw new StorageServerException("ContextImpl:20", l_ie, this);
			}
		}
	}

	/**
	 * Method that returns a DB connection for the specified document store,
	 * creating one if needed.
	 *
	 * @param p_DBName      DB name to create connection to
	 * @return A JDBCConnection to the specified DB
	 */
	public JDBCConnection getDBConnection(String p_DBName) throws StorageServerException
	{
	    synchronized(m_usedConnections)
	    {
			try
			{
				JDBCConnection l_return;
				//if there is at least one active connection (they all should have same credentials)
				if( (l_return = m_usedConnections.get(p_DBName)) != null)
				{
                    startOperationIfNotStarted();
                    injectAgentIntoConnection(l_return);
					setTimeoutForConnection(l_return);
					return l_return; // then return it
				}
				else // there are no connections, get a new one from the pools
				{
					JDBCConnection l_dbcon;
					//if this is admin context return admin connection
					if (m_bAdmin)
					{
						l_dbcon = JDBCConnectionPool.borrowConnection(p_DBName, "DOCUMENT_STORE", true);
					}
					else
					{
						l_dbcon = JDBCConnectionPool.borrowConnection(p_DBName, "DOCUMENT_STORE", false);
					}
	                m_usedConnections.put(p_DBName,l_dbcon);
	                startOperationIfNotStarted();
	                injectAgentIntoConnection(l_dbcon);
					setTimeoutForConnection(l_dbcon);
					return l_dbcon;
				}
			}
			catch (InternalException l_ie)
			{
				StorageServerException l_sse =new StorageServerException("ContextImpl:30 ", l_ie, this);
				if (XSSLog.m_bBridelinSessionTrace)
				{
					XSSLog.logException(26,"ContextImpl:30 DB Connect failed", l_sse);
				}
					throw l_sse;
			}
	    }
	}

	/**
	 * Method that returns a the StorageLocation for the specified document store
	 *
	 * @param p_DBName      DB name to create connection to
	 * @return StorageLocation information for the document store
	 */
	public StorageLocation getStorageLocation(String p_DBName) throws StorageServerException
	{
		try
		{
            JDBCConnectionPool l_pool = JDBCConnectionPool.getJDBCConnectionPool(p_DBName);
            return l_pool.getPoolParameters().getStorageLocation();
		}
		catch (BridelinException l_xe)
		{
		 throw new StorageServerException("ContextImpl:3434", l_xe, this);
		}
	}

	/**
	 * Method that returns a the StorageLocation for storing temp files for the
	 * specified document store.
	 *
	 * @param p_DBName      DB name to create connection to
	 * @return StorageLocation information for the document store
	 */
	public StorageLocation getTemporaryStorageLocation(String p_DBName) throws StorageServerException
	{
		try
		{
            JDBCConnectionPool l_pool = JDBCConnectionPool.getJDBCConnectionPool(p_DBName);
            return l_pool.getPoolParameters().getTemporaryStorageLocation();
		}
		catch (BridelinException l_xe)
		{
		 throw new StorageServerException("ContextImpl:3434", l_xe, this);
		}
	}

	/**
	 * Method to get the DirectoryEntry from the cache that has been
	 * retrieved from the DB earlier in this transaction.
	 *
	 * @param p_fullName          Path name of the directory entry to get
	 * @param p_valueContainedInCache      set to true if the cache holds a value for this entry, else false
	 * @return DirectoryEntry from the cache, or null if not yet retrieved in this transaction
	 */
	public DirectoryEntry getDirectoryEntryFromCache( com.bridelin.common.api.VirtualServer p_virtualServer, String p_fullName, boolean[] p_valueContainedInCache) throws StorageServerException
	{
		// Three outcomes: absent, so the flag is false and null is returned. A cached entry, so
		// the flag is true and the entry is returned. A FALSE marker, so the flag is true and null
		// is returned, meaning known not to exist. p_valueContainedInCache needs at least one
		// element.
		Object l_obj = m_directoryEntries.get(p_virtualServer.getName()+p_fullName);
		if (l_obj == null) p_valueContainedInCache[0] = false;
		else if (l_obj instanceof DirectoryEntry)
		{
			p_valueContainedInCache[0] = true;
			DirectoryEntry l_return =  (DirectoryEntry)l_obj;
			return l_return;
		}
		else
		{
			p_valueContainedInCache[0] = true;
		}
		return null;
	}
	
	/**
	 * Method to get the DirectoryEntry from the cache that has been
	 * retrieved from the DB earlier in this transaction.
	 *
	 * @param p_entryID          entryID of the directory entry to get
	 * @param p_valueContainedInCache      set to true if the cache holds a value for this entry, else false
	 * @return DirectoryEntry from the cache, or null if not yet retrieved in this transaction
	 */
	public DirectoryEntry getDirectoryEntryByEntryIDFromCache( String p_entryID, boolean[] p_valueContainedInCache) throws StorageServerException
	{
		// Same three outcomes as the path lookup, using the entry-ID cache filled by
		// putDirectoryEntryIntoCache(DirectoryEntry) and putDirectoryEntryIntoCache(String).
		Object l_obj = m_entryIdEntries.get(p_entryID);
		if (l_obj == null) p_valueContainedInCache[0] = false;
		else if (l_obj instanceof DirectoryEntry)
		{
			p_valueContainedInCache[0] = true;
			DirectoryEntry l_return =  (DirectoryEntry)l_obj;
			return l_return;
		}
		else
		{
			p_valueContainedInCache[0] = true;
		}
		return null;
	}

	/**
	 * Method to get the DirectoryEntry from the cache that has been
	 * retrieved from the DB earlier in this transaction.
	 *
	 * @param p_docStore          Document store name to match
	 * @param p_fileId            File ID of the directory entry to get
	 * @return DirectoryEntry from the cache, or null if not yet retrieved in this transaction
	 */
	public DirectoryEntry getDirectoryEntryByFileIDFromCache( String p_docStore, int p_fileId) throws StorageServerException
	{
		// Linear scan of the path cache only. Entries cached only by entry ID, and FALSE markers,
		// are never matched.
		for (Enumeration l_enum = m_directoryEntries.elements(); l_enum.hasMoreElements(); )
		{
			Object l_value = l_enum.nextElement();
			if (l_value instanceof DirectoryEntry)
			{
				DirectoryEntry l_entry = (DirectoryEntry)l_value;
				if (l_entry.getID() == p_fileId && l_entry.getDocstoreName().equals(p_docStore))
				{
					return l_entry;
				}
			}
		}
		return null;
	}

	/**
	 * Method to get the DirectoryEntry from the cache that has been
	 * retrieved from the DB earlier in this transaction.
	 *
	 * @param p_docStore        Document store name to match
	 * @param p_pathId          Path ID of the directory entry to get
	 * @return DirectoryEntry from the cache, or null if not yet retrieved in this transaction
	 */
	public DirectoryEntry getDirectoryEntryByPathIDFromCache( String p_docStore, int p_pathId) throws StorageServerException
	{
		for (Enumeration l_enum = m_directoryEntries.elements(); l_enum.hasMoreElements(); )
		{
			Object l_value = l_enum.nextElement();
			if (l_value instanceof DirectoryEntry)
			{
				DirectoryEntry l_entry = (DirectoryEntry)l_value;
				if (l_entry.getPathID() == p_pathId && l_entry.getDocstoreName().equals(p_docStore))
				{
					return l_entry;
				}
			}
		}
		return null;
	}

	/**
	 * Method to get all objects in the current transaction cache to loop
	 * through
	 * @param p_sort        if true the elemtens are sorted
	 *
	 * @return Enumeration of all objects in the read cache
	 */
	public Enumeration<DirectoryEntry> getDirectoryEntryEnumerationFromCache( boolean p_sort )
	{
		// Returns a snapshot: entries cached after this call do not appear, and markers for
		// missing entries are left out. Sorting is by entry name, case-sensitive.
		Enumeration<Object> l_e = m_directoryEntries.elements();
		Vector<DirectoryEntry> l_return = new Vector<DirectoryEntry>(25);
		while (l_e.hasMoreElements())
		{
			Object l_obj = l_e.nextElement();
			if (l_obj instanceof DirectoryEntry)
			{
				l_return.add((DirectoryEntry)l_obj);
			}
		}

		if( p_sort )
		{
			Collections.sort(l_return, new Comparator<DirectoryEntry>() {
				public int compare(DirectoryEntry p_left, DirectoryEntry p_right)
				{
					return p_left.getName().compareTo(p_right.getName());
				}
			});
		}

		return l_return.elements();
	}

	/**
	 * Records in the transaction cache that a specific blob is locked
	 */
	public void recordBlobLocked(String p_docStore, int p_blobID)
	{
		// The key is the store name with the blob ID appended, for example store "s" and ID 12
		// give "s12". Entries are cleared at the end of the transaction.
		String l_hash = p_docStore+p_blobID;
		m_lockedBlobs.put(l_hash, l_hash);
	}

	/**
	 * Tests if a blob is locked in this transaction
	 */
	public boolean isBlobLocked(String p_docStore, int p_blobID)
	{
		String l_hash = p_docStore+p_blobID;
		return m_lockedBlobs.containsKey(l_hash);
	}

	/**
	 * Method to put a DirectoryEntry in this transaction's read cache, so
	 * another method can re-use this data instead of getting a lock on the
	 * DB to recreate it.
	 *
	 * @param p_dirent    The DirectoryEntry to put into the cache
	 */
	public void putDirectoryEntryIntoCache(DirectoryEntry p_dirent) throws TransactionLimitExceededException
	{
		// The path cache is written first and enforces the limit. If it throws, the entry-ID cache
		// is left unchanged. The entry-ID map itself is never limited.
		putDirectoryEntryIntoCacheInternal(p_dirent.getVirtualServer().getName()+p_dirent.getName(), p_dirent);
		m_entryIdEntries.put(p_dirent.getEntryID(), p_dirent);
		callUpdateMemoryConsumed();
	}


	/**
	 * Causes this context to remember that a directory entry doesn't exist in
	 * case it gets asked for again so we don't go to the DB.
	 *
	 * @param p_virtualServer    The virtual server of the directory entry that doesn't exist
	 * @param p_fullName         The full name of the directory entry that doesn't exist
	 */
	public void putDirectoryEntryIntoCache( com.bridelin.common.api.VirtualServer p_virtualServer, String p_fullName) throws TransactionLimitExceededException
	{
		// Boolean.FALSE marks a path known not to exist, and it counts toward the read limit like
		// a real entry.
		putDirectoryEntryIntoCacheInternal(p_virtualServer.getName()+p_fullName, Boolean.FALSE);
	}

    /*
     * Causes this context to remember that no directory entry exists for the
     * given entry ID in case it gets asked for again so we don't go to the DB.
     *
     * @param p_entryId    The DirectoryEntry ID to put into the cache
     */
    public void putDirectoryEntryIntoCache(String p_entryId)
    {
        m_entryIdEntries.put(p_entryId, Boolean.FALSE);
        callUpdateMemoryConsumed();
    }

	/**
	 * Causes this context to remove a directory entry object
	 * from the read cache
	 */
	public void removeDirectoryEntryFromCache(DirectoryEntry p_dirent)
	{
		// Removes both keys of the entry. The overload taking a path below removes only the path
		// key.
		m_directoryEntries.remove(p_dirent.getVirtualServer().getName()+p_dirent.getName());
		m_entryIdEntries.remove(p_dirent.getEntryID());
		callUpdateMemoryConsumed();
	}

	/**
	 * Causes this context to remove a directory entry object
	 * from the read cache
	 *
	 * @param p_virtualServer     Virtual server for the directory entry to remove
	 * @param p_direntName        Full pathname of the directory entry to remove (without the virtual server)
	 */
	public void removeDirectoryEntryFromCache( com.bridelin.common.api.VirtualServer p_virtualServer, String p_direntName)
	{
		m_directoryEntries.remove(p_virtualServer.getName()+p_direntName);
		callUpdateMemoryConsumed();
	}

	/**
	 * Method that will return whether this context has determined if bandwidth
	 * is available for this group of files.
	 *
	 * @param p_virtualServer     Virtual server for the TopLevelDirectory
	 * @param p_directory          Fully qualified path to the TopLevelDirectory
	 * @return true if the context has determined the bandwidth is available
	 */
	public boolean isBandwidthAvailable( com.bridelin.common.api.VirtualServer p_virtualServer, String p_directory) throws StorageServerException
	{
		long[] l_cachedBandwidth = m_bandwidthAvailable.get(p_virtualServer+p_directory);
		boolean l_return = false; // default to no bandwidth
		if (l_cachedBandwidth == null)
		{
			// Missing info is loaded from the DB and cached for the rest of the transaction. Later
			// calls see the cached values, not DB changes.
			l_cachedBandwidth = setBandwidthInfo(p_virtualServer, p_directory);
		}
		if (l_cachedBandwidth[0] == 1)
		{
			l_return = true;
		}
		return l_return;
	}

	/**
	 * Method to return the timestamp the period started (or is estimated to start)
	 *
	 * @param p_virtualServer     Virtual server for the TopLevelDirectory
	 * @param p_directory          Fully qualified path to the TopLevelDirectory
	 */
	public Timestamp getBandwidthPeriodStart( com.bridelin.common.api.VirtualServer p_virtualServer, String p_directory) throws StorageServerException
	{
		long[] l_cachedBandwidth = m_bandwidthAvailable.get(p_virtualServer+p_directory);
		if (l_cachedBandwidth == null)
		{
			l_cachedBandwidth = setBandwidthInfo(p_virtualServer, p_directory);
		}
		return new Timestamp(l_cachedBandwidth[1]);
	}

	/**
	 * Method that will return the number of bytes used so far this period
	 *
	 * @param p_virtualServer     Virtual server for the TopLevelDirectory
	 * @param p_directory          Fully qualified path to the TopLevelDirectory
	 * @return The number of bytes used this period
	 */
	public long getBandwidthUsedThisPeriod( com.bridelin.common.api.VirtualServer p_virtualServer, String p_directory) throws StorageServerException
	{
		long[] l_cachedBandwidth = m_bandwidthAvailable.get(p_virtualServer+p_directory);
		if (l_cachedBandwidth == null)
		{
			l_cachedBandwidth = setBandwidthInfo(p_virtualServer, p_directory);
		}
		// A period that has ended is reset in the DB with the current GMT time, then re-read, so
		// the returned usage belongs to the new period.
		if (hasPeriodEnded(l_cachedBandwidth[1]))
		{
			resetBandwidthPeriodStart(p_virtualServer, p_directory);
			l_cachedBandwidth = setBandwidthInfo(p_virtualServer, p_directory);
		}
		return l_cachedBandwidth[2];
	}
	/**
	 * Method that will return the total number of bytes used so out of the quota
	 *
	 * @param p_virtualServer     Virtual server for the TopLevelDirectory
	 * @param p_directory          Fully qualified path to the TopLevelDirectory
     * @return The total number of bytes used out of the quota
      */
	public long getBandwidthUsedTotal( com.bridelin.common.api.VirtualServer p_virtualServer, String p_directory) throws StorageServerException
	{
		long[] l_cachedBandwidth = m_bandwidthAvailable.get(p_virtualServer+p_directory);
		if (l_cachedBandwidth == null)
		{
			l_cachedBandwidth = setBandwidthInfo(p_virtualServer, p_directory);
		}
		return l_cachedBandwidth[3];
	}

	/**
	 * Method that will return the applicable quota for this group of files
	 *
	 * @param p_virtualServer     Virtual server for the TopLevelDirectory
	 * @param p_directory          Fully qualified path to the TopLevelDirectory
	 * @return The number of bytes allowed for this set of files
	 */
	public long getApplicableBandwidthQuota( com.bridelin.common.api.VirtualServer p_virtualServer, String p_directory) throws StorageServerException
	{
		long[] l_cachedBandwidth = m_bandwidthAvailable.get(p_virtualServer+p_directory);
		if (l_cachedBandwidth == null)
		{
			l_cachedBandwidth = setBandwidthInfo(p_virtualServer, p_directory);
		}
		return l_cachedBandwidth[4];
	}

	/**
	 * Method that will read the bandwidth info for this group of files from
	 * the DB, cache it and return it.
	 *
	 * @param p_virtualServer     Virtual server for the TopLevelDirectory
	 * @param p_directory          Fully qualified path to the TopLevelDirectory
	 * @return the cached bandwidth info
	 */
	public long[] setBandwidthInfo( com.bridelin.common.api.VirtualServer p_virtualServer, String p_directory) throws StorageServerException
	{
		JDBCConnection l_dbcon = getFileSystemConnection(p_virtualServer,FileSystemUtil.getTopLevelDirectory(p_directory));
		if (l_dbcon == null)
		{
			throw new StorageServerException("ContextImpl:40", this);
		}
		try
		{
			ContextImplSql l_contextImplSql = (ContextImplSql)l_dbcon.sqlClassLookup(m_className);
			JDBCResultSetWrapper l_rset = null;
			long[] l_return;
			try
			{
				l_rset = l_contextImplSql.isBandwidthAvailable(l_dbcon, FileSystemUtil.getTopLevelDirectory(p_directory), FileSystemUtil.getSecondLevelDirectory(p_directory), p_directory, ((VirtualServerImpl)p_virtualServer).getID());
				// Exactly one row is expected per top-level directory. No row is an error rather
				// than a default.
				if (l_rset.next())
				{
					long l_periodStart = l_rset.getTimestamp(1).getTime();
					long l_bytesUsedThisPeriod = l_rset.getLong(2);
					long l_bytesUsedTotal = l_rset.getLong(3);
					long l_bytesBandwidthQuota = l_rset.getLong(4);
					l_return = populateBandwidthInfo(p_virtualServer, p_directory, l_periodStart, l_bytesUsedThisPeriod, l_bytesUsedTotal, l_bytesBandwidthQuota);
				}
				else
				{
					throw new StorageServerException("ContextImpl:50 No bandwidth record for " + p_virtualServer  + p_directory, this);
				}
			}
			finally
			{
				if (l_rset!=null)
				{
					l_rset.close();
				}
			}
			return l_return;
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("ContextImpl:55", l_ie, this);
		}
	}

	/**
	 * Method that will set the given info into the cache along with a value
	 * set to true if bandwidth is available for this group of files.
	 *
	 * @param p_virtualServer        Virtual server for the TopLevelDirectory
	 * @param p_directory             Fully qualified path to the TopLevelDirectory
	 * @param p_periodStart           Start of the current period
	 * @param p_bytesUsedThisPeriod   Number of bytes used this period so far
	 * @param p_bytesUsedTotal        Total number of bytes used so far in this Quota
	 * @param p_bytesBandwidthQuota   Number of btes allowed in this quota
	 * @return the cached bandwidth info; element 0 is 1 if bandwidth is available
	 */
	public long[] populateBandwidthInfo( com.bridelin.common.api.VirtualServer p_virtualServer, String p_directory, long p_periodStart, long p_bytesUsedThisPeriod, long p_bytesUsedTotal, long p_bytesBandwidthQuota) throws StorageServerException
	{
		// Layout: [0] is 1 if bandwidth is available, else 0. [1] is the period start in epoch ms,
		// [2] the bytes used this period, [3] the total bytes used, and [4] the quota (-1 means
		// unlimited).
		long[] l_return = new long[5];
		l_return[1] = p_periodStart;
		l_return[2] = p_bytesUsedThisPeriod;
		l_return[3] = p_bytesUsedTotal;
		l_return[4] = p_bytesBandwidthQuota;

		// if bandwidth quota feature is disabled the usage and quota are reported as unlimited
		if (Parameters.getBandwidthLimitsEnabled() == 4)
		{
		    l_return[2] = 0;
		    l_return[3] = 0;
		    l_return[4] = -1;
		}
		// quota is set to unlimited, no other quota parameters may be applied
		if (p_bytesBandwidthQuota == -1)
		{
			l_return[0] = 1;
			l_return[2] = 0;
			l_return[3] = 0;
		}
		else if (hasPeriodEnded(l_return[1]))
		{
			// reset of period will occur on next write
			l_return[0] = 1;
		}
		else if (l_return[2] > p_bytesBandwidthQuota)
		{
			l_return[0] = 0;
		}
		else
		{
			l_return[0] = 1;
		}

		// Cached under the virtual server's string form plus the directory. Every bandwidth getter
		// uses this same key form, which differs from the getName() key of the entry cache.
		m_bandwidthAvailable.put(p_virtualServer+p_directory, l_return);
		return l_return;
	}

	/**
	 * Adds an event to the event queue of this context.  Transactional events
	 * are raised when the context is committed.
	 */
	public void addEvent(FileSystemEvent p_event, boolean p_isTransactional) throws VetoEventException
	{
		try
		{
			//call immed events immediate
			StorageServerEventBrokerImpl.raiseImmedEvent(p_event, this);

			// CustomEvents added during commit are raised immediately
			boolean l_raiseInCommit = m_inCommit == Thread.currentThread() && p_event instanceof CustomEvent;

			// store transactional events to be raised at commit
			if (p_isTransactional && !l_raiseInCommit)
			{
				boolean l_alreadyStoredUniqueEvent = false;
				//check by the UniqueEvent interface
				if (p_event instanceof UniqueEvent)
				{
					// Duplicate detection is a linear scan over the stored unique events. The set
					// is weakly keyed, so entries vanish once nothing else holds them.
					for(UniqueEvent l_uniqueEvent : m_uniqueEvents)
					{
						if(l_uniqueEvent.isDuplicateOf(p_event))
						{
							l_alreadyStoredUniqueEvent = true;
							break;
						}
					}
					if(!l_alreadyStoredUniqueEvent)
					{
						m_uniqueEvents.add((UniqueEvent)p_event);
					}
				}
				// A duplicate unique event is dropped entirely; it is neither queued nor raised
				// now.
				if(!l_alreadyStoredUniqueEvent)
				{
					m_events.add(p_event);
				}
			}
			else
			{
				StorageServerEventBrokerImpl.raiseSyncEvent(p_event, this);
				StorageServerEventBrokerImpl.raiseAsyncEvent(p_event, this);
			}
		}
		catch (VetoEventException l_vee)
		{
			throw l_vee;
		}
		catch (ContextException l_ce)
		{
			// just eat it
		}
		catch (Exception l_e)
		{
			abortTransaction(l_e);
		}
	}

	/*
	 * Sets the access logging flag on all queued events for the given entry.
	 *
	 * @param p_entry		Entry whose events are updated
	 * @param p_logging true to turn on access logging for the entry
	 */
	public void setLogging(FileSystemEntry p_entry, boolean p_logging)
	{
		Iterator l_events = m_events.iterator();
		FileSystemEvent l_event=null;
		while (l_events.hasNext())
		{
			l_event = (FileSystemEvent)l_events.next();
			//if the event is for the same entry, update its access logging flag
			if(l_event instanceof FileSystemEntryEventImpl
					&& ((FileSystemEntryEventImpl)l_event).getFileSystemEntryName().equals(p_entry.getName())
					&& ((FileSystemEntryEventImpl)l_event).getVirtualServer().equals(p_entry.getVirtualServer()) )
			{
				((FileSystemEntryEventImpl)l_event).setAccessLoggingEnabledFlag(p_logging);
			}
		}

	}

	/**
	 * Method to have a changed DirectoryEntry note itself
	 * to this Context so at commit time, we can find and notify these
	 * objects
	 */
	public void addChangedDirectoryEntry(DirectoryEntry p_dirent)
	{
		synchronized(m_changedDirectoryEntries)
		{
			m_changedDirectoryEntries.add(p_dirent);
		}
		callUpdateMemoryConsumed();
	}

	/**
	 * This method will cause the passed DirectoryEntry to be removed from the pending list.
	 *
	 * @param p_dirent The DirectoryEntry we want to remove
	 */
	public void removeChangedDirectoryEntry(DirectoryEntry p_dirent)
	{
		synchronized (m_changedDirectoryEntries)
		{
			m_changedDirectoryEntries.remove(p_dirent);
		}
		callUpdateMemoryConsumed();
	}

	/**
	 * Method that adds the passed UserBasePropertyStore as a changedUserBasePropertyStore
	 */
	public void addUserBasePropertyStore(UserBasePropertyStore p_userProps)
	{
		synchronized(m_changedUserBasePropertyStores)
		{
			m_changedUserBasePropertyStores.put(p_userProps.getPropertyOwner(), p_userProps);
		}
	}

	/**
	 * Method that will return a connection to the top level directory
	 * given parameters describing which TLD this is in.
	 *
	 * @param p_virtualServer       Virtual server that this file is part of
	 * @param p_topLevelDirectory   Name of the TLD this file is in
	 * @return JDBCConnection that should be used to query the data for this TopLevelPath
	 */
	public JDBCConnection getFileSystemConnection(VirtualServer p_virtualServer, String p_topLevelDirectory) throws StorageServerException
	{
		FileSystemTopLevelDirectory l_rd = TopLevelDirectory.find(p_virtualServer, p_topLevelDirectory, this);
		if (l_rd == null)
		{
			return null;
		}
		String l_schemaName = l_rd.getDocumentStoreName();
		if (l_schemaName != null)
		{
			return getDBConnection(l_schemaName);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Method to post all the changes of the changed directory entries.
	 *
	 * @param p_doDBwork        Whether we should do work in the DB,
	                            or just commit cached File systems locks
	 * @exception StorageServerException        Thrown when the transaction cannot be completed
	 */
	public void postChanges(boolean p_doDBwork) throws StorageServerException
	{
		// Posts without ending the entries' transactions. endTransaction() uses the variant that
		// ends them.
		postChanges(p_doDBwork, false);
		callUpdateMemoryConsumed();
	}

	/**
	 * Marks the context as an admin context
	 */
	public void setAdminContext()
	{
		m_bAdmin = true;
	}

	/**
	 * Returns true if the current user owns any lock on the given entry.
	 */
	public boolean doesUserOwnALock(DirectoryEntry p_entry) throws StorageServerException,com.bridelin.storageServer.api.InvalidRequestException
	{
		// True as soon as any lock on the entry is owned by the context user's principal ID.
		Iterator<Lock> l_lockse = p_entry.internalGetLocks().values().iterator();
		boolean l_hasLock=false;
		while (l_lockse.hasNext())
		{
			LockEntry l_lock = l_lockse.next();
			try
			{
				if (l_lock.getLockOwnerPrincipalID().equals(getContextUser().getPrincipalID()))
				{
					l_hasLock = true;
					break;
				}
			}
			catch (BridelinException l_xe)
			{
				if (l_xe instanceof StorageServerException)
				{
					throw (StorageServerException)l_xe;
				}
				throw new StorageServerException("ContextImpl:515", l_xe, this);
			}
		}
		return l_hasLock;
	}

	public boolean canUnlock(FileSystemEntry p_entry) throws BridelinException
	{
		// An entry with no locks is always unlockable. Otherwise the entry must be a
		// DirectoryEntry, because of the cast.
		if (p_entry.hasExistingLocks())
		{
			return (doesUserOwnALock((DirectoryEntry)p_entry));
		}
		return true;
	}

	/**
	 * Determines if the conditions placed on the given file system entry has
	 * been met.
	 *
	 * @param  p_entry    An entry to be verified
	 * @return true if the conditions are valid
	 */
	public boolean areConditionsValid(FileSystemEntry p_entry) throws StorageServerException, InvalidRequestException
	{
		return true;
	}


	/**
	 * This method returns the starting part of any HTTP Resource URL that can be accessed
	 * using this Context.  It can be used as a point for appending various resources for
	 * the URL like "/xy/ServletAPI.x"
	 *
	 * @return String representation of the base URL for all servlet based URLS.
	 */
	public String getBaseResourceURL() throws StorageServerException
	{
		int l_vServerID = Parameters.getDefaultVirtualServerID();
		VirtualServerImpl l_defaultVServer = (VirtualServerImpl) VirtualServerImpl.find(l_vServerID);

		try
		{
			NetworkAddress[] l_networkAddresses = l_defaultVServer.findAllNetworkAddresses();

			if (l_networkAddresses.length < 1)
			{
				throw new StorageServerException("ContextImpl:760 - The default virtual server needs at least one http network address configured to construct URLS", this);
			}

			//skip the addresses with protocol 2
			int i;
			// Addresses with protocol 2 are skipped, and the first remaining address is used.
			// Protocol 0 gives http and any other value gives https.
			for (i = 0;i<l_networkAddresses.length && l_networkAddresses[i].getProtocol() == 2 ;i++);

			if(l_networkAddresses.length == i)
			{
				throw new StorageServerException("ContextImpl:696 - The default virtual server needs at least one http network address configured to construct URLS", this);
			}

			String l_host = l_networkAddresses[i].getHost();
			int l_port = l_networkAddresses[i].getPort();
			String l_protocol;
			if (l_networkAddresses[i].getProtocol() == 0)
			{
				l_protocol = "http";
			}
			else
			{
				l_protocol = "https";
			}

			StringBuffer l_strBuf = new StringBuffer((l_protocol +"://" + l_host));

			if (l_port > -1 && l_port != 80)
			{
				l_strBuf.append(":");
				l_strBuf.append(l_port);
			}

			return l_strBuf.toString();
		}
		catch (BridelinException p_xe)
		{
			if (p_xe instanceof StorageServerException)
				throw (StorageServerException)p_xe;
			else
				throw new StorageServerException("ContextImpl:780", p_xe, this);
		}

	}

	/**
	 * Method to return the Principal from passed
	 * principalID, caching it for this transaction.
	 *
	 * @param p_internalID    ID to search for Principal
	 * @return Principal for the passed principalID, or null if not found
	 */
	public Principal findPrincipal(String p_internalID) throws BridelinException
	{
		// Only found principals are cached, so a missing ID is looked up again on every call. The
		// cache is cleared when the transaction ends.
		if (m_principalCache.containsKey(p_internalID))
		{
			return m_principalCache.get(p_internalID);
		}
		else
		{
			Principal l_pr = PrincipalManager.findPrincipal(p_internalID);
			if (l_pr != null)
			{
				m_principalCache.put(p_internalID,l_pr);
			}

			return l_pr;
		}
	}

	/**
	 * Method to get the CacheReloadFlagSet from this context.
	 *
	 * @return CacheReloadFlagSet for this context
     */
	public CacheReloadFlagSet getCacheReloadFlagSet()
	{
		return m_cacheReloadFlagSet;
	}

	/**
	 * Method to get the CacheUpdateFlagSet from this context.
	 *
	 * @return CacheUpdateFlagSet for this context
 	 */
	public CacheUpdateFlagSet getCacheUpdateFlagSet()
	{
		return m_cacheUpdateFlagSet;
	}

	/**
	 * Returns the ContextCache for the passed index, allowing access to the cache
	 * and any operations that can be done while this context is alive.
	 *
	 * @param p_cacheIndex Index of the ContextCache
	 * @return com.bridelin.common.caches.ContextCache for the passed index
	 */
	public com.bridelin.common.caches.ContextCache getContextCache(int p_cacheIndex)
	{
		return m_contextCaches[p_cacheIndex];
	}

	/**
	 * Does nothing.
	 * @param p_lockToken
	 */
	public void removeLockFromRequest(String p_lockToken)
	{
	}

	public void setHibernateSession(BridelinHibernateSession p_session)
	{
		m_session = p_session;
	}

	public BridelinHibernateSession getHibernateSession()
	{
		return m_session;
	}

	/**
	 * Method that will return a hashtable that can be populated if any data
	 * needs to be transactional; it is replaced when the transaction ends.
	 *
	 * @return Hashtable that can be used for any transactional data storage
	 */
	@Override
	public Hashtable<Object, Object> getTransactionalData()
	{
		// enable asynchronous events for threads marked as event processing threads
		Boolean l_commitable = m_commitableDuringShutdown.get();

		if (Boolean.TRUE.equals(l_commitable))
		{
			m_transactionalData.put(StorageServerEventBrokerImpl.ASYNCHRONOUS, StorageServerEventBrokerImpl.TRUE);
		}

		return m_transactionalData;
	}

	/**
	 * Call to notify Quartz to check for new triggers
	 */
	public void setNotifyQuartz()
	{
		m_notifyQuartz = true;
	}

	/**
	 * Call to notify workflow executor that there are new triggers to be discovered
	*/
	public void setNotifyWorkflowScheduler()
	{
		m_notifyWorkflowScheduler=true;
	}

	/**
	 * Sets the configuration data of this context
	 * @param p_contextConfig
	 */
	@Override
	public void setContextConfigData(ContextConfigData p_contextConfig)
	{
		m_contextConfig = p_contextConfig;
	}

	@Override
	public ContextConfigData getContextConfigData()
	{
		// Lazily resolved: the startup parameter comes first, then the default config, and the
		// result is kept for this context.
		if (m_contextConfig == null)
		{
			m_contextConfig = ContextConfigDataHelper.getContextConfigFromStartupParams("BASE_CONTEXT_CONFIG_TYPE");
			if (m_contextConfig == null)
			{
				m_contextConfig = ContextConfigData.getDefaultContextConfig();
			}
		}

		return m_contextConfig;
	}

	/**
	 * Marks the current thread as an event processing thread
	 */
	public static void markAsEventProcessingThread()
	{
		// Marks only the calling thread. There is no unmark, so the thread keeps this for its
		// lifetime.
		m_commitableDuringShutdown.set(true);
	}

	/**
	 * Return whether the context was used to perform transactional actions.
	 */

	public boolean isDirty()
	{
		// True if any connection borrowed in this transaction reports itself dirty. It is false
		// when no connection has been borrowed.
		synchronized(m_usedConnections)
		{
			Iterator l_connIter = m_usedConnections.values().iterator();
			JDBCConnection l_conn;
			while (l_connIter.hasNext())
			{
				l_conn = (JDBCConnection)l_connIter.next();
				if (l_conn.isDirty())
				{
					return (true);
				}
			}
		}
		return (false);
	}

	/**
	 * Registers locked entry to guard.
	 * @param p_path
	 */
	public void registerLockedEntryForGuard(String p_path) throws StorageServerException
	{
		m_lockGuard.registerLockedEntry(p_path, this);
	}

    /**
     * The context's own agent is finished before the shared agent is adopted. The shared agent is
     * not finished here.
     */
    public void useMultitransactionAgent(ServerTaskAgent p_superAgent)
    {
        if (m_taskAgent != null)
        {
            m_taskAgent.finish();
        }
        m_taskAgent = p_superAgent;
    }

    public void makeAgentMultitransaction()
    {
        if(m_taskAgent != null)
        {
            m_taskAgent.getSqlAgent().makeMultitransaction();
        }
    }

	/**
	 * Set the time a sellect statement can run until the connection is aborted. The default is -1 which means that there is no limisation.
	 * @param p_seconds Time in seconds until the statement is aborted
     * @throws StorageServerException
	 */
	public void setSelectTimeout(int p_seconds) throws StorageServerException
	{
		// Only -1 (no limit) or a value of 0 or more is accepted. The new value reaches a
		// connection the next time the connection is fetched.
		if (p_seconds < 0 && p_seconds != -1)
		{
			throw new StorageServerException("Context.setQueryTimeout called with invalid parameter "+p_seconds,this);
		}
		m_selectTimeout = p_seconds;
	}

    public void notifyContextHolderCountChanged()
    {
        if (m_taskAgent != null)
        {
            m_taskAgent.updateCurrentContextHolderCount(ContextHolderManager.getInstance().getNumberOfInstanceInsideOfTransaction(this));
        }
    }

	/**
	 * Should be called if we are performing a roll back, when we are certain that roll back does not occure as an exception
	 */
	public void disableDirtyTransactionCheckingOnRollback()
	{
		// Suppresses the dirty-rollback log for intentional rollbacks. The flag is never turned
		// back on.
		m_checkDirtyTransactionOnRollback = false;
	}

    @Override
    public void intentionallyRollingBackChanges()
    {
	    // Same effect as disableDirtyTransactionCheckingOnRollback().
	    m_checkDirtyTransactionOnRollback = false;
    }

	public void setInfinityLockedDirectoryInTransaction()
	{
		m_infinityLockedDirectoryExists = true;
	}

	public boolean isInfinityLockedDirectoryInTransaction()
	{
		return m_infinityLockedDirectoryExists;
	}

	public int getQueryTimeout()
	{
		return m_selectTimeout;
	}

    public static void registerException(BridelinException p_exception)
    {
        // Records the exception only for the current thread. It is read and reset by the next
        // endTransaction on that thread, which then skips the dirty-rollback log.
        if (!(p_exception instanceof ContextException))
        {
            m_hasNoncontextException.set(true);
        }
    }
	/**
	 * Constructor for a context of the unauthenticated principal
	 */
	protected ContextImpl(Properties p_prop) throws StorageServerException
	{
		try
		{
			// This constructor builds a context for the unauthenticated principal.
			BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
			m_user = l_xyCoreInstance.getUnauthenticatedPrincipal();

			if (p_prop == null)
			{
				m_prop = new Properties();
			}
			else
			{
				m_prop = p_prop;
			}

			initializeLogicalOperation(getContextCreationLocation());
		}
		catch (StorageServerException l_sse)
		{
			throw l_sse;
		}
		catch (com.bridelin.common.api.BridelinException l_xe)
		{
			throw new StorageServerException("ContextImpl:1231", l_xe, this);
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Safety net for contexts dropped without commit or rollback: open connections or a
		// Hibernate session trigger a rollback, with logging when enabled.
		try
		{
			// just in case someone didn't call rollback or commit...
			try
			{
				boolean l_needRollback = false;
				if (!m_usedConnections.isEmpty())
				{
					l_needRollback = true;
					if (XSSLog.m_bInfo)
					{
						String l_msg = "Finalization method called on context with used connection(s). \n";
						l_msg += " Props: "+m_prop.toString();
						if (!XSSLog.m_bJdbcConnPoolTrace && !XSSLogContextTrace.m_bTraceOn)
						{
							l_msg += "\n Turn on JDBC Pool tracing to get more info.";
						}
						XSSLog.log(1, "ContextImpl:1155", l_msg);
					}
					if (XSSLog.m_bJdbcConnPoolTrace || XSSLogContextTrace.m_bTraceOn)
					{
						for (Object l_conn : m_usedConnections.values())
						{
							String l_msg = "Stacktrace of a connection ("+l_conn.toString()+"): "+((JDBCConnection)l_conn).getStacktrace();
							if (XSSLog.m_bJdbcConnPoolTrace)
							{
								XSSLog.log(14,"ContextImpl:1158", l_msg);
							}
							else
							{
								if (XSSLogContextTrace.m_bTraceOn)
								{
									XSSLogContextTrace.logTrace("ContextImpl:1158", l_msg);
								}
							}
						}
					}
				}
				else if (getHibernateSession() != null)
				{
					l_needRollback = true;
					if (XSSLog.m_bInfo)
					{
						String l_msg = "Finalization method called on context with hibernate session. \n";
						l_msg += " Props: "+m_prop.toString();
						XSSLog.log(1, "ContextImpl:1280", l_msg);
					}
				}

				if (l_needRollback)
				{
					endTransaction(false);
				}
			}
			catch (StorageServerException l_ide)
			{
				XSSLog.log(0, "ContextImpl:1291", l_ide.getStackTraceAsString());
			}

			// super.finalize() runs only if the rollback block completed or threw
			// StorageServerException. Any other throwable is logged and rethrown.
			super.finalize();
		}
		catch (Throwable t)
		{
			XSSLog.logException(0, "ContextImpl:1296 Object was not finalized due to ", t);
			throw t;
		}
	}


//--------------------------------------------------------
// Methods for the private parts of the class
//--------------------------------------------------------

	private void setTimeoutForConnection(JDBCConnection p_connection) throws StorageServerException
	{
		try
		{
			p_connection.setTimeoutForSelectQueries(m_selectTimeout);
		}
		catch (InternalException e)
		{
			throw new StorageServerException("", e, this);
		}
	}

	/**
	 * Applies superuser permissions (for file and workflow system) on a call,
	 * if he belongs to the superuser groups.
	 */
	private void applySuperUserPermissionsIfNeeded()
	{
		if (!m_applySuperUserPermissionsCalled)
		{
			// The flag is set before the check, so a failed lookup is logged and never retried for
			// this context.
			m_applySuperUserPermissionsCalled = true;

			// dont call this for contexts created for admin
			if (m_prop.getProperty("Bridelin.IsCreateForAdmin") == null
					|| !m_prop.getProperty("Bridelin.IsCreateForAdmin").equalsIgnoreCase("true"))
			{
				try
				{
					boolean l_applyPermissions = GlobalUserCacheManager.isInSuperUserGroup(getContextUser().getPrincipalID(), this);
					if (l_applyPermissions)
					{
						setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
						setWorkflowSecurityManager(WorkflowAdminSecurityManager.getInstance());
					}
				}
				catch (BridelinException l_xe)
				{
					XSSLog.logException(0, "ContextImpl:1263", l_xe);
				}
			}
		}
	}

	/**
	 * Puts a value into the read cache, enforcing the transaction read entry limit.
	 *
	 * @param p_key key that identifies object in cache
	 * @param p_value value to store
	 * @throws TransactionLimitExceededException
	 */
	private void putDirectoryEntryIntoCacheInternal(String p_key, Object p_value) throws TransactionLimitExceededException
	{
		// A limit of -1 means unlimited. The check runs before the put, on the size before adding.
		// With a limit of 100, the 101st entry is still accepted and the next put throws, even
		// when it would only replace an existing key.
		int l_limit = Parameters.getTransactionReadEntryLimit();
		boolean l_unlimited = ((-1) == l_limit);
		if( !l_unlimited && m_directoryEntries.size() > l_limit)
		{
			throw new TransactionLimitExceededException
				("ContextImpl:1281 The attempted operation failed because you exceeded the maximum number of changes allowed at one time. " +
				 "Please try again on a smaller set of files and/or folders or contact your System Administrator for assistance.",
				 null, this);
		}
		m_directoryEntries.put(p_key, p_value);
	}
	
	/**
	 * This method will take care of commit or rollback,
	 * connection cleanup etc.
	 *
	 * @param p_commit    Whether it should be committed or rolled back
	 * @exception StorageServerException    Thrown when the transaction cannot be rolled back or commited.
	 */
	private synchronized void endTransaction(boolean p_commit) throws StorageServerException
	{
		boolean l_shouldCommit = p_commit;
		try
		{
			try
			{
				try
				{
					// Logs only when a rollback was requested on dirty connections and nothing
					// explains it. There must be no aborting exception on this context and no
					// non-context exception registered for this thread.
					if (isDirty() && !p_commit && !isTransactionAborted() && !Boolean.TRUE.equals(m_hasNoncontextException.get()))
					{
						// a dirty transaction rolled back without any exception is logged
						if (XSSLog.m_bInfo && m_checkDirtyTransactionOnRollback)
						{
							if (RuntimeProperties.getInstance().getBooleanValue("ContextImpl.trackDirtyAndRolledbackTransactionsWithNoException", false))
							{
								XSSLog.logWithStackTrace(1, "ContextImpl:1478",  "Found dirty transaction to be rolled back but no exception.");
							}
						}
					}

					// The flag is per thread and is reset here, so one transaction's registered
					// exception does not silence the check for the next transaction on the same
					// thread.
					m_hasNoncontextException.set(false);

					m_lockGuard.endTransaction();
					reportCacheStatusAtEndTransactionToAgent();
					// Directory entries post their changes and end their transactions before the
					// connections commit, so their DB work is part of the commit.
					postChanges(l_shouldCommit, true);

					BridelinHibernateSession l_hibernateSession = getHibernateSession();
					if (l_hibernateSession != null)
					{
						if (l_shouldCommit)
						{
							l_hibernateSession.reallyFlush();
						} else
						{
							l_hibernateSession.clear();
						}
						l_hibernateSession.reallyClose();
						setHibernateSession(null);
					}
				}
				catch (Throwable l_t)
				{
					// any failure turns the commit into a rollback
					l_shouldCommit = false;
					throw l_t;
				}
				// Reached only when no throwable was raised above. A failed transaction keeps its
				// transactional data map and does not tell the agent that the transaction
				// finished.
				m_transactionalData = new Hashtable<Object, Object>(0);
				finishTransactionForAgent(l_shouldCommit);
			}
			finally
			{
				// cycle through connections and call commit or roll back on all connections
				// and return them to the pool
				synchronized(m_usedConnections)
				{
					Exception l_error = null;
					for (Iterator<String> l_e = m_usedConnections.keySet().iterator(); l_e.hasNext();)
					{
						String l_connectionName = l_e.next();
						JDBCConnection l_dbcon = m_usedConnections.get(l_connectionName);

						// Each connection is removed from the map before commit or rollback. The
						// map is therefore empty afterwards even if a commit fails, and isDirty()
						// and finalize() no longer see it.
						l_e.remove();
						try
						{
							if (!l_dbcon.isClosed())
							{
								if (l_shouldCommit)
								{
									l_dbcon.commit();
									if (m_notifyQuartz)
									{
										Reactor.notifyQuartzThreads();
									}
								}
								else
								{
									l_dbcon.rollback();
								}
							}
						}
						catch (SQLException l_se)
						{
							// Only the last error is kept, because each failure overwrites
							// l_error. It is thrown at the end, after every cleanup step has run.
							l_error = l_se;
						}
						// even if we failed to commit, return the conn to the pool
						try
						{
							// The connection goes back to its pool whether or not the commit or
							// rollback succeeded.
							JDBCConnectionPool.returnConnection(l_dbcon);
						}
						catch (InternalException l_ie)
						{
							l_error = l_ie;
							if(XSSLog.m_bJdbcConnPoolTrace)
							{
								XSSLog.log(14,"ContextImpl:800","Problem returning connection '"+l_dbcon+"' to pool");
							}
							l_dbcon = null;
							//we will collect problematic connection here
							System.gc();
						}
					}
					// Cluster-wide reload and update run only after the connections have been
					// committed or rolled back. Both flag sets are then replaced with fresh ones
					// for the next transaction.
					if (m_cacheReloadFlagSet.isReloadNeeded())
					{
						InternalAdminUtil.reloadAllServers(CacheMaster.getReloadProperties(this));

						CacheMaster.updateCacheUpdateFlagSet(this);
						m_cacheReloadFlagSet = new CacheReloadFlagSet();
					}

					if (m_cacheUpdateFlagSet.isUpdateNeeded())
					{
						InternalAdminUtil.updateAllServers(CacheMaster.getUpdateProperties(this));
						m_cacheUpdateFlagSet = new CacheUpdateFlagSet();
					}

					// end the transaction for the workflow context holders
					m_workflowContextManager.endTransaction(this);

					if (l_shouldCommit)
					{
						if (m_notifyWorkflowScheduler)
						{
							WorkflowExecutor.getInstance().notifyExecutorOfAction();
						}

						try
						{
							// Context caches publish their data only on commit.
							// clearContextCaches() below runs in both cases.
							applyContextCaches();
						}
						catch (InternalException l_ie)
						{
							l_error = l_ie;
						}
					}
					clearContextCaches();

					// Only real entries get endReadTransaction(). Boolean.FALSE markers for
					// entries that do not exist are skipped.
					for (Object l_directoryEntry : m_directoryEntries.values())
					{
						if (l_directoryEntry instanceof DirectoryEntry)
						{
							((DirectoryEntry)l_directoryEntry).endReadTransaction();
						}
					}

					m_directoryEntries.clear();
					m_entryIdEntries.clear();
					m_bandwidthAvailable.clear();
					m_principalCache.clear();
					m_lockedBlobs.clear();
					callUpdateMemoryConsumed();

					m_infinityLockedDirectoryExists = false;
					m_notifyQuartz = false;
					m_notifyWorkflowScheduler = false;

					for (Iterator<UserBasePropertyStore> l_propIter = m_changedUserBasePropertyStores.values().iterator(); l_propIter.hasNext();)
					{
						UserBasePropertyStore l_userProps = l_propIter.next();
						l_userProps.clearCaches();
					}

					m_changedUserBasePropertyStores.clear();

					// if we failed, throw later on so the above tasks get done
					if (l_error != null)
					{
						throw new StorageServerException("ContextImpl:100", l_error, this);
					}
				}
			}
		}
		finally
		{
			// Observers always receive OBSERVERED_COMMIT (0) or OBSERVERED_ROLLBACK (1),
			// reflecting l_shouldCommit after any downgrade to a rollback.
			setChanged();
			notifyObservers(l_shouldCommit ? OBSERVERED_COMMIT : OBSERVERED_ROLLBACK);
		}
	}

	/**
	 * Method to clean up files that were created for aborted transaction.
	 * @throws PrepareException
	 * @throws StorageServerException
	 */
	private void performAbortCleanup() throws PrepareException, StorageServerException
	{

		endTransaction(false);
		clearEvents();

		// if we got here by an Exception, rethrow the Exception
		if (m_exceptions.size() > 0)
		{
			Exception[] l_e = new Exception[m_exceptions.size()];
			l_e = m_exceptions.toArray(l_e);
			throw new PrepareException(l_e, this);
		}
		else
		{
			throw new StorageServerException("ContextImpl:1088", this);
		}
	}

	/**
	 * Method called to get a new instance of the FileSystemSecurityManager
	 * listed in the configuration.  If it cannot be loaded, the standard
	 * manager is used instead, unless the configured class has the wrong type.
	 *
	 * @return FileSystemSecurityManager6 object
	 */
	private static FileSystemSecurityManager6 initManager()
	{
		FileSystemSecurityManager6 l_mgr = null;
		try
		{
			String l_className = Parameters.getGlobalParameter(Parameters.FILE_SYSTEM_SECURITY_MANAGER_CLASS).getValue();
			l_mgr = (FileSystemSecurityManager6) Class.forName(l_className).newInstance();
		}
		catch (Exception l_e)
		{
			XSSLog.logException(0, "ERROR: Failed to load FileSystemSecurityManager class", l_e);

			//a configured class of the wrong type does not fall back to the default class
			if(!(l_e instanceof ClassCastException))
			{
				try
				{
					l_mgr = (FileSystemSecurityManager6)Class.forName("com.bridelin.storageServer.security.api.FileSystemStandardSecurityManager").newInstance();
				}
				catch (Exception l_e2)
				{
					XSSLog.logException(0, "ERROR: Failed to load default FileSystemSecurityManager class", l_e2);
					// Failure of the standard class is fatal to the caller, as an unchecked
					// exception with no message. The cause is only in the log.
					throw new RuntimeException();
				}
			}
		}
		return l_mgr;
	}

    private static WorkflowSecurityManager initWorkflowManager()
    {
        WorkflowSecurityManager l_mgr = null;
        try
        {
            String l_className = Parameters.getGlobalParameter(Parameters.WORKFLOW_SECURITY_MANAGER_CLASS).getValue();
            l_mgr = (WorkflowSecurityManager) Class.forName(l_className).newInstance();
        }
        catch (Exception l_e)
        {
            XSSLog.logException(0, "ERROR: Failed to load WorkflowSecurityManager class", l_e);

            //a configured class of the wrong type does not fall back to the default class
            if(!(l_e instanceof ClassCastException))
            {

                try
                {
                    l_mgr = (WorkflowSecurityManager)Class.forName(WorkflowStandardSecurityManager.class.getName()).newInstance();
                }
                catch (Exception l_e2)
                {
                    XSSLog.logException(0, "ERROR: Failed to load default WorkflowSecurityManager class", l_e2);
                    throw new RuntimeException();
                }
            }
        }


        return l_mgr;


    }


	/**
	 * Method that will post all the changes on all of the directory entries
	 * that were changed.
	 */
	private void postChanges( boolean p_doDBwork, boolean p_endTransaction) throws StorageServerException
	{
		synchronized (m_changedDirectoryEntries)
		{
			// Entries post in the order they were added, under the list lock. The list is cleared
			// only if every post succeeds.
			for (int i = 0; i < m_changedDirectoryEntries.size(); i++)
			{
				m_changedDirectoryEntries.get(i).postChanges(p_doDBwork);

				// if we were asked to end the transaction, tell the DE to do so
				if (p_endTransaction)
				{
					m_changedDirectoryEntries.get(i).endTransaction();
				}
			}
			m_changedDirectoryEntries.clear();
		}
	}

	/**
	 * Checks that the object being operated on was created by this context
	 *
	 * @param p_entry		File system entry to check
	 * @exception StorageServerException	Thrown if the entry was not created by the context
	 */
	private void checkCorrectContext(FileSystemEntry p_entry) throws StorageServerException
	{
		// Permission checks require the entry to belong to this context. A null entry, or an entry
		// without a context, is rejected. The cast means a FileSystemEntry that is not a
		// DirectoryEntry fails with ClassCastException.
		if (p_entry == null)
		{
			throw new StorageServerException("ContextImpl:871", this);
		}
		ContextImpl l_entryContext = ((DirectoryEntry)p_entry).getContextImpl();
		if (l_entryContext == null)
		{
			throw new StorageServerException("ContextImpl:873", this);
		}
		if (!(equals(l_entryContext)))
		{
			throw new StorageServerException("ContextImpl:879  The context which is being used to "+
				" check permission is not the same context which was used to get the entry."+
				" If the context users or security management modules are different, "+
				" consistent results cannot be returned.  Look up the entry with the "+
				" same context that is used to check permission.", this);
		}
	}

	/**
	 * Inform memory tracker about changed size of most memory consumer - transaction
	 * cache
	 */
	private void callUpdateMemoryConsumed()
	{
		// inform tracker about new memory consumed
		TopMemoryConsumersTracker.trackMemoryChange(TopMemoryConsumersTracker.TYPE_OF_MEMORY_UNIT.DIRECTORY_ENTRIES, this);
		if (m_taskAgent != null)
		{
			m_taskAgent.updateCurrentReadCacheSize(m_directoryEntries.size());
		}
	}

	/**
	 * Calls apply on all context caches to populate the new data
	 */
	private void applyContextCaches() throws InternalException
	{
		for (int i=0; i<m_contextCaches.length; i++)
		{
			m_contextCaches[i].apply();
		}
	}

	/**
	 * Calls clear on all context caches to dump them
	 */
	private void clearContextCaches()
	{
		for (int i=0; i<m_contextCaches.length; i++)
		{
			m_contextCaches[i].clearCache();
		}
	}

	/**
	 * Tests whether the period has ended yet.
	 *
	 * @param p_periodStart    Time that the period started
	 * @return True if the period has ended given the passed start time
	 */
	private boolean hasPeriodEnded(long p_periodStart)
	{
		long l_now = System.currentTimeMillis();

		int l_interval = Parameters.getBandwidthQuotaIntervalHours();

		// The interval is widened to long before multiplying. For example, 24 h gives 86,400,000
		// ms. An int product would overflow above about 596 h (596 × 3,600,000 ≈ 2.15e9).
		return ((l_now - (((long)l_interval * 60L * 60L * 1000L)) > p_periodStart));
	}

	/**
	 * Starts the logical operation, if not started yet, when a connection is requested.
	 */
	private void startOperationIfNotStarted()
	{
        // Normally the agent exists from construction. This branch logs a stack trace and creates
        // the agent late rather than failing.
        if (m_taskAgent == null)
        {
        	InternalException l_ex = new InternalException();
            XSSLog.log(0, "ContextImpl:1688", "Operation is not initialized for context ID "+getIdForLogging()+" Stacktrace:\n"+l_ex.getStackTraceAsString());
            initializeLogicalOperation(null);
        }
		// The agent is told whether this context runs under the admin file-system manager.
		m_taskAgent.startIfNotStarted(m_securityManager instanceof FileSystemAdminSecurityManager);
	}

	/**
	 * Method that will reset the bytes used this period to zero while setting the period start to reflect now and enter this info into the DB.
	 * This method will actually do the update, not just set change flags.
	 *
	 * @param p_virtualServer     Virtual server for the TopLevelDirectory
	 * @param p_directory          Fully qualified path to the TopLevelDirectory
	 */
	private void resetBandwidthPeriodStart(com.bridelin.common.api.VirtualServer p_virtualServer, String p_directory) throws StorageServerException
	{
		JDBCConnection l_dbcon = getFileSystemConnection(p_virtualServer,FileSystemUtil.getTopLevelDirectory(p_directory));
	   if (l_dbcon == null)
	   {
		   throw new StorageServerException("ContextImpl:40", this);
	   }
	   try
	   {
		   ContextImplSql l_contextImplSql = (ContextImplSql)l_dbcon.sqlClassLookup(m_className);
		   l_contextImplSql.resetBandwidthPeriodStart(l_dbcon, ServletUtil.getGMT(), ((VirtualServerImpl)p_virtualServer).getID(), FileSystemUtil.getTopLevelDirectory(p_directory),FileSystemUtil.getSecondLevelDirectory(p_directory), p_directory);
	   }
	   catch (InternalException l_ie)
	   {
		   throw new StorageServerException("BandwidthUsedListener:20", l_ie, this);
	   }

	}

	/**
	 * A later call keeps the creation location and the operation type, finishing the old agent and
	 * starting a new one. Only the first call, with no agent yet, uses the location string.
	 */
	private void initializeLogicalOperation(String p_createLocation)
    {
        if(m_taskAgent != null)
        {
            int l_location = m_taskAgent.getContextCreationLocationId();
			int l_operation = m_taskAgent.getOperationType();
            m_taskAgent.finish();
            m_taskAgent = new ServerTaskAgent(this, m_user, false, l_location);
			m_taskAgent.setOperationType(l_operation);
        }
        else
        {
            m_taskAgent = new ServerTaskAgent(this, m_user, false, p_createLocation);
        }
    }

	private void reportCacheStatusAtEndTransactionToAgent()
	{
		if(m_taskAgent != null)
		{
			m_taskAgent.storeCacheStatus(m_directoryEntries, m_changedDirectoryEntries);
		}
	}

	private void finishTransactionForAgent(boolean p_commmit)
	{
		if(m_taskAgent != null)
		{
			m_taskAgent.getSqlAgent().endTransaction(p_commmit);
		}

		// A multi-transaction agent survives across transactions. Every other agent is replaced
		// after each transaction.
		if (m_taskAgent == null || !m_taskAgent.getSqlAgent().isMultiTransaction())
		{
			initializeLogicalOperation(null);
		}
	}

	private String getContextCreationLocation()
	{
		String l_return = "";
		// The detailed stack location is used only when the simple-location property is false, and
		// only for ContextImpl itself; subclasses use their simple class name. The stack frame at
		// index 4 is taken, or the frame at index 5 when index 4 is getContextForAdmin, so that
		// wrapper is skipped.
		if (!RuntimeProperties.getInstance().getBooleanValue("ContextImpl.storeSimpleCreationLocation", true) && getClass().getName().equals(ContextImpl.class.getName()))
		{
			StackTraceElement[] l_stack = Thread.currentThread().getStackTrace();
			if (l_stack.length > 5)
			{
				String l_thirdMethod = l_stack[4].getMethodName();
				if ("getContextForAdmin".equals(l_thirdMethod))
				{
					l_return = l_stack[5].toString();
				}
				else
				{
					l_return = l_stack[4].toString();
				}
			}
			else
			{
				l_return = "";
			}
		}
		else
		{
			l_return = getClass().getSimpleName();
		}

		if (m_prop != null)
		{
			String l_ipAddress = m_prop.getProperty("Bridelin.Logger.IPAddress");
			if (StringUtils.isNotBlank(l_ipAddress))
			{
				l_return += " | "+l_ipAddress;
			}
		}

		return l_return;
	}

	private void injectAgentIntoConnection(JDBCConnection p_connection)
	{
		if(m_taskAgent != null)
		{
			p_connection.setSqlAgent(m_taskAgent.getSqlAgent());
		}
	}

    /**
     * Same two-step lazy init as getDefaultFileSystemSecurityManager(): construction happens
     * outside the lock, and the first stored manager wins.
     */
    private static WorkflowSecurityManager getDefaultWorkflowSecurityManager()
    {
        WorkflowSecurityManager l_manager;

        //two steps to limit number of init managers
        synchronized (ContextImpl.class)
        {
            l_manager = m_defaultWfSecurityManager;
        }
        if (l_manager == null)
        {
            l_manager = initWorkflowManager();
        }

        synchronized (ContextImpl.class)
        {
            if (m_defaultWfSecurityManager == null)
            {
                m_defaultWfSecurityManager = l_manager;
            }
            else
            {
                l_manager = m_defaultWfSecurityManager;
            }
        }
        return l_manager;
    }

	/**
     * Method to clean up all event lists.
     */
    private void clearEvents()
    {
        m_uniqueEvents.clear();
        m_events.clear();
    }

	/**
	 * Cached objects for this context, used by the shared memory cache system
	 */
	private ContextCache[] m_contextCaches = ContextCacheManager.getContextCaches();

	/**
	 * flag set to report cache status at commit
	 */
	private CacheReloadFlagSet m_cacheReloadFlagSet = new CacheReloadFlagSet();

	/**
	 * flag set to report cache status at commit
	 */
	private CacheUpdateFlagSet m_cacheUpdateFlagSet = new CacheUpdateFlagSet();

	/**
	 * Connections used in this transaction, by pool name
	 */
	private Map<String, JDBCConnection> m_usedConnections = new HashMap<String, JDBCConnection>(5);

	/**
	 * Transaction cache for all DirectoryEntries touched in this active transaction
	 */
	private Hashtable<String, Object> m_directoryEntries = new Hashtable<String, Object>(10);

	/**
	 * Transaction cache for all DirectoryEntries touched in this active transaction by entryID
	 */
	private Hashtable<String, Object> m_entryIdEntries = new Hashtable<String, Object>(10);

	/**
	 * Transactional cache of whether or not bandwidth is available for a TLD
	 */
	private Map<String, long[]> m_bandwidthAvailable = new Hashtable<String, long[]>(5);

	/**
	 * Cache of any Principals that have been looked up by this Context
	 * in this transaction.
	 */
	private Map<String, Principal> m_principalCache = new Hashtable<String, Principal>(5);

	/**
	 * Map of arbitrary transactional data, not stored in DB
	 */
	private Hashtable<Object, Object> m_transactionalData = new Hashtable<Object, Object>(0);


	/**
	 * Property stores changed in this transaction, by owner; their caches are cleared when it ends
	 */
	private Map<PropertyOwner, UserBasePropertyStore>  m_changedUserBasePropertyStores = new Hashtable<PropertyOwner, UserBasePropertyStore>(5);

	/**
	 * List of events for this Context to be raised when the commit is called.
	 */
	private List<FileSystemEvent> m_events = new Vector<FileSystemEvent>(5);

	/**
	 * Unique events already queued in this Context, used to skip their duplicates.
	 */
	private Set<com.bridelin.storageServer.events.UniqueEvent> m_uniqueEvents = Collections.newSetFromMap(new WeakHashMap<UniqueEvent, Boolean>());

	/**
	 * List of changed entries so we can cause them to run their "postChanges()"
	 * methods
	 */
	private List<DirectoryEntry> m_changedDirectoryEntries = new Vector<DirectoryEntry>(5);

	/**
	 * List of locked blobs during this transaction
	 */
	private Map<String, String> m_lockedBlobs = new HashMap<String, String>(5);

	/**
	 * flag that indicates whether Quartz threads need to be notified
	 */
	private boolean m_notifyQuartz = false;

	/**
	 * flag that indicates whether the workflow executor needs to be notified
	 */
	private boolean m_notifyWorkflowScheduler = false;

	/**
	 * Private flag that is set so the Context doesn't re-perform the Super User check more times than is needed/helpful in the caller application
	 */
	private boolean m_applySuperUserPermissionsCalled = false;

	/**
	 * Private flag to turn off dirty transaction checking under certain situations
	 */
	private boolean m_checkDirtyTransactionOnRollback = true;

	/**
	 * Object that holds data about Contexts that we need to check against when certain actions are performed
	 */
	private ContextHolderManager m_workflowContextManager = ContextHolderManager.getInstance();

	/**
	 * Shared workflow manager filled by getDefaultWorkflowSecurityManager(); guarded by the class
	 * lock.
	 */
	private static WorkflowSecurityManager m_defaultWfSecurityManager;

	/**
     * WfSecurityManager to check permissions for Workflow actions
     */
    private WorkflowSecurityManager m_wfSecurityManager = getDefaultWorkflowSecurityManager();

	/**
	 * -1 means select statements have no time limit.
	 */
	private int m_selectTimeout = -1;

	/**
	 * hibernate session to be used when processing events
	 */
	private BridelinHibernateSession m_session;

	private ContextConfigData m_contextConfig;

	/**
	 * Object that takes care about virtual locking of file system entries in DB
	 */
	private FileEntryDbLockGuard m_lockGuard = new FileEntryDbLockGuard();

	/**
	 * tells whether infinity locked directory is locked in transaction
	 */

	private boolean m_infinityLockedDirectoryExists = false;

	/**
	 * Class name used to look up the SQL implementation
	 */
	private static String m_className = "com.bridelin.security.ContextImpl";

	/**
	 * Component for adding logical operation log entry info to this context as well as other worker threads that might be connected/forked/branched with this context
	 */
    private ServerTaskAgent m_taskAgent;

	/**
	 * Threadlocal that stores info whether there was xython excection not originating from ContextExcetion or its subclass.
	 */
	private static ThreadLocal<Boolean> m_hasNoncontextException = new ThreadLocal<Boolean>();

	/**
	 * If true, the current thread is an event processing thread and its transactional data enables asynchronous events.
	 */
	private static ThreadLocal<Boolean> m_commitableDuringShutdown = new ThreadLocal<Boolean>();

}
