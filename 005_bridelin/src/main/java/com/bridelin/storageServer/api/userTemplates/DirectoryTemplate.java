/*
 * Keeps a tree of directory templates in the database and turns it into real directories when a
 * new user is set up. Templates are loaded from rows whose owner column holds either a principal
 * ID or one of two sentinel numbers. Each object caches its child templates and its permissions
 * templates lazily. Each add, delete or setter writes the database and then calls
 * NewUserTemplate.reloadLocalCache; adds and deletes also patch the cached arrays so they need not
 * be reread. createForNewUser walks the tree depth first, making the home template a top level
 * directory and each child a sub directory, and gives each directory it creates its quota,
 * trashcan, owner, logging and versioning properties and permission flags.
 */
package com.bridelin.storageServer.api.userTemplates;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.CantDeleteWhileInUseException;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.BooleanPropertyInfo;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;
import com.bridelin.storageServer.userTemplates.sql.DirectoryTemplateSql;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;

import java.util.Vector;

/**
 * A directory template describes a directory that is created for every new user: its quota, bandwidth,
 * owner, trashcan, versioning and logging defaults, the permissions templates applied to it and its
 * sub directory templates. A home directory template is the root of such a tree; only home directory
 * templates have a trashcan.
 * <p>
 * Every setter saves the change to the database immediately.
 */
public class DirectoryTemplate
{
	//************************************** OWNER_DETERMINED_BY_DEFAULT ***************************************

	/**
	 * Use this constant for determining the default system owner.
	 */
	public static final String OWNER_DETERMINED_BY_DEFAULT = "XY_DEFAULT";

	//************************************** OWNER_DETERMINED_BY_CREATOR ***************************************

	/**
	 * Use this constant for determining the owner based on who created this directory.
	 */
	public static final String OWNER_DETERMINED_BY_CREATOR = "XY_CREATOR";

	/**
	 * Sentinel written to the owner column in place of a principal ID when the owner string is
	 * OWNER_DETERMINED_BY_DEFAULT; getOwnerFromInternal maps it back to that string on load.
	 */
	private static final int INTERNAL_OWNER_DETERMINED_BY_DEFAULT = -10;
	/**
	 * Sentinel stored for OWNER_DETERMINED_BY_CREATOR, mapped back by getOwnerFromInternal in the
	 * same way as the default sentinel.
	 */
	private static final int INTERNAL_OWNER_DETERMINED_BY_CREATOR = -20;

	//************************************** getName ***************************************

	public String getName()
	{
		// This is the directory name used when a non-home template is created for a user; home
		// templates use the home directory name passed to createForNewUser instead.
		return m_name;
	}

	//************************************** setName ***************************************

	public void setName(String p_name, Context p_context) throws BridelinException
	{
		// The field changes before save runs, and save does not roll it back if the update throws,
		// so the in-memory name can differ from the database after a failure.
		m_name = p_name;
		// save writes every column of the row, not only the name, and then reloads the
		// NewUserTemplate cache.
		save(p_context);
	}

	//************************************** find ***************************************
	
	/**
	 * Looks for the a DirectoryTemplate with this Template name <code>p_templateName</code>. This method only returns
	 * home directory templates.
	 * @return The home directory template with this template name <code>p_templateName</code> or null if it wasn't found.
	 */
	public static DirectoryTemplate find(String p_templateName, Context p_context) throws BridelinException
	{
		// Each call runs a fresh query; nothing here is cached, so the returned objects are new
		// instances with empty child and permission caches.
		DirectoryTemplate l_dirTemplates[] = getAllHomeDirectoryTemplates(p_context);
		// A linear scan that returns the first template whose template name matches exactly, with
		// case counting.
		for (int i=0; i< l_dirTemplates.length; i++)
			if (l_dirTemplates[i].getTemplateName().equals(p_templateName))
				return l_dirTemplates[i];
		// Reached when no home template matches, including when there are no home templates at
		// all.
		return null;
	}

	//************************************** getTemplateName ***************************************

	public String getTemplateName()
	{
		// For a home template this equals its name; sub templates get "parentTemplateName/name",
		// so a child "docs" of home template "home" is "home/docs".
		return m_templateName;
	}

	//************************************** setTemplateName ***************************************
	
	public void setTemplateName(String p_templateName, Context p_context) throws BridelinException
	{
		// Only this object's row is updated; the template names already stored for sub templates,
		// which were built from the old name, are left as they are.
		m_templateName = p_templateName;
		save(p_context);
	}

	//************************************** isHome ***************************************

	public boolean isHome()
	{
		// Read from the database flag column, where "Y" means home; getTrash and setTrash depend
		// on it.
		return m_isHome;
	}

	//************************************** subDirAlreadyExists ***************************************
	
	public boolean subDirAlreadyExists(String p_name, Context p_context) throws BridelinException
	{
		// Loads the children on first use through getSubDirectoryTemplates, so this check may hit
		// the database once.
		DirectoryTemplate l_subDirectoryNames[] = getSubDirectoryTemplates(p_context);
		for (int i = 0; i < l_subDirectoryNames.length; i++)
			if (l_subDirectoryNames[i].getName().equals(p_name))
				return true;
		return false;
	}

	//************************************** getParent ***************************************

	/**
	 * Gets the parent of this dir template.
	 * @return The parent or null if this directory template does not have a parent template
	 */
	public DirectoryTemplate getParent()
	{
		// Null for home templates and for templates built by getAllHomeDirectoryTemplates or
		// getNewUserTemplateRootDirConfig; children loaded by getSubDirectoryTemplates point back
		// to the object that loaded them.
		return m_parent;
	}

	//************************************** getPermissionsTemplates ***************************************
	
	public PermissionsTemplate[] getPermissionsTemplates(Context p_context) throws BridelinException
	{
		// A null field means the list has not been loaded yet; once loaded, the array is only
		// replaced by the add and delete methods, never reread.
		if (m_aclCfgs == null)
			m_aclCfgs = PermissionsTemplate.getPermissionsTemplatesForDirectoryTemplate(getID(), p_context);
		// Callers get the cached array itself, so it must not be modified outside this class.
		return m_aclCfgs;
	}

	//************************************** addPermissionsTemplate ***************************************

	/**
	 * Adds a PermissionsTemplate for principal <code>p_principalID</code> to this DirectoryTemplate. This new
	 * object will be set in the database immediately.
	 */
	public void addPermissionsTemplate(String p_principalID,
			      boolean p_read, boolean p_write,
                  boolean p_delete, boolean p_permission,
                  boolean p_childInheritRead, boolean p_childInheritWrite,
                  boolean p_childInheritDelete, boolean p_childInheritPermission,
                  Context p_context) throws BridelinException
    {
        // Inserts the row first and only then changes the cached array, so a failed insert leaves
        // the in-memory list untouched.
        JDBCConnection l_dbConn = null;

        try
        {
            // The current list is read before the insert, so the array copied below is the state
            // before the new row existed.
            PermissionsTemplate l_oldPermissionsTemplates[] = getPermissionsTemplates(p_context);
            l_dbConn = ((ContextImpl) p_context).getBaseDBConnection();
            // createInDB writes the row and returns the object that represents it; the directory
            // ID ties the row to this template.
            PermissionsTemplate l_newPermissionsTemplate = PermissionsTemplate.createInDB(l_dbConn,
            	getID(), p_principalID, p_read, p_write, p_delete, p_permission,
            	p_childInheritRead, p_childInheritWrite, p_childInheritDelete, p_childInheritPermission);
            // Refreshes the NewUserTemplate cache after the database change, as every mutating
            // method in this class does.
            NewUserTemplate.reloadLocalCache(p_context);
            //now make the change to the in-memory objects
            PermissionsTemplate l_newPermissionsTemplates[] = new PermissionsTemplate[l_oldPermissionsTemplates.length + 1];
            System.arraycopy(l_oldPermissionsTemplates, 0, l_newPermissionsTemplates, 0, l_oldPermissionsTemplates.length);
            l_newPermissionsTemplates[l_newPermissionsTemplates.length - 1] = l_newPermissionsTemplate;
            m_aclCfgs = l_newPermissionsTemplates;

        }
        catch (InternalException l_ex)
        {
            // Database errors reach callers wrapped as StorageServerException with the context
            // attached.
            throw new StorageServerException("DirectoryTemplate:183"
                + "  error saving permission template to DB", l_ex, p_context);
        }
    }

	//************************************** deletePermissionsTemplate ***************************************
	
