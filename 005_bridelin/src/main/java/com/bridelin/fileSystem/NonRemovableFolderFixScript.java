/*
 * Command-line maintenance utility that either reports rows of one file/folder ID plus two paths,
 * returned by a per-document-store duplicate query, or removes a list of files/folders read from
 * an input file. main registers the options, checks each action against the input and output files
 * it needs, builds an instance and calls proceed. proceed starts the server, resolves the virtual
 * server and an admin context, then dispatches on the operation. Removal runs in two passes: every
 * input entry is first checked with getEntryRemovableStatus and the context is rolled back; only
 * if all entries passed is each one found again, deleted and committed by itself. Input lines are
 * split by parseInputLine and parseQuoted, a small comma-and-quote tokenizer.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.InputStreamUTF8Reader;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.sql.NonRemovableFolderFixScriptSql;
import com.bridelin.fileSystem.trash.TrashUtil;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.api.ApirunUtility;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/*
 * This script finds/removes files/folders using its Id, path or by removing files located directly in the root
 */
public class NonRemovableFolderFixScript {

	/**
	 * Each constant pairs the action name typed on the command line with the help text registered
	 * by addOptions; getOperationFromName matches the action name, not the constant name.
	 */
	public enum Operation {
		//@formatter:off
		OP_DETECT("detect", "creates an output file containing list of non-removable folders. The output file can be used as the input file for other script actions. "
				+ "This action requires to specify the output (log) file defined by option "
				+ "\"" + ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.OUTPUT_FILE) + "\"."),
		
