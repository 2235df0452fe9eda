package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.StorageServerContextFreeException;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator;
import com.bridelin.fileSystem.batchedProcessing.BatchedOperationConfig;
import com.bridelin.fileSystem.batchedProcessing.OperationResult;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.batchedProcessing.PermissionChangeDefinition;
import com.bridelin.storageServer.api.webApplication.ServletContextConfigData;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.batched.AccessControlEntryOperation;
import com.bridelin.storageServer.permissions.batched.PermissionChangeDefinitionImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * The batched logic to handle recursive permissions changes in administrators' UI.
 */
public class AdminPermissionsHandlerBatched
{
    static
    {
        ClassVersionCache
                .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/AdminPermissionsHandlerBatched.java#15 $");
    }

    /**
     * Sole entry method to handle user operations from administrative UI servlet. Changes the ACEs according to the given request, returns a message
     * rendering the result, success or failure.
     * <p>
     * The operation is relative to a directory, which is included in the request, and all DescendantEntries of that directory. Any user and group
     * could be included in the change list.
     * </p>
     * <p>
     * All ex-, new, and specified user or groups are included for ACEs, change, or revert change. These changes include ACEs for AUTHENTICATED@PUBLIC (if the principal didn't already
     * has an ACE) because only that will unambiguously block all access to the dir.
     * </p>
     * 
     * @param p_req
     *            received request
     * @param p_isTopLevelDirectory
     *            true if the directory is top-level, false if it is at least second-level
     * @return String result message
     */
    public static String modifyAccessControlEntry(HttpServletRequest p_req, Boolean p_isTopLevelDirectory) throws BridelinException
    {
        String l_rootDirName = getRootDirName(p_req, p_isTopLevelDirectory);
        String l_serverName = ServletUtil.getStringParameter(p_req, "vserver", "");
        if (l_serverName.equalsIgnoreCase(""))
            throw new StorageServerContextFreeException("Missing Virtual Server name in request");

        VirtualServer l_server = VirtualServer.find(l_serverName);
        if (l_server == null)
            throw new StorageServerContextFreeException("Nonexistent Virtual Server name found in request " + l_serverName);

        Context l_context = null;
        UserBase l_user = null;
        Properties l_userProperties = null;
        List<String> l_principalIDList = null;
        String l_newGroupID = null;
        Principal l_newUser = null;
        ServletContextConfigData l_contextConfigData = null;

        try
        {
            l_contextConfigData = ServletContextConfigData.getServletContextConfig(p_req);
            l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());
            l_context.setContextConfigData(l_contextConfigData);

            l_user = l_context.getContextUser();
            l_userProperties = l_context.getProperties();

            // Find out if Directory still exists on the server
            DirectoryEntry l_rootEntry = (DirectoryEntry)FileSystem.findEntry(l_server, l_rootDirName, false, l_context);

            if (l_rootEntry == null)
            {
                final String[] l_params = { l_rootDirName, l_serverName };
                throw new AdminInputException("AdminPermissionsHandlerBatched:531", "DIRECTORY_NO_LONGER_EXISTS_FORMAT", l_params, l_context);
            }

            // Existing ACE principals are read from the root only. Step 1 of getAceConfigurations
            // uses them so the request's values for those principals are applied through the whole
            // tree.
            l_principalIDList = getAllCurrentACEPrincipalIDs(l_rootDirName, l_server, l_context);

            String l_groupName = null;

            l_groupName = ServletUtil.getStringParameter(p_req, "addgroup", null);
            if (l_groupName != null)
            {
                String l_groupServerName = ServletUtil.getStringParameter(p_req, "newgroupvserver", null);
                l_newGroupID = findGroupPrincipalID(l_groupName, l_groupServerName, l_context);
            }

            String l_newUserID = ServletUtil.getStringParameter(p_req, "adduser", null);
            if (l_newUserID != null)
            {
                final String l_vServer = ServletUtil.getStringParameter(p_req, "newuservserver", null);
                l_newUser = PrincipalManager.findUser(l_newUserID, l_vServer);
                if (l_newUser == null)
                {
                    final String[] l_params = { l_newUserID };
                    throw new AdminInputException("AdminPermissionsHandlerBatched:139", "ADMINPERMISSIONSHANDLER_USER_NOT_FOUND_FORMAT",
                            l_params, l_context);
                }
            }
        }
        finally
        {
            if (l_context != null)
            {
                // The context is rolled back on every path. It is only used for lookups here, and
                // the batched operator builds its own work from the user, properties and config
                // data saved above.
                l_context.rollbackContext();
                l_context = null;
            }
        }

