package com.bridelin.storageServer.permissions.batched;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.StorageServerContextFreeException;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperation;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.EntryPermissionException;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemNullResource;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.batchedProcessing.PermissionChangeDefinition;
import com.bridelin.storageServer.permissions.AccessControlEntryImpl;
import com.bridelin.storageServer.permissions.DirectoryAccessControlEntryImpl;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Batched operation that assigns or overwrites access control entries
 */

public class AccessControlEntryOperation extends BatchedFileSystemOperation
{
	/**
	 * Constructs the BatchedFileSystemOperation using a list of access control entry changes, the type of operation (overwrite or non-overwrite),
	 * whether or not to allow grant read, and whether or not to ignore errors of Entry Permission.
	 * 
	 * @param p_aceOperationType Specifies the operation as an overwrite or non-overwrite.
	 * @param p_aceConfigList List of configurations to populate or append to ACEs as specified.
	 * @param p_allowGrantRead Allows a user with read permissions to grant read permissions to other users. 
	 * @param p_ignoreErrors Set if we ignore errors value in PermissionChange entity
	 */
	public AccessControlEntryOperation(PermissionChangeDefinition.CHANGE_TYPE p_aceOperationType, List<AccessControlEntryChange> p_aceConfigList, boolean p_allowGrantRead, boolean p_ignoreErrors)
							throws StorageServerContextFreeException
	{
		if(p_aceOperationType == PermissionChangeDefinition.CHANGE_TYPE.OVERWRITE_OP)
		{
			// Since some configurations are allowed to have null permissions in non-overwrite operations
			// all configurations must have non-null permissions in overwrite operations. 
			for(AccessControlEntryChange l_config : p_aceConfigList)
			{
				if(!areAllPermissionsSet(l_config))
				{
					throw new StorageServerContextFreeException("Received null permission value in permissions for principal ID " + l_config.getPrincipalID());
				}
			}
		}
		m_aceOperationType = p_aceOperationType;
		m_configList = p_aceConfigList;
		m_allowGrantRead = p_allowGrantRead;
		m_ignoreErrors = p_ignoreErrors;
	}
	
	/**
	 * Performs an AccessControlEntry operation on one entry of the batch
	 * 
	 * @param p_entry the current entry being processed in the operation 
	 * 
	 * @param p_direction TR_DOWN or TR_UP
	 */
	public void doOperationOnOneEntry(FileSystemEntry p_entry, TraversingDirection p_direction, Context p_context)
										throws BridelinException
	{
		// The scan for the current user's configuration runs until a match is found; once found,
		// it is never repeated for later entries of the batch. With no match it runs again for
		// every entry.
		if(!m_currentUserIsInChangeList)
		{
			// Only one configuration may target the current user. Its ACE change is deferred so
			// that every other principal's change is checked and applied while the user still
			// holds their present rights on the entry.
			for(AccessControlEntryChange l_config : m_configList)
			{
				// If the config changes permissions for the current user, save the current user's
				// configuration and remove it from the list of Principal ID/Permission configurations
				// to process it last. 
				if(p_context.getContextUser().getPrincipalID().equals(l_config.getPrincipalID()))
				{
					// A second configuration for the current user is rejected instead of letting
					// one silently replace the other.
					if(m_currentUserIsInChangeList)
					{
						throw new StorageServerContextFreeException("Two change configurations for current user found. " +
								" Current user principal ID: " + p_context.getContextUser().getPrincipalID());
					}
					m_currentUserIsInChangeList = true;
					m_currentUserConfig = l_config;
				}
			}
			if(m_currentUserIsInChangeList)
			{
				// This removes the user's configuration from the same list object given to the
				// constructor, so the caller's list is changed too. Later entries then loop only
				// over the other principals.
				m_configList.remove(m_currentUserConfig);
			}
		}
		
		// In both branches the current user's change is applied after all others. If the user
		// dropped their own permissionable right first, the checks for the remaining principals
		// could fail.
		if(m_aceOperationType == PermissionChangeDefinition.CHANGE_TYPE.OVERWRITE_OP)
		{
			doOverwriteOperation(p_entry, m_configList, p_direction, p_context);
		}
		else if(m_aceOperationType == PermissionChangeDefinition.CHANGE_TYPE.NON_OVERWRITE_OP)
		{
			for(AccessControlEntryChange l_config : m_configList)
			{
				if(l_config.getSingleChangeType() == AccessControlEntryChange.SINGLE_CHANGE_TYPE.DELETE_OP)
				{
					doDeleteOperation(p_entry, l_config, p_direction, p_context);
				}
				else
				{
					doModifyOperation(p_entry, l_config, p_direction, p_context);
				}
			}
			
			// The deferred current-user change uses the same delete/modify dispatch as the other
			// configurations.
			if(m_currentUserIsInChangeList)
			{
				if(m_currentUserConfig.getSingleChangeType() == AccessControlEntryChange.SINGLE_CHANGE_TYPE.DELETE_OP)
				{
					doDeleteOperation(p_entry, m_currentUserConfig, p_direction, p_context);
				}
				else
				{
					doModifyOperation(p_entry, m_currentUserConfig, p_direction, p_context);
				}
			}
		}
		else
		{
			// Only OVERWRITE_OP and NON_OVERWRITE_OP are handled; any other value fails every
			// entry.
			throw new StorageServerContextFreeException("Invalid ACE_OPERATION_TYPE : " + m_aceOperationType);
		}

	}

