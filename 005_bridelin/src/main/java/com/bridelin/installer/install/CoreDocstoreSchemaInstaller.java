/*
 * Installs a new document store: it builds the table list, seed rows and cleanup statements the
 * parent installer works from, then registers the store in the global schema. The constructor
 * fills the table, insert-row and drop maps once, so they are in place before any install step
 * runs. coreDocstoreSchemaSetup draws a new numeric ID from the global sequence table, writes the
 * XY_FILE_SYSTEMS row, adds the ID to the managing server group parameter, and seeds the system
 * principals in the docstore's own database. The global-schema work and the docstore work use two
 * connections that are committed one after the other and rolled back on failure. The document
 * store cache is reloaded last so the new store can be found.
 */
package com.bridelin.installer.install;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.databases.DocstoreSchemaInfoInternal;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.DocumentStoreCache;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XYF_ACTION_LOG;
import com.bridelin.storageServer.tables.XYF_ACTION_LOG_PARAMS;
import com.bridelin.storageServer.tables.XYF_BANDWIDTH_USAGE;
import com.bridelin.storageServer.tables.XYF_BLOBS;
import com.bridelin.storageServer.tables.XYF_BLOB_STORAGE;
import com.bridelin.storageServer.tables.XYF_CACHED_PRINCIPALS;
import com.bridelin.storageServer.tables.XYF_COMMENTS;
import com.bridelin.storageServer.tables.XYF_DELETE_HISTORY;
import com.bridelin.storageServer.tables.XYF_ENTRY_ACLS;
import com.bridelin.storageServer.tables.XYF_FILES;
import com.bridelin.storageServer.tables.XYF_FILE_INDEXED_PROPS;
import com.bridelin.storageServer.tables.XYF_FILE_LOCKS;
import com.bridelin.storageServer.tables.XYF_FILE_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_FILE_VERSIONS;
import com.bridelin.storageServer.tables.XYF_INDEXED_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_INDEX_QUEUE;
import com.bridelin.storageServer.tables.XYF_LOCKS;
import com.bridelin.storageServer.tables.XYF_LOGS;
import com.bridelin.storageServer.tables.XYF_PARSE_QUEUE;
import com.bridelin.storageServer.tables.XYF_PRINCIPAL_LOOKUPS;
import com.bridelin.storageServer.tables.XYF_PRINCIPAL_LOOKUP_ALIASES;
import com.bridelin.storageServer.tables.XYF_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_PROPERTY_NAMESPACES;
import com.bridelin.storageServer.tables.XYF_SIZE_OFFSET;
import com.bridelin.storageServer.tables.XYF_SIZE_OFFSET_COMMITTED;
import com.bridelin.storageServer.tables.XYF_SUBSCRIPTIONS;
import com.bridelin.storageServer.tables.XYF_TICKETS;
import com.bridelin.storageServer.tables.XYF_URLS;
import com.bridelin.storageServer.tables.BRIDELIN_DUAL;
import com.bridelin.storageServer.tables.BRIDELIN_VERSION;
import com.bridelin.storageServer.tables.XY_FILE_SYSTEMS;
import com.bridelin.storageServer.tables.XY_PRINCIPAL_MANAGER_IMPLS;
import com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract base for database-specific docstore installers. A subclass passes its DocstoreInfo up
 * and may override getDatabaseSpecificTables to change which extra tables follow the common list.
 */
public abstract class CoreDocstoreSchemaInstaller extends DocstoreSchemaInstaller {

    /**
     * The Default # of max docstore connections.
     */
    public static final int DEFAULT_MAX_DOCSTORE_CONNECTIONS = 25;
    /**
     * Name of default PrincipalManager implementation ID
     */
    private static final String CORE_PM_IMPL_NAME = "com.bridelin.security.api.BridelinCorePrincipalManager";

    //system principal IDs
    private static final String OWNER_PRINCIPAL_ID =              "OWNER@PUBLIC";
    /**
     * These IDs, together with UNAUTHENTICATED_PRINCIPAL_ID, make up SYS_PRINCIPALS. Their
     * position in that array, not their order here, fixes their internal IDs.
     */
    private static final String ALL_PRINCIPALS_PRINCIPAL_ID =    "ALL_PRINCIPALS@PUBLIC";
    private static final String NO_USER_PRINCIPAL_ID =           "NO_USER@PUBLIC";
    private static final String AUTHENTICATED_PRINCIPAL_ID =     "AUTHENTICATED@PUBLIC";

    /**
     * Get any database-specific tables, which will be merged with the
     * list of common tables.
     *
     * @return database-specific tables
     */
    public SqlTable[] getDatabaseSpecificTables() {
        // Called from the constructor through populateInstallHashtables, before a subclass's own
        // field initializers have run, so an override must not read its own instance fields. The
        // returned tables are appended after the common ones.
        return new SqlTable[]{ XYF_BLOB_STORAGE.getInstance() };
    }

    /*============================================================================================
                            PERFORMING THE INSTALL
     ============================================================================================*/
    /**
     * Common docstore setup code for registering the new docstore with the global schema,
     * and committing and/or rolling back changes
     *
     * @throws InstallModelException if anything went wrong during setup
     * @throws com.bridelin.common.api.NoValueException
     *          if we couldn't set the new docstore's ID into the DocstoreInfo object
     */
    public void coreDocstoreSchemaSetup()
                throws InstallModelException, NoValueException