	/**
	 * Deletes PermissionsTemplate <code>p_aclCfg</code> from this DirectoryTemplate. This change
	 * will be updated immediately to the backend database.
	 */
	public void deletePermissionsTemplate(PermissionsTemplate p_aclCfg, Context p_context) throws BridelinException
	{
		JDBCConnection l_dbConn = null;

		// Rejected before touching the database, so a null argument changes nothing.
		if (p_aclCfg == null)
   			throw new StorageServerException("DirectoryTemplate:189"
   				+ " ACL template passed in was null", p_context);

		try
		{
			l_dbConn = ((ContextImpl) p_context).getBaseDBConnection();
			// The row is deleted before the cached array is rebuilt, so the cache only shrinks
			// once the database change has gone through.
			PermissionsTemplate.deleteFromDB(l_dbConn, p_aclCfg);
			NewUserTemplate.reloadLocalCache(p_context);
			//now, delete it from the in-memory objects
			PermissionsTemplate l_newPermissionsTemplates[] = null;
			// Reads the cache (loading it if needed) after the delete, then filters it by
			// principal ID.
			PermissionsTemplate l_oldPermissionsTemplates[] = getPermissionsTemplates(p_context);
			// The new array is one shorter than the old one: 3 templates give 2. A list of 1 or 0
			// gives an empty array without looping.
			int l_newSize = l_oldPermissionsTemplates.length - 1;
			if (l_newSize <= 0)
				l_newPermissionsTemplates = new PermissionsTemplate[0];
			else
			{
				l_newPermissionsTemplates = new PermissionsTemplate[l_newSize];
				int l_counter = 0;
				for (int i=0; i<l_oldPermissionsTemplates.length; i++)
				{
					// Entries are matched by principal ID, not by object identity, so any cached
					// entry for the same principal is dropped.
					if (!p_aclCfg.getPrincipalID().equals(l_oldPermissionsTemplates[i].getPrincipalID()))
					{
						l_newPermissionsTemplates[l_counter] = l_oldPermissionsTemplates[i];
						l_counter++;
					}
				}
			}
			// Replaces the cache wholesale; arrays returned earlier by getPermissionsTemplates
			// still hold the old entries.
			m_aclCfgs = l_newPermissionsTemplates;
		}
		catch (InternalException l_ex)
		{
			throw new StorageServerException("DirectoryTemplate.deletePermissionsTemplate():310 - Exception Occurred ", l_ex, p_context);
		}
	}
	
	//************************************** getPermissionsTemplate ***************************************
	
	/**
	 * Gets the PermissionsTemplate that is applied to user p_principalID.
	 * @param p_principalID the principal of the template to return
	 */
	public PermissionsTemplate getPermissionsTemplate(String p_principalID, Context p_context) throws BridelinException
	{
		// Returns the first template whose principal ID matches, or null when this directory
		// template has none for that principal.
		PermissionsTemplate l_aclCfg = null;
		PermissionsTemplate l_aclCfgs[] = getPermissionsTemplates(p_context);
		for (int i=0; i< l_aclCfgs.length; i++)
			if (l_aclCfgs[i].getPrincipalID().equals(p_principalID))
			{
				l_aclCfg = l_aclCfgs[i];
				break;
			}
		return l_aclCfg;
	}

	//************************************** getSubDirectoryTemplates ***************************************
	
	public DirectoryTemplate[] getSubDirectoryTemplates(Context p_context) throws BridelinException
	{
		// Queried only on first use; afterwards the cached array is returned and kept current by
		// addDirectoryTemplate and deleteSubDirectoryTemplate.
		if (m_subDirectoryTemplates == null)
		{
			JDBCConnection l_dbConn = null;
			try
			{
				l_dbConn = ((ContextImpl) p_context).getBaseDBConnection();
				JDBCResultSetWrapper l_stmtRset = null;
				DirectoryTemplateSql l_dirCfgSql = null;
				Vector<DirectoryTemplate> l_dirCfgs = new Vector<DirectoryTemplate>();
				try
				{
					// m_className is the lookup key that gives the SQL implementation for this
					// class on this connection.
					l_dirCfgSql = (DirectoryTemplateSql)l_dbConn.sqlClassLookup(m_className);
					// Child rows are selected by this template's ID; each child is built with this
					// object as its parent.
					l_stmtRset  = l_dirCfgSql.getChildDirectoryTemplates(l_dbConn, getID());
					int l_id = -1;
					String l_name = null;
					String l_isHomeString = null;
					boolean l_isHome = false;
					String l_trash = null;
					long   l_quota = -1;
					long   l_bandwidth = -1;
					String l_owner = null;
					String l_defaultVersioningString = null;
					boolean l_defaultVersioning = false;
					String l_protectChangeVersioningString = null;
					boolean l_protectChangeVersioning = false;
					String l_defaultLoggingString = null;
					boolean l_defaultLogging = false;
					String l_protectChangeLoggingString = null;
					boolean l_protectChangeLogging = false;
					String l_quotaLockedString = null;
					boolean l_quotaLocked = false;
					String l_templateName = null;
					DirectoryTemplate l_dirCfg = null;
					// The configuration data is needed to turn stored owner IDs back into
					// principal IDs.
					ContextConfigData l_config = p_context.getContextConfigData();
					// Column layout for this query: 1 ID, 2 name, 3 home flag, 5 trash, 6 quota, 7
					// bandwidth, 8 owner, 9 to 13 the four logging and versioning flags and the
					// quota lock, 14 template name.
					while (l_stmtRset.next())
					{
						l_id = l_stmtRset.getInt(1);
						l_name = l_stmtRset.getString(2);
						l_isHomeString = l_stmtRset.getString(3);
						// Flag columns hold "Y" for true; a null column leaves the variable as it
						// was.
						if (l_isHomeString != null)
							l_isHome = l_isHomeString.equals("Y");
						l_trash = l_stmtRset.getString(5);
						l_quota = l_stmtRset.getLong(6);
						l_bandwidth = l_stmtRset.getLong(7);
						// The stored owner number becomes a principal ID string or one of the two
						// owner constants.
						l_owner = getOwnerFromInternal(l_stmtRset.getInt(8), l_config, l_dbConn);
						l_defaultVersioningString = l_stmtRset.getString(9);
						if (l_defaultVersioningString != null)
							l_defaultVersioning = l_defaultVersioningString.equals("Y");
						l_protectChangeVersioningString = l_stmtRset.getString(10);
						if (l_protectChangeVersioningString != null)
							l_protectChangeVersioning = l_protectChangeVersioningString.equals("Y");
						l_defaultLoggingString = l_stmtRset.getString(11);
						if (l_defaultLoggingString != null)
							l_defaultLogging = l_defaultLoggingString.equals("Y");
						l_protectChangeLoggingString = l_stmtRset.getString(12);
						if (l_protectChangeLoggingString != null)
							l_protectChangeLogging = l_protectChangeLoggingString.equals("Y");
						l_quotaLockedString = l_stmtRset.getString(13);
						if (l_quotaLockedString != null)
							l_quotaLocked = l_quotaLockedString.equals("Y");
						l_templateName = l_stmtRset.getString(14);
						// The loading object becomes the parent, which save later uses to write
						// the parent ID.
						l_dirCfg = new DirectoryTemplate(l_id, l_name, l_templateName, l_isHome, this,
							l_trash, l_quota, l_bandwidth, l_owner, l_defaultVersioning,
							l_protectChangeVersioning, l_defaultLogging, l_protectChangeLogging, l_quotaLocked);
						l_dirCfgs.add(l_dirCfg);
					}
					// toArray fills the pre-sized array, so the cached array has exactly one slot
					// per row.
					m_subDirectoryTemplates = new DirectoryTemplate[l_dirCfgs.size()];
					m_subDirectoryTemplates = l_dirCfgs.toArray(m_subDirectoryTemplates);
				}
				finally
				{
					// The result set is closed in the finally block, so it is released even when
					// reading a row throws.
					if (l_stmtRset != null)
						l_stmtRset.close();
				}
			}
			catch (InternalException l_ex)
			{
				throw new StorageServerException("DirectoryTemplate:313", l_ex, p_context);
			}
		}
		// Covers the case where no array was built, so callers always receive an array and never
		// null.
		if (m_subDirectoryTemplates == null)
			m_subDirectoryTemplates = new DirectoryTemplate[0];
		return m_subDirectoryTemplates;
	}

	//************************************** getAllHomeDirectoryTemplates ***************************************
	
