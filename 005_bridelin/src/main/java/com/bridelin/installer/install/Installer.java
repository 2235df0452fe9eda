package com.bridelin.installer.install;

import com.bridelin.HotfixVersion;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Generic class that contains all of the methods for installing
 * objects given a set of tables/rows/indexes/foreignkeys/functions.
 *
 */
public abstract class Installer
{
    private SqlTable[] m_tables = new SqlTable[0];
    private HashMap<String, String> m_insertRows = new HashMap<String, String>();
    private HashMap<String, String> m_dropTables = new HashMap<String, String>();
    private HashMap<String, String> m_dbSpecificTables = new HashMap<String, String>();  
    private HashMap<String, String> m_dbSpecificIndexes = new HashMap<String, String>();
    private HashMap<String, String> m_dropPackageHeaders = new HashMap<String, String>();
    private HashMap<String, String> m_dropPackageBodies = new HashMap<String, String>();
    private HashMap<String, String> m_createPackageHeaders = new HashMap<String, String>();
    private HashMap<String, String> m_createPackageBodies = new HashMap<String, String>();
    private HashMap<String, String> m_dropSequences = new HashMap<String, String>();
    private HashMap<String, String> m_createSequences = new HashMap<String, String>();
    private HashMap<String, String> m_dropOld = new HashMap<String, String>();

    /**
     * Installs the tables, indexes, sequences, rows and stored functions.
     * @throws BridelinException 
     */
    public void install() throws BridelinException
    {
        // Each step below commits its own work, so a failure part way leaves every earlier table,
        // index, sequence, row and function in place. Only the statement that failed is left
        // uncommitted.
        Connection l_conn = null;
        try
        {
            try
            {
                l_conn = getDatabaseInfo().createConnection();
                TableHandler l_tableHandler = getDatabaseInfo().getTableHandler();    
                // create tables
                createTablesAndIndexes(getTables(), l_tableHandler, l_conn);

                // execute database-specific table creation operations
                executeTableHashMap("CREATING_TABLES", m_dbSpecificTables, l_conn);                
                // execute database-specific index creation operations
                executeGenericHashMap("CREATING_INDEXES",
                                      "CREATE_INDEX_FROM_HASH",
                                      m_dbSpecificIndexes,
                                      l_conn);
                // execute create sequences and triggers
                executeGenericHashMap("CREATING_SEQUENCES",
                                      "CREATE_SEQUENCE",
                                      getCreateSequencesSql(),
                                      l_conn);
                // insert rows into needed tables
                executeRowHashMap("INSERTING_DATA", "INSERT_ROW",
                                  getInsertRowsSql(), l_conn);
                // create stored function headers
                executeGenericHashMap("CREATING_FUNCTION_HEADERS",
                                      "CREATE_HEADER",
                                      m_createPackageHeaders,
                                      l_conn);
                
                // create stored function bodies
                executeGenericHashMap("CREATING_STORED_FUNCTIONS",
                                      "CREATE_STORED_FUNCTION",
                                      getCreatePackageBodiesSql(),
                                      l_conn);
                // After this commit the rollback in the finally block has nothing left to undo. If
                // an earlier step throws, that rollback discards only the statement that had not
                // yet been committed.
                l_conn.commit();
            } finally
            {
                if (l_conn != null)
                {
                    // The rollback runs before close on every path, so no open transaction is
                    // handed back with the connection. A SQLException thrown here or by close is
                    // wrapped like one thrown by any install step.
                    l_conn.rollback();
                    l_conn.close();                    
                }
            }
        } catch (SQLException l_se)
        {
            // Every SQLException from opening, committing, rolling back or closing the connection
            // surfaces as this InstallModelException. Failures inside the install steps already
            // arrive wrapped as InstallModelException and pass through unchanged.
            throw new InstallModelException("Installer:129" , l_se);
        }

    }
    
    /**
     * Runs only the drop-old list, announcing each key. Failures on single objects are announced
     * with the OBJECT_NOT_EXIST warning and then skipped. Any SQLException from the connection
     * itself is ignored, so this method never reports a database error to the caller.
     */
    public void dropOld() throws InstallModelException, NoValueException
    {
        Connection l_conn = null;
        try
        {
            try
            {
                l_conn = getDatabaseInfo().createConnection();
                //drop old objects
                executeDropHashMap("DROPPING_OLD_OBJECTS",           
                                   "DROP_OBJECT",
                                   "OBJECT_NOT_EXIST",
                                   m_dropOld,
                                   l_conn);
            } finally
            {
                if (l_conn != null)
                {
                    l_conn.rollback();
                    l_conn.close();                    
                }
            }
        } catch (SQLException l_se)
        {
        }

    }
   
