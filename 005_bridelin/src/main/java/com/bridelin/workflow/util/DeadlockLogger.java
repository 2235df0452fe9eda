package com.bridelin.workflow.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.storageServer.admin.Statistics;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * This class can log all the SQL executions in the system and print 
 * them out in a suitable way if a deadlock is detected.
 * <p>
 * It records every statement executed through {@link #execute}, {@link #executeQuery} 
 * and {@link #executeUpdate} per connection. When a deadlock is reported, either by 
 * one of these executions or by {@link #resultSetOperationEndedWithError}, a report 
 * with a thread dump and the statements of the involved connections is written to 
 * the system log. The records of a connection are dropped when its transaction ends 
 * ({@link #endTransaction}).
 * <p>
 * A single connection can also be marked with {@link #logTransaction}; its statements 
 * are written to the 'Custom connection log' category when its transaction ends.
 * <p>
 * Whether the logging is allowed is decided by the DeadlockLogger.allowed runtime 
 * property, see {@link #ALLOW_DEADLOCK_DEBUGGING}. The logging slows the system down 
 * and all its methods are synchronized, so it is meant for debugging only.
 * 
 */
public class DeadlockLogger
{
//////////////////////////////////////////
////// Public constants and methods //////
//////////////////////////////////////////

	/**
	 * 
	 * Switch for the deadlock logging, read from the DeadlockLogger.allowed 
	 * runtime property when the class is loaded. It cannot be changed after 
	 * the server is started.
	 * 
	 */
	public static final boolean ALLOW_DEADLOCK_DEBUGGING = 
		RuntimeProperties.getInstance().getBooleanValue("DeadlockLogger.allowed", false);

	/**
	 * 
	 * Sets the class name fragments used to pick the second stack trace record 
	 * of a logged statement. The stack is searched from its deepest frame and 
	 * the first frame whose class name contains one of the fragments is used.
	 * 
	 */
	public static void setStacktracePreferences(List<String> p_names)
	{
		getInstance().setPreferences(p_names);
	}

	/**
	 * 
	 * Reports an exception which came while working with a result set. If it is 
	 * a deadlock, the last statement of the connection is taken as the victim 
	 * and the deadlock report is logged.
	 * 
	 * @param p_location
	 * 			Description of the place where the result set was used.
	 * 
	 */
	public static void resultSetOperationEndedWithError(String 				p_location, 
														JDBCConnection 		p_connection, 
														SQLException 		p_exception) throws SQLException
	{
		getInstance().resultSetOperationEndedWithErrorInternal(p_location, p_connection, p_exception);
	}

	/**
	 * 
	 * Executes the statement and records the execution. 
	 * 
	 * @param p_sqlToLog
	 * 			The log will get the info from this parameter as SQL text.
	 * @param p_paramsToLog
	 * 			Parameters of the statement, passed to the logger.
	 * @param p_sqlToExecute
	 * 			If this param is not null, it will be passed to the real execute() 
	 * 			method as parameter. If the param is null, the statement will be 
	 * 			executed w/o the param (so it should be prepared). 
	 * 
	 * May throw SQLException.
	 * 
	 */
	public static boolean execute(PreparedStatement     		p_stmt, 
								  JDBCConnection 		 		p_connection, 
								  String 		 	    		p_sqlToLog,
								  String 			 			p_paramsToLog,
								  String						p_sqlToExecute) throws SQLException
	{
		// The after-hook runs before the exception is rethrown, so a failed statement gets an end
		// time and deadlock detection sees its exception.
		boolean l_ret = false;
		StatementLogEntry l_entry = getInstance().beforeExecute(p_stmt, p_connection, p_sqlToLog, p_paramsToLog);
		SQLException l_exc = null;
		try
		{
			if (p_sqlToExecute != null)
				l_ret = p_stmt.execute(p_sqlToExecute);
			else
				l_ret = p_stmt.execute();
		}
		catch (SQLException e)
		{
			l_exc = e;
		}
		getInstance().afterExecute(l_entry, l_exc);
		if (l_exc != null)
			throw l_exc;
		return l_ret;
	}

	/**
	 * 
	 * Same as {@link #execute}, using executeQuery().
	 * 
	 * May throw SQLException.
	 * 
	 */
	public static ResultSet executeQuery(PreparedStatement     		p_stmt, 
								    	 JDBCConnection 		 	p_connection, 
									     String 		 	    	p_sqlToLog,
									     String 			 		p_paramsToLog,
									     String						p_sqlToExecute) throws SQLException
	{
		ResultSet l_ret = null;
		StatementLogEntry l_entry = getInstance().beforeExecute(p_stmt, p_connection, p_sqlToLog, p_paramsToLog);
		SQLException l_exc = null;
		try
		{
			if (p_sqlToExecute != null)
				l_ret = p_stmt.executeQuery(p_sqlToExecute);
			else
				l_ret = p_stmt.executeQuery();
		}
		catch (SQLException e)
		{
			l_exc = e;
		}
		getInstance().afterExecute(l_entry, l_exc);
		if (l_exc != null)
			throw l_exc;
		return l_ret;
	}

	/**
	 * 
	 * Same as {@link #execute}, using executeUpdate().
	 * 
	 * May throw SQLException.
	 * 
	 */
	public static int executeUpdate(PreparedStatement     		p_stmt, 
								    JDBCConnection 		 		p_connection, 
								    String 		 	    		p_sqlToLog,
								    String 			 			p_paramsToLog,
								    String						p_sqlToExecute) throws SQLException
	{
		int l_ret = -999;
		StatementLogEntry l_entry = getInstance().beforeExecute(p_stmt, p_connection, p_sqlToLog, p_paramsToLog);
		SQLException l_exc = null;
		try
		{
			if (p_sqlToExecute != null)
				l_ret = p_stmt.executeUpdate(p_sqlToExecute);
			else
				l_ret = p_stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			l_exc = e;
		}
		getInstance().afterExecute(l_entry, l_exc);
		if (l_exc != null)
			throw l_exc;
		return l_ret;
	}

	/**
	 * 
	 * Signal to the logger that the transaction which is associated with this 
	 * connection is rolled back or committed. If the connection was marked by 
	 * {@link #logTransaction}, its statements are written to the log. The records 
	 * of the connection are dropped.
	 * 
	 */
	public static void endTransaction(JDBCConnection 		p_connection,
			  						  boolean 				p_commit) throws SQLException
	{
		getInstance().endTransactionInternal(p_connection, p_commit);
	}

	/**
	 * 
	 * Marks the connection so that the statements of its transaction are written 
	 * to the log under the category 'Custom connection log' when the transaction 
	 * is committed or rolled back. Only one connection can be marked at a time; 
	 * further requests are ignored until the marked transaction ends.
	 * 
	 */
	public static void logTransaction(JDBCConnection p_connection, String p_name)
	{
		getInstance().turnOnConnectionLogging(p_connection, p_name);
	}

	/**
	 * 
	 * Returns a report of the currently recorded transactions.
	 * <p>
	 * Connections whose last statement is still running for at least p_minDuration 
	 * are always included. If p_onlyHanging is false, also connections whose first 
	 * recorded statement started at least p_minDuration ago are included.
	 * <p>
	 * If p_repeating is set, the method waits 2 seconds and reports only the 
	 * entries which were found both before and after the wait.
	 */
	public static String getAllTransactionsLog(boolean p_onlyHanging, boolean p_repeating, long p_minDuration) throws SQLException
	{
		return getInstance().getAllTransactionsLogInternal(p_onlyHanging, p_repeating, p_minDuration);
	}

	/**
	 * 
	 * Tells whether the exception reports a database deadlock.
	 * 
	 */
	public static boolean deadlockDetected(SQLException p_exception)
	{
		// Detection is by text in toString(), which covers the message. The text is matched as is,
		// with no case folding.
		if (p_exception == null)
			return false;
		String p_excStr = p_exception.toString();
		if (p_excStr.indexOf("was deadlocked") >= 0)
			return true;
		else if (p_excStr.indexOf("ORA-00060") >= 0 && p_excStr.indexOf("deadlock") >= 0)
			return true;
		return false;
	}

////////////////////////////////////////////////////////////
////// Implementation private methods and structures ////// 
////////////////////////////////////////////////////////////

	///////////////////////
	////// Structure //////
	///////////////////////
	
	/**
	 * 
	 * Structure holding the record about one SQL statement execution. Created 
	 * and filled during statement beforeExecute() method. 
	 * @see beforeExecute();
	 * 
	 */
	private static class StatementLogEntry
	{
		public String    	m_connectionId; 
		public String    	m_thread;
		public String    	m_stack;
		public String    	m_sql;
		public Timestamp 	m_startTime;
		public Timestamp 	m_endTime;
		public long 		m_startCounter;
		public long 		m_endCounter;
	}

	private static class EntryComparator implements Comparator<StatementLogEntry>
	{
		public int compare(StatementLogEntry arg0, StatementLogEntry arg1)
		{
			if (arg0.m_startCounter < arg1.m_startCounter)
				return -1;
			else if (arg0.m_startCounter == arg1.m_startCounter)
				return 0;
			else
				return 1;
		}
	}
	
	//////////////////////
	////// Life cycle ////// 
	//////////////////////
	
	private DeadlockLogger()
	{
		m_preferences = new ArrayList<String>();
	    m_preferences.add("WorkflowExecutionInstance");
	    m_preferences.add("com.bridelin.webview.workflow.extensions");
	}
	
	/**
	 * Synchronized so that every caller gets the same instance. The static field already creates
	 * one when the class is loaded, so this branch only matters if that field is null.
	 */
	private static synchronized DeadlockLogger getInstance()
	{
		if (m_instance == null)
			m_instance = new DeadlockLogger(); 
		return m_instance;
	}

	///////////////////////////
	////// Other methods //////
	///////////////////////////

	
	private enum QueryType {SELECT, UPDATE, DELETE, INSERT}
	
	/**
	 * Looks only at the last entry of each connection. With p_onlyHanging false, a finished
	 * connection qualifies by the age of its first statement, but its last entry is the one
	 * reported.
	 */
	private synchronized List<StatementLogEntry> getHangingTransactions(boolean p_onlyHanging, long p_minDuration)
	{
		long l_now = System.currentTimeMillis();
		List<StatementLogEntry> l_res = new ArrayList<StatementLogEntry>();
		for (String l_connId : m_records.keySet())
		{
			List<StatementLogEntry> l_entries = m_records.get(l_connId);
			StatementLogEntry l_entry = l_entries.get(l_entries.size() - 1);
			if (l_entry.m_endTime == null) 
			{
				if (l_now - l_entry.m_startTime.getTime() >= p_minDuration)
					l_res.add(l_entry);
			}
			else if (! p_onlyHanging)
			{
				StatementLogEntry l_startEntry = l_entries.get(0);
				if (l_now - l_startEntry.m_startTime.getTime() >= p_minDuration) 
					l_res.add(l_entry);
			}
		}
		return l_res;
	}

	private synchronized String getAllTransactionsLogInternal(boolean p_onlyHanging, boolean p_repeating, long p_minDuration)
	{
		List<StatementLogEntry> l_list1 = getHangingTransactions(p_onlyHanging, p_minDuration);
		if (! p_repeating)
		{
			createDeadlockLog(null, l_list1, null);
			// m_buf is replaced by every report, so the returned text is the one just built under
			// the lock.
			return m_buf.toString(); 	// The shared buffer is read here; this is a debugging feature only.
		}
		try
		{
			// wait() releases the lock during the two seconds, so other threads can keep
			// recording. The interrupt is swallowed and the second snapshot is taken anyway.
			wait(2000);
		}
		catch (InterruptedException e)
		{
		}
		List<StatementLogEntry> l_list2 = getHangingTransactions(p_onlyHanging, p_minDuration);
		List<StatementLogEntry> l_res = new ArrayList<StatementLogEntry>();
		for (StatementLogEntry l_entry : l_list2)
		{
			// contains() compares entry objects by identity, as StatementLogEntry does not
			// override equals. An entry survives only if the very same statement is still the
			// latest one of its connection.
			if (l_list1.contains(l_entry))
				l_res.add(l_entry);
		}
		createDeadlockLog(null, l_res, null);
		return m_buf.toString(); 	// The shared buffer is read here; this is a debugging feature only.
	}

	private synchronized void setPreferences(List<String> p_preferences)
	{
		m_preferences = p_preferences;
	}

	/**
	 * 
	 * Remembers which connection is to be written to the log when its transaction 
	 * ends. Only one connection can be remembered at a time.
	 * 
	 */
	private synchronized void turnOnConnectionLogging(JDBCConnection p_connection, String p_name)
	{
		if (m_connectionToLog != null)
			XSSLog.log(53, "DeadlockLogger:166", "You tried to log connection " + p_name + " but " + 
					"currently the connection " + m_loggedConnName + " is being logged. Ignoring.");
		else
		{
			m_connectionToLog = getConnectionId(p_connection);
			m_loggedConnName = p_name;
		}
	}
	
	/**
	 * 
	 * Writes the statements of the remembered connection to the log when its 
	 * transaction ends, and drops the records of the connection.
	 * 
	 */
	private synchronized void endTransactionInternal(JDBCConnection p_connection, boolean p_commit)
	{
		String l_connId = getConnectionId(p_connection);
		// Only the marked connection is printed. The records of every connection are dropped below
		// in any case, so a new transaction on the same connection starts with an empty list.
		if (m_connectionToLog != null && l_connId.equals(m_connectionToLog))
		{
			List<StatementLogEntry> l_list = m_records.get(l_connId);
			if (l_list != null)
			{
				String l_log = "\n--------------------------------------------\n" +
							   "Log of the connection '" + m_loggedConnName + "' (" + l_connId + ")\n" +
							   "--------------------------------------------";
				// Replaces the shared report buffer, so any earlier report text in m_buf is lost.
				m_buf = new StringBuilder();
				printLine(l_log);
				for (StatementLogEntry l_entry : l_list)
					printShortEntry(l_entry, false);
				printLine(p_commit ? "COMMIT" : "ROLLBACK");
				XSSLog.log(51, "Custom connection log", m_buf.toString());
			}
			else
			{
				XSSLog.log(51, "Custom connection log", 
						   "Connection " + m_loggedConnName + (p_commit ? " committed" : " rolled back") + ", no SQL.");
			}
			m_connectionToLog = null;
			m_loggedConnName = null;
		}
		// Removing an id that has no records is a no-op.
		m_records.remove(l_connId);
	}
	
	/**
	 * 
	 * Logs a deadlock which came while working with a result set. The last 
	 * statement of the connection is taken as the victim statement.
	 * 
	 */
	private synchronized void resultSetOperationEndedWithErrorInternal(String          p_location, 
			  														   JDBCConnection  p_connection, 
			  														   SQLException    p_exception)
	{
		// Only the first deadlock is logged
		if (m_deadlocked)
			return;
		if (deadlockDetected(p_exception))
		{
			m_deadlocked = true;
			String l_connId = getConnectionId(p_connection);
			ArrayList<StatementLogEntry> l_connList = getConnectionList(l_connId);
			// The victim is the connection's most recent statement. If nothing was recorded for
			// the connection, the list is empty and get() throws IndexOutOfBoundsException.
			StatementLogEntry l_deadEntry = l_connList.get(l_connList.size() - 1);
			List<StatementLogEntry> l_entries = getWaitingEntries(l_deadEntry);
			logDeadlock(l_deadEntry, l_entries, p_location);
		}
	}
	
	/**
	 * 
	 * Marks the end of the statement execution and logs the deadlock if the 
	 * exception reports one.
	 * <p>
	 * The m_counter then sequences events truly in time.
	 * 
	 */
	private synchronized void afterExecute(StatementLogEntry p_entry, SQLException p_exception)
	{
		// After the first deadlock nothing more is recorded. beforeExecute has then returned null,
		// and this early return keeps that null entry from being touched. m_deadlocked is never
		// reset, so logging stays off until restart.
		if (m_deadlocked)
			return;

		long l_time = System.currentTimeMillis();
		
		// Mark end of this entry.
		p_entry.m_endTime = new Timestamp(l_time);
		// The counter is incremented only under this object's lock, so start and end events get
		// unique, strictly increasing numbers across all connections.
		p_entry.m_endCounter = m_counter++;
		
		// The report is built while this thread still holds the lock. Other threads executing SQL
		// block until the thread dump and report are done.
		if (deadlockDetected(p_exception))
		{
			m_deadlocked = true;
			List<StatementLogEntry> l_entries = getWaitingEntries(p_entry);
			logDeadlock(p_entry, l_entries, null);
		}
	}
	
	/**
	 * 
	 * Uses the part of the connection's toString() starting at '@' as its id.
	 * 
	 */
	private String getConnectionId(JDBCConnection p_connection)
	{
		String l_id = p_connection.toString();
		int l_ind = l_id.indexOf('@');
		if (l_ind >= 0)
			return l_id.substring(l_ind);
		return l_id;
	}
	
	/**
	 * 
	 * Prepares the deadlock report into m_buf.
	 * 
	 */
	private synchronized void createDeadlockLog(StatementLogEntry p_deadEntry, List<StatementLogEntry> p_entries, String p_resultsetLocation)
	{
		// The report is built in the shared buffer, and callers read it after this returns.
		m_buf = new StringBuilder();
		Set<String> l_connections = new HashSet<String>();
		String l_connsStr = "";
		for (StatementLogEntry l_entry : p_entries)
		{
			l_connections.add(l_entry.m_connectionId);
			l_connsStr += " " + l_entry.m_connectionId;
		}
		if (p_deadEntry != null)
			l_connections.add(p_deadEntry.m_connectionId);
		
		printLine("");
		printLine("Deadlock connection log");
		printLine("=======================");
		printLine("");
		printLine("-----------------------------------------------------");
		printLine("Dump of currently running processes stacktraces");
		printLine("-----------------------------------------------------");
		printLine(Statistics.getThreadDump(Parameters.getDefaultLanguage()));
		printLine("-----------------------------------------------------");
		printLine("End of stacktraces dump");
		printLine("-----------------------------------------------------");
		// With no suspect entries and no victim, only the thread dump and this notice are written.
		if (l_connections.size() == 0)
		{
			printLine("==================================");
			printLine("No connections found for logging !");
			printLine("==================================");
			return;
		}
        printLine("Explanation: Note that only the transaction marked DEAD really finished at that point where it is marked.\n" +
        		  " The other transactions which were blocked by the dead one can have done a few more statements before\n" +
        		  " this log was captured. Accurate results you will get only by examining the DB log.");
        printLine(" The numbers after '-' char following the start and end times are sequence numbers assigned by the logger one after another serially.\n" +
        		  "You can use them to see the sequence of logged events. Note that start and end of SQL is logged separately. \n" +
        		  "At the end of the lines you can see 2 stack trace records for the SQL statement (class name, method, line number).");
        printLine("CAUTION: This page may have problems with horizontal scrolling.\nTo get the text output in usable way use View Source in your browser and view the output in a text editor.\n");
		if (p_deadEntry != null)
			printLine("Victim connection:   " + p_deadEntry.m_connectionId);
        printLine("Suspect connections: " + l_connsStr + " (" + l_connections.size() + " connections)");
		Timestamp l_startTime = new Timestamp(m_startTime);
        printLine("Start time: " + l_startTime.toString());
		printLine("-----------------------------------------------------");
		printLine("Serial connection dump");
		printLine("-----------------------------------------------------");
		// The connection order comes from a HashSet and is not stable between reports.
		for (String l_con : l_connections)
		{
			List<StatementLogEntry> l_list = m_records.get(l_con);
			printLine("Connection: " + l_con + "  " + (p_deadEntry != null && l_con.equals(p_deadEntry.m_connectionId) ? "(DEAD)" : ""));
			printLine("");
			for (StatementLogEntry l_detEntry : l_list)
				printShortEntry(l_detEntry, false);
			if (p_deadEntry != null && l_con.equals(p_deadEntry.m_connectionId))
			{
				if (p_resultsetLocation != null)
			        printLine("The deadlock exception came when working with result set: " + p_resultsetLocation);
				printLine("(was dead SQL)\n");
			}
			else
		        printLine("");
		}
		printLine("");
		printLine("-----------------------------------------------------");
		printLine("Parallel connection dump");
		printLine("-----------------------------------------------------");
		List<StatementLogEntry> l_allEntries = new ArrayList<StatementLogEntry>();
		for (String l_con : l_connections)
		{
			List<StatementLogEntry> l_list = m_records.get(l_con);
			for (StatementLogEntry l_detEntry : l_list)
			{
				l_allEntries.add(l_detEntry);
			}
		}
		// Sorting by start counter interleaves all connections in the order their statements
		// started. Counters are unique, so equal keys do not occur.
		Collections.sort(l_allEntries, new EntryComparator());
		for (StatementLogEntry l_detEntry : l_allEntries)
		{
			printShortEntry(l_detEntry, true);
		}
		printLine("");
		printLine("-----------------------------------------------------");
		printLine("End of connection dump");
		printLine("-----------------------------------------------------");
	}
	
	/**
	 * 
	 * Builds the deadlock report and writes it to the system log. Lines of 
	 * the report are terminated by \n.
	 * 
	 */
	private synchronized void logDeadlock(StatementLogEntry p_deadEntry, List<StatementLogEntry> p_entries, String p_resultsetLocation)
	{
		createDeadlockLog(p_deadEntry, p_entries, p_resultsetLocation);
		XSSLog.log(53, "DealockLogger:140", m_buf.toString());
	}

	private void printShortEntry(StatementLogEntry p_entry, boolean p_withConnection)
	{
		// Times are shown relative to m_startTime, the moment the class was loaded. A statement
		// still running uses the current time as its end, and its duration is marked "=HANG".
		long l_start = p_entry.m_startTime.getTime() - m_startTime;
		long l_end;
		if (p_entry.m_endTime != null)
			l_end = p_entry.m_endTime.getTime() - m_startTime;
		else
			l_end = System.currentTimeMillis() - m_startTime;
		long l_dur = l_end - l_start;
		String l_durStr = String.valueOf(l_dur);
		if (p_entry.m_endTime == null)
			l_durStr += "=HANG";
		// A single space is prepended only when the string is under 10 characters, so the columns
		// line up only roughly.
		if (l_durStr.length() < 10)
			l_durStr = " " + l_durStr;  	// Pad short durations
		printLine((p_withConnection ? p_entry.m_connectionId : "") + "   " + 
				  printTime(l_start, p_entry.m_startCounter) + "   " + 
				  printTime(l_end, p_entry.m_endCounter) + "  "+ l_durStr + "   " + 
				  printShortSql(p_entry.m_sql) + "   " +
				  "(" + p_entry.m_thread + ")" + "  " + 
				  p_entry.m_stack);
	}
	
	private String getFilenameWithoutJavaExtension(String p_fileName)
	{
		if (! p_fileName.endsWith(".java"))
			return p_fileName;
		return p_fileName.substring(0, p_fileName.length() - 5);
	}
	
	/**
	 * Returns up to two caller frames as ", File.method:line" pairs, for example ", Foo.run:42,
	 * Bar.exec:17". If no frame outside the logger and the dbConnect package is found, it returns
	 * an empty string.
	 */
	private String getStackTraceFragment()
	{
		StackTraceElement[] l_elems = Thread.currentThread().getStackTrace();
		StackTraceElement[] l_result = new StackTraceElement[2];
		int l_found = 0;
		int l_where = 0;
		// Index 3 skips Thread.getStackTrace, this method and beforeExecute. Callers must keep
		// that call depth, or logger frames will be counted as callers.
		for (int i = 3; i < l_elems.length; i++)
		{
			StackTraceElement l_elem = l_elems[i];
			// Frames of this class and of the connection wrapper package are skipped, so the
			// records point at the code that issued the SQL.
			if (l_elem.getClassName().indexOf("DeadlockLogger") < 0 && 
				l_elem.getClassName().indexOf("com.bridelin.common.dbConnect") < 0)
			{
				l_result[l_found] = l_elem;
				l_found++;
				if (l_found == 1)
					l_where = i;
				if (l_found > 1)
					break; 
			}
		}
		String l_ret = "";
		if (l_found > 0)
		{
			// Search from the deepest frame for a class matching the preferences; 
			// a match replaces the second record.
			int l_oldWhere = l_where + 1;
			// The search stops at the first match from the bottom of the stack, so the outermost
			// preferred caller wins. With no match, the second record stays the next non-logger
			// frame.
			for (l_where = l_elems.length - 1; l_where > l_oldWhere && m_preferences != null; l_where--)
			{
				boolean l_contained = false;
				StackTraceElement l_elem = l_elems[l_where];
				for (String l_pref : m_preferences)
				{
					if (l_elem.getClassName().indexOf(l_pref) >= 0)
					{
						l_contained = true;
						break;
					}
				}
				if (l_contained)
				{
					l_result[1] = l_elem;
					break;
				}
				if (l_contained)
					break;
			}
		}
		// l_found may be 1, in which case only one pair is printed even if a preference matched. A
		// matched second record is then never printed.
		for (int i = 0; i < l_found; i++)
		{
			String l_file = l_result[i].getFileName();
			if (l_file == null)
				l_file = l_result[i].getClassName();  	// File name is not always available
			l_ret += ", " + getFilenameWithoutJavaExtension(l_file) + "." +
					l_result[i].getMethodName() + ":" + l_result[i].getLineNumber();
		}
		return l_ret;
	}
	
	/**
	 * Shortens SQL to its type and table part. For example, "SELECT a FROM t WHERE x=1" gives
	 * "SELECT ... FROM t" (the character before WHERE is dropped). A SELECT or DELETE without FROM
	 * is returned whole, in upper case.
	 */
	private String printShortSql(String p_sql)
	{
		String l_sql = p_sql.toUpperCase();
		if (l_sql.startsWith("BEGIN ATOMIC "))
			l_sql = l_sql.substring(13);
		QueryType l_type;
		if (p_sql.startsWith("DELETE "))
			l_type = QueryType.DELETE;
		else if (p_sql.startsWith("INSERT "))
			l_type = QueryType.INSERT;
		else if (p_sql.startsWith("SELECT "))
			l_type = QueryType.SELECT;
		else if (p_sql.startsWith("UPDATE "))
			l_type = QueryType.UPDATE;
		else 
			return l_sql;
		if (l_type == QueryType.DELETE || l_type == QueryType.SELECT)
		{
			int l_indFrom = l_sql.indexOf("FROM");
			if (l_indFrom == -1)
				return l_sql;
			int l_indWhere = l_sql.indexOf("WHERE");
			if (l_indWhere < 0)
				l_indWhere = l_sql.length() - 1;
			else
				l_indWhere--;
			String l_forUpdate = "";
			int l_indForUpdate = l_sql.indexOf("FOR UPDATE");
			if (l_indForUpdate >= 0)
				l_forUpdate = " FOR UPDATE";
			return l_type.toString() + " ... " + l_sql.substring(l_indFrom, l_indWhere) + l_forUpdate;
		}
		else if (l_type == QueryType.INSERT)
		{
			int l_indValues = l_sql.indexOf("VALUES") - 1;
			if (l_indValues < 0)
				l_indValues = l_sql.length() - 1;
			// 12 is the length of "INSERT INTO ", so only the table and column list up to VALUES
			// remain.
			return l_type.toString() + " INTO " + l_sql.substring(12, l_indValues);
		}
		else if (l_type == QueryType.UPDATE)
		{
			int l_indValues = l_sql.indexOf("WHERE") - 1;
			if (l_indValues < 0)
				l_indValues = l_sql.length() - 1;
			// UPDATE keeps the whole text up to the space before WHERE. Without WHERE, the last
			// character is cut.
			return l_sql.substring(0, l_indValues);
		}
		else
			return l_sql;
	}
	
    /**
     * Formats milliseconds as h:m:s:ms with no zero padding, followed by the sequence counter. For
     * example, 3723004 ms with counter 57 gives "1:2:3:4-57". Values of zero or below, meaning at
     * or before logger start, print as "PAST".
     */
    private String printTime(long p_difference, long p_counter)
    {
    	if (p_difference <= 0)
    		return "PAST      ";
    	String l_time = "";
    	long l_rest = p_difference / 3600000;
    	l_time += l_rest + ":";
    	p_difference += -(l_rest * 3600000);
    	l_rest = p_difference / 60000;
    	l_time += l_rest + ":";
    	p_difference += -(l_rest * 60000);
    	l_rest = p_difference / 1000;
    	l_time += l_rest + ":";
    	p_difference += -(l_rest * 1000);
    	l_time += p_difference;
    	
    	return l_time + "-" + p_counter;
    }
	
	private void printLine(String p_line)
	{
		m_buf.append(p_line + "\n");
	}

	/**
	 * 
	 * Returns the last statement of every other connection if it is still 
	 * running or ended after the dead statement started.
	 * 
	 */
	private List<StatementLogEntry> getWaitingEntries(StatementLogEntry p_deadEntry)
	{
		// Iterates over a copy of the key set.
		String[] l_conns = m_records.keySet().toArray(new String[0]);
		ArrayList<StatementLogEntry> l_result = new ArrayList<StatementLogEntry>();
		for (String l_conn : l_conns)
		{
			if (l_conn.equals(p_deadEntry.m_connectionId))
				continue;
			ArrayList<StatementLogEntry> l_list = m_records.get(l_conn);
			int l_ind = l_list.size() - 1;
			StatementLogEntry l_entry = l_list.get(l_ind);
			if (l_list.get(l_ind).m_endTime == null)
				l_result.add(l_entry);
			else if (l_entry.m_endTime.after(p_deadEntry.m_startTime))  	// the sql ended after the dead statement started
				l_result.add(l_entry);
		}
		return l_result;
	}
	
	/**
	 * 
	 * Adds a record to the internal SQL executed list. This method is called before 
	 * the statement is executed; the end of the execution is recorded by 
	 * {@link #afterExecute}.
	 *
	 * @return
	 * 			The created entry to be passed to afterExecute(), or null if a 
	 * 			deadlock was already logged.
	 * 
	 */
	private synchronized StatementLogEntry beforeExecute(PreparedStatement      p_stmt, 
														 JDBCConnection 	    p_connection, 
														 String 		 	    p_sqlToLog,
														 String 			 	p_paramsToLog)
	{
		String l_connId;
		// Nothing more is recorded after a deadlock was logged
		if (m_deadlocked)
			return null;
		l_connId = getConnectionId(p_connection);
		ArrayList<StatementLogEntry> l_connList = getConnectionList(l_connId);
		StatementLogEntry l_entry = new StatementLogEntry();
		l_entry.m_connectionId = l_connId;
		l_entry.m_sql = p_sqlToLog;
		l_entry.m_thread = Thread.currentThread().getName() + ":" + Thread.currentThread().getId();
		l_entry.m_stack = getStackTraceFragment();
        long l_time = new Date().getTime();
		l_entry.m_startTime = new Timestamp(l_time);
		l_entry.m_endTime = null;
		// Counter taken under the lock, so start order across threads matches the counter order.
		l_entry.m_startCounter = m_counter++;
		l_connList.add(l_entry);
		// The warning is written once per server run, on the first recorded statement.
		if (! m_warned)
		{
			XSSLog.log(52, "DeadlockLogger", " ! WARNING !  Running the server with deadlock logging turned on, DEBUG ONLY !");
			m_warned = true;
		}
		
		return l_entry;
	}

	private ArrayList<StatementLogEntry> getConnectionList(String p_connId)
	{
		// Lists are created on demand. Callers hold the lock, as HashMap itself is not
		// synchronized.
		ArrayList l_connList = m_records.get(p_connId);
		if (l_connList == null)
		{
			l_connList = new ArrayList<StatementLogEntry>();
			m_records.put(p_connId, l_connList);
		}
		return l_connList;
	}

	private HashMap<String, ArrayList<StatementLogEntry>> m_records = new HashMap<String, ArrayList<StatementLogEntry>>();
	/**
	 * Created eagerly when the class is loaded. The preferences set in the constructor apply until
	 * setStacktracePreferences replaces the list.
	 */
	private static DeadlockLogger 				   		  m_instance = new DeadlockLogger();
	private boolean 				 			   		  m_deadlocked = false;
	private StringBuilder									  m_buf = new StringBuilder();
	/**
	 * Static, so every relative time in the reports is measured from class loading.
	 */
	private static long									  m_startTime = new Date().getTime();	
	private              long             				  m_counter = 1;
	private								  String			  m_connectionToLog = null;
	private								  String			  m_loggedConnName = null;
	private                      boolean 				  m_warned = false;
	private											      List<String> m_preferences = null;
	
	//////////////////////
	////// Versions //////
	//////////////////////
	
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/util/DeadlockLogger.java#17 $");
    }
}