    {
        // Both connections start null so the finally block can tell which ones are still open and
        // uncommitted. Each is nulled right after its commit and close.
        Connection l_globalSchemaConn = null;
        Connection l_dsConn = null;

        try {
            // The casts assume getDatabaseInfo returns a DocstoreSchemaInfoInternal whose global
            // schema info is a DatabaseInfoImpl. Otherwise a ClassCastException escapes, since
            // only SQL and Bridelin exceptions are caught below.
            DocstoreSchemaInfoInternal l_dbInfo = (DocstoreSchemaInfoInternal) getDatabaseInfo();
            DatabaseInfoImpl l_globalSchemaInfo = (DatabaseInfoImpl) l_dbInfo.getGlobalSchemaInfo();
            try {

                //connect to the global schema
                l_globalSchemaConn = l_globalSchemaInfo.createConnection();

                // get a UID for the new FS from XY_SEQUENCES
                int l_nextDocstoreId = getNextDocstoreID(l_globalSchemaConn);
                // getNextDocstoreID has already committed the sequence increment on the global
                // connection. This ID therefore stays used even if a later step fails and the rest
                // is rolled back, and the next attempt gets the following number.
                String l_docstoreId = Integer.toString(l_nextDocstoreId);
                // The ID must be set before the name check, because the fallback name is built
                // from it.
                l_dbInfo.getDocstoreId().setValue(l_docstoreId);

                //Generate a name if need be
                try {
                    // Reading the name is only a probe. A NoValueException means no name was
                    // supplied, and a translated default is built from the ID: for example, ID 7
                    // yields the DOCUMENT_STORE_NAME_FORMAT text filled with 7.
                    l_dbInfo.getDocstoreName().getValue();
                } catch (NoValueException l_nve) {
                    l_dbInfo.getDocstoreName().setValue(
                            InstallerUtil.getTranslatedString("DOCUMENT_STORE_NAME_FORMAT",
                                                        l_dbInfo.getDocstoreId().getValue()));
                }
                //announce the new XY_FILE_SYSTEMS row
                getDatabaseInfo().getAnnouncer().announceRowFilledIn("XY_FILE_SYSTEMS", l_dbInfo.getDocstoreId().getValue(),null);

                //registers docstore fs in docstores table as being of type "DOCUMENT_STORE"
                insertFileSystem(l_dbInfo.getDocstoreId().getValue(),
                        l_dbInfo.getDocstoreName().getValue(),
                        l_dbInfo.getUsername().getValue(),
                        ((DatabaseInfoImpl) l_dbInfo).getPassword().getValue(),
                        l_dbInfo.getDriverClassName(),
                        l_dbInfo.getJDBCURL(),
                        InstallerUtil.getDatabaseTypeName(this.getDatabaseInfo().getDatabaseType()),//e.g ORACLE, MYSQL, etc.
                        l_globalSchemaConn
                        );

                //connect to the docstore
                l_dsConn = getDatabaseInfo().createConnection();

                //add the new docstore to the managing server groups' storage managed docstore list
                setManagingServerGroupForDocumentStore(l_globalSchemaConn, getDatabaseInfo(), l_dbInfo.getDocstoreId().getValue());

                //insert the system principals into the docstore's principal lookup tables
                insertSystemPrincipals(l_globalSchemaConn, l_dsConn, getDatabaseInfo() );

                // The global schema is committed first, and its reference is then nulled. If the
                // docstore commit below throws, the finally block rolls back only the docstore
                // connection, and the XY_FILE_SYSTEMS and server group changes stay in place.
                l_globalSchemaConn.commit();
                l_globalSchemaConn.close();
                l_globalSchemaConn = null;

                // Commits the system principal rows written by insertSystemPrincipals. The
                // document store cache is reloaded only after both commits, so the reload can see
                // the committed XY_FILE_SYSTEMS row.
                l_dsConn.commit();
                l_dsConn.close();
                l_dsConn = null;

                //reload the document store cache so the new FS is found
                DocumentStoreCache.getInstance().reloadCache(true);

            } finally {
                // Reached with non-null references only when a step threw before that connection's
                // commit; rollback discards its pending work. An SQLException from rollback or
                // close here replaces the exception in flight and is then wrapped by the catch
                // below.
                if (l_globalSchemaConn != null ) { l_globalSchemaConn.rollback(); l_globalSchemaConn.close();  }
                if (l_dsConn != null ) { l_dsConn.rollback(); l_dsConn.close();  }
            }

        } catch (SQLException l_sqe ) {
            // SQL failures raised directly in this method, such as from the commits, rollbacks or
            // closes, become an InstallModelException with code CoreDocstoreInstaller:105. The
            // helpers wrap their own SQL failures before they get here.
            throw new InstallModelException("CoreDocstoreInstaller:105", "ERROR_COMMITTING_DURING_DOCSTORE_CREATION", l_sqe);
        } catch (BridelinException l_xe) {
            // An InstallModelException from a helper is rethrown as is, keeping its own code and
            // message. Other Bridelin errors are wrapped with this method's code.
            if ( l_xe instanceof InstallModelException ) {
                throw (InstallModelException) l_xe;
            } else {
                throw new InstallModelException("CoreDocstoreInstaller:110", "ERROR_COMMITTING_DURING_DOCSTORE_CREATION", l_xe);
            }
        }
    }

    /**
     * Fills the table list, seed rows and drop statements as soon as the parent constructor has
     * stored the info, so they are ready before any install step runs.
     */
    protected CoreDocstoreSchemaInstaller(DocstoreInfo p_dbInfo) {
        super(p_dbInfo);
        populateInstallHashtables();
    }

