/*
 * Supplies the Oracle form of the global schema install. insertFileSystem uses the caller's
 * connection to register a document store in XY_FILE_SYSTEMS, first removing any row of the same
 * name. It then points the new-user store parameter at that store if the parameter is still unset.
 * createBridelinHashtables lets the superclass fill its SQL maps, swaps five of them for empty
 * ones and adds ability rows, old objects to drop, and the sequences and triggers that number
 * audit rows. getLangInsertSql and addTimezone build INSERT text by string concatenation, and
 * addTimezone stores its result in m_insertBridelinRows.
 */
package com.bridelin.installer.installers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.OracleGlobalSchemaInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.GlobalSchemaInstaller;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;

import oracle.jdbc.OraclePreparedStatement;

/**
 * @see com.bridelin.installer.engine.GlobalSchemaInstaller
 */
public class OracleGlobalSchemaInstaller extends GlobalSchemaInstaller 
{
    /**
     * Version header string that the static block below registers with ClassVersionCache when the
     * class loads.
     */
    private static final String RCS_ID = "$Header: /usr/cvs/wfs60/src/com/bridelin/installer/installers/OracleGlobalSchemaInstaller.java,v 51.7 2006/12/14 22:15:51 ctweney Exp $"; 
    static 
	{
	ClassVersionCache.addClass(RCS_ID);
	}

    /**
     * Constructs a global schema installer, passing in Oracle specific database info and 
     * an implementation of ProgressAnnouncer that the installation engine can use to
     * announce installation progress to the user
     *
     * @param p_dbInfo Database specific configuration information for the 
     * Oracle database
     * @param p_announcer A implementation of ProgressAnnouncer which is used for 
     * announcing events during the database installation
     * @see com.bridelin.installer.OracleGlobalSchemaInfoImpl
     * @see com.bridelin.installer.ProgressAnnouncer
     */
    public OracleGlobalSchemaInstaller(
	OracleGlobalSchemaInfoImpl p_dbInfo, 
	ProgressAnnouncer p_announcer)
	{
	super(p_dbInfo, p_announcer);
	}

    /**
     * Insert file systems rows into the Bridelin Files Global schema: XY_FILE_SYSTEMS
     */
    public void insertFileSystem 
	(String p_filesInternalName, 
	String p_filesDisplayName, 
	String p_filesUsername,
	String p_filesPassword,
	String p_filesDriverClassName,
	String p_filesConnectionURL,
	String p_filesDBType,
	Connection p_dbcon)
	throws InstallModelException
	{
	String l_sql = null;
	String l_password = p_filesPassword;
	// A null or empty password is replaced by a fixed default, so DB_PASSWORD always gets a
	// non-empty value.
	if ((l_password == null) || (l_password.equals("")))
	    {
	    l_password = "bridelin";
	    }
	PreparedStatement l_stmt = null;

	try
	    {
	    try
		{
		// Deleting any row with this NAME first makes a rerun replace the registration instead of
		// adding a second row.
		l_sql = "DELETE FROM XY_FILE_SYSTEMS WHERE NAME = ?";
		InstallerUtil.logln("Executing: " + l_sql);
		l_stmt = p_dbcon.prepareStatement(l_sql);
		l_stmt.setString(1, p_filesInternalName);
		l_stmt.execute();
		l_stmt.close();
		// Cleared after close so that if the next prepare fails, the finally block does not act on
		// this statement again.
		l_stmt = null;

		// Sixteen columns against sixteen values. Eight are bound (name, user, password, type,
		// driver, URL, display name, max connections) and the rest are literals, such as 60
		// expiration minutes, 2 minimum connections and 36000 dead seconds.
		l_sql =
		    "INSERT INTO XY_FILE_SYSTEMS (NAME, FILE_SYSTEM_TYPE, " +
		    "DB_USERNAME, DB_PASSWORD, DATABASE_TYPE, " +
		    "                             JDBC_DRIVER_CLASS_NAME, JDBC_CONNECTION_URL, DISPLAY_NAME, " +
		    "                             CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, MIN_CONNECTIONS, " +
		    "                             CONNECTION_DEAD_SECONDS, STORAGE_LOCATION, " +
		    "                             TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, " +
		    "SYSTEM_DELETE_AUDIT_DAYS) VALUES (?, 'DOCUMENT_STORE', ?, ?, ?, ?, " +
		    "?, ?, 60, ?, 2, 36000, 0, -1, 0, 0)";
	
		InstallerUtil.logln("Executing: " + l_sql);

		l_stmt = p_dbcon.prepareStatement(l_sql);
		l_stmt.setString(1, p_filesInternalName);
		l_stmt.setString(2, p_filesUsername);
		l_stmt.setString(3, l_password);
		l_stmt.setString(4, p_filesDBType);
		l_stmt.setString(5, p_filesDriverClassName);
		l_stmt.setString(6, p_filesConnectionURL);
		// the display name column is national character data
		((OraclePreparedStatement)l_stmt).setFormOfUse(7, OraclePreparedStatement.FORM_NCHAR);
		l_stmt.setString(7, p_filesDisplayName);
		// Maximum connections are fixed at 10 through the eighth placeholder.
		l_stmt.setInt(8, 10);

		l_stmt.execute();

		l_stmt.close();
		l_stmt = null;

		// Only a row still holding the placeholder value is changed, so the first store installed
		// becomes the new-user default and a value already chosen is kept. Zero matching rows is
		// not an error.
		l_sql = 
		    "UPDATE XY_SERVER_GROUP_PARAMETERS " + 
		    "SET PARAMETER_VALUE = ? " + 
		    "WHERE PARAMETER_NAME = 'Bridelin.Security.NewUserDocumentStore' " + 
		    "AND GROUP_NAME = 'default' AND PARAMETER_VALUE = 'ChangeThisValue' ";
	
		InstallerUtil.logln("Executing: " + l_sql);

		l_stmt = p_dbcon.prepareStatement(l_sql);
		l_stmt.setString(1, p_filesInternalName); 

		l_stmt.execute();

		l_stmt.close();
		}
	    finally
		{
		// Closes the statement if a step threw before its own close; a SQLException from this
		// close is also handled below.
		if (l_stmt != null)
		    {
		    l_stmt.close();
		    }
		}
	    }
	catch (SQLException l_sqe)
	    {
	    // Every SQLException, whether from prepare, execute or close, is logged and rethrown as
	    // InstallModelException with the cause attached.
	    InstallerUtil.println(l_sqe.toString());
	    throw new InstallModelException("OracleInstall:145", "CANNOT_INSERT_DOC_SCHEMA_ROW", l_sqe);
	    }
	}