    /**
     * Drops the stored functions, sequences, constraints and tables.
     * @throws BridelinException 
     */
    public void dropAll() throws BridelinException
    {
        //get the tablehandler and a connection for our user
        TableHandler l_tableHandler = getDatabaseInfo().getTableHandler();
        // All drops in this method share this one connection. Each statement is committed on its
        // own, so an accepted failure can be rolled back without losing the drops that already
        // succeeded.
        Connection l_conn = getDatabaseInfo().createConnection();
        try
        {
        
        // drop stored function bodies
        //if bodies then announce
        HashMap<String, String> l_pkgBodies = getDropPackageBodiesSql();
        // Drop order is function bodies, then headers, then sequences, then the database-specific
        // table statements, then the old objects, then constraints, and tables last. Each group is
        // gone before anything it may depend on is dropped.
        if (l_pkgBodies.size() > 0)
        {
            getDatabaseInfo().getAnnouncer().announceShowMessage(
                    "DROPPING_STORED_FUNCTIONS", null);
            Iterator<String> l_i = l_pkgBodies.keySet().iterator();
            while (l_i.hasNext())
            {
                String l_pkgName = l_i.next();
                getDatabaseInfo().getAnnouncer().announceStoredFunctionDropped(
                        l_pkgName, null);
                
                //now try to execute the drop statement
                try
                {
                    // Committing first starts a clean transaction. The rollback in the catch block
                    // then undoes only this statement and nothing that went before it.
                    l_conn.commit();
                    String l_sql = l_pkgBodies.get(l_pkgName);
                    InstallerUtil.logln("Executing: " + l_sql);
                    PreparedStatement l_stmt = l_conn.prepareStatement(l_sql);
                    l_stmt.execute();
                    l_stmt.close();
                    l_conn.commit();
                } catch (SQLException l_sqe)
                {
                    // if this is an "ok" exception, eat it
                    if (getDatabaseInfo().isSQLExceptionOKDuringDropPkgBodies(l_sqe))
                    {
                        //roll back the transaction so that
                        // we can move on to the next DDL
                        try
                        {
                            l_conn.rollback();
                        } catch (SQLException l_se)
                        {
                            throw new InstallModelException("GlobalSchemaInstaller:113", l_se);
                        }
                    } else
                    {
                        // the SQL Exception was not ok; throw
                        // an InstallException
                        throw new InstallModelException("GlobalSchemaInstaller:105", l_sqe);
                    }
                }
            }
        }

        // Headers are dropped after the bodies above, which are built on them.
        HashMap<String, String> l_pkgHeaders = m_dropPackageHeaders;
        if (l_pkgHeaders.size() > 0)
        {
            getDatabaseInfo().getAnnouncer().announceShowMessage(
                    "DROPPING_STORED_FUNCTION_HEADERS", null);
            Iterator<String> l_i = l_pkgHeaders.keySet().iterator();
            while (l_i.hasNext())
            {
                String l_pkgName = l_i.next();
                getDatabaseInfo().getAnnouncer().
                    announceStoredFunctionHeaderDropped(l_pkgName, null);
                    
                //execute the drop for the given header
                try
                {
                    l_conn.commit();
                    String l_sql = l_pkgHeaders.get(l_pkgName);
                    InstallerUtil.logln("Executing: " + l_sql);
                    PreparedStatement l_stmt = l_conn.prepareStatement(l_sql);
                    l_stmt.execute();
                    l_stmt.close();
                    l_conn.commit();
                } catch (SQLException l_sqe)
                {
                    // if this is an "ok" exception, eat it
                    if (getDatabaseInfo().isSQLExceptionOKDuringDropPkgHeaders(l_sqe))
                    {
                        // roll back the transaction so that we can
                        // move on to the next DDL
                        try
                        {
                            l_conn.rollback();
                        } catch (SQLException l_se)
                        {
                            throw new InstallModelException("GlobalSchemaInstaller:145", l_se);
                        }
                    } else
                    {
                        // the SQL Exception was not ok; throw
                        // an InstallException
                        throw new InstallModelException("GlobalSchemaInstaller:137", l_sqe);
                    }
                }
            }
        }

        //drop sequences
        HashMap<String, String> l_sequences = getDropSequencesSql();
        if (l_sequences.size() > 0)
        {
            getDatabaseInfo().getAnnouncer().announceShowMessage(
                    "DROPPING_SEQUENCES", null);
            Iterator<String> l_i = l_sequences.keySet().iterator();
            while (l_i.hasNext())
            {
                String l_sequence = l_i.next();
                // Sequences are announced through the stored-function announcement, so a sequence
                // shows up in the output like a dropped function.
                getDatabaseInfo().getAnnouncer().announceStoredFunctionDropped(
                        l_sequence, null);
                // now try to execute the drop statement
                try
                {
                    l_conn.commit();
                    String l_sql = l_sequences.get(l_sequence);
                    InstallerUtil.logln("Executing: " + l_sql);
                    PreparedStatement l_stmt = l_conn.prepareStatement(l_sql);
                    l_stmt.execute();
                    l_stmt.close();
                    l_conn.commit();
                } catch (SQLException l_sqe)
                {
                    //if this is an "ok" exception, eat it
                    if (getDatabaseInfo().isSQLExceptionOKDuringDropSequences(l_sqe))
                    {
                        // roll back the transaction so that we can
                        // move on to the next DDL
                        try
                        {
                            l_conn.rollback();
                        } catch (SQLException l_se)
                        {
                            throw new InstallModelException("Installer:221", l_se);
                        }
                    } else
                    {
                        // the SQL Exception was not ok; throw
                        // an InstallException
                        throw new InstallModelException("Installer:213", l_sqe);
                    }
                }
            }
        }

        // execute database-specific table drop operations
        HashMap<String, String> l_dbSpecificTables = m_dropTables;
        // These statements run before the generic tables are dropped. They are not announced, and
        // an accepted failure is judged by the table rules, not the package rules.
        if (l_dbSpecificTables.size() > 0)
        {
            // First, try to execute the delete commands
            Iterator<String> l_i = l_dbSpecificTables.keySet().iterator();
            while (l_i.hasNext())
            {
                String l_tableName = l_i.next();
                // now try to execute the drop statement;
                // will probably be a 'delete from'
                try
                {
                    l_conn.commit();
                    String l_sql = l_dbSpecificTables.get(l_tableName);
                    InstallerUtil.logln("Executing: " + l_sql);
                    PreparedStatement l_stmt = l_conn.prepareStatement(l_sql);
                    l_stmt.execute();
                    l_stmt.close();
                    l_conn.commit();
                } catch (SQLException l_sqe)
                {
                    // if this is an "ok" exception, eat it
                    if (getDatabaseInfo().isSQLExceptionOKDuringDropTables(l_sqe))
                    {
                        // roll back the transaction so that
                        // we can move on to the next DDL
                        try
                        {
                            l_conn.rollback();
                        } catch (SQLException l_se)
                        {
                            throw new InstallModelException("GlobalSchemaInstaller:178", l_se);
                        }
                    } else
                    {
                        // the SQL Exception was not ok; throw
                        // an InstallException
                        throw new InstallModelException("GlobalSchemaInstaller:170", l_sqe);
                    }
                }
            }
        }
        
        // drop the old objects listed for dropping
        executeDropHashMap("DROPPING_TABLES",           
                           "DROP_TABLE", null,
                           m_dropOld, l_conn);        
        
        // drop constraints by first getting needed info
        SqlTable[] l_tables = getTables();
        // now drop the constraints
        for (int i = 0; i < l_tables.length; i++)
        {
            ReferenceKeyConstraint[] l_constraints = l_tables[i]
                .getReferenceKeyConstraints();
            // try to drop every constraint for this table
            for (int j = 0; j < l_constraints.length; j++)
            {
                try
                {
                    l_conn.commit();
                    String l_dropSql = l_tableHandler.getDropConstraint(
                            l_constraints[j], l_tables[i]);
                    InstallerUtil.logln("Executing: " + l_dropSql);
                    PreparedStatement l_stmt = l_conn.prepareStatement(l_dropSql);
                    l_stmt.execute();
                    l_stmt.close();
                    l_conn.commit();
                } catch (SQLException l_sqe)
                {
                    // if this is an "ok" exception, continue
                    if (getDatabaseInfo().isSQLExceptionOKDuringDropConstraints(l_sqe))
                    {
                        // roll back the transaction so that we can move
                        // on to the next DDL
                        try
                        {
                            l_conn.rollback();
                        } catch (SQLException l_se)
                        {
                            throw new InstallModelException("GlobalSchemaInstaller:310", l_se);
                        }
                    } else
                    {
                        // the SQL Exception was not ok;
                        // throw an InstallException
                        throw new InstallModelException("GlobalSchemaInstaller:302", l_sqe);
                    }
                }
            }
        }
        
        // drop tables
        if (l_tables.length > 0)
        {
            // now drop the tables in reverse order
            for (int i = l_tables.length - 1; i >= 0; i--)
            {
                String l_tableName = l_tables[i].getName();
                getDatabaseInfo().getAnnouncer().announceTableDropped(
                        l_tableName, null);
                // now try to drop this table
                try
                {
                    l_conn.commit();
                    String l_dropSql = l_tableHandler
                        .getDropStatement(l_tables[i]);
                    InstallerUtil.logln("Executing: " + l_dropSql);
                    PreparedStatement l_stmt = l_conn.prepareStatement(l_dropSql);
                    l_stmt.execute();
                    l_stmt.close();
                    l_conn.commit();
                } catch (SQLException l_sqe)
                {
                    // if this is an "ok" exception, continue
                    if (getDatabaseInfo().isSQLExceptionOKDuringDropTables(l_sqe))
                    {
                        // roll back the transaction
                        // so that we can move on to the next DDL
                        try
                        {
                            l_conn.rollback();
                        } catch (SQLException l_se)
                        {
                            throw new InstallModelException("GlobalSchemaInstaller:209", l_se);                        
                        }
                    } else
                    {
                        // the SQL Exception was not ok; throw an
                        // InstallException
                        throw new InstallModelException("GlobalSchemaInstaller:200", l_sqe);
                    }
                }
            }
        }
        } finally
        {
            try
            {
                l_conn.close();
            } catch (SQLException l_se)
            {
            }
        }
    }
    
