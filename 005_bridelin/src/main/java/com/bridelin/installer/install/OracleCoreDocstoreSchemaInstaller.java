/*
 * Adapts the core document-store installer to Oracle. The constructor amends the inherited SQL
 * maps with a session-scoped temporary table for full-text search results and its drop, a header
 * and body for the XYF_PERMISSIONS package, a seed row for bandwidth usage, and one more legacy
 * package to drop. insertFileSystem writes the store's row into XY_FILE_SYSTEMS on the caller's
 * connection, replacing any row with the same name. It then points the default new-user document
 * store parameter at that row if the parameter still holds its placeholder; it does not commit.
 */
package com.bridelin.installer.install;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.jdbc.OraclePreparedStatement;

/**
 * Oracle specific code for installing database tables for a Bridelin
 * Document Store.
 *
 */
public class OracleCoreDocstoreSchemaInstaller extends CoreDocstoreSchemaInstaller {
    static {
        // Registers this class's identifier string with ClassVersionCache once, when the class is
        // loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/install/OracleCoreDocstoreSchemaInstaller.java#12 $");
    }

    /**
     * The map edits follow super(p_dbInfo), so they apply to the maps as the superclass left them.
     */
    public OracleCoreDocstoreSchemaInstaller(DocstoreInfo p_dbInfo) {
        super(p_dbInfo);

        populateInstallHashtables();
    }

    /**
     * Returns a fresh zero-length array rather than null, so callers can loop over the result
     * directly.
     */
    @Override
    public SqlTable[] getDatabaseSpecificTables() {
        // for Oracle, no database-specific table definitions are returned
        return new SqlTable[0];
    }

    /**
     * Runs three statements on p_dbcon in order, preparing, executing and closing each before the
     * next. It neither commits nor rolls back, which leaves the transaction to the caller.
     */
    @Override
    protected void insertFileSystem(String p_filesInternalName, String p_filesDisplayName, String p_filesUsername,
            String p_filesPassword, String p_filesDriverClassName, String p_filesConnectionURL, String p_filesDBType,
            Connection p_dbcon) throws com.bridelin.storageServer.api.installer.InstallModelException {
        String l_password = p_filesPassword;
        // A null or empty password is replaced by a fixed default before it is bound.
        if (l_password == null || l_password.equals(""))
            l_password = "bridelin";

        PreparedStatement l_stmt = null;
        try {
            try {
                // Deleting by NAME first means a rerun replaces the store's row instead of adding
                // a second row with the same name.
                String l_sql = "DELETE FROM XY_FILE_SYSTEMS WHERE NAME = ?";
                InstallerUtil.logln("Executing: " + l_sql);
                l_stmt = p_dbcon.prepareStatement(l_sql);
                l_stmt.setString(1, p_filesInternalName);
                l_stmt.execute();

                l_stmt.close();
                // Clearing the reference after the close keeps the finally block from closing this
                // statement a second time.
                l_stmt = null;

                // Only NAME, the credentials, DATABASE_TYPE, the driver, the URL, the display name
                // and MAX_CONNECTIONS are bound. The other columns get literals, in order:
                // FILE_SYSTEM_TYPE 'DOCUMENT_STORE', CONNECTION_EXPIRATION_MINUTES 60,
                // MIN_CONNECTIONS 2, CONNECTION_DEAD_SECONDS 36000, STORAGE_LOCATION 0,
                // TEMPORARY_STORAGE_LOCATION -1, TEMPORARY_DELETE_DAYS 0 and
                // SYSTEM_DELETE_AUDIT_DAYS 0.
                l_sql = "INSERT INTO XY_FILE_SYSTEMS (NAME, FILE_SYSTEM_TYPE, DB_USERNAME, DB_PASSWORD, DATABASE_TYPE," +
                         "                              JDBC_DRIVER_CLASS_NAME, JDBC_CONNECTION_URL, DISPLAY_NAME," +
                         "                              CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, MIN_CONNECTIONS," +
                         "                              CONNECTION_DEAD_SECONDS, STORAGE_LOCATION," + "                              TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS)" +
                         " VALUES (?, 'DOCUMENT_STORE', ?, ?, ?, ?, ?, ?, 60, ?, 2, 36000, 0, -1, 0, 0)";
                InstallerUtil.logln("Executing: " + l_sql);
                l_stmt = p_dbcon.prepareStatement(l_sql);
                l_stmt.setString(1, p_filesInternalName);
                l_stmt.setString(2, p_filesUsername);
                l_stmt.setString(3, l_password);
                l_stmt.setString(4, p_filesDBType);
                l_stmt.setString(5, p_filesDriverClassName);
                l_stmt.setString(6, p_filesConnectionURL);

                // bind the display name explicitly as NVARCHAR
                ((OraclePreparedStatement) l_stmt).setFormOfUse(7, OraclePreparedStatement.FORM_NCHAR);
                // The Oracle driver needs setFormOfUse before the value is set, so this call must
                // stay after it. The cast above also needs the statement to be the driver's own
                // OraclePreparedStatement.
                l_stmt.setString(7, p_filesDisplayName);

                l_stmt.setInt(8, 25); // MAX_CONNECTIONS

                l_stmt.execute();

                l_stmt.close();
                l_stmt = null;

                // The parameter changes only while it still holds the placeholder in the default
                // group, so a value already set survives a rerun. Matching no row is not an error.
                l_sql = "UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = ? " +
                            "WHERE PARAMETER_NAME = 'Bridelin.Security.NewUserDocumentStore' AND " +
                            "GROUP_NAME = 'default' AND " + "PARAMETER_VALUE = 'ChangeThisValue' ";
                InstallerUtil.logln("Executing: " + l_sql);
                l_stmt = p_dbcon.prepareStatement(l_sql);
                l_stmt.setString(1, p_filesInternalName);
                l_stmt.execute();

                l_stmt.close();
            } finally {
                if (l_stmt != null) {
                    l_stmt.close();
                }
            }
        } catch (SQLException l_sqe) {
            // The exception text is printed before it is wrapped with a code and a message key,
            // and the cause is kept.
            InstallerUtil.println(l_sqe.toString());
            throw new InstallModelException("OracleInstall:145", "CANNOT_INSERT_DOC_SCHEMA_ROW", l_sqe);
        }
    }

