package com.bridelin.fileSystem;

import com.bridelin.common.InputStreamUTF8Reader;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.databases.Cleanup;
import com.bridelin.installer.databases.mssql.MssqlCleanup;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.Server;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.threadconfig.ThreadManager;
import com.bridelin.util.api.ApirunUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ResetDirectorySizes
{

	public enum Operation {
		
		OP_RESET_SIZES ("reset", "recalculates sizes of all TLD or list of TLDs in input file(option \""+ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.INPUT_FILE) + "\").");		

		Operation (String p_actionName, String p_description) {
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
		 * Returns null for an unknown action name. main then throws "Unrecognized operation."
		 */
		public static Operation getOperationFromName(String p_actionName) {
			for (Operation l_operation : Operation.values()) {
				if (l_operation.getActionName().equals(p_actionName))
					return l_operation;
			}
			return null;
		}

		private String m_actionName = null;
		private String m_description = null;
	}

	/**
	 * Creates an instance for use without a script utility (installer); resets the whole file system.
	 * @throws InternalException
	 */
	public ResetDirectorySizes() throws InternalException
	{
		// The installer path always shows progress and covers all TLDs.
		this(Operation.OP_RESET_SIZES, null, null, true, null);
	}

	public static void main(String[] p_args)
	{
		ApirunUtility l_script = new ApirunUtility("resetDirectorySizes", 0, getUtilityUsage());
		ApirunUtility.ScriptResult l_result = ApirunUtility.ScriptResult.SUCCESS;

		try
		{
			// BEGIN add arguments needed for the script
			addOptions(l_script);
			// END add arguments needed for the script

			l_script.parseCommandLine(p_args);

			Operation l_operation = null;
			boolean l_showProgress = false;
			String l_virtualServer = null;
			Set<String> l_topLevelDirs = null;
			if (l_script.areArgsOk())
			{
				l_operation = Operation.getOperationFromName(l_script.getActionOptionStringValue());
				l_virtualServer = l_script.getOptionVirtualServer();
				l_showProgress = l_script.getOptionVerbose();

				// BEGIN read source file
				java.io.File l_inputFile = l_script.getOptionInputFile();
				if (l_inputFile != null)
				{
					try{
						try(FileInputStream l_inputStream = new FileInputStream(l_inputFile))
						{
							l_topLevelDirs = getTopLevelDirsFromFile(l_inputStream, l_script);  
						}  
					}  
					catch(IOException l_ex){
						l_script.invalidArgumentFound("Unable to read data from file \"" + l_inputFile.getPath() + "\" because of:\n" + l_ex.getMessage());  
					}
					
					// This check also catches a read failure or a rejected path, both of which
					// leave l_topLevelDirs null. It only runs when an input file was given; with
					// no file, the null set means "reset everything".
					if (CollectionUtils.isEmpty(l_topLevelDirs))
					{
						l_script.invalidArgumentFound("No valid top level directory path found in input file");						
					}
				}
				// END read source file
			}

			if (l_script.areArgsOk())
			{
				if (l_operation == Operation.OP_RESET_SIZES) 
				{
					ResetDirectorySizes l_instance; 					
					l_instance = new ResetDirectorySizes(l_script, l_virtualServer, l_showProgress, l_topLevelDirs);
					l_instance.proceed();
				} else
				{
					throw new InternalException("Unrecognized operation.");
				}
			}

			// This is checked again after running because proceed() can itself flag an invalid
			// argument, for example an unknown or ambiguous virtual server.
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
			// The exit code is taken in finally, so the process ends with a result code even after
			// an exception.
			System.exit(l_script.finishScript(l_result));
		}
	} // main

	/**
	 * This method starts database clean up.
	 * 
	 * @param p_topLevelDirs Only affected top level directories. If it is null then the whole file system is reseted.
	 * @throws BridelinException
	 */
	public void doReset(VirtualServer p_virtualServer, Set<String> p_topLevelDirs) throws BridelinException
	{
		if (p_virtualServer == null)
			throw new InternalException("Requires virtual server.");

		// Null means the whole file system. It is turned into the single entry "/", which the loop
		// below passes straight to the cleanup without a lookup.
		if (p_topLevelDirs == null)
		{
			p_topLevelDirs = new HashSet<String>();
			p_topLevelDirs.add("/");
		}

		Context l_adminContext = null;
		try
		{
			l_adminContext = AdminUtil.getContextForAdmin("ResetDirectorySizes:254");

			// PROCEED CLEAN UP
			log("Processing virtual server: \"" + p_virtualServer.getName() + "\".");

			// no WFS server should be running at this time!!!
			for (Server l_server : Server.getAllLiveServers(l_adminContext))
			{
				// A status of 1 on any live server stops the whole reset before any document store
				// is touched. Sizes are recalculated directly in the database and must not race
				// with running servers.
				if (1 == l_server.getServerStatus(l_adminContext)) {
					throw new InternalException("Server \"" + l_server.getIpAddress() + ":" + l_server.getPort() + "\" is running! Stop it before executing reset directory sizes.");
				}
			}
			// The server-status reads are committed before the per-store work begins.
			l_adminContext.commitContext();

			String[] l_docStoreIDs = DocumentStore.getAllDocumentStoreNames(l_adminContext);
			for (String l_docStoreID : l_docStoreIDs)
			{
				DocumentStore l_docStore = DocumentStore.findDocumentStore(l_docStoreID, l_adminContext);

				Context l_adminLockContext = null;

				log("\tProcessing document store: \"" + l_docStore.getDisplayName() + "\".");

				try
				{
					log("\tTrying to acquire a lock, this might take a while as another instance of Reset Directory Sizes script\n" +
							"\tcould be already running and have acquired the lock before.");
					// The exclusive lock is taken per document store, keyed by "T_DIRSIZE_MGR" and
					// the store ID, so two concurrent runs never reset the same store at once. A
					// null result skips only this store; the remaining stores are still processed.
					l_adminLockContext = ThreadManager.getInstance().getExclusiveLock("T_DIRSIZE_MGR", l_docStoreID,
							null);

					if (l_adminLockContext != null)
					{
						log("\tLock successfully acquired.");

						for (String l_topLevelDir : p_topLevelDirs)
						{
							try
							{
								// check if TLD exists in the current Virtual Server
								if (!"/".equals(l_topLevelDir))
								{
									FileSystemTopLevelDirectory l_tld = FileSystem.findTopLevelDirectoryEntry(p_virtualServer, l_topLevelDir,
											l_adminContext);

									if (l_tld == null)
									{
										// we only perform warn and continue
										log("WARNING: Directory was not processed because top level directory '" + l_topLevelDir + "' wasn't found"
												+ " in virtual server '" + p_virtualServer.getName() + "'");
										continue;
									}
								}

								log("\tTop level directory to reset size: " + l_topLevelDir + " (docstore: " + l_docStore.getDisplayName() + ")");
								Connection l_dbcon = ((ContextImpl) l_adminContext).getDBConnection(l_docStore.getName());

								// PostgreSQL and Oracle share Cleanup, and MSSQL uses
								// MssqlCleanup. Any other database type throws InternalException,
								// which is not a SQLException, so it aborts every remaining TLD
								// and document store.
								if ("postgresql".equalsIgnoreCase(l_docStore.getDBType())) {
									new Cleanup().resetDirectorySizes(l_dbcon,
											p_virtualServer, l_topLevelDir, showProgress(), isCalledFromInstaller());
								}
								else
								if ("oracle".equalsIgnoreCase(l_docStore.getDBType())) {
									new Cleanup().resetDirectorySizes(l_dbcon, p_virtualServer, l_topLevelDir,
											showProgress(), isCalledFromInstaller());
								}
								else
								if ("mssql".equalsIgnoreCase(l_docStore.getDBType())) {
									new MssqlCleanup().resetDirectorySizes(l_dbcon, p_virtualServer, l_topLevelDir,
											showProgress(), isCalledFromInstaller());
								}
								else {
									throw new InternalException("Unsupported DB type: " + l_docStore.getDBType());
								}

								// Each TLD is committed on its own. A SQLException on one TLD is
								// logged and the loop moves on, so work already committed for
								// earlier TLDs is kept.
								l_adminContext.commitContext();
								l_dbcon = null;
							}
							catch (SQLException l_e)
							{
								log("\tFailed to reset size of top level directory: " + l_topLevelDir + " (docstore: " + l_docStore.getName() + ")");
								log(l_e);
							}
						} // end of for()
					}
					else
					{
						log("\tError getting a lock, another instance of Reset Directory Sizes script is already running or an error occured.");
					}
				}
				finally
				{
					if (l_adminLockContext != null)
					{
						// Rolling back the lock context is what releases the per-store lock, and
						// it runs even when the reset throws.
						l_adminLockContext.rollbackContext();
					}
				}
			}
			// DONE CLEANING

		} finally
		{
			// Any uncommitted work left on the admin context is rolled back when the method exits,
			// normally or by exception.
			if (l_adminContext != null)
				l_adminContext.rollbackContext();
		}
	} // doReset

	/**
	 * Adds table script specific options to p_script
	 * @param p_script the ApirunUtility script.
	 * @throws BridelinException
	 */
	private static void addOptions(ApirunUtility p_script) throws BridelinException
	{
	    // add action option
		LinkedHashMap<String, String> l_actions = new LinkedHashMap<String, String>(Operation.values().length);
		for (Operation l_operation : Operation.values()) {
			l_actions.put(l_operation.getActionName(), l_operation.getDescription());
		}
		p_script.addActionOption(l_actions);

	    // add virtual server option
		p_script.addCommonOption(ApirunUtility.CommonOptions.VIRTUAL_SERVER,
									ApirunUtility.Optionality.OPTIONAL, "Virtual server name the TLD list belongs to (optional if there is "+
											"only one virtual server.)");

		// add input file option
		p_script.addCommonOption(ApirunUtility.CommonOptions.INPUT_FILE,
									ApirunUtility.Optionality.OPTIONAL, "Input file with paths of TLDs whose contents should be " +
											"recalculated. Each path on a separate line without the ending '/'." +
											"If not set then it recalculates all folders in the system.");

		// add verbose option
		p_script.addCommonOption(ApirunUtility.CommonOptions.VERBOSE,
									ApirunUtility.Optionality.OPTIONAL, "Show progress. The default is off");

		// add log file option
		p_script.addBridelinLogFileOption(ApirunUtility.Optionality.OPTIONAL);
	} // addOptions

	/**
	 * @return Utility usage message.
	 */
	private static String getUtilityUsage()
	{
		StringBuilder l_usage = new StringBuilder();
		
		l_usage
			.append("Recalculates the top-level directory sizes. You can run the utility for the whole file system or for a")
			.append(" list of chosen TLDs. If you have more virtual servers in your installation you must specify one of")
			.append(" them(\"")
			.append(ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.VIRTUAL_SERVER))
			.append("\" option). CAUTION: All WFS servers ")
			.append("should be stopped before you run this utility.");

		return l_usage.toString();
	}

	/**
	 * Read top level directories paths from input file.
	 * @param p_input File with top level directories to clean up.
	 * @param p_script Script utility used to report invalid paths.
	 * @return Set of normalized top level directory paths, or null on invalid input.
	 * @throws IOException
	 */
	private static Set<String> getTopLevelDirsFromFile(InputStream p_input, ApirunUtility p_script) throws IOException
	{
    	// A null stream yields null, not an empty set. Callers treat both cases the same way
    	// through CollectionUtils.isEmpty.
    	if(p_input!=null)
    	{
	    	InputStream l_fis = null;
	    	InputStreamReader l_isr = null;
	    	BufferedReader l_reader = null;
	        try
	        {
	        	l_fis = checkForUtf8ByteOrderMark(p_input);
	            l_isr = new InputStreamUTF8Reader(l_fis);
	            l_reader = new BufferedReader(l_isr);
	
	            Set<String> l_topLevelDirs = new HashSet<String>();
	            String l_currentLine = null;
	            while ((l_currentLine = l_reader.readLine()) != null)
	            {
	                // Blank lines are skipped. Duplicates collapse because the result is a Set, so
	                // each directory is reset at most once.
	                if (StringUtils.isNotBlank(l_currentLine))
	                {
	                	String l_currentLineOrig = l_currentLine;
	                	
	                	// A bare "/" line is kept as is and means the whole file system. Every
	                	// other line is normalized to a single leading slash, so "user1", "/user1"
	                	// and "/user1/" all become "/user1".
	                	if(!"/".equals(l_currentLine))
	                	{
		                	// remove '/' characters
		                	l_currentLine = StringUtils.removeStart(l_currentLine, "/");
		                	l_currentLine = StringUtils.removeEnd(l_currentLine, "/");
							// After trimming one leading and one trailing slash, any remaining
							// slash means a nested path, such as "/a/b", or a doubled slash, such
							// as "//a". The whole file is then rejected and null is returned, so
							// main reports "No valid top level directory path found".
							if (StringUtils.contains(l_currentLine, "/"))
							{
								p_script.invalidArgumentFound(
										"Wrong format of the top level directory path: '" + l_currentLineOrig +
										"' (correct path example: /user1).");
								return null;
							}
		                	l_currentLine = "/" + l_currentLine;
	                	}
	                	l_topLevelDirs.add(l_currentLine);
	                }
	            }
	
	            return l_topLevelDirs;
	        }
	        finally
	        {
	            if (l_reader != null)
	            {
	                try
	                {
	                    l_reader.close();
	                }
	                catch (IOException l_exNOP)
	                {
	                	// NOP
	                }
	            }
	            if (l_isr != null)
	            {
	                try
	                {
	                    l_isr.close();
	                }
	                catch (IOException l_exNOP)
	                {
	                	// NOP
	                }
	            }
	            if (l_fis != null)
	            {
	                try
	                {
	                    l_fis.close();
	                }
	                catch (IOException l_exNOP)
	                {
	                	// NOP
	                }
	            }
	        }
    	}
    	return null;
	}

	/**
	 * Returns InputStream in right position (skipping BOM bytes if exists) 
	 * @param p_inputStream Stream to check.
	 * @return Stream positioned after the BOM, if any.
	 * @throws IOException
	 */
	private static InputStream checkForUtf8ByteOrderMark(InputStream p_inputStream) throws IOException
	{
	    // The pushback buffer holds 3 bytes, exactly the length of a UTF-8 byte order mark, so all
	    // three header bytes can be returned when no BOM is present.
	    PushbackInputStream l_pushbackInputStream = new PushbackInputStream(new BufferedInputStream(p_inputStream), 3);
	    byte[] l_bom = new byte[3];
	    if (l_pushbackInputStream.read(l_bom) != -1)
	    {
	        // Only EF BB BF is treated as a BOM; any other leading bytes must be pushed back so
	        // the first line of the file is not shortened.
	        if (!(l_bom[0] == (byte) 0xEF && l_bom[1] == (byte) 0xBB && l_bom[2] == (byte) 0xBF))
	        {
				// return back only bytes with values != 0 (text is ANSI and does not have BOM - for example)
	            if (l_bom[2] != 0)
	            	l_pushbackInputStream.unread(l_bom[2]);
	            // Bytes are unread in reverse order (third, second, first) because unread pushes
	            // onto the front of the stream, which restores the original order. A zero byte is
	            // never pushed back, so zero bytes among the first three are dropped, and so are
	            // unfilled buffer slots when the file is shorter than 3 bytes.
	            if (l_bom[1] != 0)
	            	l_pushbackInputStream.unread(l_bom[1]);
	            if (l_bom[0] != 0)
	            	l_pushbackInputStream.unread(l_bom[0]);
	        }
	    }
	    return l_pushbackInputStream;
	}

	/**
	 * Constructor of the fixer service.
	 * 
	 * @param p_script
	 *            Util for parsing input.
	 * @param p_vServer
	 *            Used when is running from CLI.
	 * @param p_sourceFile
	 *            TLDs to process, read from the input file. Used when is running from CLI. 
	 * 
	 * @throws InternalException
	 */
	private ResetDirectorySizes(ApirunUtility p_script, String p_vServer, boolean p_showProgress, Set<String> p_sourceFile) throws InternalException
	{
		this(Operation.OP_RESET_SIZES, p_script, p_vServer, p_showProgress, p_sourceFile);

		// The delegated constructor already accepts a null script, so this check is what makes the
		// CLI path require one. It runs after delegation, so validation for the installer path has
		// already happened.
		if (p_script == null)
		{
			throw new InternalException("Script utility can not be null.");
		}
	}

	/**
	 * Constructor of the fixer service.
	 * 
	 * @param p_operation Operation which should be performed. See {@link Operation}.
	 * @param p_script Util for parsing input. Used when is running from CLI.
	 * @param p_vServer Used when is running from CLI.
	 * @param p_topLevelDirs TLDs to process. Used when is running from CLI.
	 *            
	 * @throws InternalException
	 */
	private ResetDirectorySizes(Operation p_operation, ApirunUtility p_script, String p_vServer, boolean p_showProgress, Set<String> p_topLevelDirs) throws InternalException
	{
		if (p_operation != Operation.OP_RESET_SIZES)
		{
			throw new InternalException("Unsupported operation.");
		}
		// The installer path, where the script is null, always resets the whole file system of the
		// server it is given. Passing a virtual server name or a TLD set without a script is
		// rejected rather than silently ignored.
		if (p_script == null && (StringUtils.isNotEmpty(p_vServer) || p_topLevelDirs != null))
		{
			throw new InternalException("Operation " + Operation.OP_RESET_SIZES + " does not require any parameters when ApiScriptUtility is not delivered.");
		}

		m_operation = p_operation;
		m_script = p_script;
		m_vServer = p_vServer;
		m_showProgress = p_showProgress;
		m_topLevelDirs = p_topLevelDirs;
	} // ResetDirectorySizes

	/**
	 * Looks for default or user specified VirtualServer and performs requested operation 
	 * @throws BridelinException
	 */
	private void proceed() throws BridelinException
	{
		// make sure all services are started
		getScript().runServer();

		Context l_context = null;
		try
		{
			// get virtual servers
			VirtualServer l_virtualServer = null;
			if (StringUtils.isEmpty(getVirtualServerName()))
			{
				VirtualServer[] l_virtualServers = VirtualServer.findVirtualServers();
				// Zero virtual servers also lands here, even though the message mentions more than
				// one.
				if (l_virtualServers.length != 1)
				{
					getScript().invalidArgumentFound("There are more than one virtual server in the system. "
							+ "Please specify the target virtual server using command line arguments.");
					return;
				}
				l_virtualServer = l_virtualServers[0];
			}
			else
			{
				l_virtualServer = VirtualServer.find(getVirtualServerName());
				if (l_virtualServer == null)
				{
					getScript().invalidArgumentFound("There is no virtual server '" + getVirtualServerName() + "' in the system. "
							+ "Please specify valid virtual server name.");
					return;
				}
			}

			switch (getOperation()) {
			case OP_RESET_SIZES:
				doReset(l_virtualServer, getTopLevelDirs());
				break;			

			default:
				break;
			}

		} finally
		{
			if (l_context != null)
				l_context.rollbackContext();
		}
	} // proceed

	/**
	 * Logs message into specified location. It depends on where is class called. For example when is called from installer
	 * to the installer output, when is called from apirun just to console..
	 * 
	 * @param p_msg
	 *            Message to log.
	 */
	private void log(String p_msg)
	{
		if (isCalledFromInstaller())
		{
			InstallerUtil.println(p_msg);
		}
		else
		{
			getScript().logToConsole(p_msg);
		}
	}

	/**
	 * Logs exception into specified location. It depends on where is class called. For example when is called from installer
	 * to the installer output, when is called from apirun to the script log.
	 * 
	 * @param p_e
	 *            Exception to print information about.
	 */
	private void log(Exception p_e)
	{
		if (isCalledFromInstaller())
		{
			StringWriter l_sw = new StringWriter();
			p_e.printStackTrace(new PrintWriter(l_sw));
			InstallerUtil.println(l_sw.toString());
		}
		else
		{
			getScript().log(p_e);
		}
	}

	/**
	 * 
	 * @return Required operation.
	 */
	private Operation getOperation()
	{
		return m_operation;
	}

	/**
	 * 
	 * @return Utility when class is used by apirun, null when is used by installer.
	 */
	private ApirunUtility getScript()
	{
		return m_script;
	}

	/**
	 * 
	 * @return True if class is used by installer, otherwise false (used by apirun).
	 */
	private boolean isCalledFromInstaller()
	{
		// A null script is the only marker of the installer path. Both log methods and the cleanup
		// calls rely on it.
		return m_script == null;
	}

	/**
	 * @return Name of the required virtual server.
	 */
	private String getVirtualServerName()
	{
		return m_vServer;
	}

	/**
	 * @return Set of top level directories to process.
	 */
	private Set<String> getTopLevelDirs()
	{
		return m_topLevelDirs;
	}

	/**
	 * @return True if is required to printout progress. This option is used when utility runs from the CLI. For the installer is
	 *         true value set.
	 */
	private boolean showProgress()
	{
		return m_showProgress;
	}

	// attributes
	private Operation m_operation = null;
	private ApirunUtility m_script = null;
	private boolean m_showProgress = false;
	private String m_vServer = null;
	private Set<String> m_topLevelDirs = null;

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/ResetDirectorySizes.java#18 $");
	} // static

} // ResetDirectorySizes