    /**
     * Given a table name, check if the tablename is also declared in the list of
     * old objects to drop
     * 
     * @param l_truncatedTableName The truncated tablename to check
     * @return true if tablename can also be dropped, false otherwise  
     */
    public boolean isTableInDropOldList(String l_truncatedTableName)
    {        
        // The key is the object name used in the drop-old map. A key mapped to a null statement
        // counts as not in the list.
        return m_dropOld.get(l_truncatedTableName) != null;        
    }
    
    public HashMap<String, String> getInsertRowsSql()
    {
        return m_insertRows;
    }

    public HashMap<String, String> getDropPackageBodiesSql()
    {
        return m_dropPackageBodies;
    }

    public HashMap<String, String> getCreatePackageBodiesSql()
    {
        return m_createPackageBodies;
    }

    // returns all of the Sql tables for this version
    public SqlTable[] getTables()
    {
        // The version numbers read here are ignored by the overload, which reads them again
        // itself.
        int l_v1 = HotfixVersion.getV1();
        int l_v2 = HotfixVersion.getV2();
        int l_v3 = HotfixVersion.getV3();
        
        return getTables(l_v1, l_v2, l_v3);
    }

    // returns the tables that exist in the version set up on this box;
    // the given version is not used
    public SqlTable[] getTables(int p_v1, int p_v2, int p_v3)
    {
        //this DB is set up on this particular box
        int l_v1 = HotfixVersion.getV1();
        // These local values, not the parameters, decide which tables are kept.
        int l_v2 = HotfixVersion.getV2();
        int l_v3 = HotfixVersion.getV3();
        
        SqlTable l_table = null;
        List<SqlTable> l_tableList = Arrays.asList(m_tables);
        
        // Start constructing a vector that will contain SqlTables that are allowed.
        Vector<SqlTable> l_versionTables = new Vector<SqlTable>();
        
        ListIterator<SqlTable> l_itr = l_tableList.listIterator();
        
        while (l_itr.hasNext())
        {
            l_table = l_itr.next();
            // A table is kept only if its version says it exists in the running version. Array
            // order is preserved, and if nothing matches the result is an empty array, never null.
            if (l_table.getVersion().existsInVersion(l_v1, l_v2, l_v3))
            {
                l_versionTables.add(l_table);
            }
        }

        // Each call builds a new array, so callers may reorder or change the array without
        // touching the stored table list.
        SqlTable l_return[] = new SqlTable[l_versionTables.size()];
        l_return = l_versionTables.toArray(l_return);
        
        return l_return;
    }
    
