/*
 * Supplies the DB2 SQL for the docstore schema. The constructor runs the superclass setup and then
 * createFilesHashtables, which lets the superclass fill its statement maps and then swaps six of
 * them for fresh empty tables. Only two kinds of statement are then added: a drop and create pair
 * for the XYF_PERMISSIONS function, and two ALTER TABLE statements stored in the index map.
 * getDatabaseType reports this installer as "db2".
 */
package com.bridelin.installer.installers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.DB2DocstoreInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.DocstoreInstaller;

import java.util.Hashtable;

public class DB2DocstoreInstaller extends DocstoreInstaller {
    static {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/installers/DB2DocstoreInstaller.java,v 51.2 2006/02/04 17:12:02 devuser Exp $");
    }

    public DB2DocstoreInstaller(DB2DocstoreInfoImpl p_dbInfo,
            ProgressAnnouncer p_announcer) throws NoValueException {
        super(p_dbInfo, p_announcer);

        /*
         * construct the tables that contain the methods to construct the tables,
         * indexes, and constraints
         */

        createFilesHashtables();
    }

    public String getDatabaseType() {
        return "db2";
    }

    /**
     * 	Initialize the class variables that contain the instructions for constructing
     * 	the database (tables, indexes, etc etc) for DB2
     */
    protected void createFilesHashtables() {
        /* get the Hashtables for tables from the superclass */

        super.createFilesHashtables();

        // These six maps are reassigned after super.createFilesHashtables(), so anything the
        // superclass put in them is discarded and only the entries added below remain.
        m_createFilesTables = new Hashtable<>();
        m_createFilesIndexes = new Hashtable<>();
        m_dropFilesPackageHeaders = new Hashtable<>();
        m_dropFilesPackageBodies = new Hashtable<>();
        m_createFilesPackageHeaders = new Hashtable<>();
        m_createFilesPackageBodies = new Hashtable<>();

        //XYF_ENTRY_ACLS
        m_dropFilesPackageBodies.put("XYF_PERMISSIONS", "DROP FUNCTION XYF_PERMISSIONS");
        // The drop and create entries share the key XYF_PERMISSIONS in separate maps, which pairs
        // them. The function returns eight summed flag characters, each the MAX over the caller's
        // cached principals or 'N', then the digest or '00'. It then adds '#', principal id and
        // eight flags for each ACL row of the file, and ends with '>'. Example: one row for
        // principal 7 granting only read, no digest, gives YNNNNNNN00#7YNNNNNNN>.
        m_createFilesPackageBodies.put("XYF_PERMISSIONS",
                "CREATE FUNCTION XYF_PERMISSIONS(P_FILE_ID INT, P_PRINCIPAL_ID INT)      RETURNS VARCHAR(10000)      BEGIN ATOMIC        DECLARE L_OUT VARCHAR(10000);        SET L_OUT = (SELECT COALESCE(MAX(READ_FLAG),'N') ||          COALESCE(MAX(WRITE_FLAG),'N') ||          COALESCE(MAX(DELETE_FLAG), 'N') ||          COALESCE(MAX(PERMISSION_FLAG), 'N') ||          COALESCE(MAX(CHILD_INHERIT_READ_FLAG),'N') ||          COALESCE(MAX(CHILD_INHERIT_WRITE_FLAG),'N') ||          COALESCE(MAX(CHILD_INHERIT_DELETE_FLAG), 'N') ||          COALESCE(MAX(CHILD_INHERIT_PERMISSION_FLAG), 'N') ||          COALESCE(MAX(DIGEST), '00')          FROM XYF_ENTRY_ACLS XEA, XYF_CACHED_PRINCIPALS XCP          WHERE XEA.PRINCIPAL_ID = XCP.ALT_PRINCIPAL_ID          AND XEA.FILE_ID = XYF_PERMISSIONS.P_FILE_ID          AND XCP.PRINCIPAL_ID = XYF_PERMISSIONS.P_PRINCIPAL_ID);        FOR L_CURSOR AS      SELECT PRINCIPAL_ID,      READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG,       CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG,      CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG      FROM XYF_ENTRY_ACLS WHERE FILE_ID = XYF_PERMISSIONS.P_FILE_ID      DO        SET L_OUT = L_OUT || '#' || RTRIM(CAST(PRINCIPAL_ID AS CHARACTER(10))) || READ_FLAG || WRITE_FLAG || DELETE_FLAG || PERMISSION_FLAG || CHILD_INHERIT_READ_FLAG || CHILD_INHERIT_WRITE_FLAG || CHILD_INHERIT_DELETE_FLAG || CHILD_INHERIT_PERMISSION_FLAG;    END FOR;        SET L_OUT  = L_OUT || '>';      RETURN L_OUT;      END ");

        //mark the size offset tables volatile
        m_createFilesIndexes.put("XYF_SIZE_OFFSET_A1", "ALTER TABLE XYF_SIZE_OFFSET VOLATILE");
        // VOLATILE tells the DB2 optimizer that the table's size changes widely, so it favours
        // index access. Keeping these statements in the index map runs them wherever the index
        // statements are run.
        m_createFilesIndexes.put("XYF_SIZE_OFFSET_COMMITTED_A1", "ALTER TABLE XYF_SIZE_OFFSET_COMMITTED VOLATILE");
    }

}
