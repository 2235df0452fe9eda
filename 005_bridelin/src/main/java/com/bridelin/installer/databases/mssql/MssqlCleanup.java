package com.bridelin.installer.databases.mssql;

import com.bridelin.installer.databases.Cleanup;
import com.bridelin.installer.util.InstallerUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * MSSQL cleanup. Besides the shared directory size reset, it repairs paths whose case no longer
 * matches: MSSQL compares paths without case, so a rename that only changed the case of a folder
 * could leave the paths of the entries below it in the old case.
 */
public class MssqlCleanup extends Cleanup
{
    /** Upper bound of passes; each pass repairs at least one more level of the tree. */
    private static final int MAX_PASSES = 1000;

    /**
     * Sets every path that differs, compared with case, from its parent's path plus its own name
     * to that value, level by level from the top, and commits after each pass.
     *
     * @param p_dbcon connection to the docstore
     * @param p_verbose whether to report the number of paths fixed in each pass
     */
    public static void fixCaselessPaths(Connection p_dbcon, boolean p_verbose) throws SQLException
    {
        // The root's path is '/', so its children get '/name' rather than '//name'. For example,
        // parent '/Docs' and name 'a.txt' give '/Docs/a.txt'.
        String l_expectedPath = "(CASE WHEN XP.FULL_PATH = '/' THEN '' ELSE XP.FULL_PATH END + '/' + XU.FILE_NAME)";
        // The binary collation makes the comparison case-sensitive. Under a case-insensitive
        // collation, a path that differs only in case would count as equal and would never be
        // repaired.
        String l_sql = "UPDATE XU SET FULL_PATH = " + l_expectedPath
            + " FROM XYF_URLS XU, XYF_URLS XP"
            + " WHERE XU.PARENT_ID = XP.FILE_ID AND XU.VIRTUAL_SERVER = XP.VIRTUAL_SERVER"
            + " AND XU.FULL_PATH COLLATE Latin1_General_BIN <> " + l_expectedPath + " COLLATE Latin1_General_BIN";
        Statement l_stmt = p_dbcon.createStatement();
        try
        {
            int l_fixed;
            int l_pass = 0;
            // A pass rebuilds children from their parents' current paths, so a wrong top folder
            // reaches one more level per pass. The loop stops at the first pass that updates no
            // row, or after MAX_PASSES passes even if rows still change.
            do
            {
                l_fixed = l_stmt.executeUpdate(l_sql);
                // Each pass is committed on its own, so the levels repaired so far are kept if a
                // later pass fails.
                p_dbcon.commit();
                if (p_verbose)
                {
                    InstallerUtil.println("\tFixed paths: " + l_fixed);
                }
            }
            while (l_fixed > 0 && ++l_pass < MAX_PASSES);
        }
        finally
        {
            l_stmt.close();
        }
    }
}
