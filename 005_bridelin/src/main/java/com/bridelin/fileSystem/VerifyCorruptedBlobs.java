/*
 * Provides a command-line utility that either lists file versions whose BLOB row no longer exists
 * or attaches new content, read from a file, to every version referencing a given BLOB ID. main
 * registers the options, parses them and validates them in stages gated by areArgsOk. It then
 * builds an instance through a constructor that enforces the same option rules again, and calls
 * proceed. proceed starts the server, maps virtual server IDs to names and runs findCorruptedBlobs
 * or restoreBlob on one document store or on every store. Each worker opens its own admin context
 * on the store's database; only restoreBlob commits. main ends the process through System.exit
 * with the script result.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.sql.RevisionSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.api.ApirunUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * An instance carries one validated operation and its parameters; nothing changes them after
 * construction, and proceed uses them once.
 */
public class VerifyCorruptedBlobs
{

    /**
     * Possible operations.
     */
    public enum Operation
    {

        /**
         * Outputs list of corrupted files.
         */
        OP_FIND                 ("detect", "outputs a list of versioned files with missing BLOBs. Does no changes."),

        /**
         * Restores missing BLOB.
         */
        OP_RESTORE          ("restore", "restore one chosen BLOB. Stores the data of entered file (option \"" + ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.INPUT_FILE) + "\")." ),

        /**
         * Each constant is also offered as an action by addOptions. A constant without a case in
         * main and in the private constructor is rejected there with InternalException, while
         * proceed's switch simply skips it.
         */
        ;

        /**
         * Constructor for the enum.
         *
         * @param p_actionName the action name
         * @param p_description Action description
         */
        Operation(String p_actionName, String p_description)
        {
            m_actionName = p_actionName;
            m_description = p_description;
        }

        /**
         * Returns name of this action.
         *
         * @return name
         */
        String getActionName()
        {
            return m_actionName;
        }

        /**
         * Returns description of this action.
         *
         * @return description
         */
        String getDescription()
        {
            return m_description;
        }

        /**
         *
         * Returns operation by its name.
         *
         * @param p_actionName Name of an operation
         * @return operation or <code>null</code> of there is not an operation
         * matching given <code>p_actionName</code>
         */
        public static Operation getOperationFromName(String p_actionName)
        {
            for (Operation l_operation : VerifyCorruptedBlobs.Operation.values())
            {
                // The comparison is exact and case-sensitive. A null or unknown name matches
                // nothing and yields null.
                if (l_operation.getActionName().equals(p_actionName))
                {
                    return l_operation;
                }
            }
            return null;
        }

        /**
         * Name of the action
         */
        private String m_actionName = null;

