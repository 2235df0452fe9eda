package com.bridelin.fileSystem.trash;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.RootDirectory;
import com.bridelin.fileSystem.TopLevelDirectory;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.StringProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;
import com.bridelin.storageServer.threadconfig.ThreadManager;
import com.bridelin.util.CleanlyStoppableThread;
import com.bridelin.util.api.ApirunUtility;
import com.bridelin.util.api.ApirunUtility.LogTarget;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.dasl.api.DaslResultSet;
import com.bridelin.webdav.dasl.api.DaslStatement;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * This class implements functionality to support a number of actions related to managing trash folders.<br>
 * The utility is support by providing different actions to performing different tasks.<br>
 * The actions are as follows:
 * <OL>
 * <LI>ListTrashDirectories: This action will print the folder paths of all the trash folders in a given directory.
 * *
 * <LI>MarkAllTrashForDeletion: As a result of all copy, move, or create operations
 *  (i.e. something other than delete or overwrite operation) files and folders inside 
 * trash folders never get "marked" for deletion. The net result is "un-marked" files and
 *  folders may remain inside trash folders
 * WFS 7.1 upgrade can also result into a large number of un-marked files or folders inside trash folders.<br>
 * These un-marked files and folders may become stale over a long period of time and take space in Document Store unnecessarily. The best way to address these files is to set the XY:TRASH_DATE property. File system entries
 * having XY:TRASH_DATE property set will be deleted after a certain number of days as specified by "Deleted Files Lifetime"
 * Web Admin parameter's value.<BR>
 * The input to this action is a file location where these Trash Utilities should
 * be performed. This action goes through all the trash folders (via DASL query) in the specified file location, identifies the  UNMARKED
 *  files or folders inside each trash folder and sets the XY:TRASH_DATE property on each file or folder to current time.<br>
 * <B>Note:</B> User should verify that he/she really wants to delete all the un-marked files and folders present
 * in all the trash folders at the specified file location. In case of previously applied WFS upgrades, un-marked files
 * or folders in trash folders can be genuine and might need to be verified explicitly.
 * </LI>
 * 
 * <LI>DeleteTrash: As mentioned above files (or folders) marked for deletion have XY:TRASH_DATE property set. This action will
 * actually delete thoes marked. All the files and folders inside a trash folder having XY:TRASH_DATE propert still unset 
 * are ignored. Refer to "MarkAllTrashForDeletion" action if you want to see the whole tree of files (even un-marked ones)
 * to be deleted.</LI>
 * *
 * <LI>ChangeTrashFolderType: This action will allow to convert a regular folder to a trash folder and vice-versa.
 * This is useful if a trash folder or regular folder has been accidently corrupted or changed</LI>
 * </OL>
 */


public class TrashUtilitiesScript
{

