/*
 * Counts the records under the records-management root of a virtual server and writes the count as
 * a two-line quoted text report. It looks up three record document classes, record, email record
 * and physical record, and queries only when at least one of them exists. If the root directory or
 * all three classes are missing, the report shows 0. Lookup errors propagate, and write errors are
 * wrapped in StorageServerException.
 */
package com.bridelin.storageServer.recordsManagement.reports;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;
import com.bridelin.storageServer.api.recordsManagement.reports.TotalNumberOfRecordsReport;
import com.bridelin.storageServer.classification.DocumentClassImpl;
import com.bridelin.storageServer.recordsManagement.reports.sql.TotalNumberOfRecordsReportSql;

import java.io.IOException;
import java.io.Writer;

// $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/reports/TotalNumberOfRecordsReportImpl.java#13 $

public class TotalNumberOfRecordsReportImpl implements TotalNumberOfRecordsReport, InternalReport
{

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/reports/TotalNumberOfRecordsReportImpl.java#13 $");
	}

	private String m_name;
	private VirtualServer m_virtualServer;
	/**
	 * The value is both the only column name and the message key for its localized header.
	 */
	private static String NUMBER_OF_RECORDS = "NUMBER_OF_RECORDS";
	/**
	 * The fully qualified class name is the key sqlClassLookup uses to find the matching
	 * TotalNumberOfRecordsReportSql.
	 */
	private final static String m_className = "com.bridelin.storageServer.recordsManagement.reports.TotalNumberOfRecordsReportImpl";

	public TotalNumberOfRecordsReportImpl(String p_name, VirtualServer p_virtualServer)
	{
		m_name = p_name;
		m_virtualServer = p_virtualServer;
	}

	public String getName()
	{
		return m_name;
	}

	public VirtualServer getVirtualServer()
	{
		return m_virtualServer;
	}

	public void setName(String p_name)
	{
		m_name = p_name;
	}

	public String[] getColumns(Context p_context) throws BridelinException
	{
		return new String[] { NUMBER_OF_RECORDS };	
	}

	/**
	 * This report returns an empty string here.
	 */
	public String getReportXML(Context p_context) throws BridelinException
	{
		return "";
	}

	/**
	 * Computes the count first and then writes the header and value, so nothing is written if a
	 * lookup throws. The ReportLogger is not used.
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
			int l_numRecords = 0;
			// The root path is taken from RecordsManager5015 and used both to find the directory
			// and as a query argument.
			String l_rmRoot = RecordsManager5015.getRMRootDirectory(m_virtualServer);
			FileSystemDirectory l_root = (FileSystemDirectory)FileSystem.findEntry(m_virtualServer, l_rmRoot, false, p_context);

			// Without a root directory the query is skipped and the count stays 0.
			if (l_root != null)
			{
		        // The connection is taken for the docstore that holds the root directory.
		        l_conDB = ((ContextImpl)p_context).getDBConnection(((DirectoryEntry)l_root).getDocstoreName());
				DocumentClass l_recordClass = RecordsManager5015.getRecordDocumentClass(m_virtualServer, p_context);
				DocumentClass l_emailRecordClass = RecordsManager5015.getEmailRecordDocumentClass(m_virtualServer, p_context);
				DocumentClass l_physicalRecordClass = RecordsManager5015.getPhysicalRecordDocumentClass(m_virtualServer, p_context);

				// A class that is not configured keeps ID 0 and is passed to the query as 0.
				int l_recordID = 0;
				int l_emailRecordID = 0;
				int l_physicalRecordID = 0;

				if (l_recordClass != null)
				{
					l_recordID = ((DocumentClassImpl)l_recordClass).getID();
				}
				if (l_emailRecordClass != null)
				{
					l_emailRecordID = ((DocumentClassImpl)l_emailRecordClass).getID();
				}
				if (l_physicalRecordClass != null)
				{
					l_physicalRecordID = ((DocumentClassImpl)l_physicalRecordClass).getID();
				}
				// if record classes are set
				if (l_recordID + l_emailRecordID + l_physicalRecordID > 0)
				{
					// The ID of the property that holds a document's class is passed to the query
					// so it can filter by class.
					int l_propDefId = ((DeadPropertyDefinition)DocumentClassImpl.getDocumentClassPropertyDefinition(m_virtualServer, p_context)).getID();
					TotalNumberOfRecordsReportSql l_sql = (TotalNumberOfRecordsReportSql)l_conDB.sqlClassLookup(m_className);
					l_rset = l_sql.getTotalNumberOfRecords(l_conDB, m_virtualServer.getID(), RecordsManager5015.getRMRootDirectory(m_virtualServer), 
										l_propDefId, l_recordID, l_emailRecordID, l_physicalRecordID);

					// Only the first column of the first row is read. An empty result leaves the
					// count at 0.
					if (l_rset.next())
					{
						l_numRecords = l_rset.getInt(1);
					}
				}
			}
			// write out the header.
			p_writer.write('"');
			p_writer.write(l_msgBun.getString(getColumns(p_context)[0]));
			// Both lines end with a comma after the closing quote, for example "count", followed
			// by the line separator.
			p_writer.write("\",");
			p_writer.write(System.getProperty("line.separator"));
			p_writer.write('"');
			// The count is written as a plain decimal inside quotes.
			p_writer.write(String.valueOf(l_numRecords));
			p_writer.write("\",");
			p_writer.write(System.getProperty("line.separator"));
			p_writer.flush();
		}
		catch (IOException l_ioe)
		{
			// Only write errors are wrapped; BridelinExceptions from the lookups pass through.
			throw new StorageServerException("TotalNumberOfRecordsReportImpl:101", l_ioe, p_context);
		}
		finally
		{
			// Closing the result set in finally releases it even when a write fails.
			if (l_rset != null) l_rset.close();
		}
	}
}
