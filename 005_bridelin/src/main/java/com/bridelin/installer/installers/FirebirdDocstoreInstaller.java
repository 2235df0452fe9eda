/*
 * Builds the Firebird-specific SQL for a document store install. The constructor runs the base
 * setup and then fills string-keyed Hashtables of drop and create statements. Each object uses the
 * same key in its drop table and its create table, so the two statements for one object can be
 * matched. On top of the base entries it adds a temporary full-text search table, a procedure that
 * writes up to seven blob chunks per call, and a procedure that builds one permission string per
 * file.
 */
package com.bridelin.installer.installers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.FirebirdDocstoreInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.firebird.FirebirdTableHandler;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.storageServer.tables.XYF_BLOB_STORAGE;
import com.bridelin.storageServer.tables.XYF_URLS;

import java.util.Hashtable;

/**
 * A class that implements the DocstoreInstaller specifically for the Firebird database.
 */
public class FirebirdDocstoreInstaller extends DocstoreInstaller
    {

    /**
     * Runs once when the class loads and records its version header with ClassVersionCache.
     */
    static
	{
	ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/installers/FirebirdDocstoreInstaller.java,v 51.3 2006/08/08 18:30:05 dev1 Exp $");
	}

    /**
     * Calls the constructor of DocstoreInstaller(), then fills the SQL hashtables.
     *
     * @param p_dbInfo the database information for creating this install
     * @param p_parent the announcer for progress messages
     * @exception NoValueException if a mandatory value in <code>p_dbInfo</code> is missing.
     */
    public FirebirdDocstoreInstaller(FirebirdDocstoreInfoImpl p_dbInfo, ProgressAnnouncer p_parent) throws NoValueException
        {
	super(p_dbInfo, p_parent);
	// Runs after the base constructor has finished, so the tables are filled only once the base
	// fields are set up.
	createFilesHashtables();
	}
	
    /**
     * Get type of database
     *
     * @return a String containing the database type
     */
    public String getDatabaseType()
	{
	return "firebird";
	}
    	
    	
    /**
     * All of the files databases SQL statements that create something go into the hashtables via this method.  (All SQL that are added to the hashtables must be added in this method.)  This method is called during Constructor()
     */
    protected void createFilesHashtables()
	{
	// The base entries are added first, and then most tables are replaced by new empty ones, which
	// discards what the base put in them. m_dropFilesTables and m_dropFilesOld are not replaced,
	// so the base entries in those survive, and the drop entry added below joins them.
	super.createFilesHashtables();
	
	m_createFilesReferenceConstraints		= new Hashtable<String,String>();
	m_createFilesPrimaryConstraints 		= new Hashtable<String,String>();
	
	m_dropFilesPrimaryConstraints 		= new Hashtable<String,String>();
	m_dropFilesReferenceConstraints		= new Hashtable<String,String>();
	
	m_createFilesTables		= new Hashtable<String,String>();
	m_createFilesIndexes		= new Hashtable<String,String>();
	m_createFilesUniqueIndexes		= new Hashtable<String,String>();
	
	m_dropFilesUniqueIndexes	= new Hashtable<String,String>();
	
	// The header tables stay empty because Firebird procedures have no package header. Each
	// procedure's full statement goes only in the body tables.
	m_dropFilesPackageHeaders		= new Hashtable<String,String>();	// Not used in firebird
	m_dropFilesPackageBodies		= new Hashtable<String,String>();
	m_createFilesPackageHeaders	= new Hashtable<String,String>();	// Not used in firebird
	m_createFilesPackageBodies		= new Hashtable<String,String>();

	// XYF_FULL_TEXT_SEARCH_TEMP

	m_dropFilesTables.put("XYF_FULL_TEXT_SEARCH_TEMP", "DROP TABLE XYF_FULL_TEXT_SEARCH_TEMP");

	// The FULL_PATH column takes the type FirebirdTableHandler gives for XYF_URLS.FULL_PATH, so
	// the temp table follows any change to that column's type.
	m_createFilesTables.put("XYF_FULL_TEXT_SEARCH_TEMP", 
	    new StringBuffer()
		.append("CREATE TABLE XYF_FULL_TEXT_SEARCH_TEMP (")
		.append("QUERY_ID               INTEGER          NOT NULL, ")
		.append(" VIRTUAL_SERVER         INTEGER          NOT NULL, ")
		.append(" SEARCH_SCORE           NUMERIC(18,15)   NOT NULL, ")
		.append(" FULL_PATH              " + FirebirdTableHandler.getDataType(XYF_URLS.FULL_PATH)+ " NOT NULL ")
		.append(") ")
		.toString() );
	
	// XYF_BLOB_STORAGE 
	m_dropFilesPackageBodies.put("XYF_BLOB_WRITE", "DROP PROCEDURE XYF_BLOB_WRITE");
	// P1 is the blob id, followed by seven (LAST_BYTE, DATA) pairs, and each pair is inserted only
	// if its offset is not -1. Each IF is tested on its own, so a -1 in one pair does not stop the
	// pairs after it. For example, to write two chunks a caller passes P2=4095 and P4=8191, then
	// -1 in P6, P8, P10, P12 and P14, which gives two rows.
	m_createFilesPackageBodies.put("XYF_BLOB_WRITE", new StringBuffer()
		.append("CREATE PROCEDURE XYF_BLOB_WRITE (P1 INTEGER, ")
		.append("                                 P2 BIGINT, P3 "+FirebirdTableHandler.getDataType(XYF_BLOB_STORAGE.DATA) + ", ")
		.append("                                 P4 BIGINT, P5 "+FirebirdTableHandler.getDataType(XYF_BLOB_STORAGE.DATA) + ", ")
		.append("                                 P6 BIGINT, P7 "+FirebirdTableHandler.getDataType(XYF_BLOB_STORAGE.DATA) + ", ")
		.append("                                 P8 BIGINT, P9 "+FirebirdTableHandler.getDataType(XYF_BLOB_STORAGE.DATA) + ", ")
		.append("                                 P10 BIGINT, P11 "+FirebirdTableHandler.getDataType(XYF_BLOB_STORAGE.DATA)+", ")
		.append("                                 P12 BIGINT, P13 "+FirebirdTableHandler.getDataType(XYF_BLOB_STORAGE.DATA)+", ")
		.append("                                 P14 BIGINT, P15 "+FirebirdTableHandler.getDataType(XYF_BLOB_STORAGE.DATA)+") ")
		.append("AS ")
		.append("BEGIN ")
		.append("  IF (P2 != -1) ")
		.append("    THEN INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES (:P1, :P2, :P3); ")
		.append("  IF (P4 != -1) ")
		.append("    THEN INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES (:P1, :P4, :P5); ")
		.append("  IF (P6 != -1) ")
		.append("    THEN INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES (:P1, :P6, :P7); ")
		.append("  IF (P8 != -1) ")
		.append("    THEN INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES (:P1, :P8, :P9); ")
		.append("  IF (P10 != -1) ")
		.append("    THEN INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES (:P1, :P10, :P11); ")
		.append("  IF (P12 != -1) ")
		.append("    THEN INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES (:P1, :P12, :P13); ")
		.append("  IF (P14 != -1) ")
		.append("    THEN INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES (:P1, :P14, :P15); ")
		.append("END ")
		.toString() );
		
	
	// PROCEDURE XYF_PERMISSIONS
	m_dropFilesPackageBodies.put("XYF_PERMISSIONS", "DROP PROCEDURE XYF_PERMISSIONS");
	// Returns one row. It starts with eight flag characters, each the MAX over the file's ACL rows
	// whose principal is mapped through XYF_CACHED_PRINCIPALS to P_PRINCIPAL_ID, or 'N' when there
	// is none, followed by MAX(DIGEST) or '00'. Then, for every ACL row of the file, it appends
	// '#', the principal id and that row's eight flags, and it ends with '>'. A file with no ACL
	// rows yields "NNNNNNNN00>", because an aggregate with no GROUP BY still returns one row of
	// nulls.
	m_createFilesPackageBodies.put("XYF_PERMISSIONS", 
	    "CREATE PROCEDURE XYF_PERMISSIONS (P_FILE_ID INTEGER, P_PRINCIPAL_ID INTEGER) RETURNS (RESULT VARCHAR(8000)) "
	    + " AS "
	    + "   DECLARE VARIABLE L_ACE VARCHAR(30); "
	    + "BEGIN "
	    + "   SELECT "
	    + "    COALESCE(MAX(READ_FLAG), 'N') || "
	    + "    COALESCE(MAX(WRITE_FLAG), 'N') || "
	    + "    COALESCE(MAX(DELETE_FLAG), 'N') || "
	    + "    COALESCE(MAX(PERMISSION_FLAG), 'N') || "
	    + "    COALESCE(MAX(CHILD_INHERIT_READ_FLAG), 'N') || "
	    + "    COALESCE(MAX(CHILD_INHERIT_WRITE_FLAG), 'N') || "
	    + "    COALESCE(MAX(CHILD_INHERIT_DELETE_FLAG), 'N') || "
	    + "    COALESCE(MAX(CHILD_INHERIT_PERMISSION_FLAG), 'N') || "
	    + "    COALESCE(MAX(DIGEST), '00') "
	    + "  FROM XYF_ENTRY_ACLS XEA, XYF_CACHED_PRINCIPALS XCP "
	    + "   WHERE XEA.PRINCIPAL_ID = XCP.ALT_PRINCIPAL_ID "
	    + "   AND XEA.FILE_ID = :P_FILE_ID "
	    + "   AND XCP.PRINCIPAL_ID = :P_PRINCIPAL_ID "
	    + "   INTO :RESULT; "
	    + "    FOR SELECT PRINCIPAL_ID || READ_FLAG || WRITE_FLAG || "
	    + "        DELETE_FLAG || PERMISSION_FLAG || CHILD_INHERIT_READ_FLAG || "
	    + "        CHILD_INHERIT_WRITE_FLAG || CHILD_INHERIT_DELETE_FLAG || "
	    + "        CHILD_INHERIT_PERMISSION_FLAG "
	    + "      FROM XYF_ENTRY_ACLS "
	    + "      WHERE FILE_ID = :P_FILE_ID "
	    + "      INTO :L_ACE "
	    + "  DO BEGIN "
	    + "    RESULT = RESULT || '#' || L_ACE; "
	    + "  END "
	    + "  RESULT = RESULT || '>'; "
	    + "  SUSPEND; "
	    + " END "
	);

	}
    }