    /** Enum to list various operations supported by the Trash Utility
     *
     */
    public static enum Operation
    {
        /**
         * Operation to list all trash folders in a given file location
         */
        OP_LIST_TRASH_DIRECTORIES("listTrashDirectories", "lists all the trash directories in the Virtual Server specified." +
                                  "If virtual server name " + ApirunUtility.getShortOptionNameForHelp(
                ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.VIRTUAL_SERVER)) +
                                  " is not specified, then the default Virtual Server will be used. " +
                                  "If search starting directory " +
                                  ApirunUtility.getShortOptionNameForHelp(
                    ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.PATH)) + " is not " +
                                  "specified, then root directory \"/\" will be used. If depth " +
                                  ApirunUtility.getShortOptionNameForHelp("d") +
                                  " is not specified or specified as -1, " +
                                  " then depth will be considered to be infinity. Option output file " +
                                  ApirunUtility.getShortOptionNameForHelp(
                    ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.OUTPUT_FILE)) +
                                  " is optional for this action."),

        /**
         * Operation to modify XY:TRASH_DATE of all files and folders inside all the trash folders at a given file location
         */
        OP_MARK_ALL_TRASH_FOR_DELETION("markAllTrashForDeletion", "mark all the unmarked FileSystemEntries inside the trash folders so that they can be deleted by the " +
                                        "background thread that cleans the trash folders." +
                                        "These unmarked files and folders came into being inside a trash folder either before WFS 7.1 upgrade or are a " +
                                        "result of a copy, move, or create operation (i.e. something other than delete or overwrite operation)." +
                                        "These filesystem entries inside the trash folders will be deleted by the background thread after a certain number of " +
                                        "days that is determined by a System Parameter. It is recommended that you verify the trash folders before you run " +
                                        "this command." +
                                        "If search starting directory " +
                                        ApirunUtility.getShortOptionNameForHelp(
                    ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.PATH)) + " is not specified, then root directory \"/\" will be used. " +
                                        "If depth " + ApirunUtility.getShortOptionNameForHelp("d") +
                                        " is not specified or specified as -1, then depth will be considered to be infinity." +
                                        "If virtual server name " + ApirunUtility.getShortOptionNameForHelp(
                    ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.VIRTUAL_SERVER)) +
                                        " is not specified, then the default Virtual Server will be used."),
        /**
         * Change the trash folder type from regular folder to trashfolder and vice-versa
         */
        OP_CHANGE_TRASH_FOLDER_TYPE("changeTrashFolderType", "using this action you can make a trash folder into a regular folder and vice-versa. " +
                                    "If \"Virtual Server Name\" " + ApirunUtility.getShortOptionNameForHelp(
                ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.VIRTUAL_SERVER)) +
                                    " is not specified, then the default Virtual Server will be used. The path option " +
                                    ApirunUtility.getShortOptionNameForHelp(
                    ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.PATH)) +
                                    " is used as a full path of trash directory in WFS. Option " +
                                    ApirunUtility.getShortOptionNameForHelp(
                    ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.PATH)) + " is required."),

        /**
         * Delete trash folders based on FileSystemEntry's XY:TRASH_DATE property's value
         **/
        OP_DELETE_TRASH("deleteTrash", "this action will delete filesystem entries inside the trash folders that have been there longer than the given " +
                        "deleted files lifetime parameter." +
                        "If search starting directory " +
                        ApirunUtility.getShortOptionNameForHelp(
                    ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.PATH)) +
                        " is not specified, then root directory \"/\" will be used. " +
                        "If virtual server name " + ApirunUtility.getShortOptionNameForHelp(
                    ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.VIRTUAL_SERVER)) + " is not " +
                        "specified, then the default Virtual Server will be used. If deleted files lifetime " +
                        ApirunUtility.getShortOptionNameForHelp("l") + " is not " +
                        "specified, then the default System Parameter value will be used.")

            ; // END ENUM CLAUSES

        // --- Private cons ---

        Operation(String p_actionName, String p_description)
        {
            m_actionName = p_actionName;
            m_description = p_description;
        }

        // --- Public methods ---

        /**
         * Returns string name of the operation
         * @return string name of the operation
         */
        String getActionName()
        {
            return m_actionName;
        }

        /**
         * Returns long description of the operation
         * @return string long description of the operation
         */
        String getDescription()
        {
            return m_description;
        }

        /**
         * Return the operation associated with the action name passed.
         * Can be null if no such operation exists
         * @param p_actionName the action to search operation for.
         * @return operation associated with the action name
         */
        public static Operation getOperationFromName(String p_actionName)
        {
            // This returns null when no action name matches, including when p_actionName is null.
            Operation l_operation = null;
            for (Operation operation : Operation.values())
            {
                if (operation.getActionName().equals(p_actionName))
                {
                    l_operation = operation;
                    break;
                }
            }
            return l_operation;
        }

        // --- Private data ---
        private String m_actionName = null;
        private String m_description = null;
    }

    public static void main(String[] p_args)
    {
        ApirunUtility l_script = new ApirunUtility("trashUtilitiesScript", 0, getUtilityUsage());
        ApirunUtility.ScriptResult l_result = ApirunUtility.ScriptResult.SUCCESS;

        Operation l_operation = null;
        String l_vsname = null;
        String l_path = null;
        String l_changeOperationTyope = null;
        Integer l_depth = null;
        Integer l_deletedFilesLifetime = null;

        try
        {
            addOptions(l_script);

            l_script.parseCommandLine(p_args);

            // areArgsOk is checked again before each stage, because both parsing and verification
            // can mark the arguments as invalid. Once that happens, later stages are skipped and
            // help is printed.
            if (l_script.areArgsOk())
            {
                l_operation = Operation.getOperationFromName(l_script.getActionOptionStringValue());
                l_vsname = l_script.getOptionVirtualServer();
                l_path = l_script.getOptionPath();
                l_changeOperationTyope = l_script.getOptionStringValue(OPTION_CHANGE_TRASH_FOLDER_TYPE);
                l_depth = l_script.getOptionIntValue(OPTION_DEPTH);
                l_deletedFilesLifetime = l_script.getOptionIntValue(OPTION_LIFETIME);
            }

            if (l_script.areArgsOk())
            {
                String l_verifyScriptParametersResult = verifyScriptParameters(l_operation, l_changeOperationTyope, l_depth, l_deletedFilesLifetime, l_path);
                if (StringUtils.isNotBlank(l_verifyScriptParametersResult))
                {
                    l_script.invalidArgumentFound(l_verifyScriptParametersResult);
                }
            }

            if (l_script.areArgsOk())
            {
                TrashUtilitiesScript l_trashUtilitiesScript =
                        new TrashUtilitiesScript(l_operation, l_script, l_vsname, l_changeOperationTyope, l_path, l_depth, l_deletedFilesLifetime);
                l_trashUtilitiesScript.proceed();
            }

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
            // The process always exits here with the script's result code, even after an
            // exception.
            System.exit(l_script.finishScript(l_result));
        }
    }

    /**
     * list all the trash folders in a given folder
     *
     * @param p_startDirName folder to list the trash folders in
     * @param p_depth number of levels deep to search for trash folders
     * @param p_vs Virtual Server containing the specified folder in which trash folders need to be listed
     * @param p_context context to do the operations
     * @throws BridelinException in case of any error
     */
    public void listTrashDirectories(String p_startDirName, int p_depth, final VirtualServer p_vs, final Context p_context) throws BridelinException
    {
        ApirunUtility l_script = getScript();
        l_script.log("Virtual Server: " + p_vs.getName());
        l_script.log("Starting location: " + p_startDirName);
        l_script.log("Depth: " + (p_depth == -1 ? "infinity" : p_depth));

        l_script.log("List of Trash Directories:");
        // Only the path of each trash folder is printed. Entries the result set returns as null
        // are skipped.
        DaslStatement l_daslStatement = new DaslStatement(getDaslQueryToFindTrashcans(p_vs.getName(), p_startDirName, p_depth),
                                                          p_context, false);
        DaslResultSet l_daslResult = l_daslStatement.executeDaslQuery(false);
        if (l_daslResult != null)
        {
            while (l_daslResult.nextEntry())
            {
                FileSystemEntry l_entry = l_daslResult.getCurrentEntry();
                if (l_entry != null)
                    l_script.log(l_entry.getName());
            }
        }
    }

    /**
     * Mark all the files and folders inside trash folders
     * by setting XY:TRASH_DATE property on a file or folder to the current time.
     * These files or folders will be deleted by the background thread.
     *
     * @param p_startDirName start directory to find trash folders in
     * @param p_depth depth to find trash folders in
     * @param p_vs Virtual Server containing the specified folder
     * @param p_context context to do the operations
     * @throws BridelinException in case of any error
     */
    public void markEntriesForDeletionForAllTrashFolders(String p_startDirName, int p_depth, final VirtualServer p_vs,
                                                         final Context p_context) throws BridelinException
    {
        Timestamp l_time = ServletUtil.getGMT();

        DaslStatement l_daslStatement = new DaslStatement(getDaslQueryToFindTrashcans(p_vs.getName(), p_startDirName, p_depth),
                                                          p_context, false);
        DaslResultSet l_daslResult = l_daslStatement.executeDaslQuery(false);
        if (l_daslResult != null)
        {
            // The trash paths are collected first so the result set is fully read before any
            // lookups or commits happen for individual trash folders.
            ArrayList<String> l_trashNamesList = new ArrayList<String>();
            while (l_daslResult.nextEntry())
            {
                l_trashNamesList.add(l_daslResult.getCurrentEntry().getName());
            }

            // for every trash found, find their overwritten files folder name property: XY:OVERWRITTEN_FILES_DIRNAME
            //
            for (String l_trashName : l_trashNamesList)
            {
                FileSystemEntry l_entry = FileSystem.findEntry(p_vs, l_trashName, false, p_context);

                if (l_entry instanceof FileSystemDirectory)
                {
                    getScript().log(LogTarget.FILE_AND_SYSTEM_OUT, "Processing trash directory " + l_entry.getName());

                    // Every entry gets the same timestamp, taken once at the start, so the whole
                    // run shares one trash date.
                    long l_count = markEntriesForDeletion((FileSystemDirectory)l_entry, l_time, DASL_QUERY_LIMIT, p_context);

                    // inside trash process overwrittenfiles folder
                    long l_countInOverwrittenDir = 0;
                    // The trash folder is looked up again because markEntriesForDeletion committed
                    // the context one or more times.
                    l_entry = FileSystem.findEntry(p_vs, l_trashName, false, p_context);
                    String l_overwrittenDirName = getOverwrittenFilesDirectoryName((FileSystemDirectory)l_entry, p_context);
                    // When the trash has no overwritten-files name, the path ends in "null".
                    // isDirWithName then rejects the entry because the name is null, so nothing
                    // more is marked and the count stays 0.
                    FileSystemEntry l_overwrittenFilesDir = FileSystem.findEntry(p_vs, l_trashName + "/" + l_overwrittenDirName, false, p_context);
                    if (isDirWithName(l_overwrittenFilesDir, l_overwrittenDirName))
                    {
                        l_countInOverwrittenDir = markEntriesForDeletion((FileSystemDirectory)l_overwrittenFilesDir, l_time, DASL_QUERY_LIMIT, p_context);
                    }

                    getScript().log(LogTarget.FILE_AND_SYSTEM_OUT, "Processed " + l_countInOverwrittenDir + " file(s) in '" + l_overwrittenDirName +
                                    "' folder in trash: " + l_trashName);
                    getScript().log(LogTarget.FILE_AND_SYSTEM_OUT, "Processed " + (l_count + l_countInOverwrittenDir) + " file(s) in trash: " +
                                    l_trashName);
                }
            }
        }
    }

    /**
     * This method will make a folder a trash folder, or a trash folder a regular one,
     * by setting or clearing its "trash" content type.
     *
     * @param p_entry file system directory to make it a trash folder
     * @param p_operation operation to be performed. Can be "set" or "unset"
     * @throws BridelinException in case of an exception
     */
    public void changeTrashType(FileSystemEntry p_entry, String p_operation) throws BridelinException
    {
        // A missing entry is an exception. A non-directory or a wrong current type is reported as
        // an argument error instead, and the entry is left unchanged.
        if (p_entry == null)
        {
            throw new InternalException("Operation cannot succeed because trash directory was not found");
        }
        if (!(p_entry instanceof FileSystemDirectory))
        {
            getScript().invalidArgumentFound("Operation cannot succeed because " + p_entry.getName() + " is not a directory");
            return;
        }

        String l_contentType = p_entry.getFileContentType();

        // set
        if (SET.equals(p_operation))
        {
            // "set" is refused for a folder that already has any non-empty content type, so an
            // existing type is never overwritten.
            if ((l_contentType != null) && (!"".equals(l_contentType)))
            {
                getScript().invalidArgumentFound("Operation cannot succeed because " + p_entry.getName() + " already has a content type set");
                return;
            }

            p_entry.setFileContentType("trash");
        }
        //unset
        else if (UNSET.equals(p_operation))
        {
            // "unset" is refused unless the content type is exactly "trash". Clearing it writes an
            // empty string.
            if (!"trash".equals(l_contentType))
            {
                getScript().invalidArgumentFound("Operation cannot succeed because " + p_entry.getName() + " is not a trash directory");
                return;
            }
            p_entry.setFileContentType("");
        }
        else
        {
            getScript().invalidArgumentFound("Unsupported operation when changing trash type. Only " + SET + " and " + UNSET + " are supported.");
        }
    }

    /**
     * Garbage collects the trash folders. Basically this will delete files in trash folders
     * whose XY:TRASH_DATE is older than current timestamp minus deleted Files Lifetime.
     *
     * @param p_entryName name of the entry
     * @param p_deletedFilesLifetime Specifying deleted files lifetime. Files older than this lifetime get deleted
     * @param p_vs Virtual server containing the specified file system entry
     * @param p_context context to do the operations
     * @throws BridelinException in case of an exception
     */
    public void pruneTrash(String p_entryName, int p_deletedFilesLifetime, final VirtualServer p_vs, final Context p_context)
    throws BridelinException
    {
        Context l_lockingContext = null;
        List<String> l_entries = new ArrayList<String>();

        try
        {
            FileSystemEntry l_entry = FileSystem.getEntry(p_vs, p_entryName, false, p_context);

            // The root itself is not pruned as one entry. It is expanded into the top-level
            // directories so that each one can be grouped under its own document store.
            if (l_entry instanceof RootDirectory)
            {
                l_entries.addAll(Arrays.asList(TopLevelDirectory.getTopLevelDirectories(p_vs, p_context)));
            }
            else
            {
                l_entries.add(p_entryName);
            }

            CleanlyStoppableThread l_mockThread = new CleanlyStoppableThread()
            {
                @Override
                public boolean isRunning()
                {
                    return true;
                }

                @Override
                public boolean isWorking()
                {
                    return true;
                }

                @Override
                public boolean hasFinished()
                {
                    return false;
                }

                @Override
                public void stopRunning()
                {
                }

                @Override
                public synchronized void notifyOfWorkPending()
                {
                }
            };

            //find corresponding document stores
            SortedMap<String, List<String>> l_docstoreDirectories = new TreeMap<String, List<String>>();
            for (String l_entryName : l_entries)
            {
                if (StringUtils.isNotBlank(l_entryName))
                {
                    FileSystemEntry l_fsEntry = FileSystem.getEntry(p_vs, l_entryName, false, p_context);
                    if (l_fsEntry != null)
                    {
                        // The cast assumes every entry found here is a DirectoryEntry, since only
                        // directories carry a document store name. Entries whose store name is
                        // null are skipped.
                        DirectoryEntry l_dirEntry = (DirectoryEntry)l_fsEntry;
                        String l_store = l_dirEntry.getDocstoreName();
                        if (l_store != null)
                        {
                            List<String> l_docstoreEntries = null;
                            l_docstoreEntries = l_docstoreDirectories.get(l_store);
                            if (l_docstoreEntries == null)
                            {
                                l_docstoreEntries = new ArrayList<String>();
                                l_docstoreDirectories.put(l_store, l_docstoreEntries);
                            }

                            l_docstoreEntries.add(l_entryName);
                        }
                    }
                }
            }

            //garbage collect trash on documents stores, one by one
            for (String l_storeName : l_docstoreDirectories.keySet())
            {
                DocumentStore l_store = DocumentStore.findDocumentStore(l_storeName, p_context);
                if (l_store != null)
                {
                    List<String> l_docstoreEntries = l_docstoreDirectories.get(l_storeName);
                    if (l_docstoreEntries != null && l_docstoreEntries.size() > 0)
                    {
                        //get a lock on the document store to prevent running 2 instances of background thread
                        getScript().logToConsole("Trying to acquire a lock for document store '" +
                                                 l_store.getDisplayName() + "', this might take a while as " +
                                                 "another instance of trash pruning script" +
                                                 " could be already running and has acquired the lock before.");
                        // This exclusive lock on the store, keyed by "T_TRASH_PRUNER", keeps two
                        // pruners from working the same store at once. The call may wait until
                        // another holder releases it.
                        l_lockingContext = ThreadManager.getInstance().getExclusiveLock("T_TRASH_PRUNER", l_store.getName(), null);
                        getScript().logToConsole("Lock successfully acquired.");

                        if (l_lockingContext != null)
                        {
                            for (String l_entryName : l_docstoreEntries)
                            {
                                //perform basically what Trash pruner thread is doing:
                                TrashPruningTimerTask.runTrashPruning(l_entryName, p_deletedFilesLifetime, p_vs, l_mockThread);
                            }

                            // Rolling back the locking context releases the lock. The field is
                            // cleared so the finally block does not release it a second time.
                            l_lockingContext.rollbackContext(); //clean context
                            l_lockingContext = null;

                            getScript().logToConsole("Docstore '" + l_store.getDisplayName() + "' successfully unlocked.");
                        }
                        else
                        {
                            getScript().log(LogTarget.FILE_AND_SYSTEM_OUT, "Error getting a lock, another instance of trash pruner is already running or an error occured.");
                        }
                    }//end if has entries
                }//end if has store
            }
        }
        finally
        {
            // This releases a lock that is still held when an exception leaves the store loop
            // partway through.
            if (l_lockingContext != null) l_lockingContext.rollbackContext();
        }
    }

    /**
     * Verifies the script parameters
     * @param p_operation chosen operation
     * @param p_changeOperationType changeTrashFolderType operation
     * @param p_depth search depth
     * @param p_deletedFilesLifetime files lifetime
     * @param p_path path operation argument
     * @return error message if error detected. null otherwise
     */
    private static String verifyScriptParameters(Operation p_operation, String p_changeOperationType, Integer p_depth,
                                                 Integer p_deletedFilesLifetime, String p_path)
    {

        // Each action rejects the options that belong to the other actions. The shared value
        // checks that follow run only after the action has passed its own check.
        switch (p_operation)
        {
            case OP_LIST_TRASH_DIRECTORIES:
            {
                if (StringUtils.isNotBlank(p_changeOperationType) || p_deletedFilesLifetime != null)
                {
                    return "\"" + Operation.OP_LIST_TRASH_DIRECTORIES.getActionName() + "\""
                           + "  does not support options " +
                           OPTION_CHANGE_TRASH_FOLDER_TYPE + " or " + OPTION_LIFETIME;
                }
                break;
            }
            case OP_MARK_ALL_TRASH_FOR_DELETION:
            {
                if (StringUtils.isNotBlank(p_changeOperationType) || p_deletedFilesLifetime != null)
                {
                    return "\"" + Operation.OP_MARK_ALL_TRASH_FOR_DELETION.getActionName() + "\""
                           + " does not support options " +
                           ApirunUtility.getShortOptionNameForHelp(OPTION_CHANGE_TRASH_FOLDER_TYPE) + " or " +
                           ApirunUtility.getShortOptionNameForHelp(OPTION_LIFETIME);
                }
                break;
            }
            case OP_CHANGE_TRASH_FOLDER_TYPE:
            {
                if (p_deletedFilesLifetime != null || p_depth != null)
                {
                    return "\"" + Operation.OP_CHANGE_TRASH_FOLDER_TYPE.getActionName() + "\""
                           + " does not support options " +
                           ApirunUtility.getShortOptionNameForHelp(OPTION_LIFETIME)
                           + ", " +
                           ApirunUtility.getShortOptionNameForHelp(OPTION_DEPTH);
                }
                if (StringUtils.isBlank(p_changeOperationType))
                {
                    return "\"" + Operation.OP_CHANGE_TRASH_FOLDER_TYPE.getActionName() + "\""
                           + " action requires " +
                           ApirunUtility.getShortOptionNameForHelp(OPTION_CHANGE_TRASH_FOLDER_TYPE) + " option.";
                }
                if (StringUtils.isBlank(p_path))
                {
                    return "\"" + Operation.OP_CHANGE_TRASH_FOLDER_TYPE.getActionName() + "\""
                           + " action requires " +
                           ApirunUtility.getShortOptionNameForHelp(ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.PATH)) + " option.";
                }
                break;
            }
            case OP_DELETE_TRASH:
            {
                if (StringUtils.isNotBlank(p_changeOperationType) || p_depth != null)
                {
                    return "\"" + Operation.OP_DELETE_TRASH.getActionName() + "\"" + " does not support options " +
                           ApirunUtility.getShortOptionNameForHelp(OPTION_CHANGE_TRASH_FOLDER_TYPE) +
                           ", " + ApirunUtility.getShortOptionNameForHelp(OPTION_DEPTH);
                }
                break;
            }
            default:
                // 1st assert: Unrecognized Operation
                return "Unrecognized Operation: " + "\"" + p_operation + "\"";

        }
        // If depth is specified then verify the value is 0,-1 or 1
        if (p_depth != null && p_depth != 0 && p_depth != 1 && p_depth != -1)
        {
            return "Depth can only be specified as 0, 1 or -1. If depth is not specified or specified as -1, then it is considered infinity.";
        }
        if (StringUtils.isNotBlank(p_changeOperationType) && !UNSET.equals(p_changeOperationType) && !SET.equals(p_changeOperationType))
        {
            return "Option " + ApirunUtility.getShortOptionNameForHelp(OPTION_CHANGE_TRASH_FOLDER_TYPE) +
                   " supports only the values (" + SET + ", " + UNSET + ").";
        }
        // Zero is allowed, which means every marked entry counts as older than the lifetime.
        // Negative values are rejected.
        if (p_deletedFilesLifetime != null && p_deletedFilesLifetime <= -1)
        {
            return "Option " + ApirunUtility.getShortOptionNameForHelp(OPTION_LIFETIME) +
                   " (deleted files lifetime) can't be less than 0";
        }
        return null;
    }

    // Registers the script's command line options
    private static void addOptions(ApirunUtility p_script) throws BridelinException
    {
        // Add the list of action options
        LinkedHashMap<String, String> l_actions = new LinkedHashMap<String, String>(Operation.values().length);
        for (Operation l_operation : Operation.values())
        {
            l_actions.put(l_operation.getActionName(), l_operation.getDescription());
        }
        p_script.addActionOption(l_actions);

        p_script.addCommonOption(ApirunUtility.CommonOptions.PATH, ApirunUtility.Optionality.OPTIONAL,
                                 "Full Path option has different meanings according to used action." +
                                 " For more details see the action description.");
        p_script.addIntegerOption(OPTION_DEPTH, "depth", ApirunUtility.Optionality.OPTIONAL,
                                  "depth of the tree for searching trash directories. Use this option only with " +
                                  Operation.OP_MARK_ALL_TRASH_FOR_DELETION.getActionName() + " and " +
                                  Operation.OP_LIST_TRASH_DIRECTORIES.getActionName(), "integer_value (0|1|-1)");
        p_script.addIntegerOption(OPTION_LIFETIME, "lifetime", ApirunUtility.Optionality.OPTIONAL,
                                  "deleted files lifetime (in days). Use it only with action " + Operation.OP_DELETE_TRASH.getActionName(), "integer_value");

        p_script.addCommonOption(ApirunUtility.CommonOptions.OUTPUT_FILE, ApirunUtility.Optionality.OPTIONAL,
                                 ApirunUtility.getCommmonOptionDescription(ApirunUtility.CommonOptions.OUTPUT_FILE) +
                                 " Use it only with action " + Operation.OP_LIST_TRASH_DIRECTORIES.getActionName() +
                                 " In case of action " + Operation.OP_LIST_TRASH_DIRECTORIES.getActionName());

        p_script.addStringOption(OPTION_CHANGE_TRASH_FOLDER_TYPE, ApirunUtility.Optionality.OPTIONAL, "says if you want to set or unset given folder as a trash." +
                                 " Use this option only with action " + Operation.OP_CHANGE_TRASH_FOLDER_TYPE.getActionName() + ".", "string (" + SET + "|" + UNSET + ")");
        p_script.addCommonOption(ApirunUtility.CommonOptions.VIRTUAL_SERVER, ApirunUtility.Optionality.OPTIONAL,
                                 " If not specified then the default virtual server is used.");

        p_script.addBridelinLogFileOption(ApirunUtility.Optionality.OPTIONAL);
    }

    private static String getUtilityUsage()
    {
        return "Trash related utility script.";
    }

    public TrashUtilitiesScript(Operation p_operation, ApirunUtility p_script, String p_vsName, String p_changeTrashFolderType, String p_path, Integer p_depth, Integer p_liveTime)
    throws InternalException
    {
        if (p_script == null)
        {
            throw new InternalException("ScriptUtility can not be null.");
        }
        m_script = p_script;
        // Parameters are checked again here because this constructor is public and can be called
        // without going through main.
        String l_verifyScriptParametersResult = verifyScriptParameters(p_operation, p_changeTrashFolderType, p_depth, p_liveTime, p_path);
        if (StringUtils.isNotBlank(l_verifyScriptParametersResult))
        {
            throw new InternalException(l_verifyScriptParametersResult);
        }
        m_operation = p_operation;
        m_depth = p_depth;
        m_liveTime = p_liveTime;
        m_changeTrashOperationType = p_changeTrashFolderType;
        m_path = p_path;
        m_vsName = p_vsName;
    }

    public void proceed() throws BridelinException
    {
        // The server must be running before any virtual server or file system lookup is made.
        getScript().runServer();
        Context l_context = null;
        String l_vsName = getVirtualServerName();
        VirtualServer l_vserver = null;
        if (StringUtils.isNotBlank(l_vsName))
        {
            l_vserver = VirtualServer.find(l_vsName);
            if (l_vserver == null)
            {
                
                getScript().invalidArgumentFound("Virtual Server does not exist: " + l_vsName);
                return;
            }
        }
        else
        {
            l_vserver = VirtualServer.getDefaultVirtualServer();
        }
        String l_path = getPath();
        // A blank path means the search or prune starts from the root "/".
        if (StringUtils.isBlank(l_path))
        {
            l_path = "/";
        }
        try
        {
            // Get an admin context with privilege
            l_context = AdminUtil.getContextForAdmin("127.0.0.1");
            // The path must name an existing entry for every action. Otherwise an argument error
            // is recorded and nothing is changed.
            if (FileSystem.findEntry(l_vserver, l_path, false, l_context) == null)
            {
                getScript().invalidArgumentFound("Did not specify a valid directory name in -" +
                                                 ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.PATH) + " option. Directory name specified was: " + l_path);
                return;
            }
            switch (getOperation())
            {
                case OP_LIST_TRASH_DIRECTORIES:
                    // search for trash folders based on start depth
                    int l_depth;
                    if (getDepth() != null)
                    {
                        l_depth = getDepth();
                    }
                    else
                    {
                        l_depth = -1;
                    }

                    listTrashDirectories(l_path, l_depth, l_vserver, l_context);
                    break;
                case OP_MARK_ALL_TRASH_FOR_DELETION:
                    // search for trash folders based on start depth
                    if (getDepth() != null)
                    {
                        l_depth = getDepth();
                    }
                    else
                    {
                        l_depth = -1;
                    }

                    markEntriesForDeletionForAllTrashFolders(l_path, l_depth, l_vserver, l_context);
                    break;
                case OP_CHANGE_TRASH_FOLDER_TYPE:
                    FileSystemEntry l_trashEntry = FileSystem.findEntry(l_vserver, l_path, true, l_context);
                    changeTrashType(l_trashEntry, getChangeTrashOperationType());
                    // The type change is committed only when changeTrashType recorded no argument
                    // error. Otherwise the rollback in the finally block discards it.
                    if (getScript().areArgsOk())
                    {
                        l_context.commitContext();
                    }
                    break;
                case OP_DELETE_TRASH:
                    int l_deletedFilesLifetime;
                    if (getLifeTime() == null)
                    {
                        // Use the System Parameters value
                        l_deletedFilesLifetime = Parameters.getTrashPruningNumDays();
                    }
                    else
                    {
                        l_deletedFilesLifetime = getLifeTime();
                    }

                    pruneTrash(l_path, l_deletedFilesLifetime, l_vserver, l_context);
                    break;
                default:
            }
        }
        finally
        {
            // Any work not already committed, including the listing and a refused type change, is
            // rolled back here.
            if (l_context != null)
            {
                l_context.rollbackContext();
            }
        }
    }

    private long markEntriesForDeletion(FileSystemDirectory p_dir, final Timestamp p_time, final int p_limit, Context p_context) throws BridelinException
    {
        long l_count = 0;

        if (p_dir != null)
        {
            boolean l_insideTrash = TrashUtil.isTrash(p_dir);
            final PropertyDefinition l_datePropDef = TrashUtil.getTrashDatePropertyDef(p_context);
            String l_overwrittenFilesDirName = getOverwrittenFilesDirectoryName(p_dir, p_context); // do not process XY_OVERRWRITTEN_FILES folder
            String l_dirName = p_dir.getName();
            String l_virtualServerName = p_dir.getVirtualServer().getName();
            boolean l_somethingFound = true;

            // Each pass asks for at most p_limit direct children that still lack XY_TRASH_DATE and
            // commits after marking them, so the next query no longer returns them. With a limit
            // of 100 and 250 unmarked children, passes return 100, 100 and 50 entries, and a final
            // pass returning nothing ends the loop.
            while (l_somethingFound) // while there are some results keep trying
            {
                // The flag is set only by an entry that is looked up again and found. An
                // overwritten-files folder that is skipped, or a lookup that returns null, does
                // not by itself start another pass.
                l_somethingFound = false;

                DaslStatement l_daslStatement = new DaslStatement(getDaslQueryToFindEntriesWithoutDelProperty(l_virtualServerName, l_dirName, 1, p_limit),
                                                                  p_context, false);
                DaslResultSet l_daslResult = l_daslStatement.executeDaslQuery(true);

                if (l_daslResult != null)
                {
                    String l_lastProcessedEntryName = "-";
                    while (l_daslResult.nextEntry())
                    {
                        FileSystemEntry l_entry = l_daslResult.getCurrentEntry();
                        // Inside a trash folder, the overwritten-files folder is left unmarked
                        // here. Its contents are marked by a separate call in
                        // markEntriesForDeletionForAllTrashFolders.
                        if ((l_insideTrash && (isDirWithName(l_entry, l_overwrittenFilesDirName)))) // do not process overwrtittenfiles folder inside trash
                        {
                            continue;
                        }
                        else
                        {
                            // The result-set entry is looked up again by name under p_context
                            // before its property is changed. An entry that cannot be found this
                            // way is skipped without being counted.
                            l_entry = FileSystem.findEntry(l_entry.getVirtualServer(), l_entry.getName(), true, p_context);
                            if (l_entry != null)
                            {
                                l_somethingFound = true;
                                // Only entries that actually received a new property are counted.
                                // The count therefore excludes entries that already carried the
                                // trash date.
                                boolean l_added = addTimestampProperty(l_entry, l_datePropDef, p_time, p_context);
                                if (l_added)
                                {
                                    l_lastProcessedEntryName = l_entry.getName();
                                    l_count++;
                                }
                            }
                        }
                    }

                    if (l_somethingFound)
                    {
                        getScript().log(LogTarget.FILE_AND_SYSTEM_OUT, "Processed " + l_count + " file(s) in: " + l_dirName +
                                        ". Last file processed was: " + l_lastProcessedEntryName);
                        // The commit comes after each batch, not once at the end. This keeps the
                        // next query from seeing the same entries and keeps the marks already made
                        // if a later batch fails.
                        p_context.commitContext();                     
                    }
                }
            }
        }
        return l_count;
    }

    /**
     * This is true only for a directory whose last path segment equals p_dirName. A null name
     * never matches.
     */
    private boolean isDirWithName(FileSystemEntry p_entry, String p_dirName)
    {
        return (((p_dirName != null)) &&
                (p_entry instanceof FileSystemDirectory) &&
                (p_dirName.equals(FileSystemUtil.getBaseName(p_entry.getName()))));
    }

    /**
     * This returns false, and leaves the entry unchanged, when the trash date property is already
     * present, so an existing date is never moved forward.
     */
    private boolean addTimestampProperty(FileSystemEntry p_entry, final PropertyDefinition p_datePropDef, final Timestamp p_time, Context p_context) throws BridelinException
    {
        TimestampProperty l_prop = (TimestampProperty)p_entry.getProperty(p_datePropDef, false, p_context);

        if (l_prop == null)
        {
            p_entry.addTimestampProperty(p_datePropDef, p_time, false, p_context);
            return true;
        }
        return false;
    }

    /**
     * This returns null when the property is absent, null or empty, and callers treat null as
     * meaning there is no overwritten-files folder.
     */
    private String getOverwrittenFilesDirectoryName(FileSystemDirectory p_trash, Context p_context) throws BridelinException
    {
        String l_overwritedirname = null;
        PropertyDefinition l_propDef = TrashUtil.getTrashOverwrittenFilesDirnamePropertyDef(p_context);
        StringProperty l_prop = (StringProperty)p_trash.getProperty(l_propDef, false, p_context);
        if (l_prop != null)
        {
            String l_value = l_prop.getValue();
            if (l_value != null && !"".equals(l_value))
            {
                l_overwritedirname = l_value;
            }
        }
        return l_overwritedirname;
    }

    /**
     * Matches entries whose content type is "trash" under the start path. A depth of -1 becomes
     * the DASL depth "infinity".
     */
    private String getDaslQueryToFindTrashcans(String p_vsName, String p_startDirName, int depth)
    {
        return "<?xml version=\"1.0\"?>\n" +
               "  <D:searchrequest xmlns:D=\"DAV:\" xmlns:X=\"http://www.bridelin.com/namespaces/StorageServer\" >\n" +
               "  <D:basicsearch>\n" +
               "  <D:select>\n" +
               "    <D:prop><D:getcontentlength/></D:prop>\n" +
               "  </D:select>\n" +
               "  <D:from>\n" +
               "    <D:scope>\n" +
               "      <D:href></D:href>\n" +
               "      <D:depth>" + (depth == -1 ? "infinity" : depth) + "</D:depth>\n" +
               "    </D:scope>\n" +
               "  </D:from>\n" +
               "  <D:where>\n" +
               "    <D:eq>\n" +
               " <D:prop><X:xgetcontenttype/></D:prop>" + "<D:literal>" + "trash" + "</D:literal>\n" +
               "    </D:eq>\n" +
               "  </D:where>\n" +
               "  </D:basicsearch>\n" +
               "<X:vserver>" + ServletUtil.makeHtmlSafe(p_vsName) + "</X:vserver>\n" +
               "<X:localpath>" + ServletUtil.makeHtmlSafe(p_startDirName) + "</X:localpath>\n" +
               "  </D:searchrequest>";
    }

    /**
     * Matches entries under the start path that do not have XY_TRASH_DATE defined, returning no
     * more than p_limit results per query.
     */
    private String getDaslQueryToFindEntriesWithoutDelProperty(String p_vsName, String p_startDirName, int depth, int p_limit)
    {
        return "<?xml version=\"1.0\"?>\n" +
               "  <D:searchrequest xmlns:D=\"DAV:\" xmlns:X=\"http://www.bridelin.com/namespaces/StorageServer\" >\n" +
               "  <D:basicsearch>\n" +
               "  <D:select>\n" +
               "    <D:prop><D:getcontentlength/></D:prop>\n" +
               "  </D:select>\n" +
               "  <D:from>\n" +
               "    <D:scope>\n" +
               "      <D:href></D:href>\n" +
               "      <D:depth>" + (depth == -1 ? "infinity" : depth) + "</D:depth>\n" +
               "    </D:scope>\n" +
               "  </D:from>\n" +
               "  <D:where>\n" +
               "    <D:not>\n" +
               "      <D:is-defined>\n" +
               "        <D:prop>" +
               "          <X:" + "XY_TRASH_DATE" + "/>" +
               "        </D:prop>" +
               "      </D:is-defined>\n" +
               "    </D:not>\n" +
               "  </D:where>\n" +
               "  <D:limit>\n" +
               "    <D:nresults>" + p_limit + "</D:nresults>\n" +
               "  </D:limit>\n" +
               "  </D:basicsearch>\n" +
               "<X:vserver>" + ServletUtil.makeHtmlSafe(p_vsName) + "</X:vserver>\n" +
               "<X:localpath>" + ServletUtil.makeHtmlSafe(p_startDirName) + "</X:localpath>\n" +
               "  </D:searchrequest>";
    }

    // Getters
    private Operation getOperation()
    {
        return m_operation;
    }

    private ApirunUtility getScript()
    {
        return m_script;
    }

    private String getVirtualServerName()
    {
        return m_vsName;
    }

    private Integer getDepth()
    {
        return m_depth;
    }

    private Integer getLifeTime()
    {
        return m_liveTime;
    }

    private String getChangeTrashOperationType()
    {
        return m_changeTrashOperationType;
    }

    private String getPath()
    {
        return m_path;
    }

    // data
    private Operation m_operation = null;
    private ApirunUtility m_script;

    /**
     * This is the batch size for each unmarked-entry query, and also the number of entries marked
     * per commit.
     */
    private static final int DASL_QUERY_LIMIT = 100;

    // Script options
    // Keep in it's own section as a reference for unique options
    private static final String OPTION_LIFETIME = "l";
    private static final String OPTION_DEPTH = "d";
    private static final String OPTION_CHANGE_TRASH_FOLDER_TYPE = "m";
    private String m_vsName = null;
    private Integer m_depth = null;
    private Integer m_liveTime = null;
    private String m_changeTrashOperationType = null;
    private String m_path = null;

    public static final String SET = "set";
    public static final String UNSET = "unset";


	static{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/trash/TrashUtilitiesScript.java#35 $");
	}
}