	public static DirectoryTemplate[] getAllHomeDirectoryTemplates(Context p_context) throws BridelinException
	{
		JDBCConnection l_dbConn = null;
		try
		{
			l_dbConn = ((ContextImpl) p_context).getBaseDBConnection();
			JDBCResultSetWrapper l_stmtRset = null;
			DirectoryTemplateSql l_dirCfgSql = null;
			Vector<DirectoryTemplate> l_dirCfgs = new Vector<DirectoryTemplate>();
			DirectoryTemplate l_homeDirectoryTemplates[] = null;
			try
			{
				// Uses the same SQL class lookup as the other loaders and the same column layout
				// as getSubDirectoryTemplates.
				l_dirCfgSql = (DirectoryTemplateSql)l_dbConn.sqlClassLookup(m_className);
				l_stmtRset  = l_dirCfgSql.getAllHomeDirectoryTemplates(l_dbConn);
				int l_id = -1;
				String l_name = null;
				String l_isHomeString = null;
				boolean l_isHome = false;
				String l_trash = null;
				long   l_quota = -1;
				long   l_bandwidth = -1;
				String l_owner = null;
				String l_defaultVersioningString = null;
				boolean l_defaultVersioning = false;
				String l_protectChangeVersioningString = null;
				boolean l_protectChangeVersioning = false;
				String l_defaultLoggingString = null;
				boolean l_defaultLogging = false;
				String l_protectChangeLoggingString = null;
				boolean l_protectChangeLogging = false;
				String l_quotaLockedString = null;
				boolean l_quotaLocked = false;
				String l_templateName = null;
				DirectoryTemplate l_dirCfg = null;
				ContextConfigData l_config = p_context.getContextConfigData();
				while (l_stmtRset.next())
				{
					l_id = l_stmtRset.getInt(1);
					l_name = l_stmtRset.getString(2);
					l_isHomeString = l_stmtRset.getString(3);
					if (l_isHomeString != null)
						l_isHome = l_isHomeString.equals("Y");
					l_trash = l_stmtRset.getString(5);
					l_quota = l_stmtRset.getLong(6);
					l_bandwidth = l_stmtRset.getLong(7);
					l_owner = getOwnerFromInternal(l_stmtRset.getInt(8), l_config, l_dbConn);
					l_defaultVersioningString = l_stmtRset.getString(9);
					if (l_defaultVersioningString != null)
						l_defaultVersioning = l_defaultVersioningString.equals("Y");
					l_protectChangeVersioningString = l_stmtRset.getString(10);
					if (l_protectChangeVersioningString != null)
						l_protectChangeVersioning = l_protectChangeVersioningString.equals("Y");
					l_defaultLoggingString = l_stmtRset.getString(11);
					if (l_defaultLoggingString != null)
						l_defaultLogging = l_defaultLoggingString.equals("Y");
					l_protectChangeLoggingString = l_stmtRset.getString(12);
					if (l_protectChangeLoggingString != null)
						l_protectChangeLogging = l_protectChangeLoggingString.equals("Y");
					l_quotaLockedString = l_stmtRset.getString(13);
					if (l_quotaLockedString != null)
						l_quotaLocked = l_quotaLockedString.equals("Y");
					l_templateName = l_stmtRset.getString(14);
					// Home templates are built with no parent, so save writes -1 as their parent
					// ID.
					l_dirCfg = new DirectoryTemplate(l_id, l_name, l_templateName, l_isHome, null,
						l_trash, l_quota, l_bandwidth, l_owner, l_defaultVersioning,
						l_protectChangeVersioning, l_defaultLogging, l_protectChangeLogging, l_quotaLocked);
					l_dirCfgs.add(l_dirCfg);
				}
				// An empty result gives an empty array, which makes find return null.
				l_homeDirectoryTemplates = new DirectoryTemplate[l_dirCfgs.size()];
				l_homeDirectoryTemplates = l_dirCfgs.toArray(l_homeDirectoryTemplates);
				return l_homeDirectoryTemplates;
			}
			finally
			{
				// The result set is closed before the method returns or throws.
				if (l_stmtRset != null)
					l_stmtRset.close();
			}
		}
		catch (InternalException l_ex)
		{
			throw new StorageServerException("DirectoryTemplate:527", l_ex, p_context);
		}
	}

	//************************************** getSubDirectoryTemplate ***************************************
	
	public DirectoryTemplate getSubDirectoryTemplate(String p_subDirectoryTemplateName, Context p_context) throws BridelinException
	{
		// Matches by directory name, not by template name, and returns null when no child has that
		// name.
		DirectoryTemplate l_subDirectoryTemplate = null;
		DirectoryTemplate l_subDirectoryTemplates[] = getSubDirectoryTemplates(p_context);
		for (int i=0; i< l_subDirectoryTemplates.length; i++)
			if (l_subDirectoryTemplates[i].getName().equals(p_subDirectoryTemplateName))
			{
				l_subDirectoryTemplate = l_subDirectoryTemplates[i];
				break;
			}
		return l_subDirectoryTemplate;
	}

	//************************************** addDirectoryTemplate ***************************************

	/**
	 * Adds a sub directory template named <code>p_name</code> to this directory template. This
	 * change will be committed in the backend database immediately
	 */
	public void addDirectoryTemplate(String p_name, Context p_context) throws BridelinException
	{
		// Duplicate names are not rejected here; subDirAlreadyExists is the separate check for
		// them.
		DirectoryTemplate l_newDirectoryTemplate = null;
		// The children are loaded before the new one is created, so the copied array does not yet
		// hold it.
		DirectoryTemplate l_oldDirectoryTemplates[] = getSubDirectoryTemplates(p_context);
		// createSubDirectoryTemplate writes the row and its three default permissions templates
		// and reloads the NewUserTemplate cache before the array is extended.
		l_newDirectoryTemplate = createSubDirectoryTemplate(p_name, this, p_context);

		// Appends the new child as the last element, in the same way as addPermissionsTemplate.
		DirectoryTemplate l_newDirectoryTemplates[] = new DirectoryTemplate[l_oldDirectoryTemplates.length + 1];
		System.arraycopy(l_oldDirectoryTemplates, 0, l_newDirectoryTemplates, 0, l_oldDirectoryTemplates.length);
		l_newDirectoryTemplates[l_newDirectoryTemplates.length - 1] = l_newDirectoryTemplate;
		m_subDirectoryTemplates = l_newDirectoryTemplates;
	}

	//************************************** deleteSubDirectoryTemplate ***************************************

	/**
	 * Deletes the sub directory template <code>p_dirCfg</code>, together with its own sub directory templates
	 * and permissions templates, from within this DirectoryTemplate's list of subdirectory templates.
	 * This change will be updated immediately.
	 */
	public void deleteSubDirectoryTemplate(DirectoryTemplate p_dirCfg, Context p_context) throws BridelinException
	{
		// Removes depth first: grandchildren, then the child's permissions templates, then the
		// child's own row, and only then this object's cached list.
		JDBCConnection l_dbConn = null;
		try
		{
			// The array is read once before the loop; the recursive calls replace p_dirCfg's
			// cached field but not this local array, so the loop still visits every original
			// child.
			DirectoryTemplate l_subDirectoryTemplates[] = p_dirCfg.getSubDirectoryTemplates(p_context);
			//recursive delete
			for (int i=0; i< l_subDirectoryTemplates.length; i++)
				p_dirCfg.deleteSubDirectoryTemplate(l_subDirectoryTemplates[i], p_context);
			//delete all acl configs
			PermissionsTemplate[] l_aclCfgs = p_dirCfg.getPermissionsTemplates(p_context);
			// Removes each permissions template row of the child through the child's own method,
			// which also updates the child's cached list.
			for (int i=0; i< l_aclCfgs.length; i++)
				p_dirCfg.deletePermissionsTemplate(l_aclCfgs[i], p_context);
			//delete itself
			l_dbConn = ((ContextImpl) p_context).getBaseDBConnection();
			// The child's row is deleted only after its dependents, so no child or permissions
			// rows are left pointing at a template ID that no longer exists.
			deleteFromDB(l_dbConn, p_dirCfg);
			NewUserTemplate.reloadLocalCache(p_context);
			//now, do the same to the in-memory objects
			DirectoryTemplate l_newDirectoryTemplates[] = null;
			// Rebuilds this object's cache without the deleted child, keeping the others in their
			// order.
			DirectoryTemplate l_oldDirectoryTemplates[] = getSubDirectoryTemplates(p_context);
			// One shorter than before: 4 children give 3. A list of 1 or 0 gives an empty array.
			int l_newSize = l_oldDirectoryTemplates.length - 1;
			if (l_newSize <= 0)
				l_newDirectoryTemplates = new DirectoryTemplate[0];
			else
			{
				l_newDirectoryTemplates = new DirectoryTemplate[l_newSize];
				int l_counter = 0;
				for (int i=0; i<l_oldDirectoryTemplates.length; i++)
				{
					// Children are matched by ID, so a different object loaded for the same row is
					// still removed.
					if (p_dirCfg.getID() != l_oldDirectoryTemplates[i].getID())
					{
						l_newDirectoryTemplates[l_counter] = l_oldDirectoryTemplates[i];
						l_counter++;
					}
				}
			}
			m_subDirectoryTemplates = l_newDirectoryTemplates;
			return;
		}
		catch (InternalException l_ex)
		{
			throw new StorageServerException("DirectoryTemplate:444", l_ex, p_context);
		}
	}

