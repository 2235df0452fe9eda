package com.bridelin.storageServer.search.content;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.StringUtil;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.StorageServerContextFreeException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.search.content.ContentSearch2;
import com.bridelin.storageServer.api.search.content.ContentSearchFactory;
import com.bridelin.storageServer.api.search.content.index.SearchIndex;
import com.bridelin.storageServer.api.search.content.index.SearchIndex2;
import com.bridelin.storageServer.search.content.index.IndexEntryImpl;
import com.bridelin.storageServer.search.content.index.SearchIndexImpl;
import com.bridelin.storageServer.search.content.index.SearchIndexInfo;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.util.LogFileManager;
import com.bridelin.util.LogPrintWriterWrapper;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.output.CharsetPrintWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.search.IndexSearcher;

/**
 * Command line utility and API that verifies the content search index
 * against the file system and brings it back in sync.
 */
public class VerifySearchData
{
	public static void main(String[] p_args)
	{

		// The run mode is set as a system property before any server classes are used by this
		// tool.
		Properties l_props = System.getProperties();
		l_props.put("Bridelin.RunMode", "application");

		VerifySearchData l_vsd = new VerifySearchData();
		//Initialize main log file with System.out
		l_vsd.initLogFileToSystemOut();

		//
		// Parse command line into params-values pairs
		//
		try
		{
			if (!SearchConfiguration.getInstance().isSearchReady())
			{
				l_vsd.logAndTrace("VSD:87",
								  "To run this script you need to set 'Index Directory Location' parameter in the admin UI");
				l_vsd.doWaitForServerToCorrectlyStartAndExit();
			}

			try
			{

				// Initialize local variables
				boolean l_argsOK = true;

				String l_runTimeMinutesString = null;
				String l_openCloseMinutesString = null;

				int l_runTimeMinutes = -1;
				int l_openCloseMinutes = -1;
				int l_action = -1;

				String l_bridelinLogFileName = null;
				File l_bridelinLogFile = null;

				String l_scriptOutputFileName = null;
				File l_scriptOutputFile = null;

				String l_targetPath = null;
				String l_targetVirtualServer = null;

				String l_actionName = null;

				String l_errorMessage = "";

				boolean l_checkDeletedFiles = true;

				String l_searchIndexMergeFactorString = null;
				int	   l_mergeFactor = SEARCH_INDEX_MERGE_FACTOR;

				// These calls are made only for their side effects; the returned values are not
				// used.
				Parameters.getCustomLogClasses();
				ServerGroup.getCurrentServerGroup().getLogFileName();

				// create the command line parser
				CommandLineParser l_cmdParser = new PosixParser();

				// create the Options
				Options l_cmdOptions = getOptionsWithHidden();

				try
				{
					// Parse the program arguments
					CommandLine l_line = l_cmdParser.parse(l_cmdOptions,
														   p_args);

					if( CollectionUtils.isNotEmpty(l_line.getArgList())) //test if there are extra argumets in commandline:
					{
						l_errorMessage += "Unrecognized argument(s): " + l_line.getArgList() + "\n";
						l_argsOK = false;
					}

					if ( l_line.hasOption(OPTION_ACTION) ) //Test  "action name" parameter
					{
						//get the name of the option parameter
						l_actionName = l_line.getOptionValue(OPTION_ACTION);
						if (l_actionName.equalsIgnoreCase(ACTION_VERIFY))
						{
							l_action = 0;
						}
						else if (l_actionName.equalsIgnoreCase(ACTION_FULLVERIFY))
						{
							l_action = 1;
						}
						else if (l_actionName.equalsIgnoreCase(ACTION_REBUILD))
						{
							l_action = 2;
						}
						else if (l_actionName.equalsIgnoreCase(ACTION_CHECKDELETED))
						{
							// checkdeleted does nothing but deleted-entry checking, so it cannot
							// be combined with -d.
							if ( l_line.hasOption(OPTION_DISABLE_CHECK_DELETED) )
							{
								l_errorMessage += "Action \"" + l_actionName + "\" cannot be used with disabled deleted checking";
								l_argsOK = false;
							}
						}
						else if (l_actionName.equalsIgnoreCase(ACTION_OPTIMIZE))
						{
							// optimize takes no scope, time or interval options. -o, -xl and -s
							// are still accepted with it.
							if ( l_line.hasOption(OPTION_MAX_RUNTIME_MINUTES) ||
							     l_line.hasOption(OPTION_DISABLE_CHECK_DELETED) ||
								 l_line.hasOption(OPTION_PATH) ||
								 l_line.hasOption(OPTION_VIRTUAL_SERVER) ||
								 l_line.hasOption(OPTION_OPEN_CLOSE_MINUTES) )
							{
								l_errorMessage += "When option -a is set and its value is \"" + l_actionName + "\" then no other option(s) can be set.\n";
								l_argsOK = false;
							}
							l_action = 3;
						}
						else
						{
							l_errorMessage += l_actionName + " is not a valid action name value.\n";
							l_argsOK = false;
						}
					}
					else //if action name is not there - show error message
					{
						l_errorMessage += "Missing required action argument.\n";
						l_argsOK = false;
					}

					if ( l_line.hasOption(OPTION_BRIDELIN_LOG_FILE) ) //Test if the Bridelin log file name is set
					{
						l_bridelinLogFileName = l_line.getOptionValue(OPTION_BRIDELIN_LOG_FILE);

						l_bridelinLogFile = new File(l_bridelinLogFileName);

						l_vsd.initBridelinLogFile(l_bridelinLogFile);
					}

					if ( l_line.hasOption(OPTION_OUTPUT_FILE) ) //Test if the output file name is set - this is optional
					{
						l_scriptOutputFileName = l_line.getOptionValue(OPTION_OUTPUT_FILE);

						l_scriptOutputFile = new File(l_scriptOutputFileName);

						// The output file replaces the System.out writer set up at the start of
						// main.
						if (l_scriptOutputFile != null)
						{
							l_vsd.initLogFile(l_scriptOutputFile);
						}
					}

					//target path
					if ( l_line.hasOption(OPTION_PATH) )    //test if (optional) target path is set
					{
						l_targetPath = l_line.getOptionValue(OPTION_PATH);
					}

					//target virtual server
					if ( l_line.hasOption(OPTION_VIRTUAL_SERVER) )    //test if (optional) target virtual server is set
					{
						l_targetVirtualServer = l_line.getOptionValue(OPTION_VIRTUAL_SERVER);
					}

					//runtime minutes
					if ( l_line.hasOption(OPTION_MAX_RUNTIME_MINUTES) )    //test if (optional) runtime minutes are set
					{
						l_runTimeMinutesString = l_line.getOptionValue(OPTION_MAX_RUNTIME_MINUTES);

						String l_runTimeMinutesErrorMessage = "\"Maximum of runtime minutes\" argument value has to be positive integer value greater than 0.\n ";
						try
						{
							l_runTimeMinutes = Integer.parseInt(l_runTimeMinutesString);
							if ( l_runTimeMinutes < 1 )
							{
								l_errorMessage += l_runTimeMinutesErrorMessage;
								l_argsOK = false;
							}
						}
						catch (NumberFormatException l_nfe)
						{
							l_errorMessage += l_runTimeMinutesErrorMessage;
							l_argsOK = false;
						}
					}

					//open/close minutes
					if ( l_line.hasOption(OPTION_OPEN_CLOSE_MINUTES) )    //test if (optional) open/close minutes are set
					{
						l_openCloseMinutesString = l_line.getOptionValue(OPTION_OPEN_CLOSE_MINUTES);

						String l_openCloseMinutesErrorMessage = "\"The time to periodically open and close index file\" argument value has to " +
								"be positive integer value greater than 0 (minutes).\n ";
						try
						{
							l_openCloseMinutes = Integer.parseInt(l_openCloseMinutesString);
							if ( l_openCloseMinutes < 1 )
							{
								l_errorMessage += l_openCloseMinutesErrorMessage;
								l_argsOK = false;
							}
						}
						catch (NumberFormatException l_nfe)
						{
							l_errorMessage += l_openCloseMinutesErrorMessage;
							l_argsOK = false;
						}
					}

					//checking for deleted files
					if ( l_line.hasOption(OPTION_DISABLE_CHECK_DELETED) )    //test if (optional) disabling of the deleted files check is set
					{
						l_checkDeletedFiles = false;
					}

					//search Index merge factor
					if ( l_line.hasOption(OPTION_SEARCH_INDEX_MERGE_FACTOR) )    //test if (optional) search index merge factor value is set
					{
						l_searchIndexMergeFactorString = l_line.getOptionValue(OPTION_SEARCH_INDEX_MERGE_FACTOR);

						String l_searchIndexMergeFactorErrorMessage = "\"The \"Search Index merge factor\" option argument value has to be positive integer value greater than " + SEARCH_INDEX_MERGE_FACTOR_MIN_VALUE + ".\n ";
						try
						{
							l_mergeFactor = Integer.parseInt(l_searchIndexMergeFactorString);
							if ( l_mergeFactor < SEARCH_INDEX_MERGE_FACTOR_MIN_VALUE )
							{
								l_errorMessage += l_searchIndexMergeFactorErrorMessage;
								l_argsOK = false;
							}
						}
						catch (NumberFormatException l_nfe)
						{
							l_errorMessage += l_searchIndexMergeFactorErrorMessage;
							l_argsOK = false;
						}

						if ( l_argsOK )
						{
						  l_vsd.logAndTrace("VSD:214:",
                                          "The \"Search Index merge factor\" is set to user defined value: " + l_mergeFactor);
						}

					}
				}
				catch (ParseException l_exp)          // oops, something went wrong
				{
					l_errorMessage += l_exp.getMessage() + "\n";
					l_argsOK = false;
				}

				boolean l_useRestartInfoIfPossible = false;

				// When neither a path nor a server is given, the run continues from the restart
				// position stored in the index.
				if (StringUtils.isEmpty(l_targetPath) && StringUtils.isEmpty(l_targetVirtualServer))
				{
					// use the restart info
					l_useRestartInfoIfPossible = true;
				}

				//check if virtualserver exists
				if (StringUtils.isNotEmpty(l_targetVirtualServer))
				{
					if (VirtualServer.find(l_targetVirtualServer) == null)
					{
						l_argsOK = false;
						l_errorMessage += "Virtual server " + l_targetVirtualServer + " not found.\n";
					}
				}

				//if virtual server is not set, use the only one there is
				if (l_argsOK && StringUtils.isEmpty(l_targetVirtualServer))
				{
					VirtualServer[] l_vs = VirtualServer.findVirtualServers();
					if (l_vs.length == 1)
					{
						l_targetVirtualServer = l_vs[0].getName();
					}
				}

				//if path is specified, virtual server must be specified
				if (l_argsOK)
				{
					if (l_targetPath != null && l_targetPath.length() > 0)
					{
						if ( (l_targetVirtualServer == null) || l_targetVirtualServer.length() == 0 )
						{
							l_argsOK = false;
							l_errorMessage += "If you specify path you must also specify the virtual server.\n";
						}
					}
				}

				//if no target path is specified, use the "/" this will help later to process
				// tld properly.
				if (l_argsOK && StringUtils.isEmpty(l_targetPath) && StringUtils.isNotEmpty(l_targetVirtualServer))
				{
					// "/" makes a server-only request cover all top-level directories of that
					// server.
					l_targetPath = "/";
				}

				//check that the dir exists
				if (l_argsOK && StringUtils.isNotEmpty(l_targetPath) && StringUtils.isNotEmpty(l_targetVirtualServer))
				{
					// The root always exists, so only other paths are looked up to check them.
					if (!l_targetPath.equals("/"))
					{
						Context l_context = null;
						try
						{
							l_context = AdminUtil.getContextForAdmin("VerifySearchData");
							FileSystemEntry l_entry = FileSystem.findEntry(VirtualServer.find(l_targetVirtualServer),
								  															  l_targetPath,
																							  false,
																							  l_context);
							if (l_entry == null)
							{
								l_argsOK = false;
								l_errorMessage += "Target path " + l_targetPath + " not found on specified virtual server " + l_targetVirtualServer + ".\n";
							}
						}
						finally
						{
							if (l_context != null)
							{
								// The admin context was used only for the lookup and is rolled
								// back so it holds nothing afterwards.
								l_context.rollbackContext();
							}
						}
					}
				}

				if (! l_argsOK )
				{
					l_vsd.logAndTrace("VSD:214:",
									  "An error has occured while reading commandline arguments:\n" +
									  l_errorMessage + "\nPlease follow the syntax of script usage and try again.\n");
					HelpFormatter l_formatter = new HelpFormatter();
					l_formatter.printHelp( "verifySearchData", getOptionsWithoutHidden(), true );

					l_vsd.doWaitForServerToCorrectlyStartAndExit();
				}

				ContentSearch2 l_search = null;
				try
				{
					l_search = ContentSearchFactory.createContentSearch2();
				}
				catch (Exception l_e)
				{
					l_vsd.logAndTrace("VerifySearchData:173", "Got exception trying to instantiate ContentSearch class." + StringUtil.getExceptionStackTrace(l_e));
					l_vsd.doWaitForServerToCorrectlyStartAndExit();
					System.exit(1);
				}

				// When the factory fails, the wait-and-exit call ends the process, so this point
				// is reached only with a search object.
				SearchIndex l_searchIndex = l_search.getSearchIndex();
				if (l_searchIndex == null)
				{
					l_vsd.logAndTrace("VerifySearchData:177", "SearchIndex is null, cannot perform reindex");
					l_vsd.doWaitForServerToCorrectlyStartAndExit();
				}

				// Opening and then closing the index once checks that it can be opened before any
				// work starts. A failure ends the process.
				if (l_searchIndex != null && l_searchIndex instanceof SearchIndex2)
				{
					SearchIndex2 l_sIndex = (SearchIndex2) l_searchIndex;
					try
					{
						l_sIndex.openIndex();
					}
					catch (BridelinException l_ex)
					{
						l_vsd.logAndTrace("VerifySearchData:204", "Failed to open index. " + l_ex.getStackTraceAsString());
						l_vsd.doWaitForServerToCorrectlyStartAndExit();
					}
					finally
					{
						l_sIndex.closeIndex();
					}

				}

				// checkdeleted runs only the removal pass. It leaves the action code at -1 and
				// ignores the virtual server.
				if (ACTION_CHECKDELETED.equalsIgnoreCase(l_actionName))
				{
					l_vsd.doCheckDeletedFiles(l_targetPath, l_runTimeMinutes, l_openCloseMinutes, l_mergeFactor);
				}
				else
				{
					// reindex
					if (l_useRestartInfoIfPossible)
					{
						// Don't specify the path
						l_vsd.internalReindex(l_action,
											  l_runTimeMinutes,
											  "",
											  null,
											  l_openCloseMinutes,
											  l_checkDeletedFiles,
											  l_mergeFactor);
					}
					else
					{
						l_vsd.internalReindex(l_action,
											  l_runTimeMinutes,
											  l_targetPath,
											  l_targetVirtualServer,
											  l_openCloseMinutes,
											  l_checkDeletedFiles,
											  l_mergeFactor);
					}
				}
				l_vsd.logAndTrace("VerifySearchData:159", "Index verification complete.");

			}
			finally
			{
				// The running flag is cleared whether or not the run failed.
				m_running = false;
			}

		}
		catch (Exception l_e)
		{
			try
			{
				// On failure the temporary context is rolled back before the process exits with
				// code 1.
				l_vsd.getTempContext().rollbackContext();
			}
			catch (BridelinException e)
			{
				e.printStackTrace();
			}
			l_e.printStackTrace();
			try
			{
				l_vsd.doWaitForServerToCorrectlyStartAndExit();
			}
			catch (Exception l_ex)
			{
				// ignore exception, the system should exit anyway
			}
			// When the guarded call above throws, this second call still ends the process with
			// code 1.
			l_vsd.doWaitForServerToCorrectlyStartAndExit();

		}
		// Only a run that completes normally exits with code 0.
		l_vsd.doWaitForServerToCorrectlyStartAndExit(0);

	} // end main

