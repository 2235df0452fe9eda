/*
 * Helpers for trash cans, which are directories whose file content type is "trash". The helpers
 * find trash ancestors by walking parent paths upward until "/" is reached. They resolve and
 * record the name of a trash can's overwritten-files subdirectory, which is kept as a string
 * property on the trash directory. They also look up trash property definitions in the
 * StorageServer namespace, caching each one in a static field after its first lookup.
 */
package com.bridelin.fileSystem.trash;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.StringProperty;

public class TrashUtil
{
    /**
     * Local names of the trash properties; each getter below looks its name up in the
     * StorageServer namespace URI.
     */
    public static final String XY_TRASH_ORGINAL_PERMISSION_USERS      = "XY_TRASH_ORGINAL_PERMISSION_USERS";
    public static final String XY_TRASH_ORGINAL_PERMISSIONS            = "XY_TRASH_ORGINAL_PERMISSIONS";
    public static final String XY_TRASH_DATE                           = "XY_TRASH_DATE";
    public static final String XY_TRASH_ORIGINAL_OWNER                 = "XY_TRASH_ORIGINAL_OWNER";
    public static final String XY_TRASH_DELETED_BY                     = "XY_TRASH_DELETED_BY";
    public static final String XY_TRASH_ENTRY_ID                       = "XY_TRASH_ENTRY_ID";
    public static final String XY_TRASH_OLDEST_VER_DATE                = "XY_TRASH_OLDEST_VER_DATE";
    public static final String XY_TRASH_OVERWRITTEN_FILES_DIRNAME      = "XY_TRASH_OVERWRITTEN_FILES_DIRNAME";

    /**
     * Content type that marks an entry as a trash can; every trash test in this class compares
     * against it.
     */
    public static final String TRASH_CONTENT_TYPE = "trash";

    public static final int TRASH_PRUNING_NUM_DAYS_UNLIMITED    = -1;

    /**
     * Used when no message bundle is found for the user's language.
     */
    public static final String TRASHCAN_OVERWRITTEN_FILES_DIRECTORY_DEFAULT_NAME = "overwritten files";

    public static String getOverwrittenFilesDirName(Context p_context)
        throws BridelinException
    {
        String l_bakdirname = TrashUtil.TRASHCAN_OVERWRITTEN_FILES_DIRECTORY_DEFAULT_NAME;

        // try to get name from message bundle
        String l_langCode = p_context.getContextUser().getLanguageCode();
        MessageBundle l_msgBun = MessageBundleFactory.
            getMessageBundle("com.bridelin.storageServer.messages.Common",
                             l_langCode);

        if(l_msgBun != null)
            l_bakdirname = l_msgBun.getString("XM_TRASH_OVERWRITTEN_FILES_DIRNAME");

        return l_bakdirname;
    }

    // p_trashname: dirpath of trash can whose XY_TRASH_OVERWRITTEN_FILES_DIRNAME
    //                  property is read, or set if missing
    // returns the property value if it is a valid name, otherwise the
    //              localized default name
    public static String getOverwrittenFilesDirNameAndSetProperty(String p_trashname,
                                                                  VirtualServer p_vserver,
                                                                  Context p_context)
        throws BridelinException
    {
        // start with the localized default name
        String l_bakdirname = getOverwrittenFilesDirName(p_context);

        FileSystemEntry l_trashdir = FileSystem.findEntry(p_vserver, p_trashname, false, p_context);
        // A missing entry or a non-directory fails this instanceof test, so the localized default
        // is returned and no property is written.
        if(l_trashdir instanceof FileSystemDirectory)
        {
            // get the property that defines the name of the overwritten files directory of
            // this trash can
            PropertyDefinition l_propDef = TrashUtil.getTrashOverwrittenFilesDirnamePropertyDef(p_context);
            StringProperty l_prop = (StringProperty) l_trashdir.getProperty(l_propDef, false, p_context);
            if(l_prop != null)
            {
                String l_value = l_prop.getValue();
                // Only a non-empty value without '/' is accepted, so the name is one path segment.
                // For example, "old/files" is rejected and the default is returned, while the
                // stored property keeps its value.
                if(l_value != null && (!"".equals(l_value)) && (l_value.indexOf('/') == -1))
                {
                    l_bakdirname = l_value;
                }
            }
            else
            {
                // Only a missing property is filled in with the default; a present but invalid
                // value is never overwritten.
                l_trashdir.addStringProperty(l_propDef, l_bakdirname, false, p_context);
            }
        }
        return l_bakdirname;
    }

    public static boolean isAnyParentATrashCan(FileSystemEntry p_entry,
                                               Context p_context)
        throws BridelinException
    {
        // The entry itself is never tested; only its ancestors are, and "/" is excluded.
        if(p_entry == null) return false;

        String l_entryName = p_entry.getName();
        String l_parentName = FileSystemUtil.getParentFullName(l_entryName);
        while(!( "/".equals(l_parentName) ))
        {
            FileSystemEntry l_parent = FileSystem.findEntry(p_entry.getVirtualServer(), l_parentName, false, p_context);
            // The walk ends with false at the first ancestor that is not found or is not a
            // directory, even if a trash can sits higher up.
            if(!(l_parent instanceof FileSystemDirectory))
                return false;
            // For /a/trash/b/c, /a/trash/b is tested first and then /a/trash, which returns true.
            if(TrashUtil.TRASH_CONTENT_TYPE.equals(l_parent.getFileContentType()))
                return true;
            l_parentName = FileSystemUtil.getParentFullName(l_parentName);
        }
        return false;
    }

