/*
 * Supplies the Oracle form of the document store install. The constructor runs the base setup and
 * then createFilesHashtables. That method lets the superclass fill its SQL maps, swaps six of them
 * for fresh, empty maps and adds Oracle-only DDL: a trigger that checks VERSION_ID against the
 * versions table, a per-session temporary search table, a PL/SQL package that builds a permission
 * string, seed rows and an old package to drop. Each statement is stored under a name key, and the
 * trigger and the temporary table use the same key in their drop and create maps.
 */
package com.bridelin.installer.installers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.OracleDocstoreInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.DocstoreInstaller;

import java.util.Hashtable;

/**
 * @see com.bridelin.installer.engine.DocstoreInstaller
 */
public class OracleDocstoreInstaller extends DocstoreInstaller 
{
    /**
     * Version header string that the static block below registers with ClassVersionCache when the
     * class loads.
     */
    private static final String RCS_ID = "$Header: /usr/cvs/wfs60/src/com/bridelin/installer/installers/OracleDocstoreInstaller.java,v 51.1 2005/11/15 01:02:51 kwiggen Exp $"; 
    static 
	{
	ClassVersionCache.addClass(RCS_ID);
	}

    /**
     * Constructs a new Files database installer, passing in the
     * Files specific database info and a reference to a class 
     * implementing our ProgressAnnouncer interface for install progress announcements.
     *
     * @param p_dbInfo OracleDocstoreInfoImpl implementation 
     * @param p_parent ProgressAnnouncer implementation which displays install
     *	    progress to the user.
     * @see com.bridelin.installer.OracleDocstoreInfoImpl
     * @see com.bridelin.installer.ProgressAnnouncer
     */
    public OracleDocstoreInstaller(
	OracleDocstoreInfoImpl p_dbInfo,
	ProgressAnnouncer p_parent)
	{
	super(p_dbInfo, p_parent);

	// Runs only after the base constructor has returned, so the SQL maps are built on top of the
	// state it has already set up.
	createFilesHashtables();
	}

    /**
     * Returns an empty array rather than null, so callers get zero extra tables and can loop over
     * the result without a null check.
     */
    public SqlTable[] getDatabaseSpecificTables()
	{
	return new SqlTable[0];
	}

    public String getDatabaseType()
        {
        return "oracle";
        }

