package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.api.ApirunUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * This class provides entry point to removing orphaned ACLs. Such ACLs are ACLs set to files and folders for the principals that
 * don't exist (permanently deleted) in principals storage database.
 *
 * <p>
 * In the code below an abbreviation "GG" stands for Global Group. That means, the respective method deals with Global Groups.
 *
 */
public class RemoveOrphanedACLs
{

    /**
     * Enumerator lists all possible operations from which the script chooses which action to start.
     */
    public static enum Operation
    {
        /**
         * Action to list all found orphaned ACLs
         */
        OP_FIND ("find", "outputs a list of orphaned ACLs. Find action doesn't do any changes."),  //list only
        /**
         * Action to remove all orphaned ACLs
         */
        OP_REMOVE ("remove", "removes orphaned ACLs on document stores specified by (option \"" + ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.DOCUMENT_STORE) +"\")");  //remove
        
        /**
         * Helper, to create action operation from the option. See the class instantiation for details.
         *
         * @param p_actionName Short name of action operation value.
         * @param p_description Description of action operation value.
         */
        private Operation(String p_actionName, String p_description) {
            m_actionName = p_actionName;
            m_description = p_description;
        }
        
        /**
         * Gets the action name, ie. short name of the action operation value.
         *
         * @return Value of the short name.
         */
        String getActionName()
        {
            return m_actionName;
        }

        /**
         * Gets the action description.
         *
         * @return The description of the action.
         */
        String getDescription()
        {
            return m_description;
        }