	/**
	 * Checks the Search Index against the files system and
	 * brings the index back in sync as necessary.
	 *
	 */
	public static void reindex(int p_mode,
							   File p_logFile,
							   int p_runTimeMinutes,
							   String p_targetPath,
							   String p_targetVirtualServer,
							   int  p_openCloseMinutes,
							   boolean p_checkDeletedFiles,
							   int	p_mergeFactor)
				throws BridelinException
	{
		// First of all verify if ContentSearch is ready
		if (!SearchConfiguration.getInstance().isSearchReady())
		{
			XSSLog.log(50,
				   	   "VerifySearchData:373",
					   "ContentSearch is not ready, set the Index location in the Admin UI.");
			throw new StorageServerContextFreeException("VerifySearchData:373 ContentSearch is not ready, set the Index location in the Admin UI.");
		}

		VerifySearchData l_vsd = new VerifySearchData();

		if (p_logFile == null)
		{
			l_vsd.useNoMainLogFile();
		}
		else
		{
			l_vsd.initLogFile(p_logFile);
		}

		try
		{
			l_vsd.internalReindex(p_mode,
								  p_runTimeMinutes,
								  p_targetPath,
								  p_targetVirtualServer,
								  p_openCloseMinutes,
								  p_checkDeletedFiles,
								  p_mergeFactor);
		}
		catch (BridelinException l_ex)
		{
			// The temporary context is rolled back before the exception is passed on. cleanup
			// still runs in the finally block.
			l_vsd.getTempContext().rollbackContext();
			throw l_ex;
		}
		finally
		{
			//Perform cleanup.
			l_vsd.cleanup();
		}
	}

