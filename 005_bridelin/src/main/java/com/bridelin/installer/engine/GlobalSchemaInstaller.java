/*
 * Builds the global schema of a Bridelin storage server over JDBC, and tears it down first when a
 * forced reinstall finds it in use. The constructor fills an ordered array of table definitions
 * and a set of Hashtables. Each map links a key such as "XY_TIMEZONES/GMT" or a table name to one
 * SQL statement. install(boolean) checks whether the schema is in use, can drop everything, then
 * replays those maps in a fixed order. After that it adds seed rows whose ids come from sequence
 * rows the maps have just inserted. Subclasses add database-specific SQL by filling the remaining
 * maps, and can run work before and after the core steps through two hook methods.
 */
package com.bridelin.installer.engine;

import com.bridelin.Version;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.InstallModelImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.api.installer.AlreadyInstalledException;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.IDG_ADDRESS_BOOK_ENTRIES;
import com.bridelin.storageServer.tables.IDG_GLOBAL_GROUPS;
import com.bridelin.storageServer.tables.IDG_GROUP_MEMBERS;
import com.bridelin.storageServer.tables.IDG_SESSIONS;
import com.bridelin.storageServer.tables.IDG_USERS;
import com.bridelin.storageServer.tables.BRIDELIN_DUAL;
import com.bridelin.storageServer.tables.BRIDELIN_VERSION;
import com.bridelin.storageServer.tables.XY_ABILITIES;
import com.bridelin.storageServer.tables.XY_ABILITY_DEPENDS;
import com.bridelin.storageServer.tables.XY_ACL_CFG;
import com.bridelin.storageServer.tables.XY_ACL_TEMPLATES;
import com.bridelin.storageServer.tables.XY_ACTION_LOG;
import com.bridelin.storageServer.tables.XY_ACTION_LOG_PARAMS;
import com.bridelin.storageServer.tables.XY_CACHED_PRINCIPALS;
import com.bridelin.storageServer.tables.XY_DIR_CFG;
import com.bridelin.storageServer.tables.XY_DOCUMENT_CLASSES;
import com.bridelin.storageServer.tables.XY_DOC_CLASS_PROPERTIES;
import com.bridelin.storageServer.tables.XY_EXPIRED_ENTRIES;
import com.bridelin.storageServer.tables.XY_FILE_INDEXED_PROPS;
import com.bridelin.storageServer.tables.XY_FILE_PROPERTIES;
import com.bridelin.storageServer.tables.XY_FILE_SYSTEMS;
import com.bridelin.storageServer.tables.XY_INDEXED_PROPERTIES;
import com.bridelin.storageServer.tables.XY_LANGUAGES;
import com.bridelin.storageServer.tables.XY_LDAP_DOMAINS;
import com.bridelin.storageServer.tables.XY_LDAP_SERVERS;
import com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES;
import com.bridelin.storageServer.tables.XY_MANAGER;
import com.bridelin.storageServer.tables.XY_NAMESPACES;
import com.bridelin.storageServer.tables.XY_NETWORK_ADDRESS_ALIASES;
import com.bridelin.storageServer.tables.XY_NONCES;
import com.bridelin.storageServer.tables.XY_NOTIFICATIONS;
import com.bridelin.storageServer.tables.XY_PRINCIPAL_LOOKUPS;
import com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS;
import com.bridelin.storageServer.tables.XY_PROPERTIES;
import com.bridelin.storageServer.tables.XY_PROPERTY_DEFINITIONS;
import com.bridelin.storageServer.tables.XY_PROPERTY_NAMESPACES;
import com.bridelin.storageServer.tables.XY_PROPERTY_VALUE_CHOICES;
import com.bridelin.storageServer.tables.XY_RETENTION_SCHEDULES;
import com.bridelin.storageServer.tables.XY_ROLES;
import com.bridelin.storageServer.tables.XY_ROLE_ABILITIES;
import com.bridelin.storageServer.tables.XY_ROLE_PRINCIPALS;
import com.bridelin.storageServer.tables.XY_ROOT_DIRECTORIES;
import com.bridelin.storageServer.tables.XY_RUNNING_SERVERS;
import com.bridelin.storageServer.tables.XY_SEARCH_PARSER_FACTORIES;
import com.bridelin.storageServer.tables.XY_SEARCH_PARSER_FCT_ATTRS;
import com.bridelin.storageServer.tables.XY_SEQUENCES;
import com.bridelin.storageServer.tables.XY_SERVER_GROUPS;
import com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS;
import com.bridelin.storageServer.tables.XY_SMB_SHARES;
import com.bridelin.storageServer.tables.XY_STORAGE_LOCATIONS;
import com.bridelin.storageServer.tables.XY_TEMPLATE_ACES;
import com.bridelin.storageServer.tables.XY_TIMEZONES;
import com.bridelin.storageServer.tables.XY_USER_TEMPLATE;
import com.bridelin.storageServer.tables.XY_VIRTUAL_SERVERS;
import com.bridelin.storageServer.tables.XY_VSERVER_PARAMETERS;
import com.bridelin.workflow.tables.QRTZ_BLOB_TRIGGERS;
import com.bridelin.workflow.tables.QRTZ_CALENDARS;
import com.bridelin.workflow.tables.QRTZ_CRON_TRIGGERS;
import com.bridelin.workflow.tables.QRTZ_FIRED_TRIGGERS;
import com.bridelin.workflow.tables.QRTZ_JOB_DETAILS;
import com.bridelin.workflow.tables.QRTZ_JOB_LISTENERS;
import com.bridelin.workflow.tables.QRTZ_LOCKS;
import com.bridelin.workflow.tables.QRTZ_PAUSED_TRIGGER_GRPS;
import com.bridelin.workflow.tables.QRTZ_SCHEDULER_STATE;
import com.bridelin.workflow.tables.QRTZ_SIMPLE_TRIGGERS;
import com.bridelin.workflow.tables.QRTZ_TRIGGERS;
import com.bridelin.workflow.tables.QRTZ_TRIGGER_LISTENERS;
import com.bridelin.workflow.tables.REACTOR_ACLUPDATED;
import com.bridelin.workflow.tables.REACTOR_EVENT;
import com.bridelin.workflow.tables.REACTOR_OPERANDUPDATED;
import com.bridelin.workflow.tables.REACTOR_OPERANDVALUES;
import com.bridelin.workflow.tables.REACTOR_POLICYEXECUTED;
import com.bridelin.workflow.tables.REACTOR_PROCESSSTARTED;
import com.bridelin.workflow.tables.REACTOR_PROCESSSTOPPED;
import com.bridelin.workflow.tables.REACTOR_STATUSADDED;
import com.bridelin.workflow.tables.REACTOR_STATUSREMOVED;
import com.bridelin.workflow.tables.XWF_ACE;
import com.bridelin.workflow.tables.XWF_AUTHTOKENS;
import com.bridelin.workflow.tables.XWF_CONDITIONAL_CHANGE;
import com.bridelin.workflow.tables.XWF_HIBMEDIATIONOBJECT;
import com.bridelin.workflow.tables.XWF_OPERAND;
import com.bridelin.workflow.tables.XWF_OPERAND_ACE;
import com.bridelin.workflow.tables.XWF_OPERAND_ATTRIBUTES;
import com.bridelin.workflow.tables.XWF_OPERAND_METADATA;
import com.bridelin.workflow.tables.XWF_PERSISTENT;
import com.bridelin.workflow.tables.XWF_POLICY;
import com.bridelin.workflow.tables.XWF_POLICYLABELPATHEVENTATTR;
import com.bridelin.workflow.tables.XWF_POLICY_ACE;
import com.bridelin.workflow.tables.XWF_POLICY_ATTRIBUTES;
import com.bridelin.workflow.tables.XWF_POLICY_METADATA;
import com.bridelin.workflow.tables.XWF_POLICY_STRING_EVENT_ATTR;
import com.bridelin.workflow.tables.XWF_PROCESS;
import com.bridelin.workflow.tables.XWF_PROCESS_ACE;
import com.bridelin.workflow.tables.XWF_PROCESS_ATTRIBUTES;
import com.bridelin.workflow.tables.XWF_PROCESS_CURRENTSTATUS;
import com.bridelin.workflow.tables.XWF_PROCESS_METADATA;
import com.bridelin.workflow.tables.XWF_REACTOR_EVENT;
import com.bridelin.workflow.tables.XWF_STATUS;
import com.bridelin.workflow.tables.XWF_STATUS_ACE;
import com.bridelin.workflow.tables.XWF_STATUS_ATTRIBUTES;
import com.bridelin.workflow.tables.XWF_STATUS_METADATA;
import com.bridelin.workflow.tables.XWF_TIMERSTRINGEVENTATTR;
import com.bridelin.workflow.tables.XWF_TIMER_LAB_PATH_EVT_ATTR;
import com.bridelin.workflow.tables.XWF_TIMER_SPEC;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Keeps one GlobalSchemaInfo for its whole life and reaches the connection, table handler and
 * error-tolerance checks by casting it to DatabaseInfoImpl. An instance therefore works only when
 * it is given an info object of that type. The ten Hashtable fields and the table array are
 * protected, so subclasses can read or replace what install and dropAll run.
 */
public abstract class GlobalSchemaInstaller extends Installer {

    /**
     * A base class constructor for Bridelin StorageServer GlobalSchema Installers.
     * @param p_dbInfo global schema database info.
     * @param p_parent progress announcer that receives install messages
     */
    public GlobalSchemaInstaller(GlobalSchemaInfo p_dbInfo, ProgressAnnouncer p_parent) {
        super( p_parent );

        m_dbInfo = p_dbInfo;

        // Both setup calls here can be overridden and run inside this constructor. A subclass
        // override therefore runs before that subclass's own field initializers and constructor
        // body, and must not depend on them. registerGlobalTables runs first so that
        // m_bridelinTables is set before anything calls getBridelinTables.
        registerGlobalTables();

        // This fills m_insertBridelinRows and m_dropBridelinOld and creates every other map empty.
        // Subclasses that override it must still create all ten maps, or the getters will return
        // null to install and dropAll.
        createBridelinHashtables();
    }
  
    /**
     * Drop old objects and old property definitions.
     *
     * @param p_dbcon database connection to use
     * @exception InstallModelException thrown if an error occurred during the drop process
     */

    public void dropOld(Connection p_dbcon) throws InstallModelException {
        // Runs every statement in the old-objects map, passing the message keys
        // DROPPING_OLD_OBJECTS, DROP_OBJECT and OBJECT_NOT_EXIST to the inherited helper. dropAll
        // replays the same map under table-oriented keys with a null third key.
        executeDropHashtable("DROPPING_OLD_OBJECTS", "DROP_OBJECT", "OBJECT_NOT_EXIST", getDropBridelinOld(), p_dbcon);

        // Cleanup of old property definitions cannot fail this method, because
        // deleteOldPropertyDefintions swallows its SQLExceptions. A prefix that fails to delete
        // simply stays in place.
        deleteOldPropDef(p_dbcon);
    }
    
    /**
     * Installs a Global Schema of Bridelin StorageServer
     *
     * @param p_force if true, then the schema will be dropped and replaced, otherwise the installer will abort when
     * it sees a schema is in use
     * @exception BridelinException thrown if an error occurred during the install process
     */
    public void install(boolean p_force) throws BridelinException {
        // Taking the connection from the info object needs m_dbInfo to be a DatabaseInfoImpl.
        // Otherwise this cast throws ClassCastException before the in-use check runs.
        Connection l_connection = ((DatabaseInfoImpl) m_dbInfo).getConnection();

        // If the schema is in use and p_force is false, the method stops with
        // AlreadyInstalledException and the database is left as it was. If p_force is true,
        // everything this installer knows about is dropped on the same connection, and the install
        // then goes ahead.
        if (m_dbInfo.isSchemaInUse()) {
            if (!p_force)
                throw new AlreadyInstalledException("GlobalSchemaInstaller:48", "This database schema is already in use and the installer will not overwrite it without being forced.");
            else
                dropAll(l_connection);
        }

        // Validation comes after the optional drop, so whatever readiness check the info object
        // makes sees the database as dropAll left it, not as it was found.
        m_dbInfo.validateReadyToInstall();

        // Hands the connection to the private overload, which creates the tables and seed data and
        // ends by recording the version.
        install(l_connection);
        
    }

    private void dropAll(Connection p_conn) throws BridelinException {

        // The table handler produces the dialect-specific DROP CONSTRAINT and DROP TABLE
        // statements that the second overload runs for the registered tables.
        TableHandler l_tableHandler = ((DatabaseInfoImpl) m_dbInfo).getTableHandler();

        dropAll(p_conn, l_tableHandler);
    }

