/*
 * Wraps a root directory's access control entry so its permissions cannot be edited through it:
 * each setter declared below throws EntryPermissionException built from the entry's virtual
 * server, name and context. State, getters and the eight-boolean setAccessControlEntry and
 * resetAccessControlEntry are inherited unchanged from DirectoryAccessControlEntryImpl.
 */
package com.bridelin.storageServer.permissions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.storageServer.api.EntryPermissionException;
import com.bridelin.storageServer.api.FileSystemEntry;

/**
 * Purpose: root directory access control entry impl, whose permissions cannot be changed
 */
public class RootDirectoryAccessControlEntryImpl
  extends DirectoryAccessControlEntryImpl
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/permissions/RootDirectoryAccessControlEntryImpl.java#8 $");
    }

    
	/**
	 * Adds no state; the parent stores the four child-inherit flags and its super class the rest.
	 */
	public RootDirectoryAccessControlEntryImpl(DirectoryEntry p_dirent, int p_principalID, boolean p_readable, boolean p_writeable,
		boolean p_deleteable, boolean p_permissionable, boolean p_childInheritReadable, boolean p_childInheritWriteable,
		boolean p_childInheritDeleteable, boolean p_childInheritPermissionable)
	{
		//Set in super class
		super(p_dirent, p_principalID, p_readable, p_writeable, p_deleteable, p_permissionable, p_childInheritReadable,
			p_childInheritWriteable, p_childInheritDeleteable, p_childInheritPermissionable);
	}


  public void setAccessControlEntry(Boolean p_readable, Boolean p_writeable, Boolean p_deleteable, Boolean p_permissionable) throws BridelinException
  { throw new EntryPermissionException( m_dirent.getVirtualServer(), m_dirent.getName(), m_dirent.getContext() ); }

  /**
   * Throws before the parent's setOperationTypeIfNotSet(6) would run, so the context's operation
   * type is left as it was and no problem array is returned.
   */
  public FileSystemEntry[] setAccessControlEntry(boolean p_bRecursive, Boolean p_readable, Boolean p_writeable, Boolean p_deleteable, Boolean p_permissionable, Boolean p_childInheritReadable, Boolean p_childInheritWriteable, Boolean p_childInheritDeleteable, Boolean p_childInheritPermissionable) throws BridelinException
  { throw new EntryPermissionException( m_dirent.getVirtualServer(), m_dirent.getName(), m_dirent.getContext() ); }

  public  void setDeleteable( boolean p_deleteable ) throws BridelinException
  { throw new EntryPermissionException( m_dirent.getVirtualServer(), m_dirent.getName(), m_dirent.getContext() ); }

  public  void setPermissionable( boolean p_permissionable ) throws BridelinException
  { throw new EntryPermissionException( m_dirent.getVirtualServer(), m_dirent.getName(), m_dirent.getContext() ); }

  /**
   * Throws even when the value equals the current one, unlike the parent's setters, which do
   * nothing in that case.
   */
  public  void setReadable( boolean p_readable ) throws BridelinException
  { throw new EntryPermissionException( m_dirent.getVirtualServer(), m_dirent.getName(), m_dirent.getContext() ); }

  public  void setWriteable( boolean p_writeable ) throws BridelinException
  { throw new EntryPermissionException( m_dirent.getVirtualServer(), m_dirent.getName(), m_dirent.getContext() ); }

  public void setChildInheritDeleteable(boolean p_childInheritDeleteable) throws BridelinException
  { throw new EntryPermissionException( m_dirent.getVirtualServer(), m_dirent.getName(), m_dirent.getContext() ); }

  public void setChildInheritPermissionable(boolean p_childInheritPermissionable) throws BridelinException
  { throw new EntryPermissionException( m_dirent.getVirtualServer(), m_dirent.getName(), m_dirent.getContext() ); }

  /**
   * Throws before checkPermissionAndConditions, so no ACL-changed event is queued and the
   * principal 4 (owner) handling in the parent never runs.
   */
  public void setChildInheritReadable(boolean p_childInheritReadable) throws BridelinException
  { throw new EntryPermissionException( m_dirent.getVirtualServer(), m_dirent.getName(), m_dirent.getContext() ); }

  /**
   * Like the other child-inherit setters here, this skips the parent's
   * changeOwnerChildInheritWriteable call for principal 4.
   */
  public void setChildInheritWriteable(boolean p_childInheritWriteable) throws BridelinException
  { throw new EntryPermissionException( m_dirent.getVirtualServer(), m_dirent.getName(), m_dirent.getContext() ); }

}