	private void internalReindex(int p_mode,
								 int p_runTimeMinutes,
								 String p_targetPath,
								 String p_targetVirtualServer,
								 int   p_openCloseMinutes,
								 boolean p_checkDeletedFiles,
								 int     p_mergeFactor)
				throws BridelinException
	{
		setRunning();

		m_mergeFactor = p_mergeFactor;

		//Check for valid p_openCloseMinutes and set the variable only if valid date is there, in other case use the default value
		if (p_openCloseMinutes > 0)
		{
		     m_openCloseTime = p_openCloseMinutes * 60 * 1000;
		}

		// -1 is the "no -t given" marker. In that case checkEndTime never reports a timeout.
		m_unlimited	= (p_runTimeMinutes == -1) ? true : false;

		//Set delete timer
		setupTimer(p_runTimeMinutes);
		// Target Path
		if (p_targetPath != null)
		{
			m_targetPath = p_targetPath;
		}

		// Target virtual server
		if (p_targetVirtualServer != null)
		{
			m_targetVirtualServer = p_targetVirtualServer;
		}

		try
		{
			String l_indexMode;
			if (0 == p_mode)
			{
				l_indexMode = "Verify";
			}
			else if (1 == p_mode)
			{
				l_indexMode = "Full Verify";
			}
			else if (2 == p_mode)
			{
				l_indexMode = "Rebuild";
			}
			else
			{
				l_indexMode = "Optimize Index";
			}
			logAndTrace("VerifySearchData:170", "Reindexing started in " + l_indexMode + " mode");
			SearchIndexImpl l_index  = new SearchIndexImpl(m_mergeFactor);

			try
			{
				try
				{
					l_index.openIndex();

					if (p_mode == 3)
					{
						l_index.optimize();
						logAndTrace("VerifySearchData:201", "Index optimization complete");
					}
					else
					{
						// Extra entries are removed only when deleted-file checking is on and
						// either the full traversal finished or there is no time limit. A run that
						// timed out with a limit skips this step.
						if ((verifyEntriesInIndex(p_mode, l_index) || m_unlimited ) && p_checkDeletedFiles)
						{
							removeExtraEntriesFromIndexUntilSuccess(l_index);
						}
						logAndTrace("VerifySearchData:181", "Reindexing complete. " +  m_totalFilesProcessed + " files processed.");
					}
				}
				finally
				{
					getTempContext().rollbackContext();
				}
			}
			finally
			{
				l_index.closeIndex();
			}
		}
		finally
		{
			m_running = false;
		}
	}

