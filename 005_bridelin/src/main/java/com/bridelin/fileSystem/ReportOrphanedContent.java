/*
 * Command-line tool that checks external storage for orphaned content and writes the findings to a
 * report log file. main registers the options, parses and validates them, then builds an instance
 * and calls proceed. proceed uses a short-lived admin context to list the configured external
 * storage locations and pick the ones to scan, and releases that context before handing the list
 * to RecoveryManager.ExternalStorageCheck. It then polls ExternalStorageCheckThread until the
 * check stops. The process always ends through System.exit with the code that finishScript derives
 * from the result.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.RecoveryManager;
import com.bridelin.util.api.ApirunUtility;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ReportOrphanedContent
{

	/**
	 * Actions accepted on the command line; addOptions builds the action option from these
	 * constants.
	 */
	public enum Operation
	{
		OP_REPORT("report","creates orphaned report.")
		;
		Operation(String p_actionName, String p_description) 
		{
			m_actionName = p_actionName;
			m_description = p_description;
		}
		String getActionName() {return m_actionName;}
		String getDescription() {return m_description;}

		//chooses operation according to given name
		public static Operation getOperationFromName(String p_actionName) 
		{
			// Linear scan by exact action name; an unknown or null name matches nothing and yields
			// null.
			for (Operation l_operation : Operation.values())
				{ if(l_operation. getActionName().equals(p_actionName)) { return l_operation; }}
			return null;
		}

		/**
		 * Set only by the constructor and read through the package-private getters.
		 */
		private String m_actionName = null;
		private String m_description = null;
	}


	/**
	 * The catch block's return does not skip the finally block, so an exception still exits with
	 * the EXCEPTION result.
	 */
	public static void main(String[] p_args)
	{
		ApirunUtility l_script = new ApirunUtility("ReportOrphanedContent", 0, getUtilityUsage());
		ApirunUtility.ScriptResult l_result = ApirunUtility.ScriptResult.SUCCESS;

		try
		{
			addOptions(l_script);

			// the arguments passed in to the command line utility program are stored in the p_args parameter of the method
			l_script.parseCommandLine(p_args);
			// values to get from the command line

			ReportOrphanedContent.Operation l_operation=null;
			String l_externalStoragePath=null;
			String l_orphanedReportLogPath=null;
			boolean l_moveOrphans=false;
			// Defaults to -1 (unlimited) when the runtime option is absent.
			Integer l_runTimeMinutes=UNLIMITED_RUN_TIME;

			if (l_script.areArgsOk())
			{
				// A null from an unrecognized name also fails this comparison, so anything other
				// than "report" is flagged.
				l_operation= ReportOrphanedContent.Operation.getOperationFromName( l_script.getActionOptionStringValue() );
				if( ReportOrphanedContent.Operation.OP_REPORT != l_operation )
				{ l_script.invalidArgumentFound("Unrecognized action."); }

				if (l_script.hasOption(OPTION_MAX_RUNTIME_MINUTES))
				{
					l_runTimeMinutes = l_script.getOptionIntValue(OPTION_MAX_RUNTIME_MINUTES);
					if (l_runTimeMinutes!=null)
					{
						// Only 0 and negatives are rejected here, so the -1 sentinel can come only
						// from the default above.
						if (l_runTimeMinutes.intValue()<1) 
							{ l_script.invalidArgumentFound("\"Maximum of runtime minutes\" argument value has to be positive integer greater than 0."); }
					}
				}
				l_externalStoragePath=l_script.getOptionStringValue(OPTION_EXTERNAL_STORAGE_PATH); 
				l_orphanedReportLogPath=l_script.getOptionStringValue(OPTION_LOGFILE_PATH);
				l_moveOrphans=l_script.hasOption(OPTION_MOVE_ORPHANS);

				// The report log path is mandatory; the external storage path may stay null,
				// meaning "all locations".
				if(StringUtils.isBlank(l_orphanedReportLogPath))
					{l_script.invalidArgumentFound("You must enter a log file to report orphaned content.");	}
			}


			
			// Checked again because the validations above may have flagged an argument error.
			if (l_script.areArgsOk())
			{
				ReportOrphanedContent l_reportOrphanedContentScript = new ReportOrphanedContent(l_script , 
						l_externalStoragePath, l_orphanedReportLogPath, l_moveOrphans, l_runTimeMinutes.intValue() ); 

				l_reportOrphanedContentScript.proceed();
		
			}

			// This is a separate check rather than an else, so errors that proceed flags (bad log
			// path, unknown storage path) also print help and return ARGUMENT_ERROR.
			if (!l_script.areArgsOk())
			{
				l_script.printHelpAndError();
				l_result = ApirunUtility.ScriptResult.ARGUMENT_ERROR;
			}
		}
		catch ( Exception l_e )
		{
			l_script.log(l_e);
			l_result = ApirunUtility.ScriptResult.EXCEPTION;
			return;
		}
		finally
		{
			// finishScript turns the result into the process exit code.
			System.exit( l_script.finishScript(l_result) );
		}
	}

	private ApirunUtility getScript() { return m_script; }

	private ReportOrphanedContent( ApirunUtility p_script, String p_externalStoragePath, String p_orphanedReportLogPath,boolean p_moveOrphans, int p_runTimeMinutes ) throws InternalException
	{
		if(p_script==null) { throw new InternalException("Script can not be null."); }
		// Accepts either a runtime of 1 or more or exactly -1; for example, 0 or -5 throws, while
		// -1 means run until done.
		if((StringUtils.isBlank(p_orphanedReportLogPath))||!(( p_runTimeMinutes >=1 ) || (p_runTimeMinutes == UNLIMITED_RUN_TIME )))
		{ throw new InternalException("Orphaned report output log file has to be defined and maximum runtime can not be lesser than 0."); }
		m_script = p_script;
		m_runTimeMinutes=p_runTimeMinutes;
		m_externalStoragePath = p_externalStoragePath;
		m_orphanedReportLogPath = p_orphanedReportLogPath;
		m_moveOrphans = p_moveOrphans;
	}

	private void proceed() throws BridelinException
	{
		ApirunUtility l_script = getScript();
		Context l_adminContext=null;

		// get admin context
		try
		{
			// The admin context is only used to read storage locations and is rolled back in the
			// finally block.
			l_adminContext = AdminUtil.getContextForAdmin("ReportOrphanedContent:165");
			// strip trailing separators from external storage path
			if(StringUtils.isNotEmpty(m_externalStoragePath))
			{
				// Strips one trailing "/" and then one trailing "\", so "/data/ext/" becomes
				// "/data/ext". This lets the value match a location string by the exact contains
				// test below.
				m_externalStoragePath=StringUtils.removeEnd(m_externalStoragePath, "/");
				m_externalStoragePath=StringUtils.removeEnd(m_externalStoragePath, "\\");
			}	
			// try to create the file if it does not already exist
			try
			{
				Path l_filePath=Paths.get(m_orphanedReportLogPath);
				// createFile fails with IOException when the parent directory is missing. An
				// existing file is left as it is.
				Files.createFile(l_filePath);
			}
			catch (FileAlreadyExistsException l_ex) 
			{ 
				/* this is acceptable. It just means the log file already exists */
			}
			catch (IOException l_ex) 
			{ 
				// The return skips the storage check; the finally block still releases the
				// context.
				l_script.invalidArgumentFound("An I/O error occured or the parent directory does not exist when tried to access orphaned content report logfile path you've entered '("+
						 m_orphanedReportLogPath+"')."); return; 
		    }
			catch (SecurityException l_ex) 
			{ 
					l_script.invalidArgumentFound("You don't have write access to orphaned content report logfile path ('"+
							 m_orphanedReportLogPath+"')."); return; 
			}


			// get all external storages paths
			ExternalStorageLocation[] l_allExtStorageLocation = ExternalStorageLocation.getAllExternalStorageLocations(l_adminContext);

			// The set collapses locations that share the same current path.
			Set<String> l_allExtStoragePaths = new HashSet<String>(l_allExtStorageLocation.length);
			for (ExternalStorageLocation l_extStorageLocation : l_allExtStorageLocation)
			{
				l_allExtStoragePaths.add(l_extStorageLocation.getCurrentStorageLocation());
			}

			// With no locations the script logs and returns normally, so the result stays SUCCESS.
			if (l_allExtStoragePaths.size()==0)
			{ 
				l_script.log("Running this script when no external storage is defined doesn't make any sense."); 
				return; 
			}

			// set up external storages list to process
			// if user has not set argument for external storage folder
			//
			if (!StringUtils.isNotEmpty(m_externalStoragePath))
			{

				// Iteration order of a HashSet is unspecified, so the processing order of
				// locations is not fixed.
				m_extStoragesPathsToProcess = l_allExtStoragePaths.toArray(new String[ l_allExtStoragePaths.size()]);
			}
			else // check validity of argument for external storage folder 
			{
				// Only an exact string match against a configured location is accepted.
				if ( l_allExtStoragePaths.contains(m_externalStoragePath))
				{	
					m_extStoragesPathsToProcess=new String[1];
					m_extStoragesPathsToProcess[0]=m_externalStoragePath; 
				}
				else { l_script.invalidArgumentFound("The path of the external storage you've entered is not a valid external storage path."); return;}
			}

		}
		finally
		{
			// Runs on every path, including the early returns and exceptions, so the context is
			// never left open.
			if (l_adminContext!=null)
			{
				l_adminContext.rollbackContext();
				l_adminContext=null;
			}
		}

		// Called only after the admin context is released. The deadline comes from the runtime
		// option, and the report path and move flag pass straight through.
		RecoveryManager.ExternalStorageCheck(m_extStoragesPathsToProcess, m_orphanedReportLogPath, m_moveOrphans ,getEndTimeInMillis(m_runTimeMinutes),l_script.getLogPrintWriter() );

		// Wait for ExternalStorageCheckThread to finish
		while ( !ExternalStorageCheckThread.isRunning()==false)
		{	try { Thread.sleep(100); } 
			catch (InterruptedException l_e) { throw new InternalException("ReportOrphanedContent:232 An error occured while sleeping thread", l_e); }	
		}
		// Reached only after the polling loop sees the check thread stop.
		l_script.log("");
		l_script.log("The report was stored to: "+m_orphanedReportLogPath);
	}

	/**
	 * Converts the runtime into an absolute deadline; for example, 30 minutes gives now +
	 * 30*60*1000 = now + 1,800,000 ms.
	 */
	private long getEndTimeInMillis( int p_runTimeMinutes)
	{
		long l_now=System.currentTimeMillis();

		if (p_runTimeMinutes == UNLIMITED_RUN_TIME )
		{
			getScript().log("Running orphaned content report script until completion...");
			// Long.MAX_VALUE acts as a deadline that is never reached.
			return Long.MAX_VALUE;
		}
		else
		{
			getScript().log("Running orphaned content report script for "+p_runTimeMinutes+" minutes...");
			// The 1L factor keeps the multiplication in long arithmetic, so large minute counts
			// cannot overflow an int.
			return ( l_now+(1L*p_runTimeMinutes*60*1000) );
		}	
	}

	private static void addOptions(ApirunUtility p_script) throws BridelinException 
	{
		// LinkedHashMap keeps the actions in enum declaration order for the help text.
		LinkedHashMap<String, String> l_actions=new LinkedHashMap<String, String>(Operation.values().length);
		
		for (Operation l_operation : Operation.values()) 
			{	l_actions.put(l_operation.getActionName(), l_operation.getDescription()); }
		p_script.addActionOption(l_actions);
		
		String l_optionName = "extstoragepath";
		p_script.addStringOption(OPTION_EXTERNAL_STORAGE_PATH, l_optionName,
				ApirunUtility.Optionality.OPTIONAL, 
				"External storage path(optional). If this parameter is missing then all external storages are processed."
				, "external_storage_path");
		
		// Required output file option; main reads the report path through OPTION_LOGFILE_PATH.
		p_script.addCommonOption(ApirunUtility.CommonOptions.OUTPUT_FILE,ApirunUtility.Optionality.REQUIRED,null);
		// Sets a flag only; its presence becomes m_moveOrphans in main.
		p_script.addNoValueOption(OPTION_MOVE_ORPHANS, "moveorphans",
				ApirunUtility.Optionality.OPTIONAL, 
				"Move orphaned system files flag(optional). If this option is present then the orphaned system files will be moved to a temporary folder(one per external storage) where they could be reviewed and deleted. "+
				"The temporary folder folder name will be 'orphaned' and will be created in external storage folder. " +
				"It is recommended you run this script without this option to review what system files will be moved." );

		l_optionName = "maxruntimeminutes";
		// Parsed value is checked in main to be at least 1.
		p_script.addIntegerOption( OPTION_MAX_RUNTIME_MINUTES, l_optionName, ApirunUtility.Optionality.OPTIONAL, "Maximum of runtime minutes (if not set then the script will run until completed)", "integer_value");
		p_script.addBridelinLogFileOption(	ApirunUtility.Optionality.OPTIONAL);
	}

	private static String getUtilityUsage()
	{
		// Help text shown by printHelpAndError when arguments are invalid.
		return "This utility reports the existence of files that are in an error state in the server." +
				" This occurs when a file which is in External Storage is no longer referenced in the Database, or when a file referenced from the database is no longer where it is supposed to be in External Storage." +
				" This script will not delete any files. It will only report the files to the Log File you have to entered." +
				" An External Storage Location represents the external file system that is (or was) associated with a Docstore.";
	}

	private String m_externalStoragePath=null;
	private String m_orphanedReportLogPath=null;
	private boolean m_moveOrphans=false;
	/**
	 * Filled by proceed with either every location or the single validated path.
	 */
	private String[] m_extStoragesPathsToProcess=null;
	/**
	 * Holds either a value of 1 or more or UNLIMITED_RUN_TIME, as enforced by the constructor.
	 */
	private int m_runTimeMinutes=0;
	private static final String OPTION_LOGFILE_PATH="o";
	private static final String OPTION_MOVE_ORPHANS="m";
	private static final String OPTION_EXTERNAL_STORAGE_PATH="e";
	private static final String OPTION_MAX_RUNTIME_MINUTES="t";
	private static final int UNLIMITED_RUN_TIME=-1; // special case, -1 runs program until completed
	private ApirunUtility m_script = null;

	static
	{
		// Registers this class's identifier string with ClassVersionCache when the class loads.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/ReportOrphanedContent.java#9 $");
	}
}