    /**
     * Inserts new file system row into the <code>XY_FILE_SYSTEMS</code> table, replacing any row
     * with the same name.
     *
     * @param p_filesInternalName Internal Name value
     * @param p_filesDisplayName  Name value
     * @param p_filesUsername     Username value
     * @param p_filesPassword     Password value
     * @param p_filesDBType       Database Type value
     * @param p_dbcon             Database Connection
     * @throws InstallModelException if it failed to create the fs entries with the given information
     */
    protected void insertFileSystem(String p_filesInternalName,
                             String p_filesDisplayName, String p_filesUsername,
                             String p_filesPassword, String p_filesDriverClassName,
                             String p_filesConnectionURL,
                             String p_filesDBType,
                             Connection p_dbcon)
        throws InstallModelException
    {
        // One statement variable is reused for three statements. It is nulled after each close so
        // the finally block closes only a statement that a failure left open.
        PreparedStatement l_stmt = null;

        try {
            try {
                // before insert, delete old XY_FILE_SYSTEM with same name
                String l_sql = "DELETE FROM XY_FILE_SYSTEMS WHERE NAME = " +
                        getDatabaseInfo().getVarcharStmtParam(XY_FILE_SYSTEMS.NAME);
                // Deleting first means the table ends up with exactly one row for this name, even
                // when an earlier attempt left one behind.
                InstallerUtil.logln("Executing: " + l_sql);
                l_stmt = p_dbcon.prepareStatement(l_sql);

                // NAME is matched against the internal name. coreDocstoreSchemaSetup passes the
                // numeric docstore ID here, not the display name.
                l_stmt.setString(1,p_filesInternalName);
                l_stmt.execute();
                l_stmt.close();
                l_stmt = null;

                //create XY_FILE_SYSTEMS entry
                l_sql = "INSERT INTO XY_FILE_SYSTEMS (NAME, FILE_SYSTEM_TYPE, DB_USERNAME, DB_PASSWORD, " +
                    "DATABASE_TYPE, JDBC_DRIVER_CLASS_NAME, JDBC_CONNECTION_URL, DISPLAY_NAME, " +
                    "CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, MIN_CONNECTIONS, CONNECTION_DEAD_SECONDS, " +
                    "STORAGE_LOCATION, TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS) VALUES " +
                    "(?, 'DOCUMENT_STORE', ?, ?, " +
                    "?, ?, ?, ?, " +
                    "60, ?, 2, 36000, " +
                    "0, -1, 0, 0)";
                // The statement has eight placeholders; the other columns get fixed literals,
                // including the type DOCUMENT_STORE and a MIN_CONNECTIONS of 2. Binding follows
                // the VALUES list, so the database type goes to parameter 4, the driver class to 5
                // and the URL to 6, although the method signature lists the type after them.
                InstallerUtil.logln("Executing: " + l_sql);
                l_stmt = p_dbcon.prepareStatement(l_sql);

                l_stmt.setString(1,p_filesInternalName);
                l_stmt.setString(2,p_filesUsername);
                l_stmt.setString(3,p_filesPassword);
                l_stmt.setString(4,p_filesDBType);
                l_stmt.setString(5,p_filesDriverClassName);
                l_stmt.setString(6,p_filesConnectionURL);
                // Unlike the other strings, the display name goes through setUTF8String, so the
                // database info decides how non-ASCII text is bound.
                getDatabaseInfo().setUTF8String(l_stmt, 7, p_filesDisplayName);
                // MAX_CONNECTIONS: for example, every store installed here starts with 25.
                l_stmt.setInt(8, DEFAULT_MAX_DOCSTORE_CONNECTIONS);
                l_stmt.execute();
                l_stmt.close();
                l_stmt = null;

                //if the server group param still has its default value,
                // point it at the new docstore
                l_sql = "UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = ? WHERE PARAMETER_NAME = " +
                    "'Bridelin.Security.NewUserDocumentStore' AND GROUP_NAME = 'default' AND PARAMETER_VALUE = 'ChangeThisValue' ";
                // The update matches only while the default group's NewUserDocumentStore parameter
                // still holds the literal ChangeThisValue. The first store installed while that
                // value is unchanged takes the parameter, and later installs leave it alone. Zero
                // matched rows is not an error.
                InstallerUtil.logln("Executing: " + l_sql);
                l_stmt = p_dbcon.prepareStatement(l_sql);

                l_stmt.setString(1,p_filesInternalName);
                l_stmt.execute();
                l_stmt.close();
                l_stmt = null;

            }
            finally {
                // Closes only a statement that a thrown exception left open.
                if (l_stmt != null ) {l_stmt.close();}
            }
        }
        catch (SQLException l_sqe)
        {
            InstallerUtil.println(l_sqe.toString());
            // Each SQL failure in the three statements is printed and wrapped. The caller's
            // rollback on the global connection then discards whichever of them already ran.
            throw new InstallModelException("CoreGlobalSchemaInstaller:282",
                                            "CANNOT_INSERT_DOC_SCHEMA_ROW", l_sqe);
        }
    }