	private void doCheckDeletedFiles(String p_targetPath,
									 int p_runTimeMinutes,
									 int p_openCloseMinutes,
									 int p_mergeFactor)
		throws BridelinException
	{
		setRunning();

		//Check for valid p_openCloseMinutes and set the variable only if valid date is there, in other case use the default value
		if (p_openCloseMinutes > 0)
		{
			m_openCloseTime = p_openCloseMinutes * 60 * 1000;
		}

		m_mergeFactor = p_mergeFactor;

		m_unlimited	= (p_runTimeMinutes == -1) ? true : false;

		//Set delete timer
		setupTimer(p_runTimeMinutes);
		// Target Path
		if (p_targetPath != null)
		{
			m_targetPath = p_targetPath;
		}

		SearchIndexImpl l_index  = new SearchIndexImpl(m_mergeFactor);
		try
		{
			removeExtraEntriesFromIndexUntilSuccess(l_index);
		}
		finally
		{
			getTempContext().rollbackContext();
		}
	}

	/**
	 * Initializes the timer for the script
	 */
	private void setupTimer(int p_runTimeMinutes)
	{
		long l_now = System.currentTimeMillis();

		if (m_unlimited)
		{
			logAndTrace("VerifySearchData:131", "Running index verification until completion...");
		}
		else
		{
			// The 1L forces long arithmetic for the end time. For example, 90 minutes gives now +
			// 5,400,000 ms.
			m_endTime = l_now + 1L * p_runTimeMinutes * 60 * 1000;
			logAndTrace("VerifySearchData:134", "Running index verification for " + p_runTimeMinutes + " minutes...");
		}
		m_syncTime = l_now + m_openCloseTime;
	}

	//***Verify all entries in index

	/**
	 * Iterates through every file in the file system and verifies its entry in the Index
	 *
	 * @return true if the verification finished without being stopped, false otherwise
	 */
	private boolean verifyEntriesInIndex(int p_mode, SearchIndexImpl p_index)
		throws BridelinException
	{
		if (!SearchConfiguration.getInstance().isSearchReady())
		{
			logAndTrace("VerifySearchData:221", "Reindex failed because index location is not set.");
			throw new StorageServerException("VerifySearchData:194 Index Location Isnt Set.", getTempContext());
		}

		boolean l_useRestartData = false;    // if params are set, don't use restart info
		boolean l_stopped = false;

		// Check parameters, use them if they are set, if they are not
		// set, use the restart info.
		SearchIndexInfo l_info = SearchIndexInfo.getIndexInfo();
		m_restartVirtualServer = l_info.getRestartVirtualServer();
		m_restartFullPath = l_info.getRestartFullPath();
		m_restartDocumentID = l_info.getRestartDocumentID();

		//Need to create an initial Searcher instance
		initSearcher();

		if ( (m_targetPath != null) && (m_targetPath.length() > 0) )
		{
			// Use the parameters
			// When scanning with target Path, we don't care
			// about document ID.
			logAndTrace("VerifySearchData:279", "targetPath=" + m_targetPath);
			// A target path overrides the stored restart position, so the scan starts at that path
			// rather than where an earlier run stopped.
			m_restartDocumentID = "";
			m_restartVirtualServer = m_targetVirtualServer;
			m_restartFullPath = m_targetPath;
		}
		else
		{
			l_useRestartData = true;
			logAndTrace("VerifySearchData:248", "restartVirtualServer=" + m_restartVirtualServer
						+ " restartFullPath=" + m_restartFullPath +
						" restartDocumentID=" + m_restartDocumentID);
		}

		// flag that all TLDs have to be processed
		boolean l_rootDirSpecified = ("/".equals(m_restartFullPath)) || (StringUtils.isEmpty(m_restartFullPath));

		// A non-empty restart document ID skips the whole file-system traversal. Only the searcher
		// close and the return of true follow.
		if (m_restartDocumentID.equals(""))
		{
			// process all virtual servers from this name on
			if (!m_restartVirtualServer.equals(""))
			{
				logAndTrace("VerifySearchData:259", "Continuing verification from " + m_restartVirtualServer + m_restartFullPath);
			}
			VirtualServer[] l_vs = VirtualServer.findVirtualServers();
			String[] l_virtualServers = new String[l_vs.length];
			// get a list of names
			for (int i = 0; i < l_vs.length; i++)
			{
				l_virtualServers[i] = l_vs[i].getName();
			}
			// Virtual servers and top-level directories are sorted so that the name comparisons
			// against the restart point skip exactly what an earlier run already finished.
			Arrays.sort(l_virtualServers);
			for (int i = 0; i < l_virtualServers.length; i++)
			{
				// Use the parameters
				if (m_restartVirtualServer.compareTo(l_virtualServers[i]) <= 0 &&
					( (m_targetVirtualServer == null) || (m_targetVirtualServer.length() <= 0) || (m_targetVirtualServer.equals(l_virtualServers[i])) ) )
				{
					m_restartVirtualServer = l_virtualServers[i];
					logAndTrace("VerifySearchData:260", "Processing Virtual Server " + l_virtualServers[i]);

					VirtualServer l_thisVirtServer = VirtualServer.find(l_virtualServers[i]);

					// find tld's for this virtual server
					String[] l_rootDirs = FileSystem.findTopLevelDirectoryEntries(l_thisVirtServer, getTempContext());
					// make sure they are sorted
					Arrays.sort(l_rootDirs);
					for (int j = 0; j < l_rootDirs.length && !l_stopped; j++)
					{
						FileSystemDirectory l_TLD;

						if (l_rootDirSpecified)
						{
							// all TLDs need to be processed
						}
						else
						{
							if (l_useRestartData)
							{
								// We can bypass a TLD only if we are in the restarting mode
								// Bypass all tlds before the restart tld
								if (m_restartFullPath == null)
								{
									// With a restart path set, top-level directories that sort
									// before the restart path's top-level directory were already
									// done and are skipped.
									continue;
								}
								String l_tldToProcess = FileSystemUtil.getTopLevelDirectory(m_restartFullPath);
								if ((l_tldToProcess == null) || (l_rootDirs[j].compareTo(l_tldToProcess) < 0))
								{
									continue;
								}
							}
							else
							{
								if (m_targetPath == null)
								{
									continue;
								}
								String l_tldToProcess = FileSystemUtil.getTopLevelDirectory(m_targetPath);
								// Without restart data, only the top-level directory containing
								// the target path is processed.
								if (!l_rootDirs[j].equals(l_tldToProcess))
								{
									continue;
								}
							}
						}
						logAndTrace("VerifySearchData:288", "  Processing subtree of the top level directory " + l_rootDirs[j]);
						l_TLD = (FileSystemDirectory)FileSystem.findEntry(l_thisVirtServer, l_rootDirs[j], false, getTempContext());
						if (l_TLD != null)
						{
							l_stopped = processDirectory(l_thisVirtServer, l_TLD.getName(), p_mode, p_index);
						}
					} // end for tlds in vs
					// if we processed all of the tlds, the path restart
					// info can be ignored
					if (m_targetPath.length() == 0)
					{
						m_restartFullPath = "";
					}
				} // end if restartvs
			} // end foreach vs
			// Only a run that finished every server clears the restart data, so the next run
			// starts from the beginning.
			if (!l_stopped)
			{
				// if we completed ALL the tlds on ALL virtual servers, reset paths
				m_restartVirtualServer = "";
				m_restartFullPath = "";
				updateRestart(p_index);
			}
		}  // end if restartDocID
		try
		{
			if (m_searcher != null)
			{
				m_searcher.close();
			}
		}
		catch (IOException l_ioe)
		{
			logAndTrace("VerifySearchData:307", "IOException error closing searcher: " + l_ioe.getMessage());
			XSSLog.logException(50, "VerifySearchData:245", "Error closing Searcher", l_ioe);
		}
		return !l_stopped;
	}//end of verifyEntriesInIndex

