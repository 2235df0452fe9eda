/*
 * Installs and removes the document-store schema for one database, driven by a list of SqlTable
 * definitions and a set of maps from a label to a raw SQL statement. install(boolean) checks
 * whether the schema is already in use and, only when forced, drops everything first; it then
 * creates tables, indexes, seed rows and stored functions, writes the version, draws a new
 * docstore ID from the global schema's XY_SEQUENCES row and registers the store there through the
 * global schema's installer. The table list is built in the constructor and the SQL maps by
 * createFilesHashtables, so both must be filled before install or any drop runs. Constraints are
 * handled apart from install by addConstraints and dropConstraints, which undo each other, and
 * subclasses plug in database-specific work through the pre and post hooks and the overridable
 * table and type methods.
 */
package com.bridelin.installer.engine;

import com.bridelin.Version;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.DocstoreInfoInternal;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.AlreadyInstalledException;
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
import com.bridelin.storageServer.tables.XYF_LOCKS;
import com.bridelin.storageServer.tables.XYF_LOGS;
import com.bridelin.storageServer.tables.XYF_PRINCIPAL_LOOKUPS;
import com.bridelin.storageServer.tables.XYF_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_PROPERTY_NAMESPACES;
import com.bridelin.storageServer.tables.XYF_SIZE_OFFSET;
import com.bridelin.storageServer.tables.XYF_SIZE_OFFSET_COMMITTED;
import com.bridelin.storageServer.tables.XYF_SUBSCRIPTIONS;
import com.bridelin.storageServer.tables.XYF_TICKETS;
import com.bridelin.storageServer.tables.XYF_URLS;
import com.bridelin.storageServer.tables.BRIDELIN_DUAL;
import com.bridelin.storageServer.tables.BRIDELIN_VERSION;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

public abstract class DocstoreInstaller extends Installer
{
    public static final int DEFAULT_MAX_DOCSTORE_CONNECTIONS = 10;
    
    /**
     * The constructor calls registerDocStoreTables, which calls the overridable
     * getDatabaseSpecificTables, so a subclass override runs before that subclass's own field
     * initializers and must not depend on them.
     */
    public DocstoreInstaller(DocstoreInfoInternal p_dbInfo, ProgressAnnouncer p_announcer)
    {
        super(p_announcer);
        m_dbInfo = p_dbInfo;
        // Fills m_filesTables; the SQL maps are not built here and stay null until
        // createFilesHashtables runs.
        registerDocStoreTables();
    }

    /**
     * p_force decides what happens when the target schema already holds objects: false refuses
     * with AlreadyInstalledException, true drops the existing objects and reinstalls over them.
     */
    public void install(boolean p_force)
            throws BridelinException
    {
        Connection l_connection;
        // The docstore info must be a DatabaseInfoImpl at run time; any other implementation fails
        // here with a ClassCastException before anything is checked or changed.
        l_connection=((DatabaseInfoImpl)m_dbInfo).getConnection();
        if(m_dbInfo.isSchemaInUse())
        {
            if(!p_force)
            {
                throw new AlreadyInstalledException("DocstoreInstaller:56", "This database schema is already in use and the installer will not overwrite it without being forced.");
            }
            // The forced drop runs before validateReadyToInstall, so a validation failure after
            // this point leaves the schema already emptied.
            dropAll(l_connection);
        }
        m_dbInfo.validateReadyToInstall();
        // A second connection, to the global schema, is needed because the new docstore's ID and
        // registration row live there rather than in the docstore itself.
        Connection l_globalSchemaConnection = ((DatabaseInfoImpl)m_dbInfo.getGlobalSchemaInfo()).getConnection();
        install(l_connection,l_globalSchemaConnection);
    }

    /**
     * Each getter returns the live map held in the field rather than a copy, so entries a caller
     * adds or removes are seen by every later install, drop or constraint step.
     */
    public Hashtable getDropFilesTables()
    {
        return m_dropFilesTables;
    }
    public Hashtable getCreateFilesTables()
    {
        return m_createFilesTables;
    }
    public Hashtable getCreateFilesIndexes()
    {
        return m_createFilesIndexes;
    }
    public Hashtable getCreateFilesUniqueIndexes()
    {
        return m_createFilesUniqueIndexes;
    }
    public Hashtable getDropFilesUniqueIndexes()
    {
        return m_dropFilesUniqueIndexes;
    }
    public Hashtable getCreateFilesPrimaryConstraints()
    {
        return m_createFilesPrimaryConstraints;
    }
    public Hashtable getCreateFilesReferenceConstraints()
    {
        return m_createFilesReferenceConstraints;
    }
    public Hashtable getDropFilesPrimaryConstraints()
    {
        return m_dropFilesPrimaryConstraints;
    }
    public Hashtable getDropFilesReferenceConstraints()
    {
        return m_dropFilesReferenceConstraints;
    }
    public Hashtable getDropFilesPackageHeaders()
    {
        return m_dropFilesPackageHeaders;
    }
    public Hashtable getDropFilesPackageBodies()
    {
        return m_dropFilesPackageBodies;
    }
    public Hashtable getCreateFilesPackageHeaders()
    {
        return m_createFilesPackageHeaders;
    }
    public Hashtable getCreateFilesPackageBodies()
    {
        return m_createFilesPackageBodies;
    }
    public Hashtable getInsertFilesRows()
    {
        return m_insertFilesRows;
    }
    public Hashtable getDropFilesOld()
    {
        return m_dropFilesOld;
    }

    /**
     This method drops the restart tables and other
     given objects that were kept around in previous versions.

     @param p_dbcon Connection to use in the methods that execute SQL
     @exception InstallModelException
     */
    public void dropOld(Connection p_dbcon)
            throws InstallModelException
    {
        // Runs every statement in the old-objects map; the third argument names the message used
        // when an object is already gone.
        executeDropHashtable("DROPPING_OLD_OBJECTS","DROP_OBJECT",
                "OBJECT_NOT_EXIST",getDropFilesOld(),p_dbcon);
    }

