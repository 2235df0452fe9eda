/*
 * Runs as a command-line utility that either scans document store tables for file system entries
 * whose stored path or name fails the server's name checks, or renames one entry, picked by ID,
 * under a new name. main registers the options, parses the command line and checks which options
 * suit the chosen action. It then builds an instance holding the operation, the parsed options and
 * a start time, and calls proceed. proceed starts the server through the utility and then runs
 * either processFind, which checks one or all document stores through findInvalidFileNames, or
 * processRename, which moves the entry to a new name under its current parent. Each method that
 * uses the database gets its own admin Context and rolls it back in finally, and the process ends
 * through System.exit with the code from finishScript.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.api.ApirunUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Script for finding or replacing invalid names or paths.
 */
public class InvalidFileNameScript
{
    /**
     * Actions the script accepts; the first constructor argument is the command-line value that
     * getOperationFromName matches, and the second is the help text that addOptions registers.
     */
    public static enum Operation
    {
        OP_FIND("find", "displays a list of files or folders containing invalid characters in the name (e.g. /, \\, :, *, ?, \", <, >, |,  control characters etc.)."),
        OP_RENAME("rename", "renames a file or folder containing invalid characters in the name to a new name.");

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

        /**
         * Walks the constants in declaration order and compares action names with equals, so the
         * match is case-sensitive: "Find" finds nothing, and unknown input yields null.
         */
        public static Operation getOperationFromName(String p_actionName)
        {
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

    public static void main(String[] p_args)
    {
        ApirunUtility l_script = new ApirunUtility("invalidFileNameScript", 0, getUtilityUsage());
        // The exit code starts as ARGUMENT_ERROR and changes only on full success or on an
        // exception, so every path that ends with bad arguments keeps it.
        ApirunUtility.ScriptResult l_exitCode = ApirunUtility.ScriptResult.ARGUMENT_ERROR;

        try
        {
            // Options are added before parseCommandLine, so the action, document store, output
            // file, entry ID, entry name and log file options are declared when the arguments are
            // read.
            InvalidFileNameScript.addOptions(l_script);
            l_script.parseCommandLine(p_args);

            Operation l_operation = null;

            if (l_script.areArgsOk())
            {
                l_operation = Operation.getOperationFromName(l_script.getActionOptionStringValue());
            }

            if (l_script.areArgsOk())
            {
                // Rules per action: find rejects an entry ID and an entry name; rename needs both,
                // needs the new name to pass validateName, and rejects a document store. Each
                // else-if chain reports only the first problem it meets.
                switch(l_operation)
                {
                    case OP_FIND:
                    {
                        if (l_script.getOptionEntryId() != null)
                        {
                            l_script.invalidArgumentFound("Option \"" + ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.ENTRY_ID) + "\" which is invalid for action \"" + Operation.OP_FIND.getActionName() + "\" was specified.");
                        }
                        else if (l_script.getOptionStringValue(ENTRY_NAME) != null)
                        {
                            l_script.invalidArgumentFound("Option \"" + ENTRY_NAME + "\" which is invalid for action \"" + Operation.OP_FIND.getActionName() + "\" was specified.");
                        }
                    }
                    break;
                    case OP_RENAME:
                    {
                        if (l_script.getOptionEntryId() == null)
                        {
                            l_script.invalidArgumentFound("Option \"" + ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.ENTRY_ID) + "\" which is required for action \"" + Operation.OP_RENAME.getActionName() + "\" was not specified.");
                        }
                        else if (l_script.getOptionStringValue(ENTRY_NAME) == null)
                        {
                            l_script.invalidArgumentFound("Option \"" + ENTRY_NAME + "\" which is required for action \"" + Operation.OP_RENAME.getActionName() + "\" was not specified.");
                        }
                        else if (!validateName(l_script.getOptionStringValue(ENTRY_NAME)))
                        {
                            l_script.invalidArgumentFound("The new entry name is not valid.");
                        }
                        else if (l_script.getOptionDocumentStore() != null)
                        {
                            l_script.invalidArgumentFound("Option \"" + ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.DOCUMENT_STORE) + "\" which is invalid for action \"" + Operation.OP_RENAME.getActionName() + "\" was specified.");
                        }
                    }
                    break;
                    default:
                        l_script.invalidArgumentFound("Unrecognized Operation: \"" + l_operation + "\"");
                        break;
                }
            }