		/**
		 * Action name saferemove: entries are matched by both ID and path, and a non-empty folder
		 * outside any trash can is refused.
		 */
		OP_REPAIR("saferemove", "safely removes files/folders i.e. in case of folder it must be empty if it is outside of the trash. The list of files/folders to be "
				+ "removed is given by (option \"" + ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.INPUT_FILE) + "\")."),

		/**
		 * forceremove matches entries by path only and has no emptiness check.
		 */
		OP_DELETE("forceremove", "removes files/folders. The list of files/folders to be removed is given by "
				+ "(option \"" + ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.INPUT_FILE) + "\")."),
		
		/**
		 * removefromroot deletes the file's database rows through deleteRootEntry instead of
		 * calling the entry's own delete.
		 */
		OP_DELETE_FROM_ROOT("removefromroot", "removes files from the root. The list of files to be removed is given by "
				+ "(option \"" + ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.INPUT_FILE) + "\")."),
		
		;
		
		//@formatter:on

		Operation(String p_actionName, String p_description) {
			m_actionName = p_actionName;
			m_description = p_description;
		}

		String getActionName() {
			return m_actionName;
		}

		String getDescription() {
			return m_description;
		}

		/**
		 * Linear scan with an exact, case-sensitive match; an unknown or null name yields null.
		 */
		public static Operation getOperationFromName(String p_actionName) {
			for (Operation l_operation : Operation.values()) {
				if (l_operation.getActionName().equals(p_actionName)) {
					return l_operation;
				}
			}

			return null;
		}

		private String m_actionName = null;
		private String m_description = null;
	}

	/**
	 * Validation runs in stages, each guarded by areArgsOk, so a failure recorded by
	 * invalidArgumentFound in one stage skips the later stages and ends in printHelpAndError with
	 * ARGUMENT_ERROR. Any exception is logged and mapped to EXCEPTION, and System.exit in the
	 * outer finally runs with the code returned by finishScript.
	 */
	public static void main(String[] p_args) {
		ApirunUtility l_script = new ApirunUtility("nonRemovableFolderFixScript", 0, NonRemovableFolderFixScript.getUtilityUsage());
		ApirunUtility.ScriptResult l_exitCode = ApirunUtility.ScriptResult.SUCCESS;

		FileInputStream l_sourceInputStream = null;

		try {
			addOptions(l_script);
			l_script.parseCommandLine(p_args);

			Operation l_operation = null;
			String l_vsname = null;

			try {
				if (l_script.areArgsOk()) {
					l_operation = Operation.getOperationFromName(l_script.getActionOptionStringValue());

					l_vsname = l_script.getOptionVirtualServer();

					// The input stream is opened before the per-action checks so that detect can
					// reject a supplied input file and the remove actions can require one.
					java.io.File l_sourceFile = l_script.getOptionInputFile();
					if (l_sourceFile != null) {
						try {
							l_sourceInputStream = new FileInputStream(l_sourceFile);
						}
						catch (IOException l_ex) {
							l_script.invalidArgumentFound("Unable to read file \"" + l_sourceFile.getPath() + "\" because of:\n" + l_ex.getMessage());
						}

					}
				}

				if (l_script.areArgsOk()) {
					switch (l_operation) {
						case OP_DETECT:
							if (l_sourceInputStream != null) {
								l_script.invalidArgumentFound("\"" + Operation.OP_DETECT.getActionName() + "\"  does not need any other options");
							}
							if (l_script.getOptionOutputFile() == null) {
								l_script.invalidArgumentFound("\"" + Operation.OP_DETECT.getActionName() + "\"  requires output file.");
							}
							break;

						case OP_REPAIR:
						case OP_DELETE:
						case OP_DELETE_FROM_ROOT:
							// All three remove actions need both files: the input lists the
							// entries, the output file receives the log and the summary line.
							if (l_script.getOptionOutputFile() == null) {
								l_script.invalidArgumentFound("\"" + Operation.OP_REPAIR.getActionName() + "\", \"" + Operation.OP_DELETE.getActionName() + "\" and \"" + Operation.OP_DELETE_FROM_ROOT.getActionName() + "\" requires output file.");
							}
							if (l_sourceInputStream == null) {
								l_script.invalidArgumentFound("\"" + Operation.OP_REPAIR.getActionName() + "\", \"" + Operation.OP_DELETE.getActionName() + "\" and \"" + Operation.OP_DELETE_FROM_ROOT.getActionName() + "\" requires input file.");
							}
							break;

						default:
							throw new InternalException("Unrecognized Operation: \"" + l_operation + "\"");
					}

				}

				if (l_script.areArgsOk()) {
					NonRemovableFolderFixScript l_instance = null;

					switch (l_operation) {
						case OP_DETECT:
							// Detect uses the constructor that passes no input stream.
							l_instance = new NonRemovableFolderFixScript(l_script, l_vsname);
							break;

						case OP_REPAIR:
						case OP_DELETE:
						case OP_DELETE_FROM_ROOT:
							l_instance = new NonRemovableFolderFixScript(l_operation, l_script, l_vsname, l_sourceInputStream);
							break;

						default:
							break;
					}

					if (l_instance != null) {
						l_instance.proceed();
					}
				}

				if (!l_script.areArgsOk()) {
					l_script.printHelpAndError();
					l_exitCode = ApirunUtility.ScriptResult.ARGUMENT_ERROR;
				}
			}
			finally {

				// The stream is closed here whatever the outcome, after proceed has finished
				// reading it.
				if (l_sourceInputStream != null) {
					l_sourceInputStream.close();
				}

			}
		}
		catch (Exception l_e) {
			l_script.log(l_e);
			l_exitCode = ApirunUtility.ScriptResult.EXCEPTION;
		}
		finally {
			System.exit(l_script.finishScript(l_exitCode));
		}
	}

	private String getVirtualServer() {
		return m_virtualServerName;
	}

	private FileInputStream getFileInputStream() {
		return m_inputFileStream;
	}

	/**
	 * Public form taking the script first; it only reorders arguments to reach the private
	 * constructor, since the two orders form distinct signatures.
	 */
	public NonRemovableFolderFixScript(ApirunUtility p_script, Operation p_operation, String p_virtualServer, FileInputStream p_inputFileStream) throws InternalException {
		this(p_operation, p_script, p_virtualServer, p_inputFileStream);
	}

	public NonRemovableFolderFixScript(ApirunUtility p_script, String p_virtualServer) throws InternalException {
		this(Operation.OP_DETECT, p_script, p_virtualServer, null);
	}

	/**
	 * Stores all instance state; the virtual server name may still be null here and is resolved to
	 * the default in proceed.
	 */
	private NonRemovableFolderFixScript(Operation p_operation, ApirunUtility p_script, String p_virtualServer, FileInputStream p_inputFileStream) throws InternalException {
		if (p_script == null) {
			throw new InternalException("ScriptUtility can not be null.");
		}

		// check operation type
		switch (p_operation) {
			case OP_DETECT:
			case OP_REPAIR:
			case OP_DELETE:
			case OP_DELETE_FROM_ROOT:
				m_operation = p_operation;
				m_script = p_script;
				m_inputFileStream = p_inputFileStream;
				m_virtualServerName = p_virtualServer;
				break;

			default:
				throw new InternalException("InvalidFileNameScript:196 \"" + p_operation + "\" is not a valid value for action.");
		}

	}

	/**
	 * LinkedHashMap keeps the actions in enum declaration order for the help text; the common
	 * options are all declared optional because main enforces the per-action requirements itself.
	 */
	private static void addOptions(ApirunUtility p_script) throws BridelinException {
		LinkedHashMap<String, String> l_actions = new LinkedHashMap<String, String>(Operation.values().length);
		for (Operation l_operation : Operation.values()) {
			l_actions.put(l_operation.getActionName(), l_operation.getDescription());
		}

		p_script.addActionOption(l_actions);

		p_script.addCommonOption(ApirunUtility.CommonOptions.VIRTUAL_SERVER, ApirunUtility.Optionality.OPTIONAL, " If not specified then the default virtual server is used.");

		p_script.addCommonOption(ApirunUtility.CommonOptions.INPUT_FILE, ApirunUtility.Optionality.OPTIONAL, "Input file containing files/folders to be removed. The file has to follow the defined in utility usage.");

		p_script.addCommonOption(ApirunUtility.CommonOptions.OUTPUT_FILE, ApirunUtility.Optionality.OPTIONAL, ApirunUtility.getCommmonOptionDescription(ApirunUtility.CommonOptions.OUTPUT_FILE) + " When used with action \"" + Operation.OP_REPAIR.getActionName() + "\" the output file contains non-removable folders information. " + "This file can be used then as a base for input file "
			+ "for actions: " + Operation.OP_REPAIR.getActionName() + ",  " + Operation.OP_DELETE.getActionName() + ". When used with other options this output file contains common logging information.");

		p_script.addBridelinLogFileOption(ApirunUtility.Optionality.OPTIONAL);
	}

	/**
	 * Builds the help text that describes the expected input line format for each remove action,
	 * including the quoting rule for names containing commas.
	 */
	private static String getUtilityUsage() {
		StringBuilder l_result = new StringBuilder();
		l_result.append("This utility finds/removes non-removable folders. It can also delete any file/folder or files located directly in the root.\n\n");
		l_result.append("When the option ").append(ApirunUtility.getShortOptionNameForHelp(

		ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.INPUT_FILE))).append(" is used then the input file has to honor the following rules. ").append("The structure for each line in case of action '").append(Operation.OP_REPAIR.getActionName()).append("':\n\"File/folder Id\",\"File/folder path\"")
				.append("\n In case of action '").append(Operation.OP_DELETE.getActionName()).append("':\n \"File/folder path\"").append("\n").append("In case of action '").append(Operation.OP_DELETE_FROM_ROOT.getActionName()).append("':\n \"//File path\" or if the path with 2 leading slashes can't be found use: \"/File path\"").append(" \n").append("Be careful. When file/folder name ").append("contains a comma you have to enclose the name into double quotes.");
		return l_result.toString();
	}

	/**
	 * Finds/removes non-removable folders
	 */
	public void proceed() throws BridelinException, SQLException {
		// start the server
		getScript().runServer();
		// A missing name is replaced with the default virtual server's name, or an exception is
		// thrown, so later getVirtualServer calls, including those in getEntryRemovableStatus, see
		// a non-null name.
		if (getVirtualServer() == null) {
			m_virtualServerName = VirtualServer.getDefaultVirtualServer().getName();
			if (m_virtualServerName == null) {
				throw new InternalException("Can not get default virtual server.");
			}
		}

		Context l_context = null;
		VirtualServer l_vserver = null;
		try {
			// The admin context carries every lookup and deletion below; the finally block rolls
			// it back, so anything not explicitly committed is discarded.
			l_context = AdminUtil.getContextForAdmin("127.0.0.1");

			// check virtual server
			if (getVirtualServer() != null) {
				// An unknown name records an argument error and returns without touching anything;
				// main then sees areArgsOk false and prints help.
				l_vserver = VirtualServer.find(getVirtualServer());
				if (l_vserver == null) {
					getScript().invalidArgumentFound("Virtual server does not exist: " + getVirtualServer());
					return;
				}
			}
			else {
				l_vserver = VirtualServer.getDefaultVirtualServer();
			}

			switch (getOperation()) {
				case OP_DETECT:
					getScript().log("Searching for non-removable files/folders on virtual server: " + getVirtualServer());
					// Detect only reads and logs; nothing is deleted or committed.
					DuplicateEntryInfo[] l_duplicateEntryInfo = getDuplicateEntries(l_vserver.getID(), l_context);

					logDuplicateEntries(l_duplicateEntryInfo);
					break;

				case OP_REPAIR:
				case OP_DELETE:
				case OP_DELETE_FROM_ROOT:
					// An unreadable or malformed input file yields an empty array, which lands in
					// the else branch that reports corrupted data.
					EntryInfo[] l_entryInfo = readInputFile(getFileInputStream());
					EntryRemovableStatus l_removableStatus = null;
					boolean l_allEntriesRemovable = true;

					if (l_entryInfo.length > 0) {
						// check removable statuses for all entries
						for (int l_index = 0; l_allEntriesRemovable && l_index < l_entryInfo.length; l_index++) {
							// The loop condition stops at the first entry that is not removable,
							// so only that entry's reason is logged in one run.
							l_removableStatus = getEntryRemovableStatus(l_entryInfo[l_index], l_context);

							// log if entry can not be removed.
							if (l_removableStatus != EntryRemovableStatus.REMOVABLE) {
								l_allEntriesRemovable = false;
								getScript().log("File/folder: " + l_entryInfo[l_index].getEntryPath() + " can not be removed. Reason: " + getEntryRemovableStatusUserMessage(l_removableStatus));
							}
						}
						// rollback context because it contains prepared transaction
						l_context.rollbackContext();

						// The rollback just before discards whatever the checks left in the
						// context, so deletion starts in a fresh transaction; nothing is deleted
						// unless every entry passed.
						if (l_allEntriesRemovable) {
							// no errors - we can do the remove operation
							int l_successfullyRemovedEntries = 0;
							FileSystemEntry l_entry = null;

							// Each entry is looked up again with the same rule the check used,
							// because the rollback dropped earlier lookups; an entry no longer
							// found is skipped and not counted. Example: three entries where one
							// vanished between passes gives the summary 2 of 3.
							for (int i = 0; i < l_entryInfo.length; i++) {
								// find entry we have to delete
								if (Operation.OP_REPAIR.equals(getOperation())) {
									l_entry = findEntry(l_entryInfo[i].getEntryId(), l_entryInfo[i].getEntryPath(), l_vserver, l_context);
								}
								else
								if (Operation.OP_DELETE.equals(getOperation())) {
									l_entry = FileSystem.findEntry(l_vserver, l_entryInfo[i].getEntryPath(), true, l_context);
								}
								else
								if (Operation.OP_DELETE_FROM_ROOT.equals(getOperation())) {
									l_entry = findRootEntry(l_entryInfo[i].getEntryPath(), l_vserver, l_context);
								}
								else {
									throw new InternalException(NonRemovableFolderFixScript.class.getName() + ":198 Can't delete entry for this type of script action: " + getOperation().getActionName());
								}

								if (l_entry != null) {
									// found entry we want to delete
									if (Operation.OP_DELETE_FROM_ROOT.equals(getOperation())) {
										// Root files are removed row by row in their document
										// store rather than through the entry's delete.
										deleteRootEntry((File) l_entry, l_context);
									}
									else {
										l_entry.delete(true);
									}
									// Committing per entry means an exception later in the loop
									// leaves earlier deletions in place; the finally rollback only
									// undoes the entry in progress.
									l_context.commitContext();

									l_successfullyRemovedEntries++;
								}
							}

							getScript().log("Summary: " + l_successfullyRemovedEntries + " of " + l_entryInfo.length + " files/folders were removed.");
						}
						else {
							// not all files/folders are removable
							getScript().log(ApirunUtility.LogTarget.FILE_AND_SYSTEM_OUT, "Not all files/folders can be removed. Fix the problems reported in the log file " + " and try again.");
						}
					}
					else {
						getScript().log("The input file does not contain any files/folders to delete or contains corrupted data.");
					}
					break;

				default:
					break;
			}

		}
		finally {
			if (l_context != null) {
				l_context.rollbackContext();
			}

		}
	}

	/**
	 * Decides whether one input entry may be removed under the current operation without deleting
	 * anything; it finds the virtual server by name on every call. REMOVABLE is the default and
	 * each case may downgrade it.
	 */
	private EntryRemovableStatus getEntryRemovableStatus(EntryInfo p_entryInfo, Context p_context) throws BridelinException {
		EntryRemovableStatus l_removableStatus = EntryRemovableStatus.REMOVABLE;
		VirtualServer l_vserver = VirtualServer.find(getVirtualServer());

		// check entry name/id
		// if missing or duplicate do not delete
		switch (getOperation()) {
			case OP_REPAIR:
				if (p_entryInfo.isEntryIdOk()) {
					FileSystemEntry l_entry = findEntry(p_entryInfo.getEntryId(), p_entryInfo.getEntryPath(), l_vserver, p_context);

					// A path that exists but whose ID does not match also counts as non-existing,
					// because findEntry returns null for it.
					if (l_entry == null) {
						l_removableStatus = EntryRemovableStatus.NON_EXISTING_ENTRY;
					}
					else if (l_entry instanceof FileSystemDirectory) {
						// check for an empty folder (if file then ignore)
						FileSystemDirectory l_directory = (FileSystemDirectory) l_entry;
						// check for an empty folder which is not in trash 
						if (!TrashUtil.isAnyParentATrashCan(l_entry, p_context) && l_directory.getNumberReadableImmediateChildren() > 0) {
							// Folders under any trash can pass even when non-empty, and files are
							// never checked for children.
							l_removableStatus = EntryRemovableStatus.NON_EMPTY_DIRECTORY_OUT_OF_TRASH;
						}
					}
				}
				else if (p_entryInfo.getEntryId() < 0) {
					l_removableStatus = EntryRemovableStatus.NEGATIVE_INTEGER_ENTRY_ID;
				}
				else if (p_entryInfo.getEntryId() == 0) {
					l_removableStatus = EntryRemovableStatus.NON_INTEGER_ENTRY_ID;
				}
				break;

			case OP_DELETE:
				// check if entry exists
				FileSystemEntry l_entry = FileSystem.findEntry(l_vserver, p_entryInfo.getEntryPath(), true, p_context);

				if (l_entry == null) {
					l_removableStatus = EntryRemovableStatus.NON_EXISTING_ENTRY;
				}
				break;

			case OP_DELETE_FROM_ROOT:
				// The path is looked up across all document stores by findRootEntry, which only
				// returns a single File match.
				FileSystemEntry l_rootEntry = findRootEntry(p_entryInfo.getEntryPath(), l_vserver, p_context);

				if (l_rootEntry == null) {
					l_removableStatus = EntryRemovableStatus.NON_EXISTING_ENTRY;
				}
				else if (l_rootEntry instanceof File && StringUtils.stripStart(p_entryInfo.getEntryPath(), "/").equals(FileSystemUtil.getBaseName(p_entryInfo.getEntryPath()))) {
					// entry is file located directly in the root		
				}
				else {
					// Reached when the match is not a File or the path reaches below root.
					// Example: //a.txt strips to a.txt and passes when getBaseName returns a.txt;
					// /dir/a.txt strips to dir/a.txt and passes only if getBaseName returns that
					// whole string.
					l_removableStatus = EntryRemovableStatus.NON_ROOT_FILE;
				}

				break;

			default:
				throw new InternalException(NonRemovableFolderFixScript.class.getName() + ":361 Can't get removable status for this type of script action: " + getOperation());
		}

		return l_removableStatus;
	}

	/**
	 * Finds the entry by path, then accepts it only if the numeric part of its entry ID equals the
	 * ID from the input line; otherwise returns null, so callers treat an ID mismatch like a
	 * missing entry.
	 */
	private FileSystemEntry findEntry(int p_entryId, String p_entryName, VirtualServer p_vserver, Context p_context) throws BridelinException {
		FileSystemEntry l_entry = FileSystem.findEntry(p_vserver, p_entryName, true, p_context);
		if (l_entry != null) {
			int l_entryIdIntegerValue = 0;
			String[] l_entryIdTokens = l_entry.getEntryID().split("_");

			// Only IDs with exactly two underscore-separated parts are parsed: 123_4 gives 123,
			// compared by absolute value. Any other shape leaves 0, which matches only an input ID
			// of 0; a non-numeric first part throws NumberFormatException.
			if (l_entryIdTokens != null && l_entryIdTokens.length == 2) {
				l_entryIdIntegerValue = Integer.valueOf(l_entryIdTokens[0]);
				l_entryIdIntegerValue = Math.abs(-l_entryIdIntegerValue);
			}

			if (l_entryIdIntegerValue == p_entryId) {
				return l_entry;
			}
			else {
				return null;
			}
		}
		else {
			return null;
		}
	}

	/**
	 * Searches every document store for the path and returns the first single File hit, or null
	 * when no store yields one.
	 */
	private static File findRootEntry(String p_entryPath, VirtualServer p_vserver, Context p_context) throws BridelinException {
		File l_entry = null;

		String[] l_allDocumentStores = DocumentStore.getAllDocumentStoreNames(p_context);
		for (int i = 0; i < l_allDocumentStores.length; i++) {
			Vector<DirectoryEntry> l_return = new Vector<DirectoryEntry>(10);
			// Depth 0 together with the full path limits the query to that exact path; results are
			// added to the vector passed in.
			DirectoryEntry.getDirectoryEntriesFromDepthAndFullPath(l_allDocumentStores[i], p_vserver, p_entryPath, 0, "", "", "",
					null, null, null, QueryRange.NO_RANGE, 0, false, (ContextImpl) p_context, l_return);

			// A result of several entries or a non-File entry is ignored and the next store is
			// tried.
			if (l_return != null && l_return.size() == 1 && l_return.get(0) instanceof File) {
				// found special entry in root
				l_entry = (File) l_return.get(0);
				break;
			}
		}

		return l_entry;
	}
	
	
	/*
	 * When dealing with a non-removable files in root, we cannot simply remove the entry from the files table
	 * we should also remove all its references from other tables
	 */
	private static void deleteRootEntry(File p_file, Context p_context) throws BridelinException, SQLException{
		
		// Deletes rows keyed by this file's ID from ten tables over the document store's
		// connection taken from the context; nothing is committed here, proceed commits once this
		// returns. Properties are matched on PROPERTY_OWNER_ID instead of FILE_ID.
		JDBCConnection l_conn = null;
		PreparedStatement l_stmt = null;
		
		try {
			l_conn = ((ContextImpl) p_context).getDBConnection(p_file.getDocstoreName());
			// xyf_urls
			l_stmt = l_conn.prepareStatement("DELETE FROM XYF_URLS WHERE FILE_ID = ?");
			l_stmt.setInt(1, p_file.getID());
			l_stmt.execute();
			// Each statement is closed and nulled right after use, so the finally block only
			// closes one left open by an exception.
			l_stmt.close();
			l_stmt = null;
			
			// xyf_comments
			l_stmt = l_conn.prepareStatement("DELETE FROM XYF_COMMENTS WHERE FILE_ID = ?");
			l_stmt.setInt(1, p_file.getID());
			l_stmt.execute();
			l_stmt.close();
			l_stmt = null;
			
			// XYF_ENTRY_ACLS
			l_stmt = l_conn.prepareStatement("DELETE FROM XYF_ENTRY_ACLS WHERE FILE_ID = ?");
			l_stmt.setInt(1, p_file.getID());
			l_stmt.execute();
			l_stmt.close();
			l_stmt = null;
			
			// XYF_FILES
			l_stmt = l_conn.prepareStatement("DELETE FROM XYF_FILES WHERE FILE_ID = ?");
			// The main file row goes after URLs, comments and ACLs and before locks, versions and
			// the rest; all deletes run on the same connection.
			l_stmt.setInt(1, p_file.getID());
			l_stmt.execute();
			l_stmt.close();
			l_stmt = null;
			
			// XYF_FILE_LOCKS
			l_stmt = l_conn.prepareStatement("DELETE FROM XYF_FILE_LOCKS WHERE FILE_ID = ?");
			l_stmt.setInt(1, p_file.getID());
			l_stmt.execute();
			l_stmt.close();
			l_stmt = null;
			
			// XYF_FILE_VERSIONS
			l_stmt = l_conn.prepareStatement("DELETE FROM XYF_FILE_VERSIONS WHERE FILE_ID = ?");
			l_stmt.setInt(1, p_file.getID());
			l_stmt.execute();
			l_stmt.close();
			l_stmt = null;
			
			// XYF_PROPERTIES
			l_stmt = l_conn.prepareStatement("DELETE FROM XYF_PROPERTIES WHERE PROPERTY_OWNER_ID = ?");
			l_stmt.setInt(1, p_file.getID());
			l_stmt.execute();
			l_stmt.close();
			l_stmt = null;
			
			// XYF_SIZE_OFFSET
			l_stmt = l_conn.prepareStatement("DELETE FROM XYF_SIZE_OFFSET WHERE FILE_ID = ?");
			l_stmt.setInt(1, p_file.getID());
			l_stmt.execute();
			l_stmt.close();
			l_stmt = null;
			
			// XYF_SIZE_OFFSET_COMMITTED
			l_stmt = l_conn.prepareStatement("DELETE FROM XYF_SIZE_OFFSET_COMMITTED WHERE FILE_ID = ?");
			l_stmt.setInt(1, p_file.getID());
			l_stmt.execute();
			l_stmt.close();
			l_stmt = null;
			
			// XYF_SUBSCRIPTIONS
			l_stmt = l_conn.prepareStatement("DELETE FROM XYF_SUBSCRIPTIONS WHERE FILE_ID = ?");
			l_stmt.setInt(1, p_file.getID());
			l_stmt.execute();
			l_stmt.close();
			l_stmt = null;
			
		}
		finally {
			
			if (l_stmt != null) {
				l_stmt.close();
			}
			
		}
		
		
	}
	

	/**
	 * Reads the whole input as UTF-8 lines and turns each into an EntryInfo. The first line that
	 * does not split into the expected field count, two for saferemove and one for the other
	 * removes, records an argument error and discards everything read so far. A blank line splits
	 * into zero fields and so also aborts; an IOException returns an empty array without an
	 * argument error.
	 */
	private EntryInfo[] readInputFile(FileInputStream p_fileInputStream) {
		List<EntryInfo> l_entries = new ArrayList<EntryInfo>();

		try {
			try (BufferedReader l_bufferedReader = new BufferedReader(new InputStreamUTF8Reader(new DataInputStream(p_fileInputStream)));) {
				String l_parsingError = "Invalid input data. Use comma-delimited format with names enclosed in double quotes.";
				String l_stringLine;
				while ((l_stringLine = l_bufferedReader.readLine()) != null) {
					String[] l_tokens = null;
					EntryInfo l_entryInfo = null;

					if (Operation.OP_REPAIR.equals(getOperation())) {
						l_tokens = parseInputLine(l_stringLine);
						if (l_tokens == null || l_tokens.length != 2) {
							getScript().invalidArgumentFound(l_parsingError);
							return new EntryInfo[0];
						}

						l_entryInfo = new EntryInfo(l_tokens[0], l_tokens[1]);
					}
					else if (Operation.OP_DELETE.equals(getOperation()) || Operation.OP_DELETE_FROM_ROOT.equals(getOperation())) {
						// delete/removefromroot operations expect only path
						l_tokens = parseInputLine(l_stringLine);
						if (l_tokens == null || l_tokens.length != 1) {
							getScript().invalidArgumentFound(l_parsingError);
							return new EntryInfo[0];
						}

						l_entryInfo = new EntryInfo(l_tokens[0]);
					}
					else {
						// Detect never reads input, so it gets an empty result.
						return new EntryInfo[0];
					}

					if (l_entryInfo != null) {
						l_entries.add(l_entryInfo);
					}

				}
			}
		}
		catch (IOException l_ioEx) {
			return new EntryInfo[0];
		}

		EntryInfo[] l_result = l_entries.toArray(new EntryInfo[l_entries.size()]);
		return l_result;
	}

	/**
	 * One parsed input line. The two-argument form parses the ID: non-numeric text stores 0 and
	 * clears the flag, a negative number keeps its value but clears the flag. The path-only form
	 * leaves ID 0 with the flag set, since the delete actions never read the ID.
	 */
	private static class EntryInfo {

		public EntryInfo(String p_entryId, String p_entryPath) {
			try {
				m_entryId = Integer.valueOf(p_entryId);
			}
			catch (NumberFormatException l_ex) {
				m_entryIdOk = false;
				m_entryId = 0;
			}

			// negative number found
			if (m_entryId < 0) {
				m_entryIdOk = false;
			}

			m_entryPath = p_entryPath;
		}

		public EntryInfo(String p_entryPath) {
			m_entryPath = p_entryPath;
		}

		public int getEntryId() {
			return m_entryId;
		}

		public String getEntryPath() {
			return m_entryPath;
		}

		public boolean isEntryIdOk() {
			return m_entryIdOk;
		}

		private int m_entryId = 0;
		private String m_entryPath = null;
		private boolean m_entryIdOk = true;
	}

	private static final String SEPARATOR = ",\"";

	/**
	 * Splits a comma-separated line into fields, keeping commas and quotes as tokens so quoting
	 * can be tracked. Unquoted runs become fields as they stand, surrounding spaces included;
	 * quoted runs go to parseQuoted. Returns null for an unterminated quote or a quote right after
	 * unquoted text, such as ab"c. Example: 12,"/a,b" yields 12 and /a,b.
	 */
	private String[] parseInputLine(String p_data) {
		Collection l_resultData = new ArrayList();
		StringTokenizer l_st = new StringTokenizer(p_data, ",\"", true);

		String l_lastToken = null;
		while (l_st.hasMoreElements()) {
			String l_currToken = l_st.nextToken();
			if (l_currToken.equals("\"")) {
				if (l_lastToken != null && !l_lastToken.equals(",") && !l_lastToken.equals("\"")) {
					return null;
				}

				String[] l_quotedData = parseQuoted(l_st);
				// unterminated quoted value
				if (l_quotedData == null) {
					return null;
				}
				l_resultData.add(l_quotedData[0]);
				// parseQuoted reports whether the field ended at a comma; keeping that as the last
				// token lets a following comma read as an empty field, so "a",,x gives a, empty,
				// x.
				l_currToken = l_quotedData[1];
			}
			else if (!l_currToken.equals(",")) {
				l_resultData.add(l_currToken);
			}
			else if (l_currToken.equals(",") && (l_lastToken == null || l_lastToken.equals(",") || l_lastToken.equals("\""))) {
				l_resultData.add("");
			}
			l_lastToken = l_currToken;
		}

		// A trailing comma adds a final empty field, so x, gives x and an empty field.
		if (l_lastToken != null && l_lastToken.equals(",")) {
			l_resultData.add("");
		}

		return (String[]) l_resultData.toArray(new String[0]);
	}

	/**
	 * Consumes tokens after an opening quote and returns the field text plus what ended it: a
	 * comma when a closing quote was followed by a comma, an empty string when the line ended
	 * right after the closing quote, or null when no closing quote came. Example: "a""b" yields
	 * a"b.
	 */
	private String[] parseQuoted(StringTokenizer p_st) {
		String[] l_result = new String[2];

		String l_data = "";
		String l_quoteTermin = "";
		String l_currToken = null;
		boolean l_continue = true;

		while ((l_continue) && p_st.hasMoreTokens()) {
			l_currToken = p_st.nextToken();
			if (!l_currToken.equals("\"") && !l_currToken.equals(",")) {
				l_quoteTermin = "";
				l_data = l_data + l_currToken;
			}
			else
				l_quoteTermin = l_quoteTermin + l_currToken;
			// l_quoteTermin collects consecutive delimiter tokens and text resets it; a doubled
			// quote becomes one quote, a lone comma stays as text, and only a quote directly
			// followed by a comma closes the field.
			if (l_quoteTermin.equals(""))
				continue;
			if (l_quoteTermin.equals("\"\"")) {
				l_quoteTermin = "";
				l_data = l_data + "\"";
			}
			else if (l_quoteTermin.equals(",")) {
				l_quoteTermin = "";
				l_data = l_data + ",";
			}
			else {
				if (l_quoteTermin.equals("\",")) {
					l_continue = false;
				}
			}

		}

		l_result[0] = l_data;
		// Tokens ran out: the field is complete only if the last delimiter seen was a single
		// closing quote.
		if (l_continue) {
			if (!l_quoteTermin.equals("\""))
				return null;
			l_result[1] = "";
		}
		else {
			l_result[1] = ",";
		}

		return l_result;
	}

	/**
	 * One row of the duplicate query; ID and first path go through EntryInfo, so a non-numeric ID
	 * is kept as 0.
	 */
	private static class DuplicateEntryInfo extends EntryInfo {
		public DuplicateEntryInfo(String p_entryId, String p_firstPath, String p_secondPath) {
			super(p_entryId, p_firstPath);

			m_secondPath = p_secondPath;
		}

		public String getSecondPath() {
			return m_secondPath;
		}

		private String m_secondPath = null;
	}

	/**
	 * Writes a format header and one line per row, then a count; with no rows only a message is
	 * written, to both the file and standard output.
	 */
	private void logDuplicateEntries(DuplicateEntryInfo[] p_entryInfo) {
		if (p_entryInfo.length > 0) {
			// log file structure
			getScript().log("Each line of the output file has the following format:");
			getScript().log("\"File/folder Id\", \"First file/folder path\", \"Second file/folder path\"");

			// log entries to be removed
			for (DuplicateEntryInfo l_entryInfo : p_entryInfo) {
				// Each row is written as ID, then both paths in double quotes, comma-separated.
				getScript().log(l_entryInfo.getEntryId() + ",\"" + l_entryInfo.getEntryPath() + "\",\"" + l_entryInfo.getSecondPath() + "\"");
			}

			getScript().log("Found " + p_entryInfo.length + " removable files/folders.");
		}
		else {
			getScript().log(ApirunUtility.LogTarget.FILE_AND_SYSTEM_OUT, " No corrupted files/folders were found.");
		}
	}

	/**
	 * Runs the duplicate query on every document store for this virtual server and gathers all
	 * rows into one array; a name for which no store is found is skipped.
	 */
	private DuplicateEntryInfo[] getDuplicateEntries(int p_vserverId, Context p_context) throws BridelinException {
		String[] l_allDocumentStores = DocumentStore.getAllDocumentStoreNames(p_context);
		List<DuplicateEntryInfo> l_duplicateEntries = new ArrayList<DuplicateEntryInfo>();
		DocumentStore l_docStore = null;

		// iterate all document stores and find duplicate entries
		for (int i = 0; i < l_allDocumentStores.length; i++) {
			l_docStore = DocumentStore.findDocumentStore(l_allDocumentStores[i], p_context);
			if (l_docStore != null) {
				try {
					JDBCConnection l_dbcon = ((ContextImpl) p_context).getDBConnection(l_docStore.getName());

					// The SQL implementation is looked up on the connection by this class's name,
					// then cast to the helper type that runs the query.
					NonRemovableFolderFixScriptSql l_scriptSql = (NonRemovableFolderFixScriptSql) l_dbcon.sqlClassLookup(NonRemovableFolderFixScript.class.getName());

					JDBCResultSetWrapper l_rset = null;
					try {
						l_rset = l_scriptSql.getDuplicateEntries(l_dbcon, p_vserverId);

						// Column 1 is the ID, columns 2 and 3 the two paths.
						while (l_rset.next()) {
							String l_entryId = l_rset.getString(1);
							String l_firstPath = l_rset.getString(2);
							String l_secondPath = l_rset.getString(3);

							DuplicateEntryInfo l_duplicateEntryInfo = new DuplicateEntryInfo(l_entryId, l_firstPath, l_secondPath);
							l_duplicateEntries.add(l_duplicateEntryInfo);
						}
					}
					finally {
						if (l_rset != null) {
							l_rset.close();
						}

					}
				}
				catch (InternalException l_ie) {
					// InternalException from connection or query is rethrown as
					// StorageServerException with the context attached, ending the scan of later
					// stores.
					throw new StorageServerException(NonRemovableFolderFixScript.class.getName() + ":156", l_ie, p_context);
				}
			}
		}

		DuplicateEntryInfo[] l_result = l_duplicateEntries.toArray(new DuplicateEntryInfo[l_duplicateEntries.size()]);
		return l_result;
	}

	/**
	 * Result of getEntryRemovableStatus; each value other than REMOVABLE has a user message below.
	 */
	private enum EntryRemovableStatus {REMOVABLE, NON_EXISTING_ENTRY, NON_INTEGER_ENTRY_ID, NEGATIVE_INTEGER_ENTRY_ID, NON_EMPTY_DIRECTORY_OUT_OF_TRASH, NON_ROOT_FILE}

	/**
	 * Only non-REMOVABLE statuses have messages; REMOVABLE reaches the default and throws, and
	 * proceed calls this only after a failed check.
	 */
	private String getEntryRemovableStatusUserMessage(EntryRemovableStatus p_status) throws InternalException {
		String l_statusMsg = "";
		switch (p_status) {
			case NON_EXISTING_ENTRY:
				l_statusMsg = "Can not find file/folder.";
				break;

			case NON_ROOT_FILE:
				l_statusMsg = "Not a file located in root";
				break;

			case NEGATIVE_INTEGER_ENTRY_ID:
				l_statusMsg = "File/Folder Id must not be a negative integer value.";
				break;

			case NON_INTEGER_ENTRY_ID:
				l_statusMsg = "File/Folder Id have to be integer value.";
				break;

			case NON_EMPTY_DIRECTORY_OUT_OF_TRASH:
				l_statusMsg = "The folder is outside of the trash and cannot be removed by this script from security reasons because it is not empty.";
				break;

			default:
				throw new InternalException(NonRemovableFolderFixScript.class.getName() + ":361 Can't convert entry removable status to user message.");
		}

		return l_statusMsg;
	}

	private Operation getOperation() {
		return m_operation;
	}

	private ApirunUtility getScript() {
		return m_script;
	}

	private Operation m_operation = null;
	private ApirunUtility m_script;
	private String m_virtualServerName;
	private FileInputStream m_inputFileStream;

	static {
		// Registers this class's identifier string with ClassVersionCache when the class is
		// loaded.
		ClassVersionCache.
				addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/NonRemovableFolderFixScript.java#15 $");
	}
}