    /**
     * Drops in this order: package bodies, package headers, database-specific tables, old leftover
     * tables, reference-key constraints on every current table, and finally the current tables in
     * reverse order of registration. Each statement runs on its own: commit, execute, commit. When
     * one fails, the info object decides for that phase whether the SQLException is acceptable. An
     * acceptable failure rolls back just that statement and the loop goes on. Any other failure
     * stops the whole drop with InstallModelException.
     */
    private void dropAll(Connection p_conn, TableHandler p_handler) throws InstallModelException {
        //first, drop packageBodies, then package headers, then all tables

        Hashtable l_pkgBodies = getDropBridelinPackageBodies();

        // An empty bodies map skips both the heading message and the loop. This happens whenever a
        // subclass leaves the map as createBridelinHashtables made it.
        if (l_pkgBodies.size() > 0) {
            m_announcer.announceShowMessage("DROPPING_STORED_FUNCTIONS", null);

            // Hashtable keys do not come back in insertion order, so package bodies are dropped in
            // no set order. Nothing within one map may depend on another entry of the same map
            // having been dropped first.
            Enumeration l_e = l_pkgBodies.keys();
            String l_sql;

            while (l_e.hasMoreElements()) {
                String l_pkgName = (String) l_e.nextElement();


                // The drop is announced before it is tried, so an accepted failure still shows in
                // the progress output under this package name.
                m_announcer.announceStoredFunctionDropped(l_pkgName, null);
                try {
                    //do each statement immediately

                    p_conn.commit();
                    // The commit just before this closes out any earlier work. That way the
                    // rollback in the catch block undoes only this one statement, not earlier
                    // successful drops.
                    l_sql = (String) l_pkgBodies.get(l_pkgName);

                    InstallerUtil.logln("Executing: " + l_sql);
                    // The map value is run exactly as written, with no parameters bound. A
                    // subclass must put complete SQL text for its own dialect into the map.
                    PreparedStatement l_stmt = p_conn.prepareStatement(l_sql);
                    l_stmt.execute();
                    l_stmt.close();
                    p_conn.commit();

                } catch (SQLException l_sqe) {

                    // Package bodies use their own tolerance check. Each later phase asks the info
                    // object through a separate method, so each phase can accept a different set
                    // of errors.
                    if (!((DatabaseInfoImpl) m_dbInfo).isSQLExceptionOKDuringDropPkgBodies(l_sqe))
                        throw new InstallModelException("GlobalSchemaInstaller:105", l_sqe);
                    else {
                        try {
                            // Rolling back clears the failed statement so the connection can take
                            // the next key. If the rollback itself fails, the whole drop stops
                            // with its own error code.
                            p_conn.rollback();
                        } catch (SQLException l_se) {
                            throw new InstallModelException("GlobalSchemaInstaller:113", l_se);
                        }
                    }
                }
            }
        }

        //----------------------------------------------------------------
        Hashtable l_pkgHeaders = getDropBridelinPackageHeaders();

        // Headers are handled after all bodies, with the same commit, execute and commit pattern
        // and their own announcement and tolerance check.
        if (l_pkgHeaders.size() > 0) {
            m_announcer.announceShowMessage("DROPPING_STORED_FUNCTION_HEADERS", null);

            Enumeration l_e = l_pkgHeaders.keys();
            String l_sql;

            while (l_e.hasMoreElements()) {
                String l_pkgName = (String) l_e.nextElement();

                // Announced before the attempt, just as for package bodies, so a header whose drop
                // failed in an accepted way is still reported.
                m_announcer.announceStoredFunctionHeaderDropped(l_pkgName, null);
                try {

                    //do each statement immediately
                    p_conn.commit();
                    // The header SQL comes from the headers map under the same key that was
                    // announced.
                    l_sql = (String) l_pkgHeaders.get(l_pkgName);

                    InstallerUtil.logln("Executing: " + l_sql);
                    PreparedStatement l_stmt = p_conn.prepareStatement(l_sql);
                    l_stmt.execute();
                    l_stmt.close();
                    p_conn.commit();

                } catch (SQLException l_sqe) {

                    // Whether a failed header drop is acceptable is decided by the
                    // headers-specific check on the info object, not the bodies one.
                    if (!((DatabaseInfoImpl) m_dbInfo).isSQLExceptionOKDuringDropPkgHeaders(l_sqe))
                        throw new InstallModelException("GlobalSchemaInstaller:137", l_sqe);
                    else {
                        try {
                            // Rolls back only this statement, because of the commit just before
                            // execute, and then moves to the next header key.
                            p_conn.rollback();
                        } catch (SQLException l_se) {
                            throw new InstallModelException("GlobalSchemaInstaller:145", l_se);
                        }
                    }
                }
            }
        }
        //--------------------------------------------------------------

        Hashtable l_dbSpecificTables = getDropBridelinTables();

        // Keys here are table names. Unlike the package phases, this phase shows no heading
        // message and no announcement for each table.
        if (l_dbSpecificTables.size() > 0) {

            Enumeration l_e = l_dbSpecificTables.keys();
            String l_sql;

            while (l_e.hasMoreElements()) {
                // The order of the tables is again Hashtable order, not the order a subclass put
                // them in.
                String l_tableName = (String) l_e.nextElement();

                try {

                    //do each statement immediately
                    p_conn.commit();
                    l_sql = (String) l_dbSpecificTables.get(l_tableName);

                    InstallerUtil.logln("Executing: " + l_sql);
                    PreparedStatement l_stmt = p_conn.prepareStatement(l_sql);
                    l_stmt.execute();
                    l_stmt.close();
                    p_conn.commit();

                } catch (SQLException l_sqe) {

                    // Uses the same drop-tables tolerance check as the final loop over the
                    // registered tables.
                    if (!((DatabaseInfoImpl) m_dbInfo).isSQLExceptionOKDuringDropTables(l_sqe))
                        throw new InstallModelException("GlobalSchemaInstaller:170", l_sqe);
                    else {
                        try {
                            // A rollback failure is fatal here too, so the phases that follow
                            // never run on a connection in an unknown state.
                            p_conn.rollback();
                        } catch (SQLException l_se) {
                            throw new InstallModelException("GlobalSchemaInstaller:178", l_se);
                        }
                    }

                }

            }
        }




        //drop older tables
        executeDropHashtable("DROPPING_TABLES", "DROP_TABLE", null, getDropBridelinOld(), p_conn);


        // Only tables that exist in the current product version are included. A registered table
        // whose version leaves out the current one gets neither its constraints nor itself dropped
        // in this method.
        SqlTable[] l_tables = getBridelinTables();

        //drop all constraints on all existing current bridelin tables
        for (int i = 0; i < l_tables.length; i++) {

            // Every constraint on every current table is removed before any current table is
            // dropped. A foreign key from a table still waiting to be dropped therefore cannot
            // block dropping the table it refers to.
            ReferenceKeyConstraint[] l_constraints = l_tables[i].getReferenceKeyConstraints();

            for (int j = 0; j < l_constraints.length; j++) {


                try {

                    //do each statement immediately
                    p_conn.commit();

                    // The handler builds the statement from both the constraint and the table that
                    // owns it, so the SQL follows the database dialect.
                    String l_dropSql = p_handler.getDropConstraint(l_constraints[j], l_tables[i]);


                    InstallerUtil.logln("Executing: " + l_dropSql);
                    PreparedStatement l_stmt = p_conn.prepareStatement(l_dropSql);
                    l_stmt.execute();
                    l_stmt.close();
                    p_conn.commit();

                } catch (SQLException l_sqe) {

                    // Failed constraint drops go through their own tolerance check, separate from
                    // the one used for tables.
                    if (!((DatabaseInfoImpl) m_dbInfo).isSQLExceptionOKDuringDropConstraints(l_sqe))
                        throw new InstallModelException("GlobalSchemaInstaller:302", l_sqe);
                    else {
                        try {
                            p_conn.rollback();
                        } catch (SQLException l_se) {
                            throw new InstallModelException("GlobalSchemaInstaller:310", l_se);
                        }
                    }
                }
                    ;
            }

        }


        //drop tables from last to first
        if (l_tables.length > 0) {
            // Runs from the last index down to zero. For example, with three tables A, B and C
            // registered in that order, it drops C, then B, then A. Since BRIDELIN_VERSION is
            // registered first, it is dropped last.
            for (int i = l_tables.length - 1; i >= 0; i--) {
                String l_tableName = l_tables[i].getName();

                // Each table is announced before its DROP is tried, just as for the package
                // phases.
                m_announcer.announceTableDropped(l_tableName, null);

                try {

                    //do each statement immediately
                    p_conn.commit();

                    // The handler makes the DROP statement for this table in the dialect of the
                    // target database.
                    String l_dropSql = p_handler.getDropStatement(l_tables[i]);

                    InstallerUtil.logln("Executing: " + l_dropSql);
                    PreparedStatement l_stmt = p_conn.prepareStatement(l_dropSql);
                    l_stmt.execute();
                    l_stmt.close();
                    p_conn.commit();

                } catch (SQLException l_sqe) {

                    // Uses the same drop-tables tolerance check as the database-specific table
                    // phase above.
                    if (!((DatabaseInfoImpl) m_dbInfo).isSQLExceptionOKDuringDropTables(l_sqe))
                        throw new InstallModelException("GlobalSchemaInstaller:200", l_sqe);
                    else {
                        try {
                            p_conn.rollback();
                        } catch (SQLException l_se) {
                            throw new InstallModelException("GlobalSchemaInstaller:209", l_se);
                        }
                    }

                }
            }
        }


    }
    
    /**
     * Runs the install steps in an order the seed data relies on. Tables come first, then
     * constraints, then the rows from the row map, then the stored-function headers and bodies.
     * After those come the language, the virtual server, the property definitions, the parser
     * factories, the OEM setting, the version record and the database analysis. Property
     * definitions and parser factories read their ids from XY_SEQUENCES rows that the row map
     * inserts. The UPDATEs to parameters here assume the parameter rows from that same map are
     * already present.
     */
    private void install(Connection p_conn) throws BridelinException, InstallModelException, NoValueException {

        // The default hook does nothing. A subclass gets the same info object and connection,
        // before any table exists.
        preGlobalSchemaInstallStep(m_dbInfo, p_conn);

        TableHandler l_tableHandler = ((DatabaseInfoImpl) m_dbInfo).getTableHandler();

        // Creates the current-version tables from the registered array with the database-specific
        // handler, before the SQL-only table map runs.
        createTablesAndIndexes(getBridelinTables(), l_tableHandler, p_conn);

        //then all database-specific tables
        executeTableHashtable("CREATING_TABLES", getCreateBridelinTables(), p_conn);

        // Constraints are created only after the registered and the database-specific tables both
        // exist, so either set can refer to the other.
        executeGenericHashtable("CREATING_CONSTRAINTS", "CREATE_CONSTRAINT", getCreateBridelinConstraints(), p_conn);

        // Row inserts come after the constraints, so every seed row must already satisfy them. Row
        // order within the map is Hashtable order.
        executeRowHashtable("INSERTING_DATA", "INSERT_ROW", getInsertBridelinRows(), p_conn);

        // Function headers are created before bodies, the reverse of the order dropAll uses to
        // remove them.
        executeGenericHashtable("CREATING_FUNCTION_HEADERS", "CREATE_HEADER", getCreateBridelinPackageHeaders(), p_conn);

        executeGenericHashtable("CREATING_STORED_FUNCTIONS", "CREATE_STORED_FUNCTION", getCreateBridelinPackageBodies(), p_conn);
        
        //add new language
        String l_locale = Locale.getDefault().getLanguage();
        // The language of the default JVM locale decides this step. "en" is already inserted from
        // the row map under XY_LANGUAGES/en, so only another language needs a row. For example,
        // with language "de", getAddLang("de") inserts a 'de' row and then the default-language
        // parameter is set to 'de'.
        if (!l_locale.equals("en")) {
            // Goes through the overridable getAddLang, which by default returns the same INSERT
            // form as getLangInsertSql.
            String l_sql = getAddLang(l_locale);

            try {
                // Committing first makes the language insert and the parameter update their own
                // transactions, apart from the earlier steps.
                p_conn.commit();
                InstallerUtil.logln("Executing: " + l_sql);
                PreparedStatement l_stmt = p_conn.prepareStatement(l_sql);
                l_stmt.execute();
                l_stmt.close();
                p_conn.commit();


                //set default language to the right thing too
                l_sql = "UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = '" + l_locale + "' "
                        + "WHERE PARAMETER_NAME = 'Bridelin.StorageServer.DefaultLanguage'";

                // The update changes the Bridelin.StorageServer.DefaultLanguage row that the
                // parameter rows created. If that row is missing, the UPDATE changes nothing and
                // raises no error.
                InstallerUtil.logln("Executing: " + l_sql);
                l_stmt = p_conn.prepareStatement(l_sql);
                l_stmt.execute();
                l_stmt.close();
                p_conn.commit();


            } catch (SQLException l_sqe) {
                // A failure in either language statement stops the install. The code reuses the
                // same error code as the OEM web UI step.
                throw new InstallModelException("GlobalSchemaInstaller:1333", l_sqe);
            }
        }



        // The default virtual server name comes from the info object, and insertVirtualServer
        // always stores it with ID 1.
        insertVirtualServer(m_dbInfo.getDefaultVirtualServerName().getValue(), p_conn);

        // The row is announced only after the insert and the lock-token update have both
        // succeeded.
        m_announcer.announceRowFilledIn("XY_VIRTUAL_SERVERS", m_dbInfo.getDefaultVirtualServerName().getValue(), null);

        // These two helpers do not commit. Their work is committed by the later commit calls in
        // this method, the OEM branch or the version step, unless the connection is in auto-commit
        // mode.
        insertPredefinedPropertyDefinitions(p_conn);
        insertPredefinedParserFactories(p_conn);

        // Runs after all core seed data has been inserted, but before the OEM setting and the
        // version record.
        postGlobalSchemaInstallStep();

        // Reaching the OEM flag takes two casts: the info object must be a DatabaseInfoImpl, and
        // its parent must be an InstallModelImpl.
        if (((InstallModelImpl) ((DatabaseInfoImpl) m_dbInfo).getParent()).isOEMInstall()) {
            //OEM installs have the web UI disabled
            PreparedStatement l_stmt;
            try {
                // This commit also makes permanent the virtual server, property definition and
                // parser factory rows inserted above, before the WebUI parameter is set to
                // 'FALSE'.
                p_conn.commit();
                l_stmt = p_conn.prepareStatement("UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = 'FALSE' "
                        + "WHERE GROUP_NAME = 'default' "
                        + "AND PARAMETER_NAME = 'Bridelin.WebUI.WebUIEnabled'");
                l_stmt.execute();
                l_stmt.close();
                p_conn.commit();
            } catch (SQLException l_sqe) {
                throw new InstallModelException("GlobalSchemaInstaller:1333", l_sqe);
            }
        }


        try {
            m_announcer.announceShowMessage("UPDATING_VERSION_INFO", null);

            // Records the three version parts reported by Version for this build, and the commit
            // makes the version record permanent together with any earlier uncommitted work.
            setCurrentVersion(com.bridelin.Version.getV1(), com.bridelin.Version.getV2(), com.bridelin.Version.getV3(), p_conn);
            p_conn.commit();
        } catch (SQLException l_sqe) {
            throw new InstallModelException("GlobalSchemaInstaller:257", l_sqe);
        }

            m_announcer.announceShowMessage("ANALYZING_DB", null);
            // Analysis is the last step and runs after the version commit. Its exceptions pass
            // straight through to the caller.
            m_dbInfo.analyzeDatabase();
            m_announcer.announceShowMessage("ANALYSIS_COMPLETE", null);


    }