            if (l_script.areArgsOk())
            {
                // For example, action rename with an entry ID and the name "report.txt" passes
                // every check above, so the instance gets a null document store and proceed
                // renames that entry.
                InvalidFileNameScript l_invalidFileNameScript = new InvalidFileNameScript(l_operation, l_script,l_script.getOptionDocumentStore(), l_script.getOptionEntryId(), l_script.getOptionStringValue(ENTRY_NAME));
                l_invalidFileNameScript.proceed();
            }

            // areArgsOk is checked again after proceed, so a bad result from any earlier stage
            // prints help and the error instead of setting SUCCESS.
            if (!l_script.areArgsOk())
            {
                l_script.printHelpAndError();
            }
            else
            {
                l_exitCode = ApirunUtility.ScriptResult.SUCCESS;
            }
            return;
        }
        catch (Exception l_e)
        {
            l_script.log(l_e);
            l_exitCode = ApirunUtility.ScriptResult.EXCEPTION;
            return;
        }
        finally
        {
            // finally runs after the returns in both try and catch, so every path ends the process
            // with finishScript's result for the code set above.
            System.exit(l_script.finishScript(l_exitCode));

        }
    }


    public void proceed() throws BridelinException
    {

        // For rename, the two runtime properties are switched off before runServer starts and
        // before the move runs; find leaves them unchanged.
        if (Operation.OP_RENAME == this.getOperation())
        {
            RuntimeProperties.getInstance().setBooleanValue("DirectoryEntry.CanReportInvalidFilenameAlert", false);
            RuntimeProperties.getInstance().setBooleanValue("FileSystemUtil.CheckEntryNameValidity", false);

        }
        getScript().runServer();
        switch (getOperation())
        {
            case OP_FIND:
                 processFind(this.getDocstoreName());
                 break;
            case OP_RENAME:
                 processRename(getEntryId(), getEntryName());
                 break;
            default:
                   break;
        }
    }

    /**
     * Helper method that check if the entry name is compliant with the server validation of valid entry names
     */
    private static boolean validateName(String p_name)
    {
        // Rejects null, empty and whitespace-only names (StringUtils.isBlank), names that
        // FileSystemUtil.isValidEntryName refuses, and any name holding a double or single quote.
        // So "a'b" fails here even if the server check alone would accept it.
        if (StringUtils.isBlank(p_name)
              || !FileSystemUtil.isValidEntryName(p_name)
              || p_name.contains("\"")
              || p_name.contains("'"))
        {
            return false;
        }
        return true;
    }

    /**
     * A null or blank document store option means every store from getAllDocumentStoreNames.
     * Unknown IDs are reported on the console and skipped. The admin context is only read from
     * here, and it is rolled back in finally, also when a store's check throws.
     */
    private void processFind(String p_optionDocumentStore) throws BridelinException
    {
            Context l_context = null;

            try
            {
                l_context = AdminUtil.getContextForAdmin("InvalidFileNameScript:96");
                String l_docStoreIds[];
                if (StringUtils.isNotBlank(p_optionDocumentStore))
                {
                    l_docStoreIds = new String[] {p_optionDocumentStore};
                }
                else
                {
                    l_docStoreIds = DocumentStore.getAllDocumentStoreNames(l_context);
                }

                boolean l_invalidFileNameFound = false;

                for(String l_docStoreId : l_docStoreIds)
                {
                    DocumentStore l_docStore = DocumentStore.findDocumentStore(l_docStoreId, l_context);
                    if (l_docStore == null)
                    {
                        getScript().logToConsole("Document store with ID = \"" + l_docStoreId +"\" does not exist.");
                    }
                    else
                    {
                        getScript().log(ApirunUtility.LogTarget.FILE_AND_SYSTEM_OUT, "Processing document store: \"" + l_docStore.getDisplayName() + "\"" + ", document store ID: \"" + l_docStoreId + "\"");
                        // findInvalidFileNames is the left operand of &&, so it runs for every
                        // existing store whatever the flag holds; the flag can only change from
                        // false to true.
                        if (findInvalidFileNames(l_docStoreId, l_context) && l_invalidFileNameFound == false)
                        {
                            l_invalidFileNameFound = true;
                        }
                    }
                    // Writes a blank line to end each store's section of the log, also for stores
                    // that were not found.
                    getScript().log("");
                }

                // The conclusion text is written only if at least one store reported a counted
                // invalid entry.
                if (l_invalidFileNameFound)
                {
                    getScript().logToConsole("Files/Folders containing invalid characters were found. For more details see the report file.");
                    getScript().log("Conclusion: The above list contains files and folders" +
                                   " that have incorrect names or paths stored in the DB table." +
                                   " The presence of these files can cause serious bugs in the WFS functionality and it is therefore recommended" +
                                   " to resolve these problems as soon as possible. The system cannot repair these problems automatically." +
                                   " You must do it yourself. The easiest way is to rename and/or delete the files manually from the system." +
                                   " In some cases it may help to disable the trash can in the folder where you want to delete the invalid file." +
                                   " If it fails from some reason then you can use option 'replace' of this script to rename the entries." +
                                   " If that option does not resolve the problem contact customer support.");

                }
            }
            finally
            {
                if (l_context != null)
                {
                    l_context.rollbackContext();
                }
            }
    }

    private void processRename( String p_optionEntryId, String p_optionNewEntryName ) throws BridelinException
    {
       // Renaming keeps the entry under its current parent, so only the last path segment changes.
       // Nothing is saved unless moveWithNorm succeeds and commitContext runs; the rollback in
       // finally runs on every path, including after a commit.
       Context l_context = null;

        try
        {
            l_context = AdminUtil.getContextForAdmin("InvalidFileNameScript:237");
            FileSystemEntry l_entry =  FileSystem.findEntryFromEntryID(p_optionEntryId, false, l_context);

            // An unknown ID is logged, not thrown; the return still passes through finally, which
            // rolls back the context.
            if(l_entry == null)
            {
                getScript().log("Entry with ID " + p_optionEntryId + " was not found.");
                return;
            }

            String l_newEntryPath = null;
            String l_originalEntryPath = l_entry.getName();
            // getName is used as a full path here: it is logged as the original path and is the
            // input from which the parent is derived.
            String l_targetParent = FileSystemUtil.getParentFullName(l_entry.getName());

            // Checks the new name against the target parent, so a name that is valid alone but
            // makes the full path too long is refused before any move is tried.
            if (!InternalFileSystemUtil.isValidEntryNameForCreate(l_targetParent, p_optionNewEntryName) )
            {
                getScript().log("The specified new entry name '" + p_optionNewEntryName + "' is not a valid name or the path is too long. Please specify valid entry name.");
            }
            else
            {
                try
                {
                    // Moves with normalisation mode FAIL and returns the new full path, which the
                    // success message uses.
                    l_newEntryPath = l_entry.moveWithNorm(l_targetParent, p_optionNewEntryName, false, FileSystem.UnicodeNorm.FAIL);
                    l_context.commitContext();
                    getScript().log("The entry '" + l_originalEntryPath + "' was successfully renamed to '" + l_newEntryPath + "'.");
                }
                catch (DuplicateEntryException l_ex)
                {
                    getScript().log("The entry '" + l_targetParent + "/" + p_optionNewEntryName + "' already exists. Please choose other entry name.");
                }
                catch (MoveCopyToSubdirectoryException l_ex)
               {
                   getScript().log("Entry with ID " + p_optionEntryId + " already has name '" + p_optionNewEntryName + "'. Please specify a new entry name.");
               }
            }
        }
        finally
        {
            if(l_context!=null)
            {
                l_context.rollbackContext();
            }
        }
    }

    private static void addOptions(ApirunUtility p_script) throws BridelinException
    {
        // LinkedHashMap keeps insertion order, so help lists the actions in enum order, find
        // before rename; the capacity is the number of constants.
        LinkedHashMap<String, String> l_actions = new LinkedHashMap<String, String>(Operation.values().length);
        for (Operation l_operation : Operation.values())
        {
            l_actions.put(l_operation.getActionName(), l_operation.getDescription());
        }

        p_script.addActionOption(l_actions);

        // The descriptions state the limits per action; main enforces them for the document store,
        // entry ID and entry name options.
        p_script.addCommonOption(ApirunUtility.CommonOptions.DOCUMENT_STORE,  ApirunUtility.Optionality.OPTIONAL, "Document store ID to find the invalid file names." +
                " If not set then all document stores are processed. This option can be used only for action \"" +
                Operation.OP_FIND.getActionName() + "\"");

       p_script.addCommonOption(ApirunUtility.CommonOptions.OUTPUT_FILE, ApirunUtility.Optionality.OPTIONAL, ApirunUtility.getCommmonOptionDescription(ApirunUtility.CommonOptions.OUTPUT_FILE) +
                    " This option can be specified only for action \"" + Operation.OP_FIND.getActionName() + "\"");

        p_script.addCommonOption(ApirunUtility.CommonOptions.ENTRY_ID, ApirunUtility.Optionality.OPTIONAL, "The entry ID of the file or folder to rename." +
                         " Entry IDs of entries which have invalid characters in the name can be found by this script by using the \"" + Operation.OP_FIND.getActionName() + "\" option. This option is required for action \"rename\"");

        p_script.addStringOption( ENTRY_NAME, "entryname", ApirunUtility.Optionality.OPTIONAL, "Name of file or folder. The name must be enclosed in quotation marks." +
                                   " This option is required for action \"" + Operation.OP_RENAME.getActionName() + "\"", "entry_name");

        p_script.addBridelinLogFileOption(ApirunUtility.Optionality.OPTIONAL);
    }

    private static String getUtilityUsage()
    {
        return "This utility finds files/folders containing invalid characters in the name.";
    }

    private InvalidFileNameScript(Operation p_operation, ApirunUtility p_script, String p_docstore, String p_entryId, String p_entryName)
            throws InternalException
    {
        // A null utility is refused first, since every logging call and runServer go through
        // m_script.
        if (p_script == null)
        {
            throw new InternalException("ScriptUtility can not be null.");
        }

        // Only the two known operations are stored; anything else throws InternalException, so
        // getOperation never returns another value.
        switch(p_operation)
        {
            case OP_FIND:
            case OP_RENAME:
                m_operation = p_operation;
                break;
            default:
                throw new InternalException("InvalidFileNameScript:196 \"" + p_operation + "\" is not a valid value for action.");
        }

        m_script = p_script;
        // The start time set here is the base for the runtime shown in the progress messages of
        // findInvalidFileNames.
        m_scriptStartTime = System.currentTimeMillis();
        m_docstore = p_docstore;
        m_entryId  = p_entryId;
        m_entryName = p_entryName;
    }

    private boolean findInvalidFileNames(String p_docStoreName, Context p_context) throws BridelinException
    {
        // Uses the caller's context for the full table scan and a second admin context of its own,
        // whose connection serves the entry-ID lookups while the scan's result set is still being
        // read. Returns true only if at least one flagged row had an entry ID.
        Context l_contextEntryId = null;
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        PreparedStatement l_stmtEntryId = null;
        ResultSet l_rsetEntryId = null;

        int l_progressCounter = 0;
        int l_totalCounter = 0;
        int l_numberOfInvalid = 0;

        try
        {

            l_contextEntryId = AdminUtil.getContextForAdmin("InvalidFileNameScript:343");
            // The cast to ContextImpl is needed to reach the per-store database connection; it
            // fails for any other Context class.
            Connection l_conn = ((ContextImpl)p_context).getDBConnection(p_docStoreName);

            // The row count is used only for an info message; a store with no rows logs a total of
            // 0 and then finds nothing.
            String l_sqlClause = "SELECT COUNT(*) FROM XYF_URLS";
            l_stmt = l_conn.prepareStatement(l_sqlClause);
            l_rset = l_stmt.executeQuery();

            if (l_rset.next())
            {
                int l_numberOfAllFSEs = l_rset.getInt(1);
                String l_totalFsesMessage  = "The total number of files/folders to check for document store ID \"" + p_docStoreName + "\" is " + l_numberOfAllFSEs + ".";
                getScript().log(ApirunUtility.LogTarget.FILE_AND_SYSTEM_OUT, l_totalFsesMessage);
            }

            // The count query's result set and statement are closed here, because the same
            // variables are reused for the scan and finally closes only what they hold last.
            if (l_rset != null)
            {
                try {l_rset.close();} catch (SQLException l_exNOP){}
            }
            if (l_stmt != null)
            {
                try {l_stmt.close();} catch (SQLException l_exNOP){}
            }

            // Reads every row with no filter, so all name and path checks happen in Java, row by
            // row.
            l_sqlClause = "SELECT FULL_PATH, FILE_NAME, FILE_ID FROM XYF_URLS";
            l_stmt = l_conn.prepareStatement(l_sqlClause);
            l_rset = l_stmt.executeQuery();

            Connection l_connEntryId = ((ContextImpl) l_contextEntryId).getDBConnection(p_docStoreName);
            String l_sqlClauseEntryId = "SELECT ENTRY_ID FROM XYF_FILES WHERE FILE_ID = ?";

            while(l_rset.next())
            {
                String l_fullPath = l_rset.getString(1);
                String l_fileName = l_rset.getString(2);
                int l_fileId = l_rset.getInt(3);

                boolean l_logThisEntry = false;

                // A row is flagged if its path structure is invalid. The name checks run only when
                // the structure is valid, and they test the stored file name alone and then
                // against the parent derived from the full path.
                if (!InternalFileSystemUtil.isPathStructureValid(l_fullPath, false))
                {
                    l_logThisEntry = true;
                }
                else
                {
                    String l_parentPath = FileSystemUtil.getParentFullName(l_fullPath);
                    if (!FileSystemUtil.isValidEntryName(l_fileName) ||
                          !InternalFileSystemUtil.isValidEntryNameForCreate(l_parentPath, l_fileName))
                    {
                        l_logThisEntry = true;
                    }
                }

                if (l_logThisEntry)
                {
                  // A statement is prepared and closed for each flagged row; the variables are set
                  // to null after closing, so finally does not close them again.
                  l_stmtEntryId = l_connEntryId.prepareStatement(l_sqlClauseEntryId);
                  l_stmtEntryId.setInt(1, l_fileId);
                  l_rsetEntryId = l_stmtEntryId.executeQuery();

                  if (l_rsetEntryId.next())
                  {
                      // Only rows with a matching XYF_FILES row are counted. Rows without one are
                      // logged with their file ID but not counted, so a store whose only problems
                      // are such rows returns false.
                      int l_entryId = l_rsetEntryId.getInt(1);
                      getScript().log("Entry ID: " + DirectoryEntry.getEntryID(l_entryId, p_docStoreName) + " Path: " + l_fullPath);
                      l_numberOfInvalid++;
                  }
                  else
                  {
                      getScript().log("Entry ID not found. File ID: " + l_fileId  + " Path: " + l_fullPath);
                  }

                  if (l_rsetEntryId != null)
                  {
                    l_rsetEntryId.close();
                    l_rsetEntryId = null;
                  }
                  if (l_stmtEntryId != null)
                  {
                    l_stmtEntryId.close();
                    l_stmtEntryId = null;
                  }
                }

                // Get runtime info when X number of files are retrieved from DB
                if (++l_progressCounter == PROGRESS_LIMIT)
                {
                    l_totalCounter += PROGRESS_LIMIT;
                    getScript().logToConsole("Progress info: " + l_totalCounter + " files were checked. Runtime " + InternalAdminUtil.formatDuration("en", System.currentTimeMillis() - m_scriptStartTime));
                    l_progressCounter = 0;
                }
            }

           // The summary goes to both the file and standard output and uses the counted rows only.
           if (l_numberOfInvalid == 0)
            {
                getScript().log(ApirunUtility.LogTarget.FILE_AND_SYSTEM_OUT, "No invalid file/folder name was found in document store: " + p_docStoreName);
            }
            else
            {
                getScript().log(ApirunUtility.LogTarget.FILE_AND_SYSTEM_OUT, l_numberOfInvalid + " invalid file/folder names were found in in document store: " + p_docStoreName);
            }
        }
        catch (SQLException l_se)
        {
            // SQL errors are wrapped with the caller's context; finally still closes the
            // statements and rolls back the second context.
            throw new StorageServerException("InvalidFileNameScript:263", l_se, p_context);
        }
        finally
        {
            if (l_rset != null)
            {
                try {l_rset.close();} catch (SQLException l_exNOP){}
            }
            if (l_stmt != null)
            {
                try {l_stmt.close();} catch (SQLException l_exNOP){}
            }
            if (l_rsetEntryId != null)
            {
                try {l_rsetEntryId.close();l_rsetEntryId = null;} catch (SQLException l_exNOP){}
            }
            if (l_stmtEntryId != null)
            {
                try {l_stmtEntryId.close();l_stmtEntryId = null;} catch (SQLException l_exNOP){}
            }
            // Only this method's own context is rolled back here; the caller's context stays open
            // and is rolled back by processFind.
            if (l_contextEntryId != null)
            {
                l_contextEntryId.rollbackContext();
            }
        }

        return l_numberOfInvalid > 0;
    }

    private Operation getOperation()
    {
        return m_operation;
    }

    private ApirunUtility getScript()
    {
        return m_script;
    }

    private String getDocstoreName()
    {
        return m_docstore;
    }

    private String getEntryId()
    {
        return m_entryId;
    }

    private String getEntryName()
    {
        return m_entryName;
    }

    private Operation m_operation = null;
    /**
     * Short name of the new-name option; its long name is "entryname", and it is the key passed to
     * getOptionStringValue.
     */
    private static final String ENTRY_NAME = "en";
    private ApirunUtility m_script = null;
    /**
     * Number of scanned rows between progress messages on the console.
     */
    private static final int PROGRESS_LIMIT = 10000;
    private long m_scriptStartTime = 0;
    private String m_docstore;
    private String m_entryId;
    private String m_entryName;

    static
    {
        // Registers this class with ClassVersionCache when the class is loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/InvalidFileNameScript.java#10 $");
    }
}
