package com.bridelin.util;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.PrintUTF8Writer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.diagnosingScript.ApirunLogger;
import com.bridelin.util.output.CharsetPrintWriter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.lang.StringUtils;

public class ApiScriptUtility implements ApirunLogger
{

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.119/wfs/src/com/bridelin/util/ApiScriptUtility.java#1 $");
	}

	public enum LogTarget
	{
		TARGET_FILE,
		TARGET_SYSTEM_OUT,
		TARGET_FILE_AND_SYSTEM
	}
	
	private Options m_cmdOptions;
	private int m_allowedArgumentsCount;
	private StringBuffer m_errorMessage;
	private String m_command;
	private String m_usage;
	
	/** These are headers' cell minimal lengths for table. */
	private List<Integer> m_tableHeaderMinLenghts;
		
	/**
	 * A constructor of utility class for command line scripts.
	 * @param p_cmdOptions list of valid parameters' switches 
	 * @param p_maxAllowedArgumentsCount maximum number of arguments
	 * @param p_command name of command (usually same as the name of java class) 
	 * @param p_usage usage help for command
	 */
	public ApiScriptUtility( Options p_cmdOptions, int p_maxAllowedArgumentsCount, String p_command, String p_usage )
	{
		m_cmdOptions = p_cmdOptions;
		m_allowedArgumentsCount = p_maxAllowedArgumentsCount;
		m_errorMessage = new StringBuffer();
		m_command = p_command;
		m_usage = p_usage;
	}

	/**
	 * A method run before script running.
	 * @throws BridelinException
	 */
	public void runServer() throws BridelinException
	{
		// The run mode must be set before server parameters and the server group are first read.
		Properties l_props = System.getProperties();
		l_props.put("Bridelin.RunMode", "application");
		Parameters.getCustomLogClasses();
		@SuppressWarnings("unused")
		String m_log_file_name = ServerGroup.getCurrentServerGroup().getLogFileName();
		if ( !ParameterMaster.isReady() )
		{
			// Blocks with no time limit until parameters are ready; an interrupt is swallowed and
			// the wait goes on.
			while ( !ParameterMaster.isReady() )
			{
				try
				{
					Thread.sleep(500);
				}
				catch ( InterruptedException e )
				{
					// do nothing
				}
			}
		}
	}
	
	/**
	 * This method parses command line parameters.
	 * @param p_args array of input parameters
	 * @return <code>CommandLine</code> object with parsed parameters
	 */
	public CommandLine parseCommandLine( String[] p_args )
	{
		try
		{
			CommandLineParser l_cmdParser = new PosixParser();
			CommandLine l_line = l_cmdParser.parse(m_cmdOptions, p_args);
			
			// Only leftover arguments are counted, not option switches; too many makes areArgsOk
			// return false but the parsed line is still returned.
			int l_argCount = l_line.getArgs().length;
			if ( l_argCount > m_allowedArgumentsCount )
				addErrorMessage("Command does not accept " + l_argCount + (l_argCount == 1 ? " argument." : " arguments."));
			return l_line;
		}
		catch ( ParseException l_exp )
		{
			addErrorMessage(l_exp.getMessage());
		}
		// Null only on a parse error, whose message is already recorded in the error buffer.
		return null;
	}

	/**
	 * Pring information about parameters to stdout.
	 */
	public void printHelpAndError()
	{
		log(LogTarget.TARGET_SYSTEM_OUT, "An error has occured while reading command-line arguments:");
		log(LogTarget.TARGET_SYSTEM_OUT, m_errorMessage.toString());
		log(LogTarget.TARGET_SYSTEM_OUT, "Please follow the syntax of script usage and try again.");
		HelpFormatter l_formatter = new HelpFormatter();
		l_formatter.printHelp(m_command, m_usage , m_cmdOptions, null, true);
	}

	public void finishScript()
	{
		// The log file is closed first, so "Script finished." always goes to the console.
		closeLogFile();
		log(LogTarget.TARGET_SYSTEM_OUT, "Script finished.");
	}
	
	
	/**
	 * Adds error message to the output.
	 * @param p_errMsg an error message
	 */
	public void addErrorMessage( String p_errMsg )
	{
		// Each message ends with a newline, so printHelpAndError prints one per line.
		if ( p_errMsg != null )
			m_errorMessage.append(p_errMsg).append("\n");
	}

	/**
	 * Checks if are argumetns ok.
	 * @return <code>true</code> if there aren't any errors
	 */
	public boolean areArgsOk()
	{
		return m_errorMessage.length() == 0;
	}
	
	/**
	 * Creates new log file for logging.
	 * @param p_logFileName name of next log file. If <code>null</code> no file is created.
	 * @param p_append flag indicates that next logs will be appended to an existing file
	 */
	public void initLogFile( String p_logFileName, boolean p_append )
	{
		// Any open log file is closed first, so at most one writer is open at a time.
		closeLogFile();
		if ( p_logFileName != null )
		{
			try
			{
				// The file is truncated unless p_append is set; if it cannot be opened, logging
				// falls back to the console.
				m_logWriter = new CharsetPrintWriter(new FileOutputStream(p_logFileName, p_append));
			}
			catch ( FileNotFoundException l_fnfe )
			{
				m_logWriter = null;
			}
		}
	}
	
	/**
	 * Closes current logging file (if exists).
	 */
	public void closeLogFile()
	{
		if ( m_logWriter != null )
		{
			m_logWriter.flush();
			m_logWriter.close();
			m_logWriter = null;
		}
	}
	
	/**
	 * Log message to specified target.
	 * @param p_target a log target
	 * @param p_msg a message
	 */
	public void log( LogTarget p_target, String p_msg )
	{
		// Each message is flushed at once, so the file stays complete if the script stops early.
		if ( m_logWriter != null && (LogTarget.TARGET_FILE == p_target || LogTarget.TARGET_FILE_AND_SYSTEM == p_target) )
		{
			m_logWriter.println(p_msg);
			m_logWriter.flush();
		}
		// Console output happens for every target except file-only, and also for file-only when no
		// log file is open, so no message is lost.
		if ( LogTarget.TARGET_FILE != p_target || m_logWriter == null )	//if we don't have log file we print everything to system.
		{
			System.out.println(p_msg);
			System.out.flush();
		}
	}	
	
	@Override
	public void log( String p_msg )
	{
		log(LogTarget.TARGET_FILE, p_msg);
	}

	@Override
	public void log( Exception p_ex )
	{
		StringWriter l_sw = new StringWriter();
		p_ex.printStackTrace(new PrintWriter(l_sw));
		log(l_sw.toString());
	}

	public void logToConsole( String p_msg )
	{
		log(LogTarget.TARGET_SYSTEM_OUT, p_msg);
	}
	
	/**
	 * Adds header to the table. The table is separated with pipes '|', all cells have left and right margin equal to 1 space.
	 * Header is printed in one line.
	 * <code>Hashmap</code> is used to set minimal length of cells.
	 * @param p_header table header 
	 */
	public void logTableHeader( LinkedHashMap<String, Integer> p_header )
	{
		// Widths are kept in key insertion order, which LinkedHashMap keeps, so each row cell
		// lines up with its header column.
		m_tableHeaderMinLenghts = new ArrayList<Integer>();
		StringBuffer l_sb = new StringBuffer();
		for ( String l_title : p_header.keySet() )
		{
			int l_minLength = p_header.get(l_title);
			m_tableHeaderMinLenghts.add(p_header.get(l_title));					
			// The title is padded to at least the minimum width; a longer title is not cut. For
			// example "ID" with width 5 gives the cell " ID    |".
			l_sb.append(createTableCell(org.apache.commons.lang.StringUtils.rightPad(l_title, l_minLength)));
		}
		log(l_sb.toString());
	}
	
	/**
	 * Adds row to the table. The table is separated with pipes '|', all cells have left and right margin equal to 1 space.
	 * Columns in row are aligned with header's minimal lengths.
	 * @param p_row table row 
	 */
	public void logTableRow( List<String> p_row )
	{
		int i = 0;
		StringBuffer l_sb = new StringBuffer();
		for ( String l_str : p_row )
		{
			// Cells beyond the header's column count, or any cell when no header was logged, are
			// not padded.
			if ( m_tableHeaderMinLenghts != null && m_tableHeaderMinLenghts.size() > i )
				l_str = org.apache.commons.lang.StringUtils.rightPad(l_str, m_tableHeaderMinLenghts.get(i));
			l_sb.append(createTableCell(l_str));
			++i;
		}
		log(l_sb.toString());
	}
	
	/**
	 * Writes names and id's of all Document Stores installed in the system.
	 */
	public void doWriteAllDocumentStoresInfo()
	{
		Context l_adminContext = null;
		String[] l_docStoreIDs = null;
		try
		{
			List<String> l_row;
			// The admin context is used only for reading and is rolled back in the finally block,
			// never committed.
			l_adminContext = AdminUtil.getContextForAdmin("ApiScriptUtility:271");
			l_docStoreIDs = DocumentStore.getAllDocumentStoreNames(l_adminContext);
			log("List of available Document stores:");
			LinkedHashMap<String, Integer> l_header = new LinkedHashMap<String, Integer>();
			l_header.put("Document store ID", 20);
			l_header.put("Document store Name", 50);
			logTableHeader(l_header);
			if ( l_docStoreIDs != null )
			{
				for ( int i = 0; i < l_docStoreIDs.length; ++i )
				{
					l_row = new ArrayList<String>();
					DocumentStore l_docStore = DocumentStore.findDocumentStore(l_docStoreIDs[i], l_adminContext); 
					// Document stores that are not found are skipped without a row.
					if ( l_docStore != null )
					{
						// The first column shows getName even though the header says "ID".
						l_row.add(StringUtils.isEmpty(l_docStore.getName()) ? "<unknown>" : l_docStore.getName() );
						l_row.add(StringUtils.isEmpty(l_docStore.getDisplayName()) ? "<unknown>" : l_docStore.getDisplayName() );
						logTableRow(l_row);
					}
				}
			}
			else
				log("No document store found.");
		}
		catch ( BridelinException l_ex )
		{
			addErrorMessage(l_ex.getMessage());
		}
		finally
		{
			if ( l_adminContext != null )
				try
				{
					l_adminContext.rollbackContext();
				}
				catch ( BridelinException l_xe )
				{
					log(l_xe);
				}
		}
	}
	
	public PrintWriter getLogPrintWriter()
	{
		// Without a log file a new console writer is returned on each call.
		if( m_logWriter != null )
			return m_logWriter;
		else
			/* If we don't have log file, for example for commandline utility, we want to print throwables on the screen. */
			return new PrintUTF8Writer(System.out);
	}
	

	@Override
	protected void finalize() throws Throwable
	{
		closeLogFile();
		super.finalize();
	}

	/**
	 * Creates a spread table's cell.
	 * @param p_str cell text, <code>null</code> is printed as empty
	 * @return the cell text with margins and a trailing pipe
	 */
	private String createTableCell( String p_str )
	{
		// A null cell prints as an empty cell, not as "null".
		p_str = p_str == null ? "" : p_str;
		return " " + p_str + " |";
	}
	

	/** Log file writer. */
	private CharsetPrintWriter m_logWriter = null;
		
}
