package com.bridelin.installer.engine;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Common base class for installers that execute SQL against the database.
 *
 */
public abstract class Installer extends VersionChanger
{
    /**
     * Constructor
     */
    public Installer(ProgressAnnouncer p_announcer)
    {
        super(p_announcer);
    }
    
    // Abstract Methods
    public abstract void install(boolean p_createForMySQLManually) throws BridelinException;

    /**
     * runs dropOld actions to remove data that might conflict with the new database
     * @param p_con - the connection for running the statements
     * @throws InstallModelException
     */
    public abstract void dropOld(Connection p_con) throws InstallModelException;
    
    /**
     * Determines whether or not the specified table
     * is one of the tables that will be dropped if it exists upon install
     * @param p_tableName - the name of the table to check (ex:  "tbl_auditEvents")
     * @return - true if this table should be dropped, false if not.
     */
    public abstract boolean isTableInDropOldList(String p_tableName);

    /**
     * executes generic Strings stored in a hashtable
     * @param p_debugStatement
     * @param p_exceptionMessage
     * @param p_execute
     * @param p_hashtableCon
     * @throws InstallModelException
     */
    protected void executeGenericHashtable(String p_debugStatement,
                                           String p_exceptionMessage, 
                                           Hashtable p_execute, 
                                           Connection p_hashtableCon) throws InstallModelException
    {
        // A null or empty table is a no-op, so nothing is announced for it.
        if(p_execute != null && p_execute.size() > 0)
        {
            if(p_debugStatement != null)
            {
                // Display that we are going to be executing this set of statements..
                m_announcer.announceShowMessage(p_debugStatement,null);
            }
            
            // Iterate through all the statements
            Enumeration l_e = p_execute.keys();
            // Hashtable key order is unspecified, so the statements run in no fixed order and must
            // not depend on each other.
            while(l_e.hasMoreElements())
            {
                String l_key = (String)l_e.nextElement();
                // The debug text is passed as the exception message, so a failure reports which
                // group was running. Any failure stops the loop and the remaining keys are not
                // executed.
                this.executeItemFromHashtable(p_debugStatement,p_execute,p_hashtableCon, l_key);
                // The message is shown only after the statement succeeded, with the key as its
                // argument.
                m_announcer.announceShowMessage(p_exceptionMessage,new String[] {l_key},null);
            }//while(l_e.hasMoreElements()
        }   
    }
    
    /**
     * executes tables stored in a hashtable
     * @param p_debugStatement
     * @param p_execute
     * @param p_hashtableCon
     * @throws InstallModelException
     */
    protected void executeTableHashtable(String p_debugStatement,
                                           Hashtable p_execute, 
                                           Connection p_hashtableCon) throws InstallModelException
    {
        if(p_execute != null && p_execute.size() > 0)
        {
            if(p_debugStatement != null)
            {
                // Display that we are going to be executing this set of statements..
                m_announcer.announceShowMessage(p_debugStatement,null);
            }
            
            // Iterate through all the statements
            Enumeration l_e = p_execute.keys();
            while(l_e.hasMoreElements())
            {
                String l_key = (String)l_e.nextElement();
                this.executeItemFromHashtable(p_debugStatement,p_execute,p_hashtableCon, l_key);
                // The table is announced as installed only after its statement succeeded.
                m_announcer.announceTableInstalled(l_key,null);
            }//while(l_e.hasMoreElements()
        }   
    }
    