	/**
	 * Returns the type of traversal of this operator to a BatchedFileSystemOperator 
	 * @return DOWN_AND_UP
	 */
	public BatchedFileSystemOperator.TraversalType getOperationTraversalType()
	{
		// The operator visits each directory twice, once going down and once coming back up.
		// Delete and overwrite act only on TR_DOWN, while modify uses both directions.
		return BatchedFileSystemOperator.TraversalType.DOWN_AND_UP;
	}

	/**
	 * Returns the name of the processor to this operator's BatchedFileSystemOperator 
	 * @return "Access Control Entry operation"
	 */
	public String getOperationNameForLogging()
	{
		return "Access Control Entry operation";
	}
	
	/**
	 * Performs an AccessControlEntry overwrite operation on one entry of the batch.
	 * All existing ACEs of p_entry that have a configuration in p_configList are reset to that configuration,
	 * all other ACEs are deleted. The current user's permissions are processed last.
	 * 
	 * @param p_entry the current entry being processed in the operation 
	 * 
	 * @param p_configList Contains the principal ID and permission configurations for this entry
	 * 
	 * @param p_direction TR_DOWN or TR_UP
	 */
	private void doOverwriteOperation(FileSystemEntry p_entry, List<AccessControlEntryChange> p_configList, TraversingDirection p_direction, Context p_context)
										throws BridelinException
	{
		// Overwrite works only on the way down, so each entry is reset exactly once per batch.
		if(p_direction == TraversingDirection.TR_DOWN)
		{	
			// Set data structure up that allows us to remove principals that got processed
			// and then are left with a list of existing ACEs that are not in the 
			// configuration list 
			AccessControlEntry[] l_currentEntryACEsArray = p_entry.getPrincipalAccessControlEntries();
			// Creates a vector out of the  array; Vectors allow one to remove objects easily, arrays don't.
			Vector<AccessControlEntry> l_currentEntryACEs = new Vector<AccessControlEntry>(Arrays.asList(l_currentEntryACEsArray));
			// For each Principal ID/Permission configuration in this AccessControlEntry operation 
			// overwrite the permissions for the entry with the configuration,
			// and remove the matching ACE from the vector l_currentEntryACEs
			for(AccessControlEntryChange l_config : p_configList)
			{
				// The ACE is fetched even when the principal has none on this entry yet.
				// overwriteOneEntryACE relies on the returned object to reset the values.
				AccessControlEntry l_currentACE =  p_entry.getAccessControlEntry(l_config.getPrincipalID());
				overwriteOneEntryACE(p_entry, l_config, l_currentACE);
				// The removal goes by equals. An ACE not in the Vector leaves it unchanged.
				l_currentEntryACEs.remove(l_currentACE);
			}
			// For every AccessControlEntry in this entry that didn't get overwritten
			// because a configuration wasn't present for a Principal that has permissions for this 
			// entry.
			boolean l_entryHasCurrentUsersPermissions = false;
			// Leftover ACEs are deleted one by one. The current user's ACE is skipped here so that
			// the user does not lose rights while other ACEs are still being processed.
			while(l_currentEntryACEs.size() > 0)
			{
				AccessControlEntry l_accessControlEntry = l_currentEntryACEs.remove(0);
				// If the Principal for the AccessControlEntry is the current user of
				// this operation do not delete their permissions yet.
				// Instead save this value so that the current user's permissions change can be processed last
				if(l_accessControlEntry.getPrincipalID().equals(p_context.getContextUser().getPrincipalID()))
				{
					l_entryHasCurrentUsersPermissions = true;
					continue;
				}
				p_entry.deleteAccessControlEntry(l_accessControlEntry.getPrincipalID());	
			}

			// Now process the permissions for the current user, but only if they were reflected in the configuration.
			if(m_currentUserIsInChangeList)
			{
				// The current user's configuration was taken out of m_configList, so it is applied
				// here, after all other principals.
				AccessControlEntry l_currentACE =  p_entry.getAccessControlEntry(m_currentUserConfig.getPrincipalID());
				overwriteOneEntryACE(p_entry, m_currentUserConfig, l_currentACE);
			}
			// Previously the current user had permissions that weren't in the configuration. In the case
			// of an overwrite, we want to remove these permissions.
			else if(l_entryHasCurrentUsersPermissions)
			{
				// In an overwrite, the user's own ACE is removed too if no configuration was given
				// for it, but only as the last step.
				p_entry.deleteAccessControlEntry(p_context.getContextUser().getPrincipalID());	
			}
		}
	}
	