	// removeExtraEntriesFromIndexUntilSuccess - if removing failed the several attempts are done before
	// failure is declared
	private void removeExtraEntriesFromIndexUntilSuccess(SearchIndexImpl p_index) throws BridelinException
	{
		boolean l_continue = true;
		int l_attemptNumber = 1;
		try
		{
			while (l_continue)
			{
				p_index.openIndex();
				// If previous launch of this method resulted with exception then try to run it again only for
				// REMOVE_EXTRA_ETRIES_MAX_NUMBER_OF_LAUNCHING times.
				if (removeExtraEntriesFromIndex(p_index) || (l_attemptNumber > REMOVE_EXTRA_ETRIES_MAX_NUMBER_OF_LAUNCHING))
				{
					l_continue = false;
				}
				else
				{
					// The index is closed before the retry because the next iteration opens it
					// again.
					p_index.closeIndex();
					logAndTrace("VerifySearchData:547", "An exception has occured while removing extra entries from index. Running removing again. Attempt number : " + ++l_attemptNumber);
				}
			}
		}
		finally
		{
			p_index.closeIndex();
		}
	}

	//***Remove any extra entries from the index

	/**
	 * Iterates through every Document in the Index and checks to see if it exists in the File System
	 *
	 * @return true if successfully finished processing whole index and
	 * false if exception occured while running through index and need
	 * to run again
	 */
	private boolean removeExtraEntriesFromIndex(SearchIndexImpl p_index)
		throws BridelinException
	{
		logAndTrace("VerifySearchData:318", "Checking index for deleted entries ...");

        RemoveExtrasInnerLoopExitState l_removeExtrasInnerLoopExitState = RemoveExtrasInnerLoopExitState.FINISHED;
		try
		{
            IndexReader l_ir = null;
			try
			{
				l_ir = IndexReader.open( SearchConfiguration.getInstance().getIndexLocation() );
				int l_numDocsChecked = 0;
				// With no target path or "/", every document number up to maxDoc is scanned.
				// Otherwise only documents whose "directory" term equals the target path exactly
				// are visited.
				if ( StringUtils.isEmpty(m_targetPath) || "/".equals(m_targetPath))
				{
					l_numDocsChecked = l_ir.maxDoc();
					for (int i = 0; i < l_numDocsChecked && RemoveExtrasInnerLoopExitState.FINISHED.equals(l_removeExtrasInnerLoopExitState); i++)
				    {
						l_removeExtrasInnerLoopExitState = removeExtrasInnerLoop(l_ir, i, p_index);
					}
				}
				else
				{
					TermDocs l_termDocs = l_ir.termDocs(new Term("directory", m_targetPath));
					while (l_termDocs.next() && RemoveExtrasInnerLoopExitState.FINISHED.equals(l_removeExtrasInnerLoopExitState))
				    {
						l_numDocsChecked++;
						l_removeExtrasInnerLoopExitState = removeExtrasInnerLoop(l_ir, l_termDocs.doc(), p_index);
					}
				}
				logAndTrace("VerifySearchData:338", l_numDocsChecked + " index documents were checked for deleted entries.");
			}
			finally
			{
				if (null != l_ir)
				{
					l_ir.close();
				}
				getTempContext().rollbackContext();
			}
		}
		catch (IOException l_ioe)
		{
			logAndTrace("VerifySearchData:342", "IOException error while removing extra entries from index: " + l_ioe.getMessage());
			XSSLog.logException(50, "VerifySearchData:344", "", l_ioe);
		}

		logAndTrace("VerifySearchData:351", m_deletedEntriesRemoved + " deleted entries were removed from index.");
		// A timeout counts as success here, so the retry loop does not run again when time runs
		// out.
		return !RemoveExtrasInnerLoopExitState.EXCEPTION_OCCURED.equals(l_removeExtrasInnerLoopExitState);
	}

	private RemoveExtrasInnerLoopExitState removeExtrasInnerLoop(IndexReader p_ir, int p_documentIndex, SearchIndexImpl p_index) throws BridelinException
	{
		// With an interval of 100 this logs for document numbers 99, 199, 299 and so on.
		if ( (p_documentIndex+1)% FILE_REPORT_INTERVAL == 0 ) {
			logAndTrace("VerifySearchData:328", "  Checked document (id:" + p_documentIndex + ") for existence in WFS...");
		}
		// Documents already marked deleted are not checked, but they still count toward the time
		// limit and the periodic sync.
		if (!p_ir.isDeleted(p_documentIndex)) {
			try {
				checkDocument(getTempContext(), p_ir.document(p_documentIndex), p_index );
			}
			catch (IOException l_ioe)
			{
				final long l_documentNumber = p_documentIndex;
				logAndTrace("VerifySearchData:587",  "IOException error while trying to return the stored fields of the " + l_documentNumber + "-th Document in the index. " + l_ioe.getMessage());
				XSSLog.logException(50, "VerifySearchData:587", "", l_ioe);
				// A failure to read stored fields ends this pass so that the caller can retry with
				// a freshly opened index.
				return RemoveExtrasInnerLoopExitState.EXCEPTION_OCCURED;
			}
		}
		long l_now = System.currentTimeMillis();
		boolean l_timeOut = checkEndTime(l_now);
		if (!l_timeOut) {
			synch(l_now, false, p_index);
		} else {
			return RemoveExtrasInnerLoopExitState.TIMEOUT;
		}
		return RemoveExtrasInnerLoopExitState.FINISHED;
	}

