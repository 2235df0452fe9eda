package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.tables.XYF_FILES;
import com.bridelin.util.api.ApirunUtility;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *   This class fixes inconsistent hasDeadProperty flags.
 *   The utility will follow these steps:
 *
 *   1) Get all document stores (It is called "virtual servers" in code)
 *   2) For each document store
 *       a) Find all files with hasDeadProperty flag set to 'N', BUT have dead properties.
 *       b) If it is "fix mode", set flags to 'Y' for the entries found in (a).
 *
 *   Only files and directories are handled.
 *
 * How to run:
 *          Option 1: Run the utility in read only mode. It will list all files without having the flag set properly.
 *                java com.bridelin.fileSystem.FixHasDeadPropertiesFlags -action list -xyLog C:\ftp\list.txt
 *          Option 2: Run the utility in Fix mode. It will list all files without having the flag set properly. AND fix these entires
 *                java com.bridelin.fileSystem.FixHasDeadPropertiesFlags -action fix -xyLog C:\ftp\fix.txt
 */
public class FixHasDeadPropertiesFlags
{
    public static void main(String[] p_args)
    {
        ApirunUtility l_script = new ApirunUtility("FixHasDeadPropertiesFlags", 0, getUtilityUsage());
        ApirunUtility.ScriptResult l_result = ApirunUtility.ScriptResult.SUCCESS;
        try
        {
            addOptions(l_script);
            l_script.parseCommandLine(p_args);
            Operation l_operation = null;
            if (l_script.areArgsOk())
            {
                // getOperationFromName returns null for an unknown name; the constructor turns
                // that null into an InternalException, which main logs as an EXCEPTION result
                // rather than an argument error.
                l_operation = Operation.getOperationFromName(l_script.getActionOptionStringValue());
            }

            if (l_script.areArgsOk())
            {
                FixHasDeadPropertiesFlags l_fixFlags = new FixHasDeadPropertiesFlags(l_script, l_operation);
                l_fixFlags.proceed();
            }

            // Checked again after the run because parsing can leave the arguments invalid, in
            // which case neither the lookup nor the run happened.
            if (!l_script.areArgsOk())
            {
                l_script.printHelpAndError();
                l_result = ApirunUtility.ScriptResult.ARGUMENT_ERROR;
            }
        }
        catch (Exception l_e)
        {
            l_script.log(l_e);
            l_result = ApirunUtility.ScriptResult.EXCEPTION;

        }
        finally
        {
            // Runs on every path, including exceptions, so the process always exits with the code
            // finishScript derives from the final result.
            System.exit(l_script.finishScript(l_result));
        }
    }

    /**
     * Constructor
     *
     * @param p_script   The ApirunUtility for the action
     * @param p_operation  The action which should be take.
     * @throws InternalException
     */
    public FixHasDeadPropertiesFlags(ApirunUtility p_script, Operation p_operation) throws InternalException
    {
        if (p_script == null)
        {
            throw new InternalException("Script utility can not be null.");
        }

        // A null operation, from an action name that matched no enum value, also fails this check,
        // so the constructor rejects unknown actions even when the argument parser accepted them.
        if (Operation.OP_FIX_FLAGS != p_operation && Operation.OP_PREVIEW_MODE != p_operation)
        {
            throw new InternalException("Unrecognized action type: " + p_operation);
        }

        m_script = p_script;
        m_operation = p_operation;
    }


    /**
     * Proceeds with the action.
     *
     * @throws BridelinException in the case of failure
     */
    public void proceed() throws BridelinException
    {
        m_script.runServer();

        Context l_adminContext = null;
        try
        {
            // This context is used only to enumerate document stores; its rollback in the finally
            // block discards any read state, since nothing is written through it.
            l_adminContext = AdminUtil.getContextForAdmin("FixHasDeadPropertiesFlags:101");
            final String[] l_docStoreIDs = DocumentStore.getAllDocumentStoreNames(l_adminContext);

            for (final String l_docStoreID : l_docStoreIDs)
            {
                DocumentStore l_docStore = DocumentStore.findDocumentStore(l_docStoreID, l_adminContext);
                // A name returned by getAllDocumentStoreNames may not resolve; such a store is
                // logged and skipped instead of aborting the remaining stores.
                if (l_docStore != null)
                {
                    m_script.log("Processing document store: \"" + l_docStore.getDisplayName() + "\", document store ID: \"" + l_docStoreID + "\"");
                    fixHasDeadPropForOneDocstore(l_docStoreID);
                }
                else
                {
                    m_script.log("Document store with ID = \"" + l_docStoreID + "\" does not exist.");
                }
                m_script.log("");
            }

            m_script.log("Finished processing all document stores.");
            m_script.log("Found total " + m_totalFoundFlags + " inconsistent flags. Fixed total " + m_totalFixedFlags + " inconsistent flags.");
            m_script.log("Process complete.");
        }
        finally
        {
            if (l_adminContext != null)
            {
                l_adminContext.rollbackContext();
            }
        }

    }