    /**
     This method creates the constraints and drops the indexes
     that interfere with the constraints

     @param p_conn Connection to use
     @exception InstallModelException
     */
    public void addConstraints(Connection p_conn)
            throws InstallModelException
    {
        // Order matters: the unique indexes that would clash with the new keys go first, then
        // primary constraints, then reference constraints, so referenced keys exist before
        // anything that refers to them is declared.
        executeDropHashtable("DELETING_INDEXES_INTERFERE_CONSTRAINTS",
                "DROP_INDEX","INDEX_NOT_EXIST",
                getDropFilesUniqueIndexes(),p_conn);
        // Primary constraints come from the map filled for that purpose; the message key is only
        // what the announcer shows.
        executeGenericHashtable("CREATING_PRIMARY_CONSTRAINTS",
                "CREATE_PRIMARY_CONSTRAINT",
                getCreateFilesPrimaryConstraints(),p_conn);
        // The reference-constraint map also carries the XYF_FILE_PROPERTIES_FK3 trigger built in
        // createFilesHashtables, so this step creates that trigger and its function too.
        executeGenericHashtable("CREATING_REFERENCE_CONSTRAINTS",
                "CREATE_REFERENCE_CONSTRAINT",
                getCreateFilesReferenceConstraints(),p_conn);
    }

    /**
     drops the constraints and creates the unique indexes

     @param p_conn Connection to use
     @exception InstallModelException
     */
    public void dropConstraints(Connection p_conn)
            throws InstallModelException
    {
        // Runs in the reverse order of addConstraints: references are dropped before the primary
        // keys they rely on, and the unique indexes are rebuilt last, so calling the two methods
        // in turn restores the earlier state.
        executeDropHashtable("DROPPING_REFERENCE_CONSTRAINTS",
                "DROP_CONSTRAINT", "CONSTRAINT_NOT_EXIST",
                getDropFilesReferenceConstraints(),p_conn);
        executeDropHashtable("DROPPING_PRIMARY_CONSTRAINTS",
                "DROP_CONSTRAINT", "CONSTRAINT_NOT_EXIST",
                getDropFilesPrimaryConstraints(),p_conn);
        executeGenericHashtable("CREATING_UNIQUE_INDEXES",
                "CREATE_UNIQUE_INDEX",
                getCreateFilesUniqueIndexes(),p_conn);
    }

    public void fixCaselessPaths(Connection p_conn, boolean p_boolean)
            throws BridelinException
    {
        //default version does nothing
    }

    /**
     * Fetches the table handler from the docstore info, which supplies the database-specific DROP
     * text for each SqlTable.
     */
    private void dropAll(Connection p_conn)
            throws BridelinException
    {
        TableHandler l_tableHandler=((DatabaseInfoImpl)m_dbInfo).getTableHandler();
        dropAll(p_conn,l_tableHandler);
    }