    public HashMap<String, String> getCreatePackageHeadersSql()
    {
        return m_createPackageHeaders;
    }
    
    private DatabaseInfoImpl l_dbInfo;

    protected Installer(DatabaseInfo p_dbInfo)
    {
        // Any DatabaseInfo that is not a DatabaseInfoImpl fails here with a ClassCastException,
        // before the installer can be used.
        l_dbInfo = (DatabaseInfoImpl) p_dbInfo;
    }

    protected DatabaseInfoImpl getDatabaseInfo()
    {
        return l_dbInfo;
    }

    /**
     * The array is stored as given, not copied. Its order is the creation order, and the reverse
     * of that is the drop order.
     */
    protected void setTables(SqlTable[] p_tables)
    {
        m_tables = p_tables;
    }

    /**
     * Each map setter keeps the caller's map itself, so later changes to that map are seen by
     * install and drop. A null map makes the execute helpers skip the group, but dropAll and
     * isTableInDropOldList would fail on it.
     */
    protected void setInsertRowsSql(HashMap<String, String> p_insertRows)
    {
        m_insertRows = p_insertRows;
    }

    protected HashMap<String, String> getDropTablesSql()
    {
        return m_dropTables;
    }

    protected void setDropTablesSql(HashMap<String, String> p_dropTables)
    {
        m_dropTables = p_dropTables;
    }