	//************************************** createForNewUser ***************************************

	/**
	 * Recursively creates template directories and sets appropriate permissions for a new user's home directory and subdirectories.
	 * @param p_newUser The new user
	 * @param p_parentDirFullPath The path of the directory in which to create the new directory; "/" or "" for the
	 * home directory template, which is created as a top level directory.
	 */
	public void createForNewUser(VirtualServer p_homeDirectoryVirtualServer, UserBase p_newUser, String p_homeDirName,
		Context p_context, String p_parentDirFullPath) throws BridelinException
	{
		// Creates, or reuses, the directory for this template and then recurses into the children
		// with that directory as their parent path.
		FileSystemDirectory l_newDir = null;
		//is creating a directory template allowed if it already exists?
		boolean l_isAddingACEsEnabled = RuntimeProperties.getInstance().getBooleanValue(
			"DirectoryTemplate.isAddingACEsDuringHomeInitEnabled", false);
		//if the parentdirfullpath is not the root directory, then create the subdir
		if (!p_parentDirFullPath.equals("/") && !p_parentDirFullPath.equals(""))
		{
			// Removes one trailing slash, so "/users/" and "/users" both give the path
			// "/users/docs" for a child named "docs".
			String l_parentPathFixed = FileSystemUtil.stripTrailingSlash(p_parentDirFullPath);
			// A home template placed under a parent path takes the user's home directory name; any
			// other template takes its own name.
			String l_fullPath = l_parentPathFixed + "/" + ((isHome() ? p_homeDirName : getName()));
			FileSystemEntry l_existingSubDir = FileSystem.findEntryWithNorm(p_homeDirectoryVirtualServer,
				l_fullPath, false, true, p_context);
			// Without the runtime property the existing directory is reused as it is, with no
			// quota, property or access changes. With the property set, createSubDir runs anyway
			// and applies owner access, properties and permission flags to the existing directory.
			if (l_existingSubDir == null || l_isAddingACEsEnabled)
			{
				l_newDir = createSubDir(p_parentDirFullPath, (isHome() ? p_homeDirName : getName()),
					p_homeDirectoryVirtualServer, p_newUser, p_context);
			}
			else
			{
				// The cast assumes the entry found is a directory.
				l_newDir = (FileSystemDirectory)l_existingSubDir;
			}

		}
		else
		{
			//no parent, must be the rootdirectory
			if (isHome())
			{
				// Top level names are made absolute: "home1" becomes "/home1", while "/home1"
				// stays as it is.
				String l_homeDirTldName = p_homeDirName;
				if (!l_homeDirTldName.startsWith("/"))
					l_homeDirTldName = "/" + l_homeDirTldName;
				FileSystemTopLevelDirectory l_existingTopLevelDir = FileSystem.
					findTopLevelDirectoryEntryWithNorm(
						p_homeDirectoryVirtualServer, l_homeDirTldName, true, p_context);
				// As in the sub directory branch, an existing top level directory is only changed
				// when the runtime property is on.
				if (l_existingTopLevelDir == null || l_isAddingACEsEnabled)
					l_newDir = createTopDirHome(l_homeDirTldName, p_homeDirectoryVirtualServer, p_newUser, p_context);
				else
					l_newDir = l_existingTopLevelDir.getFileSystemDirectory(true, p_context);
			}
			else
				throw new StorageServerException("DirectoryTemplate:499"
					+ " -  It shouldn't be possible to create a TLD for a directory template if the "
					+ "dir template is not the root one", p_context);
		}
		// Only the home template records its directory as the user's home, with the directory's
		// name and virtual server.
		if (isHome())
			p_newUser.setHomeDirectory(l_newDir.getName(), l_newDir.getVirtualServer());
		// Trace output is written only when admin tracing is on.
		if (XSSLog.m_bAdminTrace)
			XSSLog.log(35, "DirectoryTemplate:524", "Template directory '" + getName()
				+ "' created in '" + p_parentDirFullPath + "' for new user '" + p_newUser.getPrincipalID()
				+ "'");
		// Children are created after this directory exists, each receiving this directory's name
		// as its parent path, so the tree is built top down.
		DirectoryTemplate l_subDirs[] = getSubDirectoryTemplates(p_context);
		for (int i=0; i < l_subDirs.length; i++)
			l_subDirs[i].createForNewUser(p_homeDirectoryVirtualServer, p_newUser, p_homeDirName,
				p_context, l_newDir.getName());
	}

	//************************************** createHomeDirectoryTemplate ***************************************

	/**
	 * Creates a home directory template. 
	 * Implementation Note:	this method adds default permissions templates for the owner, authenticated
	 * users and all principals to the new directory template.
	 * @param p_templateName The name of the new home directory template
	 * @param p_context The context for this operation
	 * @return The home directory template created
	 */
	public static DirectoryTemplate createHomeDirectoryTemplate(String p_templateName,
			Context p_context) throws BridelinException
    {
        // Builds a home template with trashcan "trash", a quota and bandwidth taken from the
        // server parameters, the creator as owner, versioning and logging off, and the quota
        // locked.
        DirectoryTemplate l_dirCfg = null;
        JDBCConnection l_dbConn = null;
        try
        {
            l_dbConn = ((ContextImpl) p_context).getBaseDBConnection();
            // The quota parameter is in megabytes and is stored in bytes: 100 MB gives 100 * 1024
            // * 1024 = 104,857,600. The relative "trash" is later resolved under the user's home
            // directory.
            l_dirCfg = createInDB(l_dbConn, p_templateName, p_templateName, true, null, "trash",
				Parameters.getNewUserDirectoryQuotaMBytes() * 1024L * 1024L,
				Parameters.getNewUserBandwidthQuotaBytes(),
				DirectoryTemplate.OWNER_DETERMINED_BY_CREATOR, false, false, false, false, true);
            //save it so we can get the Permission templates
           	NewUserTemplate.reloadLocalCache(p_context);
            // The owner gets read, write and permission on the home directory but not delete, and
            // all four child inherit flags.
            l_dirCfg.addPermissionsTemplate("OWNER@PUBLIC",
            	true, true, false, true,	true, true, true, true, p_context);
            // Authenticated users and all principals get entries with every flag off, so they
            // exist as templates but grant nothing.
            l_dirCfg.addPermissionsTemplate("AUTHENTICATED@PUBLIC",
            	false, false, false, false,	false, false, false, false, p_context);
            l_dirCfg.addPermissionsTemplate("ALL_PRINCIPALS@PUBLIC",
            	false, false, false, false,	false, false, false, false, p_context);
        }
        catch (InternalException l_ex)
        {
            throw new StorageServerException("DirectoryTemplate:681", l_ex, p_context);
        }
        // Returns the template after all three permissions templates are stored; a failure partway
        // leaves the rows already written.
        return l_dirCfg;
    }

    //************************************** createSubDirectoryTemplate ***************************************
	
	/**
	 * Creates a regular (default) directory template, given a name and a parent.
	 * Implementation Note:	the new directory template takes the parent's settings and gets default
	 * permissions templates for the owner, authenticated users and all principals.
	 */
    public static DirectoryTemplate createSubDirectoryTemplate(String p_name, DirectoryTemplate p_parent,
    	Context p_context) throws BridelinException
    {
    	DirectoryTemplate l_dirCfg = null;
    	JDBCConnection l_dbConn = null;
        // Obtained outside the try block, so a failure here is not wrapped into
        // StorageServerException.
        l_dbConn = ((ContextImpl) p_context).getBaseDBConnection();
        try
        {
        	// A child copies the parent's owner, logging, versioning and quota lock, and uses -1
        	// for quota and bandwidth. Its template name is the parent's plus its own: "home" and
        	// "docs" give "home/docs". Because the child is not a home template, its trash is
        	// never read back.
        	l_dirCfg = createInDB(l_dbConn, p_name, p_parent.getTemplateName() + "/" + p_name, false, p_parent,
        		p_parent.getTrash(), -1, -1, p_parent.getOwnerPrincipalID(),
        		p_parent.getDefaultVersioning(), p_parent.getProtectDefaultVersioning(),
        		p_parent.getDefaultLogging(), p_parent.getProtectDefaultLogging(),
        		p_parent.getProtectQuota());
	      	//save it so we can assign perm templates
           	NewUserTemplate.reloadLocalCache(p_context);
        }
        catch (InternalException l_ex)
        {
            throw new StorageServerException("DirectoryTemplate:710", l_ex, p_context);
        }
        //assign default perms
        l_dirCfg.addPermissionsTemplate("OWNER@PUBLIC",
        	true, true, true, true,	true, true, true, true, p_context);
        // Unlike the home template, the owner gets delete on sub directories too; the other two
        // principals get nothing.
        l_dirCfg.addPermissionsTemplate("AUTHENTICATED@PUBLIC",
        	false, false, false, false,	false, false, false, false, p_context);
        l_dirCfg.addPermissionsTemplate("ALL_PRINCIPALS@PUBLIC",
        	false, false, false, false,	false, false, false, false, p_context);
        return l_dirCfg;
    }

