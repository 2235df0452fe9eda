/*
 * Exports every role of a virtual server with its abilities and principal short ID as quoted,
 * comma-separated text. run writes a header of localized column titles, then streams rows from the
 * SQL helper found for this class. Role and ability values are translated through the message
 * bundle. Progress lines go to the ReportLogger every thousand rows.
 */
package com.bridelin.storageServer.recordsManagement.reports;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.recordsManagement.reports.RolesReport;
import com.bridelin.storageServer.recordsManagement.reports.sql.RolesReportSql;

import java.io.IOException;
import java.io.Writer;

// $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/reports/RolesReportImpl.java#14 $

public class RolesReportImpl implements InternalReport, RolesReport
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/reports/RolesReportImpl.java#14 $");
	}

	private String m_strName;
	private VirtualServer m_vsServer;
	/**
	 * Every thousand rows written, one progress entry is logged.
	 */
	private static final int NUM_ROWS_TO_LOG_AS_PROGRESS = 1000;
	/**
	 * The fully qualified class name is the key sqlClassLookup uses to find the matching
	 * RolesReportSql.
	 */
	private final static String m_className = "com.bridelin.storageServer.recordsManagement.reports.RolesReportImpl";

	public RolesReportImpl(String p_strName, VirtualServer p_vsServer)
	{
		m_strName = p_strName;
		m_vsServer = p_vsServer;
	}



	/**
	 * The column names are message keys, localized when the header is written.
	 */
	public String[] getColumns(Context p_context) throws BridelinException
	{
		return new String[] { "ROLES", "ABILITIES" , "PRINCIPAL_SHORT_ID"};	
	}

	/**
	 * This report returns an empty string here.
	 */
	public String getReportXML(Context p_context) throws BridelinException
	{
		return "";
	}

	public VirtualServer getVirtualServer()
	{
		return m_vsServer;
	}

	/**
	 * Writes the header and rows to p_writer and flushes it, but does not close it. I/O errors are
	 * wrapped in StorageServerException, and only the result set is closed here.
	 */
	public void run(Writer p_writer, ReportLogger p_logger, Context p_context) throws BridelinException
	{
		String l_langCode = p_context.getContextUser().getLanguageCode();
		MessageBundle l_msgBun = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", l_langCode);
		if (l_msgBun == null)
		{
			throw new StorageServerException("RolesReportImpl:300", p_context);	
		}
		JDBCConnection l_conDB = null;
		JDBCResultSetWrapper l_rset = null;
		try
		{
			l_conDB = ((ContextImpl)p_context).getBaseDBConnection();
			String[] l_strColumns = getColumns(p_context);
			// Each title is quoted and commas go only between titles, giving for three columns
			// "A","B","C".
			for (int l_iCurColumn = 0; l_iCurColumn < l_strColumns.length; l_iCurColumn++)
			{
				p_writer.write('"');
				p_writer.write(l_msgBun.getString(l_strColumns[l_iCurColumn]));
				p_writer.write('"');
				if (l_iCurColumn < l_strColumns.length - 1) p_writer.write(',');
			}
			// Rows end with the platform line separator, not a fixed "\n".
			p_writer.write(System.getProperty("line.separator"));
	
			RolesReportSql l_sql = (RolesReportSql)l_conDB.sqlClassLookup(m_className);
			l_rset = l_sql.outputRoles(l_conDB, m_vsServer.getID());
			int l_iCurEntry = 0;
			while (l_rset.next())
			{
				// The count is checked before each row is written. With 2500 rows, progress is
				// logged at 1000 and 2000, and not before the first row.
				if (l_iCurEntry % NUM_ROWS_TO_LOG_AS_PROGRESS == 0 && l_iCurEntry > 0)
				{
					p_logger.writeLog("LOG_REPORT_WROTE_ROWS", String.valueOf(l_iCurEntry));
				}
				p_writer.write('"');
				// Role and ability values are message keys and are localized. Quotes inside values
				// are doubled so each value stays in its own column.
				p_writer.write(l_msgBun.getString(l_rset.getString(1)).replace("\"", "\"\""));
				p_writer.write("\",\"");
				p_writer.write(l_msgBun.getString(l_rset.getString(2)).replace("\"", "\"\""));
				p_writer.write("\",\"");
				// The principal short ID is written as stored, not looked up in the bundle.
				p_writer.write(l_rset.getString(3).replace("\"", "\"\""));
				p_writer.write('"');
				p_writer.write(System.getProperty("line.separator"));
				l_iCurEntry++;
			}
			p_writer.flush();
		}
		catch (IOException l_exIO)
		{
			throw new StorageServerException("RolesReportImpl:101", l_exIO, p_context);
		}
		finally
		{
			// Closing the result set in finally releases it even when a write fails halfway.
			if (l_rset != null) l_rset.close();
		}

	}

	public void setName(String p_name)
	{
		m_strName = p_name;
	}

	public String getName()
	{
		return m_strName;
	}
}
