/*
 * Builds an expired-entries report on a background daemon thread. It opens a context for the given
 * user and runs a DASL search for entries under the report path, using the report's expiry
 * timestamp and virtual server. For each result it writes a report row to the database and adds a
 * matching in-memory entry. Then it marks the report header complete, commits, and only after that
 * sets the report's status. Any exception makes the finally block roll back the context, and the
 * outer catch logs it.
 */
package com.bridelin.storageServer.classification;

import com.bridelin.common.ArrayUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.classification.ExpiredEntriesReport;
import com.bridelin.storageServer.api.classification.ExpiredEntry;
import com.bridelin.storageServer.classification.sql.ExpiredEntriesReportSql;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.dasl.api.DaslResultSet;
import com.bridelin.webdav.dasl.api.DaslStatement;

public class ExpiredEntriesReportThread extends Thread
	{
	static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/ExpiredEntriesReportThread.java#17 $");}

	//fields:
	private Context m_context;				//the context used to run the thread
	private UserBase m_reportUser;			//the user passed to the report thread
	private ExpiredEntriesReport m_report;											//the report we are writing

	/**
	 * Returns as soon as the thread starts, so callers see progress only through the report
	 * object's status. Because the thread is a daemon, the JVM can exit without waiting for it.
	 */
	public static void startRunning(ExpiredEntriesReport p_report, UserBase p_reportUser) throws BridelinException
		{
		ExpiredEntriesReportThread l_thread=new ExpiredEntriesReportThread("ExpiredEntriesReportThread", p_report, p_reportUser);
		l_thread.setDaemon(true);
		l_thread.start();
		}

	@Override
	public void run()
		{
		try
			{
			try
				{
				//create a main context for our thread to use:
				m_context = ContextFactory.create(m_reportUser, null);

				String l_daslQuery=ExpiredEntriesReportImpl.createXMLSearchStatement(m_report.getReportPath(), m_report.getExpiryTimestamp(), m_report.getVirtualServer(), m_context);
				DaslStatement l_statement=new DaslStatement(l_daslQuery, m_context, true, true);
				DaslResultSet l_results=l_statement.executeDaslQuery(false);

				// Both this cast and the ones below require the report to be an
				// ExpiredEntriesReportImpl. Otherwise a ClassCastException reaches the outer catch
				// before anything is committed.
				int l_reportID=((ExpiredEntriesReportImpl)m_report).getID();

				//grab the base connection of the context for the report sql:
				JDBCConnection l_dbcon=((ContextImpl)m_context).getBaseDBConnection();
				ExpiredEntriesReportSql l_eerSql=(ExpiredEntriesReportSql)l_dbcon.sqlClassLookup(ExpiredEntriesReportImpl.m_className);

				//Add each found entry to the report, both in the database and in memory:
				ExpiredEntry[] l_entries=new ExpiredEntry[0];
				// ArrayUtil.add grows the array by one for each result, so an empty search leaves
				// the report with an empty entries array.
				while (l_results.nextEntry())
					{
					FileSystemEntry l_entry=l_results.getCurrentEntry();
					// The database row records the report's expiry timestamp, not the entry's own
					// expiration.
					l_eerSql.addReportEntry(l_dbcon, l_reportID, l_entry.getName(), l_entry.getVirtualServer().getID(), m_report.getExpiryTimestamp());
					ExpiredEntry l_newEntry=new ExpiredEntryImpl(l_entry.getName(), l_entry.getVirtualServer().getID(), 20, null);
					l_entries=ArrayUtil.add(l_entries, l_newEntry);
					}

				((ExpiredEntriesReportImpl)m_report).setEntries(l_entries);

				//Now, do the update
				l_eerSql.updateReportHeaderToComplete(l_dbcon, l_reportID, m_report.getReportPath(), m_report.getVirtualServer().getID());

				//all done:
				m_context.commitContext();
				// Clearing the context after the commit is what keeps the finally block from
				// rolling back work that is already committed.
				m_context=null;

				((ExpiredEntriesReportImpl)m_report).setStatus(11);
				}
			finally
				{
				//Always rollback in finally:
				if ( m_context != null && true )/*keeping eclipse quiet*/
					m_context.rollbackContext();
				}
			}
		catch(Exception l_e)
			{
			// The exception is logged and swallowed, and the thread ends. The report status is set
			// only after a successful commit, so a failed run leaves it unchanged.
			XSSLog.logException(13, "ExpiredEntriesReportThread:60", l_e.getMessage(), l_e);
			}
		}

	/**
	 * The constructor is private, so threads are created only through startRunning.
	 */
	private ExpiredEntriesReportThread(String p_threadName,  ExpiredEntriesReport p_report, UserBase p_reportUser)  throws  BridelinException
		{
		super(p_threadName);
		m_report=p_report;
		m_reportUser=p_reportUser;
		}
	}