    /**
     * Returns the live map, not a copy. A caller that adds to it changes what install runs next.
     */
    public Hashtable getCreateBridelinTables() {
        return m_createBridelinTables;

    }

    /**
     * Returns the live index map, which createBridelinHashtables creates empty and subclasses may
     * fill.
     */
    public Hashtable getCreateBridelinIndexes() {
        return m_createBridelinIndexes;

    }


    /**
     * Allows subclasses to do work before the core GlobalSchema Installer engine performs it's part of the installation
     *
     * @param p_dbInfo database information about the global schema you are about to install.
     * @param p_filesDBCon database connection to the files database for use, if any changes are needed
     * @exception InstallModelException thrown if an error occurs during the pre-install step
     */
    public void preGlobalSchemaInstallStep(GlobalSchemaInfo p_dbInfo, Connection p_filesDBCon) throws InstallModelException, NoValueException {}

    /**
     * Allows subclasses to do work after the core GlobalSchema Installer engine performs it's part of the installation
     *
     * @exception InstallModelException thrown if an error occurs during the post-install step
     */
    public void postGlobalSchemaInstallStep() throws InstallModelException {}

    /**
     * Returns the live seed-row map. Its keys look like "TABLE/name" and its values are complete
     * INSERT statements, so adding an entry with an existing key replaces that statement.
     */
    public Hashtable getInsertBridelinRows() {
        return m_insertBridelinRows;

    }

    public SqlTable[] getBridelinTables() {
        // Filters for the version this build reports about itself. install and dropAll both use
        // this overload.
        return getBridelinTables(com.bridelin.Version.getV1(), com.bridelin.Version.getV2(), com.bridelin.Version.getV3());
    }

    /**
     * Keeps only the registered tables whose version says they exist in v1.v2.v3, in registration
     * order, and returns a new array. For example, if 100 tables are registered and 2 do not exist
     * in the version asked for, 98 come back in their original order.
     */
    public SqlTable[] getBridelinTables(int v1, int v2, int v3) {
        // strip out tables that don't exist in the version specified
        SqlTable l_table = null;
        List l_tableList = Arrays.asList(m_bridelinTables);
        Vector l_versionTables = new Vector();
        for (ListIterator l_itr = l_tableList.listIterator(); l_itr.hasNext(); ) {
            l_table = (com.bridelin.common.dbAbstract.SqlTable) l_itr.next();
            // The test belongs to each table's own version object. This method only collects the
            // tables that pass it.
            if (l_table.getVersion().existsInVersion(v1, v2, v3)) {
                l_versionTables.add(l_table);
            }
        }

        // Passing an array of exactly the right size makes toArray fill and return that same
        // array.
        SqlTable[] l_return = new SqlTable[l_versionTables.size()];
        l_return = (com.bridelin.common.dbAbstract.SqlTable[]) l_versionTables.toArray(l_return);
        return l_return;
    }


    /**
     * Replaces any XY_FILE_SYSTEMS row with the given name with a new document-store row. It then
     * points the NewUserDocumentStore parameter at that row, but only while the parameter still
     * holds its placeholder. Nothing is committed here, so the caller owns the transaction. Any
     * SQLException is printed and rethrown with the message key CANNOT_INSERT_DOC_SCHEMA_ROW.
     */
    public void insertFileSystem(String p_filesInternalName, String p_filesDisplayName, String p_filesUsername, String p_filesPassword, String p_filesDriverClassName, String p_filesConnectionURL, String p_filesDBType, Connection p_dbcon) throws InstallModelException {
        PreparedStatement l_stmt = null;

        try {
            try {
                // delete any existing row first
                String l_sql = "DELETE FROM XY_FILE_SYSTEMS WHERE NAME = ?";

                InstallerUtil.logln("Executing: " + l_sql);
                l_stmt = p_dbcon.prepareStatement(l_sql);
                // Deleting by NAME first lets the method run again for the same name. It ends with
                // exactly one row for that name, built from this call's values.
                l_stmt.setString(1, p_filesInternalName);
                l_stmt.execute();
                l_stmt.close();
                // Setting the field to null after each close tells the finally block there is
                // nothing left open, so no statement is closed twice.
                l_stmt = null;


                // Most columns get fixed literals: FILE_SYSTEM_TYPE 'DOCUMENT_STORE',
                // CONNECTION_EXPIRATION_MINUTES 60, MIN_CONNECTIONS 2, CONNECTION_DEAD_SECONDS
                // 36000, STORAGE_LOCATION 0, TEMPORARY_STORAGE_LOCATION -1, and zero for both day
                // counts. MAX_CONNECTIONS is the only constant that is bound, as 10 at parameter
                // 8.
                l_sql = "INSERT INTO XY_FILE_SYSTEMS (NAME, FILE_SYSTEM_TYPE, DB_USERNAME, DB_PASSWORD, DATABASE_TYPE, JDBC_DRIVER_CLASS_NAME, JDBC_CONNECTION_URL, DISPLAY_NAME, " +
                        "CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, MIN_CONNECTIONS, CONNECTION_DEAD_SECONDS, STORAGE_LOCATION, TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS) VALUES (?, 'DOCUMENT_STORE', ?, ?, ?, ?, ?, ?, 60, ?, 2, 36000, 0, -1, 0, 0)";

                InstallerUtil.logln("Executing: " + l_sql);
                l_stmt = p_dbcon.prepareStatement(l_sql);
                // The parameter order follows the column list, not the method's arguments: 1 name,
                // 2 username, 3 password, 4 database type, 5 driver class, 6 connection URL, 7
                // display name.
                l_stmt.setString(1, p_filesInternalName);
                l_stmt.setString(2, p_filesUsername);
                l_stmt.setString(3, p_filesPassword);
                l_stmt.setString(4, p_filesDBType);
                l_stmt.setString(5, p_filesDriverClassName);
                l_stmt.setString(6, p_filesConnectionURL);
                l_stmt.setString(7, p_filesDisplayName);
                l_stmt.setInt(8, 10);
                l_stmt.execute();
                l_stmt.close();
                l_stmt = null;


                // also, update the new user doc store row
                l_sql = "UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = ? WHERE PARAMETER_NAME = 'Bridelin.Security.NewUserDocumentStore' AND GROUP_NAME = 'default' AND PARAMETER_VALUE = 'ChangeThisValue' ";

                InstallerUtil.logln("Executing: " + l_sql);

                // The WHERE condition on 'ChangeThisValue' means the update only replaces the
                // placeholder default. A parameter that already holds a real value is left alone,
                // and the update then changes no rows.
                l_stmt = p_dbcon.prepareStatement(l_sql);
                l_stmt.setString(1, p_filesInternalName);
                l_stmt.execute();
                l_stmt.close();
                l_stmt = null;


            } finally {
                // Only a statement left open by an exception is closed here. The normal path has
                // already closed each statement and set the field to null.
                if (l_stmt != null)
                    l_stmt.close();
            }
        } catch (SQLException l_sqe) {
            // The error text is printed before being wrapped, so it shows on the installer output
            // even if the caller handles the exception.
            InstallerUtil.println(l_sqe.toString());
            throw new InstallModelException("GlobalSchemaInstaller:377", "CANNOT_INSERT_DOC_SCHEMA_ROW", l_sqe);
        }
    }

    /**
     * Inserts the virtual server with the fixed ID 1 and sets the internal lock token from its
     * name, without committing. install calls it once, after the parameter rows exist.
     */
    public void insertVirtualServer(String p_virtualServer, Connection p_dbcon) throws InstallModelException {
        PreparedStatement l_stmt = null;

        try {
            try {
                String l_sql = "INSERT INTO XY_VIRTUAL_SERVERS (NAME, ID) VALUES (?, 1)";

                InstallerUtil.logln("Executing: " + l_sql);
                l_stmt = p_dbcon.prepareStatement(l_sql);
                l_stmt.setString(1, p_virtualServer);
                l_stmt.execute();
                l_stmt.close();
                l_stmt = null;


                //also update StorageServer Lock Token
                l_sql = "UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = ? WHERE PARAMETER_NAME = 'Bridelin.Internal.LockToken' AND GROUP_NAME = 'default' AND PARAMETER_VALUE = 'ChangeThisValue' ";

                InstallerUtil.logln("Executing: " + l_sql);

                // As with the document store parameter, only the 'ChangeThisValue' placeholder is
                // replaced. A token that is already set stays unchanged.
                l_stmt = p_dbcon.prepareStatement(l_sql);
                // The token is the lowercased server name plus "-LockToken". For example, "Main"
                // becomes "main-LockToken". toLowerCase uses the default locale.
                l_stmt.setString(1, p_virtualServer.toLowerCase() + "-LockToken");
                l_stmt.execute();
                l_stmt.close();
                l_stmt = null;

            } finally {
                if (l_stmt != null)
                    l_stmt.close();
            }
        } catch (SQLException l_sqe) {
            // Both the insert and the token update fail under this one error code. Nothing is
            // rolled back here.
            throw new InstallModelException("GlobalSchemaInstaller:906", l_sqe);
        }
    }

    /**
     * Inserts twenty property definitions in a fixed order, and each one takes the next value of
     * the xy_property_definitions sequence. On a fresh install, where that sequence starts at
     * 1000, "Bookmarks" gets ID 1000 and "anonymous-comment-flag" gets 1019, leaving the sequence
     * at 1020. The first SQLException stops the rest, and the rows already inserted are not rolled
     * back here.
     */
    public void insertPredefinedPropertyDefinitions(Connection p_dbconn) throws InstallModelException {

        try {
            insertNewPropertyDefinition(-1, "Bookmarks", 2, p_dbconn);
            insertNewPropertyDefinition(-1, "ReportPropertyName", 2, p_dbconn);
            insertNewPropertyDefinition(-1, "ReportPropertyValue", 2, p_dbconn);
            insertNewPropertyDefinition(-1, "ReportPropertyType", 2, p_dbconn);
            insertNewPropertyDefinition(-4, "FileInfoExpansion", 2, p_dbconn);
            insertNewPropertyDefinition(-4, "DirectoryInfoExpansion", 2, p_dbconn);
            insertNewPropertyDefinition(-4, "Sort", 1, p_dbconn);
            insertNewPropertyDefinition(-4, "SortPropertyName", 1, p_dbconn);
            insertNewPropertyDefinition(-4, "SortPropertyNamespace", 1, p_dbconn);
            insertNewPropertyDefinition(-4, "SortOrder", 1, p_dbconn);
            insertNewPropertyDefinition(-4, "SortOnOtherProperty", 1, p_dbconn);
            insertNewPropertyDefinition(-4, "NavigationExpansion", 2, p_dbconn);
            insertNewPropertyDefinition(-4, "SavedSearches", 2, p_dbconn);
            insertNewPropertyDefinition(-4, "LastSearch", 1, p_dbconn);
            insertNewPropertyDefinition(-4, "RecordsEmailServer", 1, p_dbconn);
            insertNewPropertyDefinition(-4, "RecordsEmailPassword", 1, p_dbconn);
            insertNewPropertyDefinition(-4, "RecordsEmailFolder", 1, p_dbconn);
            insertNewPropertyDefinition(-4, "RecordsEmailDelete", 1, p_dbconn);
            insertNewPropertyDefinition(-4, "UserSelectedColumns", 1, p_dbconn);
            insertNewPropertyDefinition(-1, "anonymous-comment-flag", 7, p_dbconn);
        } catch (SQLException l_sqe) {
            InstallerUtil.println(l_sqe.toString());
            throw new InstallModelException("GlobalSchemaInstaller:620", "CANNOT_INSERT_PROPERTY_DEFINITIONS", l_sqe);
        }
    }