	// recursive routine to process directory using a depth-first traversal
	// returns true if it has been stopped before finishing
	private boolean processDirectory(VirtualServer p_vs, String p_dirName, int p_mode, SearchIndexImpl p_index)
		throws BridelinException
	{
		// time to stop for this run?
		long l_now = System.currentTimeMillis();
		boolean l_stopped = checkEndTime(l_now);

		// The restart info is forced out before stopping, so the next run resumes near this point.
		if (l_stopped)
		{
			// force restart update
			synch(l_now, true, p_index);
			return l_stopped;
		}
		else
		{
			try {
				FileSystemEntry[] l_children;
				String[] l_childrenNames;

				FileSystemDirectory l_directory = (FileSystemDirectory) getEntryWithTempContext(p_vs, p_dirName);
				if (l_directory != null)
				{
					l_children = l_directory.getDirectoryContents(false, false);

					// Did we have any children, and if so, sort them
					if ((l_children == null) || (l_children.length == 0) )
					{
						// An empty or unreadable directory returns "not stopped" without a sync.
						return false;
					}
					else
					{
						// get the names
						l_childrenNames = new String[l_children.length];
						for (int i = 0; i < l_children.length; i++)
						{
							l_childrenNames[i] = l_children[i].getName();
						}
						// sort
						Arrays.sort(l_childrenNames);
					}
				}
				else
				{
					l_childrenNames = new String[0];
				}
				// recurse through subdirs
				for (int i = 0; i < l_childrenNames.length && !l_stopped; i++)
				{

					// Are we restarting, and if so, for this virtual server or another
					if ( (m_restartFullPath.compareTo(l_childrenNames[i]) <= 0 ||
						  m_restartFullPath.startsWith(l_childrenNames[i] + '/') ) &&
						 ( (m_targetPath.length() <= 0 || // we are not targetting a path
							m_targetPath.compareTo(l_childrenNames[i]) >= 0 || // or are processing a/the low-level path
							l_childrenNames[i].startsWith(m_targetPath) ) ) ) // or this is one of the children of the path
					{
						FileSystemEntry l_child = getEntryWithTempContext(p_vs, l_childrenNames[i]);

						boolean l_isDir = l_child instanceof FileSystemDirectory;

						if (l_isDir)
						{
							l_stopped = processDirectory(p_vs, l_childrenNames[i], p_mode, p_index);
						}

						Context l_context = getTempContext();
						// The entry is looked up again with the current temporary context, because
						// the recursive call above may have rolled back or replaced the context.
						FileSystemEntry l_child1 = FileSystem.findEntry(p_vs, l_childrenNames[i], false, l_context);
						if (l_child1 != null)
						{
							boolean l_wasIndexModified = p_index.verifyEntry(l_child1, m_searcher, p_mode, l_context);
							if (l_wasIndexModified)
							{
								m_modifiedFileCount++;
							}
						}
						// Every visited child is counted, including those that no longer exist, so
						// the reported total is entries visited rather than entries verified.
						m_totalFilesProcessed++;

						// Progress is written every 100 entries. The log is flushed then, so an
						// interrupted run still shows how far it got.
						if ( m_totalFilesProcessed % FILE_REPORT_INTERVAL == 0 ) {
							logAndTrace("VerifySearchData:364", new StringBuilder().append("Processed ").append(m_totalFilesProcessed).append(" files, last ").append("processed entry was ").append(l_childrenNames[i]).toString());
							if (m_logWriter != null)
							{
								m_logWriter.flush();
							}
						}

						// Optimization runs only once more than getOptimizeSize() entries have
						// changed since the last optimize, and a size of 0 turns it off. The
						// counter is reset afterwards, so with a size of 500 the index is
						// optimized after every 501st modified entry.
						if ( (m_modifiedFileCount > p_index.getOptimizeSize()) &&
							 (p_index.getOptimizeSize()!=0) )
						{
							p_index.optimize();
							m_modifiedFileCount = 0;
						}

						// when we are doing the whole filesystem we remember
						// the last processed entry for restart;
						// if we are doing a path, the restart path stays as it is.
						if (m_targetPath.length() == 0)
						{
							// In untargeted runs the last processed entry becomes the restart
							// path, so a run that stops or is cut off resumes after it.
							m_restartFullPath = l_childrenNames[i];
						}
						// end on this?
						l_now = System.currentTimeMillis();
						l_stopped = checkEndTime(l_now);
						synch(l_now, true, p_index);
					}
				}
				// Finished with this directory, and none of it's children, re-synch
				if (!l_stopped)
				{
					synch(System.currentTimeMillis(), true, p_index);
				}
			}
			catch (BridelinException l_xe)
			{
				logAndTrace("VerifySearchData:411", "Got Bridelin exception processing directory " + l_xe.getMessage());
				XSSLog.logException(50, "VerifySearchData:413", "", l_xe);
				// A Bridelin failure in one directory is logged and the context rolled back. The
				// traversal then continues with the siblings instead of aborting the run.
				getTempContext().rollbackContext();
			}
		}
		return l_stopped;
	}

	private FileSystemEntry getEntryWithTempContext(VirtualServer p_vs, String p_dirName) throws BridelinException
	{
		Context l_context = getTempContext();

		FileSystemEntry l_child = FileSystem.findEntry(p_vs, p_dirName, false, l_context);
		return l_child;
	}

	/**
	 * The context has the unauthenticated principal but the admin file-system security manager, so
	 * lookups are not limited by per-user permissions.
	 */
	private Context getNewAdminContext() throws BridelinException{
		BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
        Context l_context = ContextFactory.create(l_xyCoreInstance.getUnauthenticatedPrincipal(), null);
        l_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
        return l_context;
	}
	private Context getTempContext() throws BridelinException
	{

		// The admin context is shared across calls. Once more than CONTEXT_REUSE_COUNT (50)
		// further calls have used it, it is rolled back and replaced, so temporary objects held by
		// it are released regularly.
		m_contextCount++;

		if (m_reuseableContext != null)
		{
			//Create an entirely new one to clean up any temp objects we might have created.
			if (m_contextCount > CONTEXT_REUSE_COUNT)
			{
				m_reuseableContext.rollbackContext();
				m_reuseableContext = null;
			}
		}

		if (m_reuseableContext == null)
		{
			m_reuseableContext = getNewAdminContext();
			m_contextCount = 0;
		}

		return m_reuseableContext;
	}

	/**
	 * Checks the given Document to see if it exists in the Bridelin FileSystem
	 * The document is checked for its full path and its virtual server
	 * If the Document does not exist in the file, then it is deleted from the index
	 *
	 */
	protected void checkDocument( Context p_context, Document p_doc, SearchIndexImpl p_index ) throws BridelinException
	{
		//Look for full path
		String l_fullPath = p_doc.get("filename");
		// The document holding the index's own bookkeeping data is kept; it has no counterpart in
		// the file system.
		if (l_fullPath.equals("xythosindexinfo")) {
			return;
		}
		String l_vsKey    = p_doc.get("vs");
		int l_vsID = -1;
		// A virtual server key that is not a number cannot be resolved, so the entry is treated as
		// stale and removed.
		try {
			l_vsID = Integer.parseInt( l_vsKey );
		} catch (NumberFormatException l_nfe) {
			p_index.removeItem(new IndexEntryImpl(l_fullPath, l_vsKey, IndexEntryImpl.NEEDS_REMOVAL), p_context);
			m_deletedEntriesRemoved++;
			return;
		}

		VirtualServer l_vs = VirtualServerImpl.find(l_vsID);
		if ( l_vs == null )
		{
			p_index.removeItem(new IndexEntryImpl(l_fullPath, l_vsKey, IndexEntryImpl.NEEDS_REMOVAL), p_context);
			m_deletedEntriesRemoved++;
		}
		else
		{
			try
			{
				FileSystemEntry l_entry = FileSystem.findEntry( l_vs, l_fullPath, false, p_context );
				if (l_entry == null)
				{
					// The entry is removed with the server's name here, while the two branches
					// above use the raw key from the document.
					p_index.removeItem(new IndexEntryImpl(l_fullPath, l_vs.getName(), IndexEntryImpl.NEEDS_REMOVAL), p_context);
					m_deletedEntriesRemoved++;
				}
			}
			catch (BridelinException l_xe)
			{
				logAndTrace("VerifySearchData:455", "Got Bridelin exception checking document " + l_xe.getMessage());
				XSSLog.logException(50, "VerifySearchData:456", "", l_xe);
			}
		}
	}//end of checkDocument