        /**
         * Builds the action operation object from option value.
         *
         * @param p_actionName Short name of the action operation value.
         * @return Action operation value if recognized, null otherwise.
         */
        public static Operation getOperationFromName(String p_actionName)
        {
            // The match is exact and case-sensitive against the short action name.
            for (Operation l_operation : Operation.values())
            {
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


    /**
     * The main function to run this feature. Allows running as a standard script and initiates the developed functionality.
     *
     * @param  p_args  The argument array.
     */
    public static void main(String[] p_args)
    {
        ApirunUtility l_script = new ApirunUtility("removeOrphanedAcls", 0,
            getUtilityUsage());
        ApirunUtility.ScriptResult l_result = ApirunUtility.ScriptResult.SUCCESS;

        try {
            addOptions(l_script);
            l_script.parseCommandLine(p_args);

            Operation l_operation = null;
            String l_docStoreID = null;
            // Parsing may mark the arguments as invalid. The action and store values are read only
            // when the arguments are valid.
            if(l_script.areArgsOk()) {
                // This returns null for an unknown action name. The constructor then rejects null
                // with InternalException.
                l_operation = Operation.getOperationFromName(l_script.getActionOptionStringValue());
                l_docStoreID = l_script.getOptionDocumentStore();
            }

            if (l_script.areArgsOk()) {
                RemoveOrphanedACLs l_removeOrphanedACLsScript= new RemoveOrphanedACLs(l_script, l_operation, l_docStoreID);
                l_removeOrphanedACLsScript.proceed();
            }

            // This is checked again after proceed() because the helper's argument state decides
            // whether help and the argument-error result are reported.
            if (!l_script.areArgsOk()) {
                l_script.printHelpAndError();
                l_result = ApirunUtility.ScriptResult.ARGUMENT_ERROR;
            }
        } catch(Exception l_e) {
            l_script.log(l_e);
            l_result = ApirunUtility.ScriptResult.EXCEPTION;
        } finally {
            // The process always exits with the code from finishScript, on success as well as on
            // failure.
            System.exit(l_script.finishScript(l_result));
        }
    }

    /**
     * Runs the selected operation on the selected document store, or on all document stores if none is selected.
     *
     * @throws BridelinException In case error occurs.
     */
    public void proceed() throws BridelinException
    {
        getScript().runServer();
        Context l_context = null;

        try
        {
            l_context = AdminUtil.getContextForAdmin("127.0.0.1");
            String[] l_docStoreIDs = null;

            //Runs the processing on select one document store
            if (m_docStoreID != null)
            {
                DocumentStore l_docStore = com.bridelin.storageServer.admin.api.DocumentStore.findDocumentStore(m_docStoreID, l_context);
                // An unknown store id ends the run without processing anything. The available
                // stores are listed so the user can pick a valid id.
                if (l_docStore == null)
                {
                    getScript().log("The document store ID you entered (" + m_docStoreID + ") doesn't exist.");
                    getScript().log("Please choose an ID of Document store from the table above.");
                    doWriteAllDocumentStoresInfo(getScript());
                    getScript().log("");
                    return;
                }
                l_docStoreIDs = new String[1];
                l_docStoreIDs[0] = m_docStoreID;
            }
            else    //Gets all configured document stores for the storage server
            {
                l_docStoreIDs = DocumentStore.getAllDocumentStoreNames(l_context);
            }

            //Managed separately, globalGroupIds[] is used in the DO search action and also in DO remove action when removing orphaned ACLs
            String[] l_deletedGlobalGroupIds = getDeletedGlobalGroupPrincipalIDs(l_context);

            switch(m_operation)
            {
                case OP_FIND:
                    //Lists available orphaned ACLs
                    for(int i = 0; i < l_docStoreIDs.length; i++)
                    {
                        doFindOrphanedAcls(l_docStoreIDs[i], l_deletedGlobalGroupIds);
                    }
                    break;
                case OP_REMOVE:
                    //Removes available orphaned ACLs
                    for(int i = 0; i < l_docStoreIDs.length; i++)
                    {
                        doRemoveOrphandedACLs(l_docStoreIDs[i], l_deletedGlobalGroupIds);
                    }
                    break;
                default:
            }
        }
        finally
        {
            // This context is used only for reading, so it is always rolled back and never
            // committed.
            if (l_context != null)
            {
                l_context.rollbackContext();
                l_context = null;
            }
        }
    }

    /**
     * Configures the sql statement to search or to remove orphaned ACLs.<br><br>
     *
     * The deleted global group ids are gathered earlier from the base connection and passed to this method as parameter.
     * Callers pass at most {@link #MAX_BATCH_SIZE_FOR_GLOBAL_GROUPS_DELETION} ids per statement.
     *
     * @param p_conn Database connection for a document store
     * @param p_deletedGlobalGroupPrincipalIDs Array of principal IDs of deleted Global Groups (when zero length, aclStatement refers to deleted users)
     * @param p_isDeletionStatement flag to create deletion statement
     * @param p_includeDeletedUserOnly flag whether we deal with the case of the deleted users (otherwise Global Groups)
     * @return JDBCPreparedStatement to be used for search or ACL removal.
     * @throws SQLException In case a database error occurs.
     * @throws InternalException In case of programming error occurs.
     */
    private JDBCPreparedStatement getOrphanedAclsStatement(Connection p_conn, String[] p_deletedGlobalGroupPrincipalIDs,
            boolean p_isDeletionStatement, boolean p_includeDeletedUserOnly)
        throws SQLException, InternalException
    {
        PreparedStatement l_stmt = null;
        String l_sqlClause = null;

        // REF: X_PRINCIPAL_LOOKUPS or XY_PRINCIPAL_LOOKUPS contain both INTERNAL_PRINCIPAL_IDs (used by storage tables)
        // and PRINCIPAL_IDs (user ids or global group ids)
        if(p_isDeletionStatement)
        {
            l_sqlClause = "SELECT XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID FROM XYF_ENTRY_ACLS, XYF_PRINCIPAL_LOOKUPS WHERE " +
                "XYF_ENTRY_ACLS.PRINCIPAL_ID = XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID AND ";
        }
        else
        {
            l_sqlClause = "SELECT XYF_PRINCIPAL_LOOKUPS.PRINCIPAL_ID, XYF_URLS.FULL_PATH FROM XYF_ENTRY_ACLS, XYF_PRINCIPAL_LOOKUPS, XYF_URLS WHERE " +
                "XYF_ENTRY_ACLS.PRINCIPAL_ID = XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID AND " +
                "XYF_URLS.FILE_ID = XYF_ENTRY_ACLS.FILE_ID AND ";
        }

        // One "?" per group id, joined into the IN list. For example, 3 ids give "IN (?, ?, ?)"
        // and are bound to parameters 1 to 3. Keeping the ids out of the SQL text means they are
        // passed only as bound values.
        String[] l_deletedGlobalGroupQuestionMarks = new String[p_deletedGlobalGroupPrincipalIDs.length];
        for (int i = 0 ; i < l_deletedGlobalGroupQuestionMarks.length; i++)
        {
            l_deletedGlobalGroupQuestionMarks[i] = "?";
        }

        //PRINCIPAL_IDs for deleted users start with "_DELETED_", those for GG contain ":XY_GLOBAL_GROUP"
        if(p_includeDeletedUserOnly)
        {
            // DELETED_PREFIX already ends with the % wildcard, so this one placeholder matches
            // every principal id that starts with "_DELETED_".
            l_sqlClause += "XYF_PRINCIPAL_LOOKUPS.PRINCIPAL_ID LIKE ?";
        }
        else if(!p_includeDeletedUserOnly && p_deletedGlobalGroupPrincipalIDs.length > 0)
        {
            // intentional, when search in deleted GG, we don't include deleted users at all
            l_sqlClause += "XYF_PRINCIPAL_LOOKUPS.PRINCIPAL_ID IN (" + StringUtils.join(l_deletedGlobalGroupQuestionMarks, ", ") +")";
        }

        if(p_isDeletionStatement)
        {
            // The SELECT built above becomes a subquery, so the DELETE removes every ACL row whose
            // principal matches the deleted-user pattern or one of the bound group ids. Only the
            // INTERNAL_PRINCIPAL_ID column is selected in this mode, because that is what
            // XYF_ENTRY_ACLS.PRINCIPAL_ID holds.
            l_sqlClause = "DELETE FROM XYF_ENTRY_ACLS WHERE PRINCIPAL_ID IN ( " + l_sqlClause + ")";
        }
        l_stmt = p_conn.prepareStatement(l_sqlClause);

        if(p_includeDeletedUserOnly)
        {
            ((JDBCPreparedStatement)l_stmt).setUTF8String(1, DELETED_PREFIX);
        }
        // intentional, when search in deleted GG, we don't include deleted users at all
        else if(p_deletedGlobalGroupPrincipalIDs.length > 0)
        {
            int l_bindCounter = 1;
            for (String l_deletedGlobalGroupId : p_deletedGlobalGroupPrincipalIDs)
            {
                // a null principal ID is bound as a single space
                if(l_deletedGlobalGroupId == null)
                {
                    // Every placeholder must receive a value or the statement cannot run, so a
                    // null id is still bound, as a single space.
                    l_deletedGlobalGroupId = " ";
                }
                ((JDBCPreparedStatement)l_stmt).setUTF8String(l_bindCounter++, l_deletedGlobalGroupId);
            }
        }
        else
        {
            // Reached only for the group case with an empty id array. An IN () with no values is
            // not valid SQL, so the statement is refused here instead of being prepared. Callers
            // skip the group loop when there are no deleted groups, which keeps this from being
            // hit.
            throw new InternalException("RemoveOrphanedACLs:206 Can not create statement to find/remove orphaned ACLs for zero deleted global groups.");
        }
        return (JDBCPreparedStatement)l_stmt;
    }

    /**
     * Finds and lists the orphaned ACLs in the given document store.
     *
     * @param p_docStoreName target document store for the search
     * @param p_deletedGlobalGroupIds array for all deleted global group ids (see {@link #getOrphanedAclsStatement} method )
     * @throws BridelinException from the X API
     */
    private void doFindOrphanedAcls(String p_docStoreName, String[] p_deletedGlobalGroupIds) throws BridelinException
    {
        Context l_adminContext = null;
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try
        {
            l_adminContext = AdminUtil.getContextForAdmin("RemoveOrphanedACLs:256");
            Connection l_conn = ((ContextImpl) l_adminContext).getDBConnection(p_docStoreName);

            int l_indexFrom = 0;
            int l_indexTo = 1;
            int l_rowCounter = 0;
            String[] l_deletedGroupIdsPerOneSQL = new String[0];
            getScript().log("Processing document store: \"" + p_docStoreName + "\"");
            LinkedHashMap<String, Integer> l_header = new LinkedHashMap<String, Integer>();
            l_header.put("Row No.", 7);
            l_header.put("Doc. store ID", 13);
            l_header.put("Principal ID", 40);
            l_header.put("Full path", 100);
            getScript().logTableHeader(l_header);

            //searches for deleted users
            l_stmt = getOrphanedAclsStatement(l_conn, l_deletedGroupIdsPerOneSQL, false, true);

            l_rset = l_stmt.executeQuery();
            while (l_rset.next())
            {
                List<String> l_rec = new ArrayList<String>();
                l_rowCounter++;
                l_rec.add(String.valueOf(l_rowCounter));
                l_rec.add(p_docStoreName);
                l_rec.add(String.valueOf(l_rset.getString(1)));
                l_rec.add(String.valueOf(l_rset.getString(2)));

                getScript().logTableRow(l_rec);
            }

            if(l_rset != null)
            {
                l_rset.close();
            }
            if(l_stmt != null)
            {
                l_stmt.close();
            }

            //we have found deleted users, need to go into the DB without reopening the context
            if(l_rowCounter > 0)
            {
                // commit and get a fresh connection
                l_adminContext.commitContext();
                l_conn = ((ContextImpl) l_adminContext).getDBConnection(p_docStoreName);
            }

            // Deleted group ids are handled in slices of
            // MAX_BATCH_SIZE_FOR_GLOBAL_GROUPS_DELETION. With 45 ids the slices are [0,20),
            // [20,40) and [40,45). When the array is empty the loop does not run at all, which
            // avoids the zero-length case that getOrphanedAclsStatement rejects.
            while(l_indexFrom < p_deletedGlobalGroupIds.length)
            {
                l_indexTo = l_indexFrom + MAX_BATCH_SIZE_FOR_GLOBAL_GROUPS_DELETION;
                if (l_indexTo > p_deletedGlobalGroupIds.length)
                {
                    l_indexTo = p_deletedGlobalGroupIds.length;
                }
                l_deletedGroupIdsPerOneSQL = Arrays.copyOfRange(p_deletedGlobalGroupIds, l_indexFrom, l_indexTo);
                // Moving the start to the previous end is what guarantees the loop ends, and it
                // also means no id is processed twice.
                l_indexFrom = l_indexTo;

                l_stmt = getOrphanedAclsStatement(l_conn, l_deletedGroupIdsPerOneSQL, false, false);
                l_rset = l_stmt.executeQuery();
                while (l_rset.next())
                {
                    List<String> l_rec = new ArrayList<String>();
                    l_rowCounter++;
                    l_rec.add(String.valueOf(l_rowCounter));
                    l_rec.add(p_docStoreName);
                    l_rec.add(String.valueOf(l_rset.getString(1)));
                    l_rec.add(String.valueOf(l_rset.getString(2)));

                    getScript().logTableRow(l_rec);
                }

                if(l_rset != null)
                {
                    l_rset.close();
                }
                if(l_stmt != null)
                {
                    l_stmt.close();
                }

                // commit and get a fresh connection
                l_adminContext.commitContext();
                l_conn = ((ContextImpl) l_adminContext).getDBConnection(p_docStoreName);
            }
            if (l_rowCounter == 0)
            {
                getScript().log("No orphaned ACLs found for document store: \"" + p_docStoreName + "\".");
            }
            else
            {
                getScript().log("Found " + l_rowCounter + " orphaned ACLs for document store: \"" + p_docStoreName + "\".");
            }
        }
        catch (SQLException l_ex)
        {
            throw new StorageServerException("RemoveOrphanedACLs:242", l_ex, l_adminContext);
        }
        finally
        {
            if (l_rset != null)
            {
                try
                {
                    l_rset.close();
                    l_rset = null;
                }
                catch (SQLException l_exNOP)
                {
                }
            }
            if (l_stmt != null)
            {
                try
                {
                    l_stmt.close();
                    l_stmt = null;
                }
                catch (SQLException l_exNOP)
                {
                }
            }

            // The find operation changes nothing, so a rollback is enough to release the context.
            if(l_adminContext != null)
            {
                l_adminContext.rollbackContext();
                l_adminContext = null;
            }
        }
    }

    /**
     * Removes the orphaned ACLs in the given document store.
     *
     * @param p_documentStoreId document store name for which the processing should be performed.
     * @param p_deletedGroupIds array for all deleted global group ids (see {@link #getOrphanedAclsStatement} method)
     * @throws BridelinException In case error occurs.
     */
    private void doRemoveOrphandedACLs(String p_documentStoreId, String[] p_deletedGroupIds) throws BridelinException
    {
        Context l_adminContext = null;
        PreparedStatement l_stmt = null;
        try
        {
            l_adminContext = AdminUtil.getContextForAdmin("RemoveOrphanedACLs:69");
            JDBCConnection l_conn = ((ContextImpl) l_adminContext).getDBConnection(p_documentStoreId);
            int l_totalNumberOfDeleted = 0;
            int l_lastNumberWhenLogToConsole = 0;
            int l_indexFrom = 0;
            int l_indexTo = 1;
            String[] l_deletedGroupIdsPerOneSQL = new String[0];
            getScript().log("Processing document store: \"" + p_documentStoreId + "\"");

            // Deleted users come first, in one statement, because the LIKE pattern needs no
            // batching. The empty id array passed here is ignored in user mode.
            l_stmt = getOrphanedAclsStatement(l_conn, l_deletedGroupIdsPerOneSQL, true, true);
            l_totalNumberOfDeleted += l_stmt.executeUpdate();

            //close stmt to cleanup db resources
            if(l_stmt != null)
            {
                l_stmt.close();
                l_stmt = null;
            }

            //we have found deleted users, need to go into the DB without reopening the context
            if(l_totalNumberOfDeleted > 0)
            {
                // commit and get a fresh connection
                l_adminContext.commitContext();
                l_conn = ((ContextImpl) l_adminContext).getDBConnection(p_documentStoreId);
            }

            while(l_indexFrom < p_deletedGroupIds.length)
            {
                l_indexTo = l_indexFrom + MAX_BATCH_SIZE_FOR_GLOBAL_GROUPS_DELETION;
                if (l_indexTo > p_deletedGroupIds.length)
                {
                    l_indexTo = p_deletedGroupIds.length;
                }
                l_deletedGroupIdsPerOneSQL = Arrays.copyOfRange(p_deletedGroupIds, l_indexFrom, l_indexTo);
                l_indexFrom = l_indexTo;

                l_stmt = getOrphanedAclsStatement(l_conn, l_deletedGroupIdsPerOneSQL, true, false);
                l_totalNumberOfDeleted += l_stmt.executeUpdate();
                // A progress line is logged only after at least
                // LIMIT_TO_SHOW_DELETION_PROGRESS_IN_CONSOLE more rows have been removed since the
                // last one. Because a single slice can remove many rows at once, the gap between
                // messages may be larger than that limit.
                if((l_totalNumberOfDeleted - l_lastNumberWhenLogToConsole) >=
                    LIMIT_TO_SHOW_DELETION_PROGRESS_IN_CONSOLE)
                {
                    getScript().log(l_totalNumberOfDeleted +" orphaned ACL records have been removed." +
                        " The cleanup process continues ...");
                    l_lastNumberWhenLogToConsole = l_totalNumberOfDeleted;
                }

                if(l_stmt != null)
                {
                    l_stmt.close();
                    l_stmt = null;
                }
                // commit and get a fresh connection
                l_adminContext.commitContext();
                l_conn = ((ContextImpl) l_adminContext).getDBConnection(p_documentStoreId);

            }

            getScript().log("Total number of " + l_totalNumberOfDeleted + " " +
                "orphaned ACL records were removed in document store: \"" + p_documentStoreId + "\"");
        }
        catch (SQLException l_ex)
        {
            throw new StorageServerException("RemoveOrphanedACLs:242", l_ex, l_adminContext);
        }
        finally
        {
            if (l_stmt != null)
            {
                try
                {
                    l_stmt.close();
                    l_stmt = null;
                }
                catch (SQLException l_exNOP)
                {
                }
            }
            // Rolling back here discards any uncommitted work when an exception is thrown. On the
            // normal path every batch has already been committed.
            if(l_adminContext != null)
            {
                l_adminContext.rollbackContext();
                l_adminContext = null;
            }
        }
    }

    /**
     * Constructor for RemoveOrphanedACLs, initialized by static main()
     *
     *
     * @param p_script ApirunUtility for which the process is performed
     * @param p_operation operation to be executed
     * @param p_docStoreId identifies document store against which the operation is performed.
     * @throws InternalException In case of programming error occurs.
     */
    private RemoveOrphanedACLs(ApirunUtility p_script, Operation p_operation, String p_docStoreId)
        throws InternalException
    {
        if (p_script == null)
        {
            throw new InternalException("Script can not be null.");
        }
        // Only FIND and REMOVE are accepted. A null operation is rejected here, so the switch in
        // proceed() never sees null.
        if(Operation.OP_FIND != p_operation && Operation.OP_REMOVE != p_operation)
        {
            throw new InternalException("Unrecognized operation type.");
        }
        m_script = p_script;
        m_docStoreID = p_docStoreId;
        m_operation = p_operation;
    }

    private ApirunUtility getScript()
    {
        return m_script;
    }

    /**
     * Adds user-specified options to the script.
     *
     * @param p_script The script to which add options
     * @throws BridelinException In case error occurs during adding options.
     */
    private static void addOptions(ApirunUtility p_script)
        throws BridelinException
    {
        // Insertion order is kept so the actions appear in the help text in declaration order.
        LinkedHashMap<String, String> l_actions = new LinkedHashMap<String, String>(Operation.values().length);
        for (Operation l_operation : RemoveOrphanedACLs.Operation.values())
        {
            l_actions.put(l_operation.getActionName(), l_operation.getDescription());
        }
        p_script.addActionOption(l_actions);
        p_script.addCommonOption(ApirunUtility.CommonOptions.DOCUMENT_STORE, ApirunUtility.Optionality.OPTIONAL, "Target document store ID (optional, if not set all document stores are processed)");
        p_script.addBridelinLogFileOption(ApirunUtility.Optionality.OPTIONAL);
    }

    /**
     * @return string to be used as a usage for the script.
     */
    private static String getUtilityUsage()
    {
        return "This utility removes orphaned ACLs from files and folders";
    }

    /**
     * This method is used to collect the list of deleted global group's IDs. They can be identified by
     * virtue of the fact that the gg ids are available in XY_PRINCIPAL_LOOKUPS table but don't exist
     * in IDG_GLOBAL_GROUPS table
     *
     * @param p_context API context
     * @return The String array of the PRINCIPAL_IDs for the Global Groups that are marked as deleted.
     * @throws BridelinException In case error occurs
     */
    private String[] getDeletedGlobalGroupPrincipalIDs(Context p_context)
        throws BridelinException
    {
        JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
        List<String> l_deletedGlobalGroups = new ArrayList<String>();
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        // A group is treated as deleted when it still has a lookup row but no matching
        // IDG_GLOBAL_GROUPS row. The LIKE clause limits the results to principal ids that contain
        // the global-group segment.
        String l_sqlStatement =
            "SELECT PRINCIPAL_ID FROM XY_PRINCIPAL_LOOKUPS WHERE NOT EXISTS" +
            " (SELECT XY_PRINCIPAL_LOOKUPS.PRINCIPAL_ID FROM IDG_GLOBAL_GROUPS" +
            " WHERE IDG_GLOBAL_GROUPS.PRINCIPAL_ID = XY_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID)" +
            " AND PRINCIPAL_ID LIKE ?";

        try
        {
            l_stmt = l_dbcon.prepareStatement(l_sqlStatement);
            ((JDBCPreparedStatement)l_stmt).setUTF8String(1,"%" + GLOBAL_GROUP_PID_SEGMENT+ "%" );
            l_rset = l_stmt.executeQuery();

            while (l_rset.next())
            {
                l_deletedGlobalGroups.add(l_rset.getString(1));
            }

            // Returns an empty array, never null, when no groups are found. That empty result lets
            // callers skip the group batching entirely.
            return l_deletedGlobalGroups.toArray(new String[l_deletedGlobalGroups.size()]);
        }
        catch (SQLException l_se)
        {
            throw new StorageServerException("RemoveOrphanedACLs:310", l_se, p_context);
        }
        finally
        {
            if (l_rset != null)
            {
                try
                {
                    l_rset.close();
                    l_rset = null;
                }
                catch (SQLException l_exNOP)
                {
                }
            }
            if (l_stmt != null)
            {
                try
                {
                    l_stmt.close();
                    l_stmt = null;
                }
                catch (SQLException l_exNOP)
                {
                }
            }
        }
    }

    /**
     *  Logs a table of the available document store IDs and names.
     *
     * @param p_script The script used for output
     * @throws BridelinException from the X API
     */
    private void doWriteAllDocumentStoresInfo(ApirunUtility p_script) throws BridelinException
    {
        Context l_adminContext = null;
        String[] l_docStoreIDs = null;

        try {
            l_adminContext = AdminUtil.getContextForAdmin("ApiScriptUtility:271");
            l_docStoreIDs = com.bridelin.storageServer.admin.api.DocumentStore.getAllDocumentStoreNames(l_adminContext);

            p_script.log("List of available Document stores:");
            LinkedHashMap<String, Integer> l_header = new LinkedHashMap<String, Integer>();
            l_header.put("Document store ID", 20);
            l_header.put("Document store Name", 50);
            p_script.logTableHeader(l_header);

            // If no store names come back, the header is followed by a message saying no store was
            // found.
            if (l_docStoreIDs != null)
            {
                for (int i = 0; i < l_docStoreIDs.length; i++)
                {
                    List<String> l_row = null;
                    l_row = new ArrayList<String>();
                    DocumentStore l_docStore = DocumentStore.findDocumentStore(l_docStoreIDs[i], l_adminContext);
                    // Ids that no longer resolve to a store are skipped without any message.
                    if (l_docStore != null)
                    {

                        l_row.add((StringUtils.isEmpty(l_docStore.getName()) ? "<unknown>" : l_docStore.getName()));
                        l_row.add((StringUtils.isEmpty(l_docStore.getDisplayName()) ? "<unknown>" : l_docStore.getDisplayName()));

                        p_script.logTableRow(l_row);
                    }
                }
            }
            else
            {
                p_script.log("No document store found.");
            }
        }
        finally
        {
            if(l_adminContext != null)
            {
                l_adminContext.rollbackContext();
            }
        }
    }

    private ApirunUtility m_script;
    private String m_docStoreID = null;
    private Operation m_operation = null;

    private static final String DELETED_PREFIX = "_DELETED_%";
    private static final String GLOBAL_GROUP_PID_SEGMENT = ":XY_GLOBAL_GROUP";

    /**
     * Maximum number of global group ids passed in the IN() list of one sql statement.
     */
    private static final int MAX_BATCH_SIZE_FOR_GLOBAL_GROUPS_DELETION = 20;

    /**
     * Limit of the number of deleted ACL records to be exceeded before showing the info on console
     */
    private static final int LIMIT_TO_SHOW_DELETION_PROGRESS_IN_CONSOLE = 100;

    // Class version cache.
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/RemoveOrphanedACLs.java#13 $");
    }
}