    /**
     * Reserves two parser-factory ids in one step. It reads NEXT_VALUE n, writes n+2 back, then
     * inserts the HTML factory as n and the text factory as n+1. On a fresh install, where the
     * sequence starts at 1000, that gives ids 1000 and 1001 and leaves NEXT_VALUE at 1002. Nothing
     * is committed here.
     */
    public void insertPredefinedParserFactories(Connection p_dbconn) throws InstallModelException {

        PreparedStatement l_stmt_sequence = null;
        PreparedStatement l_stmt2 = null;
        PreparedStatement l_stmt = null;
        ResultSet l_rset2 = null;
        try {
            try {
                //populating parser factories
                String l_sequence =
                "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = ? ";
                l_stmt2 = p_dbconn.prepareStatement(l_sequence);
                l_stmt2.setString(1, "xy_search_parser_factories");
                l_rset2 = l_stmt2.executeQuery();
                l_rset2.next();
                // The id read here is the first of the two reserved ids. The sequence row comes
                // from the xy_search_parser_factories entry of the row map.
                int l_parser_factory_id = l_rset2.getInt(1);
                l_rset2.close();
                l_stmt2.close();
                l_rset2 = null;
                l_stmt2 = null;

                //Adds 2 because we are adding 2 items to the table.
                String l_sql_update_sequence = "UPDATE XY_SEQUENCES SET NEXT_VALUE =? WHERE SEQUENCE_NAME = ? ";

                l_stmt_sequence = p_dbconn.prepareStatement(l_sql_update_sequence);
                // The sequence is moved forward before either insert, by the number of rows
                // inserted below. Adding a third factory would need +3 here and a third
                // bind-and-execute.
                l_stmt_sequence.setInt(1, l_parser_factory_id + 2);
                l_stmt_sequence.setString(2, "xy_search_parser_factories");
                l_stmt_sequence.execute();
                l_stmt_sequence.close();
                l_stmt_sequence = null;

                String l_sql_insert =
                "INSERT INTO XY_SEARCH_PARSER_FACTORIES  (PARSER_FACTORY_ID, PARSER_FACTORY_NAME, PARSER_FACTORY_CLASS, FILE_EXTENSIONS, MIME_TYPES) values (?,?, ?, ?, ?) ";
                // One prepared statement serves both rows: its parameters are bound again and it
                // is executed a second time.
                l_stmt = p_dbconn.prepareStatement(l_sql_insert);

                l_stmt.setInt(1, l_parser_factory_id);
                l_stmt.setString(2, "HTML Parser Factory");
                l_stmt.setString(3, "com.bridelin.storageServer.search.content.parsers.HTMLContentParserFactory");
                l_stmt.setString(4, "htm,html");
                l_stmt.setString(5, "text/html");
                l_stmt.execute();

                l_parser_factory_id++;
                l_stmt.setInt(1, l_parser_factory_id);
                l_stmt.setString(2, "Text Parser Factory");
                l_stmt.setString(3, "com.bridelin.storageServer.search.content.parsers.TextContentParserFactory");
                l_stmt.setString(4, "txt,text,asc");
                l_stmt.setString(5, "text/plain");
                l_stmt.execute();

                l_parser_factory_id++;

                l_stmt.close();
                l_stmt = null;


            } finally {
                // Closes whatever is still open after an exception. Errors from these closes are
                // ignored so they cannot hide the SQLException that caused the failure.
                if (l_rset2 != null) {
                    try {
                        l_rset2.close();
                    } catch (SQLException l_sqe) {
                        /*eat this exception*/
                    }
                }
                if (l_stmt2 != null) {
                    try {
                        l_stmt2.close();
                    } catch (SQLException l_sqe) {
                        /*eat this exception*/
                    }
                }
                if (l_stmt != null) {
                    try {
                        l_stmt.close();
                    } catch (SQLException l_sqe) {
                        /*eat this exception*/
                    }
                }
                if (l_stmt_sequence != null) {
                    try {
                        l_stmt_sequence.close();
                    } catch (SQLException l_sqe) {
                        /*eat this exception*/
                    }
                }
            }
        } catch (SQLException l_sqe) {
            // Printed, then rethrown with the message key CANNOT_INSERT_PARSER_FACTORIES.
            InstallerUtil.println(l_sqe.toString());
            throw new InstallModelException("GlobalSchemaInstaller:638", "CANNOT_INSERT_PARSER_FACTORIES", l_sqe);
        }
    }

    /**
     * The key must be the truncated table name, as used for the entries put into m_dropBridelinOld.
     */
    public boolean isTableInDropOldList(String l_truncatedTableName) {

        // An exact Hashtable key lookup, so the name must match the stored key character for
        // character. For example, "V500_XY_DIR_CFG" gives true and "v500_xy_dir_cfg" gives false.
        return getDropBridelinOld().get(l_truncatedTableName) != null;
    }


    /**
     * Database-specific DROP statements keyed by table name. The map stays empty unless a subclass
     * fills it, and then dropAll skips that phase.
     */
    protected Hashtable getDropBridelinTables() {
        return m_dropBridelinTables;
    }

    /**
     * Constraint SQL run by install after every table exists. Like the other SQL-only maps, it is
     * empty in this class.
     */
    protected Hashtable getCreateBridelinConstraints() {
        return m_createBridelinConstraints;

    }

    /**
     * An empty map here makes dropAll skip the header phase and its heading message.
     */
    protected Hashtable getDropBridelinPackageHeaders() {
        return m_dropBridelinPackageHeaders;
    }

    /**
     * An empty map here makes dropAll skip the body phase and its heading message.
     */
    protected Hashtable getDropBridelinPackageBodies() {
        return m_dropBridelinPackageBodies;
    }

    /**
     * Header SQL that install runs before the bodies.
     */
    protected Hashtable getCreateBridelinPackageHeaders() {
        return m_createBridelinPackageHeaders;
    }

    protected Hashtable getCreateBridelinPackageBodies() {
        return m_createBridelinPackageBodies;
    }

    /**
     * One map serves three callers: dropOld runs it, dropAll runs it again as old tables, and
     * isTableInDropOldList looks up its keys.
     */
    protected Hashtable getDropBridelinOld() {
        return m_dropBridelinOld;
    }

    /**
     * The OEM hook for the non-English language row. By default it gives the same INSERT that the
     * row map uses for "en".
     */
    protected String getAddLang(String l_locale) {
        //allow the OEM to overwrite this
        return getLangInsertSql(l_locale);
    }