	private boolean checkEndTime(long p_now)
	{
		if (m_unlimited)
		{
			return false;
		}
		else
		{
			return (p_now > m_endTime);
		}
	}
	//Synchronize the in memory file changes to disk
	//  updateRestart - if true  - then do restart processing
	//                - if false - just synchronize
	//
	private void synch(long p_now, boolean p_updateRestart, SearchIndexImpl p_index)
		throws BridelinException
	{
		// The index is closed and reopened at most once per m_openCloseTime milliseconds. This
		// writes in-memory changes to disk. With -c 5 that is every 300000 ms; the default is
		// 60000 ms.
		if (p_now > m_syncTime)
		{
			if (p_updateRestart)
			{
				updateRestart(p_index);
			}
			m_syncTime = p_now + m_openCloseTime;
			// Closing and reopening is what flushes pending changes. The restart info is saved
			// just before, so a crash never leaves the restart point ahead of the data on disk.
			p_index.closeIndex();
			p_index.openIndex();
			//Be sure to re-initialize the searcher if it is in use.
			if (m_searcher != null)
			{
				// The searcher is recreated so that later verifyEntry calls see the changes just
				// committed.
				initSearcher();
			}
		}
	}

	//Opens a new searcher, closing the previous one first.
	//Errors are only logged.
	private void initSearcher()
	{
		try
		{
			if (m_searcher != null)
			{
				//Close it only if it's already open.  This function may be called to
				//simply reset the one instance opened at the beginning.
				m_searcher.close();
			}
			// The searcher reads the index location currently configured, matching what
			// IndexReader opens in the removal pass.
			m_searcher = new IndexSearcher( SearchConfiguration.getInstance().getIndexLocation() );
		}
		catch (IOException l_ioe)
		{
			XSSLog.logException(50, "VerifySearchData:487", "Error initializing Searcher", l_ioe);
		}
	}
	private void updateRestart(SearchIndexImpl p_index) throws BridelinException
	{
		// update doesn't make sense if we are only processing a part of the
		// file system
		if (m_targetPath.length() == 0)
		{
			SearchIndexInfo l_info = SearchIndexInfo.getIndexInfo();
			l_info.setRestartVirtualServer(m_restartVirtualServer);
			l_info.setRestartFullPath(m_restartFullPath);
			l_info.setRestartDocumentID(m_restartDocumentID);
			l_info.save(p_index);
		}
	}
	// reindex() needs to run standalone, so only one thread can be using the search
	// index at a time
	private static void setRunning() throws InternalException
	{
		// Only one run per JVM is allowed at a time. The flag is cleared by the finally blocks in
		// internalReindex and main.
		synchronized (VerifySearchData.class)
		{
			if (m_running)
			{
				throw new InternalException("Instance of VerifySearchData is already running.");
			}
			m_running = true;
		}
    }

	private void initBridelinLogFile(File p_bridelinLogFile) throws BridelinException
	{
		OutputStream l_bridelinLogOutput = null;
		if (p_bridelinLogFile != null)
		{
			try
			{
				l_bridelinLogOutput = new FileOutputStream(p_bridelinLogFile, true);
			}
			catch (FileNotFoundException l_fnfe)
			{
				// Ignore
			}
		}
		// If the file cannot be opened for appending, the Bridelin log falls back to System.out.
		m_isLoggingBridelinLogToStdOut = (l_bridelinLogOutput == null) ? true : false;
		if (m_isLoggingBridelinLogToStdOut)
		{
			l_bridelinLogOutput = System.out;
		}
		LogPrintWriterWrapper l_bridelinLogWriter = new LogPrintWriterWrapper(l_bridelinLogOutput);

		LogFileManager.getInstance().setApirunPrintWriter(l_bridelinLogWriter);
	}

	private void initLogFileToSystemOut()
	{
		m_logWriter = new CharsetPrintWriter(System.out);
	}

	private void useNoMainLogFile()
	{
		m_logWriter = null;
	}

	/**
	 * A null file keeps the current writer. A file that cannot be opened fails the run with an
	 * InternalException.
	 */
	private void initLogFile(File p_logFile) throws BridelinException
	{
		if (p_logFile != null)
		{
			try
			{
				m_logWriter = new CharsetPrintWriter(new FileOutputStream(p_logFile, true));
			}
			catch (FileNotFoundException l_fnfe)
			{
				throw new InternalException(l_fnfe);
			}
		}
	}

	private void cleanup()
	{
		if (m_logWriter != null)
		{
			m_logWriter.flush();
			// The writer is not closed while the Bridelin log goes to System.out, which may share
			// the same stream.
			if (!m_isLoggingBridelinLogToStdOut)
			{
				// Close the writer unless the Bridelin log goes to System.out
				m_logWriter.close();
				// Set it to null to make sure cleanup() is idempotent
                m_logWriter = null;
			}
		}
	}

	private void logAndTrace(String p_loc, String p_msg)
	{
		if (m_logWriter != null)
		{
			m_logWriter.print("[" + ServletUtil.getGMT().toString() + "] ");
			m_logWriter.print(p_msg);
			m_logWriter.println();
		}

		// Trace output goes to the Bridelin log only inside a server instance with search tracing
		// on. The writer output above is independent of that.
		if (XSSLog.m_bSearchTrace && ParameterMaster.SERVER_INSTANCE)
		{
			XSSLog.log(48, p_loc, p_msg);
		}
	}

	// Sleep in a loop until server is marked as ready, then exit
	private void doWaitForServerToCorrectlyStartAndExit()
	{
		// Every early exit through this overload ends with exit code 1.
		doWaitForServerToCorrectlyStartAndExit(1);
	}

	private void doWaitForServerToCorrectlyStartAndExit(int p_exitCode)
	{
		if (!ParameterMaster.isReady())
		{
			logAndTrace("VSD:891", "Utility is shutting down...");
		}
		// The process waits, polling every 500 ms, until the server reports ready, and only then
		// exits with the given code.
		while (ParameterMaster.isReady() == false)
		{
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException l_ie) {}
		}
		logAndTrace("VSD:941", "Utility finished it's run, exiting.");

		cleanup();