    public static boolean isTrash(FileSystemEntry p_entry)
        throws BridelinException
    {
        // Checks only the content type, not whether the entry is a directory, unlike the ancestor
        // walks.
        return (p_entry != null && TrashUtil.TRASH_CONTENT_TYPE.equals(p_entry.getFileContentType()));
    }

    // return null if none of the ancestors is an immediate
    // child of a trash can.
    // returns ancestor of p_entry that is an immediate child
    // of a trash can and closest to p_entry.
    // returns p_entry if p_entry is an immediate child
    // of a trash can.
    // does NOT return a trash can itself.
    public static FileSystemEntry getAncestorThatIsImmediateChildOfTrash(FileSystemEntry p_entry,
                                                                         Context p_context)
        throws BridelinException
    {
        // For /a/trash/b/c, the first parent /a/trash/b is not a trash can; the walk then moves to
        // entry /a/trash/b with parent /a/trash, which is one, so /a/trash/b is returned. For
        // /a/trash/x, x itself is returned.
        if(p_entry == null) return null;

        String l_entryName = p_entry.getName();
        String l_parentName = FileSystemUtil.getParentFullName(l_entryName);
        while(!( "/".equals(l_parentName) ))
        {
            FileSystemEntry l_parent = FileSystem.findEntry(p_entry.getVirtualServer(), l_parentName, false, p_context);
            if(l_parent instanceof FileSystemDirectory && TrashUtil.TRASH_CONTENT_TYPE.equals(l_parent.getFileContentType()))
                return FileSystem.findEntry(p_entry.getVirtualServer(), l_entryName, false, p_context);
            l_entryName = l_parentName;
            l_parentName = FileSystemUtil.getParentFullName(l_parentName);
        }
        return null;
    }

    public static boolean isParentTrashOverwrittenFilesDirectory(FileSystemEntry p_entry,
                                                                 Context p_context)
        throws BridelinException
    {
        if(p_entry == null) return false;

        // first check name of the entry's parent
        String l_bakname = FileSystemUtil.getParentFullName(p_entry.getName());
        // For /t/overwritten files/f.txt, the directory tested is "/t/overwritten files", whose
        // parent /t must be a trash can.
        return isTrashOverwrittenFilesDirectory(p_entry.getVirtualServer(), l_bakname, p_context);
    }

    /**
     * True only when the parent of the named directory is a trash can and the directory's base
     * name equals that trash can's stored overwritten-files name.
     */
    public static boolean isTrashOverwrittenFilesDirectory(VirtualServer p_virtualServer,
                                                           String p_dirName,
                                                           Context p_context)
        throws BridelinException
    {
        String l_trashname = FileSystemUtil.getParentFullName(p_dirName);
        FileSystemEntry l_trash = FileSystem.findEntry(p_virtualServer, l_trashname, false, p_context);
        if(l_trash instanceof FileSystemDirectory && TrashUtil.TRASH_CONTENT_TYPE.equals(l_trash.getFileContentType()))
        {
            // get the property that defines the name of the overwritten files directory of
            // this trash can
            PropertyDefinition l_propDef = TrashUtil.getTrashOverwrittenFilesDirnamePropertyDef(p_context);
            StringProperty l_prop = (StringProperty) l_trash.getProperty(l_propDef, false, p_context);
            if(l_prop != null)
            {
                String l_value = l_prop.getValue();
                // Compares exactly against the stored value; a missing property gives false here,
                // with no fallback to the localized default.
                if(l_value != null && l_value.equals(FileSystemUtil.getBaseName(p_dirName)))
                    return true;
            }
        }
        return false;
    }

    /**
     * Static caches filled on first lookup; a null field is looked up again on the next call.
     */
    private static PropertyDefinition m_trashDatePropertyDef          	= null;
    private static PropertyDefinition m_trashOldestVerDatePropertyDef 	= null;
    private static PropertyDefinition m_trashOriginalOwnerPropertyDef     = null;
    private static PropertyDefinition m_trashOriginalPermissionsPropertyDef      = null;
    private static PropertyDefinition m_trashOriginalPermissionUsersPropertyDef    = null;
    private static PropertyDefinition m_trashEntryIdPropertyDef       = null;
    private static PropertyDefinition m_trashDeletedByPropertyDef     = null;
    private static PropertyDefinition m_trashOverwrittenFilesDirname  = null;

    public static PropertyDefinition getTrashOriginalOwnerPropertyDef(Context p_context)
        throws BridelinException
    {
        // The context is used only for the first lookup; later calls return the cached definition
        // whatever context they pass.
        if(m_trashOriginalOwnerPropertyDef == null)
        {
            m_trashOriginalOwnerPropertyDef = 
		PropertyDefinitionManager.findPropertyDefinition(
		    "http://www.bridelin.com/namespaces/StorageServer",
		    XY_TRASH_ORIGINAL_OWNER,
		    p_context);
        }
        return m_trashOriginalOwnerPropertyDef;
    }