        /**
         * Description of this operation
         */
        private String m_description = null;
    }

    /**
     * Constructs VerifyCorruptedBlobs for the find operation
     *
     * @param p_script an instance of ApirunUtility, must not be null
     * @throws InternalException when information is not correct
     */
    public VerifyCorruptedBlobs(ApirunUtility p_script) throws InternalException
    {
        // Passes a null store, BLOB ID 0 and no stream, which is exactly the combination the find
        // rule in the private constructor accepts.
        this(Operation.OP_FIND, p_script, null, 0, null);
    }

    /**
     * Constructs VerifyCorruptedBlobs for the restore operation
     *
     * @param p_script an instance of ApirunUtility, must not be null
     * @param p_docStoreName document store ID where we want to restore given
     * blob ID, must not be null
     * @param p_blobId BLOB ID to restore
     * @param p_sourceFile Will read source data from this file
     * @throws InternalException when information is not correct
     */
    public VerifyCorruptedBlobs(ApirunUtility p_script, String p_docStoreName, int p_blobId, FileInputStream p_sourceFile) throws InternalException
    {
        this(Operation.OP_RESTORE, p_script, p_docStoreName, p_blobId, p_sourceFile);
    }

    /**
     * Main program, proceeds the operation.
     * 
     * @throws BridelinException
     */
    public void proceed() throws BridelinException
    {
        // The server runtime is started before any admin context is requested or any document
        // store is looked up.
        getScript().runServer();
        Context l_context = null;

        try
        {
            // This context only lists and finds stores; the finally block rolls it back because
            // nothing is written through it.
            l_context = AdminUtil.getContextForAdmin("127.0.0.1");

            // Built once and handed to each worker, so every result row's virtual server ID can be
            // turned into a name without further lookups.
            Map<Integer, String> l_virtualServers = new HashMap<Integer, String>();
            for (VirtualServer l_vServer : VirtualServer.findVirtualServers())
            {
                l_virtualServers.put(l_vServer.getID(), l_vServer.getName());
            }

            String[] l_docStoreNames;
            // In find mode the store name is always blank, so all stores are scanned. In restore
            // mode the constructor guarantees exactly one named store.
            if (StringUtils.isNotBlank(getDocStoreName()))
            {
                l_docStoreNames = new String[] { getDocStoreName() };
            }
            else
            {
                l_docStoreNames = DocumentStore.getAllDocumentStoreNames(l_context);
            }
            for (String l_docStoreName : l_docStoreNames)
            {
                DocumentStore l_docStore = DocumentStore.findDocumentStore(l_docStoreName, l_context);
                // An unknown store name is reported and skipped, and the loop continues with the
                // remaining stores.
                if (l_docStore == null)
                {
                    getScript().logToConsole("Document store with ID = \"" + l_docStoreName + "\" does not exist.");
                }
                else
                {
                    getScript().logToConsole("Processing document store: \"" + l_docStore.getDisplayName() + "\", document store ID: \"" + l_docStoreName + "\"");
                    switch (getOperation())
                    {
                        case OP_FIND:
                            findCorruptedBlobs(l_docStoreName, l_virtualServers); 
                            break;
                        case OP_RESTORE:
                            restoreBlob(l_docStoreName, getBlobIdToFix(), l_virtualServers);
                            break;
                    }
                }
                // An empty line separates the output of consecutive stores.
                getScript().log("");
            }
            // The guidance text is printed once after all stores are processed, even when no store
            // reported a missing BLOB.
            if (getOperation() == Operation.OP_FIND)
            {
               getScript().log("The above listed files have missing data content probably due to a known issue that caused the loss of the file data content when doing cross-docstore moves. This issue has been detected and fixed in 7.0 SP3 and 7.1 SP1 and hotfixes were provided for resolving the issue. Some customers may have not applied these fixes and some of their data may have remained corrupted even after upgrade to a newer WFS version. In order for your system to work correctly you should correct the above listed files. You can either remove them manually from the system or use the restore mode of this utility to insert new data content for the files. You must repair all files listed above before you will try to upgrade to a newer WFS version.\nBe aware when using this utility because calling this utility with wrong parameters (BLOB ID, document store ID) can overwrite existing data in your system.");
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

    /**
     * Main program when Java starts.
     *
     * @param p_args the options for this program
     */
    public static void main(String[] p_args)
    {
        ApirunUtility l_script = new ApirunUtility("verifyCorruptedBlobs", 0, getUtilityUsage());
        ApirunUtility.ScriptResult l_exitCode = ApirunUtility.ScriptResult.SUCCESS;
        try
        {
            addOptions(l_script);
            l_script.parseCommandLine(p_args);

            Operation l_operation = null;
            String l_docStoreName = null;
            Integer l_blobId = null;
            FileInputStream l_sourceInputStream = null;

            try
            {
                // Validation runs in stages. Each stage starts only if the earlier ones left the
                // arguments valid, so the first invalidArgumentFound call skips the rest and leads
                // to the help output at the end.
                if (l_script.areArgsOk())
                {
                    l_operation = Operation.getOperationFromName(l_script.getActionOptionStringValue());
                    l_docStoreName = l_script.getOptionDocumentStore();
                    l_blobId = l_script.getOptionIntValue(OPTION_BLOB_ID);
                    // The BLOB ID option may be absent, in which case it is null; a supplied value
                    // such as "-b 0" or a negative number is flagged at once.
                    if (l_blobId != null && l_blobId.intValue() <= 0)
                    {
                        l_script.invalidArgumentFound("Blob Id has to be greater than 0.");
                    }
                    File l_sourceFile = l_script.getOptionInputFile();
                    if (l_sourceFile != null)
                    {
                        try
                        {
                            // The input file is opened during argument checking, so an unreadable
                            // file becomes an argument error instead of a failure partway through
                            // a restore.
                            l_sourceInputStream = new FileInputStream(l_sourceFile);
                        } catch (IOException l_ex)
                        {
                            l_script.invalidArgumentFound("Unable to read file \"" + l_sourceFile.getPath() + "\" because of:\n" + l_ex.getMessage());
                        }
                    }
                }
                if (l_script.areArgsOk())
                {
                    switch (l_operation)
                    {
                        case OP_FIND:
                            // Find accepts the action alone. A non-blank store, any BLOB ID or an
                            // input file each make the arguments invalid.
                            if (!StringUtils.isNotBlank(l_docStoreName) && l_blobId == null && l_sourceInputStream == null)
                            {
                                break;
                            }
                            l_script.invalidArgumentFound("\"" + VerifyCorruptedBlobs.Operation.OP_FIND.getActionName()
                                   + "\"  does not need any other options");
                            break;

                        case OP_RESTORE:
                            // Restore needs all three options. For example, a store and an input
                            // file without -b produces the error that names the store, BLOB ID and
                            // input file options.
                            if (StringUtils.isBlank(l_docStoreName)
                                   || l_sourceInputStream == null || l_blobId == null || l_blobId.intValue() <= 0)
                            {
                                l_script.invalidArgumentFound("\"" + VerifyCorruptedBlobs.Operation.OP_RESTORE.getActionName()
                                       + "\" action requires"
                                       + " options "
                                       + ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.DOCUMENT_STORE) + ", "
                                       + OPTION_BLOB_ID + " and "
                                       + ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.INPUT_FILE) + "."
                                       );
                            }
                            break;
                        default:
                            throw new InternalException("Unrecognized Operation: \""
                                   + l_operation + "\"");
                    }
                }

                // The constructors check the same rules again. For restore, l_blobId is known to
                // be non-null and positive here, so unboxing it is safe.
                if (l_script.areArgsOk())
                {
                    VerifyCorruptedBlobs l_corruptedBlobs = null;
                    if (l_operation == Operation.OP_RESTORE)
                    {
                        l_corruptedBlobs = new VerifyCorruptedBlobs(l_script, l_docStoreName, l_blobId, l_sourceInputStream);
                    }
                    else
                    {
                        l_corruptedBlobs = new VerifyCorruptedBlobs(l_script);
                    }
                    l_corruptedBlobs.proceed();
                }

                // This check is separate from the one above, so an error raised in any stage,
                // including the per-operation switch, prints help and sets ARGUMENT_ERROR.
                if (!l_script.areArgsOk())
                {
                    l_script.printHelpAndError();
                    l_exitCode = ApirunUtility.ScriptResult.ARGUMENT_ERROR;
                }
            }
            finally
            {
                // The stream is closed only after proceed returns, because restoreBlob reads the
                // new BLOB content from it.
                if (l_sourceInputStream != null)
                {
                    l_sourceInputStream.close();
                }
            }
        } catch (Exception l_e)
        {
            // Any exception, whether from parsing, proceed or closing the stream, is logged and
            // turns the result into EXCEPTION.
            l_script.log(l_e);
            l_exitCode = ApirunUtility.ScriptResult.EXCEPTION;
        } 
        finally
        {
            // Running in finally means every path, including the exception path, ends the JVM with
            // the code that finishScript derives from the result.
            System.exit(l_script.finishScript(l_exitCode));
        }
    }

    /**
     * Adds oprions for this utility.
     *
     * @param p_script Adds option to this utility
     * @throws BridelinException when an error in option adding occures.
     */
    private static void addOptions(ApirunUtility p_script) throws BridelinException
    {
        // LinkedHashMap keeps the actions in enum declaration order for the help text, and it is
        // sized to the number of operations.
        LinkedHashMap<String, String> l_actions = new LinkedHashMap<String, String>(Operation.values().length);
        for (Operation l_operation : Operation.values())
        {
            l_actions.put(l_operation.getActionName(), l_operation.getDescription());
        }
        p_script.addActionOption(l_actions);

        // Registered as optional because only restore needs a BLOB ID; main enforces that per
        // action. The short name here is the one main reads back with getOptionIntValue.
        p_script.addIntegerOption(OPTION_BLOB_ID,
               "blobid", ApirunUtility.Optionality.OPTIONAL,
               "Misssing BLOB ID. Restores BLOB with this BLOB ID.", "blob_id");

        p_script.addCommonOption(ApirunUtility.CommonOptions.DOCUMENT_STORE,
               ApirunUtility.Optionality.OPTIONAL,
               "Document store ID where BLOB will be restored.");

        p_script.addCommonOption(ApirunUtility.CommonOptions.INPUT_FILE,
               ApirunUtility.Optionality.OPTIONAL,
               "Source file. BLOB content will be set to the one from this source file.");

        p_script.addBridelinLogFileOption(ApirunUtility.Optionality.OPTIONAL);
    }

    /**
     * Returns usage of this utility.
     *
     * @return Usage of this utility
     */
    private static String getUtilityUsage()
    {
        return "This utility finds and repairs missing BLOBs in your file system. Missing BLOBs can cause some operation to fail on your file system."
               + " Be aware when using this utility because calling this utility with wrong paramteres (BLOB ID, document store ID) can overwrite existing data in your system."
               ;
    }

    /**
     * Constructs VerifyCorruptedBlobs for given information
     *
     * @param p_operation operation to do
     * @param p_script an instance of ApirunUtility, must not be null
     * @param p_blobId, BLOB ID of a corrupted file
     * @param p_docStoreName document store ID where we are looking for
     * corrupted blobs
     * @param p_sourceFile Will read source data from this file
     * @throws InternalException when information is not correct
     */
    private VerifyCorruptedBlobs(Operation p_operation, ApirunUtility p_script, String p_docStoreName, int p_blobId, FileInputStream p_sourceFile) throws InternalException
    {
        // Both public constructors pass the script through, so a null script is rejected before
        // any operation rule is checked.
        if (p_script == null)
        {
            throw new InternalException("ScriptUtility can not be null.");
        }
        switch (p_operation)
        {
            case OP_FIND:
                // The find rule is a blank store, a BLOB ID of zero or less, and no source stream.
                // Anything else throws instead of being ignored.
                if (!StringUtils.isNotBlank(p_docStoreName) && p_blobId <= 0 && p_sourceFile == null)
                {
                    break;
                }
                throw new InternalException("VerifyCorruptedBlobs:296 \"" + VerifyCorruptedBlobs.Operation.OP_FIND.getActionName()
                       + "\"  does not need any other options");

            case OP_RESTORE:
                // The restore rule is a non-blank store, a positive BLOB ID and an open source
                // stream. For example, a BLOB ID of 0 fails even when the other two are present.
                if (StringUtils.isBlank(p_docStoreName)
                       || (p_blobId <= 0)
                       || p_sourceFile == null)
                {
                    throw new InternalException("VerifyCorruptedBlobs:301 \"" + VerifyCorruptedBlobs.Operation.OP_RESTORE.getActionName()
                            + "\" action requires  requires Document store ID, BLOB Id and Source file name.");
                }
                break;
            default:
                throw new InternalException("VerifyCorruptedBlobs:306 \"" + p_operation + "\" is not a valid value for action.");
        }

        // Fields are set only after the switch has passed, so every constructed instance satisfies
        // its operation's rule.
        m_operation = p_operation;

        m_docStoreName = p_docStoreName;
        m_blobId = p_blobId;
        m_blobSource = p_sourceFile;
        m_script = p_script;
    }

    /**
     * Main program, proceeds the operation find.
     *
     * @throws BridelinException
     */
    private void findCorruptedBlobs(String p_docStoreName, Map<Integer, String> p_virtualServers) throws BridelinException
    {
        Context l_context = null;
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // Each store gets its own admin context; the finally block rolls it back because the
            // query only reads.
            l_context = AdminUtil.getContextForAdmin("findCorruptedBlobs");
            // The connection belongs to the given document store, so the query sees only that
            // store's tables.
            Connection l_conn = ((ContextImpl) l_context).getDBConnection(p_docStoreName);

            // Lists each version whose BLOB_ID has no row in XYF_BLOBS. A file reached by several
            // URLs appears once per URL, and ordering by path, file and version keeps each file's
            // versions together.
            String l_sqlClause = "SELECT XU.FILE_ID, XFV.VERSION, XFV.BLOB_ID, XF.FILE_SIZE, XU.VIRTUAL_SERVER, XU.FULL_PATH"
                    + " FROM XYF_URLS XU, XYF_FILE_VERSIONS XFV, XYF_FILES XF"
                    + " WHERE XFV.FILE_ID = XU.FILE_ID"
                    + " AND XU.FILE_ID = XF.FILE_ID"
                    + " AND NOT EXISTS (SELECT 1 FROM XYF_BLOBS XB WHERE XB.BLOB_ID = XFV.BLOB_ID)"
                    + " ORDER BY XU.FULL_PATH, XU.FILE_ID, XFV.VERSION";

            l_stmt = l_conn.prepareStatement(l_sqlClause);
            l_rset = l_stmt.executeQuery();

            boolean l_headerOutput = false;
            while (l_rset.next())
            {
                // The header is printed lazily on the first row, so no empty table appears. The
                // same flag later decides whether the "No corrupt BLOBs found." message is
                // printed.
                if (!l_headerOutput)
                {
                    // Insertion order fixes the column order, which must match the order in which
                    // each row's values are added below.
                    LinkedHashMap<String,Integer> l_header = new LinkedHashMap<String,Integer>();
                    l_header.put("FILE_ID", 10);
                    l_header.put("VERSION", 7);
                    l_header.put("BLOB_ID", 10);
                    l_header.put("FILE_SIZE", 10);
                    l_header.put("VIRT_SERV", 10);
                    l_header.put("FULL_PATH", 10);
                    getScript().logTableHeader(l_header);
                    l_headerOutput = true;
                }
                List<String> l_rec = new ArrayList<String>();

                l_rec.add(String.valueOf(l_rset.getInt(1)));
                l_rec.add(String.valueOf(l_rset.getInt(2)));
                l_rec.add(String.valueOf(l_rset.getInt(3)));
                l_rec.add(String.valueOf(l_rset.getLong(4)));
                // An unknown virtual server ID aborts the listing with InternalException. It is
                // not an SQLException, so the catch below leaves it unwrapped, and rows already
                // printed remain.
                String l_virtualServer = p_virtualServers.get(l_rset.getInt(5));
                if (l_virtualServer == null)
                {
                    throw new InternalException("VerifyCorruptedBlobs:333; Unknow virtual server with ID: " + l_rset.getInt(5));
                }
                l_rec.add(l_virtualServer);
                l_rec.add(l_rset.getString(6));
                getScript().logTableRow(l_rec);
            }
            if (!l_headerOutput)
            {
                getScript().log("No corrupt BLOBs found.");
            }
        } catch (SQLException l_se)
        {
            // SQL failures are rethrown as StorageServerException together with the context.
            throw new StorageServerException("VerifyCorruptedBlobs:344", l_se, l_context);
        }
        finally
        {
            // Close failures are swallowed so that they cannot replace an exception already
            // propagating from the try block.
            if (l_rset != null)
            {
                try
                {
                    l_rset.close();
                } catch (SQLException l_exNOP)
                {
                }
            }
            if (l_stmt != null)
            {
                try
                {
                    l_stmt.close();
                } catch (SQLException l_exNOP)
                {
                }
            }
            if (l_context != null)
            {
                l_context.rollbackContext();
            }
        }
    }

    /**
     * Main program, proceeds the operation restore.
     *
     * @throws BridelinException
     */
    private void restoreBlob(String p_docStoreName, int p_blobId, Map<Integer, String> p_virtualServers) throws BridelinException
    {
        Context l_context = null;
        BinaryObject l_newObject = null;
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            l_context = AdminUtil.getContextForAdmin("restoreCorruptedBlob");
            // A JDBCConnection is used here because sqlClassLookup is needed to obtain the
            // revision SQL helper.
            JDBCConnection l_conn = ((ContextImpl) l_context).getDBConnection(p_docStoreName);
            getScript().log("Restoring versions referencing blob id \"" + p_blobId + "\"");

            // Selects every version pointing at the BLOB ID, whether or not an XYF_BLOBS row
            // exists for it, ordered the same way as the find listing.
            String l_sqlClause = "SELECT XU.FILE_ID, XFV.VERSION, XFV.FILE_VERSION_ID,"
                    + " XF.FILE_SIZE, XU.VIRTUAL_SERVER, XU.FULL_PATH"
                    + " FROM XYF_URLS XU, XYF_FILE_VERSIONS XFV, XYF_FILES XF WHERE XFV.FILE_ID = XU.FILE_ID AND XU.FILE_ID = XF.FILE_ID"
                    + " AND XFV.BLOB_ID = ?"
                    + " ORDER BY XU.FULL_PATH, XU.FILE_ID, XFV.VERSION";

            l_stmt = l_conn.prepareStatement(l_sqlClause);
            // The BLOB ID is bound as a parameter rather than concatenated into the SQL text.
            l_stmt.setInt(1, p_blobId);
            l_rset = l_stmt.executeQuery();

            int l_count = 0;
            while (l_rset.next())
            {
                if (l_count == 0)
                {
                    LinkedHashMap<String,Integer> l_header = new LinkedHashMap<String,Integer>();
                    l_header.put("FILE_ID", 10);
                    l_header.put("VERSION", 7);
                    l_header.put("FILE_SIZE", 10);
                    l_header.put("VIRT_SERV", 10);
                    l_header.put("FULL_PATH", 10);
                    getScript().logTableHeader(l_header);
                }
                int l_fileId = l_rset.getInt(1);
                int l_version = l_rset.getInt(2);
                int l_fileVersionId = l_rset.getInt(3);
                long l_fileSize = l_rset.getLong(4);
                int l_vServer = l_rset.getInt(5);
                String l_path = l_rset.getString(6);

                // The new binary object is created once, from the source stream, on the first
                // matching row. Every later version is repointed to the same new BLOB ID, and when
                // no row matches the stream is never read.
                if (l_newObject == null)
                {
                    l_newObject = BinaryObject.createBinaryObject(l_conn, l_context, getBlobSource(), Long.MAX_VALUE);
                }
                RevisionSql l_revSql = (RevisionSql) l_conn.sqlClassLookup("com.bridelin.fileSystem.Revision");
                // Each version is updated by its FILE_VERSION_ID, so only the versions selected
                // above are repointed, each to the new BLOB.
                l_revSql.setBlobID(l_conn, l_fileVersionId, l_newObject.getBlobID());
                l_newObject.markWriteDone(l_conn);

                List<String> l_rec = new ArrayList<String>();
                l_rec.add(String.valueOf(l_fileId));
                l_rec.add(String.valueOf(l_version));
                l_rec.add(String.valueOf(l_fileSize));
                String l_virtualServer = p_virtualServers.get(l_vServer);
                // Here an unknown virtual server is shown as "<unknown>" instead of aborting the
                // way the find listing does.
                l_rec.add(StringUtils.isEmpty(l_virtualServer) ? "<unknown>" : l_virtualServer);
                l_rec.add(l_path);
                getScript().logTableRow(l_rec);
                l_count++;
            }
            if (l_count == 0)
            {
                getScript().log("There are no files referencing the BLOB (\"" + p_blobId + "\").");
            }
            else if (l_count > 0)
            {
                // l_count selects singular or plural wording; for example, 3 rows print "Restored
                // 3 file version contents.".
                getScript().log("Restored " + (l_count == 1 ? "1 file version content" : (l_count + " file version contents")) + ".");
            }
            // Commits even when no rows matched. Clearing l_context afterwards stops the finally
            // block from rolling back committed work, while any earlier exception leaves it set so
            // the updates are rolled back.
            l_context.commitContext();
            l_context = null;

        } catch (SQLException l_se)
        {
            // SQL failures are wrapped together with the context, which is still set because the
            // commit has not happened yet.
            throw new StorageServerException("VerifyCorruptedBlobs:425", l_se, l_context);
        }
        finally
        {
            if (l_rset != null)
            {
                try
                {
                    l_rset.close();
                } catch (SQLException l_exNOP)
                {
                }
            }
            if (l_stmt != null)
            {
                try
                {
                    l_stmt.close();
                } catch (SQLException l_exNOP)
                {
                }
            }
            if (l_context != null)
            {
                l_context.rollbackContext();
            }
        }
    }

    /**
     * Returns an operation to do.
     *
     * @return operatio to do
     */
    private Operation getOperation()
    {
        return m_operation;
    }

    private ApirunUtility getScript()
    {
        return m_script;
    }

    /**
     * Returns source of BLOB data.
     *
     * @return Source of BLOB data
     */
    private FileInputStream getBlobSource()
    {
        return m_blobSource;
    }

    /**
     * Returns BLOB ID for repair
     *
     * @return BLOB ID for repair
     */
    private int getBlobIdToFix()
    {
        return m_blobId;
    }

    /**
     * Returns Document store ID.
     *
     * @return Document store ID
     */
    private String getDocStoreName()
    {
        return m_docStoreName;
    }

    /**
     * Operation to do
     */
    private Operation m_operation = null;

    /**
     * Utility to run.
     */
    private ApirunUtility m_script;

    /**
     * ID of the BLOB to restore
     */
    private int m_blobId;

    /**
     * Docstore ID.
     */
    private String m_docStoreName;

    /**
     * Will read source data from this file. Is null if is not specified.
     */
    private FileInputStream m_blobSource;

    /**
     * Option for blob id.
     */
    private static final String OPTION_BLOB_ID = "b";

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/VerifyCorruptedBlobs.java#11 $");
    }

}