        String l_returnMsg = null;
        String l_cascadeParameter = ServletUtil.getStringParameter(p_req, "cascade", "cascadeNo");

        if (l_cascadeParameter.equals("cascadeOverwrite"))
        {
            PermissionChangeDefinitionImpl l_aceChange = getAceConfigurations(p_req, PermissionChangeDefinition.CHANGE_TYPE.OVERWRITE_OP,
                    l_principalIDList, l_newGroupID, l_newUser);
            // Overwrite mode: every listed principal's ACE is rebuilt from the request on each
            // descendant. A principal whose "@RMV" flag is "T" is skipped, so its ACE does not
            // reappear.
            l_returnMsg = executeOperation(p_req, l_aceChange, l_rootDirName, l_user, l_userProperties, l_contextConfigData, l_server);
        }
        else if (l_cascadeParameter.equals("cascadeChanges"))
        {
            // Non-overwrite mode: removals are recorded as deletes and flags the request omits
            // stay null, so only the fields the request names are changed.
            PermissionChangeDefinitionImpl l_aceChange = getAceConfigurations(p_req, PermissionChangeDefinition.CHANGE_TYPE.NON_OVERWRITE_OP,
                    l_principalIDList, l_newGroupID, l_newUser);
            l_returnMsg = executeOperation(p_req, l_aceChange, l_rootDirName, l_user, l_userProperties, l_contextConfigData, l_server);
        }
        else
        {
            // Any cascade value other than the two above fails, including the default "cascadeNo".
            // Nothing has been changed on the server at this point.
            throw new StorageServerContextFreeException("Invalid cascade parameter value for batched processing: " + l_cascadeParameter);
        }

