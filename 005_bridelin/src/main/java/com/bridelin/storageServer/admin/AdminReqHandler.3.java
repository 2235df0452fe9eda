package com.bridelin.storageServer.admin;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.TopLevelDirectory;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.BandwidthAdministrator;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemLimits;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class AdminReqHandler {

    private String m_returnMsg = "";
    private HashMap m_parameters = new HashMap();

    /**
     * Both "name" and "vserver" are required. The entry is found by full name and cast straight to
     * a directory, so a non-directory entry fails with a cast error instead of the not-found
     * message.
     */
    public void modifyDirectory(HttpServletRequest p_req, Context p_context) throws BridelinException
    {
        String l_name = ServletUtil.getStringParameter(p_req, "name", ""); //$NON-NLS-1$
        String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver",""); //$NON-NLS-1$ //$NON-NLS-2$
        if( StringUtils.isBlank(l_name) ||
            StringUtils.isBlank(l_vServerName))
        {
            throw new AdminInputException("AdminReqHandler:1361", "XM_MESSAGE_MISSING_PARAMETERS", p_context); //$NON-NLS-1$  //$NON-NLS-2$
        }

        VirtualServer l_vServer = VirtualServer.find(l_vServerName);
        if( l_vServer == null )
        {
            throw new StorageServerException("AdminReqHandler:1367 - Cannot find Virtual Server: "+l_vServerName, p_context);//$NON-NLS-1$
        }

        FileSystemDirectory l_directory = (FileSystemDirectory)FileSystem.findEntry(l_vServer, l_name, false, p_context);

        if( l_directory == null )
        {
            throw new StorageServerException("AdminReqHandler:1372 - Cannot find top level directory: "+l_name, p_context);//$NON-NLS-1$
        }

        m_returnMsg = changeDirParameters(l_directory, p_req, p_context);
        // A blank result is replaced with the "no parameters modified" text, so m_returnMsg is
        // never left blank after success.
        if( StringUtils.isBlank(m_returnMsg))
        {
            m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_NO_PARAMS_MODIFIED");//$NON-NLS-1$
        }
    return;
    }

    /**
     * Applies owner, bandwidth, quota, trash and then versioning and logging settings from the
     * request to p_dir. Returns a success message, or throws on the first invalid input. Changes
     * made before a throw are not undone here.
     */
    public String changeDirParameters(FileSystemDirectory p_dir,  HttpServletRequest p_req, Context p_context)throws BridelinException {

        String l_protectQuota = ServletUtil.getStringParameter(p_req, "protectquota", ""); //$NON-NLS-1$ //$NON-NLS-2$
        String l_newOwnerPID = InternalAdminUtil.findOwnerPID(p_req, p_context);
        String l_recursiveOwnerChangeChoice = ServletUtil.getStringParameter(p_req, "local_owner_change", ""); //$NON-NLS-1$ //$NON-NLS-2$

        String l_name = p_dir.getName();

        String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver",""); //$NON-NLS-1$ //$NON-NLS-2$

        DirectorySearchThread l_traversal = null;
        DirectorySearchThread l_changeTrashcanTraversalThread = null;

        // The owner is required whatever the recursion choice. An unrecognised
        // "local_owner_change" value changes no owner at all.
        if (l_newOwnerPID == null)
        {   //error
            throw new AdminInputException("AdminReqHandler:953", //$NON-NLS-1$
                "ADMINREQHANDLER_INVALIDOWNER", //$NON-NLS-1$
                p_context);
        }

        // The local change skips setOwner when the owner is already the same. The recursive
        // choices only queue a traversal here; it runs later in this method.
        if (l_recursiveOwnerChangeChoice.equals(InternalAdminUtil.RECURSE_OWNER_LOCAL_CHANGE))
        {
            if (!l_newOwnerPID.equals(p_dir.getEntryOwnerPrincipalID()))
            {
                p_dir.setOwner(l_newOwnerPID);
            }
        }
        else if (l_recursiveOwnerChangeChoice.equals(InternalAdminUtil.RECURSE_OWNER_SIMPLE))
        {
            l_traversal = new DirectorySearchThread();
            InternalAdminUtil.setOwnerRecursive(p_dir, l_newOwnerPID, p_context, l_traversal);
        }
        else if (l_recursiveOwnerChangeChoice.equals(InternalAdminUtil.RECURSE_OWNER_A_TO_B))
        {
            l_traversal = new DirectorySearchThread();
            // The current owner of this directory is read before any change and passed as the
            // "from" owner, so only entries owned by that principal move to the new owner.
            InternalAdminUtil.setOwnerFromOwnerRecursive(p_dir, l_newOwnerPID, p_dir.getEntryOwnerPrincipalID(), p_context, l_traversal);
        }

        // The bandwidth quota is read and applied unless getBandwidthLimitsEnabled() returns 4. A
        // read of -2 means the quota is removed instead of set.
        if(Parameters.getBandwidthLimitsEnabled()!=4)
        {
            long l_bandwidthBytes = readBandwidthFromRequest(p_req, p_context);
            if(l_bandwidthBytes == -2)
            {
                BandwidthAdministrator.removeBandwidthQuota(p_dir,p_context);
            }
            else
            {
                BandwidthAdministrator.changeBandwidthQuotaLimit(p_dir, l_bandwidthBytes, p_context);
            }
        }

        long l_quotaBytes = readQuotaFromRequest(p_req, p_context);

        //get quota protection
        boolean l_bQuotaP = p_dir.isDirectoryQuotaProtected();
        // Protection is cleared only around setQuota and then put back to its earlier value, so
        // the new quota can be written without the protect flag blocking it. The explicit
        // "protectquota" choice below, when present, overrides the restored value.
        p_dir.changeQuotaProtectedFlag(false);//lift quota protection temporarily so the new quota can be set
        p_dir.setQuota(l_quotaBytes);
        p_dir.changeQuotaProtectedFlag(l_bQuotaP);



        if (!l_protectQuota.equals("")) //$NON-NLS-1$
        {
            boolean l_boolPQ = false;
            if ((l_protectQuota.equals("Y"))) //$NON-NLS-1$
            {
                l_boolPQ = true;
            }

            // Any non-empty value other than "Y" turns protection off; an empty parameter leaves
            // the flag as restored above.
            p_dir.changeQuotaProtectedFlag(l_boolPQ);
        }

        String l_trashcan = (String)p_req.getAttribute("renamed_trashcan");//$NON-NLS-1$
        //check if they're changing the trash folder
        boolean l_useNewtrash = ServletUtil.getStringParameter(p_req, "trashFolderChange", "").equals("useNewtrashFolder");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        boolean l_useNoTrash = ServletUtil.getStringParameter(p_req, "trashFolderChange", "").equals("useNoTrashFolder");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // A trash path already put on the request as "renamed_trashcan" is used as given and skips
        // all validation below.
        if (l_trashcan == null)
        {
         // only check the trash path if it was not renamed ...
         // and not ... using notrash
            if (!l_useNoTrash)
            {
                if (l_useNewtrash)
                {
                    String l_trashfoldername = ServletUtil.getStringParameter(p_req, "newtrashfoldername", "");//$NON-NLS-1$ //$NON-NLS-2$
                    if (l_trashfoldername.equals(""))//$NON-NLS-1$
                    {
                        throw new AdminInputException("AdminReqHandler:1000", //$NON-NLS-1$
                                "ADMINREQHANDLER_DIRECTORYMODIFY_INVALIDTRASHFOLDERNAME", //$NON-NLS-1$
                                p_context);
                    }
                    if (l_trashfoldername.indexOf('/') != -1)
                    {
                        throw new AdminInputException("AdminReqHandler:1000", //$NON-NLS-1$
                                "ADMINREQHANDLER_DIRECTORYMODIFY_INVALIDTRASHFOLDERNAME", //$NON-NLS-1$
                                p_context);
                    }

                    String l_trashParent = ServletUtil.getStringParameter(p_req, "newtrashparent", ""); //$NON-NLS-1$ //$NON-NLS-2$
                    if (l_trashParent.equals("/"))//$NON-NLS-1$
                    {
                        l_trashcan = "/" + l_trashfoldername;//$NON-NLS-1$
                    }
                    else
                    {
                        l_trashcan = l_trashParent + (l_trashParent.endsWith("/") ? "" : "/") + l_trashfoldername;//$NON-NLS-1$
                    }
                } else
                {
                    l_trashcan = ServletUtil.getStringParameter(p_req, "existingtrashdir", "");//$NON-NLS-1$ //$NON-NLS-2$
                }
                // A relative path is taken as relative to this directory, so "Trash" under "/home"
                // becomes "/home/Trash". An empty path stays empty.
                if (!l_trashcan.equals("") && !l_trashcan.startsWith("/"))//$NON-NLS-1$ //$NON-NLS-2$
                {
                    l_trashcan = l_name + "/" + l_trashcan; //$NON-NLS-1$
                }
                // Only one trailing slash is removed, so "/home/Trash/" is compared and looked up
                // as "/home/Trash".
                if (l_trashcan.endsWith("/")) //$NON-NLS-1$
                {
                    l_trashcan = l_trashcan.substring(0, l_trashcan.length() - 1);
                }

                // check that the trash can is valid...
                if (!isTrashcanPathValid(l_trashcan))
                {
                    throw new AdminInputException("AdminReqHandler:1027",  //$NON-NLS-1$
                            "ERROR_BAD_ENTRY_NAME", //$NON-NLS-1$
                            new String[] { String.valueOf(FileSystemLimits.getMaximumPathLength()) },
                            p_context);
                }

                //remove leading and trailing whitespace from trash path
                l_trashcan = l_trashcan.trim();

                // The trash folder may not be the directory itself. The path is trimmed first so
                // surrounding spaces cannot get past this check.
                if (l_name.equals(l_trashcan))
                {
                    throw new AdminInputException("AdminReqHandler:1037",  //$NON-NLS-1$
                            "XM_ADMINREQHANDLER_DIRECTORYMODIFY_TRASHRECURSE", //$NON-NLS-1$
                            p_context);
                }

                VirtualServer l_vServer = VirtualServer.find(l_vServerName);
                // The parent of the trash path must already exist as a directory. The trash folder
                // itself may be missing.
                FileSystemEntry l_parentTrash = FileSystem.findEntry(l_vServer, FileSystemUtil.getParentFullName(l_trashcan), false, p_context);
                if (l_parentTrash == null || !(l_parentTrash instanceof FileSystemDirectory))
                {
                    throw new AdminInputException(
                            "AdminReqHandler:1050", //$NON-NLS-1$
                            "ADMINREQHANDLER_DIRECTORYMODIFY_INVALIDTRASH", p_context); //$NON-NLS-1$
                }
                FileSystemEntry l_trashDir = FileSystem.findEntry(l_vServer, l_trashcan, false, p_context);
                // An existing directory at the trash path is accepted only if its content type is
                // "trash". A missing entry passes, and so does an existing entry that is not a
                // directory.
                if (l_trashDir instanceof FileSystemDirectory)
                {
                    if (!("trash".equals(l_trashDir.getFileContentType())))//$NON-NLS-1$
                    {
                        throw new AdminInputException("AdminReqHandler:1046", //$NON-NLS-1$
                                "ADMINREQHANDLER_DIRECTORYMODIFY_INVALIDTRASHTYPE", //$NON-NLS-1$
                                p_context);
                    }
                }
            }
            else
            {
                // if we are using notrash, the path will be ""
                l_trashcan = "";//$NON-NLS-1$
            }
        }

        // Without the parameter the trash change applies to this directory alone. Only
        // "setTrashRecursively" walks the tree.
        String l_trashChangeRecursiveParameter =
            ServletUtil.getStringParameter(p_req, "trashChangeRecursive", "setTrashLocally");//$NON-NLS-1$ //$NON-NLS-2$
        boolean l_trashChangeRecursive = l_trashChangeRecursiveParameter.equals("setTrashRecursively");//$NON-NLS-1$

        if (!l_trashChangeRecursive)
        {
            p_dir.changeTrashcan(l_trashcan);
        }
        else
        {
            l_changeTrashcanTraversalThread = new DirectorySearchThread();
            l_changeTrashcanTraversalThread.directorySearchThreadSet(
                    p_dir, 2, p_context);
            l_changeTrashcanTraversalThread.addChangeTrashcanPath(l_trashcan);
        }

        // The entry ID is kept because the traversals below may change the entry. The directory is
        // looked up again by ID afterwards, so later steps do not work on a stale object.
        String l_dirId = p_dir.getEntryID();

        // The owner traversal runs before the trash traversal. Either failure is wrapped in
        // AdminDirectoryChangeException, and a failed owner change stops the trash change from
        // running.
        if (l_traversal != null)
        {
            try
            {
                l_traversal.runOperation();
            }
            catch(BridelinException l_e)
            { throw new AdminDirectoryChangeException(
                    "XM_MESSAGE_ERROR_CHANGE_OWNER",  l_e, p_context); } //$NON-NLS-1$

        }
        if (l_changeTrashcanTraversalThread != null)
        {
            try
            {
                l_changeTrashcanTraversalThread.runOperation();
            }
            catch(BridelinException l_e)
            { throw new AdminDirectoryChangeException(
                    "XM_MESSAGE_ERROR_CHANGE_TRASHCAN_PATH",l_e, p_context); } //$NON-NLS-1$
        }

        FileSystemEntry l_dir = FileSystem.findEntryFromEntryID(l_dirId, false, p_context);
        if (l_dir instanceof FileSystemDirectory)
        {
            p_dir = (FileSystemDirectory)l_dir;
        }
        else
        {
            throw new StorageServerException("AdminReqHandler:1097 - Cannot find directory to change with entry ID:"+l_dirId+"; and name:"+l_name, p_context);//$NON-NLS-1$ //$NON-NLS-2$
        }

        changeDirRootTooParameters(p_dir, p_req, p_context);


        String l_successMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_ENTRY_MODIFIED_FORMAT", l_vServerName + l_name); //$NON-NLS-1$

        if (XSSLog.m_bAdminTrace)
        {
            XSSLog.log(35, "AdminReqHandler:807 modifyTopLevelDir", l_successMsg, "By "+p_req.getRemoteAddr()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return l_successMsg;
    }



    /**
     * Versioning and access logging are handled the same way. A traversal is created only when the
     * request differs from the stored value, or when cascading to subresources is asked for.
     */
    public void changeDirRootTooParameters(FileSystemDirectory p_dir,
        HttpServletRequest p_req, Context p_context) throws BridelinException
    {
        boolean l_userSelectedVersioning;
        boolean l_userSelectedVersioningWriteable;
        boolean l_defaultVersioningWriteableTrue;
        boolean l_defaultVersioningOn;
        boolean l_cacadeVersioning;
        boolean l_userSelectedLoggingWriteable ;
        boolean l_defaultAccessLoggingWriteableTrue ;

        String l_defaultVersioningScope =
            ServletUtil.getStringParameter(p_req, "versioning_scope", ""); //$NON-NLS-1$ //$NON-NLS-2$
        l_cacadeVersioning
            = l_defaultVersioningScope
                .equals("directory_and_subresources"); //$NON-NLS-1$
        // Do we have to traverse the tree do modify the properties?
        l_userSelectedVersioning =
            ServletUtil.getStringParameter(p_req, "forcedversioning", "").equals("ON"); //$NON-NLS-1$ //$NON-NLS-2$




        // Only traverse if we have to.
        boolean l_changeVersioning = true;

        // Extract values of force versioning property from db:

        PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(
                PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName(),
                PropertyInfos.DEFAULT_VERSIONING.getPropertyName(),
                p_context);
        // A missing stored property falls back to the definition's default value, compared as the
        // string "true".
        Property l_defaultVersioningProperty = p_dir.getProperty(l_propDef,true, p_context);
        l_defaultVersioningOn = l_defaultVersioningProperty == null?
                "true".equals(PropertyInfos.DEFAULT_VERSIONING.getDefaultValue()) : //$NON-NLS-1$
                    "true".equals(l_defaultVersioningProperty.getValue()); //$NON-NLS-1$

        //Extract values of Default Versioning Writeable Property from db
        l_propDef = PropertyDefinitionManager.findPropertyDefinition(
                PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(),
                PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName(),
                p_context);
        Property l_defaultVersioningWriteableProperty = p_dir.getProperty(l_propDef,true, p_context);

        l_defaultVersioningWriteableTrue = l_defaultVersioningWriteableProperty == null?
                "true".equals(PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getDefaultValue()) : //$NON-NLS-1$
                    "true".equals(l_defaultVersioningWriteableProperty.getValue()); //$NON-NLS-1$

        //Check if we have to set versioning writeable
        // from the request parameter versioning writeable
        l_userSelectedVersioningWriteable =
            ServletUtil.getStringParameter(p_req, "forcedversioningwriteable", "").equals("Y");  //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$

        // Nothing is changed when the stored on/off value and the writeable flag both already
        // match the request and no cascade is asked for.
        if (l_defaultVersioningOn == l_userSelectedVersioning
                && !l_cacadeVersioning
                && l_defaultVersioningWriteableTrue == l_userSelectedVersioningWriteable)
        {
            l_changeVersioning = false;
        }

        // Prepare a set of threads...
        DirectorySearchThread l_defaultVersioningTraversal
             = null;

        if (l_changeVersioning)
        {
                 l_defaultVersioningTraversal
                 = new DirectorySearchThread();
                 // Set up thread params
                 int l_versioningDepth =
                     l_cacadeVersioning ? 2
                         : 0;
                 l_defaultVersioningTraversal.directorySearchThreadSet(
                     p_dir, l_versioningDepth, p_context);
                 computeDefaultVersioning(l_defaultVersioningTraversal, p_req, (DirectoryEntry) p_dir, p_context);
        }

            // Do we have to traverse the tree do modify the properties?
            boolean l_cacadeAccessLogging;
            boolean l_defaultAccessLoggingOn;
            boolean l_userSelectedLogging;
            boolean l_changeLogging = true;
            l_userSelectedLogging = ServletUtil.getStringParameter(p_req, "forcedaccesslogging", "").equals("ON");  //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$

            String l_defaultAccessLoggingScope = ServletUtil.getStringParameter(p_req, "logging_scope", ""); //$NON-NLS-1$ //$NON-NLS-2$
            l_cacadeAccessLogging = l_defaultAccessLoggingScope.equals("directory_and_subresources"); //$NON-NLS-1$

            // Extract values of force access logging property from db:
            l_propDef = PropertyDefinitionManager.findPropertyDefinition(
                    PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName(),
                    PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName(),
                    p_context);
            Property l_defaultAccessLoggingProperty = p_dir.getProperty(l_propDef,true, p_context);
            l_defaultAccessLoggingOn = l_defaultAccessLoggingProperty == null?
                    "true".equals(PropertyInfos.DEFAULT_ACCESS_LOGGING.getDefaultValue()) : //$NON-NLS-1$
                        "true".equals(l_defaultAccessLoggingProperty.getValue()); //$NON-NLS-1$


             //Extract values of Default Access Logging Writeable Property from db.
            l_propDef = PropertyDefinitionManager.findPropertyDefinition(
                    PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName(),
                    PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName(),
                    p_context);
            Property l_defaultAccessLoggingWriteableProperty = p_dir.getProperty(l_propDef,true, p_context);

            l_defaultAccessLoggingWriteableTrue = l_defaultAccessLoggingWriteableProperty == null?
                    "true".equals(PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getDefaultValue()) : //$NON-NLS-1$
                        "true".equals(l_defaultAccessLoggingWriteableProperty.getValue()); //$NON-NLS-1$

            //Check if we have to set access logging writeable
            // from the request parameter access logging writeable
            l_userSelectedLoggingWriteable =
                ServletUtil.getStringParameter(p_req, "forcedaccessloggingwriteable", "").equals("Y");  //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$


            // Same skip rule as for versioning, using the logging parameters.
            if (l_defaultAccessLoggingOn == l_userSelectedLogging
                    && !l_cacadeAccessLogging
                    && l_defaultAccessLoggingWriteableTrue == l_userSelectedLoggingWriteable)
            {
                l_changeLogging = false;
            }

             // Prepare a set of threads...
             DirectorySearchThread l_defaultAccessLoggingTraversal = null;

            if (l_changeLogging)
            {
                     l_defaultAccessLoggingTraversal
                     = new DirectorySearchThread();
                     // Set up thread params
                     int l_accessLoggingDepth =
                         l_cacadeAccessLogging ? 2
                             : 0;
                     l_defaultAccessLoggingTraversal.directorySearchThreadSet(
                         p_dir, l_accessLoggingDepth, p_context);
                     computeDefaultAccessLogging(l_defaultAccessLoggingTraversal, p_req, (DirectoryEntry) p_dir, p_context);
            }

                 // run the tree modifying threads if they are to be used:
                 if (l_defaultVersioningTraversal != null)
                 {
                     try
                     {
                         l_defaultVersioningTraversal.runOperation();
                     }
                     catch(BridelinException l_e)
                     { throw new AdminDirectoryChangeException(
                             "XM_MESSAGE_ERROR_OVERRIDE_DEF_VERSIONING",l_e, p_context); } //$NON-NLS-1$
                 }

                 // run the tree modifying threads if they are to be used:
                 if (l_defaultAccessLoggingTraversal != null)
                 {
                     try
                     {
                         l_defaultAccessLoggingTraversal.runOperation();
                     }
                     catch(BridelinException l_e)
                     { throw new AdminDirectoryChangeException(
                             "XM_MESSAGE_ERROR_OVERRIDE_DEF_LOGGING",l_e, p_context); } //$NON-NLS-1$
                 }


     }

    /**
     * Order matters: the document store changes first, then the rename, then the settings are
     * applied to the directory found under its new name.
     */
    public void modifyTopLevelDirectory(HttpServletRequest p_req, Context p_context) throws BridelinException
    {
        try
        {
            String l_name = ServletUtil.getStringParameter(p_req, "name", ""); //$NON-NLS-1$ //$NON-NLS-2$
            String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver", ""); //$NON-NLS-1$ //$NON-NLS-2$
            String l_docStore = ServletUtil.getStringParameter(p_req, "docStore", ""); //$NON-NLS-1$ //$NON-NLS-2$
            if( StringUtils.isBlank(l_name) ||
                StringUtils.isBlank(l_vServerName) ||
                StringUtils.isBlank(l_docStore))
            {
                throw new AdminInputException("AdminReqHandler:1205", "XM_MESSAGE_MISSING_PARAMETERS", p_context); //$NON-NLS-1$  //$NON-NLS-2$
            }

            VirtualServer l_vServer = VirtualServer.find(l_vServerName);
            if( l_vServer == null )
            {
                throw new StorageServerException("AdminReqHandler:1175 - Cannot find Virtual Server: "+l_vServerName, p_context);//$NON-NLS-1$
            }

            FileSystemTopLevelDirectory l_topDir = FileSystem.findTopLevelDirectoryEntry(l_vServer, l_name, p_context);
            if( l_topDir == null )
            {
                throw new StorageServerException("AdminReqHandler:1180 - Cannot find top level directory: "+l_name, p_context);//$NON-NLS-1$
            }

            try
            {
                // changeDocstore is called only when the store name actually differs from the
                // current one.
                if (StringUtils.isNotBlank(l_docStore) && !l_docStore.equals(l_topDir.getDocumentStoreName()))
                {
                    l_topDir.changeDocstore(l_vServer, l_docStore, p_context);
                }
            }
            catch(BridelinException l_xe)
            {
                // StorageServerExceptions pass through unchanged. Any other BridelinException is
                // wrapped so callers see only one exception type from this step.
                if (l_xe instanceof StorageServerException)
                {
                    throw (StorageServerException)l_xe;
                }
                throw new StorageServerException("AdminReqHandler:1340", l_xe, p_context);//$NON-NLS-1$
            }

            String l_newName = renameTopLevelDirectory(l_topDir, l_vServer, p_req, p_context);
            // The directory is looked up again by the name renameTopLevelDirectory returns, since
            // the old object may refer to the previous name.
            FileSystemTopLevelDirectory l_renamedDir = FileSystem.findTopLevelDirectoryEntry(l_vServer, l_newName, p_context);
            if( l_renamedDir == null )
            {
                throw new StorageServerException("AdminReqHandler:1346 - Cannot find top level directory: "+l_newName, p_context);//$NON-NLS-1$
            }

            m_returnMsg = changeTLDirParameters(l_renamedDir, p_req, p_context);
            if( StringUtils.isBlank(m_returnMsg))
            {
                m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_NO_PARAMS_MODIFIED");//$NON-NLS-1$
            }

            if (m_parameters == null)
            {
                m_parameters = new HashMap();
            }
            // The new name is stored so later use of these parameters points at the renamed
            // directory.
            m_parameters.put("name", l_newName); //$NON-NLS-1$
            return;
        }
        catch(Throwable l_e)
        {
            // refresh the cached top level directories after a failed change
            TopLevelDirectory.reload();
            // Any failure, including errors, reloads the cached top-level directories and then
            // rethrows the original throwable.
            throw l_e;
        }
    }
}