    /**
     * This method prepares the various HashTable's which store all of the SQL
     * required for installing the Bridelin global schema.
     */
    protected void createBridelinHashtables()
	{
	// Must come first: m_insertBridelinRows and m_dropBridelinOld are used below without being
	// created here. The five maps reassigned next lose anything the superclass put into them.
	super.createBridelinHashtables();
	
	m_createBridelinConstraints = new Hashtable<String,String>();
	m_dropBridelinPackageHeaders = new Hashtable<String,String>();
	m_dropBridelinPackageBodies = new Hashtable<String,String>();
	m_createBridelinPackageHeaders = new Hashtable<String,String>();
	m_createBridelinPackageBodies = new Hashtable<String,String>();

	// Abilities 1 to 6 are inserted by position into XY_ABILITIES, so the value order must match
	// the table's column order.
	m_insertBridelinRows.put("XY_ABILITIES/MANAGE_ROLES_ABILITY", "INSERT INTO XY_ABILITIES VALUES (2, N'ManageRoles', null, -1, N'XY_AB_2')");
	m_insertBridelinRows.put("XY_ABILITIES/MANAGE_ABILITIES_ABILITY", "INSERT INTO XY_ABILITIES VALUES (1, N'ManageAbilities', null, -1,  N'XY_AB_1')");
	m_insertBridelinRows.put("XY_ABILITIES/XY_ABILITY_TO_RUN_REPORTS", "INSERT INTO XY_ABILITIES VALUES (3, N'XY_ABILITY_TO_RUN_REPORTS', null, -1, N'XY_AB_3' )");

	m_insertBridelinRows.put("XY_ABILITIES/XY_ABILITY_TO_RUN_REPORTS_ALL", "INSERT INTO XY_ABILITIES VALUES (4, N'XY_ABILITY_TO_RUN_REPORTS_ALL', null, -1, N'XY_AB_4' )");

	m_insertBridelinRows.put("XY_ABILITIES/XY_ABILITY_TO_EXPORT", "INSERT INTO XY_ABILITIES VALUES (5, N'XY_ABILITY_TO_EXPORT', null, -1, N'XY_AB_5' )");

	m_insertBridelinRows.put("XY_ABILITIES/XY_ABILITY_TO_EXPORT_ALL", "INSERT INTO XY_ABILITIES VALUES (6, N'XY_ABILITY_TO_EXPORT_ALL', null, -1, N'XY_AB_6' )");
	
	m_dropBridelinOld.put("BRIDELIN_UTIL", "DROP PACKAGE BRIDELIN_UTIL");
	m_dropBridelinOld.put("SEQUENCE/V500_XYPRINCIPALSEQ", "DROP SEQUENCE V500_XYPRINCIPALSEQ");

	// Sequences and triggers go into the package body maps, keyed by object type and name; each
	// drop entry shares its key with the matching create entry.
	m_dropBridelinPackageBodies.put("SEQUENCE/REACTOR_AUDIT_TRAIL", "DROP SEQUENCE REACTOR_AUDITTRAIL_SEQUENCE");
	m_createBridelinPackageBodies.put("SEQUENCE/REACTOR_AUDIT_TRAIL", "CREATE SEQUENCE REACTOR_AUDITTRAIL_SEQUENCE INCREMENT BY 1 START WITH 1");
	
	m_dropBridelinPackageBodies.put("TRIGGER/REACTOR_ACL_UPDATED", "DROP TRIGGER REACTOR_ACLUPDATED_TRIGGER");
	m_dropBridelinPackageBodies.put("TRIGGER/REACTOR_OPERANDVALUES_TRIGGER", "DROP TRIGGER REACTOR_OPERANDVALUES_TRIGGER");

	// Both triggers fill pk on each insert from the single REACTOR_AUDITTRAIL_SEQUENCE, so no pk
	// value is handed to both REACTOR_ACLUPDATED and REACTOR_OPERANDVALUES.
	m_createBridelinPackageBodies.put("TRIGGER/REACTOR_ACL_UPDATED", 
	    "CREATE TRIGGER REACTOR_ACLUPDATED_TRIGGER " +
	    "BEFORE INSERT ON REACTOR_ACLUPDATED " +
	    "FOR EACH ROW " +
	    "BEGIN " +
	    "  SELECT REACTOR_AUDITTRAIL_SEQUENCE.NEXTVAL INTO :new.pk FROM DUAL; " +
	    "END; ");
	
	m_createBridelinPackageBodies.put("TRIGGER/REACTOR_OPERANDVALUES_TRIGGER", 
	    "CREATE TRIGGER REACTOR_OPERANDVALUES_TRIGGER " +
	    "BEFORE INSERT ON REACTOR_OPERANDVALUES " +
	    "FOR EACH ROW " +
	    "BEGIN " +
	    "  SELECT REACTOR_AUDITTRAIL_SEQUENCE.NEXTVAL INTO :new.pk FROM DUAL; " +
	    "END; ");

	m_dropBridelinPackageBodies.put("SEQUENCE/HIBERNATE_SEQUENCE", "DROP SEQUENCE HIBERNATE_SEQUENCE");
	// Created with the database's default start and increment.
	m_createBridelinPackageBodies.put("SEQUENCE/HIBERNATE_SEQUENCE", "CREATE SEQUENCE HIBERNATE_SEQUENCE");
	}