    //appends the new docstore ID to the storage managed docstores server param of the managing server group(s)
    protected void setManagingServerGroupForDocumentStore(Connection p_globalDBConn, DatabaseInfoImpl p_dsDBInfo, String l_newlyAddedDocStoreId) throws InstallModelException {
        // The statement and result set are reused for the group query, the file system query and
        // each update. They are nulled after every close so the finally block closes only
        // leftovers.
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        // Maps each server group to the docstore IDs that its StorageManagedDocumentStores value
        // lists. LinkedHashMap keeps the query's row order, which decides which managed store is
        // found first in the multi-group case below.
        Map<String, List<String>> l_managingSGs = new LinkedHashMap<String, List<String>>();

        try {
            try {
                // A group with no row for this parameter is not in the map and is never updated.
                String l_storageManagedDocumentStoresServerParamName = "Bridelin.Internal.StorageManagedDocumentStores";
                String l_sql = "SELECT GROUP_NAME, PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS " +
                               "WHERE PARAMETER_NAME = " + p_dsDBInfo.getVarcharStmtParam(XY_SERVER_GROUP_PARAMETERS.PARAMETER_NAME);

                l_stmt = p_globalDBConn.prepareStatement(l_sql);

                l_stmt.setString(1, l_storageManagedDocumentStoresServerParamName);
                l_rset = l_stmt.executeQuery();

                while (l_rset.next())
                {
                    List<String> l_managedDocStoresList = null;
                    String l_managedDocStoresString = null;
                    String l_serverGroupName = null;
                    String[] l_managedDocStoresArray = null;

                    //Server param value format is a comma separated list of docstore IDs
                    l_managedDocStoresArray=new String[0];
                    l_serverGroupName = l_rset.getString(1);
                    l_managedDocStoresString = l_rset.getString(2);

                    // A blank value or the word none yields an empty list. StringUtils.split drops
                    // empty tokens, so "1,,2" gives [1, 2]; tokens are not trimmed.
                    if (StringUtils.isNotBlank(l_managedDocStoresString) && !"none".equals(l_managedDocStoresString))
                    { //Docstore managing info exists in this server group: get it
                        l_managedDocStoresArray = StringUtils.split(l_managedDocStoresString, ",");
                    }
                    // Arrays.asList gives a fixed-size list, which is only read afterwards.
                    l_managedDocStoresList = Arrays.asList(l_managedDocStoresArray);
                    l_managingSGs.put(l_serverGroupName,l_managedDocStoresList);
                }//End while
                l_rset.close();
                l_stmt.close();
                l_rset = null;
                l_stmt = null;

                // List equality compares element by element, so this matches only a group whose
                // whole value is the single token all. Such a group already covers every store,
                // and nothing is updated. A value such as all,3 does not match.
                if (!l_managingSGs.containsValue(Arrays.asList(new String[]{"all"}))) //No server group manages all document stores:
                {
                    //Check to see if this is a multi server group configuration
                    List<String> l_SGsToBeUpdated = new LinkedList<String>();

                    // With no group holding the parameter there is nowhere to record the new
                    // store, so the install fails and the caller rolls back.
                    if (l_managingSGs.keySet().size()==0)
                    { //There must be at least one managing server group
                        throw new InstallModelException("GlobalSchemaInstaller:282", "The number of managing server groups mustn't be 0!");
                    }
                    else if(l_managingSGs.keySet().size()!=1)
                    { //There exists more than one server group managing document stores:
                        //Get the actual doc stores in the DB
                        List<String> l_allExistentDocStoreNames=new LinkedList<String>();
                        // This query runs on the same uncommitted connection, so it also sees the
                        // row that insertFileSystem just added.
                        l_sql = "SELECT NAME FROM XY_FILE_SYSTEMS";
                        l_stmt = p_globalDBConn.prepareStatement(l_sql);
                        l_rset = l_stmt.executeQuery();

                        while (l_rset.next())
                        {
                            l_allExistentDocStoreNames.add(l_rset.getString(1));
                        }

                      //Close the resources for executing the query
                        l_rset.close();
                        l_stmt.close();
                        l_rset = null;
                        l_stmt = null;

                        //Find the first managed document store that exists
                        String l_firstExistentManagedDocStore = null;

                        // Walks the groups in row order, and each group's list in its stored
                        // order, stopping at the first ID that names an existing file system.
                        // Example: A="1,2", B="3", C="none", with existing names 2, 3 and new 4.
                        // A's 1 is skipped and A's 2 is found, so only A gets the new ID and
                        // becomes "1,2,4".
                        LOOP:
                        for(List<String> l_managedDocStores : l_managingSGs.values())
                        {
                            for(String l_managedDocStore : l_managedDocStores)
                            {
                                if(l_allExistentDocStoreNames.contains(l_managedDocStore))
                                {
                                    l_firstExistentManagedDocStore = l_managedDocStore;
                                    break LOOP;
                                }
                            }
                        }

                        //Find the server groups managing that document store
                        if(StringUtils.isNotBlank(l_firstExistentManagedDocStore))
                        {
                            // Every group listing that store gets the new ID, so groups sharing a
                            // store stay in step. If no listed ID exists, the update list stays
                            // empty and no group is updated, with no error raised.
                            for(String l_managingServerGroup : l_managingSGs.keySet())
                            {
                                if(l_managingSGs.get(l_managingServerGroup).contains(l_firstExistentManagedDocStore))
                                {
                                    l_SGsToBeUpdated.add(l_managingServerGroup);
                                }
                            }
                        }
                    }
                    else
                    { //There is only one managing server group:
                        // With exactly one group, that group is updated whatever its current
                        // value, as long as it is not all.
                        l_SGsToBeUpdated.add( (l_managingSGs.keySet().toArray(new String[1]))[0]);
                    }

                    //Add the newlyAddedDocStoreId at the end of the serverParam in the DB corresponding to each managing server group
                    for(String l_serverGroupToBeUpdated : l_SGsToBeUpdated)
                    {
                        // Appends with the database's own concatenation operator, so the stored
                        // value is extended in SQL rather than rewritten from the value read
                        // above. Example: "1,2" concatenated with ",4" becomes "1,2,4".
                        l_sql = new StringBuilder().append("UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = PARAMETER_VALUE ")
                                                   .append(p_dsDBInfo.getStringConcatOp()).append(" ? ")
                                                   .append("WHERE PARAMETER_NAME = ")
                                                   .append(p_dsDBInfo.getVarcharStmtParam(XY_SERVER_GROUP_PARAMETERS.PARAMETER_NAME))
                                                   .append(" AND GROUP_NAME = ")
                                                   .append(p_dsDBInfo.getVarcharStmtParam(XY_SERVER_GROUP_PARAMETERS.GROUP_NAME)).toString();

                        l_stmt = p_globalDBConn.prepareStatement(l_sql);

                        // The leading comma keeps the stored list comma separated.
                        l_stmt.setString(1, "," + l_newlyAddedDocStoreId);
                        l_stmt.setString(2, l_storageManagedDocumentStoresServerParamName);
                        l_stmt.setString(3, l_serverGroupToBeUpdated);
                        l_stmt.executeUpdate();
                        l_stmt.close();
                        l_stmt = null;

                    } //End- for(String l_serverGroupToBeUpdated : l_SGsToBeUpdated)
                } //End-if (!l_managingSGs.containsValue(...))
            }
            finally {
                // Closes whatever a failure left open, the result set before its statement.
                if (l_rset != null) { l_rset.close(); l_rset=null; }
                if (l_stmt != null) { l_stmt.close(); l_stmt = null; }
            }
        } //End-try
        catch (SQLException l_sqe)
        {
            InstallerUtil.println(l_sqe.toString());
            throw new InstallModelException("GlobalSchemaInstaller:638", l_sqe);
        }
    }//End-public void setManagingServerGroupForDocumentStore(...)