    /**
     * Drops in five passes: stored function bodies, their headers, the extra database-specific
     * tables, the old-object map, and finally the registered tables in reverse order. Each
     * statement runs in its own transaction; a SQLException that the docstore info judges
     * acceptable is rolled back and skipped, while any other one aborts the whole drop.
     */
    private void dropAll(Connection p_conn,TableHandler p_handler) throws InstallModelException
    {
        // Holds the key of the object being dropped; it is shared by both package loops only so
        // the announcer and error path can name it.
        String l_pkgName = null;
        Hashtable l_pkgBodies = getDropFilesPackageBodies();
        // An empty map skips the pass entirely, including its progress message.
        if(l_pkgBodies.size() > 0)
        {
            m_announcer.announceShowMessage("DROPPING_STORED_FUNCTIONS",null);
            // Hashtable key order is unspecified, so the statements within one map must not depend
            // on the order in which they run.
            Enumeration l_e = l_pkgBodies.keys();
            PreparedStatement l_stmt = null;
            while(l_e.hasMoreElements())
            {
                l_pkgName = (String) l_e.nextElement();
                m_announcer.announceStoredFunctionDropped(l_pkgName,null);
                try
                {
                    // Committing before each statement means a later rollback discards only that
                    // one statement's work and leaves the connection usable for the next drop.
                    p_conn.commit();
                    // The map value is the full DROP statement; the key is only the name given to
                    // the announcer.
                    l_stmt=p_conn.prepareStatement((String)l_pkgBodies.get(l_pkgName));
                    l_stmt.execute();
                    l_stmt.close();
                    p_conn.commit();
                } catch(SQLException l_sqe) {
                    // Deciding which errors are harmless, such as an object that does not exist,
                    // is left to the database-specific info class; anything it rejects is wrapped
                    // and stops the drop.
                    if (!((DatabaseInfoImpl)m_dbInfo).isSQLExceptionOKDuringDropPkgBodies(l_sqe))
                        throw new InstallModelException("DocstoreInstaller:222",l_sqe);
                    else
                    {
                        try
                        {
                            // Rollback is needed after an accepted failure so the next statement
                            // starts a clean transaction; if rollback itself fails, the drop
                            // stops.
                            p_conn.rollback();
                        }
                        catch (SQLException l_se)
                        {
                            throw new InstallModelException("DocstoreInstaller:230",l_se);
                        }
                    }
                }
            }
        }

        // Headers are dropped only after every body, mirroring install, where headers are created
        // before bodies.
        Hashtable l_pkgHeaders = getDropFilesPackageHeaders();
        if(l_pkgHeaders.size() > 0)
        {
            m_announcer.announceShowMessage("DROPPING_STORED_FUNCTION_HEADERS",null);
            Enumeration l_e = l_pkgHeaders.keys();
            PreparedStatement l_stmt = null;
            while(l_e.hasMoreElements())
            {
                l_pkgName = (String) l_e.nextElement();
                m_announcer.announceStoredFunctionHeaderDropped(l_pkgName,null);
                try
                {
                    p_conn.commit();
                    l_stmt=p_conn.prepareStatement((String)l_pkgHeaders.get(l_pkgName));
                    l_stmt.execute();
                    l_stmt.close();
                    p_conn.commit();
                } catch(SQLException l_sqe) {
                    if (!((DatabaseInfoImpl)m_dbInfo).isSQLExceptionOKDuringDropPkgHeaders(l_sqe))
                        throw new InstallModelException("DocstoreInstaller:253",l_sqe);
                    else
                    {
                        try
                        {
                            p_conn.rollback();
                        } catch (SQLException l_se)
                        {
                            throw new InstallModelException("DocstoreInstaller:260",l_se);
                        }
                    }
                }
            }
        }

        // Starts empty and is reused by the later passes for the name of the current table.
        String l_tableName = "";
        // These are the raw database-specific table drops, distinct from the SqlTable list dropped
        // at the end.
        Hashtable l_dbSpecificTables = getDropFilesTables();
        if(l_dbSpecificTables.size() > 0)
        {
            Enumeration l_e = l_dbSpecificTables.keys();
            while(l_e.hasMoreElements())
            {
                l_tableName = (String) l_e.nextElement();
                PreparedStatement l_stmt = null;
                try
                {
                    // Same per-statement commit and rollback scheme as the package passes, judged
                    // by the table-drop error rule.
                    p_conn.commit();
                    l_stmt = p_conn.prepareStatement((String)l_dbSpecificTables.get(l_tableName));
                    l_stmt.execute();
                    l_stmt.close();
                    p_conn.commit();
                } catch(SQLException l_sqe) {
                    if  (!((DatabaseInfoImpl)m_dbInfo).isSQLExceptionOKDuringDropTables(l_sqe))
                        throw new InstallModelException("DocstoreInstaller:283",l_sqe);
                    else
                    {
                        try
                        {
                            p_conn.rollback();
                        } catch (SQLException l_se)
                        {
                            throw new InstallModelException("DocstoreInstaller:291",l_se);
                        }
                    }
                }
            }
        }

        /*  Drop any "OLD" objects*/
        executeDropHashtable("DROPPING_TABLES","DROP_TABLE",
                null,getDropFilesOld(),p_conn);

        /*  Drop any created tables */
        SqlTable[] l_tables=getFilesTables();
        // Tables are taken for the current version only, so a table whose definition does not
        // exist in this version is not dropped here.
        if(l_tables.length > 0)
        {
            PreparedStatement l_stmt = null;
            // Walks the array from the last entry to the first, the reverse of the registration
            // order in registerDocStoreTables; with the default 27 tables this drops
            // XYF_BLOB_STORAGE at index 26 first and BRIDELIN_VERSION at index 0 last.
            for(int i=(l_tables.length-1);i>=0;i--)
            {
                l_tableName = l_tables[i].getName();
                m_announcer.announceTableDropped(l_tableName,null);
                try
                {
                    p_conn.commit();
                    // The DROP text comes from the table handler rather than a fixed string, so
                    // each database can phrase it for its own dialect.
                    String l_dropSql=p_handler.getDropStatement(l_tables[i]);
                    l_stmt=p_conn.prepareStatement(l_dropSql);
                    l_stmt.execute();
                    l_stmt.close();
                    p_conn.commit();
                } catch(SQLException l_sqe) {
                    // The same acceptance rule as the raw table pass applies, so a table already
                    // removed by an earlier pass does not stop the loop.
                    if (!((DatabaseInfoImpl)m_dbInfo).isSQLExceptionOKDuringDropTables(l_sqe))
                        throw new InstallModelException("DocstoreInstaller:313",l_sqe);
                    else
                    {
                        try
                        {
                            p_conn.rollback();
                        }catch (SQLException l_se)
                        {
                            throw new InstallModelException("DocstoreInstaller:321",l_se);
                        }
                    }
                }
            }
        }
    }
    /**
     * Builds a fresh docstore in a fixed order: pre hook, SqlTable tables, database-specific
     * tables, indexes, seed rows, function headers, function bodies, post hook, version row, then
     * the global registration. Each step relies on the earlier ones, for example seed rows need
     * their tables and function bodies need their headers.
     */
    private void install(Connection p_conn,Connection p_bridelinConn)
            throws BridelinException
    {
        //  Database specific pre-installation steps for the docstore database
        preDocstoreInstallStep(p_conn,p_bridelinConn);

        //  get the table handler of the database in use
        TableHandler l_tableHandler=((DatabaseInfoImpl)m_dbInfo).getTableHandler();

        //  Create Tables
        createTablesAndIndexes(getFilesTables(),l_tableHandler,p_conn);
        // Database-specific tables from the map are created after the common SqlTable tables, so
        // they can refer to those tables.
        executeTableHashtable("CREATING_TABLES",getCreateFilesTables(),p_conn);

        //     Create secondary Indexes
        executeGenericHashtable("CREATING_INDEXES","CREATE_INDEX_FROM_HASH",
                getCreateFilesIndexes(),p_conn);

        //     Insert initial data
        executeRowHashtable("INSERTING_DATA","INSERT_ROW",getInsertFilesRows(),p_conn);

        // Create function headers
        executeGenericHashtable("CREATING_FUNCTION_HEADERS","CREATE_HEADER",
                getCreateFilesPackageHeaders(),p_conn);

        //  Create the stored functions
        executeGenericHashtable("CREATING_STORED_FUNCTIONS","CREATE_STORED_FUNCTION",
                getCreateFilesPackageBodies(),p_conn);

        //  Database specific post-installation steps for the docstore database
        postDocstoreInstallStep(p_conn,p_bridelinConn);

        //     Update bridelin_version table
        m_announcer.announceShowMessage("UPDATING_VERSION_INFO",null);
        try
        {
            // The version recorded is the running code's three-part version, taken from Version,
            // so a later upgrade can tell what this schema was built with.
            setCurrentVersion(Version.getV1(),Version.getV2(),Version.getV3(),p_conn);
            p_conn.commit();
        }
        catch (SQLException l_sqe)
        {
            // A failure while writing or committing the version stops the install before any
            // docstore ID is taken from the global schema.
            throw new InstallModelException("DocstoreInstaller:203","ERROR_UPDATING_VERSION_INFO",l_sqe);
        }

        //     Insert records for the new file system into the xy_file_systems table, assigned an ID
        int l_nextDocstoreId = getNextDocstoreID(p_bridelinConn);
        // The ID comes from the global-schema connection, not the docstore one; if the sequence
        // row held 4, the update makes it 5 and the string stored here is "5".
        String l_docstoreId = Integer.toString(l_nextDocstoreId);
        // The ID is set before the name check because the default name below is formatted from
        // this ID.
        m_dbInfo.getDocstoreId().setValue(l_docstoreId);
        // getValue throws NoValueException when no name was supplied, which is the only signal
        // used to tell a missing name from a given one.
        try
        {
            // Works if the name was set, fails if the name wasn't set
            m_dbInfo.getDocstoreName().getValue();
        }
        catch (NoValueException l_nve)
        {
            // Make up a name
            m_dbInfo.getDocstoreName().setValue(InstallerUtil.getTranslatedString("DOCUMENT_STORE_NAME_FORMAT",m_dbInfo.getDocstoreId().getValue()));
        }
        // The insertFileSystem call below writes the new docstore's ID, name, credentials, driver,
        // URL and database type into the global schema through that schema's own installer, which
        // must be a GlobalSchemaInstaller at run time.
        m_announcer.announceRowFilledIn("XY_FILE_SYSTEMS",m_dbInfo.getDocstoreId().getValue(),null);
        ((GlobalSchemaInstaller)((DatabaseInfoImpl)m_dbInfo.getGlobalSchemaInfo()).getInstaller()).insertFileSystem(
                m_dbInfo.getDocstoreId().getValue(),
                m_dbInfo.getDocstoreName().getValue(),
                m_dbInfo.getUsername().getValue(),
                ((DatabaseInfoImpl)m_dbInfo).getPassword().getValue(),
                m_dbInfo.getDriverClassName(),
                m_dbInfo.getJDBCURL(),
                getDatabaseType(),
                p_bridelinConn);

        // The docstore connection is committed before the global one, and a failure on either is
        // wrapped in InstallModelException.
        try
        {
            p_conn.commit();
            p_bridelinConn.commit();
        } catch (SQLException l_sqe) {
            throw new InstallModelException("PostgresDocstoreInfo:133","ERROR_COMMITTING_DURING_DOCSTORE_CREATION",l_sqe);
        }

        // Analysis runs only after both commits, so it sees the finished schema and seed rows.
        m_dbInfo.analyzeDatabase();
    }