    protected String getLangInsertSql(String l_locale)
	{
	// The locale is placed between single quotes as given, so it must not contain a quote. The
	// creation date is a fixed constant, not the install time.
	return "INSERT INTO XY_LANGUAGES "+
		"(LANGUAGE_CODE, "+
		"CREATION_DATE) "+
		"VALUES ('"+l_locale+"',"+
		"TO_DATE('2000-01-01', 'YYYY-MM-DD'))";
	}
    
    protected void addTimezone(String p_timezone, boolean
	p_javaBuiltIn, String p_rawOffset, boolean p_usesDST, String
	p_javaVersion)
	{
	String l_insertString = null;
	// Built-in zones store only the id, the creation date, 'Y' and the Java version, leaving
	// RAW_OFFSET and USES_DST unset; other zones store both as well.
	if (p_javaBuiltIn)
	    {
	    l_insertString = 
		"INSERT INTO XY_TIMEZONES " + 
		" (TIMEZONE_ID, CREATION_DATE, " + 
		" JAVA_BUILT_IN, JAVA_VERSION) " +
		"VALUES ('"+p_timezone+"', " +
		"TO_DATE('2000-01-01', 'YYYY-MM-DD'), "+
		"'Y', '"+ p_javaVersion +"')"; 
	    }
	else
	    {
	    // p_rawOffset is inserted unquoted, so it must be numeric text. Example: zone Z, not
	    // built-in, offset 3600000, usesDST true and version v give VALUES ('Z', TO_DATE(...),
	    // 3600000, 'N', 'v', 'Y').
	    l_insertString = 
		"INSERT INTO XY_TIMEZONES " + 
		"(TIMEZONE_ID, CREATION_DATE, " + 
		" RAW_OFFSET, JAVA_BUILT_IN, JAVA_VERSION, " +
		" USES_DST) " +
		"VALUES ('"+p_timezone+"', " +
		"TO_DATE('2000-01-01', 'YYYY-MM-DD'), "+
		p_rawOffset+", 'N', '"+ p_javaVersion +"', " +
		"'"+ (p_usesDST ? "Y" : "N") +"')";
	    }

        // Keyed by zone id, so a second call for the same zone replaces the earlier statement.
        m_insertBridelinRows.put("XY_TIMEZONES/"+p_timezone, l_insertString);
	}
    }