    /**
     *  update <code>XYF_PRINCIPAL_LOOKUPS</code> with valid internal IDs for ALL_PRINCIPALS, NOBODY
            * AUTHENTICATED, OWNER, and NO_USER  in the new docstore file system database. The internal IDs are 1, 2, 3, etc.
            * Also, we need to insert the values into the <code>XYF_PRINCIPAL_LOOKUP_ALIASES</code> for each principal.
            *
            * @param p_globalDBConn  the connection to the global schema;
            * @param p_dsDBConn      the connection to the docstore database
            * @throws InstallModelException if any database problem occured
     *
     */
    protected void insertSystemPrincipals(Connection p_globalDBConn, Connection p_dsDBConn, DatabaseInfoImpl p_dsDBInfo )
        throws InstallModelException
    {
        // Both inserts go to the docstore connection, while the implementation ID is read from the
        // global schema. Both connections must be open, and nothing is written to the global
        // schema here.
        String l_insertLookupSql = "INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (?, ?) " ;

        //the aliases use the internal impl ID of the core PrincipalManager, looked up once below
        String l_insertAliasSql = "INSERT INTO XYF_PRINCIPAL_LOOKUP_ALIASES (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID, PRINCIPAL_IMPL_ID) VALUES (?, ?, ?) ";
        String l_getXYCoreInstanceImplIDSQL =  "SELECT PRINCIPAL_IMPL_ID FROM XY_PRINCIPAL_MANAGER_IMPLS WHERE PRINCIPAL_IMPL_CLASS_NAME = " +
                                                getDatabaseInfo().getVarcharStmtParam(XY_PRINCIPAL_MANAGER_IMPLS.PRINCIPAL_IMPL_CLASS_NAME);

        PreparedStatement l_stmt = null;
        PreparedStatement l_insertLookupStmt = null;
        PreparedStatement l_insertAliasStmt = null;
        ResultSet l_rset = null;

        // The -1 is never stored: the lookup below either sets the real ID or throws.
        int l_xyCorePrincImplID = -1;

        try {
            try {

                l_stmt = p_globalDBConn.prepareStatement(l_getXYCoreInstanceImplIDSQL);
                l_stmt.setString(1,CORE_PM_IMPL_NAME);
                l_rset = l_stmt.executeQuery();

                // Only the first matching row is used.
                if (l_rset.next()) {
                    l_xyCorePrincImplID = l_rset.getInt(1);
                } else {
                    throw new InstallModelException("CoreDocstoreSchemaInstaller:257",
                                                "Could not find an internal PrincipalManager implID corresponding to ' " + CORE_PM_IMPL_NAME + "'");
                }

                l_rset.close();
                l_rset = null;
                l_stmt.close();
                l_stmt = null;

                // Each insert is prepared once and rebound for every principal.
                l_insertLookupStmt = p_dsDBConn.prepareStatement(l_insertLookupSql);
                l_insertAliasStmt = p_dsDBConn.prepareStatement(l_insertAliasSql);

                // Internal IDs follow SYS_PRINCIPALS order starting at 1: ALL_PRINCIPALS@PUBLIC 1,
                // NOBODY@PUBLIC 2, AUTHENTICATED@PUBLIC 3, OWNER@PUBLIC 4, NO_USER@PUBLIC 5.
                // Reordering that array changes these IDs. The seed row keyed ALL_PRINCIPALS in
                // populateInstallHashtables uses 1.
                int l_internalPrincIDCounter = 1;
                for (String l_sysPrincID : SYS_PRINCIPALS) {
                    //insert record to the lookups table...
                    l_insertLookupStmt.setInt(1,l_internalPrincIDCounter);

                    p_dsDBInfo.setUTF8String(l_insertLookupStmt, 2, l_sysPrincID);
                    l_insertLookupStmt.executeUpdate();

                    //insert record to the lookups alias table...
                    l_insertAliasStmt.setInt(1,l_internalPrincIDCounter);
                    p_dsDBInfo.setUTF8String(l_insertAliasStmt, 2, l_sysPrincID);
                    // Every alias row carries the same core PrincipalManager implementation ID.
                    l_insertAliasStmt.setInt(3, l_xyCorePrincImplID);
                    l_insertAliasStmt.executeUpdate();
                    l_internalPrincIDCounter++;
                }
                l_insertLookupStmt.close();
                l_insertLookupStmt = null;
                l_insertAliasStmt.close();
                l_insertAliasStmt = null;

            }
            finally {
                // Closes the lookup query's result set and statement if the lookup step threw
                // before closing them.
                if (l_rset != null) { l_rset.close(); l_rset=null; }
                if (l_stmt != null) { l_stmt.close(); l_stmt = null; }
            }
        } //try block
        catch (SQLException l_sqe)
        {
            InstallerUtil.println(l_sqe.toString());
            throw new InstallModelException("GlobalSchemaInstaller:638", l_sqe);
        }

    }

