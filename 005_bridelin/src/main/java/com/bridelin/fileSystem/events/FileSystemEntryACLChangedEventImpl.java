package com.bridelin.fileSystem.events;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryACLChangedEvent;
import com.bridelin.util.XSSLog;

public class FileSystemEntryACLChangedEventImpl extends FileSystemEntryEventImpl implements FileSystemEntryACLChangedEvent
{
	public FileSystemEntryACLChangedEventImpl(FileSystemEntry p_source, int p_principalID,
			boolean p_oldReadable, boolean p_oldWriteable, boolean p_oldDeleteable, boolean p_oldPermissionable,
			boolean p_newReadable, boolean p_newWriteable, boolean p_newDeleteable, boolean p_newPermissionable,
			boolean p_oldChildInheritReadable, boolean p_oldChildInheritWriteable, boolean p_oldChildInheritDeleteable, boolean p_oldChildInheritPermissionable,
			boolean p_newChildInheritReadable, boolean p_newChildInheritWriteable, boolean p_newChildInheritDeleteable, boolean p_newChildInheritPermissionable)
	{
		super(p_source);
		// resolves the internal principal id through the source entry's document store
		try
		{
			// The source must be a DirectoryEntry. The superclass constructor already makes the
			// same cast, so any other source fails there before reaching this line.
			DirectoryEntry l_dirEnt = (DirectoryEntry) p_source;
			// The cache is queried with the docstore name and the integer id. Only the string
			// principal id from the returned object is kept.
			m_principalID = PrincipalIDCache.getPrincipalID(l_dirEnt.getDocstoreName(), p_principalID, l_dirEnt.getContextImpl()).getPrincipalID();
		}
		catch (InternalException l_ie)
		{
			// When the lookup fails, m_principalID stays null. The event is still built with all
			// its flags, so consumers of getACLPrincipalID must cope with null.
			XSSLog.log(7, "FileSystemEntryACLChanged:88", "Error getting principalID for internal id "+p_principalID);
		}
		// Old and new values are stored exactly as passed. A listener sees a removed write right
		// as getOldWriteable() true and getNewWriteable() false.
		m_oldReadable = p_oldReadable;
		m_oldWriteable = p_oldWriteable;
		m_oldDeleteable = p_oldDeleteable;
		m_oldPermissionable = p_oldPermissionable;
		m_newReadable = p_newReadable;
		m_newWriteable = p_newWriteable;
		m_newDeleteable = p_newDeleteable;
		m_newPermissionable = p_newPermissionable;
		
		// Arguments arrive in four groups: old own, new own, old inherited, new inherited. Each
		// group is in read, write, delete, permission order. Every argument is boolean, so
		// swapping two still compiles and silently stores the wrong flag.
		m_oldChildInheritReadable = p_oldChildInheritReadable;
		m_oldChildInheritWriteable = p_oldChildInheritWriteable;
		m_oldChildInheritDeleteable = p_oldChildInheritDeleteable;
		m_oldChildInheritPermissionable = p_oldChildInheritPermissionable;
		m_newChildInheritReadable = p_newChildInheritReadable;
		m_newChildInheritWriteable = p_newChildInheritWriteable;
		m_newChildInheritDeleteable = p_newChildInheritDeleteable;
		m_newChildInheritPermissionable = p_newChildInheritPermissionable;
	}
	
	/**
	 * BridelinException is declared but never thrown here. The result is null if the constructor's
	 * lookup failed.
	 */
	public String getACLPrincipalID()
		throws BridelinException
	{
		return m_principalID;
	}
	
	public boolean getOldReadable()
	{
		return m_oldReadable;
	}
	public boolean getOldWriteable()
	{
		return m_oldWriteable;
	}
	public boolean getOldDeleteable()
	{
		return m_oldDeleteable;
	}
	public boolean getOldPermissionable()
	{
		return m_oldPermissionable;
	}
	
	public boolean getNewReadable()
	{
		return m_newReadable;
	}
	public boolean getNewWriteable()
	{
		return m_newWriteable;
	}
	public boolean getNewDeleteable()
	{
		return m_newDeleteable;
	}
	public boolean getNewPermissionable()
	{
		return m_newPermissionable;
	}

    /*
     * @see com.bridelin.storageServer.api.FileSystemEntryACLChangedEvent#getOldChildInheritReadable()
     */
    public boolean getOldChildInheritReadable()
    {
        return m_oldChildInheritReadable;
    }
    /*
     * @see com.bridelin.storageServer.api.FileSystemEntryACLChangedEvent#getOldChildInheritWriteable()
     */
    public boolean getOldChildInheritWriteable()
    {
        return m_oldChildInheritWriteable;
    }
    /*
     * @see com.bridelin.storageServer.api.FileSystemEntryACLChangedEvent#getOldChildInheritDeleteable()
     */
    public boolean getOldChildInheritDeleteable()
    {
        return m_oldChildInheritDeleteable;
    }
    /*
     * @see com.bridelin.storageServer.api.FileSystemEntryACLChangedEvent#getOldChildInheritPermissionable()
     */
    public boolean getOldChildInheritPermissionable()
    {
        return m_oldChildInheritPermissionable;
    }

    /*
     * @see com.bridelin.storageServer.api.FileSystemEntryACLChangedEvent#getNewChildInheritReadable()
     */
    public boolean getNewChildInheritReadable()
    {
        return m_newChildInheritReadable;
    }
    /*
     * @see com.bridelin.storageServer.api.FileSystemEntryACLChangedEvent#getNewChildInheritWriteable()
     */
    public boolean getNewChildInheritWriteable()
    {
        return m_newChildInheritWriteable;
    }
    /*
     * @see com.bridelin.storageServer.api.FileSystemEntryACLChangedEvent#getNewChildInheritDeleteable()
     */
    public boolean getNewChildInheritDeleteable()
    {
        return m_newChildInheritDeleteable;
    }
    /*
     * @see com.bridelin.storageServer.api.FileSystemEntryACLChangedEvent#getNewChildInheritPermissionable()
     */
    public boolean getNewChildInheritPermissionable()
    {
        return m_newChildInheritPermissionable;
    }

    /**
     * The child-inherit flags are kept apart from the entry's own flags. A change may touch one
     * set and leave the other alone.
     */
    private boolean m_oldReadable, m_oldWriteable, m_oldDeleteable, m_oldPermissionable;
	private boolean m_newReadable, m_newWriteable, m_newDeleteable, m_newPermissionable;
	private boolean m_oldChildInheritReadable, m_oldChildInheritWriteable, m_oldChildInheritDeleteable, m_oldChildInheritPermissionable;
	private boolean m_newChildInheritReadable, m_newChildInheritWriteable, m_newChildInheritDeleteable, m_newChildInheritPermissionable;
	
	/**
	 * Holds the resolved string id, not the integer passed to the constructor. It stays null if
	 * resolution threw.
	 */
	private String m_principalID;
	static
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/FileSystemEntryACLChangedEventImpl.java#21 $" );
	}
}