    /**
     * Set SQL statements for creating database-specific tables to be executed after the generic tables
     * have been created, but before the stored functions are installed.
     *
     * @param p_dbSpecificTables HashMap Key = table name, Value = table install statement.
     */
    protected void setDBSpecificTablesSql(HashMap<String, String> p_dbSpecificTables)
    {
        m_dbSpecificTables = p_dbSpecificTables;
    }

    /**
     * Set SQL statements for creating database-specific indexes to be executed after the tables have
     * been installed, but before the stored functions are installed.
     *
     * @param p_dbSpecificIndexes HashMap Key = index name, Value = index install statement.
     */
    protected void setDBSpecificIndexesSql(HashMap<String, String> p_dbSpecificIndexes)
    {
        m_dbSpecificIndexes = p_dbSpecificIndexes;
    }

    protected void setDropPackageBodiesSql(HashMap<String, String> p_dropPackageBodies)
    {
        m_dropPackageBodies = p_dropPackageBodies;
    }

    protected void setCreatePackageHeadersSql(HashMap<String, String> p_createPackageHeaders)
    {
        m_createPackageHeaders = p_createPackageHeaders;
    }

    protected void setCreatePackageBodiesSql(HashMap<String, String> p_createPackageBodies)
    {
        m_createPackageBodies = p_createPackageBodies;
    }

    protected HashMap<String, String> getDropSequencesSql()
    {
        return m_dropSequences;
    }

    protected void setDropSequencesSql(HashMap<String, String> p_dropSequences)
    {
        m_dropSequences = p_dropSequences;
    }

    protected HashMap<String, String> getCreateSequencesSql()
    {
        return m_createSequences;
    }

    protected void setCreateSequencesSql(HashMap<String, String> p_createSequences)
    {
        m_createSequences = p_createSequences;
    }

    protected HashMap<String, String> getDropOldSql()
    {
        return m_dropOld;
    }

    /**
     * Keys are object names and values are full drop statements. The same map serves dropOld,
     * dropAll and isTableInDropOldList.
     */
    protected void setDropOldSql(HashMap<String, String> p_dropOld)
    {
        m_dropOld = p_dropOld;
    }
    