	/**
	 * Resets every value of one ACE from a fully populated configuration. Directory ACEs also get
	 * the four child-inherit values, and file ACEs get only the four basic ones.
	 */
	private void overwriteOneEntryACE(FileSystemEntry p_entry, AccessControlEntryChange p_config,
									  AccessControlEntry l_currentACE)
									throws BridelinException
	{
		// Since some configurations are allowed to have null permissions in non-overwrite operations
		// all configurations must have non-null permissions in overwrite operations. 
		if(!areAllPermissionsSet(p_config))
		{
			throw new StorageServerContextFreeException("Received null permission value in permissions for principal ID " +
					p_config.getPrincipalID() + " when processing " + p_entry.getName());
		}

		// Any ACE that is not a directory ACE is cast to AccessControlEntryImpl, so
		// getAccessControlEntry has to return one of these two types.
		if(l_currentACE instanceof DirectoryAccessControlEntryImpl)
		{
			((DirectoryAccessControlEntryImpl) l_currentACE).resetAccessControlEntry(p_config.getReadable().booleanValue(),p_config.getWriteable().booleanValue(),
					p_config.getDeleteable().booleanValue(), p_config.getPermissionable().booleanValue(), p_config.getChildInheritReadable().booleanValue(), 
					p_config.getChildInheritWriteable().booleanValue(), p_config.getChildInheritDeleteable().booleanValue(), 
					p_config.getChildInheritPermissionable().booleanValue());
		}
		else
		{
			((AccessControlEntryImpl) l_currentACE).resetAccessControlEntry(p_config.getReadable(),p_config.getWriteable(),
															 p_config.getDeleteable(), p_config.getPermissionable());
		}
	}
	