        return l_returnMsg;
    }

    /**
     * Construct a PermissionChangeDefinition based on the parameters in the request
     * 
     * @param p_req
     *            The incoming servlet request
     * @param p_aceChangeType
     *            The operation change type
     * @param p_principalIDList
     *            List of the IDs of all user and groups with ACEs defined for the item
     * @param p_groupPrincipalID
     *            Group ID of the input group
     * @param p_newUser
     *            The input user to be added, or null
     * @return PermissionChangeDefinitionImpl An object that describes the change to ACEs that was specified in the request
     * @throws BridelinException
     */
    private static PermissionChangeDefinitionImpl getAceConfigurations(HttpServletRequest p_req, PermissionChangeDefinition.CHANGE_TYPE p_aceChangeType,
            List<String> p_principalIDList, String p_groupPrincipalID, Principal p_newUser) throws BridelinException
    {
        PermissionChangeDefinitionImpl l_aceChange = new PermissionChangeDefinitionImpl(p_aceChangeType);
        boolean l_hasAuthAce = false;

        // 1. include previous ACEs
        //
        for (String l_onePrincipalID : p_principalIDList)
        {
            prepareOnePrincipalChange(p_req, l_aceChange, l_onePrincipalID, l_onePrincipalID);
            // Exact, case-sensitive match. An ID differing only in case still gets the extra
            // AUTHENTICATED@PUBLIC pass.
            if (l_onePrincipalID.equals("AUTHENTICATED@PUBLIC"))
                l_hasAuthAce = true;
        }

        // 2. unless already present, add for AUTHENTICATED@PUBLIC now
        //
        if (!l_hasAuthAce) // previous ACES did not have such an ACE
        {
            // Processed even when the request sends no AUTHENTICATED@PUBLIC parameters. In that
            // case prepareOnePrincipalChange adds nothing unless getValue returns a non-null value
            // for missing input.
            prepareOnePrincipalChange(p_req, l_aceChange, "AUTHENTICATED@PUBLIC", "AUTHENTICATED@PUBLIC");
        }

        // 3. add users and groups, if any
        //
        if (p_newUser != null)
        {
            // "newuser" is the request parameter prefix for the user
            // that the client wants to add; the ACE itself is keyed
            // by the user's principal ID.
            String l_newUserPrincipalID = p_newUser.getPrincipalID();
            // The parameters are read under "newuser@..." but the ACE is recorded under the user's
            // real principal ID. The same applies to "newgroup" below.
            prepareOnePrincipalChange(p_req, l_aceChange, l_newUserPrincipalID, "newuser");
        }

        if (p_groupPrincipalID != null)
        {
            prepareOnePrincipalChange(p_req, l_aceChange, p_groupPrincipalID, "newgroup");
        }

        String l_newACEs = ServletUtil.getStringParameter(p_req, "newaces", null);
        if (l_newACEs != null)
        {
            // Comma-separated principal IDs, for example "a@X,b@Y", are handled one by one, each
            // with its own ID as the prefix. Empty tokens are skipped, and an ID already listed
            // above is processed again.
            StringTokenizer tokens = new StringTokenizer(l_newACEs, ",");
            String l_principalID;
            while (tokens.hasMoreTokens())
            {
                l_principalID = tokens.nextToken();
                prepareOnePrincipalChange(p_req, l_aceChange, l_principalID, l_principalID);
            }
        }
        return l_aceChange;
    }

    /**
     * Trigger the batched logic to make the permission changes of the request
     * 
     * @param p_req
     *            The incoming servlet request
     * @param p_aceChange
     *            Contains info about all of the changes in the request
     * @param p_directoryName
     *            The name of the top-level directory folder, which is the root of the tree whose item permissions need updating
     * @param p_user
     *            The user who makes the request
     * @param p_userProperties
     *            Properties of the user's context needed in the process
     * @param p_server
     *            The virtual server
     * @param p_contextConfigData
     *            Contextual container for context-specific information
     * @return String information indicating result of the operation
     * @throws StorageServerContextFreeException
     */
    private static String executeOperation(HttpServletRequest p_req, PermissionChangeDefinitionImpl p_aceChange, String p_directoryName,
            UserBase p_user, Properties p_userProperties, ServletContextConfigData p_contextConfigData, VirtualServer p_server)
            throws StorageServerContextFreeException
    {
        String l_returnMsg = null;

        // An empty change list skips locking and the batched run altogether.
        if (p_aceChange.getAccessControlEntryChanges().size() > 0)
        {
            // the operation. Make note of the locking that will be needed.
            final AccessControlEntryOperation l_operation = new AccessControlEntryOperation(p_aceChange.getChangeType(), p_aceChange
                    .getAccessControlEntryChanges(), false, false);

            // ALWAYS_COMMIT with FILES_AND_FOLDERS means that files and folders under the root are
            // both changed.
            final BatchedOperationConfig l_operationConfig = new BatchedOperationConfig(l_operation,
                    BatchedFileSystemOperator.CommitPolicy.ALWAYS_COMMIT, BatchedFileSystemOperator.TargetEntryType.FILES_AND_FOLDERS);

            // The lock policy fails if any lock other than the caller's own is found in the tree.
            final BatchedFileSystemOperator l_operator = new BatchedFileSystemOperator(l_operationConfig, p_directoryName, p_server, p_user,
                    p_userProperties, p_contextConfigData, BatchedFileSystemOperator.LockingPolicy.LOCK_WITH_FAIL_ON_ALL_BUT_OWN_LOCK_FOUND, 6);

            // The main operation logic - do the operation for real
            final OperationResult l_result = l_operator.doOperation();
            l_returnMsg = createResultMessage(p_req, l_result, p_directoryName, p_server, l_operation.getFailedEntries());
        }
        else // empty operation message about successful permissions change (i.e. nothing was done)
            l_returnMsg = createSuccessResultMessage(p_req, p_directoryName, p_server, false);

        return l_returnMsg;
    }

    /**
     * Prepares one ACE change, and adds it to the recursive permissions change object. The changes are indicated by the incoming request parameters, but the setup of parameter names
     * distinguishes new ACEs from existing ones. The start positions for parameters are
     * <ul>
     * <li>"newuser@" - add/change/delete user
     * <li>"newgroup@" - add/change/delete group
     * <li>(principalID)@ - add/change/delete ACE of any type
     * </ul>
     * 
     * @param p_req
     *            The incoming servlet request
     * @param p_aceChange
     *            Description of the operation to which the results are to be added
     * @param p_principalID
     *            Principal ID of the current user
     * @param p_requestPrefix
     *            The prefix that is desired to identify the parameter name. Either "newuser", "newgroup", or a past or future Principal ID.
     * @throws StorageServerContextFreeException
     *             In case of problems with logging the changes in one ACE to the relative object.
     */
    private static void prepareOnePrincipalChange(HttpServletRequest p_req, PermissionChangeDefinition p_aceChange, String p_principalID,
            String p_requestPrefix) throws StorageServerContextFreeException
    {
        // The remove flag is keyed by the principal ID, not by p_requestPrefix. For "newuser" and
        // "newgroup" entries the flag is therefore looked up under the real principal ID.
        boolean l_bRemove = ServletUtil.getStringParameter(p_req, p_principalID + "@RMV", "F").equals("T");
        boolean l_changes = true;

        // A removed principal gets no modify call after this block in either mode. Overwrite
        // returns at once, and non-overwrite records a delete and then returns.
        if (p_aceChange.getChangeType() == PermissionChangeDefinition.CHANGE_TYPE.OVERWRITE_OP)
        {
            if (l_bRemove)
                return;
            // The false flag is passed to AdminPermissionsHandler.getValue for every field in
            // overwrite mode. Non-overwrite passes true, so the two modes can resolve missing
            // parameters differently.
            l_changes = false;
        }
        else if (p_aceChange.getChangeType() == PermissionChangeDefinition.CHANGE_TYPE.NON_OVERWRITE_OP)
        {
            if (l_bRemove) // remove entry
            {
                try
                {
                    p_aceChange.deleteAccessControlEntry(p_principalID);
                }
                catch (BridelinException e)
                {
                    throw new StorageServerContextFreeException("Permission deletion failed", e);
                }
                return;
            }
            else
                l_changes = true;
        }
        else
            // invalid type constant
            throw new StorageServerContextFreeException("Invalid ACE operation type " + p_aceChange.getChangeType());

        // Retrieve current values for input into change operation
        Boolean l_read = AdminPermissionsHandler.getValue(l_changes, ServletUtil.getStringParameter(p_req, p_requestPrefix + "@RF", null));
        Boolean l_write = AdminPermissionsHandler.getValue(l_changes, ServletUtil.getStringParameter(p_req, p_requestPrefix + "@WF", null));
        Boolean l_delete = AdminPermissionsHandler.getValue(l_changes, ServletUtil.getStringParameter(p_req, p_requestPrefix + "@DF", null));
        Boolean l_perms = AdminPermissionsHandler.getValue(l_changes, ServletUtil.getStringParameter(p_req, p_requestPrefix + "@PF", null));
        Boolean l_readInherit = AdminPermissionsHandler.getValue(l_changes, ServletUtil.getStringParameter(p_req, p_requestPrefix + "@CIRF", null));
        Boolean l_writeInherit = AdminPermissionsHandler.getValue(l_changes,
                ServletUtil.getStringParameter(p_req, p_requestPrefix + "@CIWF", null));
        Boolean l_deleteInherit = AdminPermissionsHandler.getValue(l_changes,
                ServletUtil.getStringParameter(p_req, p_requestPrefix + "@CIDF", null));
        Boolean l_permsInherit = AdminPermissionsHandler.getValue(l_changes,
                ServletUtil.getStringParameter(p_req, p_requestPrefix + "@CIPF", null));
        // true if any ACE will be set on p_principalID
        boolean l_setAnyACE = (null != l_read || null != l_write || null != l_delete || null != l_perms || null != l_readInherit || null != l_writeInherit
                || null != l_deleteInherit || null != l_permsInherit) ? true : false;

        // If some access given allow for this directory and its children, must set at least enough for reading the dir
        // and children, and fetching children's properties
        if (l_setAnyACE)
        {
            // The client may let the user uncheck read for the OWNER@PUBLIC entry.
            // To ensure that entry keeps read and permission rights, force them here.
            if ("OWNER@PUBLIC".equals(p_principalID))
            {
                // The chained assignment sets all four fields to TRUE, whatever the request asked
                // for OWNER@PUBLIC.
                l_read = l_readInherit = l_perms = l_permsInherit = Boolean.TRUE;
            }

            try
            {
                p_aceChange.modifyAccessControlEntry(p_principalID, l_read, l_write, l_delete, l_perms, l_readInherit, l_writeInherit, l_deleteInherit,
                        l_permsInherit);
            }
            catch (BridelinException e)
            {
                throw new StorageServerContextFreeException("Permission modification failed", e);
            }
        }
    }

    /**
     * Translate the result of the batched processing logic into localized language, one string message for the global result. If the result is a success and
     * admin tracing is enabled, also log it.
     * 
     * @param p_req
     *            The received request, used for decide on language settings
     * @param p_operationResult
     *            The object returned by the batched logic
     * @param p_rootDirName
     *            The name of the top-level directory folder, which is the root of the tree whose item permissions need updating
     * @param p_server
     *            The virtual server
     * @param p_failedEntries
     *            Data for entries that could not be applied with the intended ACE changes
     * @return String string representation of the operation's result
     * @throws StorageServerContextFreeException
     *             If the logic has an unexpected result value
     */
    private static String createResultMessage(HttpServletRequest p_req, OperationResult p_operationResult, String p_rootDirName, VirtualServer p_server,
            AccessControlEntryOperation.FailedEntries p_failedEntries) throws StorageServerContextFreeException
    {
        String l_returnMsg = null;

        // 1. If any of the entries failed the intended operation, we report failure and list the offending entries
        //
        if (p_operationResult.isSuccess())
        {
            // A run reported as successful can still contain entries that could not be changed.
            // Their names are joined with " <br>", so the message carries markup, for example "
            // <br>/a/x <br>/a/y".
            if (p_failedEntries.getFailedEntriesCount() > 0)
            {
                String l_formattingString = "";

                for (String l_failedEntryName : p_failedEntries.getProblemEntriesNames())
                {
                    l_formattingString += " <br>" + ServletUtil.makeHtmlSafe(l_failedEntryName);
                }

                l_returnMsg = InternalAdminUtil
                        .translateAdminString(p_req, "RECURSIVE_PERMISSIONS_FAILED_FORMAT", l_formattingString);
            }
            else
            {
                // Even full success report must distinguish top-level operation success but unlocking failure, in which
                // case the desired changes were made on all items but items remain locked.
                l_returnMsg = createSuccessResultMessage(p_req, p_rootDirName, p_server,
                        p_operationResult.getResultType() == OperationResult.OperationResultType.UNLOCKING_FAILURE);
            }
        }
        // 2. Return specific errors outside of operations on ACEs
        //
        else
        {
            l_returnMsg = createErrorResultMessage(p_req, p_operationResult, p_rootDirName, p_server);
        }
        return l_returnMsg;
    }

    /**
     * For errors returned by the batched processing logic, translate the result into localized language, one string message for the global result.
     * 
     * @param p_req
     *            The received request, used for decide on language settings
     * @param p_operationResult
     *            The object returned by the batched logic
     * @param p_rootDirName
     *            The name of the top-level directory folder, which is the root of the tree whose item permissions need updating
     * @param p_server
     *            The virtual server
     * @return String string representation of the operation's error result
     * @throws StorageServerContextFreeException
     *             If the logic has an unexpected result value
     */
    private static String createErrorResultMessage(HttpServletRequest p_req, OperationResult p_operationResult, String p_rootDirName, VirtualServer p_server)
            throws StorageServerContextFreeException
    {
        String l_returnMsg = null;
        // fall back to top-level dir for "no dir" error
        String l_failedEntry = p_operationResult.getPathOfFailedEntry() != null ? p_operationResult.getPathOfFailedEntry() : p_rootDirName;
        // Simple errors that could be thrown from the servlet directly
        if ((p_operationResult.getResultType() == OperationResult.OperationResultType.CHANGED_TREE_WHILE_OPERATING)
                || (p_operationResult.getResultType() == OperationResult.OperationResultType.CHANGED_TREE_WHILE_LOCKING))
        {
            // The server name and path are concatenated with no separator, for example "srv" +
            // "/dir/" gives "srv/dir/".
            l_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XY_ERROR_CHANGED_TREE_WHILE_OPERATING", p_server.getName() + p_rootDirName);
        }
        else if (p_operationResult.getResultType() == OperationResult.OperationResultType.LOCKING_FAILURE)
        {
            l_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XY_LOCKING_FAILURE", p_server.getName() + l_failedEntry);
        }
        else if (p_operationResult.getResultType() == OperationResult.OperationResultType.OTHER_BIG_OP_LOCK_FOUND)
        {
            l_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_ERROR_OTHER_OPERATION_RUNNING");
        }
        // Case when task is being killed by administrator.
        else if (p_operationResult.getResultType() == OperationResult.OperationResultType.KILLED_BY_ADMINISTRATOR)
        {
            l_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_TASK_KILLED_BY_ADMIN");
        }
        // This will cause an Internal Server Error
        else
        {
            // Any other result type becomes an exception carrying the original cause when there is
            // one. The caller gets no message string in that case.
            final StorageServerContextFreeException l_exc = new StorageServerContextFreeException("Result " + p_operationResult.getResultType()
                    + " Failed on " + p_operationResult.getPathOfFailedEntry());
            if (p_operationResult.getExceptionThrown() != null)
            {
                l_exc.initCause(p_operationResult.getExceptionThrown());
            }
            throw l_exc;
        }
        return l_returnMsg;
    }

    /**
     * Prepares a globalized success message, and logs it if in admin trace mode
     * 
     * @param p_req
     *            The received request, used for decide on language settings
     * @param p_rootDirName
     *            The name of the top-level directory folder, which is the root of the tree whose item permissions need updating
     * @param p_server
     *            The virtual server
     * @param p_unlockFailed
     *            If true, success was measured for the operation, but the unlocking at its conclusion failed. In such case a warning will be given.
     * @return String string representation of the operation's result
     */
    private static String createSuccessResultMessage(HttpServletRequest p_req, String p_rootDirName, VirtualServer p_server, boolean p_unlockFailed)
    {
        String l_returnMsg = null;

        if (p_unlockFailed)
        {
            l_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XY_UNLOCKING_FAILURE", p_server.getName() + p_rootDirName);
        }
        else
            l_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PERMISSIONSMODIFY_SUCCESS_FORMAT", new String[] {
                    p_server.getName(), p_rootDirName });

        // Only the returned message is logged, together with the caller's remote address.
        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "AdminReqHandlerBatched:485 modifyDirectoryPermissions", l_returnMsg, "By " + p_req.getRemoteAddr());
        return l_returnMsg;
    }

    /**
     * Retrieve all principal IDs of current access control entries defined on the given item
     * 
     * @param p_directoryName
     *            Name of the top-level directory being changed
     * @param p_server
     *            The virtual server
     * @param p_context
     *            The context of the action
     * @return List<String> List of the IDs of all user and groups with ACEs defined for the item
     * @throws BridelinException
     */
    private static List<String> getAllCurrentACEPrincipalIDs(String p_directoryName, VirtualServer p_server, Context p_context) throws BridelinException
    {
        final List<String> l_aceList = new ArrayList<String>();

        // Find out if Directory still exists on the server
        DirectoryEntry l_entry = (DirectoryEntry)FileSystem.findEntry(p_server, p_directoryName, false, p_context);

        if (l_entry == null)
        {
            final String[] l_params = { p_server.getName(), p_directoryName };
            // The parameter order here is server then directory, the reverse of the same message
            // in modifyAccessControlEntry.
            throw new AdminInputException("AdminPermissionsHandlerBatched:531", "DIRECTORY_NO_LONGER_EXISTS_FORMAT", l_params, p_context);
        }

        AccessControlEntry[] l_accessControlEntries = l_entry.getPrincipalAccessControlEntries();
        // Only the principal IDs are kept. A principal with more than one entry appears more than
        // once and is prepared again each time.
        for (int i = 0; i < l_accessControlEntries.length; i++)
        {
            l_aceList.add(l_accessControlEntries[i].getPrincipalID());
        }

        return l_aceList;
    }

    /**
     * Return the principal ID of the first group search result of the given name on the given server
     * 
     * @param p_groupName
     *            The name of the sought-for group
     * @param p_serverName
     *            The server upon with the sought group is looked for
     * @param p_context
     *            The context of the action
     * @return String The principal ID of the found group
     * @throws BridelinException
     */
    private static String findGroupPrincipalID(String p_groupName, String p_serverName, Context p_context) throws BridelinException
    {
        // The -1 limit is passed straight to searchForGroups. Only the first result is used, so a
        // name matching several groups resolves to whichever comes first.
        final Group[] groups = PrincipalManager.searchForGroups(p_groupName, null, p_serverName, -1, p_context).getGroups();
        if (groups != null && groups.length > 0)
        {
            return groups[0].getPrincipalID();
        }
        final String[] l_params = { p_groupName };
        throw new AdminInputException("AdminPermissionsHandlerBatched:531", "ADMINPERMISSIONSHANDLER_GROUP_NOT_FOUND_FORMAT", l_params, p_context);
    }

    /**
     * Retrieves the directory name from the given request. If that name is missing, or its depth does not match the expected level, throws an exception.
     * 
     * @param p_req
     *            the received request
     * @param p_isTopLevelDirectory
     *            true if the directory is top-level, false if it is at least second-level
     * @return the name
     * @throws StorageServerContextFreeException
     *             if missing or of the wrong level
     */
    private static String getRootDirName(HttpServletRequest p_req, boolean p_isTopLevelDirectory) throws StorageServerContextFreeException
    {
        String l_rootDirName = ServletUtil.getStringParameter(p_req, "name", "");
        if ("".equals(l_rootDirName))
            throw new StorageServerContextFreeException("Missing target directory name in request");
        // With a leading slash, String.split gives a leading empty element and drops trailing
        // empty ones. "/dir/" splits to ["", "dir"], length 2, and "/dir/sub/" to ["", "dir",
        // "sub"], length 3.
        String[] l_dirs = l_rootDirName.split("/"); // "/dir/"

        if (p_isTopLevelDirectory)
        {
            // A name without a leading slash, such as "a/b", also splits to length 2 and is
            // accepted as top-level.
            if (l_dirs.length != 2)
            {
                throw new StorageServerContextFreeException(
                        "Received not a top-level directory in request ModifyTopDirectoryPermissions: " + l_rootDirName);
            }
        }
        else
        {
            // / at least 2nd level dir
            if (l_dirs.length < 3)
                throw new StorageServerContextFreeException("Received top-level or invalid directory in request ModifyDirectoryPermissions: "
                        + l_rootDirName);
        }
        return l_rootDirName;
    }
}
