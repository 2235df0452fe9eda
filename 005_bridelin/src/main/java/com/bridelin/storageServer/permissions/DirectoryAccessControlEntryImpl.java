package com.bridelin.storageServer.permissions;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.InternalFileSystemUtil;
import com.bridelin.fileSystem.events.FileSystemEntryACLChangedEventImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;

import java.util.HashSet;

/**
 * Access control entry for a directory: adds four child-inherit flags to the readable, writeable,
 * deleteable and permissionable flags kept by the superclass. Principal 4 is handled apart in
 * every setter, with its flags routed through the directory entry instead of a plain update.
 */
public class DirectoryAccessControlEntryImpl
	extends AccessControlEntryImpl
	implements DirectoryAccessControlEntry
{
  /**
   * Used as the reason text when a ContextException from a permission change is swallowed and the
   * entry is added to the problem set instead of failing the whole operation.
   */
  public static final String IGNORED_PERMISSION_FAILURE =
  "Ignoring failed permission change intentionally from historical reasons to keep backward compatibility, see XS-19689 and related";

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/permissions/DirectoryAccessControlEntryImpl.java#32 $");
	}

	public DirectoryAccessControlEntryImpl(DirectoryEntry p_dirent, int p_principalID, boolean p_readable, boolean p_writeable,
		boolean p_deleteable, boolean p_permissionable, boolean p_childInheritReadable, boolean p_childInheritWriteable,
		boolean p_childInheritDeleteable, boolean p_childInheritPermissionable)
	{
		//Set in super class
		super(p_dirent, p_principalID, p_readable, p_writeable, p_deleteable, p_permissionable);

		m_childInheritReadable = p_childInheritReadable;
		m_childInheritWriteable = p_childInheritWriteable;
		m_childInheritDeleteable = p_childInheritDeleteable;
		m_childInheritPermissionable = p_childInheritPermissionable;
	}


	/********************************************** DirectoryAccessControlEntry methods *****************************************************************/

	public boolean isChildInheritReadable()
	{
		return m_childInheritReadable;
	}

	/**
	 * @see #isChildInheritReadable
	 */
	public boolean isChildInheritWriteable()
	{
		return m_childInheritWriteable;
	}

	/**
	 * @see #isChildInheritReadable
	 */
	public boolean isChildInheritDeleteable()
	{
		return m_childInheritDeleteable;
	}

	/**
	 * @see #isChildInheritReadable
	 */
	public boolean isChildInheritPermissionable()
	{
		return m_childInheritPermissionable;
	}

  public void setChildInheritReadable(boolean p_childInheritReadable)
      throws BridelinException
  {
    // The permission check runs before the equality test, so a caller without rights is refused
    // even when the value would not change.
    checkPermissionAndConditions();

    // No event and no update when the value is unchanged. The event carries old and new values,
    // and only the child-inherit readable flag differs between them.
    if (m_childInheritReadable != p_childInheritReadable)
    {
      ((ContextImpl) m_dirent.getContext()).addEvent(
           new FileSystemEntryACLChangedEventImpl(m_dirent, m_principalID,
               m_readable, m_writeable, m_deleteable, m_permissionable, m_readable, m_writeable,
               m_deleteable, m_permissionable, m_childInheritReadable, m_childInheritWriteable,
               m_childInheritDeleteable, m_childInheritPermissionable, p_childInheritReadable,
               m_childInheritWriteable, m_childInheritDeleteable, m_childInheritPermissionable),
           true);

      // principal 4 is the owner, whose readable value is not changed here
      if (m_principalID != 4)
      {
        m_childInheritReadable = p_childInheritReadable;
        doUpdate();
      }
    }
  }

	public void setChildInheritWriteable(boolean p_childInheritWriteable)
		throws BridelinException
	{
		checkPermissionAndConditions();

		if (m_childInheritWriteable != p_childInheritWriteable)
		{
			((ContextImpl)m_dirent.getContext()).addEvent( new FileSystemEntryACLChangedEventImpl(
				m_dirent, m_principalID, m_readable, m_writeable, m_deleteable, m_permissionable,
				m_readable, m_writeable, m_deleteable, m_permissionable,
				m_childInheritReadable, m_childInheritWriteable, m_childInheritDeleteable, m_childInheritPermissionable,
				m_childInheritReadable, p_childInheritWriteable, m_childInheritDeleteable, m_childInheritPermissionable), true);

			// For principal 4 the value goes to the directory entry, and only the cached field is
			// updated here. doUpdate is not called.
			if (m_principalID == 4)
			{
				m_dirent.changeOwnerChildInheritWriteable(p_childInheritWriteable);
				//recalculate owner ace
				m_childInheritWriteable = p_childInheritWriteable;
			}
			else
			{
				m_childInheritWriteable = p_childInheritWriteable;
				doUpdate();
			}
		}
	}


	public void setChildInheritDeleteable(boolean p_childInheritDeleteable)
		throws BridelinException
	{
		checkPermissionAndConditions();

		if (m_childInheritDeleteable != p_childInheritDeleteable)
		{
			((ContextImpl)m_dirent.getContext()).addEvent( new FileSystemEntryACLChangedEventImpl(
				m_dirent, m_principalID, m_readable, m_writeable, m_deleteable, m_permissionable,
				m_readable, m_writeable, m_deleteable, m_permissionable,
				m_childInheritReadable, m_childInheritWriteable, m_childInheritDeleteable, m_childInheritPermissionable,
				m_childInheritReadable, m_childInheritWriteable, p_childInheritDeleteable, m_childInheritPermissionable), true);

			// Same owner handling as setChildInheritWriteable: the directory entry records the
			// value, then the field is synced.
			if (m_principalID == 4)
			{
				m_dirent.changeOwnerChildInheritDeleteable(p_childInheritDeleteable);
				//recalculate owner ace
				m_childInheritDeleteable = p_childInheritDeleteable;
			}
			else
			{
				m_childInheritDeleteable = p_childInheritDeleteable;
				doUpdate();
			}
		}
	}

	public void setChildInheritPermissionable(boolean p_childInheritPermissionable)
		throws BridelinException
	{
		checkPermissionAndConditions();

		if (m_childInheritPermissionable != p_childInheritPermissionable)
		{
			((ContextImpl)m_dirent.getContext()).addEvent( new FileSystemEntryACLChangedEventImpl(
				m_dirent, m_principalID, m_readable, m_writeable, m_deleteable, m_permissionable,
				m_readable, m_writeable, m_deleteable, m_permissionable,
				m_childInheritReadable, m_childInheritWriteable, m_childInheritDeleteable, m_childInheritPermissionable,
				m_childInheritReadable, m_childInheritWriteable, m_childInheritDeleteable, p_childInheritPermissionable), true);

			// As with the readable flag, principal 4 gets the event but keeps its permissionable
			// inheritance unchanged.
			if (m_principalID != 4)
			{
				m_childInheritPermissionable = p_childInheritPermissionable;
				doUpdate();
			}
		}
	}


	/**
	 * Null Boolean arguments mean "keep current value". Both paths record swallowed failures in
	 * p_problems, which the public caller returns.
	 */
	private void setAccessControlEntryInternal(boolean p_bRecursive, HashSet p_problems,
		Boolean p_readable, Boolean p_writeable, Boolean p_deleteable, Boolean p_permissionable,
		Boolean p_childInheritReadable, Boolean p_childInheritWriteable, Boolean p_childInheritDeleteable, Boolean p_childInheritPermissionable )
		throws BridelinException
	{
		if(p_bRecursive)
		{
			setAccessControlEntryInternalRecursive(p_problems, p_readable, p_writeable,
								p_deleteable, p_permissionable, p_childInheritReadable, p_childInheritWriteable,
                                p_childInheritDeleteable, p_childInheritPermissionable);
		}
		else
		{
			try
            {
                // Non-recursive case: the values are applied as given, so a change to false is
                // honoured here.
                setAccessControlEntry(decodeValue(p_readable, m_readable),
                        decodeValue(p_writeable, m_writeable), decodeValue(p_deleteable,
                                m_deleteable), decodeValue(p_permissionable, m_permissionable),
                        decodeValue(p_childInheritReadable, m_childInheritReadable),
                        decodeValue(p_childInheritWriteable, m_childInheritWriteable),
                        decodeValue(p_childInheritDeleteable, m_childInheritDeleteable),
                        decodeValue(p_childInheritPermissionable, m_childInheritPermissionable));
            }
            catch (VetoEventException l_vee)
            {
                // Vetoes and invalid-name errors always propagate. Other ContextExceptions are
                // swallowed and the entry is recorded as a problem. The catch order matters
                // because the later catch for BridelinException is broader.
                throw l_vee;
            }
            //
            // Intentionally ignore failed permission changes, see XS-19689
            //
            catch (ContextException l_xe)
            {
                if (l_xe.isWrappedInstanceOf(InvalidEntryNameException.class))
                {
                    throw l_xe;
                }
                else
                {
                    CustomLog.swallowExceptionWithoutLogging(IGNORED_PERMISSION_FAILURE, l_xe);
                    p_problems.add(m_dirent);
                }
            }
            catch(BridelinException l_xe)
            {
                throw l_xe;
            }
		}
	}

	/**
	 * Three phases. First only false-to-true changes are applied to this folder. Then every
	 * readable child is changed: subfolders recursively, files directly. Last, the full requested
	 * values are applied to this folder. Granting first and revoking last, after the children,
	 * keeps this folder changeable while its children are processed.
	 */
	private void setAccessControlEntryInternalRecursive(HashSet p_problems,
		Boolean p_readable, Boolean p_writeable, Boolean p_deleteable, Boolean p_permissionable,
		Boolean p_childInheritReadable, Boolean p_childInheritWriteable, Boolean p_childInheritDeleteable, Boolean p_childInheritPermissionable )
		throws BridelinException
	{

		// Locks this directory's row before any change, so the row is held for the whole recursive
		// pass.
		m_dirent.lockDBRow(1);
		
		//first lock and update the directory
		try
		{
            // Grants only. For example, a current readable of false with a request of TRUE becomes
            // true, while a current true with a request of FALSE stays true until the final step.
            setAccessControlEntry(
                    decodeValueIgnoreChangesToFalse(p_readable, m_readable),
                    decodeValueIgnoreChangesToFalse(p_writeable, m_writeable),
                    decodeValueIgnoreChangesToFalse(p_deleteable, m_deleteable),
                    decodeValueIgnoreChangesToFalse(p_permissionable, m_permissionable),
                    decodeValueIgnoreChangesToFalse(p_childInheritReadable, m_childInheritReadable),
                    decodeValueIgnoreChangesToFalse(p_childInheritWriteable, m_childInheritWriteable),
                    decodeValueIgnoreChangesToFalse(p_childInheritDeleteable, m_childInheritDeleteable),
                    decodeValueIgnoreChangesToFalse(p_childInheritPermissionable, m_childInheritPermissionable));
        }
        catch (VetoEventException l_vee)
        {
            throw l_vee;
        }
        //
        // Intentionally ignore failed permission changes, see XS-19689
        //
        catch (ContextException l_xe)
        {
            if (l_xe.isWrappedInstanceOf(InvalidEntryNameException.class))
            {
                throw l_xe;
            }
            else
            {
                CustomLog.swallowExceptionWithoutLogging(IGNORED_PERMISSION_FAILURE, l_xe);
                p_problems.add(m_dirent);
            }
        }
		catch(BridelinException l_xe)
		{
			throw l_xe;
		}
		
		//Next get all the children
		FileSystemEntry[] l_children = ((FileSystemDirectory)m_dirent).getReadableDirectoryContents(false, true);
		
		//For every child, update the ACE if it is a file.
		//If it is a directory then instead of updating the ACE, recursively set all
		//children up the chain and then set the ACE.
		for(int ii = 0; ii < l_children.length; ii++)
		{
			//We cast since we cannot use the interface. This is okay because we are in 
			//the same domain
			AccessControlEntryImpl l_ace = (AccessControlEntryImpl)l_children[ii].getAccessControlEntry( getPrincipalID() );
			// A directory child recurses with the same arguments, so its own grant and revoke
			// ordering is applied at every level.
			if (l_ace instanceof DirectoryAccessControlEntry)
			{
				((DirectoryAccessControlEntryImpl)l_ace).setAccessControlEntryInternalRecursive(p_problems, p_readable,
					p_writeable, p_deleteable, p_permissionable, p_childInheritReadable, p_childInheritWriteable,
                    p_childInheritDeleteable, p_childInheritPermissionable);
			}
			else //A file
			{
              try
              {
                  // Files get only the four direct flags. The child-inherit arguments apply only
                  // to directories.
                  l_ace.setAccessControlEntry(p_readable, p_writeable, p_deleteable, p_permissionable);
              }
              catch (VetoEventException l_vee)
              {
                  throw l_vee;
              }
              //
              // Intentionally ignore failed permission changes, see XS-19689
              //
              catch (ContextException l_xe)
              {
                  if (l_xe.isWrappedInstanceOf(InvalidEntryNameException.class))
                  {
                      throw l_xe;
                  }
                  else
                  {
                      CustomLog.swallowExceptionWithoutLogging(IGNORED_PERMISSION_FAILURE, l_xe);
                      // The problem set records this directory rather than the failing file, and a
                      // HashSet keeps each directory only once.
                      p_problems.add(m_dirent);
                  }
              }
  		        catch(BridelinException l_xe)
  		        {
  			        throw l_xe;
  		        }
			}
		}


		//This will force a recalculation of the permissions on the entry we are working on,
		//also in the case in which the folder is empty
		try
		{	
            // Only this folder is changed here, after the permissions on the children.
            setAccessControlEntry(
                    decodeValue(p_readable, m_readable),
                    decodeValue(p_writeable, m_writeable),
                    decodeValue(p_deleteable, m_deleteable),
                    decodeValue(p_permissionable, m_permissionable),
                    decodeValue(p_childInheritReadable, m_childInheritReadable),
                    decodeValue(p_childInheritWriteable, m_childInheritWriteable),
                    decodeValue(p_childInheritDeleteable, m_childInheritDeleteable),
                    decodeValue(p_childInheritPermissionable, m_childInheritPermissionable));
		}
        catch (VetoEventException l_vee)
        {
            throw l_vee;
        }
        //
        // Intentionally ignore failed permission changes, see XS-19689
        //
        catch (ContextException l_xe)
        {
            if (l_xe.isWrappedInstanceOf(InvalidEntryNameException.class))
            {
                throw l_xe;
            }
            else
            {
                CustomLog.swallowExceptionWithoutLogging(IGNORED_PERMISSION_FAILURE, l_xe);
                p_problems.add(m_dirent);
            }
        }
	        catch(BridelinException l_xe)
	        {
		        throw l_xe;
	        }
		
	}



	/**
	 * 
	 * @param p_bRecursive Whether the change is applied to all children as well
	 * @param p_readable The value of readable for this ace
	 * @param p_writeable The value of writeable for this ace
	 * @param p_deleteable The value of delete for this ace
	 * @param p_permissionable The value of permit for this ace
	 * @param p_childInheritReadable The value of readable for this ace as shown in "Apply to all children" checkbox
	 * @param p_childInheritWriteable The value of writeable for this ace as shown in "Apply to all children" checkbox
	 * @param p_childInheritDeleteable The value of delete for this ace as shown in "Apply to all children" checkbox
	 * @param p_childInheritPermissionable The value of permit  for this ace as shown in "Apply to all children" checkbox
	 * @return Array of the entries whose permission change failed, may be empty
	 * @throws BridelinException
	 */
	public FileSystemEntry[] setAccessControlEntry(boolean p_bRecursive, Boolean p_readable, Boolean p_writeable,
		Boolean p_deleteable, Boolean p_permissionable, Boolean p_childInheritReadable, Boolean p_childInheritWriteable,
		Boolean p_childInheritDeleteable, Boolean p_childInheritPermissionable )
		throws BridelinException
	{
		((ContextImpl)m_dirent.getContext()).setOperationTypeIfNotSet(6);
		
		//Set initial capacity to zero
		HashSet l_problems = new HashSet(0);
		
		// The problem set starts empty. If nothing was swallowed, the returned array has length
		// zero rather than being null.
		this.setAccessControlEntryInternal(p_bRecursive, l_problems, p_readable, p_writeable, p_deleteable, 
			p_permissionable, p_childInheritReadable, p_childInheritWriteable, 
				p_childInheritDeleteable, p_childInheritPermissionable);
		
		return (FileSystemEntry[]) l_problems.toArray(new FileSystemEntry[0]);
	}

	/**
	 * Checks permission and updates this ACE with the given values.
	 *
	 * @param p_readable - readable permission
	 * @param p_writeable - writeable permission
	 * @param p_deleteable - deletable permission
	 * @param p_permissionable - changeable permission
	 * @param p_childInheritReadable - readable permission inherited by children
	 * @param p_childInheritWriteable - writeable permission inherited by children
	 * @param p_childInheritDeleteable - deletable permission inherited by children
	 * @param p_childInheritPermissionable - changeable permission inherited by children
	 */
	public void setAccessControlEntry(boolean p_readable, boolean p_writeable, boolean p_deleteable, boolean p_permissionable,
		boolean p_childInheritReadable, boolean p_childInheritWriteable, boolean p_childInheritDeleteable,
		boolean p_childInheritPermissionable) throws BridelinException
	{
		// Every full reset goes through the permission check first, including each step of the
		// recursive path.
		checkPermissionAndConditions();
		
		resetAccessControlEntry(p_readable, p_writeable, p_deleteable, p_permissionable, p_childInheritReadable,
				p_childInheritWriteable, p_childInheritDeleteable, p_childInheritPermissionable);
			
		// For principal 4 the directory entry recalculates its own cached permissions during its
		// update, so the reset is skipped.
		if(m_principalID != 4)
		{
			//owner's ACE is automatically handled by dirent.update.
			m_dirent.resetCachedPermissions();
		}
	}

	/**
	 * Clears the child-inherit flags only in memory. No event is queued and no update is done
	 * here.
	 */
	public void clearForReset() throws BridelinException
	{
		super.clearForReset();
		//don't bother when this operation does nothing
		if (m_childInheritReadable || m_childInheritWriteable ||
			m_childInheritDeleteable || m_childInheritPermissionable)
		{
			m_childInheritReadable = false;
			m_childInheritWriteable = false;
			m_childInheritDeleteable = false;
			m_childInheritPermissionable = false;
		}
	}

	public void resetAccessControlEntry(boolean p_readable, boolean p_writeable, boolean p_deleteable,
		boolean p_permissionable, boolean p_childInheritReadable, boolean p_childInheritWriteable,
		boolean p_childInheritDeleteable, boolean p_childInheritPermissionable)
		throws BridelinException
	{
		// Does nothing unless at least one of the eight flags differs. An unchanged call has no
		// name check, lock or event.
		if (m_readable != p_readable || m_writeable != p_writeable || m_deleteable != p_deleteable ||
			m_permissionable != p_permissionable || m_childInheritReadable != p_childInheritReadable ||
			m_childInheritWriteable != p_childInheritWriteable || m_childInheritDeleteable != p_childInheritDeleteable ||
			m_childInheritPermissionable != p_childInheritPermissionable)
		{

			//Next verify that this entry name is legit
			if ( !InternalFileSystemUtil.isPathValid(m_dirent.getName(), false) )
			{
				// An invalid name is thrown as InvalidEntryNameException. The recursive path
				// rethrows it instead of swallowing it.
				throw new InvalidEntryNameException(m_dirent.getName(), m_dirent.getContext());
			}
			
			// The entry is locked and marked before the event is queued and before any field
			// changes.
			m_dirent.lockAndMarkForChange();
			
			((ContextImpl)m_dirent.getContext()).addEvent( new FileSystemEntryACLChangedEventImpl(
				m_dirent, m_principalID, m_readable, m_writeable, m_deleteable, m_permissionable,
				p_readable, p_writeable, p_deleteable, p_permissionable,
				m_childInheritReadable, m_childInheritWriteable, m_childInheritDeleteable, m_childInheritPermissionable,
				p_childInheritReadable, p_childInheritWriteable, p_childInheritDeleteable, p_childInheritPermissionable), true);
	
	
			// Principal 4 updates only writeable and deleteable, plus their inheritance, through
			// the directory entry. Requested readable and permissionable values are dropped even
			// though the event reports them as new values.
			if (m_principalID == 4)
			{
				//owner's readable and permissionable values are never changed here
				m_dirent.changeOwnerWriteable(p_writeable);
				m_dirent.changeOwnerDeleteable(p_deleteable);
	
				m_dirent.changeOwnerChildInheritWriteable(p_childInheritWriteable);
				m_dirent.changeOwnerChildInheritDeleteable(p_childInheritDeleteable);
				
				m_writeable = p_writeable;
				m_deleteable = p_deleteable;
	
				m_childInheritWriteable = p_childInheritWriteable;
				m_childInheritDeleteable = p_childInheritDeleteable;
				
			}
			else
			{
				// All eight fields are set before the single internalDoUpdate, so the stored row
				// is written once with a consistent state.
				m_readable = p_readable;
				m_writeable = p_writeable;
				m_deleteable = p_deleteable;
				m_permissionable = p_permissionable;
	
				m_childInheritReadable = p_childInheritReadable;
				m_childInheritWriteable = p_childInheritWriteable;
				m_childInheritDeleteable = p_childInheritDeleteable;
				m_childInheritPermissionable = p_childInheritPermissionable;
	
				//Do one update
				internalDoUpdate();
			}
		}
	}
	
	/**
	 * Returns the current value, except that a change from false to true is taken over.
	 *
	 * @param p_conditional The requested value, or null for no change
	 * @param p_bool The current value
	 * @return The value to use
	 */
	public static boolean decodeValueIgnoreChangesToFalse(Boolean p_conditional, boolean p_bool)
	{
		// If p_bool==false (originally disabled), allow changing p_conditional to true to enable WITHOUT asking permission
		if (p_bool == false && p_conditional != null && p_conditional.booleanValue() == true)
			return true;
	
		// A null request, a request of false, or a current value of true all leave the current
		// value unchanged.
		return p_bool;
	}

}