	//************************************** delete ***************************************

	/**
	 * Deletes this template directory and all its sub directory templates, by recursively asking every
	 * sub-DirectoryTemplate to delete itself. If this is a home directory template that's being used in a
	 * NewUserTemplate, a <code>CantDeleteWhileInUseException</code> is thrown.
	 */
	public void delete(Context p_context) throws BridelinException
	{
		// A home template that a NewUserTemplate points to cannot be removed; the check runs
		// before anything is deleted, so a refused delete changes nothing.
		if (isHome())
		{
        	NewUserTemplate l_newUserTemplates[] = NewUserTemplate.getNewUserTemplates(p_context);
			for (int i=0; i  < l_newUserTemplates.length; i++)
				if (l_newUserTemplates[i].getHomeDirectoryTemplate() != null
					&& l_newUserTemplates[i].getHomeDirectoryTemplate().getID() == getID())
					throw new CantDeleteWhileInUseException("DirectoryTemplate.delete():854", p_context);
		}
		// Each child deletes itself recursively, so the whole subtree goes before this row.
		DirectoryTemplate l_children[] = getSubDirectoryTemplates(p_context);
		for (int i=0; i  < l_children.length; i++)
			l_children[i].delete(p_context);
		//delete all acl configs
		PermissionsTemplate[] l_aclCfgs = getPermissionsTemplates(p_context);
		// Permissions template rows are removed through deletePermissionsTemplate, which also
		// clears them from this object's cache.
		for (int i=0; i  < l_aclCfgs.length; i++)
			deletePermissionsTemplate(l_aclCfgs[i], p_context);
		//everyone is deleted, now delete this object
    	JDBCConnection l_dbConn = null;
        l_dbConn = ((ContextImpl) p_context).getBaseDBConnection();
		// This template's own row is deleted last, after every dependent row is gone.
		deleteFromDB(l_dbConn, this);
        NewUserTemplate.reloadLocalCache(p_context);
	}


	//************************************** getTrash ***************************************

	public String getTrash()
	{
		// Only home templates have a trashcan; any other template reports null whatever the field
		// holds.
		if (!isHome())
			return null;
		return m_trash;
	}

	//************************************** setTrash ***************************************
	
	public void setTrash(String p_trash, Context p_context) throws BridelinException
	{
		// Rejected before the field changes, so a non-home template's trash stays unset.
		if (!isHome())
			throw new NotHomeDirectoryTemplateException("DirectoryTemplate:866"
				+ " - Unable to set the trashcan path on a directory template "
				+ "that isn't a home directory template", p_context);
		m_trash = p_trash;
		save(p_context);
	}

	//************************************** getQuota ***************************************

	/**
	 * Gets the quota size of this template's directory; a negative value means no quota.
	 */
	public long getQuota()
	{
		return m_quota;
	}

	//************************************** setQuota ***************************************
	
	public void setQuota(long p_quota, Context p_context) throws BridelinException
	{
		// The value is stored as given; createSubDir and createTopDirHome turn any negative quota
		// into -1 when creating a directory.
		m_quota = p_quota;
		save(p_context);
	}

	//************************************** getBandwidth ***************************************

	/**
	 * Gets the size of the bandwidth quota of this template's directory.
	 */
	public long getBandwidth()
	{
		return m_bandwidth;
	}

	//************************************** setBandwidth ***************************************
	
	public void setBandwidth(long p_bandwidth, Context p_context) throws BridelinException
	{
		// Passed unchanged to the directory creation data as the bandwidth quota.
		m_bandwidth = p_bandwidth;
		save(p_context);
	}

	//************************************** getOwnerPrincipalID ***************************************

	public String getOwnerPrincipalID()
	{
		return m_owner;
	}

	//************************************** setOwnerPrincipalID ***************************************
	
	public void setOwnerPrincipalID(String p_owner, Context p_context) throws BridelinException
	{
		// Accepts either a principal ID or one of the two owner constants; getInternalOwner turns
		// it into a number when saving.
		m_owner = p_owner;
		save(p_context);
	}

	//************************************** getDefaultVersioning ***************************************

	/**
	 * Returns true if versioning is enabled for the user's home directory and subdirectories by default.
	 */
	public boolean getDefaultVersioning()
	{
		return m_defaultVersioning;
	}

	//************************************** setDefaultVersioning ***************************************
	
	public void setDefaultVersioning(boolean p_defaultVersioning, Context p_context) throws BridelinException
	{
		// When a directory is created the value is ORed with any value already on it, so it can
		// turn the property on but never off.
		m_defaultVersioning = p_defaultVersioning;
		save(p_context);
	}

	//************************************** getDefaultLogging ***************************************

	/**
	 * Returns true if access logging is enabled for the user's home directory and subdirectories by default.
	 */
	public boolean getDefaultLogging()
	{
		return m_defaultLogging;
	}

	//***************************************** setDefaultLogging ***************************************

	public void setDefaultLogging(boolean p_defaultLogging, Context p_context) throws BridelinException
	{
		// Applied to new directories as the default access logging property, with the same OR
		// against an existing value.
		m_defaultLogging = p_defaultLogging;
		save(p_context);
	}

	//************************************** getProtectDefaultVersioning ***************************************

	/**
	 * Returns true if users are not allowed to change the default versioning setting of this directory.
	 */
	public boolean getProtectDefaultVersioning()
	{
		return m_protectDefaultVersioning;
	}

	//***************************************** setProtectDefaultVersioning ***************************************
	
	public void setProtectDefaultVersioning(boolean p_protectDefaultVersioning, Context p_context) throws BridelinException
	{
		// Stored as the protect flag, but written to directories inverted, as whether the
		// versioning default may be changed.
		m_protectDefaultVersioning = p_protectDefaultVersioning;
		save(p_context);
	}

	//************************************** getProtectDefaultLogging ***************************************

	/**
	 * Returns true if users are not allowed to change the default access logging setting.
	 */
	public boolean getProtectDefaultLogging()
	{
		return m_protectDefaultLogging;
	}

	//***************************************** setProtectDefaultLogging ***************************************
	
	public void setProtectDefaultLogging(boolean p_protectDefaultLogging, Context p_context) throws BridelinException
	{
		// Written to directories inverted, as whether the access logging default may be changed.
		m_protectDefaultLogging = p_protectDefaultLogging;
		save(p_context);
	}

	//************************************** getProtectQuota ***************************************

	/**
	 * Returns true if the quota of the created directory is protected from changes.
	 */
	public boolean getProtectQuota()
	{
		return m_protectQuota;
	}

	//************************************** setProtectQuota ***************************************
	
	public void setProtectQuota(boolean p_protectQuota, Context p_context) throws BridelinException
	{
		// Passed to new directories as their quota protected flag.
		m_protectQuota = p_protectQuota;
		save(p_context);
	}

	//************************************** DirectoryTemplate ***************************************

	protected DirectoryTemplate(int p_id, String p_name, String p_templateName, boolean p_isHome,
		DirectoryTemplate p_parent, String p_trash, long p_quota, long p_bandwidth, String p_owner,
		boolean p_defaultVersioning, boolean p_protectDefaultVersioning,
		boolean p_defaultLogging, boolean p_protectDefaultLogging, boolean p_quotaLocked)
	{
		// Only sets fields; the caches stay null until first use.
		m_id = p_id;
		m_name = p_name;
		m_templateName = p_templateName;
		m_isHome = p_isHome;
		m_parent = p_parent;
		m_trash = p_trash;
		m_quota = p_quota;
		m_bandwidth = p_bandwidth;
		m_owner = p_owner;
		m_defaultVersioning = p_defaultVersioning;
		m_protectDefaultVersioning = p_protectDefaultVersioning;
		m_defaultLogging = p_defaultLogging;
		m_protectDefaultLogging = p_protectDefaultLogging;
		// The constructor's quota lock argument feeds the protect quota field read by
		// getProtectQuota.
		m_protectQuota = p_quotaLocked;
	}

	//************************************** save ***************************************
	