    protected void createFilesHashtables()
	{
	// Must come first: the maps used below with put but not created here (reference constraints,
	// drop tables, insert rows, drop old) come from this call. The six reassignments that follow
	// discard whatever it put into those maps.
	super.createFilesHashtables();

	m_createFilesTables = new Hashtable<String,String>();
	m_createFilesIndexes = new Hashtable<String,String>();
	m_dropFilesPackageHeaders = new Hashtable<String,String>();
	m_dropFilesPackageBodies = new Hashtable<String,String>();
	m_createFilesPackageHeaders = new Hashtable<String,String>();
	m_createFilesPackageBodies = new Hashtable<String,String>();

	// Acts as a foreign key from XYF_FILE_PROPERTIES.VERSION_ID to XYF_FILE_VERSIONS. A VERSION_ID
	// of -1 passes unchecked, and any other value must match exactly one FILE_VERSION_ID, or the
	// insert or update fails with error -20000. Updates that leave VERSION_ID alone do not fire
	// it.
	m_createFilesReferenceConstraints.put("XYF_FILE_PROPERTIES_FK3", 
	    "CREATE OR REPLACE TRIGGER XYF_FILE_PROPERTIES_FK3 " +
	    "BEFORE INSERT OR UPDATE OF VERSION_ID ON XYF_FILE_PROPERTIES " + 
            "FOR EACH ROW " + 
	    "DECLARE  V_NUMVERSIONS NUMBER; " + 
	    "BEGIN " + 
	    " IF :NEW.VERSION_ID != -1 THEN " + 
	    "   SELECT COUNT(*) " + 
	    "   INTO V_NUMVERSIONS " + 
	    "   FROM XYF_FILE_VERSIONS " + 
	    "   WHERE FILE_VERSION_ID = :NEW.VERSION_ID; " + 
	    "   IF V_NUMVERSIONS !=1 THEN " + 
	    "     RAISE_APPLICATION_ERROR(-20000, 'Unrecognized VersionID in Property Insert'); " + 
	    "   END IF; " + 
	    " END IF; " + 
	    "END XYF_FILE_PROPERTIES_FK3; ");

	m_dropFilesReferenceConstraints.put("XYF_FILE_PROPERTIES_FK3", 
	    "DROP TRIGGER XYF_FILE_PROPERTIES_FK3 ");

	m_dropFilesTables.put("XYF_FULL_TEXT_SEARCH_TEMP", 
	    "DROP TABLE XYF_FULL_TEXT_SEARCH_TEMP");

	// Global temporary table: each session sees only its own rows, and ON COMMIT DELETE ROWS
	// empties them at every commit, so search rows last only within one transaction.
	m_createFilesTables.put("XYF_FULL_TEXT_SEARCH_TEMP", 
	    "CREATE GLOBAL TEMPORARY TABLE XYF_FULL_TEXT_SEARCH_TEMP (" + 
	    "QUERY_ID               NUMBER          NOT NULL, " + 
	    " VIRTUAL_SERVER         NUMBER          NOT NULL, " + 
	    " SEARCH_SCORE           NUMBER          NOT NULL, " + 
	    " FULL_PATH              NVARCHAR2(2000) NOT NULL " + 
	    ") ON COMMIT DELETE ROWS");

	// RESTRICT_REFERENCES declares that GET writes no database state and reads or writes no
	// package state, which Oracle requires before the function can be called from SQL statements.
	m_createFilesPackageHeaders.put("XYF_PERMISSIONS", 
	    "CREATE OR REPLACE PACKAGE XYF_PERMISSIONS AS " + 
	    " " + 
	    "  FUNCTION GET (P_FILE_ID IN NUMBER, " + 
	    "                 P_PRINCIPAL_ID IN NUMBER) " + 
	    "RETURN VARCHAR2; " + 
	    " " + 
	    "  PRAGMA RESTRICT_REFERENCES (GET, WNDS, WNPS, RNPS); " + 
	    "" + 
	    "END;");

	// GET first takes MAX of each of the eight flags and the digest over the file's ACL rows whose
	// principal is an alias of P_PRINCIPAL_ID in XYF_CACHED_PRINCIPALS, so any 'Y' wins over 'N';
	// NVL turns a missing value into 'N' or '00'. It then appends, for every ACL row of the file,
	// '#', the principal id and its eight flags, and ends with '>'. Example: a file with no ACL
	// rows gives 'NNNNNNNN00>'.
	m_createFilesPackageBodies.put("XYF_PERMISSIONS", 
	    "CREATE OR REPLACE PACKAGE BODY XYF_PERMISSIONS AS " + 
	    "" + 
	    "FUNCTION GET (P_FILE_ID IN NUMBER, " + 
	    "P_PRINCIPAL_ID IN NUMBER) " + 
	    "RETURN VARCHAR2 IS " + 
	    "   L_OUT VARCHAR2(10000); " + 
	    " " + 
	    "  CURSOR L_CURSOR IS SELECT PRINCIPAL_ID, READ_FLAG, WRITE_FLAG, " + 
	    "   DELETE_FLAG, PERMISSION_FLAG, CHILD_INHERIT_READ_FLAG, " + 
	    "   CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, " + 
	    "   CHILD_INHERIT_PERMISSION_FLAG FROM XYF_ENTRY_ACLS " + 
	    "  WHERE FILE_ID = P_FILE_ID; " + 
	    " BEGIN " + 
	    "   SELECT NVL(MAX(READ_FLAG),'N') || " + 
	    "   NVL(MAX(WRITE_FLAG),'N') || " + 
	    "   NVL(MAX(DELETE_FLAG), 'N') || " + 
	    "   NVL(MAX(PERMISSION_FLAG), 'N') || " + 
	    "   NVL(MAX(CHILD_INHERIT_READ_FLAG),'N') || " + 
	    "   NVL(MAX(CHILD_INHERIT_WRITE_FLAG),'N') || " + 
	    "   NVL(MAX(CHILD_INHERIT_DELETE_FLAG), 'N') || " + 
	    "   NVL(MAX(CHILD_INHERIT_PERMISSION_FLAG), 'N') || " + 
	    "   NVL(MAX(DIGEST), '00') " + 
	    "INTO L_OUT " + 
	    "   FROM XYF_ENTRY_ACLS XEA, XYF_CACHED_PRINCIPALS XCP " + 
	    "   WHERE XEA.PRINCIPAL_ID = XCP.ALT_PRINCIPAL_ID " + 
	    "   AND XEA.FILE_ID = P_FILE_ID " + 
	    "   AND XCP.PRINCIPAL_ID = P_PRINCIPAL_ID; " + 
	    "" + 
	    "   FOR L_OUTROW IN L_CURSOR LOOP " + 
	    " " + 
	    "    L_OUT := L_OUT || '#'; " + 
	    "     L_OUT := L_OUT || L_OUTROW.PRINCIPAL_ID; " + 
	    "     L_OUT := L_OUT || L_OUTROW.READ_FLAG; " + 
            "     L_OUT := L_OUT || L_OUTROW.WRITE_FLAG; " + 
	    "     L_OUT := L_OUT || L_OUTROW.DELETE_FLAG; " + 
	    "     L_OUT := L_OUT || L_OUTROW.PERMISSION_FLAG; " + 
	    "     L_OUT := L_OUT || L_OUTROW.CHILD_INHERIT_READ_FLAG; " + 
	    "     L_OUT := L_OUT || L_OUTROW.CHILD_INHERIT_WRITE_FLAG; " + 
	    "     L_OUT := L_OUT || L_OUTROW.CHILD_INHERIT_DELETE_FLAG; " + 
	    "     L_OUT := L_OUT || L_OUTROW.CHILD_INHERIT_PERMISSION_FLAG; " + 
	    "" + 
	    "   END LOOP; " + 
	    " " + 
	    "    L_OUT := L_OUT || '>'; " + 
	    "   RETURN L_OUT; " + 
	    "" + 
	    " END; " + 
	    "" + 
	    "END; ");

	// Fixed internal ids 1 to 5 for the built-in public principals; each key is distinct, so all
	// five statements are kept.
	m_insertFilesRows.put("XYF_PRINCIPAL_LOOKUPS_1", "INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (1, N'ALL_PRINCIPALS@PUBLIC') ");
	m_insertFilesRows.put("XYF_PRINCIPAL_LOOKUPS_2", "INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (2, N'NOBODY@PUBLIC') ");
	m_insertFilesRows.put("XYF_PRINCIPAL_LOOKUPS_3", "INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (3, N'AUTHENTICATED@PUBLIC') ");
	m_insertFilesRows.put("XYF_PRINCIPAL_LOOKUPS_4", "INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (4, N'OWNER@PUBLIC') ");
	m_insertFilesRows.put("XYF_PRINCIPAL_LOOKUPS_5", "INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (5, N'NO_USER@PUBLIC') ");

	// Seeds one usage row for the root directory '/' on virtual server 0, with zero byte counts
	// and both start columns set to the database's current time.
	m_insertFilesRows.put("XYF_BANDWIDTH_USAGE_1", "INSERT INTO XYF_BANDWIDTH_USAGE " + 
	    "(DIRECTORY, DIRECTORY_VIRTUAL_SERVER,   " + 
	    "PERIOD_START,  " + 
	    "BYTES_THIS_PERIOD,   " + 
	    "TOTAL_START, " + 
	    "BYTES_TOTAL,   " + 
	    "BANDWIDTH_QUOTA, " + 
	    "BANDWIDTH_ID) " + 
	    "VALUES  " + 
	    "(N'/', 0, SYSDATE, 0, SYSDATE, 0, -1, 0)");

	// Listed among old objects to drop; the global schema installer adds the same DROP PACKAGE
	// under the same key.
	m_dropFilesOld.put("BRIDELIN_UTIL", "DROP PACKAGE BRIDELIN_UTIL");
	}
    }
