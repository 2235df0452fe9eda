/*
 * Adapts the core document-store schema installer to SQL Server by amending the SQL maps it
 * inherits and by adding a permission grant after the shared setup. The constructor runs the base
 * constructor and then edits the maps. It adds DROP and CREATE text for a chunked blob-write
 * procedure and for an ACL-string function, and it removes two keys from the legacy-drop map.
 * coreDocstoreSchemaSetup lets the inherited setup finish before it opens its own connection for
 * the grant.
 */
package com.bridelin.installer.install;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.databases.mssql.MSSQLDatabaseInfoImpl;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Microsoft SQL Server specific code for installing database tables for a Bridelin 
 * Document Store.
 *
 */
public class MSSQLCoreDocstoreSchemaInstaller extends CoreDocstoreSchemaInstaller
{
    /**
     * Registers this class's identifier string with ClassVersionCache once, when the class is
     * loaded.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/install/MSSQLCoreDocstoreSchemaInstaller.java#13 $");
    }

    /**
     * The map edits run after super(p_dbInfo), so anything the superclass constructor puts in
     * those maps is already there before entries are added or removed here.
     */
    public MSSQLCoreDocstoreSchemaInstaller(DocstoreInfo p_dbInfo)
    {
        super(p_dbInfo);

        populateInstallHashtables();    
    }


    /**
     * If the shared setup throws, no grant is attempted. Otherwise the method announces the step,
     * opens a fresh connection, grants permissions to the configured database user and commits.
     */
    public void coreDocstoreSchemaSetup() throws InstallModelException, NoValueException
    {
        super.coreDocstoreSchemaSetup();
        DatabaseInfoImpl l_dbInfo = this.getDatabaseInfo();
        
        Connection l_dbcon = null;
        try
        {
            // The inner try/finally sits inside the SQLException handler, so a failure in rollback
            // or close is wrapped the same way as a failure in the grant itself.
            try
            {
                getDatabaseInfo().getAnnouncer().announceShowMessage("GRANT_STORED_FUNCTIONS_PERMIS", null);
                // The connection is opened only after the announcement. The cast on the next line
                // needs the info object to be an MSSQLDatabaseInfoImpl, or it throws
                // ClassCastException, which nothing here catches.
                l_dbcon = l_dbInfo.createConnection();
                 ((MSSQLDatabaseInfoImpl)l_dbInfo).executeGrantPermissions(l_dbcon, l_dbInfo.getUsername().getValue());
                // The commit has to come before the finally block, because that block always rolls
                // back.
                l_dbcon.commit();
            }
            finally
            {
                if(l_dbcon != null)
                {
                    // Rolling back before closing undoes the grant's work when an exception
                    // skipped the commit. After a successful commit nothing is pending, so the
                    // rollback changes nothing.
                    l_dbcon.rollback();
                    l_dbcon.close();
                }
            }

        }
        catch(SQLException l_sqe)
        {
            // Any SQLException from connecting, granting, committing, rolling back or closing
            // surfaces as an InstallModelException that carries this code and the original cause.
            throw new InstallModelException("MSSQLDocstoreInstaller:203", l_sqe);
        }

    }