    /**
     * Create objects from information stored in a HashMap.  Object names will be
     * used as the keys, with the sql string to create the object as the values.
     *
     * @param p_introMessage A message to be broadcast at the first part of the
     *      creation.  If null, then no message will be broadcast in this section.
     * @param p_lineMessage A message announced for every object created.
     * @param p_execute The HashMap of sql statements to be processed.
     * @param p_connection The connection of the user creating the objects.
     * @throws InstallModelException Throws this if any failures with processing
     */
    private void executeGenericHashMap(String p_introMessage,
                                       String p_lineMessage,
                                       HashMap<String, String> p_execute,
                                       Connection p_connection)
            throws InstallModelException
    {
        // Entries come out in HashMap order, which is not the order they were put in. Statements
        // in one map must therefore not depend on each other.
        if (p_execute != null && p_execute.size() > 0)
        {
            // Announce that it is in this section.
            if (p_introMessage != null)
            {
                getDatabaseInfo().getAnnouncer().announceShowMessage(
                                p_introMessage, null);    
            }
            // Now create Objects from the sql objects
            Iterator<String> l_i = p_execute.keySet().iterator();
            while (l_i.hasNext())
            {
                String l_key = l_i.next();
                // The intro message is passed as the text for a failure. A failing statement stops
                // the loop, and its line message is never shown.
                executeItemFromHashMap(p_introMessage, p_execute,
                                       p_connection, l_key);
                // The line message is announced only after the statement has succeeded, with the
                // key as its single argument.
                getDatabaseInfo().getAnnouncer().announceShowMessage(
                                                                      p_lineMessage,
                                                                      new String[] {l_key}, null);
            }
        }
    }

    /**
     * Create tables from information stored in a HashMap.  Table names
     * will be used as the keys, with the sql string to create the table as the values.
     *
     * @param p_introMessage A message to be broadcast at the first part of the table
     *      creation.  If null, then no message will be broadcast in this section.
     * @param p_execute The HashMap of table sql statements to be processed.
     * @param p_connection The connection of the user creating the tables.
     * @throws InstallModelException Throws this if any failures with processing
     */
    private void executeTableHashMap(String p_introMessage,
            HashMap<String, String> p_execute, Connection p_connection)
            throws InstallModelException
    {
        if ((p_execute != null) && (p_execute.size() > 0))
        {
            // Announce that it is in this section.
            if (p_introMessage != null)
            {
                getDatabaseInfo().getAnnouncer().announceShowMessage(
                        p_introMessage, null);
            }
            // Now create Objects from the sql objects
            Iterator<String> l_i = p_execute.keySet().iterator();
            while (l_i.hasNext())
            {
                String l_key = l_i.next();
                executeItemFromHashMap(p_introMessage, p_execute,
                        p_connection, l_key);
                // Each key is announced as an installed table, using the same announcement as the
                // generic tables.
                getDatabaseInfo().getAnnouncer().announceTableInstalled(
                        l_key, null);
            }
        }
    }
    
    /**
     * Create rows from information stored in a HashMap.  The keys are announced
     * for each row, with the sql string to insert the row as the values.
     *
     * @param p_introMessage A message to be broadcast at the first part of the
     *      insertion.  If null, then no message will be broadcast in this section.
     * @param p_lineMessage Not used.
     * @param p_execute The HashMap of row sql statements to be processed.
     * @param p_connection The connection of the user inserting the rows.
     * @throws InstallModelException Throws this if any failures with processing
     */
    private void executeRowHashMap(String p_introMessage, String p_lineMessage,
                                   HashMap<String, String> p_execute,
                                   Connection p_connection)
            throws InstallModelException
    {
        if (p_execute != null && p_execute.size() > 0)
        {
            // Announce that it is in this section.
            if (p_introMessage != null)
            {
                getDatabaseInfo().getAnnouncer().announceShowMessage(
                                p_introMessage, null);    
            }
            // Now create Objects from the sql objects
            Iterator<String> l_i = p_execute.keySet().iterator();
            while (l_i.hasNext())
            {
                String l_key = l_i.next();
                // insert row sql
                executeItemFromHashMap(p_introMessage,
                        p_execute, p_connection, l_key);
                // Each key is announced as a filled-in row. The line message parameter is never
                // used.
                getDatabaseInfo().getAnnouncer().announceRowFilledIn(
                                                                      l_key, null);
            }
        }
    }
    
