/*
 * Carries out one permission change on a file-system entry, using the request values passed to the
 * constructor. process picks the operation from m_action: actions 1 and 2 both set an access
 * control entry on a directory, and action 3 deletes one. Both operations first call validate,
 * which resolves the virtual server into m_virtualServer and the principal into m_principalID. The
 * set and delete steps read those two fields, so they must run after validate. Each failure raised
 * here is a PlugInException whose message begins with m_className.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;

public class PermissionActionHandler extends ActionHandler 
{
	//-------------------------------------------------------------------
	// Constructor, initializes members
	//-------------------------------------------------------------------
	// essentially a filler constructor with no arguments.
	public PermissionActionHandler() {
	}

	//-------------------------------------------------------------------
	// Constructors, initializes members
	//-------------------------------------------------------------------
	public PermissionActionHandler(
		int p_action,
		String p_fullPathName,
		String p_virtualServerName,
		String p_principalName,
		String p_principalLocation,
		boolean p_cascade,
		Boolean p_permRead,
		Boolean p_permWrite,
		Boolean p_permDelete,
		Boolean p_permPerms,
		Boolean p_permIRead,
		Boolean p_permIWrite,
		Boolean p_permIDelete,
		Boolean p_permIPerms) 
	{
		super();
		// Stores the request as given; nothing is checked until process calls validate.
		m_action = p_action;
		m_fullPathName = p_fullPathName;
		m_virtualServerName = p_virtualServerName;
		m_principalName = p_principalName;
		m_principalLocation = p_principalLocation;
		m_cascade = p_cascade;
		m_permRead = p_permRead;
		m_permWrite = p_permWrite;
		m_permDelete = p_permDelete;
		m_permPerms = p_permPerms;
		m_permIRead = p_permIRead;
		m_permIWrite = p_permIWrite;
		m_permIDelete = p_permIDelete;
		m_permIPerms = p_permIPerms;
	}
    
    public void process(Context p_context)
        throws BridelinException
    {
		// Any action other than 1, 2 or 3 is rejected before any lookup is made.
		switch(m_action)
		{
			case 1 : 
            case 2 : 
				SetPermissions( p_context );
				break;
			case 3 : 
				DeletePermissions( p_context );
				break;
			default: throw new PlugInException(m_className + ":94  Invalid action specified - " + getActionName() + ".");
		}
    }
	
	private void validate(Context p_context)
		throws BridelinException
	{
		// Both the path and the virtual server name are required, so code after this point never
		// sees either one as null.
		if ((m_fullPathName == null) || (m_virtualServerName == null))
		{
			throw new PlugInException(m_className + ":62  Insufficient parameters specified for modifying permissions on a directory.  Need Dir Name and Dir Location.");
		}
		
		// attempt to look up the vs
		if ( (m_virtualServerName != null) && (m_virtualServerName.length() != 0) )
		{
			// A named server must exist; a name with no matching server fails with message 236.
			m_virtualServer = VirtualServer.find(m_virtualServerName);
			if ( m_virtualServer == null )
				throw new PlugInException(m_className + ":236  Home directory virtual server '" + m_virtualServerName + "' does not exist.");
		}
		else
		{
			// Reached only for an empty name, because null was rejected above; the default virtual
			// server is then used.
			m_virtualServer = VirtualServer.getDefaultVirtualServer();
			if ( m_virtualServer == null )
				throw new PlugInException(m_className + ":230  Home directory virtual server must be specified.");
		}
		
		if (((m_principalLocation != null) && (m_principalLocation.length() == 0)))
		{
			
		}
		// A missing name is rejected whether or not a location is given.
		if (m_principalName == null)
		{
			throw new PlugInException( m_className + ":75  Insufficient data specified for " +
									 "identifying a principal to assign these permissions to.  Must provide Name " +
									 "and Location." );
		}
		else if (m_principalLocation == null)
		{
			// if the name is supplied but not the location, Assume @PUBLIC.
			
			if ( "ALL_PRINCIPALS@PUBLIC".equals(m_principalName)
			  || "AUTHENTICATED@PUBLIC".equals(m_principalName)
			  || "OWNER@PUBLIC".equals(m_principalName) )
				m_principalID = m_principalName;
			else
			{
				// Without a location, only the three fixed @PUBLIC names are accepted, and the
				// name itself becomes the principal ID; any other name fails here.
				throw new PlugInException(m_className + ":133  The principal name provided " + m_principalName + " is not recognized.");
			}
		}
		else
		{
			Principal[] l_principal = PrincipalManager.searchForPrincipals( 
					m_principalName, null, m_principalLocation, -1, p_context).getPrincipals();
			
			// The search must return exactly one principal: no match and several matches are both
			// rejected, so an ambiguous name never picks one of them.
			if ( (l_principal == null) || (l_principal.length != 1) )
			{
				throw new PlugInException(m_className + ":136  The user/group specified, " + m_principalName + ", could not be found.");
			}
			else
			{
				m_principalID = l_principal[0].getPrincipalID();
			}
		}	
	}

	private void SetPermissions(Context p_context)
		throws BridelinException
	{
		// validate fills m_virtualServer and m_principalID, which the lookups below use.
		validate(p_context);
		
		if ((m_fullPathName != null) && (m_virtualServerName != null))
		{
			// The entry found at the path is cast to FileSystemDirectory, so the path is expected
			// to name a directory.
			FileSystemDirectory l_directory = 
				(FileSystemDirectory) FileSystem.findEntry(m_virtualServer, m_fullPathName, false, p_context);
			
			if (l_directory == null)
			{
				throw new PlugInException(m_className + ":121  Directory could not be found for setting permissions.");
			}
			
			// The principal's entry is cast to a directory entry and receives the cascade flag and
			// all eight Boolean flags in one call: four plain ones and four I-prefixed ones.
			AccessControlEntry l_ace = l_directory.getAccessControlEntry(m_principalID);
			
			((DirectoryAccessControlEntry) l_ace).setAccessControlEntry(
						m_cascade,
						m_permRead,
						m_permWrite,
						m_permDelete,
						m_permPerms,
						m_permIRead,
						m_permIWrite,
						m_permIDelete,
						m_permIPerms);
		}
		else
		{
			throw new PlugInException(m_className + ":104  Insufficient parameters specified for setting permissions on a directory.  Need Dir Name and Dir Location.");
		}
	}
	
	private void DeletePermissions(Context p_context)
	throws BridelinException
	{
		validate(p_context);
	
		// Unlike SetPermissions, any kind of entry is accepted here, not just a directory.
		FileSystemEntry l_entry = FileSystem.findEntry(m_virtualServer, m_fullPathName, false, p_context);
	
		if (l_entry == null)
		{
			throw new PlugInException(m_className + ":260  Directory could not be found for setting permissions.");
		}
		
		// Cascade recurses only when the entry is a directory; for any other entry, or with
		// cascade off, only this entry's access control entry for the principal is removed.
		if ( m_cascade && (l_entry instanceof FileSystemDirectory) )
			( (FileSystemDirectory) l_entry).deleteAccessControlEntryRecursive(m_principalID);
		else
			l_entry.deleteAccessControlEntry(m_principalID);
	}
	
	private String m_fullPathName = null;
	private String m_virtualServerName = null;
	/**
	 * Resolved by validate from m_virtualServerName, not by the constructor.
	 */
	private VirtualServer m_virtualServer = null;
	private String m_principalName = null;
	private String m_principalLocation = null;
	private String m_principalID = null;
	/**
	 * Used by both operations: passed through to setAccessControlEntry when setting, and choosing
	 * recursive removal when deleting.
	 */
	private boolean m_cascade;
	
	// normal or inheritance permissions
	private Boolean m_permRead = null;
	private Boolean m_permWrite = null;
	private Boolean m_permDelete = null;
	private Boolean m_permPerms = null;
	private Boolean m_permIRead = null;
	private Boolean m_permIWrite = null;
	private Boolean m_permIDelete = null;
	private Boolean m_permIPerms = null;

	/**
	 * Prefix of each exception message thrown by this class.
	 */
	private static String m_className = "com.bridelin.storageServer.admin.PermissionActionHandler";
	static{ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/PermissionActionHandler.java#26 $");}
}
