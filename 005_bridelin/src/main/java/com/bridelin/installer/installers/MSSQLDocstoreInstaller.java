package com.bridelin.installer.installers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.MSSQLDocstoreInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.mssql.MssqlCleanup;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

//////////////////////////////////////////////////////////////////////////////////
/**
 * MSSQLDocstoreInstaller CLASS (extends DocstoreInstaller)
 * 
 *  This class implements the DocstoreInstaller specifically for the
 *  MS SQL database.
 * 
 */
public class MSSQLDocstoreInstaller extends DocstoreInstaller
    {

	/**
	 * Registers this file's revision header with ClassVersionCache when the class loads.
	 */
	static
	{
	ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/installers/MSSQLDocstoreInstaller.java,v 51.3 2006/09/13 02:09:43 dev2 Exp $");
	}

    /**
     * Calls the constructor of DocstoreInstaller(), then fills
     * the SQL hashtables.
     *
     * @param p_dbInfo the database information for creating
     *  this install
     * @param p_parent the announcer for progress messages
     * @exception NoValueException if a mandatory value
     * in p_dbInfo is missing.
     */
    public MSSQLDocstoreInstaller(MSSQLDocstoreInfoImpl p_dbInfo, ProgressAnnouncer p_parent) throws NoValueException
        {
	super(p_dbInfo, p_parent);
	// Fills the SQL tables after the superclass constructor, so they are fully populated once
	// construction returns.
	createFilesHashtables();
	}
	
	
    ///////////////////////////////////////////////////
    /**
     * Fixes the caseless paths
     *
     * @param p_conn the docstore connection
     * @param p_verbose whether to report details
     * @throws InstallModelException if the cleanup fails
     */
    public void fixCaselessPaths(Connection p_conn, boolean p_verbose) throws InstallModelException
    {
    try
		{
		// Any SQLException is wrapped in InstallModelException with the original exception
		// attached as the cause.
		MssqlCleanup.fixCaselessPaths(p_conn, p_verbose);		
		}
	catch(SQLException l_sqe)
		{
		throw new InstallModelException("MSSQLDocstoreInfoImpl:78", l_sqe);
		}
    }
    	
    
    	
    /**
     * Get type of database
     *
     * @return a String containing the database type
     */
    public String getDatabaseType()
	{
	return "mssql";
	}

    /**
     * All of the files databases SQL statements that create something
     * go into the hashtables via this method.  (All SQL that are added to
     * the hashtables must be added in this method.)  This method is called
     * during Constructor()
     */
    protected void createFilesHashtables()
	{
	// The superclass entries are built first; the tables reassigned below then replace those
	// inherited ones with empty tables, so only the MSSQL entries added here remain in them.
	super.createFilesHashtables();
	
	m_createFilesReferenceConstraints		= new Hashtable<String,String>();
	m_createFilesPrimaryConstraints 		= new Hashtable<String,String>();
	
	m_dropFilesPrimaryConstraints 		= new Hashtable<String,String>();
	m_dropFilesReferenceConstraints		= new Hashtable<String,String>();
	
	m_createFilesTables		= new Hashtable<String,String>();
	m_createFilesIndexes		= new Hashtable<String,String>();
	m_createFilesUniqueIndexes		= new Hashtable<String,String>();
	
	m_dropFilesUniqueIndexes	= new Hashtable<String,String>();
	
	m_dropFilesPackageHeaders		= new Hashtable<String,String>();	// Not used in mssql
	m_dropFilesPackageBodies		= new Hashtable<String,String>();
	m_createFilesPackageHeaders	= new Hashtable<String,String>();	// Not used in mssql
	m_createFilesPackageBodies		= new Hashtable<String,String>();

	// PROCEDURE XYF_BLOB_WRITE

	m_dropFilesPackageBodies.put("XYF_BLOB_WRITE", "DROP PROCEDURE XYF_BLOB_WRITE");
	// Takes the same seven-slot layout as the Firebird version: a pair is inserted only when its
	// INT offset is not -1, and every chunk is limited to VARBINARY(8000).
	m_createFilesPackageBodies.put("XYF_BLOB_WRITE", "CREATE PROCEDURE XYF_BLOB_WRITE (@P1 INT, @P2 INT, @P3 VARBINARY(8000), " +
                                       "                                 @P4 INT, @P5 VARBINARY(8000), @P6 INT, " +
                                       "                                 @P7 VARBINARY(8000), @P8 INT, @P9 VARBINARY(8000), " +
                                       "                                 @P10 INT, @P11 VARBINARY(8000), @P12 INT, " +
                                       "                                 @P13 VARBINARY(8000), @P14 INT, @P15 VARBINARY(8000)) " +
                                       "AS " +
	    "BEGIN " +
	    "  IF (@P2 != -1) " +
	    "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES (@P1, @P2, @P3) " +
	    "  IF (@P4 != -1) " +
	    "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES (@P1, @P4, @P5) " +
	    "  IF (@P6 != -1) " +
	    "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES (@P1, @P6, @P7) "+
	    "  IF (@P8 != -1) "+
	    "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES (@P1, @P8, @P9) "+
	    "  IF (@P10 != -1) "+
	    "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES (@P1, @P10, @P11) "+
	    "  IF (@P12 != -1) "+
	    "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES (@P1, @P12, @P13) "+
	    "  IF (@P14 != -1) "+
	    "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES (@P1, @P14, @P15) "+
	    "END " 
	);
	
	// FUNCTION XYF_PERMISSIONS
	m_dropFilesPackageBodies.put("XYF_PERMISSIONS", "DROP FUNCTION XYF_PERMISSIONS");
	// The output uses the same layout as the Firebird procedure: aggregated flags and digest, then
	// '#'-separated ACEs, then '>'. @@FETCH_STATUS -1 ends the loop and -2 skips a row that has
	// gone missing. @L_PRINCIPAL is VARCHAR(10), so it must hold the principal id's text form.
	m_createFilesPackageBodies.put("XYF_PERMISSIONS", "CREATE FUNCTION XYF_PERMISSIONS (@P_FILE_ID INT, @P_PRINCIPAL_ID INT) RETURNS VARCHAR(8000) "+
		" AS "+
		" BEGIN " +
		"      "+ 
		"DECLARE  "+
		"	@L_OUT VARCHAR(8000), "+ 
		"	@L_PRINCIPAL VARCHAR(10), "+
		"	@L_READ VARCHAR(1), "+
		"	@L_WRITE VARCHAR(1), "+
		"	@L_DELETE VARCHAR(1), "+
		"	@L_PERMISSION VARCHAR(1), "+
		"	@L_CH_READ VARCHAR(1), "+
		"	@L_CH_WRITE VARCHAR(1), "+
		"	@L_CH_DELETE VARCHAR(1), "+
		"	@L_CH_PERMISSION VARCHAR(1) "+
		"	DECLARE L_CURSOR CURSOR "+ 
		"	READ_ONLY "+
		"	FOR  "+ 
		"	SELECT PRINCIPAL_ID, READ_FLAG, WRITE_FLAG,  "+ 
		"	DELETE_FLAG, PERMISSION_FLAG, CHILD_INHERIT_READ_FLAG,  "+ 
		"	CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG,  "+ 
		"	CHILD_INHERIT_PERMISSION_FLAG FROM XYF_ENTRY_ACLS "+
		"	WHERE FILE_ID = @P_FILE_ID	 "+ 
		"	OPEN L_CURSOR "+ 
		"	SELECT @L_OUT = COALESCE(MAX(READ_FLAG), 'N') +  "+ 
		"	            COALESCE(MAX(WRITE_FLAG), 'N') +  "+ 
		"	            COALESCE(MAX(DELETE_FLAG), 'N') +  "+ 
		"	            COALESCE(MAX(PERMISSION_FLAG), 'N') +  "+ 
		"	            COALESCE(MAX(CHILD_INHERIT_READ_FLAG), 'N') +  "+ 
		"	            COALESCE(MAX(CHILD_INHERIT_WRITE_FLAG), 'N') +  "+ 
		"	            COALESCE(MAX(CHILD_INHERIT_DELETE_FLAG), 'N') +  "+ 
		"	            COALESCE(MAX(CHILD_INHERIT_PERMISSION_FLAG), 'N') +  "+ 
		"	            COALESCE(MAX(DIGEST), '00')  "+ 
		"	FROM XYF_ENTRY_ACLS XEA, XYF_CACHED_PRINCIPALS XCP  "+ 
		"	WHERE XEA.PRINCIPAL_ID = XCP.ALT_PRINCIPAL_ID  "+ 
		"	AND XEA.FILE_ID = @P_FILE_ID  "+ 
		"	AND XCP.PRINCIPAL_ID = @P_PRINCIPAL_ID  "+ 
		"	FETCH NEXT FROM L_CURSOR INTO @L_PRINCIPAL, @L_READ, @L_WRITE, @L_DELETE, @L_PERMISSION, @L_CH_READ, @L_CH_WRITE, @L_CH_DELETE, @L_CH_PERMISSION "+ 
		"	WHILE (@@FETCH_STATUS <> -1)	 "+
		"	BEGIN "+ 
		"		IF (@@FETCH_STATUS <> -2) "+ 
		"		BEGIN "+ 
		"			SET @L_OUT = @L_OUT + '#'  "+ 
		"			SET @L_OUT = @L_OUT + @L_PRINCIPAL "+ 
		"			SET @L_OUT = @L_OUT + @L_READ "+ 
		"			SET @L_OUT = @L_OUT + @L_WRITE "+ 
		"			SET @L_OUT = @L_OUT + @L_DELETE "+ 
		"			SET @L_OUT = @L_OUT + @L_PERMISSION "+ 
		"			SET @L_OUT = @L_OUT + @L_CH_READ "+ 
		"			SET @L_OUT = @L_OUT + @L_CH_WRITE "+ 
		"			SET @L_OUT = @L_OUT + @L_CH_DELETE "+ 
		"			SET @L_OUT = @L_OUT + @L_CH_PERMISSION "+ 
		"		END "+ 
		"		FETCH NEXT FROM L_CURSOR INTO @L_PRINCIPAL, @L_READ, @L_WRITE, @L_DELETE, @L_PERMISSION, @L_CH_READ, @L_CH_WRITE, @L_CH_DELETE, @L_CH_PERMISSION "+  
		"	END "+ 
		"	CLOSE L_CURSOR "+ 
		"        SET @L_OUT = @L_OUT + '>' "+ 
		"	DEALLOCATE L_CURSOR "+ 
		"	RETURN @L_OUT    "+ 
		"END "
		);
	
	// Remove the obsolete principal sequence entries
	m_dropFilesOld.remove("V302_PRINCIPAL_SEQ");
	// These two keys are removed from the inherited drop list, so the MSSQL install never tries to
	// drop those sequences.
	m_dropFilesOld.remove("V330_PRINCIPAL_SEQ");
	
	}
	
	
    /**
     * Runs at the end of the file database installation and grants
     * execute permissions on the stored functions to the docstore user.
     *
     * @param p_filesDBCon the docstore connection
     * @param p_bridelinDBCon the Bridelin connection
     * @exception BridelinException if granting the permissions fails
     */
    public void postDocstoreInstallStep(Connection p_filesDBCon, Connection p_bridelinDBCon) throws BridelinException
    {
	try
	    {
		// Grants go to the docstore user configured in m_dbInfo; the superclass exception is
		// rewrapped with its own location tag.
		executeGrantPermissions(p_filesDBCon, m_dbInfo.getUsername().getValue());	    
	    }
	catch (SQLException l_sqe)
	    {
	    throw new InstallModelException("MSSQLDocstoreInstaller:203", l_sqe);
	    }
    }
	
    /**
     * Grants the permissions to execute the stored functions.
     *
     * @param p_filesDBCon The DB connection for docstore
     * @param p_username The database user of the docstore.
    */
    public void executeGrantPermissions(Connection p_filesDBCon, String p_username) throws SQLException
    {
	// Both procedures must already exist before this runs, or the GRANT fails with an
	// SQLException.
	m_announcer.announceShowMessage("GRANT_STORED_FUNCTIONS_PERMIS", null);
	Statement l_permstmt = p_filesDBCon.createStatement();
	// The user name is concatenated into the statement without quoting, so it must be a valid SQL
	// Server identifier.
	l_permstmt.execute("GRANT EXECUTE ON XYF_BLOB_WRITE TO "+p_username);
	l_permstmt.execute("GRANT EXECUTE ON XYF_PERMISSIONS TO "+p_username);
	// If either GRANT throws, this close is skipped and the statement is left open.
	l_permstmt.close();
	l_permstmt = null;
    }
	
    
}
//////////////////////////////////////////////////////////////////////////////////