    /**
     * Drops items referenced in a HashMap.  The object names are used as the keys,
     * and the sql strings (the whole statement) will be stored in the hashmap as the
     * value.
     *
     * @param p_introMessage The message to be shown during the drop process.  Null
     *      parameter value implies that no message will be announced.
     * @param p_lineMessage The message to be displayed during every step of dropping
     *      the objects.
     * @param p_failureWarning A warning field to announce if an error occurs when trying to
     *      drop an object.  Null implies no warning.
     * @param p_execute The HashMap containing the object names and sql statements to drop
     *      each of the objects.
     * @param p_connection The connection of the user to drop the tables.
     * @throws InstallModelException Throws this up if there are any errors in performing the drops.
     */
    private void executeDropHashMap(String p_introMessage,
                                    String p_lineMessage,
                                    String p_failureWarning,
                                    HashMap<String, String> p_execute,
                                    Connection p_connection)
            throws InstallModelException
    {
        if (p_execute != null && p_execute.size() > 0)
        {
            // Announce that it is in this section.
            if (p_introMessage != null)
            {
                getDatabaseInfo().getAnnouncer().announceShowMessage(
                                p_introMessage, null);    
            }
            
            // Now delete Objects from names of objects
            Iterator<String> l_i = p_execute.keySet().iterator();
            while (l_i.hasNext())
            {
                String l_key = l_i.next();
                
                // The announcement, the permission check and the drop share one try block. An
                // InstallModelException from any of them is turned into a warning, or into silence
                // when the warning is null, and the loop goes on with the next key.
                try
                {
                    // Show a message indicating that it is dropping the object
                    getDatabaseInfo().getAnnouncer().announceShowMessage(
                                    p_lineMessage,
                                    new String[] {l_key}, null);

                    //drop table only if allowed
                    if (isDropAllowed(l_key, p_connection))
                        executeItemFromHashMap(p_introMessage,
                                               p_execute, p_connection, l_key);
                } catch (InstallModelException l_ime)
                {
                    // If the failure warning is not null, announce it.
                    if (p_failureWarning != null)
                    {
                        getDatabaseInfo().getAnnouncer().announceShowWarning(
                                        p_failureWarning,
                                        new String[] {l_key},
                                        null);
                    }
                }
            }
        }
    }
    
    /**
     * Only this one key is gated; every other object name may always be dropped.
     */
    private boolean isDropAllowed(String l_tableName, Connection p_con)
        throws InstallModelException
    {
        //this function needs to be changed if we want to allow delete on other tables below
        if (l_tableName.equals("V710_UPGRADE_RESTART")) // need to make sure that this is table is not deleted unless the workflow update has been performed
        {
            try{
                boolean l_allowed = false;
                
                // If the schema lacks the table, the answer is false, so the drop statement is
                // never run against a missing table.
                if (getDatabaseInfo().doesSchemaContainTable("V710_UPGRADE_RESTART"))
                {
                    // The table may be dropped only once it holds the marker row checked below.
                    if (isWorkflowUpdateCompleted(p_con))
                        l_allowed = true;
                    else
                        l_allowed = false;
                }
                return l_allowed;
            }
            catch (NoValueException l_ex)
            {
                // NoValueException from the schema lookup is wrapped, and the caller then treats
                // it as a failed drop.
                throw new InstallModelException("Installer:592, Error when trying to decide whether V710_UPGRADE_RESTART can be deleter", l_ex);
            }
        }
        else
            return true;
    }
    