    /**
     * executes row statements stored in a hashtable
     * @param p_debugStatement
     * @param p_exceptionMessage
     * @param p_execute
     * @param p_hashtableCon
     * @throws InstallModelException
     */
    protected void executeRowHashtable(String p_debugStatement,
                                         String p_exceptionMessage,
                                         Hashtable p_execute, 
                                         Connection p_hashtableCon) throws InstallModelException
    {
        if(p_execute != null && p_execute.size() > 0)
        {
            if(p_debugStatement != null)
            {
                // Display that we are going to be executing this set of statements..
                m_announcer.announceShowMessage(p_debugStatement,null);
            }
            
            // Iterate through all the statements
            Enumeration l_e = p_execute.keys();
            while(l_e.hasMoreElements())
            {
                String l_key = (String)l_e.nextElement();
                this.executeItemFromHashtable(p_debugStatement,p_execute,p_hashtableCon, l_key);
                // The row is reported only after its statement succeeded.
                m_announcer.announceRowFilledIn(l_key,null);
            }//while(l_e.hasMoreElements()
        }   
    }
    
    
    /**
     * executes drop statements stored in a hashtable; failures only produce a warning
     * @param p_debugStatement
     * @param p_exceptionMessage
     * @param p_warningMessage
     * @param p_execute
     * @param p_hashtableCon
     * @throws InstallModelException
     */
    protected void executeDropHashtable(String p_debugStatement,
                                         String p_exceptionMessage,
                                         String p_warningMessage,
                                         Hashtable p_execute, 
                                         Connection p_hashtableCon) throws InstallModelException
    {
        if(p_execute != null && p_execute.size() > 0)
        {
            if(p_debugStatement != null)
            {
                // Display that we are going to be executing this set of statements..
                m_announcer.announceShowMessage(p_debugStatement,null);
            }
            
            // Iterate through all the statements
            Enumeration l_e = p_execute.keys();
            while(l_e.hasMoreElements())
            {
                String l_key = (String)l_e.nextElement();
                try
                {
                    // Here the message is shown before the drop runs, unlike the other executors,
                    // so it appears even when the drop fails.
                    m_announcer.announceShowMessage(p_exceptionMessage,new String[] {l_key},null);
                    this.executeItemFromHashtable(p_debugStatement,p_execute,p_hashtableCon, l_key);
                }
                catch(InstallModelException l_ime)
                {
                    if(p_warningMessage != null)
                    {
                        m_announcer.announceShowWarning(p_warningMessage,new String[] {l_key},null);
                    }
                }
            }//while(l_e.hasMoreElements()
        }   
    }
    
    
    /**
     * Generic method for creating all the tables, with their indexes and reference key
     * constraints, in the database.
     */
    protected void createTablesAndIndexes(SqlTable[] p_tables, TableHandler p_tableHandler, Connection p_con) throws InstallModelException
    {
        String               l_sql            = "";
        String               l_tableName      = "";
        String               l_indexName      = "";
        String               l_refKeyName     = "";
        Index[]              l_indexes        = null;
        ReferenceKeyConstraint[]        l_fks            = null;
        SqlTable             l_st             = null;
        try
        {   
            // Tables are created in array order, each followed by its indexes and then its
            // reference keys. A constraint can only point at a table that appears earlier in the
            // array or at the same table.
            for (int i = 0; i < p_tables.length; i++)
            {
                //setup the SQL statement to create the table with
                l_st = p_tables[i];
                l_tableName = l_st.getName();
                
                // The announcement comes before the CREATE, so a failing table has already been
                // reported as installed.
                m_announcer.announceTableInstalled(l_tableName, null);
    
                // Every statement is bracketed by commits so that each DDL statement runs in its
                // own transaction. Work from earlier steps stays committed if a later one fails.
                p_con.commit();
                l_sql = p_tableHandler.getCreateStatement(p_tables[i]);   
                InstallerUtil.logln("Executing: " + l_sql);
                PreparedStatement l_stmt = p_con.prepareStatement(l_sql);
                l_stmt.execute();
                // The statement is not closed if execute throws.
                l_stmt.close();
                
            	//force commit or rollback
                p_con.commit();
                
            
                //add all the indexes to the table
                l_indexes = l_st.getIndexes();
                try
                {
                    for (int j=0; j<l_indexes.length; j++)
                    {
                        Index l_index = l_indexes[j];
                        l_indexName = l_index.getName();
                        
                        m_announcer.announceIndexInstalled(l_tableName, l_indexName, null);
                        p_con.commit();
                        
                        l_sql = p_tableHandler.getCreateIndexStatement(l_indexes[j], p_tables[i]);
                        InstallerUtil.logln("Executing: " + l_sql);     
                        PreparedStatement l_stmt2 = p_con.prepareStatement(l_sql);
                        l_stmt2.execute();
                        l_stmt2.close();
                        p_con.commit();
                    }
                }
                catch (SQLException l_sqe)
                {
                    Object[] l_args = new Object[2];
                    l_args[0] = l_indexName;
                    l_args[1] = l_tableName;
                    InstallerUtil.logln("Executing: " + l_sql);
                    
                    // The SQL last assigned is logged, which is the statement that failed.
                    throw new InstallModelException("SchemaInstaller:161", l_sqe);
                }
            
                //add all the reference key constraints to the table
                l_fks = l_st.getReferenceKeyConstraints();
                try
                {
                    for (int j=0; j<l_fks.length; j++)
                    {
                        ReferenceKeyConstraint l_rkc = l_fks[j];
                        l_refKeyName = l_rkc.getName();
            	    	        
                        m_announcer.announceReferenceKeyInstalled(l_tableName, l_refKeyName, null);
                        
                        p_con.commit();
                        
                        // The handler builds the constraint from the table definition, so the
                        // referenced table must already exist.
                        l_sql = p_tableHandler.getCreateReferenceKeyConstraintStatement(l_fks[j], p_tables[i]);
                        InstallerUtil.logln("Executing: " + l_sql);     
                        PreparedStatement l_stmt2 = p_con.prepareStatement(l_sql);
                        l_stmt2.execute();
                        l_stmt2.close();
            	    
            	      //force commit or rollback
            	      p_con.commit();
                    
                    }
                }
                catch (SQLException l_sqe)
                {
                    Object[] l_args = new Object[2];
                    l_args[0] = l_indexName;
                    l_args[1] = l_tableName;
                    throw new InstallModelException("SchemaInstaller:217", l_sqe);
                }
            }
        
        }
        catch (SQLException l_sqe)
        {
            // This catches failures of the table CREATE and of the commits around it.
            throw new InstallModelException("SchemaInstaller:166", l_sqe);
        }
    }
    
    /**
     * executes an indiviual hashtable item.
     * @param p_exceptionMessage the message to wrap the SQLException with
     * @param p_execute the hashtable that contains the SQL statements
     * @param p_con the connection used for executing the statement
     * @param p_key is the string within the hashtable that was returned by the iternation
     * @throws InstallModelException
     */
    private void executeItemFromHashtable(String p_exceptionMessage,
                                          Hashtable p_execute, 
                                          Connection p_con,
                                          String p_key) throws InstallModelException
    {
        String l_sql = "";
        try
        {
            // The commit first ends any open transaction before the statement runs.
            p_con.commit();
            Statement l_stmt = p_con.createStatement();
            // A key with no entry gives null SQL, and execute then fails with the driver's error.
            l_sql = (String)p_execute.get(p_key);
            InstallerUtil.logln("Executing: "+l_sql);
            l_stmt.execute(l_sql);
            l_stmt.close();
            
            //Ensure that the statement is committed through to the database
            p_con.commit();
        }
        catch (SQLException l_sqe)
        {
            // The SQL text is not part of the message; it only appears in the log line above.
            throw new InstallModelException("Installer:125" + " - failed to execute " 
                                                                + p_exceptionMessage, l_sqe);
        }
    }
}