    /**
     * This method is called for each document store. It does all things needed to fix dead property flags in the document store.
     *
     * @param p_docstoreName The document store (virtual server) ID
     * @throws BridelinException
     */
    private void fixHasDeadPropForOneDocstore(String p_docstoreName) throws BridelinException
    {
        Context l_adminContext = null;
        int l_fixedFlags = 0;
        try
        {
            l_adminContext = AdminUtil.getContextForAdmin("FixHasDeadPropertiesFlags.fixHasDeadPropForOneDocstore");
            JDBCConnection l_dbCon = ((ContextImpl) l_adminContext).getDBConnection(p_docstoreName);

            // Step 1 -- get all items to be fixed.
            Map<Integer, String> l_brokenFileIDs = getInconsistentHasDeadPropFlags(l_dbCon);

            if (!l_brokenFileIDs.isEmpty())
            {
                m_script.log("Found inconsistent flag for files:");
                for (int l_fileID : l_brokenFileIDs.keySet())
                {
                    m_script.log("ID " + l_fileID + ", full path: " + l_brokenFileIDs.get(l_fileID));
                }
            }


            // Step 2 -- fix all items if any and if the utility is in fix mode.
            l_adminContext.rollbackContext();
            l_dbCon = null;

            // only do this when the utility is in fix mode.
            if (m_operation == Operation.OP_FIX_FLAGS)
            {
                // Each file is updated and committed separately, so a failure part way through
                // keeps the fixes already committed for earlier files; the exception then
                // propagates and the finally block rolls back only the uncommitted one.
                for (int l_oneFileID : l_brokenFileIDs.keySet())
                {
                    l_dbCon = ((ContextImpl) l_adminContext).getDBConnection(p_docstoreName);
                    boolean l_fixSucceeded = fixOneFlag(l_oneFileID, l_dbCon);

                    // Committed even when the update touched no row, which happens if the file was
                    // deleted after the scan; such a file is then not counted as fixed.
                    l_adminContext.commitContext();
                    l_dbCon = null;
                    if (l_fixSucceeded)
                    {
                        l_fixedFlags = l_fixedFlags + 1;
                    }
                }

                // The run total only grows in fix mode, so in list mode the final summary reports
                // zero fixed.
                m_totalFixedFlags += l_fixedFlags;
            }
            m_script.log ("Found " + l_brokenFileIDs.size() + " inconsistent flags, fixed " + l_fixedFlags + " inconsistent flags.");
            // Counts map entries, one per distinct file ID, so a file reached through several URLs
            // is found and fixed once.
            m_totalFoundFlags +=  l_brokenFileIDs.size();
        }
        finally
        {
            if(l_adminContext != null)
            {
                l_adminContext.rollbackContext();
            }
        }
    }


    /**
     * Fetch all items whose hasDeadProperties flags are not set correctly.
     *
     * @param p_dbcon   The database connection.
     * @return  items (file id, and full path) which need to be fixed
     * @throws InternalException
     */
    private Map<Integer, String> getInconsistentHasDeadPropFlags(JDBCConnection p_dbcon) throws InternalException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        // Keyed by file ID: when the join yields several URL rows for one file, the later row's
        // path replaces the earlier one and only one path is logged.
        Map<Integer, String> l_brokenFileIDs = new HashMap<Integer, String>();