    /**
     * Sets up the common and database-specific docstore tables, the initial rows to insert,
     * and the SQL for dropping old tables and sequences.
     */
    private void populateInstallHashtables()
    {

        // These tables are common to every database type. Together with whatever
        // getDatabaseSpecificTables returns, they are the full set of tables a new docstore gets.
        SqlTable[] l_commonTables =  { BRIDELIN_VERSION.getInstance(), BRIDELIN_DUAL.getInstance(),XYF_FILES.getInstance(), XYF_URLS.getInstance(),
                                   XYF_FILE_PROPERTIES.getInstance(), XYF_PROPERTIES.getInstance(), XYF_PROPERTY_NAMESPACES.getInstance(),
                                   XYF_FILE_INDEXED_PROPS.getInstance(), XYF_INDEXED_PROPERTIES.getInstance(),
                                   XYF_FILE_VERSIONS.getInstance(), XYF_CACHED_PRINCIPALS.getInstance(),
                                   XYF_PRINCIPAL_LOOKUPS.getInstance(), XYF_ENTRY_ACLS.getInstance(), XYF_LOCKS.getInstance(),
                                   XYF_FILE_LOCKS.getInstance(), XYF_LOGS.getInstance(), XYF_BANDWIDTH_USAGE.getInstance(),
                                   XYF_DELETE_HISTORY.getInstance(), XYF_BLOBS.getInstance(), XYF_TICKETS.getInstance(),
                                   XYF_COMMENTS.getInstance(), XYF_SIZE_OFFSET.getInstance(), XYF_SIZE_OFFSET_COMMITTED.getInstance(), XYF_SUBSCRIPTIONS.getInstance(),
                                   XYF_ACTION_LOG.getInstance(), XYF_ACTION_LOG_PARAMS.getInstance(), XYF_PRINCIPAL_LOOKUP_ALIASES.getInstance(),
                                   XYF_PARSE_QUEUE.getInstance(), XYF_INDEX_QUEUE.getInstance()
                                   };

        SqlTable[] l_databaseSpecificTables = getDatabaseSpecificTables();

        // Example: 29 common tables plus the one table of the default override give a length of
        // 30, with XYF_BLOB_STORAGE at index 29.
        SqlTable[] l_tables = new SqlTable[l_commonTables.length+l_databaseSpecificTables.length];

        System.arraycopy(l_commonTables, 0, l_tables, 0, l_commonTables.length);
        System.arraycopy(l_databaseSpecificTables, 0, l_tables, l_commonTables.length, l_databaseSpecificTables.length);

        setTables(l_tables);

        // initial rows
        HashMap<String, String> l_insertRows = getInsertRowsSql();
        // Seed rows are added to the map the parent already holds, then the map is handed back
        // through setInsertRowsSql.
        l_insertRows.put("XYF_CACHED_PRINCIPALS/ALL_PRINCIPALS",
            "INSERT INTO XYF_CACHED_PRINCIPALS (PRINCIPAL_ID, ALT_PRINCIPAL_ID, DIGEST) VALUES (1, 1, NULL)");
        l_insertRows.put("BRIDELIN_DUAL","INSERT INTO BRIDELIN_DUAL VALUES ('X')");
        // Seeds the root directory's bandwidth row: counters start at 0 and both start times take
        // CURRENT_TIMESTAMP when the row is inserted.
        l_insertRows.put("XYF_BANDWIDTH_USAGE_1", "INSERT INTO XYF_BANDWIDTH_USAGE (DIRECTORY, DIRECTORY_VIRTUAL_SERVER, " +
            "  PERIOD_START,  BYTES_THIS_PERIOD,   TOTAL_START, BYTES_TOTAL,   BANDWIDTH_QUOTA, BANDWIDTH_ID) VALUES " +
            " ('/', 0, CURRENT_TIMESTAMP, 0, CURRENT_TIMESTAMP, 0, -1, 0)");
        setInsertRowsSql(l_insertRows);

        //DROP SQL for tables and sequences left over from older schema versions
        HashMap<String, String> l_dropOld = getDropOldSql();
        // Each entry is keyed by a label and holds one DROP statement. Entries are added to the
        // parent's existing drop map, which setDropOldSql takes back at the end.
        l_dropOld.put("V2_UPGRADE_RESTART",  "DROP TABLE V2_UPGRADE_RESTART");
        l_dropOld.put("V2_XYF_BANDWIDTH_USAGE",  "DROP TABLE V2_XYF_BANDWIDTH_USAGE");
        l_dropOld.put("V2_XYF_DELETE_HISTORY",  "DROP TABLE V2_XYF_DELETE_HISTORY");
        l_dropOld.put("V2_XYF_ENTRY_ACLS", "DROP TABLE V2_XYF_ENTRY_ACLS");
        l_dropOld.put("V2_XYF_FILE_PROPERTIES", "DROP TABLE V2_XYF_FILE_PROPERTIES");
        l_dropOld.put("V2_XYF_FILE_VERSIONS",  "DROP TABLE V2_XYF_FILE_VERSIONS");
        l_dropOld.put("V2_XYF_FILES",  "DROP TABLE V2_XYF_FILES");
        l_dropOld.put("V2_XYF_FILE_LOCKS",  "DROP TABLE V2_XYF_FILE_LOCKS");
        l_dropOld.put("V2_XYF_LOCKS",  "DROP TABLE V2_XYF_LOCKS");
        l_dropOld.put("V2_XYF_LOGS",  "DROP TABLE V2_XYF_LOGS");
        l_dropOld.put("V2_XYF_NAMESPACES",  "DROP TABLE V2_XYF_NAMESPACES");
        l_dropOld.put("V2_XYF_PROPERTY_NAMESPACES", "DROP TABLE V2_XYF_PROPERTY_NAMESPACES");

        l_dropOld.put("V302_UPGRADE_RESTART", "DROP TABLE V302_UPGRADE_RESTART");
        l_dropOld.put("V302_XYF_FILES",  "DROP TABLE V302_XYF_FILES");
        l_dropOld.put("V302_XYF_FILE_PROPERTIES",  "DROP TABLE V302_XYF_FILE_PROPERTIES");
        l_dropOld.put("V302_XYF_FILE_VERISONS",  "DROP TABLE V302_XYF_FILE_VERSIONS");
        l_dropOld.put("V302_XYF_CACHED_PRINCIPALS",  "DROP TABLE V302_XYF_CACHED_PRINCIPALS");
        l_dropOld.put("V302_XYF_ENTRY_ACLS",  "DROP TABLE V302_XYF_ENTRY_ACLS");
        l_dropOld.put("V302_XYF_LOCKS",  "DROP TABLE V302_XYF_LOCKS");
        l_dropOld.put("V302_XYF_LOGS", "DROP TABLE V302_XYF_LOGS");
        l_dropOld.put("V302_XYF_DELETE_HISTORY",  "DROP TABLE V302_XYF_DELETE_HISTORY");
        // Two entries drop sequences rather than tables: PRINCIPALSEQ here and PATHIDSEQ further
        // down.
        l_dropOld.put("V302_PRINCIPAL_SEQ",  "DROP SEQUENCE PRINCIPALSEQ");
        l_dropOld.put("V302_TEMP_LOOKUPS", "DROP TABLE V302_TEMP_LOOKUPS");

        l_dropOld.put("V311_UPGRADE_RESTART",  "DROP TABLE V311_UPGRADE_RESTART");
        l_dropOld.put("V311_XYF_BLOBS",  "DROP TABLE V311_XYF_BLOBS");
        l_dropOld.put("V311_XYF_FILES",  "DROP TABLE V311_XYF_FILES");
        l_dropOld.put("V311_XYF_DELETE_HISTORY",  "DROP TABLE V311_XYF_DELETE_HISTORY");

        l_dropOld.put("V320_UPGRADE_RESTART", "DROP TABLE V320_UPGRADE_RESTART");

        l_dropOld.put("V330_UPGRADE_RESTART", "DROP TABLE V330_UPGRADE_RESTART");
        l_dropOld.put("V330_PRINCIPAL_SEQ", "DROP SEQUENCE PATHIDSEQ");
        l_dropOld.put("V403_XYF_BLOBS", "DROP TABLE V403_XYF_BLOBS");
        l_dropOld.put("V422_XYF_BLOBS", "DROP TABLE V422_XYF_BLOBS");
        l_dropOld.put("V330_XYF_BLOBS", "DROP TABLE V330_XYF_BLOBS");
        l_dropOld.put("TEMP_XYF_BLOBS", "DROP TABLE TEMP_XYF_BLOBS");

        l_dropOld.put("V330_XYF_URLS", "DROP TABLE V330_XYF_URLS");
        l_dropOld.put("V330_XYF_FILES",  "DROP TABLE V330_XYF_FILES");
        l_dropOld.put("V330_XYF_FILE_PROPERTIES",  "DROP TABLE V330_XYF_FILE_PROPERTIES");
        l_dropOld.put("V330_XYF_PROPERTY_NAMESPACES", "DROP TABLE V330_XYF_PROPERTY_NAMESPACES");

        l_dropOld.put("V400_UPGRADE_RESTART", "DROP TABLE V400_UPGRADE_RESTART");
        l_dropOld.put("V400_XYF_BANDWIDTH_USAGE", "DROP TABLE V400_XYF_BANDWIDTH_USAGE");
        l_dropOld.put("V400_XYF_CACHED_PRINCIPALS", "DROP TABLE V400_XYF_CACHED_PRINCIPALS");
        l_dropOld.put("V400_XYF_COMMENTS", "DROP TABLE V400_XYF_COMMENTS");
        l_dropOld.put("V400_XYF_DELETE_HISTORY", "DROP TABLE V400_XYF_DELETE_HISTORY");
        l_dropOld.put("V400_XYF_FILE_LOCKS", "DROP TABLE V400_XYF_FILE_LOCKS");
        l_dropOld.put("V400_XYF_FILE_PROPERTIES", "DROP TABLE V400_XYF_FILE_PROPERTIES");
        l_dropOld.put("V400_XYF_LOCKS", "DROP TABLE V400_XYF_LOCKS");
        l_dropOld.put("V400_XYF_LOGS", "DROP TABLE V400_XYF_LOGS");
        l_dropOld.put("V400_XYF_NAMESPACES", "DROP TABLE V400_XYF_NAMESPACES");
        l_dropOld.put("V400_XYF_PRINCIPAL_LOOKUPS", "DROP TABLE V400_XYF_PRINCIPAL_LOOKUPS");
        l_dropOld.put("V400_XYF_PROPERTY_NAMESPACES", "DROP TABLE V400_XYF_PROPERTY_NAMESPACES");
        l_dropOld.put("V400_XYF_SIZE_OFFSET", "DROP TABLE V400_XYF_SIZE_OFFSET");
        l_dropOld.put("V400_XYF_SUBSCRIPTIONS", "DROP TABLE V400_XYF_SUBSCRIPTIONS");
        l_dropOld.put("V400_XYF_TICKETS", "DROP TABLE V400_XYF_TICKETS");
        l_dropOld.put("V400_BRIDELIN_DUAL", "DROP TABLE V400_BRIDELIN_DUAL");
        l_dropOld.put("V400_BRIDELIN_VERSION", "DROP TABLE V400_BRIDELIN_VERSION");

        l_dropOld.put("V410_XYF_BANDWIDTH_USAGE", "DROP TABLE V410_XYF_BANDWIDTH_USAGE");
        l_dropOld.put("410_XYF_NAMESPACES", "DROP TABLE 410_XYF_NAMESPACES");
        l_dropOld.put("V410_XYF_NAMESPACES", "DROP TABLE V410_XYF_NAMESPACES");
        l_dropOld.put("V410_XYF_FILE_INDEXED_PROPS", "DROP TABLE V410_XYF_FILE_INDEXED_PROPS");
        l_dropOld.put("V410_XYF_FILE_PROPERTIES", "DROP TABLE V410_XYF_FILE_PROPERTIES");
        l_dropOld.put("V410_XYF_PROPERTY_NAMESPACES", "DROP TABLE V410_XYF_PROPERTY_NAMESPACES");
        l_dropOld.put("V410_UPGRADE_RESTART", "DROP TABLE V410_UPGRADE_RESTART");
        l_dropOld.put("V410_2_XYF_FILE_INDEXED_PROPS", "DROP TABLE V410_2_" + "_XYF_FILE_INDEXED_PROPS");

        l_dropOld.put("V420_XYF_LOGS", "DROP TABLE V420_XYF_LOGS");
        l_dropOld.put("V410_2_XYF_FILE_INDEXED_PROPS", "DROP TABLE V410_2_XYF_FILE_INDEXED_PROPS");
        l_dropOld.put("V420_UPGRADE_RESTART", "DROP TABLE V420_UPGRADE_RESTART");

        l_dropOld.put("V430_XYF_LOGS","DROP TABLE V430_XYF_LOGS");
        l_dropOld.put("V430_12_XYF_LOGS","DROP TABLE V430_12_XYF_LOGS");
        l_dropOld.put("V410_PROP_TEMP", "DROP TABLE V410_PROP_TEMP");

        l_dropOld.put("V500_XYF_PROPERTY_NAMESPACES", "DROP TABLE V500_XYF_PROPERTY_NAMESPACES");

        l_dropOld.put("XYF_FILE_PROPERTIES", "DROP TABLE XYF_FILE_PROPERTIES");
        l_dropOld.put("XYF_FILE_INDEXED_PROPS", "DROP TABLE XYF_FILE_INDEXED_PROPS");
        l_dropOld.put("XYF_TICKETS",  "DROP TABLE XYF_TICKETS");

        l_dropOld.put("V430_UPGRADE_RESTART", "DROP TABLE V430_UPGRADE_RESTART");

        l_dropOld.put("V500_UPGRADE_RESTART", "DROP TABLE V500_UPGRADE_RESTART");
        l_dropOld.put("V510_UPGRADE_RESTART", "DROP TABLE V510_UPGRADE_RESTART");
        l_dropOld.put("V600_UPGRADE_RESTART", "DROP TABLE V600_UPGRADE_RESTART");

        l_dropOld.put("V700_XYF_COMMENTS", "DROP TABLE V700_XYF_COMMENTS");
        l_dropOld.put("XYT_LOG_PRINCIPAL_UP","DROP TABLE XYT_LOG_PRINCIPAL_UP");
        l_dropOld.put("V710_BRIDELIN_VERSION", "DROP TABLE V710_BRIDELIN_VERSION");
        l_dropOld.put("V710_2_BRIDELIN_VERSION", "DROP TABLE V710_2_BRIDELIN_VERSION");

        // Only builds and stores the map; no SQL runs in this method.
        setDropOldSql(l_dropOld);

    }