    /**
     * Each map is read through its getter, changed, and passed back to its setter. Keys are
     * database object names, so the DROP and CREATE for one object share a key.
     */
    private void populateInstallHashtables()
    {
        HashMap<String, String> l_dropPackageBodies = this.getDropPackageBodiesSql();
        l_dropPackageBodies.put("XYF_BLOB_WRITE", "DROP PROCEDURE XYF_BLOB_WRITE");
        l_dropPackageBodies.put("XYF_PERMISSIONS", "DROP FUNCTION XYF_PERMISSIONS");
        this.setDropPackageBodiesSql(l_dropPackageBodies);

        HashMap<String, String> l_createPackageBodies = this.getCreatePackageBodiesSql();
        // One call stores up to seven chunks of a single blob. @P1 is the blob id, and each
        // following (LAST_BYTE, DATA) pair becomes one XYF_BLOB_STORAGE row unless its LAST_BYTE
        // is -1. For example, P2=7999 and P4=15999 with P6 through P14 all -1 insert two rows and
        // skip the other five pairs; each chunk holds at most 8000 bytes.
        l_createPackageBodies.put("XYF_BLOB_WRITE",
            "CREATE PROCEDURE XYF_BLOB_WRITE (@P1 INT, @P2 INT, @P3" +
            " VARBINARY(8000),                                  @P4 INT, @P5 VARBINARY(8000), @P6 INT," +
            "                                  @P7 VARBINARY(8000), @P8 INT, @P9 VARBINARY(8000)," +
            "                                  @P10 INT, @P11 VARBINARY(8000), @P12 INT," +
            "                                  @P13 VARBINARY(8000), @P14 INT, @P15 VARBINARY(8000)" +
            ") AS " +
            "BEGIN " +
            "  IF (@P2 != -1)" +
            "     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA)" +
            " VALUES (@P1, @P2, @P3) " +
            "  IF (@P4 != -1)" +
            "     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA)" +
            " VALUES (@P1, @P4, @P5) " +
            "  IF (@P6 != -1)" +
            "     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA)" +
            " VALUES (@P1, @P6, @P7) " +
            "  IF (@P8 != -1)" +
            "     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA)" +
            " VALUES (@P1, @P8, @P9) " +
            "  IF (@P10 != -1)" +
            "     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA)" +
            " VALUES (@P1, @P10, @P11) " +
            "  IF (@P12 != -1)" +
            "     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA)" +
            " VALUES (@P1, @P12, @P13) " +
            "  IF (@P14 != -1)" +
            "     INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA)" +
            " VALUES (@P1, @P14, @P15) " +
            "END ");


        // The result is a base part followed by a per-principal list. The base part holds eight
        // flags and a digest, each the MAX over the entry's ACL rows matched to P_PRINCIPAL_ID
        // through XYF_CACHED_PRINCIPALS, so a flag is 'Y' if any matched row has 'Y'. With no
        // match, COALESCE gives 'NNNNNNNN00'. Each ACL row adds '#', the principal id and eight
        // flags, and the loop stops once the list passes the limit. Example: with a limit of 20
        // and three-digit ids, each row adds 12 characters, so the loop stops at 24 and the result
        // is the base, the first 20 characters, then 'overflow'.
        l_createPackageBodies.put("XYF_PERMISSIONS",
            "CREATE FUNCTION XYF_PERMISSIONS (@P_FILE_ID INT, " +
            "@P_PRINCIPAL_ID INT, @P_MAX_ACL_LENGTH INT) RETURNS " +
            "VARCHAR(8000) AS " +
            "/* " +
            " This function returns string representing all acls on " +
            "filesystem entry given by P_FILE_ID parameter. " + 
            " The first item is special. It contains of 'Y'/'N' flag " +
            "string and " +
            "group digest for principal given by " +
            "P_PRINCIPAL_ID parameter. " +
            " The rest of the string is sequence of permission " +
            "flags (Y/N) and internal principal ids for all user " + 
            " with any permission set for given filesystem entry.  " + 
            " P_MAX_ACL_LENGTH - this is limitation of length only " +
            "for \"all users\" acl string. " + 
            " \"all users\" is set of users who have set any " +
            "permission on entry given by  " + 
            "parameter P_FILE_ID. We don't limit acl string for user given by P_PRINCIPAL_ID parameter. */ " +
             "BEGIN " +
             "  DECLARE " + 
             "  @L_BASE_ACLS VARCHAR(90), " +
             "  @L_ALL_ACLS VARCHAR(8000), " +
             "  @L_OVERFLOW_SUFFIX VARCHAR(8), "+
             "  @L_OUT VARCHAR(8000), " +
             "  @L_PRINCIPAL VARCHAR(10), " +
             "  @L_READ VARCHAR(1), " +
             "  @L_WRITE VARCHAR(1), " +
             "  @L_DELETE VARCHAR(1), " +
             "  @L_PERMISSION VARCHAR(1), " +
             "  @L_CH_READ VARCHAR(1), " +
             "  @L_CH_WRITE VARCHAR(1), " +
             "  @L_CH_DELETE VARCHAR(1), " +
             "  @L_CH_PERMISSION VARCHAR(1) " +
             "  SET @L_OVERFLOW_SUFFIX = 'overflow' " +
             "  SET @L_ALL_ACLS = '' " +
             "  DECLARE L_CURSOR CURSOR " +
             "  READ_ONLY " +
             "  FOR " +
             "  SELECT PRINCIPAL_ID, READ_FLAG, WRITE_FLAG, " +
             "    DELETE_FLAG, PERMISSION_FLAG, CHILD_INHERIT_READ_FLAG, " +
             "    CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, " +
             "    CHILD_INHERIT_PERMISSION_FLAG FROM XYF_ENTRY_ACLS " +
             "  WHERE FILE_ID = @P_FILE_ID " +
             "  SELECT @L_BASE_ACLS = COALESCE(MAX(READ_FLAG), 'N') +" +
             "               COALESCE(MAX(WRITE_FLAG), 'N') +" +
             "               COALESCE(MAX(DELETE_FLAG), 'N') +" +
             "               COALESCE(MAX(PERMISSION_FLAG), 'N') +" +
             "               COALESCE(MAX(CHILD_INHERIT_READ_FLAG), 'N') +" +
             "               COALESCE(MAX(CHILD_INHERIT_WRITE_FLAG), 'N') +" +
             "               COALESCE(MAX(CHILD_INHERIT_DELETE_FLAG), 'N') +" +
             "               COALESCE(MAX(CHILD_INHERIT_PERMISSION_FLAG), 'N') +" +
             "               COALESCE(MAX(DIGEST), '00') " +
             "  FROM XYF_ENTRY_ACLS XEA, XYF_CACHED_PRINCIPALS XCP " +
             "  WHERE XEA.PRINCIPAL_ID = XCP.ALT_PRINCIPAL_ID " + 
             "    AND XEA.FILE_ID = @P_FILE_ID " +
             "    AND XCP.PRINCIPAL_ID = @P_PRINCIPAL_ID " + 
             "  IF (@P_MAX_ACL_LENGTH  > 0) " +
             "  BEGIN " + 
             "    OPEN L_CURSOR " +
             "    FETCH NEXT FROM L_CURSOR INTO @L_PRINCIPAL, @L_READ, @L_WRITE, @L_DELETE, @L_PERMISSION, @L_CH_READ, @L_CH_WRITE, @L_CH_DELETE, @L_CH_PERMISSION " + 
             "    WHILE (@@FETCH_STATUS <> -1) " +
             "    BEGIN  " +
             "        IF (@@FETCH_STATUS <> -2) " +
             "           BEGIN " +
             "          SET @L_ALL_ACLS = @L_ALL_ACLS + '#' " +
             "          SET @L_ALL_ACLS = @L_ALL_ACLS + @L_PRINCIPAL " +
             "          SET @L_ALL_ACLS = @L_ALL_ACLS + @L_READ " +
             "          SET @L_ALL_ACLS = @L_ALL_ACLS + @L_WRITE " +
             "          SET @L_ALL_ACLS = @L_ALL_ACLS + @L_DELETE " +
             "          SET @L_ALL_ACLS = @L_ALL_ACLS + @L_PERMISSION " +
             "          SET @L_ALL_ACLS = @L_ALL_ACLS + @L_CH_READ " +
             "          SET @L_ALL_ACLS = @L_ALL_ACLS + @L_CH_WRITE " +
             "          SET @L_ALL_ACLS = @L_ALL_ACLS + @L_CH_DELETE " +
             "          SET @L_ALL_ACLS = @L_ALL_ACLS + @L_CH_PERMISSION " + 
             "           END " +
             "      IF (LEN(@L_ALL_ACLS) > @P_MAX_ACL_LENGTH) "+
             "       BREAK " +
             "     FETCH NEXT FROM L_CURSOR INTO @L_PRINCIPAL, @L_READ, @L_WRITE, @L_DELETE, @L_PERMISSION, @L_CH_READ, @L_CH_WRITE, @L_CH_DELETE, @L_CH_PERMISSION " +
             "    END " +
             "    CLOSE L_CURSOR " +
             "    DEALLOCATE L_CURSOR " +
             "  END " +
             "  IF (LEN(@L_ALL_ACLS) > @P_MAX_ACL_LENGTH) " +
             "    SET @L_OUT = @L_BASE_ACLS + SUBSTRING(@L_ALL_ACLS, 1, @P_MAX_ACL_LENGTH) + @L_OVERFLOW_SUFFIX; " +
             "  ELSE " +
             "    SET @L_OUT = @L_BASE_ACLS + @L_ALL_ACLS + '>' " +
             "  RETURN @L_OUT " +
             "END");
        // With P_MAX_ACL_LENGTH at 0, the function above never opens its cursor and returns only
        // the base part followed by '>'.
        this.setCreatePackageBodiesSql(l_createPackageBodies);
        
        // With these two keys removed, the legacy-drop step issues no statement for them on SQL
        // Server. Removing a key that is absent leaves the map unchanged.
        HashMap<String, String> l_dropOld = this.getDropOldSql();
        l_dropOld.remove("V302_PRINCIPAL_SEQ");
        l_dropOld.remove("V330_PRINCIPAL_SEQ");
        this.setDropOldSql(l_dropOld);
    }

}