		System.exit(p_exitCode);
	}

    private static Options getOptionsWithoutHidden()
	{
		Options l_cmdOptions = new Options();

		OptionBuilder.withArgName("action name");
		OptionBuilder.hasArgs(1);
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("Action name (required). Have to be one of the following valus: verify|fullverify|rebuild|optimize|checkdeleted");
		Option l_actionOption = OptionBuilder.create(OPTION_ACTION);

		OptionBuilder.withArgName("file name");
		OptionBuilder.hasArgs(1);
		OptionBuilder.withDescription("Bridelin log file (optional)");
		Option l_logFileOption = OptionBuilder.create(OPTION_BRIDELIN_LOG_FILE);

		OptionBuilder.withArgName("file name");
		OptionBuilder.hasArgs(1);
		OptionBuilder.withDescription("Script output file (optional)");
		Option l_scriptOutputFileOption = OptionBuilder.create(OPTION_OUTPUT_FILE);

		OptionBuilder.withArgName("path");
		OptionBuilder.hasArgs(1);
		OptionBuilder.withDescription("Target path for indexing (optional)");
		Option l_targetPathOption = OptionBuilder.create(OPTION_PATH);

		OptionBuilder.withArgName("virtual server name");
		OptionBuilder.hasArgs(1);
		OptionBuilder.withDescription("Target virtual server (optional, if not set all virtual servers are targetted, virtual server must be specified if the path has been specified)");
		Option l_virtualServerOption = OptionBuilder.create(OPTION_VIRTUAL_SERVER);

		OptionBuilder.withArgName("integer value");
		OptionBuilder.hasArgs(1);
		OptionBuilder.withDescription("Maximum of runtime minutes (optional, if not set then the script will run until completed)");
		Option l_runTimeMinutesOption = OptionBuilder.create(OPTION_MAX_RUNTIME_MINUTES);

		OptionBuilder.withArgName("integer value");
		OptionBuilder.hasArgs(1);
		OptionBuilder.withDescription("The time in minutes to periodically open and close index file (optional, if not set then the default value is one minute). If you don't disable the optimization then " +
									  "it can be started during the utility run and defer the regular open/close operation until the optimization finishes.");
		Option l_openCloseTimeOption = OptionBuilder.create(OPTION_OPEN_CLOSE_MINUTES);

		OptionBuilder.withDescription("Disable the checking for deleted files (optional, if not set then the checking for deleted files is done)");
		Option l_checkDeletedOption = OptionBuilder.create(OPTION_DISABLE_CHECK_DELETED);

		l_cmdOptions.addOption(l_actionOption);
		l_cmdOptions.addOption(l_logFileOption);
		l_cmdOptions.addOption(l_scriptOutputFileOption);
		l_cmdOptions.addOption(l_targetPathOption);
		l_cmdOptions.addOption(l_virtualServerOption);
		l_cmdOptions.addOption(l_runTimeMinutesOption);
		l_cmdOptions.addOption(l_openCloseTimeOption);
		l_cmdOptions.addOption(l_checkDeletedOption);
		return l_cmdOptions;
	}


	/**
	 * The merge factor option is parsed but left out of the usage text, which is built from
	 * getOptionsWithoutHidden.
	 */
	private static Options getOptionsWithHidden()
	{
		Options l_cmdOptions = getOptionsWithoutHidden();

		OptionBuilder.withArgName("integer value");
		OptionBuilder.hasArgs(1);
		OptionBuilder.withDescription("Search Index merge factor (optional, if not set then the default value is " + SEARCH_INDEX_MERGE_FACTOR + ")");
		Option l_searchIndexMergeFactorOption = OptionBuilder.create(OPTION_SEARCH_INDEX_MERGE_FACTOR);
		l_cmdOptions.addOption(l_searchIndexMergeFactorOption);

		return l_cmdOptions;
	}

	// inner enum to determine reason for exit from inside loop
	private enum RemoveExtrasInnerLoopExitState
	{
		TIMEOUT,
		FINISHED,
		EXCEPTION_OCCURED
	}

	// Data used in restart
	private String m_restartVirtualServer  = "";
	private String m_restartFullPath       = "";
	private String m_restartDocumentID     = "";

	private String m_targetPath            = "";
	private String m_targetVirtualServer   = "";

	//Operating params
	private long m_endTime = Long.MAX_VALUE;
	private long m_syncTime   		= 0;

	private boolean m_unlimited			= false;
	private int m_modifiedFileCount    = 0;
	private int m_totalFilesProcessed  = 0;
	private int m_deletedEntriesRemoved = 0;
	private IndexSearcher m_searcher = null;

	//Context reuse
	private Context m_reuseableContext = null;
	private int m_contextCount = 0;

	//Open/Close time for the index - milliseconds between closing and reopening the index
	private int m_openCloseTime = OPEN_CLOSE_TIME_DEFAULT_VALUE;

	//Optimize Merge factor
	private int m_mergeFactor = SEARCH_INDEX_MERGE_FACTOR;

	private boolean m_isLoggingBridelinLogToStdOut = true;

	private static boolean m_running = false;

	private CharsetPrintWriter m_logWriter = null;

	// Invocation option names
	private static final String OPTION_ACTION                     = "a";
	private static final String OPTION_BRIDELIN_LOG_FILE            = "xl";
	private static final String OPTION_OUTPUT_FILE                = "o";
	private static final String OPTION_PATH                       = "p";
	private static final String OPTION_VIRTUAL_SERVER             = "v";
	private static final String OPTION_MAX_RUNTIME_MINUTES        = "t";
	private static final String OPTION_OPEN_CLOSE_MINUTES         = "c";
	private static final String OPTION_DISABLE_CHECK_DELETED      = "d";
	private static final String OPTION_SEARCH_INDEX_MERGE_FACTOR  = "s";

	//Actual action names
	private static final String ACTION_VERIFY           = "verify";
	private static final String ACTION_FULLVERIFY       = "fullverify";
	private static final String ACTION_REBUILD          = "rebuild";
	private static final String ACTION_OPTIMIZE         = "optimize";
	private static final String ACTION_CHECKDELETED     = "checkdeleted";

	/**
	 * This is the number of further getTempContext calls after which the shared context is
	 * replaced.
	 */
	private static final int CONTEXT_REUSE_COUNT = 50;

	// Display a report after processing this many files
	private static final int FILE_REPORT_INTERVAL = 100;

	// Number of merge factor when modifying Search Index in memory before commiting data to index
	public static final int SEARCH_INDEX_MERGE_FACTOR = 100;

	// Smallest allowed search index merge factor
	private static final int SEARCH_INDEX_MERGE_FACTOR_MIN_VALUE = 2;

	// Maximum number of attempts to remove extra entries from the index
	private static final int REMOVE_EXTRA_ETRIES_MAX_NUMBER_OF_LAUNCHING = 5;

	// The default time to periodically open and close index file
	private static final int OPEN_CLOSE_TIME_DEFAULT_VALUE = 60 * 1000;

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.119/wfs/src/com/bridelin/storageServer/search/content/VerifySearchData.java#1 $");
	}
}