    /**
     *  Get a new docstore ID.
     *  To maintain consistency, use this method for getting a new docstore ID whenever possible.
     *
     */
    private int getNextDocstoreID(Connection p_dbcon)
            throws InstallModelException
    {
        // Increments and reads the shared XY_SEQUENCES row for xy_file_systems on one connection,
        // then commits so the new value is kept and the row's lock is let go. If no such row
        // exists, the update touches nothing, the select returns nothing and an
        // InstallModelException is thrown; that exception is not a SQLException, so it passes the
        // outer catch unchanged.
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try
        {
            try
            {
                l_stmt = p_dbcon.prepareStatement ("UPDATE XY_SEQUENCES SET NEXT_VALUE = NEXT_VALUE + 1 WHERE SEQUENCE_NAME = 'xy_file_systems' ");
                l_stmt.executeUpdate();
                l_stmt.close();
                // Clearing the reference after closing keeps the finally block from closing the
                // same statement twice if preparing the select fails.
                l_stmt = null;
                l_stmt = p_dbcon.prepareStatement ("SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xy_file_systems' ");
                l_rset = l_stmt.executeQuery();
                // Only the first row is read; the value returned is the one after the increment,
                // so two installs never get the same ID from the same row.
                if ( l_rset.next() )
                {
                    int l_nextValue = l_rset.getInt(1);
                    p_dbcon.commit();
                    return l_nextValue;
                }
                throw new InstallModelException("PostgresDocstoreInfo:294","XY_FILE_SYSTEM_SEQUENCE_NOT_FOUND");
            }
            finally
            {
                // Result set and statement are closed in the finally block on both the return and
                // the throw paths; a SQLException while closing is wrapped by the outer catch.
                if ( l_rset != null )
                {
                    l_rset.close();
                }
                if ( l_stmt != null )
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InstallModelException("DocstoreInstaller:308","",l_sqe);
        }
    }

    /**
     Hook for subclasses to add steps needed prior to doc store installation
     */
    public void preDocstoreInstallStep(Connection p_filesDBCon,Connection p_bridelinDBCon)
            throws BridelinException
    {
        // Nothing doing by default
    }

    /**
     Hook for subclasses to add steps needed upon doc store installation
     */
    public void postDocstoreInstallStep(Connection p_filesDBCon,Connection p_bridelinDBCon)
            throws BridelinException
    {
        // Nothing doing by default
    }

    /**
     Returns array of database specific tables for this installer
     @return array of database specific tables
     */
    public com.bridelin.common.dbAbstract.SqlTable[] getDatabaseSpecificTables()
    {
        // The default adds only XYF_BLOB_STORAGE, the table the XYF_BLOB_WRITE function writes
        // into; a subclass overrides this to supply its own tables.
        SqlTable[] l_databaseSpecificTables = {
                XYF_BLOB_STORAGE.getInstance()
        };
        return l_databaseSpecificTables;
    }

    /**
     Return all possible tables for this version
     @return File Tables
     */
    public SqlTable[] getFilesTables()
    {
        // Filters the full list by the version of the running code, so this is what install
        // creates and dropAll removes.
        return getFilesTables(Version.getV1(),Version.getV2(),Version.getV3());
    }
    
    /**
     Returns a filtered list of all possible tables, based on upgrade
     version. Handles keeping all tables in one section of the code.
     This varies by subclass
     @return File Tables
     */
    public SqlTable[] getFilesTables( int major, int minor, int patch )
    {
        // Keeps each registered table whose version reports it exists in the given major, minor
        // and patch, preserving the registration order that creation and the reverse drop rely on.
        // If no table matches, an empty array is returned.
        SqlTable l_table = null;

        List l_tableList = Arrays.asList( m_filesTables );
        Vector l_versionTables = new Vector();

        ListIterator l_itr = l_tableList.listIterator();
        while ( l_itr.hasNext() )
        {
            l_table = (SqlTable)l_itr.next();
            if ( l_table.getVersion().existsInVersion( major, minor, patch ) )
            { l_versionTables.add( l_table ); }
        }

        SqlTable[] l_return = new SqlTable[l_versionTables.size()];
        // toArray fills the presized array, so the result is typed as SqlTable[] and the cast
        // cannot fail.
        l_return = (SqlTable[])l_versionTables.toArray( l_return );

        return l_return;
    }

    /**
     *  What type of db is this installer for???
     *
     */
    public String getDatabaseType()
    {
        // This value is passed to insertFileSystem as the database type stored in the global
        // schema; subclasses for other databases override it.
        return "postgresql";
    }

    /**
       Determines if the table is in the list of old objects to drop.

       @param l_truncatedTableName
       @return boolean value
     **/
    public boolean isTableInDropOldList(String l_truncatedTableName)
    {
        // Looks up by map key, such as V2_XYF_FILES, not by the text of the DROP statement; a null
        // name makes Hashtable.get throw NullPointerException.
        return (getDropFilesOld().get(l_truncatedTableName) != null) ? true : false;
    }

    /**
     * Replaces every SQL map with a new one and fills them, so any entries a caller added earlier
     * are lost; each value is one statement string run as a whole by the execute helpers.
     */
    protected void createFilesHashtables()
    {
        m_createFilesReferenceConstraints=new Hashtable();
        m_createFilesPrimaryConstraints=new Hashtable();
        m_dropFilesPrimaryConstraints=new Hashtable();
        m_dropFilesReferenceConstraints=new Hashtable();
        m_dropFilesTables=new Hashtable();
        m_createFilesTables=new Hashtable();
        m_createFilesIndexes=new Hashtable();
        m_createFilesUniqueIndexes=new Hashtable();
        m_dropFilesUniqueIndexes=new Hashtable();
        m_dropFilesPackageHeaders=new Hashtable();
        m_dropFilesPackageBodies=new Hashtable();
        m_createFilesPackageHeaders=new Hashtable();
        m_createFilesPackageBodies=new Hashtable();
        m_insertFilesRows=new Hashtable();
        m_dropFilesOld=new Hashtable();

        /**
         *  Adding a trigger for XYF_FILE_PROPERTIES to prevent inserting invalid versions
         *
         */
        m_createFilesReferenceConstraints.put("XYF_FILE_PROPERTIES_FK3",
                "CREATE FUNCTION XYF_FILE_PROPERTIES_TRIGGER() " +
                "RETURNS OPAQUE " +
                "AS ' " +
                "DECLARE " +
                " V_NUMVERSIONS INTEGER; " +
                "BEGIN " +
                " IF NEW.VERSION_ID != -1 THEN " +
                "   SELECT COUNT(*) " +
                "   INTO V_NUMVERSIONS " +
                "   FROM XYF_FILE_VERSIONS " +
                "   WHERE FILE_VERSION_ID = NEW.VERSION_ID; " +
                "   IF V_NUMVERSIONS !=1 THEN " +
                "     RAISE EXCEPTION ''Invalid Version in Property Insert''; " +
                "   END IF; " +
                " END IF; " +
                " RETURN NEW; " +
                "END; " +
                "' " +
                "LANGUAGE 'plpgsql'; " +
                "CREATE TRIGGER XYF_FILE_PROPERTIES_FK3 " +
                "BEFORE INSERT OR UPDATE ON XYF_FILE_PROPERTIES " +
                "FOR EACH ROW EXECUTE PROCEDURE XYF_FILE_PROPERTIES_TRIGGER(); ");

        // Uses the same key as the create entry so dropConstraints removes the trigger before its
        // function, the only order the database accepts.
        m_dropFilesReferenceConstraints.put("XYF_FILE_PROPERTIES_FK3",
                "DROP TRIGGER XYF_FILE_PROPERTIES_FK3 ON XYF_FILE_PROPERTIES; " +
                "DROP FUNCTION XYF_FILE_PROPERTIES_TRIGGER(); ");


        //XYF_BLOB_WRITE
        m_dropFilesPackageBodies.put("XYF_BLOB_WRITE",
                "DROP FUNCTION XYF_BLOB_WRITE(INTEGER, INTEGER, BYTEA, INTEGER, BYTEA,"+
                "                                       INTEGER, BYTEA, INTEGER, BYTEA,"+
                "                                       INTEGER, BYTEA, INTEGER, BYTEA,"+
                "                                       INTEGER, BYTEA)");
        // Takes a blob ID in $1 and seven pairs of last byte and data; each pair whose last byte
        // is not -1 becomes one XYF_BLOB_STORAGE row, and the function returns the blob ID. For
        // example, with $2 = 1023 and $4 through $14 all -1, only one row (ID, 1023, $3) is
        // inserted.
        m_createFilesPackageBodies.put("XYF_BLOB_WRITE",
                "CREATE FUNCTION XYF_BLOB_WRITE (INTEGER, INTEGER, BYTEA, INTEGER, BYTEA,"+
                "                                          INTEGER, BYTEA, INTEGER, BYTEA,"+
                "                                          INTEGER, BYTEA, INTEGER, BYTEA,"+
                "                                          INTEGER, BYTEA) RETURNS INTEGER AS ' "+
                "BEGIN "+
                "  IF $2 != -1 THEN "+
                "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $2, $3); "+
                "  END IF; "+
                "  IF $4 != -1 THEN "+
                "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $4, $5); "+
                "  END IF; "+
                "  IF $6 != -1 THEN "+
                "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $6, $7); "+
                "  END IF; "+
                "  IF $8 != -1 THEN "+
                "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $8, $9); "+
                "  END IF; "+
                "  IF $10 != -1 THEN "+
                "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $10, $11); "+
                "  END IF; "+
                "  IF $12 != -1 THEN "+
                "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $12, $13); "+
                "  END IF; "+
                "  IF $14 != -1 THEN "+
                "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $14, $15); "+
                "  END IF; "+
                "RETURN $1; "+
                "END;' LANGUAGE 'plpgsql' ");

        //XYF_PERMISSIONS
        //pass in fileID, principal ID
        m_dropFilesPackageBodies.put("XYF_PERMISSIONS",
                "DROP FUNCTION XYF_PERMISSIONS(INTEGER, INTEGER)");
        // Given a file ID and principal ID, returns eight flag characters, each the MAX of that
        // flag over the file's ACL rows whose principal is one of the caller's cached alternates,
        // then the MAX digest; missing values default to N and 00. Then for every ACL row of the
        // file it appends # followed by the row's principal ID and its eight flags, and ends with
        // >. A file with no ACL rows yields NNNNNNNN00>.
        m_createFilesPackageBodies.put("XYF_PERMISSIONS",
                "CREATE FUNCTION XYF_PERMISSIONS (INTEGER, INTEGER) RETURNS TEXT AS ' "+
                "DECLARE "+
                "  L_OUT TEXT; "+
                "  L_OUTROW RECORD; "+
                "BEGIN "+
                "     SELECT COALESCE(MAX(READ_FLAG),''N''::TEXT) || "+
                "     COALESCE(MAX(WRITE_FLAG),''N''::TEXT) || "+
                "     COALESCE(MAX(DELETE_FLAG), ''N''::TEXT) || "+
                "     COALESCE(MAX(PERMISSION_FLAG), ''N''::TEXT) || "+
                "     COALESCE(MAX(CHILD_INHERIT_READ_FLAG),''N''::TEXT) || "+
                "     COALESCE(MAX(CHILD_INHERIT_WRITE_FLAG),''N''::TEXT) || "+
                "     COALESCE(MAX(CHILD_INHERIT_DELETE_FLAG), ''N''::TEXT) || "+
                "     COALESCE(MAX(CHILD_INHERIT_PERMISSION_FLAG), ''N''::TEXT) || "+
                "     COALESCE(MAX(DIGEST), ''00''::TEXT) INTO L_OUT "+
                "     FROM XYF_ENTRY_ACLS XEA, XYF_CACHED_PRINCIPALS XCP "+
                "     WHERE XEA.PRINCIPAL_ID = XCP.ALT_PRINCIPAL_ID "+
                "     AND XEA.FILE_ID = $1 "+
                "     AND XCP.PRINCIPAL_ID = $2; "+
                "     FOR L_OUTROW IN SELECT PRINCIPAL_ID, READ_FLAG, WRITE_FLAG, "+
                "       DELETE_FLAG, PERMISSION_FLAG, CHILD_INHERIT_READ_FLAG, "+
                "       CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, "+
                "       CHILD_INHERIT_PERMISSION_FLAG FROM XYF_ENTRY_ACLS "+
                "      WHERE FILE_ID = $1 LOOP "+
                "      L_OUT := L_OUT || ''#''::TEXT; "+
                "       L_OUT := L_OUT || L_OUTROW.PRINCIPAL_ID; "+
                "       L_OUT := L_OUT || L_OUTROW.READ_FLAG; "+
                "       L_OUT := L_OUT || L_OUTROW.WRITE_FLAG; "+
                "       L_OUT := L_OUT || L_OUTROW.DELETE_FLAG; "+
                "       L_OUT := L_OUT || L_OUTROW.PERMISSION_FLAG; "+
                "       L_OUT := L_OUT || L_OUTROW.CHILD_INHERIT_READ_FLAG; "+
                "       L_OUT := L_OUT || L_OUTROW.CHILD_INHERIT_WRITE_FLAG; "+
                "       L_OUT := L_OUT || L_OUTROW.CHILD_INHERIT_DELETE_FLAG; "+
                "       L_OUT := L_OUT || L_OUTROW.CHILD_INHERIT_PERMISSION_FLAG; "+
                "     END LOOP; "+
                "       L_OUT := L_OUT || ''>''::TEXT; "+
                "     RETURN L_OUT; "+
                "END;' LANGUAGE 'plpgsql' ");

        // Maps principal 1 to itself, so a permission check made as principal 1 matches ACL rows
        // granted to principal 1 through the XYF_CACHED_PRINCIPALS join in XYF_PERMISSIONS.
        m_insertFilesRows.put("XYF_CACHED_PRINCIPALS/ALL_PRINCIPALS",
                "INSERT INTO XYF_CACHED_PRINCIPALS (PRINCIPAL_ID, ALT_PRINCIPAL_ID, DIGEST) VALUES (1, 1, NULL)");
        // Seeds the one-row BRIDELIN_DUAL table; the keys in this map are labels only and take no
        // part in the SQL.
        m_insertFilesRows.put("BRIDELIN_DUAL",
                "INSERT INTO BRIDELIN_DUAL VALUES ('X')");
        // Fixes internal IDs 1 to 5 for the built-in principals, the first of which matches the
        // cached principal row above.
        m_insertFilesRows.put("XYF_PRINCIPAL_LOOKUPS_1",
                "INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (1, 'ALL_PRINCIPALS@PUBLIC') ");
        m_insertFilesRows.put("XYF_PRINCIPAL_LOOKUPS_2",
                "INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (2, 'NOBODY@PUBLIC') ");
        m_insertFilesRows.put("XYF_PRINCIPAL_LOOKUPS_3",
                "INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (3, 'AUTHENTICATED@PUBLIC') ");
        m_insertFilesRows.put("XYF_PRINCIPAL_LOOKUPS_4",
                "INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (4, 'OWNER@PUBLIC') ");
        m_insertFilesRows.put("XYF_PRINCIPAL_LOOKUPS_5",
                "INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (5, 'NO_USER@PUBLIC') ");
        // Seeds a root directory row with zero usage counters, the current time as both period and
        // total start, quota -1 and bandwidth ID 0.
        m_insertFilesRows.put("XYF_BANDWIDTH_USAGE_1",
                "INSERT INTO XYF_BANDWIDTH_USAGE (DIRECTORY, DIRECTORY_VIRTUAL_SERVER,   "+
                "PERIOD_START,  BYTES_THIS_PERIOD,   TOTAL_START, BYTES_TOTAL,   BANDWIDTH_QUOTA, BANDWIDTH_ID) VALUES  "+
                "('/', 0, CURRENT_TIMESTAMP, 0, CURRENT_TIMESTAMP, 0, -1, 0)");

        // Each key is the name isTableInDropOldList checks, and each value is the statement
        // dropOld runs; keys that match an existing key replace its value.
        m_dropFilesOld.put("V2_UPGRADE_RESTART",
                "DROP TABLE V2_UPGRADE_RESTART");
        m_dropFilesOld.put("V2_XYF_BANDWIDTH_USAGE",
                "DROP TABLE V2_XYF_BANDWIDTH_USAGE");
        m_dropFilesOld.put("V2_XYF_DELETE_HISTORY",
                "DROP TABLE V2_XYF_DELETE_HISTORY");
        m_dropFilesOld.put("V2_XYF_ENTRY_ACLS",
                "DROP TABLE V2_XYF_ENTRY_ACLS");
        m_dropFilesOld.put("V2_XYF_FILE_PROPERTIES",
                "DROP TABLE V2_XYF_FILE_PROPERTIES");
        m_dropFilesOld.put("V2_XYF_FILE_VERSIONS",
                "DROP TABLE V2_XYF_FILE_VERSIONS");
        m_dropFilesOld.put("V2_XYF_FILES",
                "DROP TABLE V2_XYF_FILES");
        m_dropFilesOld.put("V2_XYF_FILE_LOCKS",
                "DROP TABLE V2_XYF_FILE_LOCKS");
        m_dropFilesOld.put("V2_XYF_LOCKS",
                "DROP TABLE V2_XYF_LOCKS");
        m_dropFilesOld.put("V2_XYF_LOGS",
                "DROP TABLE V2_XYF_LOGS");
        m_dropFilesOld.put("V2_XYF_NAMESPACES",
                "DROP TABLE V2_XYF_NAMESPACES");
        m_dropFilesOld.put("V2_XYF_PROPERTY_NAMESPACES",
                "DROP TABLE V2_XYF_PROPERTY_NAMESPACES");
        m_dropFilesOld.put("V302_UPGRADE_RESTART",
                "DROP TABLE V302_UPGRADE_RESTART");
        m_dropFilesOld.put("V302_XYF_FILES",
                "DROP TABLE V302_XYF_FILES");
        m_dropFilesOld.put("V302_XYF_FILE_PROPERTIES",
                "DROP TABLE V302_XYF_FILE_PROPERTIES");
        m_dropFilesOld.put("V302_XYF_FILE_VERISONS",
                "DROP TABLE V302_XYF_FILE_VERSIONS");
        m_dropFilesOld.put("V302_XYF_CACHED_PRINCIPALS",
                "DROP TABLE V302_XYF_CACHED_PRINCIPALS");
        m_dropFilesOld.put("V302_XYF_ENTRY_ACLS",
                "DROP TABLE V302_XYF_ENTRY_ACLS");
        m_dropFilesOld.put("V302_XYF_LOCKS",
                "DROP TABLE V302_XYF_LOCKS");
        m_dropFilesOld.put("V302_XYF_LOGS",
                "DROP TABLE V302_XYF_LOGS");
        m_dropFilesOld.put("V302_XYF_DELETE_HISTORY",
                "DROP TABLE V302_XYF_DELETE_HISTORY");
        // The key does not have to match the object dropped; this entry removes a sequence, not a
        // table.
        m_dropFilesOld.put("V302_PRINCIPAL_SEQ",
                "DROP SEQUENCE PRINCIPALSEQ");
        m_dropFilesOld.put("V302_TEMP_LOOKUPS",
                "DROP TABLE V302_TEMP_LOOKUPS");
        m_dropFilesOld.put("V311_UPGRADE_RESTART",
                "DROP TABLE V311_UPGRADE_RESTART");
        m_dropFilesOld.put("V311_XYF_BLOBS",
                "DROP TABLE V311_XYF_BLOBS");
        m_dropFilesOld.put("V311_XYF_FILES",
                "DROP TABLE V311_XYF_FILES");
        m_dropFilesOld.put("V311_XYF_DELETE_HISTORY",
                "DROP TABLE V311_XYF_DELETE_HISTORY");
        m_dropFilesOld.put("V320_UPGRADE_RESTART",
                "DROP TABLE V320_UPGRADE_RESTART");
        m_dropFilesOld.put("V330_UPGRADE_RESTART",
                "DROP TABLE V330_UPGRADE_RESTART");
        m_dropFilesOld.put("V330_PRINCIPAL_SEQ",
                "DROP SEQUENCE PATHIDSEQ");
        m_dropFilesOld.put("V403_XYF_BLOBS",
                "DROP TABLE V403_XYF_BLOBS");
        m_dropFilesOld.put("V422_XYF_BLOBS",
                "DROP TABLE V422_XYF_BLOBS");
        m_dropFilesOld.put("V330_XYF_BLOBS",
                "DROP TABLE V330_XYF_BLOBS");
        m_dropFilesOld.put("TEMP_XYF_BLOBS",
                "DROP TABLE TEMP_XYF_BLOBS");
        m_dropFilesOld.put("V330_XYF_URLS",
                "DROP TABLE V330_XYF_URLS");
        m_dropFilesOld.put("V330_XYF_FILES",
                "DROP TABLE V330_XYF_FILES");
        m_dropFilesOld.put("V330_XYF_FILE_PROPERTIES",
                "DROP TABLE V330_XYF_FILE_PROPERTIES");
        m_dropFilesOld.put("V330_XYF_PROPERTY_NAMESPACES",
                "DROP TABLE V330_XYF_PROPERTY_NAMESPACES");
        m_dropFilesOld.put("V400_UPGRADE_RESTART",
                "DROP TABLE V400_UPGRADE_RESTART");
        m_dropFilesOld.put("V400_XYF_BANDWIDTH_USAGE",
                "DROP TABLE V400_XYF_BANDWIDTH_USAGE");
        m_dropFilesOld.put("V400_XYF_CACHED_PRINCIPALS",
                "DROP TABLE V400_XYF_CACHED_PRINCIPALS");
        m_dropFilesOld.put("V400_XYF_COMMENTS",
                "DROP TABLE V400_XYF_COMMENTS");
        m_dropFilesOld.put("V400_XYF_DELETE_HISTORY",
                "DROP TABLE V400_XYF_DELETE_HISTORY");
        m_dropFilesOld.put("V400_XYF_FILE_LOCKS",
                "DROP TABLE V400_XYF_FILE_LOCKS");
        m_dropFilesOld.put("V400_XYF_FILE_PROPERTIES",
                "DROP TABLE V400_XYF_FILE_PROPERTIES");
        m_dropFilesOld.put("V400_XYF_LOCKS",
                "DROP TABLE V400_XYF_LOCKS");
        m_dropFilesOld.put("V400_XYF_LOGS",
                "DROP TABLE V400_XYF_LOGS");
        m_dropFilesOld.put("V400_XYF_NAMESPACES",
                "DROP TABLE V400_XYF_NAMESPACES");
        m_dropFilesOld.put("V400_XYF_PRINCIPAL_LOOKUPS",
                "DROP TABLE V400_XYF_PRINCIPAL_LOOKUPS");
        m_dropFilesOld.put("V400_XYF_PROPERTY_NAMESPACES",
                "DROP TABLE V400_XYF_PROPERTY_NAMESPACES");
        m_dropFilesOld.put("V400_XYF_SIZE_OFFSET",
                "DROP TABLE V400_XYF_SIZE_OFFSET");
        m_dropFilesOld.put("V400_XYF_SUBSCRIPTIONS",
                "DROP TABLE V400_XYF_SUBSCRIPTIONS");
        m_dropFilesOld.put("V400_XYF_TICKETS",
                "DROP TABLE V400_XYF_TICKETS");
        m_dropFilesOld.put("V400_BRIDELIN_DUAL",
                "DROP TABLE V400_BRIDELIN_DUAL");
        m_dropFilesOld.put("V400_BRIDELIN_VERSION",
                "DROP TABLE V400_BRIDELIN_VERSION");
        m_dropFilesOld.put("V410_XYF_BANDWIDTH_USAGE",
                "DROP TABLE V410_XYF_BANDWIDTH_USAGE");
        m_dropFilesOld.put("410_XYF_NAMESPACES",
                "DROP TABLE 410_XYF_NAMESPACES");
        m_dropFilesOld.put("V410_XYF_NAMESPACES",
                "DROP TABLE V410_XYF_NAMESPACES");
        m_dropFilesOld.put("V410_XYF_FILE_INDEXED_PROPS",
                "DROP TABLE V410_XYF_FILE_INDEXED_PROPS");
        m_dropFilesOld.put("V410_XYF_FILE_PROPERTIES",
                "DROP TABLE V410_XYF_FILE_PROPERTIES");
        m_dropFilesOld.put("V410_XYF_PROPERTY_NAMESPACES",
                "DROP TABLE V410_XYF_PROPERTY_NAMESPACES");
        // VeryTempUpgrade
        m_dropFilesOld.put("V410_UPGRADE_RESTART",
                "DROP TABLE V410_UPGRADE_RESTART");
        m_dropFilesOld.put("V410_2_XYF_FILE_INDEXED_PROPS",
                "DROP TABLE V410_2__XYF_FILE_INDEXED_PROPS");
        m_dropFilesOld.put("V420_XYF_LOGS",
                "DROP TABLE V420_XYF_LOGS");
        m_dropFilesOld.put("V410_2_XYF_FILE_INDEXED_PROPS",
                "DROP TABLE V410_2_XYF_FILE_INDEXED_PROPS");
        m_dropFilesOld.put("V420_UPGRADE_RESTART",
                "DROP TABLE V420_UPGRADE_RESTART");
        m_dropFilesOld.put("V430_XYF_LOGS",
                "DROP TABLE V430_XYF_LOGS");
        m_dropFilesOld.put("V430_12_XYF_LOGS",
                "DROP TABLE V430_12_XYF_LOGS");
        m_dropFilesOld.put("V410_PROP_TEMP",
                "DROP TABLE V410_PROP_TEMP");
        // End VTU
        m_dropFilesOld.put("V500_XYF_PROPERTY_NAMESPACES",
                "DROP TABLE V500_XYF_PROPERTY_NAMESPACES");

        // These two current table names are also listed here, so dropOld drops them along with the
        // older copies.
        m_dropFilesOld.put("XYF_FILE_PROPERTIES",
                "DROP TABLE XYF_FILE_PROPERTIES");
        m_dropFilesOld.put("XYF_FILE_INDEXED_PROPS",
                "DROP TABLE XYF_FILE_INDEXED_PROPS");
    }

    /**
       Registers the docstore tables; subclasses may override to register other tables
     */
    protected void registerDocStoreTables()
    {
        // Common tables come first in a fixed order, followed by the database-specific ones;
        // getFilesTables keeps this order and dropAll walks it backward.
        SqlTable[] l_commonTables = {
                BRIDELIN_VERSION.getInstance(),
                BRIDELIN_DUAL.getInstance(),
                XYF_FILES.getInstance(),
                XYF_URLS.getInstance(),
                XYF_FILE_PROPERTIES.getInstance(),
                XYF_PROPERTIES.getInstance(),
                XYF_PROPERTY_NAMESPACES.getInstance(),
                XYF_FILE_INDEXED_PROPS.getInstance(),
                XYF_INDEXED_PROPERTIES.getInstance(),
                XYF_FILE_VERSIONS.getInstance(),
                XYF_CACHED_PRINCIPALS.getInstance(),
                XYF_PRINCIPAL_LOOKUPS.getInstance(),
                XYF_ENTRY_ACLS.getInstance(),
                XYF_LOCKS.getInstance(),
                XYF_FILE_LOCKS.getInstance(),
                XYF_LOGS.getInstance(),
                XYF_BANDWIDTH_USAGE.getInstance(),
                XYF_DELETE_HISTORY.getInstance(),
                XYF_BLOBS.getInstance(),
                XYF_TICKETS.getInstance(),
                XYF_COMMENTS.getInstance(),
                XYF_SIZE_OFFSET.getInstance(),
                XYF_SIZE_OFFSET_COMMITTED.getInstance(),
                XYF_SUBSCRIPTIONS.getInstance(),
                XYF_ACTION_LOG.getInstance(),
                XYF_ACTION_LOG_PARAMS.getInstance()
        };
        // With the default override this holds one table, so m_filesTables gets 26 plus 1, or 27,
        // entries.
        SqlTable[] l_databaseSpecificTables = getDatabaseSpecificTables();
        m_filesTables = new SqlTable[l_commonTables.length + l_databaseSpecificTables.length];
        // Copies the common tables to the front and the database-specific ones straight after
        // them, leaving no gap.
        System.arraycopy(l_commonTables,0,m_filesTables,0,l_commonTables.length);
        System.arraycopy(l_databaseSpecificTables,0,m_filesTables,l_commonTables.length,l_databaseSpecificTables.length);
    }

    /**
     * Every table this installer knows for any version; null until the constructor runs
     * registerDocStoreTables.
     */
    protected SqlTable[] m_filesTables=null;
    /**
     * Each map below has a label key and a SQL statement value, and is null until
     * createFilesHashtables runs.
     */
    protected Hashtable m_insertFilesRows;
    protected Hashtable m_dropFilesTables;
    protected Hashtable m_createFilesTables;
    protected Hashtable m_createFilesIndexes;
    protected Hashtable m_createFilesUniqueIndexes;
    protected Hashtable m_dropFilesUniqueIndexes;
    protected Hashtable m_createFilesPrimaryConstraints;
    protected Hashtable m_createFilesReferenceConstraints;
    protected Hashtable m_dropFilesPrimaryConstraints;
    protected Hashtable m_dropFilesReferenceConstraints;
    protected Hashtable m_dropFilesPackageHeaders;
    protected Hashtable m_dropFilesPackageBodies;
    protected Hashtable m_createFilesPackageHeaders;
    protected Hashtable m_createFilesPackageBodies;
    protected Hashtable m_dropFilesOld;
    /**
     * Supplies the connections, table handler and drop error rules; most calls cast it to
     * DatabaseInfoImpl.
     */
    protected DocstoreInfoInternal m_dbInfo;

    /**
     * Registers this class's header string with ClassVersionCache once, when the class is loaded.
     */
    static
    {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/engine/DocstoreInstaller.java,v 51.9 2006/09/13 02:09:41 devuser Exp $");
    }
}