	/**
	 * For overwrite operations, the changes may not have certain permissions null because the change will reset
	 * the AccessControlEntry completely so it needs all of the values
	 * @param p_aceChange
	 * @return true if none of the ACEChange's permissions are null
	 * @throws StorageServerContextFreeException
	 */
	private boolean areAllPermissionsSet(AccessControlEntryChange p_aceChange)
		throws StorageServerContextFreeException
	{
		// Returns false if any one of the eight values is null, including the child-inherit ones,
		// even for configurations that are later applied to files.
		if(p_aceChange.getReadable() == null || p_aceChange.getWriteable() == null ||
		   p_aceChange.getDeleteable() == null || p_aceChange.getPermissionable() == null ||
		   p_aceChange.getChildInheritReadable() == null || p_aceChange.getChildInheritWriteable() == null ||
		   p_aceChange.getChildInheritDeleteable() == null || p_aceChange.getChildInheritPermissionable() == null)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * If the current user is the entryOwner or entryPermissionable then they can order any given permission
	 * change.  Otherwise, if allowGrantRead is true, they can only order a change that keeps the current
	 * permissions or grants read.  Otherwise the current user can not perform the change.
	 * @param p_secMgr FileSystemSecurityManager with current permissions of the user that is batch processing
	 * @param p_currentUser user attempting to process the permission change batch
	 * @param p_entry entry being permission changed
	 * @param p_activePermissions current permissions for the entry
	 * @param p_requestedPermissions permissions to which the user wants to change
	 * 
	 * @return true if the the change is allowed
	 */
	private boolean userHasPermissionsForChange(FileSystemSecurityManager6 p_secMgr, UserBase p_currentUser, FileSystemEntry p_entry,
									  AccessControlEntry p_activePermissions, AccessControlEntryChange p_requestedPermissions)
											throws BridelinException
	{
		// The check compares the entry's ACE with a change for the same principal; a mismatch is
		// treated as a programming error, not a denial.
		if(!p_activePermissions.getPrincipalID().equals(p_requestedPermissions.getPrincipalID()))
		{
			throw new StorageServerContextFreeException("Active and requested permissions principals do not match. Active: " +
					p_activePermissions.getPrincipalID() + " Requested: " + p_requestedPermissions.getPrincipalID());
		}
		// If the user has the ability to set permissions they can make the change.
		if(p_secMgr.isEntryOwner(p_entry) || p_secMgr.isEntryPermissionable(p_entry))
		{
			return true;
		}
		else if(!m_allowGrantRead)
		{
			return false; // since the user doesn't have permission to set ACEs, allowGrantRead must be turned on
		}
		else // with allowGrantRead, make sure read is not removed and no other permission is changed
		{
			// A null requested value means "unchanged", so it never causes a refusal.
			if(p_requestedPermissions.getReadable() != null && 
					(p_activePermissions.isReadable() && !p_requestedPermissions.getReadable()))
			{
				return false;
			}
			
			// Write, delete and permissionable must equal their active values when given, so no
			// other right can be granted or removed through grant read.
			if((p_requestedPermissions.getWriteable() != null && p_activePermissions.isWriteable() != p_requestedPermissions.getWriteable().booleanValue()) ||
			   (p_requestedPermissions.getDeleteable() != null && p_activePermissions.isDeleteable() != p_requestedPermissions.getDeleteable().booleanValue()) ||
			   (p_requestedPermissions.getPermissionable() != null && p_activePermissions.isPermissionable() != p_requestedPermissions.getPermissionable().booleanValue()))
			{
				return false;
			}
			
			// Check inheritable access if necessary
			if(p_activePermissions instanceof DirectoryAccessControlEntryImpl)
			{
				DirectoryAccessControlEntryImpl l_dirActivePermissions = (DirectoryAccessControlEntryImpl) p_activePermissions;
				// For directories, child-inherit read may be turned on but not off, and the other
				// child-inherit values must stay as they are, matching the rule for the entry's
				// own rights.
				if((p_requestedPermissions.getChildInheritReadable() != null && l_dirActivePermissions.isChildInheritReadable() && 
						!p_requestedPermissions.getChildInheritReadable()) ||
				   (p_requestedPermissions.getChildInheritWriteable() != null && l_dirActivePermissions.isChildInheritWriteable() != p_requestedPermissions.getChildInheritWriteable().booleanValue()) ||
				   (p_requestedPermissions.getChildInheritDeleteable() != null && l_dirActivePermissions.isChildInheritDeleteable() != p_requestedPermissions.getChildInheritDeleteable().booleanValue()) ||
				   (p_requestedPermissions.getChildInheritPermissionable() != null && l_dirActivePermissions.isChildInheritPermissionable() != p_requestedPermissions.getChildInheritPermissionable().booleanValue()))
				{
					return false;	
				}
			}
			return true;
		}
	}
	
	/**
	 * Performs an AccessControlEntry delete operation on one entry of the batch, deleting the ACE of the
	 * principal specified in p_config.
	 * 
	 * @param p_entry the current entry being processed in the operation 
	 * 
	 * @param p_config Contains the principal ID and permission configurations for this entry
	 * 
	 * @param p_direction TR_DOWN or TR_UP
	 */
	private void doDeleteOperation(FileSystemEntry p_entry, AccessControlEntryChange p_config, TraversingDirection p_direction, Context p_context)
										throws BridelinException
	{
		// The delete acts on the way down only; the upward visit of a directory does nothing.
		if(p_direction == TraversingDirection.TR_DOWN)
		{		
			p_entry.deleteAccessControlEntry(p_config.getPrincipalID());	
		}
	}
	
	/**
	 * Performs an AccessControlEntry modify operation on one entry of the batch, changing the ACE of the
	 * principal specified in p_config.
	 * 
	 * @param p_entry the current entry being processed in the operation 
	 * 
	 * @param p_config Contains the principal ID and permission configurations for this entry
	 * 
	 * @param p_direction TR_DOWN or TR_UP
	 */
	private void doModifyOperation(FileSystemEntry p_entry, AccessControlEntryChange p_config, TraversingDirection p_direction, Context p_context)
										throws BridelinException
	{
		// l_secMgr keeps the caller's security manager. The permission checks below use it, while
		// the writes themselves run under the admin manager installed next.
		FileSystemSecurityManager6 l_secMgr = null;
		try
		{
			// save old secMgr so it can be put back
			l_secMgr = p_context.getContextFileSystemSecurityManager6();
			// Under the admin manager, the ACE setters are not blocked by the caller's own rights;
			// what the caller may do is decided only by userHasPermissionsForChange.
			p_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
			
			// On the way back up the tree apply the restrictive part of the change to the directory
			if(p_direction != TraversingDirection.TR_DOWN)
			{
				doRestrictiveChangeOnDir((FileSystemDirectory) p_entry, l_secMgr, p_config,p_context);
			}
			else // if going down the tree check permissions as appropriate
			{
				// A file is visited once, so the whole change, including values set to false, is
				// applied in one step.
				if (p_entry instanceof FileSystemFile)
				{			
					try
					{
						AccessControlEntryImpl l_currentACE = (AccessControlEntryImpl) p_entry.getAccessControlEntry(p_config.getPrincipalID());
						// A refusal either throws EntryPermissionException or, with m_ignoreErrors
						// set, leaves the file unchanged and unrecorded in m_failedEntries.
						if(userHasPermissionsForChange(l_secMgr, p_context.getContextUser(), p_entry, l_currentACE, p_config))
						{
							l_currentACE.setAccessControlEntry(p_config.getReadable(), p_config.getWriteable(), p_config.getDeleteable(), p_config.getPermissionable());
						}
						else
						{
							if(!m_ignoreErrors)
							{
								throw new EntryPermissionException(p_entry.getVirtualServer(), p_entry.getName(), p_context);
							}
							// Don't do anything
						}
					}
					catch(VetoEventException l_vee)
					{
						throw l_vee;
					}
					catch(EntryPermissionException l_epe)
					{
						throw l_epe;
					}
					catch(ContextException l_xe)
					{
						// Only an invalid entry name is passed on. Any other ContextException is
						// swallowed and the entry name is recorded, so the batch continues.
						if(l_xe.isWrappedInstanceOf(InvalidEntryNameException.class))
						{
							throw l_xe;
						}
						else
						{
							// Error when trying to change permissions
							// XS-19689 -> For historical reasons, other errors were catched, possibly re-thrown, etc. Changing this now would be breaking policy,
							// so just silently swallow other errors
							CustomLog.swallowExceptionWithoutLogging("Ignoring failed permission change intentionally from historical reasons to keep backward compatibility, see XS-19689 and related", l_xe);
							m_failedEntries.addEntryName(p_entry.getName());
						}
					}
					catch(BridelinException l_xe)
					{
						throw l_xe;
					}
				}
				else if(p_entry instanceof FileSystemDirectory) 
				{
					// Going down, a directory only receives grants. Removals wait for the upward
					// visit, so a right is never removed from a directory while its children are
					// still being processed.
					doNonRestrictiveChangeOnDir((FileSystemDirectory) p_entry, l_secMgr, p_config,p_context);
				}
				else if(p_entry instanceof FileSystemNullResource)
				{
					// null resources are skipped
					return;
				}
				else
				{
					// Any entry type other than file, directory or null resource is rejected as a
					// permission error.
					throw new EntryPermissionException(p_entry.getVirtualServer(), p_entry.getName(), p_context);
				}
			}
		}
		finally
		{
			// put old secMgr back if it was saved
			if(l_secMgr != null)
			{
				p_context.setFileSystemSecurityManager6(l_secMgr);
			}
		}
	}
	
	/**
	 * Does a non-restrictive permission change on the passed directory: if the user is allowed to make the
	 * change (see userHasPermissionsForChange), the requested values are applied, ignoring changes to false.
	 */
	private void doNonRestrictiveChangeOnDir(FileSystemDirectory p_entry,FileSystemSecurityManager6 p_secMgr, AccessControlEntryChange p_config, Context p_context)
														throws BridelinException
	{			
		try
		{
			DirectoryAccessControlEntryImpl l_currentACE = (DirectoryAccessControlEntryImpl)p_entry.getAccessControlEntry(p_config.getPrincipalID());
			if(userHasPermissionsForChange(p_secMgr, p_context.getContextUser(), p_entry, l_currentACE, p_config))
			{
				// decodeValueIgnoreChangesToFalse is applied to each of the eight values, so a
				// requested false does not lower the current value on this pass.
				l_currentACE.setAccessControlEntry(DirectoryAccessControlEntryImpl.decodeValueIgnoreChangesToFalse(p_config.getReadable(), l_currentACE.isReadable()),
						DirectoryAccessControlEntryImpl.decodeValueIgnoreChangesToFalse(p_config.getWriteable(), l_currentACE.isWriteable()),
						DirectoryAccessControlEntryImpl.decodeValueIgnoreChangesToFalse(p_config.getDeleteable(), l_currentACE.isDeleteable()), 
						DirectoryAccessControlEntryImpl.decodeValueIgnoreChangesToFalse(p_config.getPermissionable(), l_currentACE.isPermissionable()), 
						DirectoryAccessControlEntryImpl.decodeValueIgnoreChangesToFalse(p_config.getChildInheritReadable(), l_currentACE.isChildInheritReadable()), 
						DirectoryAccessControlEntryImpl.decodeValueIgnoreChangesToFalse(p_config.getChildInheritWriteable(), l_currentACE.isChildInheritWriteable()), 
						DirectoryAccessControlEntryImpl.decodeValueIgnoreChangesToFalse(p_config.getChildInheritDeleteable(), l_currentACE.isChildInheritDeleteable()), 
						DirectoryAccessControlEntryImpl.decodeValueIgnoreChangesToFalse(p_config.getChildInheritPermissionable(), l_currentACE.isChildInheritPermissionable()));
			}
			else
			{
				if(!m_ignoreErrors)
				{
					throw new EntryPermissionException(p_entry.getVirtualServer(), p_entry.getName(), p_context);
				}
				// Don't do anything
			}
		}
		catch(VetoEventException l_vee)
		{
			throw l_vee;
		}
		catch(EntryPermissionException l_epe)
		{
			throw l_epe;
		}
		catch(ContextException l_xe)
		{
			if(l_xe.isWrappedInstanceOf(InvalidEntryNameException.class))
			{
				throw l_xe;
			}
			else
			{
				// Error when trying to change permissions
				// XS-19689 -> For historical reasons, other errors were catched, possibly re-thrown, etc. Changing this now would be breaking policy,
				// so just silently swallow other errors
				CustomLog.swallowExceptionWithoutLogging("Ignoring failed permission change intentionally from historical reasons to keep backward compatibility, see XS-19689 and related", l_xe);
				m_failedEntries.addEntryName(p_entry.getName());
			}
		}
		catch(BridelinException l_xe)
		{
			throw l_xe;
		}
		
	}
	
	/**
	 * Performs an AccessControlEntry restrictive change on a FileSystemDirectory: if the user is allowed to make the
	 * change (see userHasPermissionsForChange), all requested values are applied.
	 * 
	 * @param p_entry the directory being changed
	 * 
	 * @param p_secMgr FileSystemSecurityManager with current permissions of the user that is batch processing
	 * 
	 * @param p_config Contains the principal ID and permission configurations for this entry
	 * 
	 * @param p_context the context in this invocation. 
	 * 
	 */
	private void doRestrictiveChangeOnDir(FileSystemDirectory p_entry,FileSystemSecurityManager6 p_secMgr, AccessControlEntryChange p_config, Context p_context)
														throws BridelinException
	{
		try
		{
			DirectoryAccessControlEntryImpl l_currentACE = (DirectoryAccessControlEntryImpl)p_entry.getAccessControlEntry(p_config.getPrincipalID());
			if(userHasPermissionsForChange(p_secMgr, p_context.getContextUser(), p_entry, l_currentACE, p_config))
			{
				// Unlike the downward pass, decodeValue applies every given value, including
				// false. A null value keeps the current value.
				l_currentACE.setAccessControlEntry(AccessControlEntryImpl.decodeValue(p_config.getReadable(), l_currentACE.isReadable()),
						AccessControlEntryImpl.decodeValue(p_config.getWriteable(), l_currentACE.isWriteable()),
						AccessControlEntryImpl.decodeValue(p_config.getDeleteable(), l_currentACE.isDeleteable()), 
						AccessControlEntryImpl.decodeValue(p_config.getPermissionable(), l_currentACE.isPermissionable()), 
						AccessControlEntryImpl.decodeValue(p_config.getChildInheritReadable(), l_currentACE.isChildInheritReadable()), 
						AccessControlEntryImpl.decodeValue(p_config.getChildInheritWriteable(), l_currentACE.isChildInheritWriteable()), 
						AccessControlEntryImpl.decodeValue(p_config.getChildInheritDeleteable(), l_currentACE.isChildInheritDeleteable()), 
						AccessControlEntryImpl.decodeValue(p_config.getChildInheritPermissionable(), l_currentACE.isChildInheritPermissionable()));
			}
			else
			{
				if(!m_ignoreErrors)
				{
					throw new EntryPermissionException(p_entry.getVirtualServer(), p_entry.getName(), p_context);
				}
				// Don't do anything
			}
		}
		catch(VetoEventException l_vee)
		{
			throw l_vee;
		}
		catch(EntryPermissionException l_epe)
		{
			throw l_epe;
		}
		catch(ContextException l_xe)
		{
			if(l_xe.isWrappedInstanceOf(InvalidEntryNameException.class))
			{
				throw l_xe;
			}
			else
			{
				// Error when trying to change permissions
				// XS-19689 -> For historical reasons, other errors were catched, possibly re-thrown, etc. Changing this now would be breaking policy,
				// so just silently swallow other errors
				CustomLog.swallowExceptionWithoutLogging("Ignoring failed permission change intentionally from historical reasons to keep backward compatibility, see XS-19689 and related", l_xe);
				m_failedEntries.addEntryName(p_entry.getName());
			}
		}
		catch(BridelinException l_xe)
		{
			throw l_xe;
		}
	}
	
	/**
	 * Records the names of entries whose permission change failed and was swallowed, up to
	 * MAX_FAILED_ENTRIES_TO_STORE.
	 */
	public static class FailedEntries
	{
		public List<String> getProblemEntriesNames()
		{
			return m_problemEntriesNames;
		}
		
		/**
		 * This counts stored names only, so it never exceeds MAX_FAILED_ENTRIES_TO_STORE even when
		 * more entries failed.
		 */
		public int getFailedEntriesCount() {return m_problemEntriesNames.size();}
		
		public boolean isMoreFailedEntriesThanStored() {return m_moreFailedEntriesThanStored;}
		
		void addEntryName(String p_entry)
		{
			// With the limit of 100, the 101st and later failures are not stored; they only set
			// the overflow flag.
			if(getFailedEntriesCount() < MAX_FAILED_ENTRIES_TO_STORE)
			{
				m_problemEntriesNames.add(p_entry);
			}
			else
			{
				m_moreFailedEntriesThanStored = true;
			}
		}
		
		private List<String> m_problemEntriesNames = new ArrayList<String>();
		
		private boolean m_moreFailedEntriesThanStored = false;
	}

	public FailedEntries getFailedEntries()
	{
		return m_failedEntries;
	}
	
	/**
	 * Holds one principal's requested change. A null permission value means "leave as is", and a
	 * non-null value is applied.
	 */
	public static class ACEConfig
	{
		/**
		 * Constructs a non-overwriting modifier type of ACEConfig, where the String p_principalID will be stored as the principalID for the member variable of the same name,
		 * and the Boolean values p_readable,p_writeable,... will be stored in the member variables of the same name. The member variable m_nonOverwriteType will have the value of
		 * NON_OVERWRITE_TYPE.MODIFY_OP.
		 * 
		 * @param p_principalID	principal id to be set for the accessControlEntryConfig
		 * 
		 * @param p_readable permission that will be set if value is passed
		 * 
		 * @param p_writeable permission that will be set if value is passed
		 * 
		 * @param p_deleteable permission that will be set if value is passed
		 * 
		 * @param p_permissionable permission that will be set if value is passed
		 * 
		 * @param p_childInheritReadable permission that will be set if value is passed
		 * 
		 * @param p_childInheritWriteable permission that will be set if value is passed
		 * 
		 * @param p_childInheritDeleteable permission that will be set if value is passed
		 * 
		 * @param p_childInheritPermissionable permission that will be set if value is passed
		 */
		public ACEConfig(String p_principalID, Boolean p_readable, Boolean p_writeable, Boolean p_deleteable, Boolean p_permissionable,
						 Boolean p_childInheritReadable, Boolean p_childInheritWriteable, Boolean p_childInheritDeleteable, Boolean p_childInheritPermissionable)
		{
			m_nonOverwriteType = NON_OVERWRITE_TYPE.MODIFY_OP;
			m_principalID = p_principalID;
			m_readable = p_readable;
			m_writeable = p_writeable;
			m_deleteable = p_deleteable;
			m_permissionable = p_permissionable;
			m_childInheritReadable = p_childInheritReadable;
			m_childInheritWriteable = p_childInheritWriteable;
			m_childInheritDeleteable = p_childInheritDeleteable;
			m_childInheritPermissionable = p_childInheritPermissionable;
		}
		
		/**
		 * Constructs a non-overwriting delete type of ACEConfig, where the String p_principalID will be stored as the principalID for the member variable of the same name,
		 * and null values will be stored in the rest of the member variables. The member variable m_nonOverwriteType will have the value of
		 * NON_OVERWRITE_TYPE.DELETE_OP.
		 * 
		 * @param p_principalID	principal id to be set for the accessControlEntryConfig
		 */
		public ACEConfig(String p_principalID)
		{
			// A delete configuration leaves all eight permission values null, so it would fail
			// areAllPermissionsSet.
			m_nonOverwriteType = NON_OVERWRITE_TYPE.DELETE_OP;
			m_principalID = p_principalID;
		}
		
		public NON_OVERWRITE_TYPE getNonOverwriteType() {return m_nonOverwriteType;}
		public String getPrincipalID() {return m_principalID;}
		public Boolean getReadable() {return m_readable;}
		public Boolean getWriteable() {return m_writeable;}
		public Boolean getDeleteable() {return m_deleteable;}
		public Boolean getPermissionable() {return m_permissionable;}
		public Boolean getChildInheritReadable() {return m_childInheritReadable;}
		public Boolean getChildInheritWriteable() {return m_childInheritWriteable;}
		public Boolean getChildInheritDeleteable() {return m_childInheritDeleteable;}
		public Boolean getChildInheritPermissionable() {return m_childInheritPermissionable;}

		public static enum NON_OVERWRITE_TYPE { MODIFY_OP, DELETE_OP }
		
		NON_OVERWRITE_TYPE m_nonOverwriteType = null;
		private String m_principalID;

		// a value of null implies that that value will not be reset, anything else will, and false denotes that that value is explicitly set to false.
		private Boolean
			m_readable = null,
			m_writeable = null,
			m_deleteable = null,
			m_permissionable = null,
			m_childInheritReadable = null,
			m_childInheritWriteable = null,
			m_childInheritDeleteable = null,
			m_childInheritPermissionable = null;
	}
	
	private PermissionChangeDefinition.CHANGE_TYPE m_aceOperationType = null;
	private List<AccessControlEntryChange> m_configList = null;
	
	private AccessControlEntryChange m_currentUserConfig = null;
	private boolean m_currentUserIsInChangeList = false;
	
	private boolean m_allowGrantRead = false;
	private boolean m_ignoreErrors = false;
	
	/**
	 * This is filled by the swallowed-error paths of the modify operation and exposed through
	 * getFailedEntries.
	 */
	FailedEntries m_failedEntries = new FailedEntries();
	
	private static final int MAX_FAILED_ENTRIES_TO_STORE = 100;
	
	
	// Class version control
	static
	{
		ClassVersionCache.addClass(
				"$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/permissions/batched/AccessControlEntryOperation.java#15 $");
	}
}