	/**
	 * Persists changes in the database.
	 */
	protected void save(Context p_context) throws StorageServerException
	{
		JDBCConnection l_dbConn = null;
		try
		{
			// Templates without a parent store -1 as their parent ID.
			int l_parentID = (getParent() != null ? getParent().getID() : -1);
			l_dbConn = ((ContextImpl) p_context).getBaseDBConnection();
			// Every column is rewritten from the current getters, so one setter call also saves
			// any other field changed in memory.
			updateDB(l_dbConn, getID(), getName(), getTemplateName(), isHome(), l_parentID,
				getTrash(), getQuota(), getBandwidth(), getOwnerPrincipalID(),
				getDefaultVersioning(), getProtectDefaultVersioning(),
				getDefaultLogging(), getProtectDefaultLogging(), getProtectQuota());
            // Refreshes the NewUserTemplate cache after each successful update.
            NewUserTemplate.reloadLocalCache(p_context);

		}
		catch (Exception l_ex)
		{
			String l_msg = "DirectoryTemplate.save():515"
				+ "  - Exception Occurred ";
			// Every exception is logged before being wrapped, including runtime exceptions from
			// the owner lookup.
			XSSLog.logException(0, l_msg, l_ex);
			throw new StorageServerException(l_msg, l_ex, p_context);
		}
	}

	//**************************************** Static methods ****************************************

	//************************************** getNewUserTemplateRootDirConfig ***************************************

    protected static DirectoryTemplate getNewUserTemplateRootDirConfig(
    	JDBCConnection p_dbConn, int p_homeCfgID, ContextConfigData p_config)
    	throws InternalException
    {
		// Returns null when no row matches the home template ID.
		DirectoryTemplate l_topLevelDirectoryTemplate = null;
		JDBCResultSetWrapper l_stmtRset = null;

        DirectoryTemplateSql l_dirCfgSql = null;

        try
        {
            l_dirCfgSql = (DirectoryTemplateSql)p_dbConn.sqlClassLookup(m_className);
            // This query uses its own layout: 1 ID, 2 name, 3 template name, 4 home flag, 6 trash,
            // 7 quota, 8 bandwidth, 9 owner, 10 to 14 the flags.
            l_stmtRset  = l_dirCfgSql.getHomeDirectoryTemplate(p_dbConn, p_homeCfgID);

            int l_id = -1;
            String l_name = null;
            String l_templateName = null;
            String l_isHomeString = null;
            boolean l_isHome = false;
            String l_trash = null;
            long   l_quota = -1;
            long   l_bandwidth = -1;
            String l_owner = null;
            String l_defaultVersioningString = null;
            boolean l_defaultVersioning = false;
            String l_protectChangeVersioningString = null;
            boolean l_protectChangeVersioning = false;
            String l_defaultLoggingString = null;
            boolean l_defaultLogging = false;
            String l_protectChangeLoggingString = null;
            boolean l_protectChangeLogging = false;
            String l_protectQuotaString = null;
            boolean l_protectQuota = false;
            DirectoryTemplate l_dirCfg = null;

			// Each row overwrites the previous object, so with several rows only the last one is
			// returned.
			while (l_stmtRset.next())
			{
				l_id = l_stmtRset.getInt(1);
				l_name = l_stmtRset.getString(2);
				l_templateName = l_stmtRset.getString(3);
				l_isHomeString = l_stmtRset.getString(4);
				if (l_isHomeString != null)
					l_isHome = l_isHomeString.equals("Y");
				l_trash = l_stmtRset.getString(6);
				l_quota = l_stmtRset.getLong(7);
				l_bandwidth = l_stmtRset.getLong(8);
				l_owner = getOwnerFromInternal(l_stmtRset.getInt(9), p_config, p_dbConn);
				l_defaultVersioningString = l_stmtRset.getString(10);
				if (l_defaultVersioningString != null)
					l_defaultVersioning = l_defaultVersioningString.equals("Y");
				l_protectChangeVersioningString = l_stmtRset.getString(11);
				if (l_protectChangeVersioningString != null)
					l_protectChangeVersioning = l_protectChangeVersioningString.equals("Y");
				l_defaultLoggingString = l_stmtRset.getString(12);
				if (l_defaultLoggingString != null)
					l_defaultLogging = l_defaultLoggingString.equals("Y");
				l_protectChangeLoggingString = l_stmtRset.getString(13);
				if (l_protectChangeLoggingString != null)
					l_protectChangeLogging = l_protectChangeLoggingString.equals("Y");
				l_protectQuotaString = l_stmtRset.getString(14);
				if (l_protectQuotaString != null)
					l_protectQuota = l_protectQuotaString.equals("Y");
				// The root template is built without a parent.
				l_dirCfg = new DirectoryTemplate(l_id, l_name, l_templateName, l_isHome, null, l_trash,
					l_quota, l_bandwidth, l_owner, l_defaultVersioning, l_protectChangeVersioning,
					l_defaultLogging, l_protectChangeLogging, l_protectQuota);
			}
			l_topLevelDirectoryTemplate = l_dirCfg;
		}
		finally
		{
			// Closes the result set even when reading a row throws.
			if (l_stmtRset != null)
				l_stmtRset.close();
		}
        return l_topLevelDirectoryTemplate;
    }

	//**************************************** getID ****************************************
	
	protected int getID()
	{
		return m_id;
	}

   //*********************************** createSubDir *************************************

    private FileSystemDirectory createSubDir(String p_parentPath, String p_homeDirBaseName,
    	VirtualServer p_homeDirectoryVirtualServer, UserBase p_newUser, Context p_context)
		throws StorageServerException,BridelinException
    {
		// Top level paths are handled by createTopDirHome; this method rejects "/" and "".
		if (p_parentPath.equals("/") || p_parentPath.equals(""))
		    throw new StorageServerException("DirectoryTemplate:761"
		    	+ ": this method only creates subdirectories, parent path is " + p_parentPath, 
                p_context);
		
		// strip a trailing slash from the parent path
	    String l_parentPathFixed = p_parentPath.endsWith("/") ?
		    p_parentPath.substring(0, p_parentPath.length() - 1) : p_parentPath;
        
        	// With parent "/users/" and base name "docs", the stripped parent is "/users" and the
        	// full path "/users/docs".
        	String l_fullPath = l_parentPathFixed + "/" + p_homeDirBaseName;
		
		FileSystemEntry l_dir = FileSystem.findEntryWithNorm(p_homeDirectoryVirtualServer, l_fullPath, false, true, p_context);
		
		// An existing file at the target path blocks creation; an existing directory is reused.
		if (l_dir instanceof FileSystemFile)
			throw new DuplicateEntryException("DirectoryTemplate:1262", p_context);

		// determine the owner of the directory
		String l_ownerPrincipalID = getOwnerPrincipalID();
		// The creator rule makes the new user the owner. The default rule also starts with the
		// user but switches to the parent directory's owner when the owner determination method is
		// 0 or 2.
		if (l_ownerPrincipalID.equals(OWNER_DETERMINED_BY_CREATOR))
			l_ownerPrincipalID = p_newUser.getPrincipalID();
		else if (l_ownerPrincipalID.equals(OWNER_DETERMINED_BY_DEFAULT))
		{
			l_ownerPrincipalID = p_newUser.getPrincipalID();
			if (Parameters.getOwnerDeterminationMethod() == 0 ||
				Parameters.getOwnerDeterminationMethod() == 2)
			{
				//get the owner of the parent
				l_ownerPrincipalID = FileSystem.findEntry(
					p_homeDirectoryVirtualServer, p_parentPath, false, p_context)
					.getEntryOwnerPrincipalID();
			}
		}

		// With no entry at the path a directory is created with owner, quota and trashcan. If a
		// directory exists but the computed owner does not own it, that principal's access entry
		// gets read and permission set and ownership is left as it is.
		if (l_dir == null)
		{
			// we DO NOT have an existing dir, let's create one
			CreateDirectoryData l_subDirData = new CreateDirectoryData(p_homeDirectoryVirtualServer,
				l_parentPathFixed, p_homeDirBaseName, l_ownerPrincipalID);
			// Both values come from the template; for a child built by createSubDirectoryTemplate
			// they are -1.
			long l_bandwidthBytes = getBandwidth();
			long l_quotaBytes = getQuota();
			// Any negative quota becomes -1, so -5 is stored as -1.
			if (l_quotaBytes < 0)
				l_quotaBytes = -1;
			boolean l_protectQuota = getProtectQuota();
			l_subDirData.setBandwidthQuota(l_bandwidthBytes);
			l_subDirData.setQuota(l_quotaBytes);
			l_subDirData.setQuotaProtectedFlag(l_protectQuota);
			// Non-home templates have no trash, so this returns null for them and no trashcan path
			// is set.
			String l_trash = getTrashFullPath(l_fullPath, p_homeDirectoryVirtualServer, p_context);
			l_subDirData.setTrashcan(l_trash);
		
			// create the directory
			l_dir = FileSystem.createDirectoryWithNorm(l_subDirData, 
                    FileSystem.UnicodeNorm.FAIL,
                    p_context);
			// explicitly set the owner of this directory
			l_dir.setOwner(l_ownerPrincipalID);
		}
		else if (!l_dir.getEntryOwnerPrincipalID().equals(l_ownerPrincipalID))
		{
			// we DO have an existing dir, but the owner determined above doesn't own it
			DirectoryAccessControlEntry l_dirAccessControlEntry = (DirectoryAccessControlEntry)l_dir.getAccessControlEntry(l_ownerPrincipalID);
			// set readable and permissionable
			l_dirAccessControlEntry.setReadable(true);
			l_dirAccessControlEntry.setPermissionable(true);
		}

		// set up the logging and versioning properties and the permissions templates
		setNewDirectoryPropsAndAcls((FileSystemDirectory)l_dir, p_context);

		// An existing directory also reaches the property and permission step, so reused
		// directories get the template's flags ORed in.
		return (FileSystemDirectory)l_dir;		
    }

