package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.sql.ChangeContentTypeScriptSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemLimits;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.api.ApirunUtility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This class implements functionality for command
 * <code>com.bridelin.fileSystem.ChangeContentTypeScript &lt;args&gt;</code> .
 * 
 */
public class ChangeContentTypeScript
{

    /**
     * Defines set of operations that can be performed by this utility. It defines user (command line)
     * name for each operation and long description. Use various <code>get...</code> methods to get
     * information about particular operation.
     */
    public enum Operation
    {
        OP_LIST("list", //$NON-NLS-1$
            "outputs the list of files whose content types would be changed as defined by the other options " + "but it does not do any changes."), //$NON-NLS-1$//$NON-NLS-2$

        /**
         * This description reuses the list action's name, so renaming list updates the help text
         * too.
         */
        OP_EXECUTE("execute", "replaces the content type for the files selected by the other options. " + "It is recommended to execute " + OP_LIST.getActionName() + " first to make sure that you do not do any unintended changes."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        /**
         * Creates new Operation .
         * 
         * @param p_actionName
         *            user name for this operation
         * @param p_description
         *            long description for this operation
         */
        Operation(String p_actionName, String p_description)
        {
            m_actionName = p_actionName;
            m_description = p_description;
        }

        /**
         * Retrieves user (command line) name for this action.
         * 
         * @return user name
         */
        String getActionName()
        {
            return m_actionName;
        }

        /**
         * Retrieves long description for this operation.
         * 
         * @return long description
         */
        String getDescription()
        {
            return m_description;
        }

        /**
         * Retrieves Operation based on its user (command line) name. Returns <code>null</code> if such operation was not found.
         * 
         * @param p_actionName
         *            user (command line) name of operation.
         * 
         * @return found Operation or <code>null</code> if such operation was not found
         */
        public static Operation getOperationFromName(String p_actionName)
        {
            // The match is exact and case sensitive. An unknown or null name returns null, and the
            // caller must handle that.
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
     * Entry point of the class.
     * 
     * @param p_args
     *            command line arguments
     */
    public static void main(String[] p_args)
    {
        ApirunUtility l_script = new ApirunUtility("changeContentType", 0, getUtilityUsage()); //$NON-NLS-1$

        ApirunUtility.ScriptResult l_exitCode = ApirunUtility.ScriptResult.SUCCESS;
        try
        {
            addOptions(l_script);
            l_script.parseCommandLine(p_args);

            Operation l_operation = null;
            Integer l_fileLimit = null;
            String l_fileExtension = null;
            boolean l_fileExtensionAll = false;
            String l_currentContentType = null;
            boolean l_currentContentTypeAll = false;
            String l_newContentType = null;
            String l_docstoreName = null;
            String l_path = null;
            String l_vsName = null;

            if (l_script.areArgsOk())
            {
                l_operation = Operation.getOperationFromName(l_script.getActionOptionStringValue());
                l_fileLimit = l_script.getOptionIntValue(OPTION_FILE_LIMIT);
                l_fileExtension = l_script.getOptionStringValue(OPTION_FILE_EXTENSION);
                l_fileExtensionAll = l_script.hasOption(OPTION_FILE_EXTENSION_ALL);
                l_currentContentType = l_script.getOptionStringValue(OPTION_CURRENT_CONTENT_TYPE);
                l_currentContentTypeAll = l_script.hasOption(OPTION_CURRENT_CONTENT_TYPE_ALL);
                l_newContentType = l_script.getOptionStringValue(OPTION_NEW_CONTENT_TYPE);
                l_docstoreName = l_script.getOptionDocumentStore();
                l_path = l_script.getOptionPath();
                l_vsName = l_script.getOptionVirtualServer();
            }

            // arguments validation
            if (l_script.areArgsOk())
            {
                if (StringUtils.isBlank(l_path) && StringUtils.isNotBlank(l_vsName))
                {
                    l_script.invalidArgumentFound("Option \"" + ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.VIRTUAL_SERVER) + "\" " + "can be used only when path option is specified.");
                }

                // Exactly one of path and document store must be non-blank. Both blank or both
                // given records an error.
                if (!((StringUtils.isBlank(l_path) && StringUtils.isNotBlank(l_docstoreName)) || (StringUtils.isNotBlank(l_path) && StringUtils.isBlank(l_docstoreName))))
                {
                    l_script.invalidArgumentFound("Path or document store ID has to be specified but no both of them.");
                }

                // Exactly one of a specific content type and the "all" flag must be given.
                // Neither, or both together, is an argument error.
                if (StringUtils.isBlank(l_currentContentType) && !l_currentContentTypeAll)
                {
                    l_script.invalidArgumentFound("File content type was not specified " + ApirunUtility.getShortOptionNameForHelp(OPTION_CURRENT_CONTENT_TYPE) + ".");
                }
                else if (StringUtils.isNotBlank(l_currentContentType) && l_currentContentTypeAll)
                {
                    l_script.invalidArgumentFound("Use only option " + ApirunUtility.getShortOptionNameForHelp(OPTION_CURRENT_CONTENT_TYPE) + " or " + ApirunUtility.getShortOptionNameForHelp(OPTION_CURRENT_CONTENT_TYPE_ALL) + " to specify content type.");
                }

                // Extension selection follows the same exactly-one rule as the content type.
                if (StringUtils.isBlank(l_fileExtension) && !l_fileExtensionAll)
                {
                    l_script.invalidArgumentFound("File extension was not specified " + ApirunUtility.getShortOptionNameForHelp(OPTION_FILE_EXTENSION) + ".");
                }
                else if (StringUtils.isNotBlank(l_fileExtension) && l_fileExtensionAll)
                {
                    l_script.invalidArgumentFound("Use only option " + ApirunUtility.getShortOptionNameForHelp(OPTION_FILE_EXTENSION) + " or " + ApirunUtility.getShortOptionNameForHelp(OPTION_FILE_EXTENSION_ALL) + " to specify file extension.");
                }

                // A missing limit becomes 0, which means no limit. An explicit value must be at
                // least 1, so 0 can only be reached by leaving the option out.
                if (l_fileLimit == null)
                {
                    // The constructor accepts 0, which means no limit.
                    l_fileLimit = 0;
                }
                else if (l_fileLimit <= 0)
                {
                    l_script.invalidArgumentFound("File limit has to be positive : \"" + l_fileLimit + "\".");
                }

                // The list action must not carry a new content type and the execute action must
                // have one. The constructor enforces the same rule again.
                switch (l_operation)
                {
                    case OP_LIST:
                        if (StringUtils.isNotBlank(l_newContentType))
                        {
                            l_script.invalidArgumentFound("Option \"" + OPTION_NEW_CONTENT_TYPE + "\", which is invalid for action \"" + Operation.OP_LIST.getActionName() + "\", was specified.");
                        }
                        break;
                    case OP_EXECUTE:
                        if (StringUtils.isBlank(l_newContentType))
                        {
                            l_script.invalidArgumentFound("Option \"" + OPTION_NEW_CONTENT_TYPE + "\", which is required for action \"" + Operation.OP_EXECUTE.getActionName() + "\", was not specified.");
                        }
                        break;
                    default:
                        l_script.invalidArgumentFound("Unrecognized Operation: \"" + l_operation + "\"");
                }
            }

            // here we go
            if (l_script.areArgsOk())
            {
                ChangeContentTypeScript l_changeContentType = null;
                // The choice of constructor fixes the operation. The list constructor always
                // passes a null new content type.
                if (l_operation == Operation.OP_EXECUTE)
                {
                    l_changeContentType = new ChangeContentTypeScript(l_script, l_fileLimit, l_fileExtension, l_currentContentType, l_newContentType, l_docstoreName, l_path, l_vsName);
                }
                else
                {
                    l_changeContentType = new ChangeContentTypeScript(l_script, l_fileLimit, l_fileExtension, l_currentContentType, l_docstoreName, l_path, l_vsName);
                }
                l_changeContentType.proceed();
            }

            // print help and the collected argument errors
            if (!l_script.areArgsOk())
            {
                // Argument errors recorded anywhere, including inside proceed, end up here, so the
                // help text and all collected errors are printed together.
                l_script.printHelpAndError();
                l_exitCode = ApirunUtility.ScriptResult.ARGUMENT_ERROR;
            }
        }
        catch (Exception l_e)
        {
            l_script.log(l_e);
            l_exitCode = ApirunUtility.ScriptResult.EXCEPTION;
        }
        finally
        {
            // The exit code is always passed through finishScript and then System.exit, including
            // after an exception.
            System.exit(l_script.finishScript(l_exitCode));
        }
    }

    /**
     * Creates new ChangeContentTypeScript .
     * 
     * @param p_script
     *            script utility to user for this class
     * @param p_fileLimit
     *            file count to process
     * @param p_fileExtension
     *            extension of files to process
     * @param p_contentType
     *            files with this content type will be processed
     * @param p_docstoreName
     *            name of document store
     * @param p_path
     *            path to file or directory to process
     * @param p_vsName
     *            name of virtual server
     * @throws InternalException
     *             if parameters are invalid
     */
    public ChangeContentTypeScript(ApirunUtility p_script, int p_fileLimit, String p_fileExtension, String p_contentType, String p_docstoreName, String p_path, String p_vsName) throws InternalException
    {
        // This delegates with the list operation and no new content type, so such an instance can
        // never write.
        this(Operation.OP_LIST, p_script, p_fileLimit, p_fileExtension, p_contentType, null, p_docstoreName, p_path, p_vsName);
    }

    /**
     * Creates new ChangeContentTypeScript .
     * 
     * @param p_script
     *            script utility to user for this class
     * @param p_fileLimit
     *            file count to process
     * @param p_fileExtension
     *            extension of files to process
     * @param p_contentType
     *            files with this content type will be processed
     * @param p_newContentType
     *            value to replace content types in processed files
     * @param p_docstoreName
     *            name of document store
     * @param p_path
     *            path to file or directory to process
     * @param p_vsName
     *            name of virtual server
     * @throws InternalException
     *             if parameters are invalid
     */
    public ChangeContentTypeScript(ApirunUtility p_script, int p_fileLimit, String p_fileExtension, String p_contentType, String p_newContentType, String p_docstoreName, String p_path, String p_vsName) throws InternalException
    {
        // This delegates with the execute operation. The private constructor rejects a blank new
        // content type.
        this(Operation.OP_EXECUTE, p_script, p_fileLimit, p_fileExtension, p_contentType, p_newContentType, p_docstoreName, p_path, p_vsName);
    }

    /**
     * Performs operation, which is defined by arguments of this utility.
     * 
     * @throws BridelinException
     *             any other unexpected exception
     */
    public void proceed() throws BridelinException
    {
        // The server is started before an admin context can be obtained or any lookup performed.
        this.getScript().runServer();
        Context l_context = null;

        try
        {
            // The admin context gives the lookups access to every path and document store
            // regardless of user rights.
            l_context = AdminUtil.getContextForAdmin("ChangeContentTypeScript"); //$NON-NLS-1$

            // get document store for listing/changing files
            String l_path = null;
            VirtualServer l_vServer = null;
            DocumentStore l_docStore = null;

            String l_fileExtension = null;
            String l_contentType = null;
            String l_newContentType = null;

            if (StringUtils.isNotBlank(getPath()))
            {
                if (StringUtils.isNotBlank(getVirtualServerName()))
                {
                    l_vServer = VirtualServer.find(getVirtualServerName());
                    if (l_vServer == null)
                    {
                        getScript().invalidArgumentFound("Virtual Server \"" + getVirtualServerName() + "\" was not found.");
                    }
                }
                else
                {
                    // Without a virtual server name the path can only be resolved when exactly one
                    // virtual server exists. With zero or several, an argument error is recorded.
                    VirtualServer[] l_vServers = VirtualServer.findVirtualServers();
                    if (l_vServers.length != 1)
                    {
                        getScript().invalidArgumentFound("Virtual Server has to be specified when path is specified.");
                    }
                    else
                    {
                        l_vServer = l_vServers[0];
                    }
                }
                // Lookups stop here when an earlier argument error was recorded, so a missing
                // virtual server never reaches findEntry.
                if (getScript().areArgsOk())
                {
                    if (l_vServer == null)
                    {
                        // Reaching this point with a null server means the branches above failed
                        // to record an error. It is raised as an internal error rather than shown
                        // as an argument problem.
                        throw new InternalException("ChangeContentTypeScript:270 Virtual Server is null " + "and it can not happen here. Something was wrong.");
                    }
                    FileSystemEntry l_entry = FileSystem.findEntry(l_vServer, getPath(), false, l_context);
                    // A path that resolves to the root directory is rejected because the root has
                    // no single top level directory to derive a document store from.
                    if (l_entry != null && FileSystemUtil.isRoot(l_entry.getName()))
                    {
                        getScript().invalidArgumentFound("Specified path \"" + getPath() + "\" points to root directory.");
                    }
                    else if (l_entry != null)
                    {
                        // The document store is derived from the top level directory of the found
                        // entry. For example, a file under a top level directory takes the store
                        // of that directory.
                        FileSystemTopLevelDirectory l_tld = TopLevelDirectory.find(l_vServer, FileSystemUtil.getTopLevelDirectory(l_entry.getName()), l_context);
                        l_docStore = DocumentStore.findDocumentStore(l_tld.getDocumentStoreName(), l_context);
                        l_path = l_entry.getName();
                    }
                    else
                    {
                        getScript().invalidArgumentFound("Path \"" + getPath() + "\" was not found.");
                    }
                }
            }
            else
            {
                // Without a path, the whole named store is the scope and no virtual server is
                // used.
                l_docStore = DocumentStore.findDocumentStore(getDocstoreName(), l_context);
                if (l_docStore == null)
                {
                    getScript().invalidArgumentFound("Document store with ID \"" + getDocstoreName() + "\" was not found.");
                }
            }

            // A null extension or content type is passed through as null, which the field comments
            // define as no filtering. The "all" options therefore reach the SQL as null.
            if (getFileExtension() != null)
            {
                l_fileExtension = getFileExtension();
            }
            if (getContentType() != null)
            {
                l_contentType = getContentType();
            }
            if (Operation.OP_EXECUTE.equals(getOperation()))
            {
                // validate new content type
                if (FileSystemLimits.isValidContentType(getNewContentType()))
                {
                    // The value is trimmed only after it passes validation. The stored field keeps
                    // the untrimmed text, and only the trimmed copy is written.
                    l_newContentType = getNewContentType().trim();
                }
                else
                {
                    getScript().invalidArgumentFound("New Content type name is not valid \"" + getNewContentType() + "\"");
                }
            }
            // All lookup errors are collected before anything runs. If any was recorded, nothing
            // is listed or changed, and main prints help with the errors.
            if (getScript().areArgsOk())
            {
                // Every branch that leaves the store null also records an argument error, so a
                // null here means an inconsistent state.
                if (l_docStore == null)
                {
                    // this should never happen
                    throw new StorageServerException("ChangeContentTypeScript:318 Document store was not found.", l_context);
                }

                getScript().log(ApirunUtility.LogTarget.FILE_AND_SYSTEM_OUT, "Preparation for processing ... "); //$NON-NLS-1$
                switch (getOperation())
                {
                    case OP_LIST:
                        listFiles(l_docStore, getFileLimit(), l_fileExtension, l_contentType, l_path, l_vServer);
                        break;
                    case OP_EXECUTE:
                        changeContentTypes(l_docStore, getFileLimit(), l_fileExtension, l_contentType, l_newContentType, l_path, l_vServer);
                        break;
                }
            }
        }
        finally
        {
            if (l_context != null)
            {
                // This context is only used for lookups and is never committed, so it is always
                // rolled back. listFiles and changeContentTypes each open and commit or roll back
                // their own context.
                l_context.rollbackContext();
                l_context = null;
            }
        }
    }

    /**
     * Retrieves text description of this utility.
     * 
     * @return text description of utility
     */
    private static String getUtilityUsage()
    {
        return "This utility lists files with their content types and changes those content types. " + "The utility can take a long time to complete if you have a big number of documents in the system. " + "Also make sure that you use the utility correctly as it bulk changes possibly " + "many files in your installation and incorrect usage can lead to data loss!"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Defines additional options for this utility.
     * 
     * @param p_script
     *            script to add options to
     * @throws BridelinException
     *             if any error occurs
     */
    private static void addOptions(ApirunUtility p_script) throws BridelinException
    {
        // Set up the command line arguments
        LinkedHashMap<String, String> l_actions = new LinkedHashMap<String, String>(Operation.values().length);
        // A LinkedHashMap keeps the actions in declaration order, so help lists list before
        // execute.
        for (Operation l_operation : Operation.values())
        {
            l_actions.put(l_operation.getActionName(), l_operation.getDescription());
        }
        p_script.addActionOption(l_actions);

        // Common options that will be used
        // also path can optionally be specified
        p_script.addCommonOption(ApirunUtility.CommonOptions.DOCUMENT_STORE, ApirunUtility.Optionality.OPTIONAL, "Target document store ID."); //$NON-NLS-1$

        // Specific options for this utility
        p_script.addIntegerOption(OPTION_FILE_LIMIT, "limit", ApirunUtility.Optionality.OPTIONAL, "Use this option to limit count of listed/changed files by this script. " + "If it is not used then no limit will be applied.", "limit"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        p_script.addStringOption(OPTION_FILE_EXTENSION, "fileext", ApirunUtility.Optionality.OPTIONAL, "Files with this extension will be listed/changed by this script.", "file_extension"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        p_script.addNoValueOption(OPTION_FILE_EXTENSION_ALL, "allfe", ApirunUtility.Optionality.OPTIONAL, "Use this option to process all files by this script. "); //$NON-NLS-1$
        p_script.addStringOption(OPTION_CURRENT_CONTENT_TYPE, "contenttype", ApirunUtility.Optionality.OPTIONAL, "Files with this content type will be listed/changed by this script.", "content_tp"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        p_script.addNoValueOption(OPTION_CURRENT_CONTENT_TYPE_ALL, "allct", ApirunUtility.Optionality.OPTIONAL, "Use this option to process files with any content type by this script. "); //$NON-NLS-1$
        // Both the current and new content type options share the argument label content_tp.
        p_script.addStringOption(OPTION_NEW_CONTENT_TYPE, "newct", ApirunUtility.Optionality.OPTIONAL, "Tells which file content type will be set by this script. " + "This option is required for action " + Operation.OP_EXECUTE + " and " + "it is ommitted for action " + Operation.OP_LIST + ".", "content_tp"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        p_script.addCommonOption(ApirunUtility.CommonOptions.PATH, ApirunUtility.Optionality.OPTIONAL, "Target path for listing/changing files. A path, if specified, can not point to a root directory. " + "If you do not want to specify path then document store has to be specified but not both of them."); //$NON-NLS-1$
        p_script.addCommonOption(ApirunUtility.CommonOptions.VIRTUAL_SERVER, ApirunUtility.Optionality.OPTIONAL, "Target virtual server must be specified when path is specified " + "and there is more than 1 virtual server in the system."); //$NON-NLS-1$
        p_script.addCommonOption(ApirunUtility.CommonOptions.OUTPUT_FILE, ApirunUtility.Optionality.OPTIONAL, ApirunUtility.getCommmonOptionDescription(ApirunUtility.CommonOptions.OUTPUT_FILE));
        p_script.addCommonOption(ApirunUtility.CommonOptions.BRIDELIN_LOG_FILE, ApirunUtility.Optionality.OPTIONAL, ApirunUtility.getCommmonOptionDescription(ApirunUtility.CommonOptions.BRIDELIN_LOG_FILE));
    }

    /**
     * Creates new ChangeContentTypeScript .
     * 
     * @param p_operation
     *            script operation
     * @param p_script
     *            script utility to user for this class
     * @param p_fileLimit
     *            file count to process
     * @param p_fileExtension
     *            extension of files to process
     * @param p_contentType
     *            files with this content type will be processed
     * @param p_newContentType
     *            value to replace content types in processed files
     * @param p_docstoreName
     *            name of document store
     * @param p_path
     *            path to file or directory to process
     * @param p_vsName
     *            name of virtual server
     * @throws InternalException
     *             if parameters are invalid
     */
    private ChangeContentTypeScript(Operation p_operation, ApirunUtility p_script, int p_fileLimit, String p_fileExtension, String p_contentType, String p_newContentType, String p_docstoreName, String p_path, String p_vsName) throws InternalException
    {
        // All validation happens before any field is assigned, so a constructed instance always
        // holds a consistent argument set.
        if (p_script == null)
        {
            throw new InternalException("ScriptUtility can not be null."); //$NON-NLS-1$
        }

        // This is the same exactly-one rule as in main, repeated so that callers of the public
        // constructors are held to it too.
        if (!(StringUtils.isBlank(p_docstoreName) && StringUtils.isNotBlank(p_path) || StringUtils.isNotBlank(p_docstoreName) && StringUtils.isBlank(p_path)))
        {
            throw new InternalException("ChangeContentTypeScript:410 Document store ID or path has to be specified but not both of them."); //$NON-NLS-1$
        }

        // A virtual server is only used to resolve a path, so it is refused when no path is given.
        if (StringUtils.isBlank(p_path) && StringUtils.isNotBlank(p_vsName))
        {
            throw new InternalException("ChangeContentTypeScript:414 Virtual Server can not be specified when path is not specified."); //$NON-NLS-1$
        }

        // Zero is allowed and means no limit. Only negative values are rejected here, while main
        // already rejects an explicit 0.
        if (p_fileLimit < 0)
        {
            throw new InternalException("ChangeContentTypeScript:418 File limit can not be negative."); //$NON-NLS-1$
        }

        switch (p_operation)
        {
            case OP_LIST:
                if (StringUtils.isNotBlank(p_newContentType))
                {
                    throw new InternalException("ChangeContentTypeScript:424 New content type is not allowed " + "for operation \"" + Operation.OP_LIST.getActionName() + "\""); //$NON-NLS-1$ //$NON-NLS-2$
                }
                break;
            case OP_EXECUTE:
                if (StringUtils.isBlank(p_newContentType))
                {
                    throw new InternalException("ChangeContentTypeScript:431 New content type is required " + "for operation \"" + Operation.OP_EXECUTE.getActionName() + "\""); //$NON-NLS-1$ //$NON-NLS-2$
                }
                break;
            default:
                // This is only reachable with a null operation, since both enum values are handled
                // above.
                throw new InternalException("ChangeContentTypeScript:437 \"" + p_operation + "\" is not a valid value for action.");
        }

        m_operation = p_operation;
        m_script = p_script;
        m_docstoreName = p_docstoreName;
        m_fileLimit = p_fileLimit;
        m_fileExtension = p_fileExtension;
        m_contentType = p_contentType;
        m_newContentType = p_newContentType;
        m_path = p_path;
        m_vsName = p_vsName;
    }

    /**
     * Performs listing of files to process.
     * 
     * @param p_docStore
     *            document store to process
     * @param p_fileLimit
     *            file count to process
     * @param p_fileExtension
     *            extension of files to process
     * @param p_contentType
     *            files with this content type will be processed
     * @param p_path
     *            path to file or directory to process
     * @param p_vServer
     *            virtual server to process
     * @throws BridelinException
     *             if any error occurs
     */
    private void listFiles(DocumentStore p_docStore, int p_fileLimit, String p_fileExtension, String p_contentType, String p_path, VirtualServer p_vServer) throws BridelinException
    {

        Context l_context = null;

        JDBCResultSetWrapper l_rset = null;
        try
        {
            l_context = AdminUtil.getContextForAdmin("changeContentTypeScript.listFiles"); //$NON-NLS-1$

            boolean l_isPathToFile = false;
            if (StringUtils.isNotBlank(p_path))
            {
                // This uses the same file-or-directory test as changeContentTypes, so list and
                // execute select the same rows for the same arguments.
                l_isPathToFile = FileSystem.findEntry(p_vServer, p_path, false, l_context) instanceof FileSystemFile;
            }

            // The connection is taken for the store that owns the path's top level directory, or
            // for the named store, so the query runs against that store's database.
            JDBCConnection l_conn = ((ContextImpl) l_context).getDBConnection(p_docStore.getName());

            // The SQL helper is looked up per connection by this class name, so the statements
            // match the database behind the chosen document store.
            ChangeContentTypeScriptSql l_scriptSql = (ChangeContentTypeScriptSql) l_conn.sqlClassLookup(ChangeContentTypeScript.class.getName());

            l_rset = l_scriptSql.listFiles(l_conn, p_fileLimit, p_fileExtension, p_contentType, p_path, l_isPathToFile, p_vServer);

            int l_rowCount = 0;
            while (l_rset.next())
            {
                // The header is printed lazily on the first row, so an empty result prints only
                // the "no files" message.
                if (l_rowCount == 0)
                {
                    // logging the output of this script
                    // setting header of the table
                    LinkedHashMap<String, Integer> l_header = new LinkedHashMap<String, Integer>();
                    l_header.put("CONTENT TYPE", 15); //$NON-NLS-1$
                    l_header.put("VIRTUAL SERVER", 15); //$NON-NLS-1$
                    l_header.put("PATH", 15); //$NON-NLS-1$

                    getScript().logTableHeader(l_header);
                }

                List<String> l_rec = new ArrayList<String>();
                // Column order must match the header: content type, then the integer from column
                // 2, then the path.
                l_rec.add(l_rset.getString(1));
                // The second column is read as an integer and printed as a number.
                l_rec.add(String.valueOf(l_rset.getInt(2)));
                l_rec.add(l_rset.getString(3));
                getScript().logTableRow(l_rec);
                l_rowCount++;
            }
            if (l_rowCount == 0)
            {
                getScript().log(ApirunUtility.LogTarget.FILE_AND_SYSTEM_OUT, "No files has been found.");
            }
            else
            {
                getScript().log(ApirunUtility.LogTarget.FILE_AND_SYSTEM_OUT, l_rowCount + " files has been found.");
            }
        }
        catch (InternalException l_ie)
        {
            // Internal errors are wrapped with the context so the caller sees a storage error. The
            // finally block still rolls back.
            throw new StorageServerException("ChangeContentTypeScript:569", l_ie, l_context);
        }
        finally
        {
            try
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
            }
            finally
            {
                if (l_context != null)
                {
                    // Listing never writes, so the context is always rolled back. The nested
                    // finally ensures this happens even when closing the result set throws.
                    l_context.rollbackContext();
                }
            }
        }
    }

    /**
     * Performs operation of changing content type of files.
     * 
     * @param p_docStore
     *            document store to process
     * @param p_fileLimit
     *            file count to process
     * @param p_fileExtension
     *            extension of files to process
     * @param p_contentType
     *            files with this content type will be processed
     * @param p_newContentType
     *            value to replace content types in processed files
     * @param p_path
     *            path to file or directory to process
     * @param p_vServer
     *            virtual server to process
     * @throws BridelinException
     *             if any error occurs
     */
    private void changeContentTypes(DocumentStore p_docStore, int p_fileLimit, String p_fileExtension, String p_contentType, String p_newContentType, String p_path, VirtualServer p_vServer) throws BridelinException
    {

        Context l_context = null;
        try
        {
            l_context = AdminUtil.getContextForAdmin("changeContentTypeScript.changeContentTypes"); //$NON-NLS-1$

            // Both values are checked before the store name is used for the connection, since a
            // null store would fail at getName.
            if ((p_newContentType == null) || (p_docStore == null))
            {
                throw new StorageServerException("ChangeContentTypeScript:510 New content type and document storage name can not be null", l_context);
            }

            boolean l_isPathToFile = false;
            if (StringUtils.isNotBlank(p_path))
            {
                // A path to a file is matched as that single entry, while any other entry is
                // treated as a directory scope. The SQL class receives this flag alongside the
                // path.
                l_isPathToFile = FileSystem.findEntry(p_vServer, p_path, false, l_context) instanceof FileSystemFile;
            }

            JDBCConnection l_conn = ((ContextImpl) l_context).getDBConnection(p_docStore.getName());

            ChangeContentTypeScriptSql l_scriptSql = (ChangeContentTypeScriptSql) l_conn.sqlClassLookup(ChangeContentTypeScript.class.getName());

            // The SQL both selects and updates the matching rows in one call. The returned count
            // is the number of rows touched inside the still uncommitted transaction.
            int l_updatedRows = l_scriptSql.changeContentTypes(l_conn, p_fileLimit, p_fileExtension, p_contentType, p_newContentType, p_path, l_isPathToFile, p_vServer);

            // A count of zero or less means nothing was changed, so only a message is logged.
            if (l_updatedRows <= 0)
            {
                getScript().log("No file content types to update has been found.");
            }
            else
            {
                getScript().log("Your are going to update " + l_updatedRows + " file.");

                // sleep a bit to review log and raise warning
                try
                {
                    // The pause gives the operator ten seconds to read the update count and stop
                    // the process before the commit. An interrupt only cuts the wait short and the
                    // commit still follows.
                    Thread.currentThread().sleep(TEN_SECONDS);
                }
                catch (InterruptedException l_ie)
                {
                    // do nothing
                }

                // The update is committed only when at least one row changed. With zero rows
                // nothing is committed and the finally block rolls the context back.
                l_context.commitContext();
            }
        }
        catch (InternalException l_se)
        {
            // Internal errors from the SQL layer are wrapped as storage errors. The rollback in
            // finally then discards any uncommitted update.
            throw new StorageServerException("ChageContentTypeScript:523", l_se, l_context);
        }
        finally
        {
            if (l_context != null)
            {
                // After a commit this rollback has nothing left to undo. On any failure or an
                // empty result it discards the pending update, so a partial bulk change is never
                // kept.
                l_context.rollbackContext();
            }
        }
    }

    /**
     * Retrieves script utility for this class.
     * 
     * @return script utility
     */
    private ApirunUtility getScript()
    {
        return m_script;
    }

    /**
     * Retrieves the operation for this script.
     * 
     * @return operation
     */
    private Operation getOperation()
    {
        return m_operation;
    }

    /**
     * Retrieves file limit to process.
     * 
     * @return file limit
     */
    private int getFileLimit()
    {
        return m_fileLimit;
    }

    /**
     * Retrieves extension of files to process.
     * 
     * @return extension
     */
    private String getFileExtension()
    {
        return m_fileExtension;
    }

    /**
     * Retrieves content type of files to process.
     * 
     * @return files with this content type will be process
     */
    private String getContentType()
    {
        return m_contentType;
    }

    /**
     * Retrieves content type to replace in processed files.
     * 
     * @return content type to replace in processed files
     */
    private String getNewContentType()
    {
        return m_newContentType;
    }

    /**
     * Retrieves name of document store to process.
     * 
     * @return name of document store
     */
    private String getDocstoreName()
    {
        return m_docstoreName;
    }

    /**
     * Retrieves path to file or directory to process.
     * 
     * @return path to file or directory to process
     */
    private String getPath()
    {
        return m_path;
    }

    /**
     * Retrieves name of virtual server to process.
     * 
     * @return name of virtual server
     */
    private String getVirtualServerName()
    {
        return m_vsName;
    }

    private Operation m_operation = null;

    private ApirunUtility m_script;

    // 0 is same as applying no limit
    private int m_fileLimit = 0;

    // null means no filtering
    private String m_fileExtension = null;

    // null means no filtering
    private String m_contentType = null;

    /**
     * This is null for the list operation and non-blank for execute.
     */
    private String m_newContentType = null;

    // document store name
    private String m_docstoreName = null;

    // path for listing
    private String m_path = null;

    // virtual server name for identifying path for listing
    private String m_vsName = null;

    // Define all the command line option codes here
    private static final String OPTION_FILE_LIMIT = "l"; //$NON-NLS-1$

    private static final String OPTION_CURRENT_CONTENT_TYPE = "ct"; //$NON-NLS-1$

    private static final String OPTION_CURRENT_CONTENT_TYPE_ALL = "cta"; //$NON-NLS-1$

    private static final String OPTION_NEW_CONTENT_TYPE = "ctn"; //$NON-NLS-1$

    private static final String OPTION_FILE_EXTENSION = "fe"; //$NON-NLS-1$

    private static final String OPTION_FILE_EXTENSION_ALL = "fea"; //$NON-NLS-1$

    /**
     * The value is in milliseconds, as Thread.sleep expects.
     */
    private static final long TEN_SECONDS = 10000;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/ChangeContentTypeScript.java#3 $");
    }
}