    private boolean isWorkflowUpdateCompleted(Connection p_dbcon) throws InstallModelException
    {
        String l_sql = "SELECT STEP FROM V710_UPGRADE_RESTART WHERE STEP = ?";
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        
        try
        {
            try
            {
                l_stmt = p_dbcon.prepareStatement(l_sql);
                // The step value is compared exactly as written. A match on any row means the
                // update has been completed.
                l_stmt.setString(1, "7_2_workflow_pids_update");
                l_rset = l_stmt.executeQuery();
                
                if (l_rset.next())
                {
                    return true;
                }
                
                return false;
            } finally
            {
                // The result set and statement are closed on every path, including the early
                // returns above.
                if (l_rset != null)
                {
                    l_rset.close();
                    l_rset = null;
                }
                if (l_stmt != null)
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        } catch (SQLException l_ex)
        {
            // throw new InstallException
            throw new InstallModelException("Installer:641, Error when trying to execute '" +
                                       l_sql + "'", l_ex);
        }
    }
    
    /**
     * Work is done table by table: create the table, then its indexes, then its foreign keys. A
     * foreign key is created right after its own table, so any table it refers to must come
     * earlier in the array.
     */
    private void createTablesAndIndexes(SqlTable[] p_tables,
            TableHandler p_tableHandler, Connection p_connection)
            throws InstallModelException
    {
        String l_sql = "";
        String l_tableName = "";
        String l_indexName = "";
        String l_refKeyName = "";
        Index[] l_indexes = null;
        ReferenceKeyConstraint[] l_fks = null;

        try
        {
        	for (int i=0; i < p_tables.length; i++)
        	{
                l_tableName = p_tables[i].getName();
                getDatabaseInfo().getAnnouncer().announceTableInstalled(
                        l_tableName, null);
            
                // commit the previous change, if any, to table creation initialization
                p_connection.commit();
        
                l_sql = p_tableHandler.getCreateStatement(p_tables[i]);               
                InstallerUtil.logln("Executing: " + l_sql);
                PreparedStatement l_stmt = p_connection.prepareStatement(l_sql);
                l_stmt.execute();
                l_stmt.close();
                p_connection.commit();

                l_indexes = p_tables[i].getIndexes();
                try
                {
                    // Any failure on an index stops the whole install with the index error code.
                    // Later indexes, keys and tables are not attempted.
                    for (int j = 0; j < l_indexes.length; j++)
                    {
                        l_indexName = l_indexes[j].getName();
                        getDatabaseInfo().getAnnouncer().announceIndexInstalled(
                                l_tableName, l_indexName, null);
                        // commit each index
                        p_connection.commit();
                        l_sql = p_tableHandler.getCreateIndexStatement(
                                l_indexes[j], p_tables[i]);
                        InstallerUtil.logln("Executing: " + l_sql);
                        PreparedStatement l_stmt2 = p_connection.prepareStatement(l_sql);
                        l_stmt2.execute();
                        l_stmt2.close();
                        p_connection.commit();
                    }
                } catch (SQLException l_sqe)
                {
                    // l_sql still holds the failing index statement, which is logged again here to
                    // place the error.
                    Object[] l_args = {l_indexName, l_tableName};
                    InstallerUtil.logln("Executing: " + l_sql);
                    throw new InstallModelException("SchemaInstaller:161", l_sqe);
                }
                
                l_fks = p_tables[i].getReferenceKeyConstraints();
                try
                {
                    // A failure on a key is wrapped with its own code. Failures on the table
                    // statement or on commits fall through to the outer catch.
                    for (int j = 0; j < l_fks.length; j++)
                    {
                        l_refKeyName = l_fks[j].getName();
                        getDatabaseInfo().getAnnouncer()
                                .announceReferenceKeyInstalled(l_tableName,
                                                               l_refKeyName, null);
                        // commit each foreign key constaint
                        p_connection.commit();
                        l_sql = p_tableHandler.getCreateReferenceKeyConstraintStatement(
                                                                                   l_fks[j], p_tables[i]);
                        InstallerUtil.logln("Executing: " + l_sql);
                        PreparedStatement l_stmt2 = p_connection.prepareStatement(l_sql);
                        l_stmt2.execute();
                        l_stmt2.close();
                        p_connection.commit();
                    }
                } catch (SQLException l_sqe)
                {
                    Object[] l_args = {l_indexName, l_tableName};
                    throw new InstallModelException("SchemaInstaller:217", l_sqe);
                }
        	}
        } catch (SQLException l_sqe)
        {
  	        throw new InstallModelException("SchemaInstaller:166", l_sqe);
        }
    }
    
    /**
     * Executes the sql statement stored under the given key of a HashMap using
     * the given connection.
     *
     * @param p_exceptionMessage Text added to the exception message if the
     *      statement fails.
     * @param p_execute The HashMap containing the object names and sql statements.
     * @param p_connection The connection to execute the statement on.
     * @param p_key The key of the statement to execute.
     * @throws InstallModelException Throws this up if the statement fails.
     */
    private void executeItemFromHashMap(String p_exceptionMessage,
                                        HashMap<String, String> p_execute,
                                        Connection p_connection,
                                        String p_key)
            throws InstallModelException
    {
        String l_sql = "";
        try
        {
            // Committing before and after isolates this one statement, in the same way as the drop
            // loops do.
            p_connection.commit();
            Statement l_stmt = p_connection.createStatement();
            // The statement is read from the map under the given key. A key with no entry gives a
            // null statement, which the driver is left to reject.
            l_sql = p_execute.get(p_key);
            InstallerUtil.logln("Executing: " + l_sql);
            l_stmt.execute(l_sql);
            l_stmt.close();
            p_connection.commit();          
        } catch (SQLException l_sqe)
        {
            // The message passed in names the section that failed; the exception keeps the
            // SQLException as its cause.
            throw new InstallModelException(
                        "Installer:125" + " - failed to execute "
                                + p_exceptionMessage, l_sqe);
        }
    }
    
    // Add a class version to the class version cache.
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/install/Installer.java#13 $");    
    }
    
}
