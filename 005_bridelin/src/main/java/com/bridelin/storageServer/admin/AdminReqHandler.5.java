package com.bridelin.storageServer.admin;
import com.bridelin.common.ExternalStorageLocationImpl;
import com.bridelin.common.api.CloudStorageLocation;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.TransactionLimitExceededException;
import com.bridelin.security.api.UnspecificLdapProblemException;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryMissingException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ConnectionPool;
import com.bridelin.util.api.ServletUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminReqHandler {

    private String m_returnMsg = "";

    private String m_overriddenTarget = null;

    public boolean deleteEntry(AdminRequest p_adminReq, HttpServletResponse p_res, Context p_context) throws StorageServerException, RecursiveDeleteException, AdminInputException {

        HttpServletRequest l_req = p_adminReq.getRequest();

        String l_entryName = ServletUtil.httpFormSafe2String(ServletUtil.getStringParameter(l_req, "toDeleteEntry", ""), l_req.getContentType());
        String l_vServerName = ServletUtil.getStringParameter(l_req, "vserver", "");
        VirtualServer l_vServer = VirtualServer.find(l_vServerName);

        // Look up the entry to delete
        FileSystemEntry l_entry = null;

        try {
            l_entry = FileSystem.findEntry(l_vServer, l_entryName, false, p_context);
        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:1364", l_xe, p_context);
        }

        try {
            if (l_entry == null)
                throw new RecursiveDeleteException(p_context);

            // A null lookup result is reported as RecursiveDeleteException, so the catch below
            // turns a missing entry into ERROR_RECURSIVE_DELETE rather than
            // XM_ERROR_ENTRY_MISSING.
            l_entry.delete();
        } catch (BridelinException l_xe) {
            // Direct subclasses are tested with instanceof first, then wrapped causes; only the
            // first match is thrown, so the order decides which message the admin sees.
            if (l_xe instanceof EntryPermissionDeniedException)
                throw new StorageServerException("AdminReqHandler:1372", l_xe, p_context);

            else if (l_xe instanceof QuotaExceededException)
                throw new AdminInputException("AdminReqHandler:1198", "DELETE_DIRECTORY_TRASHCAN_FULL", p_context);

            else if (l_xe instanceof RecursiveDeleteException)
                throw new AdminInputException("AdminReqHandler:1429", "ERROR_RECURSIVE_DELETE", p_context);

            else if (l_xe.isWrappedInstanceOf(TransactionLimitExceededException.class))
                throw new AdminInputException("AdminReqHandler:1578", "TRANSACTION_LIMIT_EXCEEDED", p_context);

            else if (l_xe.isWrappedInstanceOf(UnspecificLdapProblemException.class))
                throw new AdminInputException("AdminReqHandler:1828", "XM_UNSPECIFIED_LDAP_EXCEPTION", p_context);

            else if (l_xe.isWrappedInstanceOf(EntryMissingException.class))
                throw new AdminInputException("AdminReqHandler:1871", "XM_ERROR_ENTRY_MISSING", p_context);

            // Anything not mapped above becomes a generic StorageServerException carrying the
            // original as its cause.
            throw new StorageServerException("AdminReqHandler: 1379", l_xe, p_context);
        }

        m_returnMsg = InternalAdminUtil.translateAdminString(l_req, "ADMINREQHANDLER_ENTRYDELETE_SUCCESS_FORMAT", new String[] { l_vServerName, l_entryName });

        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "AdminReqHandler:1384 deleteEntry", m_returnMsg, "By " + l_req.getRemoteAddr());

        String l_searchAgain = ServletUtil.getStringParameter(l_req, "searchagain", null);

        // With "searchagain" present this method writes the response itself through doTarget and
        // returns false, telling the caller not to render its own page; otherwise it returns true
        // and leaves the response untouched.
        if (l_searchAgain != null) {

            HashMap l_params = new HashMap();

            l_params.put("searchagain", l_searchAgain);

            // m_overriddenTarget is never assigned in this class, so null is passed unless
            // something else sets the field.
            doTarget(m_overriddenTarget, p_adminReq, p_res, m_returnMsg, l_params);

            return false;
        }

        return true;
    }

    public void modifyDocStore(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException {

        String l_name = ServletUtil.getStringParameter(p_req, "name", "");

        String l_displayName = ServletUtil.getStringParameter(p_req, "DISPLAYNAME", "");

        //do some sanity checking
        if (l_name.equals("")) {
            throw new StorageServerException("AdminReqHandler:1224 - Need doc store name", p_context);
        }

        try {

            DocumentStore l_docStore = DocumentStore.findDocumentStore(l_name, p_context);

            l_docStore.setDisplayName(l_displayName, p_context);

            l_docStore.setNewDBUserName(ServletUtil.getStringParameter(p_req, "USERNAME", ""), p_context);

            l_docStore.setNewJDBCDriverClassName(ServletUtil.getStringParameter(p_req, "CONNECTIONDRIVER", ""), p_context);

            l_docStore.setNewJDBCConnectionURL(ServletUtil.getStringParameter(p_req, "CONNECTIONURL", ""), p_context);

            String l_storageName = ServletUtil.getStringParameter(p_req, "STORAGENAME", "");

            String l_temporaryStorageName = ServletUtil.getStringParameter(p_req, "TEMPORARYSTORAGENAME", "");

            StorageLocation l_storageLocation = StorageLocation.find(l_storageName, p_context);

            StorageLocation l_temporaryStorageLocation = StorageLocation.find(l_temporaryStorageName, p_context);

            // A cloud location may never serve as temporary storage, whatever the main location
            // is.
            if (l_temporaryStorageLocation instanceof CloudStorageLocation) {
                throw new AdminInputException("AdminReqHandler:1807", "XM_DOC_STORE_SETTINGS_CLOUD_NOT_ALLOWED", p_context);
            }

            // A cloud main location requires no temporary location at all; an empty
            // TEMPORARYSTORAGENAME is only accepted here if StorageLocation.find returns null for
            // it.
            if (l_storageLocation instanceof CloudStorageLocation && l_temporaryStorageLocation != null) {
                throw new AdminInputException("AdminReqHandler:1813", "XM_DOC_STORE_SETTINGS_CLOUD_TEMP_LOCATION", p_context);
            }

            String l_password = ServletUtil.getStringParameter(p_req, "PASSWORD", "");

            String l_storageFilterClass = ServletUtil.getStringParameter(p_req, "STORAGEFILTER", "");

            int l_expire = ServletUtil.getIntParameter(p_req, "EXPIRE", -1);
            int l_max = ServletUtil.getIntParameter(p_req, "MAX", -1);
            int l_min = ServletUtil.getIntParameter(p_req, "MIN", -1);
            int l_dead = ServletUtil.getIntParameter(p_req, "DEAD", -1);

            boolean l_deleteDaysNever = ServletUtil.getStringParameter(p_req, "DATABASEDELETEDAYSTOGGLE", "FALSE").equalsIgnoreCase("NEVER");

            int l_deleteDays = ServletUtil.getIntParameter(p_req, "DATABASEDELETEDAYS", -1);
            int l_auditDays = ServletUtil.getIntParameter(p_req, "SYSTEMDELETEAUDITDAYS", -1);

            // validate values BEFORE setting any info
            checkConnectionPoolSettings(l_expire, l_max, l_min, l_dead, p_context);

            // Main and temporary storage must differ; this dereferences l_storageLocation, so an
            // unknown STORAGENAME fails here rather than as an input error.
            if (l_storageLocation.equals(l_temporaryStorageLocation))
                throw new AdminInputException("AdminReqHandler:1270", "DOCUMENTSTORE_SETTINGS_SAME_STORAGE_LOCATIONS", p_context);

            // now set the properties. We don't set the password unless something was provided.

            if (!l_password.equals(""))
                l_docStore.setNewDBPassword(l_password, p_context);

            // set the storage and temporary storage locations
            l_docStore.setStorageLocations(p_context, l_storageLocation, l_temporaryStorageLocation);

            l_docStore.setNewConnectionExpirationMinutes(l_expire, p_context);
            l_docStore.setNewMaxConnections(l_max, p_context);
            l_docStore.setNewMinConnections(l_min, p_context);
            l_docStore.setNewConnectionDeadSeconds(l_dead, p_context);

            // The "NEVER" toggle is stored as 0 delete days; any other toggle value requires a
            // positive DATABASEDELETEDAYS, e.g. 30, and 0 or a missing value (-1) is rejected.
            if (l_deleteDaysNever) {
                l_docStore.setTemporaryStorageDeleteDays(0, p_context);
            } else {
                // This check runs after storage locations and pool values are already set, so
                // those changes remain when it throws.
                if (l_deleteDays <= 0) {
                    throw new AdminInputException("AdminReqHandler:1276", "DOCUMENTSTORE_INVALID_DELETE_DAYS", p_context);
                }

                l_docStore.setTemporaryStorageDeleteDays(l_deleteDays, p_context);
            }

            // A missing or negative SYSTEMDELETEAUDITDAYS leaves the audit setting unchanged; 0 is
            // stored.
            if (l_auditDays >= 0) {
                l_docStore.setNewDeleteAuditDays(l_auditDays, p_context);
            }

            setDocStoreStorageFilter(l_docStore, l_storageFilterClass, p_context);

            setDocStoreManagement(l_docStore, p_req, p_context);
        } catch (BridelinException l_xe) {
            // Both declared exception types are rethrown as they are; every other BridelinException
            // is wrapped.
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else if (l_xe instanceof AdminInputException)
                throw (AdminInputException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:960", l_xe, p_context);
        }

        // The success message uses the display name, falling back to the internal name when the
        // display name is empty.
        String l_msgName = l_displayName;
        if (l_msgName.equals(""))
            l_msgName = l_name;

        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_DOCSTOREMODIFY_SUCCESS_FORMAT", l_msgName);

        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "AdminReqHandler:1160 modifyDocStore", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

    /**
     * Starts moving data to the storage locations set by modifyDocStore; the message key says the
     * migration has started, not that it has finished.
     */
    public void migrateDocStore(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException {

        String l_name = ServletUtil.getStringParameter(p_req, "name", "");

        //do some sanity checking
        if (l_name.equals("")) {
            throw new StorageServerException("AdminReqHandler:  Need doc store name", p_context);
        }

        try {

            DocumentStore l_docStore = DocumentStore.findDocumentStore(l_name, p_context);

            l_docStore.migrateDataToNewStorageLocations();

        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else if (l_xe instanceof AdminInputException)
                throw (AdminInputException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:1189", l_xe, p_context);
        }

        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "MIGRATION_STARTED");

        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "AdminReqHandler:1160 modifyDocStore", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

    /**
     * Returns all external storage locations except those used as temporary storage by any
     * document store; the Set drops duplicates and its order is undefined.
     */
    public static ExternalStorageLocation[] getRecoverableLocations(Context p_context) throws StorageServerException {

        Set<ExternalStorageLocation> l_recoveryManagerEntriesList = new HashSet();

        try {

            l_recoveryManagerEntriesList.addAll(Arrays.asList(ExternalStorageLocation.getAllExternalStorageLocations(p_context)));

            String[] l_documentStoresNames = DocumentStore.getAllDocumentStoreNames(p_context);

            // external locations used as temporary storage of a document store are not recoverable
            for (String l_documentStoreName : l_documentStoresNames) {

                DocumentStore l_store = DocumentStore.findDocumentStore(l_documentStoreName, p_context);

                // The instanceof test is false for null, so the null check only repeats it; the
                // location is fetched up to three times per store.
                if (l_store.getTemporaryStorageLocation(p_context) != null && l_store.getTemporaryStorageLocation(p_context) instanceof ExternalStorageLocation) {

                    l_recoveryManagerEntriesList.remove(l_store.getTemporaryStorageLocation(p_context));
                }
            }

        } catch (StorageServerException l_sse) {
            throw l_sse;
        } catch (Exception l_ex) {
            throw new StorageServerException("AdminReqHandler:1988", l_ex, p_context);
        }

        return l_recoveryManagerEntriesList.toArray(new ExternalStorageLocation[] {});
    }

    public void addStorageLocation(HttpServletRequest p_req, Context p_context) throws StorageServerException, DuplicateEntryException, AdminInputException {

        // Both paths are trimmed before validation, so surrounding whitespace never reaches the
        // stored location.
        String l_windowsStorageLocation = ServletUtil.getStringParameter(p_req, "windowsStorageLocation", "").trim();

        String l_unixStorageLocation = ServletUtil.getStringParameter(p_req, "unixStorageLocation", "").trim();

        // Both the Windows and the Unix path must pass the path check; one bad path rejects the
        // whole request before anything is created.
        if (!(ExternalStorageLocationImpl.isExternalPathCorrect(l_windowsStorageLocation) && ExternalStorageLocationImpl.isExternalPathCorrect(l_unixStorageLocation))) {
            throw new AdminInputException("AdminReqHandler:1991", "XM_ERROR_WRONG_EXTERNAL_STORAGE_PATH", p_context);
        }

        // Create the new storage location, and throws error if it is a duplicate
        try {
            ExternalStorageLocation.create(l_windowsStorageLocation, l_unixStorageLocation, p_context);
        } catch (BridelinException l_xe) {
            // Any BridelinException that is none of these three types makes this cast throw
            // ClassCastException.
            if (l_xe instanceof DuplicateEntryException)
                throw (DuplicateEntryException) l_xe;
            else if (l_xe instanceof AdminInputException)
                throw (AdminInputException) l_xe;
            else
                throw (StorageServerException) l_xe;
        }

        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_EXTERNALSTORAGEADD_SUCCESS");

        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "AdminReqHandler:1100 addStorageLocation", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

    public void modifyConnectionPool(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException {

        String l_name = ServletUtil.getStringParameter(p_req, "name", "");

        //do some sanity checking
        if (l_name.equals("")) {
            throw new StorageServerException("AdminReqHandler :600  Need connection pool name", p_context);
        }

        ConnectionPool l_connectionPool = null;

        try {
            // Only pools of type "CUSTOM_POOL" are found by display name here.
            l_connectionPool = ConnectionPool.findConnectionPoolByDisplayName(l_name, p_context, "CUSTOM_POOL");

            // User, URL and type are saved before the numeric settings are validated, so a
            // rejected value below still leaves these changed.
            l_connectionPool.setNewDBUserName(ServletUtil.getStringParameter(p_req, "USERNAME", ""), p_context);
            l_connectionPool.setNewJDBCConnectionURL(ServletUtil.getStringParameter(p_req, "CONNECTIONURL", ""), p_context);
            l_connectionPool.setNewDBType(ServletUtil.getStringParameter(p_req, "DBTYPE", ""), p_context);

            String l_password = ServletUtil.getStringParameter(p_req, "PASSWORD", "");

            // An empty PASSWORD keeps the existing password.
            if (!l_password.equals(""))
                l_connectionPool.setNewDBPassword(l_password, p_context);

        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:1063", l_xe, p_context);
        }

        // Missing numeric fields default to -1 here and reach checkConnectionPoolSettings as such;
        // createConnectionPool uses 0 instead.
        int l_expire = ServletUtil.getIntParameter(p_req, "EXPIRE", -1);
        int l_max = ServletUtil.getIntParameter(p_req, "MAX", -1);
        int l_min = ServletUtil.getIntParameter(p_req, "MIN", -1);
        int l_dead = ServletUtil.getIntParameter(p_req, "DEAD", -1);

        String l_driverClass = ServletUtil.getStringParameter(p_req, "CONNECTIONDRIVER", "");

        // validate the settings

        checkConnectionPoolSettings(l_expire, l_max, l_min, l_dead, p_context);

        // now set values

        try {
            l_connectionPool.setNewConnectionExpirationMinutes(l_expire, p_context);
            l_connectionPool.setNewMaxConnections(l_max, p_context);
            l_connectionPool.setNewMinConnections(l_min, p_context);
            l_connectionPool.setNewConnectionDeadSeconds(l_dead, p_context);
            // The driver class is set even when CONNECTIONDRIVER is empty.
            l_connectionPool.setJDBCDriverClassName(l_driverClass, p_context);

        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:1085", l_xe, p_context);
        }

        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_CONNECTIONPOOLMODIFY_SUCCESS_FORMAT", l_connectionPool.getDisplayName());

        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "AdminReqHandler:617 modifyConnectionPool", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

    /**
     * Pool name, database user and connection URL are required; password, driver and DBTYPE may be
     * empty.
     */
    public void createConnectionPool(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException {

        String l_cpname = ServletUtil.getStringParameter(p_req, "CPNAME", "");
        if (l_cpname.equals(""))
            throw new AdminInputException("AdminReqHandler:1399", "CONNECTIONPOOL_NAME_EMPTY", p_context);

        String l_username = ServletUtil.getStringParameter(p_req, "USERNAME", "");
        if (l_username.equals(""))
            throw new AdminInputException("AdminReqHandler:1404", "CONNECTIONPOOL_DB_USERNAME_EMPTY", p_context);

        String l_password = ServletUtil.getStringParameter(p_req, "PASSWORD", "");
        String l_connectiondriver = ServletUtil.getStringParameter(p_req, "CONNECTIONDRIVER", "");

        String l_connectionurl = ServletUtil.getStringParameter(p_req, "CONNECTIONURL", "");
        if (l_connectionurl.equals(""))
            throw new AdminInputException("AdminReqHandler:1411", "CONNECTIONPOOL_DB_URL_EMPTY", p_context);

        String l_dbtype = ServletUtil.getStringParameter(p_req, "DBTYPE", "");
        // Missing numeric fields default to 0 and are validated before the pool is created.
        int l_expire = ServletUtil.getIntParameter(p_req, "EXPIRE", 0);
        int l_max = ServletUtil.getIntParameter(p_req, "MAX", 0);
        int l_min = ServletUtil.getIntParameter(p_req, "MIN", 0);
        int l_dead = ServletUtil.getIntParameter(p_req, "DEAD", 0);

        checkConnectionPoolSettings(l_expire, l_max, l_min, l_dead, p_context);

        try {

            ConnectionPool.createConnectionPool(l_cpname, l_username, l_password, l_dbtype, l_connectiondriver, l_connectionurl, l_expire, l_max, l_min, l_dead, p_context);
        } catch (BridelinException l_xe) {
            // The real cause is only logged, and only when info logging is on; the admin sees just
            // CONNECTIONPOOL_ADD_FAILURE.
            if (XSSLog.m_bInfo)
                XSSLog.logException(36, "AdminReqHandler:1437", l_xe);

            throw new AdminInputException("AdminReqHandler:1439", "CONNECTIONPOOL_ADD_FAILURE", p_context);
        }

        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_CONNECTIONPOOLADD_SUCCESS_FORMAT", l_cpname);

        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "AdminReqHandler:663 createConnectionPool", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

    public void deleteConnectionPool(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException {

        // The name is decoded with httpFormSafe2String using the request content type, as
        // deleteEntry does for its entry name; modifyConnectionPool reads its name without this.
        String l_name = ServletUtil.httpFormSafe2String(ServletUtil.getStringParameter(p_req, "name", ""), p_req.getContentType());

        //do some sanity checking
        if (l_name.equals("")) {
            throw new StorageServerException("AdminReqHandler:675  Need connection pool name", p_context);
        }

        try {

            // The pool is looked up by display name among "CUSTOM_POOL" pools, but deleted by its
            // ID.
            ConnectionPool l_dbcp = ConnectionPool.findConnectionPoolByDisplayName(l_name, p_context, "CUSTOM_POOL");

            String l_id = l_dbcp.getID();

            ConnectionPool.deleteConnectionPool(l_id, p_context);

        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:1156", l_xe, p_context);
        }

        m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_CONNECTIONPOOLDELETE_SUCCESS_FORMAT", l_name);

        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "AdminReqHandler:679 deleteConnectionPool", m_returnMsg, "By " + p_req.getRemoteAddr());
    }

}