    /**
     * Each inherited map is read, amended and written back, except the database-specific table
     * map, which is replaced by a new map that holds only the temporary table.
     */
    private void populateInstallHashtables() {
        HashMap<String, String> l_dropTables = this.getDropTablesSql();
        l_dropTables.put("XYF_FULL_TEXT_SEARCH_TEMP", "DROP TABLE XYF_FULL_TEXT_SEARCH_TEMP");
        this.setDropTablesSql(l_dropTables);

        HashMap<String,String> l_table = new HashMap<String,String>();
        // ON COMMIT DELETE ROWS makes the rows private to each session and empties them at every
        // commit, so stored search results last only until the transaction ends.
        l_table.put("XYF_FULL_TEXT_SEARCH_TEMP", "CREATE GLOBAL TEMPORARY TABLE XYF_FULL_TEXT_SEARCH_TEMP (" +
        		"QUERY_ID               NUMBER          NOT NULL, " +
        		" VIRTUAL_SERVER         NUMBER          NOT NULL, " +
        		" SEARCH_SCORE           NUMBER          NOT NULL, " +
        		" FULL_PATH              NVARCHAR2(2000) NOT NULL )" +
        		" ON COMMIT DELETE ROWS");
        this.setDBSpecificTablesSql(l_table);

        HashMap<String, String> l_createPackageHeaders = this.getCreatePackageHeadersSql();
        l_createPackageHeaders.put("XYF_PERMISSIONS", "create or replace\n" + "PACKAGE XYF_PERMISSIONS\n" + "AS\n"
                + "FUNCTION GET(\n" + "    P_FILE_ID      IN NUMBER,\n" + "    P_PRINCIPAL_ID IN NUMBER,\n"
                + "    P_MAX_ACL_LENGTH IN NUMBER)\n" + "  RETURN VARCHAR2;\n"
                + "  PRAGMA RESTRICT_REFERENCES (GET, WNDS, WNPS, RNPS);\n" + "END XYF_PERMISSIONS;");
        this.setCreatePackageHeadersSql(l_createPackageHeaders);

        HashMap<String, String> l_createPackageBodies = this.getCreatePackageBodiesSql();
        // GET builds the base part from the MAX of each flag and the digest over ACL rows matched
        // to P_PRINCIPAL_ID through XYF_CACHED_PRINCIPALS. The aggregate yields one row even with
        // no match, giving 'NNNNNNNN00' instead of NO_DATA_FOUND. The entry's rows then add '#',
        // the principal id and eight flags until the length passes the limit; the result is cut to
        // P_MAX_ACL_LENGTH plus 'overflow', or else ends in '>'. Oracle treats '' as NULL, so an
        // untouched list has NULL length, and a limit of 0 or no rows returns the base plus '>'.
        l_createPackageBodies.put("XYF_PERMISSIONS", "create or replace  PACKAGE BODY XYF_PERMISSIONS AS "
                + "  /*" + "  This function returns string representing all acls on filesystem entry given by P_FILE_ID parameter."
                + "  The first item is special. It contains of 'Y'/'N' flag string and group digest for principal given by P_PRINCIPAL_ID parameter."
                + "  The rest of the string is sequence of permission flags (Y/N) and internal principal ids for all user "
                + "  with any permission set for given filesystem entry.   "
                + "P_MAX_ACL_LENGTH - this is limitation of length only for \"all users\" acl string. "
                + " \"all users\" is set of users who have set any permission on entry given by  "
                + " parameter P_FILE_ID. We don't limit acl string for user given by P_PRINCIPAL_ID parameter."
                + " */" + " FUNCTION GET(" + "     P_FILE_ID        IN NUMBER,"
                + "     P_PRINCIPAL_ID   IN NUMBER," + "     P_MAX_ACL_LENGTH IN NUMBER)" + "   RETURN VARCHAR2"
                + " IS" + "   L_BASE_ACLS VARCHAR2(90);" + "    L_ALL_ACLS VARCHAR2(5000);"
                + "   L_OVERFLOW_SUFFIX CONSTANT VARCHAR2(8) := 'overflow';" + "   CURSOR L_CURSOR" + "   IS"
                + "     SELECT PRINCIPAL_ID," + "       READ_FLAG," + "       WRITE_FLAG,"
                + "       DELETE_FLAG," + "       PERMISSION_FLAG," + "       CHILD_INHERIT_READ_FLAG,"
                + "       CHILD_INHERIT_WRITE_FLAG," + "       CHILD_INHERIT_DELETE_FLAG,"
                + "       CHILD_INHERIT_PERMISSION_FLAG" + "     FROM XYF_ENTRY_ACLS"
                + "     WHERE FILE_ID = P_FILE_ID;" + " BEGIN" + "   L_ALL_ACLS := '';"
                + "   SELECT NVL(MAX(READ_FLAG),'N')" + "     || NVL(MAX(WRITE_FLAG),'N')"
                + "     || NVL(MAX(DELETE_FLAG), 'N')" + "     || NVL(MAX(PERMISSION_FLAG), 'N')"
                + "     || NVL(MAX(CHILD_INHERIT_READ_FLAG),'N')"
                + "     || NVL(MAX(CHILD_INHERIT_WRITE_FLAG),'N')"
                + "     || NVL(MAX(CHILD_INHERIT_DELETE_FLAG), 'N')"
                + "     || NVL(MAX(CHILD_INHERIT_PERMISSION_FLAG), 'N')" + "     || NVL(MAX(DIGEST), '00')"
                + "   INTO L_BASE_ACLS" + "   FROM XYF_ENTRY_ACLS XEA," + "     XYF_CACHED_PRINCIPALS XCP"
                + "   WHERE XEA.PRINCIPAL_ID = XCP.ALT_PRINCIPAL_ID" + "   AND XEA.FILE_ID        = P_FILE_ID"
                + "   AND XCP.PRINCIPAL_ID   = P_PRINCIPAL_ID;" + "   IF (P_MAX_ACL_LENGTH > 0) THEN"
                + "     FOR L_ROW IN L_CURSOR" + "     LOOP" + "       L_ALL_ACLS := L_ALL_ACLS || '#';"
                + "       L_ALL_ACLS := L_ALL_ACLS || L_ROW.PRINCIPAL_ID;"
                + "       L_ALL_ACLS := L_ALL_ACLS || L_ROW.READ_FLAG;"
                + "       L_ALL_ACLS := L_ALL_ACLS || L_ROW.WRITE_FLAG;"
                + "       L_ALL_ACLS := L_ALL_ACLS || L_ROW.DELETE_FLAG;"
                + "       L_ALL_ACLS := L_ALL_ACLS || L_ROW.PERMISSION_FLAG;"
                + "       L_ALL_ACLS := L_ALL_ACLS || L_ROW.CHILD_INHERIT_READ_FLAG;"
                + "       L_ALL_ACLS := L_ALL_ACLS || L_ROW.CHILD_INHERIT_WRITE_FLAG;"
                + "       L_ALL_ACLS := L_ALL_ACLS || L_ROW.CHILD_INHERIT_DELETE_FLAG;"
                + "       L_ALL_ACLS := L_ALL_ACLS || L_ROW.CHILD_INHERIT_PERMISSION_FLAG;"
                + "       EXIT WHEN LENGTH(L_ALL_ACLS) > (P_MAX_ACL_LENGTH);" + "     END LOOP;" + "   END IF;"
                + "    IF (LENGTH(L_ALL_ACLS) > P_MAX_ACL_LENGTH) THEN"
                + "      RETURN L_BASE_ACLS || SUBSTR(L_ALL_ACLS, 1, P_MAX_ACL_LENGTH) || L_OVERFLOW_SUFFIX;" + "   ELSE"
                + "       RETURN L_BASE_ACLS || L_ALL_ACLS || '>';" + "    END IF;"
                + " EXCEPTION WHEN VALUE_ERROR THEN" + "   RETURN SUBSTR(L_BASE_ACLS || L_ALL_ACLS, 1, 4000);"
                + " END;" + " END;");
        // If building the string raises VALUE_ERROR, the body catches it and returns the first
        // 4000 characters of the base and the list, with neither 'overflow' nor '>'.
        this.setCreatePackageBodiesSql(l_createPackageBodies);

        HashMap<String, String> l_insertRows = this.getInsertRowsSql();
        // Seeds one usage row for directory '/' of virtual server 0. Both the period and the total
        // start at SYSDATE with zero bytes, BANDWIDTH_QUOTA is -1 and BANDWIDTH_ID is 0. The N
        // prefix makes '/' a national-character literal.
        l_insertRows.put("XYF_BANDWIDTH_USAGE_1", "INSERT INTO XYF_BANDWIDTH_USAGE " + "(DIRECTORY, DIRECTORY_VIRTUAL_SERVER,   " +
        		 "PERIOD_START,  BYTES_THIS_PERIOD,   " +
        		 "TOTAL_START, " +
			     "BYTES_TOTAL,   " +
			     "BANDWIDTH_QUOTA, BANDWIDTH_ID) " +
			     "VALUES  (N'/', 0, SYSDATE, 0, SYSDATE, 0, -1, 0)");
        this.setInsertRowsSql(l_insertRows);

        HashMap<String, String> l_dropOld = this.getDropOldSql();
        // BRIDELIN_UTIL is added to the legacy objects dropped during install.
        l_dropOld.put("BRIDELIN_UTIL", "DROP PACKAGE BRIDELIN_UTIL");
        this.setDropOldSql(l_dropOld);
    }

}