    /**
     * Fills the seed-row map with these entries, in this order: the 'default' server group, the
     * server-group parameters, the time zones, the English language, the sequences, the dual row,
     * the scheduler lock rows and the fixed abilities. It then fills the old-object drop map. Keys
     * are "TABLE/name", so putting an existing key again replaces the earlier statement rather
     * than adding a second row.
     */
    protected void createBridelinHashtables() {

        m_createBridelinConstraints = new Hashtable();
        m_dropBridelinTables = new Hashtable();
        m_createBridelinTables = new Hashtable();
        m_createBridelinIndexes = new Hashtable();
        m_dropBridelinPackageHeaders = new Hashtable();
        m_dropBridelinPackageBodies = new Hashtable();
        m_createBridelinPackageHeaders = new Hashtable();
        m_createBridelinPackageBodies = new Hashtable();

        m_insertBridelinRows = new Hashtable();
        m_dropBridelinOld = new Hashtable();

        // Every parameter row inserted below refers to GROUP_NAME 'default', which this row
        // creates.
        m_insertBridelinRows.put("XY_SERVER_GROUPS/default", "INSERT INTO XY_SERVER_GROUPS (GROUP_NAME) VALUES ('default')");


        // Adds one parameter row for each index from 0 to 162 of ParameterData, using its name and
        // default value. Because the key is the parameter name, two indexes with the same name
        // would leave only the later default.
        for (int i = 0; i < 163; i++)

            addParameter(ParameterData.getParameterName(i), ParameterData.getDefaultValue(i));


        // Every time zone here uses the built-in short form. GMT is recorded with Java version
        // "1.1", and the others with "1.2.2".
        addTimezone("GMT", "1.1");

        addTimezone("Pacific/Niue", "1.2.2");


        addTimezone("Pacific/Apia", "1.2.2");


        addTimezone("Pacific/Pago_Pago", "1.2.2");


        addTimezone("Pacific/Tahiti", "1.2.2");


        addTimezone("Pacific/Fakaofo", "1.2.2");


        addTimezone("Pacific/Honolulu", "1.2.2");


        addTimezone("America/Adak", "1.2.2");


        addTimezone("Pacific/Rarotonga", "1.2.2");


        addTimezone("Pacific/Marquesas", "1.2.2");


        addTimezone("Pacific/Gambier", "1.2.2");


        addTimezone("America/Anchorage", "1.2.2");


        addTimezone("Pacific/Pitcairn", "1.2.2");


        addTimezone("America/Vancouver", "1.2.2");


        addTimezone("America/Tijuana", "1.2.2");


        addTimezone("America/Los_Angeles", "1.2.2");


        addTimezone("America/Dawson_Creek", "1.2.2");


        addTimezone("America/Phoenix", "1.2.2");


        addTimezone("America/Edmonton", "1.2.2");


        addTimezone("America/Mazatlan", "1.2.2");


        addTimezone("America/Denver", "1.2.2");


        addTimezone("America/Belize", "1.2.2");


        addTimezone("America/Regina", "1.2.2");


        addTimezone("Pacific/Galapagos", "1.2.2");


        addTimezone("America/Guatemala", "1.2.2");


        addTimezone("America/Tegucigalpa", "1.2.2");


        addTimezone("America/El_Salvador", "1.2.2");


        addTimezone("America/Costa_Rica", "1.2.2");


        addTimezone("America/Winnipeg", "1.2.2");


        addTimezone("Pacific/Easter", "1.2.2");


        addTimezone("America/Mexico_City", "1.2.2");


        addTimezone("America/Chicago", "1.2.2");


        addTimezone("America/Porto_Acre", "1.2.2");


        addTimezone("America/Bogota", "1.2.2");


        addTimezone("America/Guayaquil", "1.2.2");


        addTimezone("America/Jamaica", "1.2.2");


        addTimezone("America/Cayman", "1.2.2");


        addTimezone("America/Managua", "1.2.2");


        addTimezone("America/Panama", "1.2.2");


        addTimezone("America/Lima", "1.2.2");


        addTimezone("America/Indianapolis", "1.2.2");


        addTimezone("America/Nassau", "1.2.2");


        addTimezone("America/Montreal", "1.2.2");


        addTimezone("America/Havana", "1.2.2");


        addTimezone("America/Port-au-Prince", "1.2.2");


        addTimezone("America/Grand_Turk", "1.2.2");


        addTimezone("America/New_York", "1.2.2");


        addTimezone("America/Antigua", "1.2.2");


        addTimezone("America/Anguilla", "1.2.2");


        addTimezone("America/Curacao", "1.2.2");


        addTimezone("America/Aruba", "1.2.2");


        addTimezone("America/Barbados", "1.2.2");


        addTimezone("America/La_Paz", "1.2.2");


        addTimezone("America/Manaus", "1.2.2");


        addTimezone("America/Dominica", "1.2.2");


        addTimezone("America/Santo_Domingo", "1.2.2");


        addTimezone("America/Grenada", "1.2.2");


        addTimezone("America/Guadeloupe", "1.2.2");


        addTimezone("America/Guyana", "1.2.2");


        addTimezone("America/St_Kitts", "1.2.2");


        addTimezone("America/St_Lucia", "1.2.2");


        addTimezone("America/Martinique", "1.2.2");


        addTimezone("America/Montserrat", "1.2.2");


        addTimezone("America/Puerto_Rico", "1.2.2");


        addTimezone("America/Port_of_Spain", "1.2.2");


        addTimezone("America/St_Vincent", "1.2.2");


        addTimezone("America/Tortola", "1.2.2");


        addTimezone("America/St_Thomas", "1.2.2");


        addTimezone("America/Caracas", "1.2.2");


        addTimezone("Antarctica/Palmer", "1.2.2");


        addTimezone("Atlantic/Bermuda", "1.2.2");


        addTimezone("America/Cuiaba", "1.2.2");


        addTimezone("America/Halifax", "1.2.2");


        addTimezone("Atlantic/Stanley", "1.2.2");


        addTimezone("America/Thule", "1.2.2");


        addTimezone("America/Asuncion", "1.2.2");


        addTimezone("America/Santiago", "1.2.2");


        addTimezone("America/St_Johns", "1.2.2");


        addTimezone("America/Fortaleza", "1.2.2");


        addTimezone("America/Cayenne", "1.2.2");


        addTimezone("America/Paramaribo", "1.2.2");


        addTimezone("America/Montevideo", "1.2.2");


        addTimezone("America/Buenos_Aires", "1.2.2");


        addTimezone("America/Godthab", "1.2.2");


        addTimezone("America/Miquelon", "1.2.2");


        addTimezone("America/Sao_Paulo", "1.2.2");


        addTimezone("America/Noronha", "1.2.2");


        addTimezone("Atlantic/South_Georgia", "1.2.2");


        addTimezone("Atlantic/Jan_Mayen", "1.2.2");


        addTimezone("Atlantic/Cape_Verde", "1.2.2");


        addTimezone("America/Scoresbysund", "1.2.2");


        addTimezone("Atlantic/Azores", "1.2.2");


        addTimezone("Africa/Ouagadougou", "1.2.2");


        addTimezone("Africa/Abidjan", "1.2.2");


        addTimezone("Africa/Accra", "1.2.2");


        addTimezone("Africa/Banjul", "1.2.2");


        addTimezone("Africa/Conakry", "1.2.2");


        addTimezone("Africa/Bissau", "1.2.2");


        addTimezone("Atlantic/Reykjavik", "1.2.2");


        addTimezone("Africa/Monrovia", "1.2.2");


        addTimezone("Africa/Casablanca", "1.2.2");


        addTimezone("Africa/Timbuktu", "1.2.2");


        addTimezone("Africa/Nouakchott", "1.2.2");


        addTimezone("Atlantic/St_Helena", "1.2.2");


        addTimezone("Africa/Freetown", "1.2.2");


        addTimezone("Africa/Dakar", "1.2.2");


        addTimezone("Africa/Sao_Tome", "1.2.2");


        addTimezone("Africa/Lome", "1.2.2");


        addTimezone("Atlantic/Faeroe", "1.2.2");


        addTimezone("Atlantic/Canary", "1.2.2");


        addTimezone("Europe/Dublin", "1.2.2");


        addTimezone("Europe/Lisbon", "1.2.2");


        addTimezone("Europe/London", "1.2.2");


        addTimezone("Africa/Luanda", "1.2.2");


        addTimezone("Africa/Porto-Novo", "1.2.2");


        addTimezone("Africa/Bangui", "1.2.2");


        addTimezone("Africa/Kinshasa", "1.2.2");


        addTimezone("Africa/Douala", "1.2.2");


        addTimezone("Africa/Libreville", "1.2.2");


        addTimezone("Africa/Malabo", "1.2.2");


        addTimezone("Africa/Niamey", "1.2.2");


        addTimezone("Africa/Lagos", "1.2.2");


        addTimezone("Africa/Ndjamena", "1.2.2");


        addTimezone("Africa/Tunis", "1.2.2");


        addTimezone("Africa/Algiers", "1.2.2");


        addTimezone("Europe/Andorra", "1.2.2");


        addTimezone("Europe/Tirane", "1.2.2");


        addTimezone("Europe/Vienna", "1.2.2");


        addTimezone("Europe/Brussels", "1.2.2");


        addTimezone("Europe/Zurich", "1.2.2");


        addTimezone("Europe/Prague", "1.2.2");


        addTimezone("Europe/Berlin", "1.2.2");


        addTimezone("Europe/Copenhagen", "1.2.2");


        addTimezone("Europe/Madrid", "1.2.2");


        addTimezone("Europe/Gibraltar", "1.2.2");


        addTimezone("Europe/Budapest", "1.2.2");


        addTimezone("Europe/Rome", "1.2.2");


        addTimezone("Europe/Vaduz", "1.2.2");


        addTimezone("Europe/Luxembourg", "1.2.2");


        addTimezone("Africa/Tripoli", "1.2.2");


        addTimezone("Europe/Monaco", "1.2.2");


        addTimezone("Europe/Malta", "1.2.2");


        addTimezone("Africa/Windhoek", "1.2.2");


        addTimezone("Europe/Amsterdam", "1.2.2");


        addTimezone("Europe/Oslo", "1.2.2");


        addTimezone("Europe/Warsaw", "1.2.2");


        addTimezone("Europe/Stockholm", "1.2.2");


        addTimezone("Europe/Belgrade", "1.2.2");


        addTimezone("Europe/Paris", "1.2.2");


        addTimezone("Africa/Bujumbura", "1.2.2");


        addTimezone("Africa/Gaborone", "1.2.2");


        addTimezone("Africa/Lubumbashi", "1.2.2");


        addTimezone("Africa/Maseru", "1.2.2");


        addTimezone("Africa/Blantyre", "1.2.2");


        addTimezone("Africa/Maputo", "1.2.2");


        addTimezone("Africa/Kigali", "1.2.2");


        addTimezone("Africa/Khartoum", "1.2.2");


        addTimezone("Africa/Mbabane", "1.2.2");


        addTimezone("Africa/Lusaka", "1.2.2");


        addTimezone("Africa/Harare", "1.2.2");


        addTimezone("Africa/Johannesburg", "1.2.2");


        addTimezone("Europe/Sofia", "1.2.2");


        addTimezone("Europe/Minsk", "1.2.2");


        addTimezone("Asia/Nicosia", "1.2.2");


        addTimezone("Europe/Tallinn", "1.2.2");


        addTimezone("Africa/Cairo", "1.2.2");


        addTimezone("Europe/Helsinki", "1.2.2");


        addTimezone("Europe/Athens", "1.2.2");


        addTimezone("Asia/Jerusalem", "1.2.2");


        addTimezone("Asia/Amman", "1.2.2");


        addTimezone("Asia/Beirut", "1.2.2");


        addTimezone("Europe/Vilnius", "1.2.2");


        addTimezone("Europe/Riga", "1.2.2");


        addTimezone("Europe/Chisinau", "1.2.2");


        addTimezone("Europe/Bucharest", "1.2.2");


        addTimezone("Europe/Kaliningrad", "1.2.2");


        addTimezone("Asia/Damascus", "1.2.2");


        addTimezone("Europe/Kiev", "1.2.2");


        addTimezone("Europe/Istanbul", "1.2.2");


        addTimezone("Asia/Bahrain", "1.2.2");


        addTimezone("Africa/Djibouti", "1.2.2");


        addTimezone("Africa/Asmera", "1.2.2");


        addTimezone("Africa/Addis_Ababa", "1.2.2");


        addTimezone("Africa/Nairobi", "1.2.2");


        addTimezone("Indian/Comoro", "1.2.2");


        addTimezone("Asia/Kuwait", "1.2.2");


        addTimezone("Indian/Antananarivo", "1.2.2");


        addTimezone("Asia/Qatar", "1.2.2");


        addTimezone("Africa/Mogadishu", "1.2.2");


        addTimezone("Africa/Dar_es_Salaam", "1.2.2");


        addTimezone("Africa/Kampala", "1.2.2");


        addTimezone("Asia/Aden", "1.2.2");


        addTimezone("Indian/Mayotte", "1.2.2");


        addTimezone("Asia/Riyadh", "1.2.2");


        addTimezone("Asia/Baghdad", "1.2.2");


        addTimezone("Europe/Simferopol", "1.2.2");


        addTimezone("Europe/Moscow", "1.2.2");


        addTimezone("Asia/Tehran", "1.2.2");


        addTimezone("Asia/Dubai", "1.2.2");


        addTimezone("Indian/Mauritius", "1.2.2");


        addTimezone("Asia/Muscat", "1.2.2");


        addTimezone("Indian/Reunion", "1.2.2");


        addTimezone("Indian/Mahe", "1.2.2");


        addTimezone("Asia/Yerevan", "1.2.2");


        addTimezone("Asia/Baku", "1.2.2");


        addTimezone("Asia/Aqtau", "1.2.2");


        addTimezone("Europe/Samara", "1.2.2");


        addTimezone("Asia/Kabul", "1.2.2");


        addTimezone("Indian/Kerguelen", "1.2.2");


        addTimezone("Asia/Tbilisi", "1.2.2");


        addTimezone("Indian/Chagos", "1.2.2");


        addTimezone("Indian/Maldives", "1.2.2");


        addTimezone("Asia/Dushanbe", "1.2.2");


        addTimezone("Asia/Ashkhabad", "1.2.2");


        addTimezone("Asia/Tashkent", "1.2.2");


        addTimezone("Asia/Karachi", "1.2.2");


        addTimezone("Asia/Bishkek", "1.2.2");


        addTimezone("Asia/Aqtobe", "1.2.2");


        addTimezone("Asia/Yekaterinburg", "1.2.2");


        addTimezone("Asia/Calcutta", "1.2.2");


        addTimezone("Asia/Katmandu", "1.2.2");


        addTimezone("Antarctica/Mawson", "1.2.2");


        addTimezone("Asia/Thimbu", "1.2.2");


        addTimezone("Asia/Colombo", "1.2.2");


        addTimezone("Asia/Dacca", "1.2.2");


        addTimezone("Asia/Alma-Ata", "1.2.2");


        addTimezone("Asia/Novosibirsk", "1.2.2");


        addTimezone("Indian/Cocos", "1.2.2");


        addTimezone("Asia/Rangoon", "1.2.2");


        addTimezone("Indian/Christmas", "1.2.2");


        addTimezone("Asia/Jakarta", "1.2.2");


        addTimezone("Asia/Phnom_Penh", "1.2.2");


        addTimezone("Asia/Vientiane", "1.2.2");


        addTimezone("Asia/Saigon", "1.2.2");


        addTimezone("Asia/Bangkok", "1.2.2");


        addTimezone("Asia/Krasnoyarsk", "1.2.2");


        addTimezone("Antarctica/Casey", "1.2.2");


        addTimezone("Australia/Perth", "1.2.2");


        addTimezone("Asia/Brunei", "1.2.2");


        addTimezone("Asia/Hong_Kong", "1.2.2");


        addTimezone("Asia/Ujung_Pandang", "1.2.2");


        addTimezone("Asia/Ishigaki", "1.2.2");


        addTimezone("Asia/Macao", "1.2.2");


        addTimezone("Asia/Kuala_Lumpur", "1.2.2");


        addTimezone("Asia/Manila", "1.2.2");


        addTimezone("Asia/Singapore", "1.2.2");


        addTimezone("Asia/Taipei", "1.2.2");


        addTimezone("Asia/Shanghai", "1.2.2");


        addTimezone("Asia/Ulan_Bator", "1.2.2");


        addTimezone("Asia/Irkutsk", "1.2.2");


        addTimezone("Asia/Jayapura", "1.2.2");


        addTimezone("Asia/Pyongyang", "1.2.2");


        addTimezone("Asia/Seoul", "1.2.2");


        addTimezone("Pacific/Palau", "1.2.2");


        addTimezone("Asia/Tokyo", "1.2.2");


        addTimezone("Asia/Yakutsk", "1.2.2");


        addTimezone("Australia/Darwin", "1.2.2");


        addTimezone("Australia/Adelaide", "1.2.2");


        addTimezone("Antarctica/DumontDUrville", "1.2.2");


        addTimezone("Pacific/Guam", "1.2.2");


        addTimezone("Pacific/Saipan", "1.2.2");


        addTimezone("Pacific/Port_Moresby", "1.2.2");


        addTimezone("Australia/Brisbane", "1.2.2");


        addTimezone("Asia/Vladivostok", "1.2.2");


        addTimezone("Australia/Sydney", "1.2.2");


        addTimezone("Australia/Lord_Howe", "1.2.2");


        addTimezone("Pacific/Ponape", "1.2.2");


        addTimezone("Pacific/Efate", "1.2.2");


        addTimezone("Pacific/Guadalcanal", "1.2.2");


        addTimezone("Pacific/Noumea", "1.2.2");


        addTimezone("Asia/Magadan", "1.2.2");


        addTimezone("Pacific/Norfolk", "1.2.2");


        addTimezone("Pacific/Kosrae", "1.2.2");


        addTimezone("Pacific/Tarawa", "1.2.2");


        addTimezone("Pacific/Majuro", "1.2.2");


        addTimezone("Pacific/Nauru", "1.2.2");


        addTimezone("Pacific/Funafuti", "1.2.2");


        addTimezone("Pacific/Wake", "1.2.2");


        addTimezone("Pacific/Wallis", "1.2.2");


        addTimezone("Pacific/Fiji", "1.2.2");


        addTimezone("Antarctica/McMurdo", "1.2.2");


        addTimezone("Asia/Kamchatka", "1.2.2");


        addTimezone("Pacific/Auckland", "1.2.2");


        addTimezone("Pacific/Chatham", "1.2.2");


        addTimezone("Pacific/Enderbury", "1.2.2");


        addTimezone("Pacific/Tongatapu", "1.2.2");


        addTimezone("Asia/Anadyr", "1.2.2");


        addTimezone("Pacific/Kiritimati", "1.2.2");


        // English is always seeded here. install adds the default-locale language as a second row
        // only when it is not "en".
        m_insertBridelinRows.put("XY_LANGUAGES/en", getLangInsertSql("en"));

        // Sequences start at 1000. These first two name their columns, and the rest use plain
        // positional VALUES, which rely on the XY_SEQUENCES columns being SEQUENCE_NAME then
        // NEXT_VALUE.
        m_insertBridelinRows.put("XY_SEQUENCES/idg_sessions", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('idg_sessions', 1000)");
        m_insertBridelinRows.put("XY_SEQUENCES/idg_users", "INSERT INTO XY_SEQUENCES (SEQUENCE_NAME, NEXT_VALUE) VALUES ('idg_users', 1000)");

        m_insertBridelinRows.put("XY_SEQUENCES/xyf_files", "INSERT INTO XY_SEQUENCES VALUES ('xyf_files', 1000)");
        m_insertBridelinRows.put("XY_SEQUENCES/xyf_external_storage_dirs", "INSERT INTO XY_SEQUENCES VALUES ('xyf_external_storage_dirs', 1000)");
        m_insertBridelinRows.put("XY_SEQUENCES/xyf_file_versions", "INSERT INTO XY_SEQUENCES VALUES ('xyf_file_versions', 1000)");
        m_insertBridelinRows.put("XY_SEQUENCES/xyf_locks", "INSERT INTO XY_SEQUENCES VALUES ('xyf_locks', 1000)");
        m_insertBridelinRows.put("XY_SEQUENCES/xy_namespaces", "INSERT INTO XY_SEQUENCES VALUES ('xy_namespaces', 1000)");

        m_insertBridelinRows.put("XY_SEQUENCES/xyf_blobs", "INSERT INTO XY_SEQUENCES VALUES ('xyf_blobs', 1000)");
        m_insertBridelinRows.put("XY_SEQUENCES/xyf_searches", "INSERT INTO XY_SEQUENCES VALUES ('xyf_searches', 1000)");
        m_insertBridelinRows.put("XY_SEQUENCES/xy_virtual_servers", "INSERT INTO XY_SEQUENCES VALUES ('xy_virtual_servers', 1000)");
        m_insertBridelinRows.put("XY_SEQUENCES/xyf_principal_lookups", "INSERT INTO XY_SEQUENCES VALUES ('xyf_principal_lookups', 1000)");
        m_insertBridelinRows.put("XY_SEQUENCES/xy_storage_locations", "INSERT INTO XY_SEQUENCES VALUES ('xy_storage_locations', 1000)");

        m_insertBridelinRows.put("XY_SEQUENCES/xyf_comments", "INSERT INTO XY_SEQUENCES VALUES ('xyf_comments', 1000)");

        m_insertBridelinRows.put("XY_SEQUENCES/xy_ldap_domains", "INSERT INTO XY_SEQUENCES VALUES ('xy_ldap_domains', 1000)");
        m_insertBridelinRows.put("XY_SEQUENCES/xy_ldap_servers", "INSERT INTO XY_SEQUENCES VALUES ('xy_ldap_servers', 1000)");

        m_insertBridelinRows.put("XY_SEQUENCES/xy_home_cfg", "INSERT INTO XY_SEQUENCES VALUES ('xy_home_cfg', 1000)");
        m_insertBridelinRows.put("XY_SEQUENCES/xy_dir_cfg", "INSERT INTO XY_SEQUENCES VALUES ('xy_dir_cfg', 1000)");

        m_insertBridelinRows.put("XY_SEQUENCES/xyf_subscriptions", "INSERT INTO XY_SEQUENCES VALUES ('xyf_subscriptions', 1000)");
        m_insertBridelinRows.put("XY_SEQUENCES/xyf_subscription_groups", "INSERT INTO XY_SEQUENCES VALUES ('xyf_subscription_groups', 1000)");

        m_insertBridelinRows.put("XY_SEQUENCES/xy_notifications", "INSERT INTO XY_SEQUENCES VALUES ('xy_notifications', 1000)");

        m_insertBridelinRows.put("XY_SEQUENCES/xyf_size_offset", "INSERT INTO XY_SEQUENCES VALUES ('xyf_size_offset', 1000)");

        m_insertBridelinRows.put("XY_SEQUENCES/xyf_urls", "INSERT INTO XY_SEQUENCES VALUES ('xyf_urls', 1000)");
        // xy_file_systems is the only sequence here that starts at 0 instead of 1000.
        m_insertBridelinRows.put("XY_SEQUENCES/xy_file_systems", "INSERT INTO XY_SEQUENCES VALUES ('xy_file_systems', 0)");
        m_insertBridelinRows.put("XY_SEQUENCES/xyf_bandwidth_usage", "INSERT INTO XY_SEQUENCES VALUES ('xyf_bandwidth_usage', 1000)");

        // insertNewPropertyDefinition reads and increments this row, so it must be inserted before
        // insertPredefinedPropertyDefinitions runs.
        m_insertBridelinRows.put("XY_SEQUENCES/xy_property_definitions", "INSERT INTO XY_SEQUENCES VALUES ('xy_property_definitions', 1000)");

        m_insertBridelinRows.put("XY_SEQUENCES/xy_deliverer", "INSERT INTO XY_SEQUENCES VALUES ('xy_deliverer', 1000)");
        m_insertBridelinRows.put("XY_SEQUENCES/xy_ldap_servers", "INSERT INTO XY_SEQUENCES VALUES ('xy_ldap_servers', 1000)");
        m_insertBridelinRows.put("XY_SEQUENCES/xy_private_groups", "INSERT INTO XY_SEQUENCES VALUES ('xy_private_groups', 1000)");

        m_insertBridelinRows.put("XY_SEQUENCES/xy_document_classes", "INSERT INTO XY_SEQUENCES VALUES ('xy_document_classes', 1000)");

        m_insertBridelinRows.put("XY_SEQUENCES/xy_retention_schedules", "INSERT INTO XY_SEQUENCES VALUES ('xy_retention_schedules', 1000)");

        //templates
        m_insertBridelinRows.put("XY_SEQUENCES/xy_acl_templates", "INSERT INTO XY_SEQUENCES VALUES ('xy_acl_templates', 1000)");
        m_insertBridelinRows.put("XY_SEQUENCES/xy_ldap_user_templates", "INSERT INTO XY_SEQUENCES VALUES ('xy_ldap_user_templates', 1000)");

        m_insertBridelinRows.put("XY_SEQUENCES/xy_expired_entries", "INSERT INTO XY_SEQUENCES VALUES ('xy_expired_entries', 1000)");

        m_insertBridelinRows.put("XY_SEQUENCES/xy_roles", "INSERT INTO XY_SEQUENCES VALUES ('xy_roles', 1000)");
        m_insertBridelinRows.put("XY_SEQUENCES/xy_principal_lookups", "INSERT INTO XY_SEQUENCES VALUES ('xy_principal_lookups', 1000)");
        m_insertBridelinRows.put("XY_SEQUENCES/xy_abilities", "INSERT INTO XY_SEQUENCES VALUES ('xy_abilities', 1000)");

        //disposition 
        m_insertBridelinRows.put("XY_SEQUENCES/disposition_rules", "INSERT INTO XY_SEQUENCES VALUES ('disposition_rules', 1000)");
        m_insertBridelinRows.put("XY_SEQUENCES/disposition_schedules", "INSERT INTO XY_SEQUENCES VALUES ('disposition_schedules', 1000)");
        m_insertBridelinRows.put("XY_SEQUENCES/disposition_other_objects", "INSERT INTO XY_SEQUENCES VALUES ('disposition_other_objects', 1000)");    
        m_insertBridelinRows.put("XY_SEQUENCES/xy_action_id", "INSERT INTO XY_SEQUENCES VALUES ('xy_action_id', 1000)");

        //search
        m_insertBridelinRows.put("XY_SEQUENCES/xy_search_parser_factories", "INSERT INTO XY_SEQUENCES VALUES ('xy_search_parser_factories', 1000)");
        m_insertBridelinRows.put("XY_SEQUENCES/xy_unique_identifier", "INSERT INTO XY_SEQUENCES VALUES ('xy_unique_identifier', 1000)");

        //dual
        m_insertBridelinRows.put("BRIDELIN_DUAL", "INSERT INTO BRIDELIN_DUAL VALUES ('X')");


        //scheduler locks

        m_insertBridelinRows.put("QRTZ_LOCKS/TRIGGER_ACCESS", "INSERT INTO QRTZ_LOCKS VALUES ('TRIGGER_ACCESS')");
        m_insertBridelinRows.put("QRTZ_LOCKS/JOB_ACCESS", "INSERT INTO QRTZ_LOCKS VALUES ('JOB_ACCESS')");
        m_insertBridelinRows.put("QRTZ_LOCKS/CALENDAR_ACCESS", "INSERT INTO QRTZ_LOCKS VALUES ('CALENDAR_ACCESS')");
        m_insertBridelinRows.put("QRTZ_LOCKS/STATE_ACCESS", "INSERT INTO QRTZ_LOCKS VALUES ('STATE_ACCESS')");
        m_insertBridelinRows.put("QRTZ_LOCKS/MISFIRE_ACCESS", "INSERT INTO QRTZ_LOCKS VALUES ('MISFIRE_ACCESS')");

        //fixed ability ids, below the dynamic ids that start at 1000
        m_insertBridelinRows.put("XY_ABILITIES/MANAGE_ROLES_ABILITY", "INSERT INTO XY_ABILITIES VALUES (2, 'ManageRoles', null, -1, 'XY_AB_2' )");
        m_insertBridelinRows.put("XY_ABILITIES/MANAGE_ABILITIES_ABILITY", "INSERT INTO XY_ABILITIES VALUES (1, 'ManageAbilities', null, -1, 'XY_AB_1' )");

        //fixed ids for the report and export abilities

        m_insertBridelinRows.put("XY_ABILITIES/XY_ABILITY_TO_RUN_REPORTS", "INSERT INTO XY_ABILITIES VALUES (3, 'XY_ABILITY_TO_RUN_REPORTS', null, -1, 'XY_AB_3' )");
        m_insertBridelinRows.put("XY_ABILITIES/XY_ABILITY_TO_RUN_REPORTS_ALL", "INSERT INTO XY_ABILITIES VALUES (4, 'XY_ABILITY_TO_RUN_REPORTS_ALL', null, -1, 'XY_AB_4' )");
        m_insertBridelinRows.put("XY_ABILITIES/XY_ABILITY_TO_EXPORT", "INSERT INTO XY_ABILITIES VALUES (5, 'XY_ABILITY_TO_EXPORT', null, -1, 'XY_AB_5' )");
        m_insertBridelinRows.put("XY_ABILITIES/XY_ABILITY_TO_EXPORT_ALL", "INSERT INTO XY_ABILITIES VALUES (6, 'XY_ABILITY_TO_EXPORT_ALL', null, -1, 'XY_AB_6' )");


        // Keys name the leftover tables, and values are their DROP TABLE statements. dropOld and
        // dropAll both run the whole map, and isTableInDropOldList checks names against the keys.
        m_dropBridelinOld.put("V2_IDG_SESSIONS", "DROP TABLE V2_IDG_SESSIONS");
        m_dropBridelinOld.put("V2_IDG_USERS", "DROP TABLE V2_IDG_USERS");
        m_dropBridelinOld.put("V2_UPGRADE_RESTART", "DROP TABLE V2_UPGRADE_RESTART");

        m_dropBridelinOld.put("V2_XY_DOMAINS", "DROP TABLE V2_XY_DOMAINS");
        m_dropBridelinOld.put("V2_XY_FILE_SYSTEMS", "DROP TABLE V2_XY_FILE_SYSTEMS");
        m_dropBridelinOld.put("V2_XY_ROOT_DIRECTORIES", "DROP TABLE V2_XY_ROOT_DIRECTORIES");

        m_dropBridelinOld.put("V302_UPGRADE_RESTART", "DROP TABLE V302_UPGRADE_RESTART");

        m_dropBridelinOld.put("V311_IDG_USERS", "DROP TABLE V311_IDG_USERS");
        m_dropBridelinOld.put("V311_UPGRADE_RESTART", "DROP TABLE V311_UPGRADE_RESTART");
        m_dropBridelinOld.put("V311_XY_FILE_SYSTEMS", "DROP TABLE V311_XY_FILE_SYSTEMS");
        m_dropBridelinOld.put("V311_XY_NONCES", "DROP TABLE V311_XY_NONCES");

        m_dropBridelinOld.put("V320_UPGRADE_RESTART", "DROP TABLE V320_UPGRADE_RESTART");
        m_dropBridelinOld.put("V320_V320_IDG_SESSIONS", "DROP TABLE V320_IDG_SESSIONS");

        m_dropBridelinOld.put("V330_UPGRADE_RESTART", "DROP TABLE V330_UPGRADE_RESTART");
        m_dropBridelinOld.put("V330_XY_FILE_SYSTEMS", "DROP TABLE V330_XY_FILE_SYSTEMS");

        m_dropBridelinOld.put("V403_XY_FILE_SYSTEMS", "DROP TABLE V403_XY_FILE_SYSTEMS");

        m_dropBridelinOld.put("XY_LDAP_ATTRIBUTES", "DROP TABLE XY_LDAP_ATTRIBUTES");

        m_dropBridelinOld.put("V400_IDG_ADDRESS_BOOK_ENTRIES", "DROP TABLE V400_IDG_ADDRESS_BOOK_ENTRIES");
        m_dropBridelinOld.put("V400_IDG_GLOBAL_GROUPS", "DROP TABLE V400_IDG_GLOBAL_GROUPS");
        m_dropBridelinOld.put("V400_IDG_GROUP_MEMBERS", "DROP TABLE V400_IDG_GROUP_MEMBERS");
        m_dropBridelinOld.put("V400_IDG_SESSIONS", "DROP TABLE V400_IDG_SESSIONS");
        m_dropBridelinOld.put("V400_IDG_USERS", "DROP TABLE V400_IDG_USERS");
        m_dropBridelinOld.put("V400_UPGRADE_RESTART", "DROP TABLE V400_UPGRADE_RESTART");
        m_dropBridelinOld.put("V400_XY_ACL_CFG", "DROP TABLE V400_XY_ACL_CFG");
        m_dropBridelinOld.put("V400_XY_DIR_CFG", "DROP TABLE V400_XY_DIR_CFG");
        m_dropBridelinOld.put("V400_XY_FILE_SYSTEMS", "DROP TABLE V400_XY_FILE_SYSTEMS");
        m_dropBridelinOld.put("V400_XY_LANGUAGES", "DROP TABLE V400_XY_LANGUAGES");
        m_dropBridelinOld.put("V400_XY_LDAP_DOMAINS", "DROP TABLE V400_XY_LDAP_DOMAINS");
        m_dropBridelinOld.put("V400_XY_MANAGER", "DROP TABLE V400_XY_MANAGER");
        m_dropBridelinOld.put("V400_TWORK_ADDRESS_ALIASES", "DROP TABLE V400_TWORK_ADDRESS_ALIASES");
        m_dropBridelinOld.put("V400_XY_NONCES", "DROP TABLE V400_XY_NONCES");
        m_dropBridelinOld.put("V400_XY_NOTIFICATIONS", "DROP TABLE V400_XY_NOTIFICATIONS");
        m_dropBridelinOld.put("V400_XY_ROOT_DIRECTORIES", "DROP TABLE V400_XY_ROOT_DIRECTORIES");
        m_dropBridelinOld.put("V400_XY_RUNNING_SERVERS", "DROP TABLE V400_XY_RUNNING_SERVERS");
        m_dropBridelinOld.put("V400_XY_SEQUENCES", "DROP TABLE V400_XY_SEQUENCES");
        m_dropBridelinOld.put("V400_RVER_GROUP_PARAMETERS", "DROP TABLE V400_RVER_GROUP_PARAMETERS");
        m_dropBridelinOld.put("V400_XY_SERVER_GROUPS", "DROP TABLE V400_XY_SERVER_GROUPS");
        m_dropBridelinOld.put("V400_XY_SMB_SHARES", "DROP TABLE V400_XY_SMB_SHARES");
        m_dropBridelinOld.put("V400_XY_STORAGE_LOCATIONS", "DROP TABLE V400_XY_STORAGE_LOCATIONS");
        m_dropBridelinOld.put("V400_XY_TIMEZONES", "DROP TABLE V400_XY_TIMEZONES");
        m_dropBridelinOld.put("V400_XY_USER_TEMPLATE", "DROP TABLE V400_XY_USER_TEMPLATE");
        m_dropBridelinOld.put("V400_XY_VIRTUAL_SERVERS", "DROP TABLE V400_XY_VIRTUAL_SERVERS");
        m_dropBridelinOld.put("V400_BRIDELIN_DUAL", "DROP TABLE V400_BRIDELIN_DUAL");
        m_dropBridelinOld.put("V400_BRIDELIN_VERSION", "DROP TABLE V400_BRIDELIN_VERSION");
        m_dropBridelinOld.put("v418_XY_FILE_SYSTEMS", "DROP TABLE v418_XY_FILE_SYSTEMS");
        m_dropBridelinOld.put("V410_XY_PRIVATE_GROUPS", "DROP TABLE V410_XY_PRIVATE_GROUPS");
        m_dropBridelinOld.put("V4114_XY_PRIVATE_GROUPS", "DROP TABLE V4114_XY_PRIVATE_GROUPS");
        m_dropBridelinOld.put("V4214_XY_PRIVATE_GROUPS", "DROP TABLE V4214_XY_PRIVATE_GROUPS");
        m_dropBridelinOld.put("V410_XY_FILE_INDEXED_PROPS", "DROP TABLE V410_XY_FILE_INDEXED_PROPS");
        m_dropBridelinOld.put("V410_XY_FILE_SYSTEMS", "DROP TABLE V410_XY_FILE_SYSTEMS");
        m_dropBridelinOld.put("V410_UPGRADE_RESTART", "DROP TABLE V410_UPGRADE_RESTART");
        m_dropBridelinOld.put("V410_2_XY_FILE_INDEXED_PROPS", "DROP TABLE V410_2_XY_FILE_INDEXED_PROPS");
        m_dropBridelinOld.put("V420_XY_FILE_SYSTEMS", "DROP TABLE V420_XY_FILE_SYSTEMS");
        m_dropBridelinOld.put("V420_RVER_GROUP_PARAMETERS", "DROP TABLE V420_RVER_GROUP_PARAMETERS");
        m_dropBridelinOld.put("V420_XY_PRIVATE_GROUPS", "DROP TABLE V420_XY_PRIVATE_GROUPS");
        m_dropBridelinOld.put("V420_XY_LDAP_USER_TEMPLATES", "DROP TABLE V420_XY_LDAP_USER_TEMPLATES");
        m_dropBridelinOld.put("V420_XY_DIR_CFG", "DROP TABLE V420_XY_DIR_CFG");
        m_dropBridelinOld.put("V420_XY_USER_TEMPLATE", "DROP TABLE V420_XY_USER_TEMPLATE");
        m_dropBridelinOld.put("V420_4_3_44_XY_DIR_CFG", "DROP TABLE V420_4_3_44_XY_DIR_CFG");
        m_dropBridelinOld.put("V420_4_3_44_XY_USER_TEMPLATE", "DROP TABLE V420_4_3_44_XY_USER_TEMPLATE");
        m_dropBridelinOld.put("V400_2_IDG_USERS", "DROP TABLE V400_2_IDG_USERS");
        m_dropBridelinOld.put("V400_2_XY_DIR_CFG", "DROP TABLE V400_2_XY_DIR_CFG");
        m_dropBridelinOld.put("V400_2_XY_USER_TEMPLATE", "DROP TABLE V400_2_XY_USER_TEMPLATE");
        m_dropBridelinOld.put("V420_UPGRADE_RESTART", "DROP TABLE V420_UPGRADE_RESTART");
        m_dropBridelinOld.put("V500_XY_VIRTUAL_SERVERS", "DROP TABLE V500_XY_VIRTUAL_SERVERS");
        m_dropBridelinOld.put("V500_6_ER_GROUP_PARAMETERS", "DROP TABLE V500_6_ER_GROUP_PARAMETERS");
        m_dropBridelinOld.put("V500_IDG_ADDRESS_BOOK_ENTRIES", "DROP TABLE V500_IDG_ADDRESS_BOOK_ENTRIES");
        m_dropBridelinOld.put("V500_IDG_GLOBAL_GROUPS", "DROP TABLE V500_IDG_GLOBAL_GROUPS");
        m_dropBridelinOld.put("V500_IDG_GROUP_MEMBERS", "DROP TABLE V500_IDG_GROUP_MEMBERS");
        m_dropBridelinOld.put("V500_IDG_SESSIONS", "DROP TABLE V500_IDG_SESSIONS");
        m_dropBridelinOld.put("V500_IDG_USERS", "DROP TABLE V500_IDG_USERS");
        m_dropBridelinOld.put("V500_XY_ACL_CFG", "DROP TABLE V500_XY_ACL_CFG");
        m_dropBridelinOld.put("V500_XY_LANGUAGES", "DROP TABLE V500_XY_LANGUAGES");
        m_dropBridelinOld.put("V500_XY_NOTIFICATIONS", "DROP TABLE V500_XY_NOTIFICATIONS");
        m_dropBridelinOld.put("V500_XY_PRIVATE_GROUPS", "DROP TABLE V500_XY_PRIVATE_GROUPS");
        m_dropBridelinOld.put("V500_XY_RETENTION_SCHEDULES", "DROP TABLE V500_XY_RETENTION_SCHEDULES");
        m_dropBridelinOld.put("V500_XY_ROLE_PRINCIPALS", "DROP TABLE V500_XY_ROLE_PRINCIPALS");
        m_dropBridelinOld.put("V500_XY_ROOT_DIRECTORIES", "DROP TABLE V500_XY_ROOT_DIRECTORIES");
        m_dropBridelinOld.put("V500_XY_TEMPLATE_ACES", "DROP TABLE V500_XY_TEMPLATE_ACES");
        m_dropBridelinOld.put("V500_XY_TIMEZONES", "DROP TABLE V500_XY_TIMEZONES");
        m_dropBridelinOld.put("V500_XY_DIR_CFG", "DROP TABLE V500_XY_DIR_CFG");
        m_dropBridelinOld.put("V500_TEMP_LOOKUPS", "DROP TABLE V500_TEMP_LOOKUPS");
        m_dropBridelinOld.put("V500_XY_FILE_SYSTEMS", "DROP TABLE V500_XY_FILE_SYSTEMS");
        m_dropBridelinOld.put("V500_XY_ABILITIES", "DROP TABLE V500_XY_ABILITIES");
        m_dropBridelinOld.put("V500_XY_PROPERTY_NAMESPACES", "DROP TABLE V500_XY_PROPERTY_NAMESPACES");
        m_dropBridelinOld.put("XY_FILE_PROPERTIES", "DROP TABLE XY_FILE_PROPERTIES");
        m_dropBridelinOld.put("XY_FILE_INDEXED_PROPS", "DROP TABLE XY_FILE_INDEXED_PROPS");
        m_dropBridelinOld.put("V500_TWORK_ADDRESS_ALIASES", "DROP TABLE V500_TWORK_ADDRESS_ALIASES");
        m_dropBridelinOld.put("XY_CLASS_RETENTION_SETS", "DROP TABLE XY_CLASS_RETENTION_SETS");

        // The key and the table name in the DROP come from the same truncateTableName call with
        // prefix "V510_", so they stay matched if the table's name changes.
        m_dropBridelinOld.put(InstallerUtil.truncateTableName(XY_SEARCH_PARSER_FCT_ATTRS.getInstance().getName(), "V510_"), "DROP TABLE " + InstallerUtil.truncateTableName(XY_SEARCH_PARSER_FCT_ATTRS.getInstance().getName(),"V510_"));
    }

    /**
     * The short form always takes the built-in path, so no raw offset or DST flag is stored.
     */
    protected void addTimezone(String p_timezone, String p_javaVersion) {
        addTimezone(p_timezone, true, null, false, p_javaVersion);
    }

    /**
     * Builds the XY_TIMEZONES insert by joining strings. The built-in form stores the ID, a fixed
     * creation date, 'Y' and the Java version. The full form also stores p_rawOffset, added
     * without quotes so it must be numeric SQL text, and 'Y' or 'N' for DST. For example, ("GMT",
     * "1.1") goes under the key "XY_TIMEZONES/GMT" with JAVA_BUILT_IN 'Y' and JAVA_VERSION '1.1'.
     */
    protected void addTimezone(String p_timezone, boolean p_javaBuiltIn, String p_rawOffset, boolean p_usesDST, String p_javaVersion) {

        String l_insertString = null;

        if (p_javaBuiltIn)
            l_insertString =
                    new StringBuffer().
                            append("INSERT INTO XY_TIMEZONES  (TIMEZONE_ID, CREATION_DATE,    JAVA_BUILT_IN, JAVA_VERSION) VALUES ('").
                            append(p_timezone).
                            append("', TO_DATE('2000-01-01', 'YYYY-MM-DD'), ").
                            append("'Y', '").
                            append(p_javaVersion).
                            append("')").
                            toString();
        else //need all props
            l_insertString =
                    new StringBuffer().
                            append("INSERT INTO XY_TIMEZONES (TIMEZONE_ID, CREATION_DATE,  RAW_OFFSET, JAVA_BUILT_IN, JAVA_VERSION,  USES_DST) VALUES ('").
                            append(p_timezone).
                            append("', TO_DATE('2000-01-01', 'YYYY-MM-DD'), ").
                            append(p_rawOffset).
                            append(", 'N', '").
                            append(p_javaVersion).
                            append("', '").
                            append(p_usesDST ? "Y" : "N").
                            append("')").
                            toString();

        // Keyed by zone ID, so adding the same zone twice keeps only the last statement.
        m_insertBridelinRows.put(new StringBuffer().append("XY_TIMEZONES/").append(p_timezone).toString(), l_insertString);

    }

    /**
     * Joins the language code into an INSERT with a fixed creation date. It serves both the "en"
     * seed row and, through getAddLang, the default-locale row.
     */
    protected String getLangInsertSql(String l_locale) {
        return new StringBuffer().append("INSERT INTO XY_LANGUAGES (LANGUAGE_CODE, CREATION_DATE) VALUES ('").
                append(l_locale).
                append("',TO_DATE('2000-01-01', 'YYYY-MM-DD'))").toString();

    }

    /**
     * The order of this array matters. getBridelinTables keeps it for the current version, and
     * dropAll drops tables in the exact reverse, so BRIDELIN_VERSION goes last. A subclass
     * overriding this must set m_bridelinTables before the constructor returns.
     */
    protected void registerGlobalTables() {

        m_bridelinTables = new SqlTable[]{
                BRIDELIN_VERSION.getInstance(),
                IDG_USERS.getInstance(),
                IDG_SESSIONS.getInstance(),
                IDG_ADDRESS_BOOK_ENTRIES.getInstance(),
                IDG_GROUP_MEMBERS.getInstance(),
                IDG_GLOBAL_GROUPS.getInstance(),

                XY_FILE_SYSTEMS.getInstance(),
                XY_ROOT_DIRECTORIES.getInstance(),

                XY_VIRTUAL_SERVERS.getInstance(),
                XY_VSERVER_PARAMETERS.getInstance(),
                XY_NETWORK_ADDRESS_ALIASES.getInstance(),

                XY_SERVER_GROUPS.getInstance(),
                XY_SERVER_GROUP_PARAMETERS.getInstance(),

                XY_TIMEZONES.getInstance(),
                XY_RUNNING_SERVERS.getInstance(),
                XY_LANGUAGES.getInstance(),
                XY_SEQUENCES.getInstance(),
                XY_NAMESPACES.getInstance(),
                XY_PROPERTY_DEFINITIONS.getInstance(),
                XY_NONCES.getInstance(),
                XY_STORAGE_LOCATIONS.getInstance(),

                BRIDELIN_DUAL.getInstance(),
                XY_MANAGER.getInstance(),

                XY_NOTIFICATIONS.getInstance(),
                XY_LDAP_DOMAINS.getInstance(),
                XY_LDAP_SERVERS.getInstance(),

                XY_ACL_CFG.getInstance(),
                XY_DIR_CFG.getInstance(),

                XY_SMB_SHARES.getInstance(),

                XY_USER_TEMPLATE.getInstance(),
                XY_PRIVATE_GROUPS.getInstance(),

                XY_PROPERTIES.getInstance(),
                XY_FILE_PROPERTIES.getInstance(),
                XY_PROPERTY_NAMESPACES.getInstance(),
                XY_INDEXED_PROPERTIES.getInstance(),
                XY_FILE_INDEXED_PROPS.getInstance(),
                XY_DOCUMENT_CLASSES.getInstance(),
                XY_DOC_CLASS_PROPERTIES.getInstance(),
                XY_PROPERTY_VALUE_CHOICES.getInstance(),

                XY_RETENTION_SCHEDULES.getInstance(),

                XY_TEMPLATE_ACES.getInstance(),
                XY_ACL_TEMPLATES.getInstance(),
                XY_LDAP_USER_TEMPLATES.getInstance(),
                XY_PRINCIPAL_LOOKUPS.getInstance(),
                XWF_ACE.getInstance(),
                XWF_AUTHTOKENS.getInstance(),
                XWF_HIBMEDIATIONOBJECT.getInstance(),
                XWF_PERSISTENT.getInstance(),
                XWF_PROCESS.getInstance(),
                XWF_PROCESS_ACE.getInstance(),
                XWF_PROCESS_ATTRIBUTES.getInstance(),
                XWF_PROCESS_METADATA.getInstance(),
                XWF_POLICY.getInstance(),
                XWF_POLICY_ACE.getInstance(),
                XWF_POLICY_ATTRIBUTES.getInstance(),
                XWF_POLICYLABELPATHEVENTATTR.getInstance(),
                XWF_POLICY_METADATA.getInstance(),
                XWF_POLICY_STRING_EVENT_ATTR.getInstance(),
                XWF_OPERAND.getInstance(),
                XWF_OPERAND_ACE.getInstance(),
                XWF_OPERAND_ATTRIBUTES.getInstance(),
                XWF_OPERAND_METADATA.getInstance(),

                QRTZ_JOB_DETAILS.getInstance(),
                QRTZ_TRIGGERS.getInstance(),
                QRTZ_BLOB_TRIGGERS.getInstance(),
                QRTZ_CALENDARS.getInstance(),
                QRTZ_CRON_TRIGGERS.getInstance(),
                QRTZ_FIRED_TRIGGERS.getInstance(),
                QRTZ_JOB_LISTENERS.getInstance(),
                QRTZ_LOCKS.getInstance(),
                QRTZ_PAUSED_TRIGGER_GRPS.getInstance(),
                QRTZ_SCHEDULER_STATE.getInstance(),
                QRTZ_SIMPLE_TRIGGERS.getInstance(),
                QRTZ_TRIGGER_LISTENERS.getInstance(),
                REACTOR_EVENT.getInstance(),
                REACTOR_ACLUPDATED.getInstance(),
                REACTOR_OPERANDUPDATED.getInstance(),
                REACTOR_OPERANDVALUES.getInstance(),
                REACTOR_POLICYEXECUTED.getInstance(),
                REACTOR_PROCESSSTARTED.getInstance(),
                REACTOR_PROCESSSTOPPED.getInstance(),
                REACTOR_STATUSADDED.getInstance(),
                REACTOR_STATUSREMOVED.getInstance(),
                XWF_REACTOR_EVENT.getInstance(),
                XWF_STATUS.getInstance(),
                XWF_STATUS_ACE.getInstance(),
                XWF_STATUS_ATTRIBUTES.getInstance(),
                XWF_STATUS_METADATA.getInstance(),
                XWF_TIMER_LAB_PATH_EVT_ATTR.getInstance(),
                XWF_TIMER_SPEC.getInstance(),
                XWF_TIMERSTRINGEVENTATTR.getInstance(),
                XWF_CONDITIONAL_CHANGE.getInstance(),
                XWF_PROCESS_CURRENTSTATUS.getInstance(),

                XY_EXPIRED_ENTRIES.getInstance(),

                XY_ROLES.getInstance(),
                XY_ABILITIES.getInstance(),
                XY_ROLE_PRINCIPALS.getInstance(),
                XY_ROLE_ABILITIES.getInstance(),
                XY_ABILITY_DEPENDS.getInstance(),
                XY_CACHED_PRINCIPALS.getInstance(),

                XY_ACTION_LOG.getInstance(),
                XY_ACTION_LOG_PARAMS.getInstance(),

                //parser factory tables
                XY_SEARCH_PARSER_FACTORIES.getInstance(),
                XY_SEARCH_PARSER_FCT_ATTRS.getInstance()

        };
        
    }

    /**
     * Deletes definitions in namespace -1 whose names start with each prefix. Each prefix is its
     * own committed statement, and its errors are swallowed, so one failure does not stop the
     * others. Prefixes match by starting text; for example, "sort" also removes "sortorder" and
     * "sortpropertyname".
     */
    protected void deleteOldPropDef(Connection p_context) {

        deleteOldPropertyDefintions(-1, "sharefroms", p_context);
        deleteOldPropertyDefintions(-1, "report_property_name", p_context);
        deleteOldPropertyDefintions(-1, "report_property_type", p_context);
        deleteOldPropertyDefintions(-1, "report_property_value", p_context);
        deleteOldPropertyDefintions(-1, "fileInfoExpansion", p_context);
        deleteOldPropertyDefintions(-1, "directoryInfoExpansion", p_context);
        deleteOldPropertyDefintions(-1, "sortpropertyname", p_context);
        deleteOldPropertyDefintions(-1, "sortpropertynamespace", p_context);
        deleteOldPropertyDefintions(-1, "sort", p_context);
        deleteOldPropertyDefintions(-1, "sortorder", p_context);
        deleteOldPropertyDefintions(-1, "sortonotherprop", p_context);
        deleteOldPropertyDefintions(-1, "NavigationExpansion", p_context);

        // The underscores in "xy_search_" are escaped, so this prefix matches only names that
        // begin with those exact characters and not ones with any other character in those places.
        deleteOldPropertyDefintions(-1, "xy_search_", p_context);
        deleteOldPropertyDefintions(-1, "lastsearch", p_context);

        deleteOldPropertyDefintions(-1, "recordsEmailServer", p_context);
        deleteOldPropertyDefintions(-1, "recordsEmailPassword", p_context);
        deleteOldPropertyDefintions(-1, "recordsEmailFolder", p_context);
        deleteOldPropertyDefintions(-1, "recordEmailDelete", p_context);

        deleteOldPropertyDefintions(-1, "userSelectedColumns", p_context);

    }

    //attributes
    protected SqlTable[] m_bridelinTables = null;
    /**
     * Every map maps a key to one SQL string, and createBridelinHashtables creates all of them.
     * Only the seed-row and old-object maps get entries in this class; the rest are for
     * subclasses.
     */
    protected Hashtable m_insertBridelinRows;
    protected Hashtable m_dropBridelinTables;
    protected Hashtable m_createBridelinTables;
    protected Hashtable m_createBridelinIndexes;
    protected Hashtable m_createBridelinConstraints;
    protected Hashtable m_dropBridelinPackageHeaders;
    protected Hashtable m_dropBridelinPackageBodies;
    protected Hashtable m_createBridelinPackageHeaders;
    protected Hashtable m_createBridelinPackageBodies;
    protected Hashtable m_dropBridelinOld;

    /**
     * Fixed in the constructor. Every database access in this class goes through it, either
     * directly or by casting to DatabaseInfoImpl.
     */
    private GlobalSchemaInfo m_dbInfo;

    /**
     * Deletes with LIKE against the escaped prefix plus "%", using backslash as the ESCAPE
     * character, then commits. Any SQLException is dropped, so the caller never learns whether
     * anything was deleted.
     */
    private void deleteOldPropertyDefintions(int p_namespace, String p_prefix, Connection p_context) {
        try {
            String l_sql
                    =
                    "DELETE FROM XY_PROPERTY_DEFINITIONS "
                            + "WHERE NAMESPACE_ID = ? "
                            + "AND PROPERTY_NAME LIKE ? "
                            + " ESCAPE '\\' ";

            PreparedStatement l_stmt = p_context.prepareStatement(l_sql);
            // NAMESPACE_ID is bound exactly, and deleteOldPropDef always passes -1.
            l_stmt.setInt(1, p_namespace);

            // match every property name that starts with the prefix
            l_stmt.setString(2, (escapeStandardLikeString(p_prefix) + "%"));
            l_stmt.execute();
            l_stmt.close();
            p_context.commit();
        } catch (SQLException l_sqe) {
            // just eat the error...
        }
    }

    /**
     * The value is joined into the SQL inside single quotes, so the parameter name and value must
     * be valid inside a SQL string literal. The key is "XY_SERVER_GROUP_PARAMETERS/" plus the
     * name.
     */
    private void addParameter(String p_paramName, String p_value) {
        m_insertBridelinRows.put(new StringBuffer().append("XY_SERVER_GROUP_PARAMETERS/").append(p_paramName).toString(),
                new StringBuffer().append("INSERT INTO XY_SERVER_GROUP_PARAMETERS (GROUP_NAME, PARAMETER_NAME, PARAMETER_VALUE) VALUES ('default', '").
                        append(p_paramName).
                        append("', '").
                        append(p_value).
                        append("')").
                        toString());

    }

    /**
     * Takes the next id in three separate statements: read NEXT_VALUE, raise it by one, insert a
     * definition with the value read. The flags are fixed: not versioned, readable, writeable, not
     * case sensitive, not indexed and not protected. Nothing is committed here, and SQLExceptions
     * pass to the caller.
     */
    private void insertNewPropertyDefinition(int p_namespaceID, String p_propertyName, int p_datatype, Connection p_dbcon) throws SQLException {
        int l_propDefID = -1;

        String l_sql = "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xy_property_definitions'";

        PreparedStatement l_stmt = p_dbcon.prepareStatement(l_sql);

        ResultSet l_rset = null;

        try {
            l_rset = l_stmt.executeQuery();
            l_rset.next();

            // The value read becomes this definition's ID. For example, a sequence holding 1005
            // gives ID 1005 and leaves 1006 for the next call.
            l_propDefID = l_rset.getInt(1);

        } finally {
            if (l_rset != null) {
                l_rset.close();
                l_rset = null;
            }

            if (l_stmt != null) {
                l_stmt.close();
                l_stmt = null;
            }
        }


        // The increment is done in SQL from the stored value, not written back from the value
        // read, so the sequence goes up by exactly one per call.
        l_sql = "UPDATE XY_SEQUENCES SET NEXT_VALUE = (NEXT_VALUE + 1) WHERE SEQUENCE_NAME = 'xy_property_definitions'";

        l_stmt = p_dbcon.prepareStatement(l_sql);
        l_stmt.execute();
        l_stmt.close();

        l_sql = "INSERT INTO XY_PROPERTY_DEFINITIONS (ID, NAMESPACE_ID, PROPERTY_NAME, DATATYPE, IS_VERSIONED, IS_READABLE, IS_WRITEABLE, CASE_SENSITIVE, IS_INDEXED, IS_PROTECTED) " +
                "VALUES (?, ?, ?, ?, ? ,?, ?, ?, ?, ?)";
        l_stmt = p_dbcon.prepareStatement(l_sql);
        l_stmt.setInt(1, l_propDefID);
        l_stmt.setInt(2, p_namespaceID);
        l_stmt.setString(3, p_propertyName);
        l_stmt.setInt(4, p_datatype);
        l_stmt.setString(5, "N");
        l_stmt.setString(6, "Y");
        l_stmt.setString(7, "Y");
        l_stmt.setString(8, "N");
        l_stmt.setString(9, "N");
        l_stmt.setString(10, "N");

        l_stmt.execute();

        l_stmt.close();

    }

    // Escapes the LIKE wildcards and the escape character so the string matches literally.
    private static String escapeStandardLikeString(String p_string) {
        // Turns %, _ and backslash into backslash-escaped forms and copies every other character
        // unchanged. For example, "50%_off" becomes "50\%\_off", which with ESCAPE '\' matches
        // only that literal text. An empty string gives an empty result.
        char[] l_chars = p_string.toCharArray();
        StringBuffer l_return = new StringBuffer();
        for (int i = 0; i < l_chars.length; i++) {
            if (l_chars[i] == '%') {
                // We need to escape the percent.
                l_return.append("\\%");
            } else if (l_chars[i] == '_') {
                // We need to escape the underscore.
                l_return.append("\\_");
            } else if (l_chars[i] == '\\') {
                // We need to escape the backslash escape symbol.
                l_return.append("\\\\");
            } else {
                // Normal characters don't need to be escaped.
                l_return.append(l_chars[i]);
            }
        }

        return l_return.toString();
    }
}