	//************************************** createTopDirHome ***************************************

    private FileSystemDirectory createTopDirHome(String p_homeDirName,
    	VirtualServer p_homeDirectoryVirtualServer, UserBase p_newUser, Context p_context)
		throws StorageServerException, BridelinException
    {
		FileSystemDirectory l_dir = null;
        // Looked up again here even though createForNewUser already checked it, because this
        // method handles both the new and the existing case.
        FileSystemTopLevelDirectory l_existingTopLevelDir = FileSystem.findTopLevelDirectoryEntryWithNorm(
            p_homeDirectoryVirtualServer, p_homeDirName, true, p_context);

		// New top level directories are placed in the document store named by the server
		// parameters.
		String l_docStoreName = Parameters.getNewUserDocumentStore();
		// The creator rule makes the new user the owner; the default rule uses the user unless the
		// owner determination method is 0 or 2, in which case "NO_USER@PUBLIC" is the owner.
		String l_ownerPrincipalID = getOwnerPrincipalID();
		if (l_ownerPrincipalID.equals(OWNER_DETERMINED_BY_CREATOR))
			l_ownerPrincipalID = p_newUser.getPrincipalID();
		else if (l_ownerPrincipalID.equals(OWNER_DETERMINED_BY_DEFAULT))
		{
			l_ownerPrincipalID = p_newUser.getPrincipalID();
			if (Parameters.getOwnerDeterminationMethod() == 0 ||
				Parameters.getOwnerDeterminationMethod() == 2)
			{
				//top level directories get no owner here
				l_ownerPrincipalID = "NO_USER@PUBLIC";
			}
		}

		if (l_existingTopLevelDir == null)
		{
			CreateTopLevelDirectoryData l_dirData = new CreateTopLevelDirectoryData(p_homeDirectoryVirtualServer,
				p_homeDirName, l_docStoreName, l_ownerPrincipalID);
			long l_bandwidth = getBandwidth();
			long l_quota = getQuota();
			// Negative quotas become -1 in the same way as in createSubDir: -3 becomes -1, 0 stays
			// 0.
			long l_quotaBytes = (l_quota > -1 ? l_quota : -1);
			boolean l_protectQuota = getProtectQuota();
			l_dirData.setBandwidthQuota(l_bandwidth);
			l_dirData.setQuota(l_quotaBytes);
			l_dirData.setQuotaProtectedFlag(l_protectQuota);
			// Relative trash names resolve under the home name: "trash" under "/home1" gives
			// "/home1/trash".
			String l_trash = getTrashFullPath(p_homeDirName, p_homeDirectoryVirtualServer, p_context);
			l_dirData.setTrashcan(l_trash);
			// Creates the top level entry and then fetches its directory object, which the
			// property and permission steps need.
			FileSystemTopLevelDirectory l_newTopLevelDir = FileSystem.createTopLevelDirectoryWithNorm(l_dirData, FileSystem.UnicodeNorm.FAIL,
                p_context);
			l_dir = l_newTopLevelDir.getFileSystemDirectory(true, p_context);
		}
		else
		{
			// An existing top level directory keeps its quota and trashcan; only owner access,
			// properties and permissions are applied.
			l_dir = l_existingTopLevelDir.getFileSystemDirectory(true, p_context);
			// If another principal owns it, the computed owner gets read and permission on its
			// access entry instead of ownership.
			if (!l_dir.getEntryOwnerPrincipalID().equals(l_ownerPrincipalID))
			{
				// we DO have an existing dir, but the owner determined above doesn't own it
				DirectoryAccessControlEntry l_dirAccessControlEntry = (DirectoryAccessControlEntry)l_dir.getAccessControlEntry(l_ownerPrincipalID);
				// set readable and permissionable
				l_dirAccessControlEntry.setReadable(true);
				l_dirAccessControlEntry.setPermissionable(true);
			}
		}
		// set up the logging and versioning properties and the permissions templates
		setNewDirectoryPropsAndAcls(l_dir, p_context);
		return l_dir;
	}


	//************************************** setNewDirectoryPropsAndAcls ***************************************

   private void setNewDirectoryPropsAndAcls(FileSystemDirectory p_newDir, Context p_context) throws BridelinException
    {
		// store the original fileSystemSecurityManager
		FileSystemSecurityManager6 l_oldFileSystemSecurityManager = p_context.getContextFileSystemSecurityManager6();
		// The context's security manager is replaced by the admin instance for the property writes
		// and restored in finally, so the caller's manager is back even if a write throws.
		try
		{   p_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
            // The two default values are applied directly and the two protect flags inverted:
            // protected logging writes false to the writeable property.
            applyBooleanPropertyValue(getDefaultLogging(), PropertyInfos.DEFAULT_ACCESS_LOGGING, p_newDir, p_context);
	        applyBooleanPropertyValue(getDefaultVersioning(), PropertyInfos.DEFAULT_VERSIONING, p_newDir, p_context);
            applyBooleanPropertyValue(!getProtectDefaultLogging(), PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE, p_newDir, p_context);
            applyBooleanPropertyValue(!getProtectDefaultVersioning(), PropertyInfos.DEFAULT_VERSIONING_WRITEABLE, p_newDir, p_context);
		}
		finally
		{   // restore the original fileSystemSecurityManager
			p_context.setFileSystemSecurityManager6(l_oldFileSystemSecurityManager);
		}

        // Permission flags are applied after the original security manager is restored.
        setAclsToTemplates(p_newDir, p_context);
	}

	//************************************** applyBooleanPropertyValue *************************

    private void applyBooleanPropertyValue(boolean p_booleanValue, BooleanPropertyInfo p_propInfo, FileSystemDirectory p_newDir, Context p_context) throws BridelinException
    {
        String l_propNamespace = p_propInfo.getPropertyNamespaceName();
        String l_propName = p_propInfo.getPropertyName();
        if (XSSLog.m_bAdminTrace)
        {   XSSLog.log(35, "DirectoryTemplate:1131", "setting " + l_propName + " to " + p_booleanValue);
        }
        // Looks up the property definition by namespace and name, then asks the directory for that
        // property.
        PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(l_propNamespace, l_propName, p_context);
        Property l_prop = ((DirectoryEntry)p_newDir).getProperty(l_propDef, true, p_context);
        // An existing value is ORed with the template's: existing true and template false stays
        // true, and only two falses give false.
        if(l_prop != null)
        {   // if it's originally set to true, keep it true
            ((BooleanProperty)l_prop).setBooleanValue(p_booleanValue || ((BooleanProperty)l_prop).getBooleanValue(), false, p_context);

            if (XSSLog.m_bAdminTrace)
            {   XSSLog.log(35, "DirectoryTemplate:1150", "value already set for for " + l_propDef.getPropertyName());
            }
        }
        else
        { ((DirectoryEntry)p_newDir).addBooleanProperty(l_propDef, p_booleanValue, false, p_context);
        }
    }

	//************************************** setAclsToTemplates ***************************************

    private void setAclsToTemplates(FileSystemDirectory p_newDir, Context p_context) throws BridelinException
    {
		DirectoryAccessControlEntry l_dirAccessControlEntry = null;
        // Each permissions template updates the access entry for its principal on the new
        // directory.
        PermissionsTemplate l_aclCfgs[] = getPermissionsTemplates(p_context);
        for (int i = 0; i < l_aclCfgs.length; i++)
        {   l_dirAccessControlEntry = (DirectoryAccessControlEntry)p_newDir.getAccessControlEntry(l_aclCfgs[i].getPrincipalID());
        	// Each flag is ORed with what the entry already has, so templates can add rights but
        	// never remove them: an existing write with a template write of false keeps write.
        	l_dirAccessControlEntry.setReadable         (l_aclCfgs[i].getRead()         || l_dirAccessControlEntry.isReadable());
            l_dirAccessControlEntry.setWriteable         (l_aclCfgs[i].getWrite()         || l_dirAccessControlEntry.isWriteable());
            l_dirAccessControlEntry.setDeleteable       (l_aclCfgs[i].getDelete()         || l_dirAccessControlEntry.isDeleteable());
            l_dirAccessControlEntry.setPermissionable    (l_aclCfgs[i].getPermission()     || l_dirAccessControlEntry.isPermissionable());
            l_dirAccessControlEntry.setChildInheritReadable    (l_aclCfgs[i].getChildInheritRead()     || l_dirAccessControlEntry.isChildInheritReadable());
            l_dirAccessControlEntry.setChildInheritWriteable    (l_aclCfgs[i].getChildInheritWrite()     || l_dirAccessControlEntry.isChildInheritWriteable());
            l_dirAccessControlEntry.setChildInheritDeleteable  (l_aclCfgs[i].getChildInheritDelete()     || l_dirAccessControlEntry.isChildInheritDeleteable());
            l_dirAccessControlEntry.setChildInheritPermissionable  (l_aclCfgs[i].getChildInheritPermission() || l_dirAccessControlEntry.isChildInheritPermissionable());

        }

	}