    public static PropertyDefinition getTrashOriginalPermissionsPropertyDef(Context p_context)
        throws BridelinException
    {
        if(m_trashOriginalPermissionsPropertyDef == null)
        {
            m_trashOriginalPermissionsPropertyDef = 
                PropertyDefinitionManager.findPropertyDefinition(
                    "http://www.bridelin.com/namespaces/StorageServer",
                    XY_TRASH_ORGINAL_PERMISSIONS,
                    p_context);
        }
        return m_trashOriginalPermissionsPropertyDef;
    }
    
    public static PropertyDefinition getTrashOriginalPermissionUsersPropertyDef(Context p_context)
        throws BridelinException
    {
        if(m_trashOriginalPermissionUsersPropertyDef == null)
        {
            m_trashOriginalPermissionUsersPropertyDef = 
                PropertyDefinitionManager.findPropertyDefinition(
                    "http://www.bridelin.com/namespaces/StorageServer",
                    XY_TRASH_ORGINAL_PERMISSION_USERS,
                    p_context);
        }
        return m_trashOriginalPermissionUsersPropertyDef;
    }

    public static PropertyDefinition getTrashOldestVerDatePropertyDef(Context p_context)
        throws BridelinException
    {
        if(m_trashOldestVerDatePropertyDef == null)
        {
            m_trashOldestVerDatePropertyDef = 
                PropertyDefinitionManager.findPropertyDefinition(
                    "http://www.bridelin.com/namespaces/StorageServer",
                    XY_TRASH_OLDEST_VER_DATE,
                    p_context);
        }
        return m_trashOldestVerDatePropertyDef;
    }

    public static PropertyDefinition getTrashDatePropertyDef(Context p_context)
        throws BridelinException
    {
        if(m_trashDatePropertyDef == null)
        {
            m_trashDatePropertyDef = 
		PropertyDefinitionManager.findPropertyDefinition(
		    "http://www.bridelin.com/namespaces/StorageServer",
		    XY_TRASH_DATE,
		    p_context);
        }
        return m_trashDatePropertyDef;
    }

    public static PropertyDefinition getTrashEntryIdPropertyDef(Context p_context)
        throws BridelinException
    {
        if(m_trashEntryIdPropertyDef == null)
        {
            m_trashEntryIdPropertyDef = 
		PropertyDefinitionManager.findPropertyDefinition(
		    "http://www.bridelin.com/namespaces/StorageServer",
		    XY_TRASH_ENTRY_ID,
		    p_context);
        }
        return m_trashEntryIdPropertyDef;
    }

    public static PropertyDefinition getTrashDeletedByPropertyDef(Context p_context)
        throws BridelinException
    {
        if(m_trashDeletedByPropertyDef == null)
        {
            m_trashDeletedByPropertyDef = 
		PropertyDefinitionManager.findPropertyDefinition(
		    "http://www.bridelin.com/namespaces/StorageServer",
		    XY_TRASH_DELETED_BY,
		    p_context);
        }
        return m_trashDeletedByPropertyDef;
    }

    public static PropertyDefinition getTrashOverwrittenFilesDirnamePropertyDef(Context p_context)
        throws BridelinException
    {
        if(m_trashOverwrittenFilesDirname == null)
        {
            m_trashOverwrittenFilesDirname = 
		PropertyDefinitionManager.findPropertyDefinition(
		    "http://www.bridelin.com/namespaces/StorageServer",
		    XY_TRASH_OVERWRITTEN_FILES_DIRNAME,
		    p_context);
        }
        return m_trashOverwrittenFilesDirname;
    }

    public static boolean isTrashPropertyDef( String p_propertyNamespace, String p_propertyName )
    {

	// Null input is rejected before any comparison, so neither equals call can throw.
	if ( p_propertyNamespace == null || p_propertyName == null )
	{
	    return false;
	}

	// The namespace must match the StorageServer URI exactly, with no normalization.
	if ( !( p_propertyNamespace.equals( "http://www.bridelin.com/namespaces/StorageServer" ) ) )
	{
	    return false;
	}

	// Accepts seven of the property names; XY_TRASH_OVERWRITTEN_FILES_DIRNAME is not among them,
	// so it returns false for that name.
	return XY_TRASH_ORGINAL_PERMISSION_USERS.equals( p_propertyName ) ||
	       XY_TRASH_ORGINAL_PERMISSIONS.equals( p_propertyName ) ||
	       XY_TRASH_DATE.equals( p_propertyName ) ||
	       XY_TRASH_ORIGINAL_OWNER.equals( p_propertyName ) ||
	       XY_TRASH_DELETED_BY.equals( p_propertyName ) ||
	       XY_TRASH_ENTRY_ID.equals(p_propertyName) ||
	       XY_TRASH_OLDEST_VER_DATE.equals(p_propertyName);
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/trash/TrashUtil.java#13 $");
    }
}