        try
        {
            try
            {
                // Selects files flagged 'N' that still own at least one row in XYF_PROPERTIES;
                // files flagged 'Y' without properties are not reported.
                String l_sql = "SELECT XF.FILE_ID, XU.FULL_PATH " +
                               "FROM XYF_FILES XF JOIN XYF_URLS XU ON XF.FILE_ID = XU.FILE_ID " +
                               "WHERE XF.HAS_DEAD_PROPERTIES = " + p_dbcon.getVarcharStmtParam(XYF_FILES.HAS_DEAD_PROPERTIES) +
                               " AND EXISTS (SELECT 1 FROM XYF_PROPERTIES XP WHERE XP.PROPERTY_OWNER_ID = XF.FILE_ID)";

                l_stmt = p_dbcon.prepareStatement(l_sql);
                l_stmt.setString(1, "N");

                l_rset = l_stmt.executeQuery();

                while (l_rset.next())
                {
                    l_brokenFileIDs.put(l_rset.getInt(1), l_rset.getString(2));
                }

                return l_brokenFileIDs;
            }
            finally
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("FixHasDeadPropertiesFlags:221", l_sqe);
        }
    }

    /**
     * Fix the given file's hasDeadProperties flag.
     *
     * @param p_fileID   the file which needs to be fixed
     * @param p_dbcon    the connection for the doc store to keep transactional.
     * @return   true if successfully fixed
     * @throws InternalException
     */
    private boolean fixOneFlag(int p_fileID, JDBCConnection p_dbcon) throws InternalException
    {
        PreparedStatement l_stmt = null;
        String l_sql = "UPDATE XYF_FILES SET HAS_DEAD_PROPERTIES = ? WHERE FILE_ID = ?";

        try
        {
            try
            {
                l_stmt = p_dbcon.prepareStatement(l_sql);

                l_stmt.setString(1, "Y");
                l_stmt.setInt(2, p_fileID);

                // Zero rows updated means no XYF_FILES row has this ID any more; that is reported
                // as false rather than thrown.
                return (l_stmt.executeUpdate() > 0);
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("FixHasDeadPropertiesFlags:239", l_sqe);
        }
    }


    /**
     * Adds the options available to the utility.
     *
     * @param p_script   The ApirunUtility
     * @throws BridelinException
     */
    private static void addOptions(ApirunUtility p_script) throws BridelinException
    {
        // A LinkedHashMap keeps the enum's declaration order, so the help text lists "list" before
        // "fix".
        LinkedHashMap<String, String> l_actions = new LinkedHashMap<String, String>(Operation.values().length);
        for (Operation l_operation : Operation.values())
        {
            l_actions.put(l_operation.getActionName(), l_operation.getDescription());
        }

        p_script.addActionOption(l_actions);
        p_script.addBridelinLogFileOption(ApirunUtility.Optionality.OPTIONAL);
    }

    /**
     * Gets utility usage
     *
     * @return the usage
     */
    private static String getUtilityUsage()
    {
        return "This utility fixes inconsistent hasDeadProperty flags";
    }


    /**
     * The operations available.
     */
    public static enum Operation
    {
        OP_PREVIEW_MODE("list", "identify, but not fix, the inconsistent hasDeadProperty flags."),
        OP_FIX_FLAGS("fix", "fix the inconsistent hasDeadProperty flags across all document stores.");

        Operation(String p_actionName, String p_description)
        {
            m_actionName = p_actionName;
            m_description = p_description;
        }

        String getActionName()
        {
            return m_actionName;
        }

        String getDescription()
        {
            return m_description;
        }

        public static Operation getOperationFromName(String p_actionName)
        {
            for (Operation l_operation : Operation.values())
            {
                // Matching is exact and case-sensitive; a null name matches nothing and yields
                // null.
                if (l_operation.getActionName().equals(p_actionName))
                {
                    return l_operation;
                }
            }

            return null;
        }

        private String m_actionName = null;
        private String m_description = null;
    }

    /* CLASS VARIABLES */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/FixHasDeadPropertiesFlags.java#8 $");
    }

    // Member variables
    private ApirunUtility m_script = null;
    private Operation m_operation = null;

    // Totals for logging purposes.
    private int m_totalFoundFlags = 0;
    private int m_totalFixedFlags = 0;
}