	//************************************** getInternalOwner ***************************************

	private static int getInternalOwner(String p_owner, JDBCConnection p_dbcon) throws InternalException
	{
		// The two owner constants are written as their internal sentinels; every other string must
		// resolve to a principal in the "BRIDELIN_POOL" pool.
		if (p_owner.equals(OWNER_DETERMINED_BY_DEFAULT))
			return INTERNAL_OWNER_DETERMINED_BY_DEFAULT;
		else if (p_owner.equals(OWNER_DETERMINED_BY_CREATOR))
			return INTERNAL_OWNER_DETERMINED_BY_CREATOR;
		// Any other owner string is turned into its internal principal number in that pool.
		return PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", p_owner, p_dbcon);
	}

	//************************************** getTrashFullPath ***************************************

    private String getTrashFullPath(String p_homeDirFullPath, VirtualServer p_vServer, Context p_context) throws BridelinException
    {
    	String l_trashPath = null;
    	String l_trashDirName = getTrash();
    	// A null, empty or all-space trash name means no trashcan, and the method returns null.
    	if (l_trashDirName == null || l_trashDirName.trim().equals(""))
    		return l_trashPath;
    	// An absolute trash name is used as it is; a relative one is joined to the home path, so
    	// "trash" under "/home1" becomes "/home1/trash".
    	if (l_trashDirName.startsWith("/"))
    		l_trashPath = l_trashDirName;
    	else
    		l_trashPath = p_homeDirFullPath + "/" + l_trashDirName;
		String l_parentDir = FileSystemUtil.getParentFullName(l_trashPath);
        // The trash parent must exist, unless it is the home directory itself, which may still be
        // being set up: "/shared/trash" needs "/shared" to exist, while "/home1/trash" needs no
        // check.
        FileSystemDirectory l_trashParentDir = (FileSystemDirectory) FileSystem.findEntry(
            p_vServer, l_parentDir, false, p_context);
		if (!l_parentDir.equals(p_homeDirFullPath) && l_trashParentDir == null)
   				throw new StorageServerException("DirectoryTemplate:1140"
   					+ "  Trash can directory does not exist.", p_context);
        // Only the path is returned; this method does not create the trash directory.
        return l_trashPath;
    }

	//************************************** getOwnerFromInternal ***************************************

	private static String getOwnerFromInternal(int p_owner, ContextConfigData p_config, JDBCConnection p_dbcon) throws InternalException
	{
		// Sentinels come back as the two owner constants; any other number is looked up as a
		// principal in the pool.
		if (p_owner == INTERNAL_OWNER_DETERMINED_BY_DEFAULT)
			return OWNER_DETERMINED_BY_DEFAULT;
		else if (p_owner == INTERNAL_OWNER_DETERMINED_BY_CREATOR)
			return OWNER_DETERMINED_BY_CREATOR;
		// The principal implementation ID from the configuration is needed for the principal
		// lookup.
		int l_principalImplID = ManagerCache.getPrincipalImplID(p_config);
		return PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", p_owner, l_principalImplID, p_dbcon).getPrincipalID();
	}

	//************************************** Database methods ***************************************

    /**
     * Sets the common properties of the DirectoryTemplate
	 * and adds it to the database.
     */
    private static DirectoryTemplate createInDB(JDBCConnection p_dbConn,
       	String p_name, String p_templateName, boolean p_isHome, DirectoryTemplate p_parent,
        String p_trashPath, long p_quota, long p_bandwidth, String p_owner,
        boolean p_defaultVersioning, boolean p_protectChangeVersioning,
        boolean p_defaultLogging, boolean p_protectChangeLogging, boolean p_protectQuota) throws InternalException
    {
        DirectoryTemplate l_dirCfg = null;

		// Takes the new template's ID from the named sequence before the row is written.
		int l_id = SequenceGenerator.getNextval("xy_dir_cfg");
  		DirectoryTemplateSql l_dirCfgSql = (DirectoryTemplateSql)p_dbConn.sqlClassLookup(m_className);
		// -1 marks a template with no parent, as in save.
		int l_parentID = (p_parent != null ? p_parent.getID() : -1);
        // The owner is stored as its internal number, while the returned object keeps the owner
        // string.
        l_dirCfgSql.create(p_dbConn, l_id, p_name, p_templateName, p_isHome, l_parentID, p_trashPath,
        	p_quota, p_bandwidth, getInternalOwner(p_owner, p_dbConn), p_defaultVersioning,
        	p_protectChangeVersioning, p_defaultLogging, p_protectChangeLogging, p_protectQuota);

        // The object is built only after the insert succeeds, and its caches stay empty until
        // first use.
        l_dirCfg = new DirectoryTemplate(l_id, p_name, p_templateName, p_isHome, p_parent, p_trashPath,
        	p_quota, p_bandwidth, p_owner, p_defaultVersioning, p_protectChangeVersioning,
           	p_defaultLogging, p_protectChangeLogging, p_protectQuota);
        return l_dirCfg;
    }

	//************************************** updateDB ***************************************
	
    private static void updateDB(JDBCConnection p_dbConn,
    	int p_id, String p_name, String p_templateName, boolean p_isHome, int p_parentDirID, String p_trashPath,
 		long p_quota, long p_bandwidth, String p_owner,
 		boolean p_defaultVersioning, boolean p_protectChangeVersioning,
        boolean p_defaultLogging, boolean p_protectChangeLogging, boolean p_protectQuota) throws InternalException
    {
  		// Writes the full row for the given ID, turning the owner string into its internal number.
  		DirectoryTemplateSql l_dirCfgSql = (DirectoryTemplateSql)p_dbConn.sqlClassLookup(m_className);
		l_dirCfgSql.update(p_dbConn, p_id, p_name, p_templateName, p_isHome, p_parentDirID,
			p_trashPath, p_quota, p_bandwidth, getInternalOwner(p_owner, p_dbConn), p_defaultVersioning,
			p_protectChangeVersioning, p_defaultLogging, p_protectChangeLogging, p_protectQuota);
	}

	//************************************** deleteFromDB ***************************************
	
    private static void deleteFromDB(JDBCConnection p_dbConn, DirectoryTemplate p_dirCfg)
    	throws InternalException
    {
  		DirectoryTemplateSql l_dirCfgSql = (DirectoryTemplateSql)p_dbConn.sqlClassLookup(m_className);
		// Only this row is deleted; callers remove the child and permissions rows first.
		l_dirCfgSql.delete(p_dbConn, p_dirCfg.getID());
	}

	private int m_id = -1;
	private String m_name = null;
	private String m_templateName = null;
	private boolean m_isHome = false;
	private DirectoryTemplate m_parent = null;
	/**
	 * Lazily loaded permissions templates; null means not yet read from the database.
	 */
	private PermissionsTemplate[] m_aclCfgs = null;
	/**
	 * Lazily loaded child templates; null means not yet read, while an empty array means there are
	 * none.
	 */
	private DirectoryTemplate[] m_subDirectoryTemplates = null;

	/**
	 * Trash directory name, absolute or relative to the home directory, and read only for home
	 * templates.
	 */
	private String m_trash = null;
	/**
	 * Quota in bytes; a negative value means no quota.
	 */
	private long m_quota = -1;
	private long m_bandwidth = -1;
	/**
	 * Either a principal ID or one of the two owner constants.
	 */
	private String m_owner = null;
	private boolean m_defaultVersioning = false;
	private boolean m_protectDefaultVersioning = false;
	private boolean m_defaultLogging = false;
	private boolean m_protectDefaultLogging = false;
	private boolean m_protectQuota = false;

    /**
     * Key passed to sqlClassLookup to get the SQL implementation for this class.
     */
    private static String m_className = "com.bridelin.storageServer.api.userTemplates.DirectoryTemplate";

    /**
     * Registers this class's version string with ClassVersionCache when the class loads.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/userTemplates/DirectoryTemplate.java#81 $");
    }
}