    /**
    * Get the next number from the xy_file_systems sequence; it is used as the UID for the XY_FILE_SYSTEMS entry.
    *
    * @param p_dbcon Database Connection
    * @return The int value of the new number.
    * @throws InstallModelException if we couldn't get the next Docstore ID
    */
    private int getNextDocstoreID(Connection p_dbcon)
        throws InstallModelException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            try
            {
                // Incrementing before reading means the returned number is the new value. For
                // example, NEXT_VALUE 7 becomes 8, and 8 is returned.
                l_stmt = p_dbcon.prepareStatement("UPDATE XY_SEQUENCES SET " +
                                                  "NEXT_VALUE = NEXT_VALUE + 1 " +
                                                  "WHERE SEQUENCE_NAME = 'xy_file_systems' ");

                // If no xy_file_systems row exists, this updates nothing and the SELECT below
                // finds no row, which raises XY_FILE_SYSTEM_SEQUENCE_NOT_FOUND.
                l_stmt.executeUpdate();
                l_stmt.close();
                l_stmt = null;

                l_stmt = p_dbcon.prepareStatement("SELECT NEXT_VALUE FROM XY_SEQUENCES " +
                                                  "WHERE SEQUENCE_NAME = 'xy_file_systems' ");
                l_rset = l_stmt.executeQuery();

                if (l_rset.next())
                {
                    int l_nextValue = l_rset.getInt(1);
                    // Committing here makes the new value permanent at once, whether or not the
                    // rest of the install later commits or rolls back. It also commits anything
                    // else already pending on this connection.
                    p_dbcon.commit();
                    return l_nextValue;
                }
                else
                {
                    throw new InstallModelException("DocstoreInstaller:463", "XY_FILE_SYSTEM_SEQUENCE_NOT_FOUND");
                }

            }
            finally
            {
                // Runs on every path, including the early return, so the result set and statement
                // are always closed.
                if (l_rset != null)
                {
                    l_rset.close();
                }

                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_sqe)
        {
            // SQL failures are wrapped with an empty message key, and the SQLException kept as the
            // cause.
            throw new InstallModelException("DocstoreInstaller:476", "", l_sqe);
        }
    }


    /**
     * This field is not final, unlike the other principal IDs. SYS_PRINCIPALS reads it during
     * static initialization, which runs field initializers in textual order, so this line must
     * stay above that array or the array would hold null in its place.
     */
    private static String UNAUTHENTICATED_PRINCIPAL_ID =    "NOBODY@PUBLIC";

    //system principals, in the order of their internal IDs
    private static String[] SYS_PRINCIPALS =
        {ALL_PRINCIPALS_PRINCIPAL_ID, UNAUTHENTICATED_PRINCIPAL_ID, AUTHENTICATED_PRINCIPAL_ID, OWNER_PRINCIPAL_ID, NO_USER_PRINCIPAL_ID };

    static {
        // Registers this class's identifier string with ClassVersionCache once, when the class is
        // loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/install/CoreDocstoreSchemaInstaller.java#18 $");
    };

}
