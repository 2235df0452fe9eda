/*
 * Writes dated progress and error lines for one report into a plain-text log file in the storage
 * file system. Each public write opens its own Context from the user and properties captured at
 * construction, then commits or rolls back that context by itself. The private writeLog reads the
 * whole existing log, adds one line, and stores the result again, so every entry rewrites the
 * entire file. Any failure during a public write is sent to XSSLog and not rethrown, so a broken
 * log never stops the report that called it.
 */
package com.bridelin.storageServer.recordsManagement.reports;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.reports.Report;
import com.bridelin.util.XSSLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

public class ReportLogger
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/reports/ReportLogger.java#12 $");
	}

	private Report m_report;
	/**
	 * The user and properties are kept instead of the Context so each write can build a fresh
	 * context whose commit does not depend on the caller's transaction.
	 */
	private UserBase m_user;
	private Properties m_properties;
	/**
	 * The log path is built as m_parent_name + "/" + m_log_file_name both when the file is looked
	 * up and when it is written.
	 */
	private String m_log_file_name;
	private String m_parent_name;
	private MessageBundle m_msgBun;
	private VirtualServer mVServer;

	/**
	 * Only the user, properties and language are read from p_context, so the caller's context may
	 * end before this logger is used. The constructor throws if no message bundle exists for the
	 * user's language.
	 */
	public ReportLogger(String p_parent_name, String p_log_file_name, Report p_report, VirtualServer pVServer, Context p_context) throws BridelinException
	{
		m_log_file_name = p_log_file_name;
		m_parent_name = p_parent_name;
		m_report = p_report;
		m_properties = p_context.getProperties();
		m_user  = p_context.getContextUser();
		mVServer = pVServer;
		String l_langCode = p_context.getContextUser().getLanguageCode();	
		m_msgBun = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", l_langCode);
	
		if (m_msgBun == null)
		{
			throw new StorageServerException("ReportLogger:133 Message bundle null",p_context);	
		}
	}
	
	/**
	 * Formats the message key with the exception's message as its argument and appends it, without
	 * truncating the log.
	 */
	public void writeLogError(String p_logMsgCode, Exception p_e) throws BridelinException
	{
		Context l_context = null;
		try
		{
			try
			{
				l_context = ContextFactory.create(m_user, m_properties);
				if (m_msgBun == null)
				{
					throw new StorageServerException("ReportLogger:81 Message bundle null",l_context);	
				}
				StringBuffer l_logMsg = new StringBuffer();
				// With a null exception the buffer stays empty, so a line with only the date and
				// report name is still written.
				if (p_e != null)
				{
					l_logMsg.append(m_msgBun.getFormattedString(p_logMsgCode, p_e.getMessage()));
				}
	
				writeLog(l_logMsg.toString(), false, l_context);
	
				// Clearing the reference after commit means the finally block rolls back only when
				// a step before the commit threw.
				l_context.commitContext();
				l_context = null;
			}
			finally
			{ 
				if(l_context != null) l_context.rollbackContext(); 
			}
		}
		catch (Exception l_e)
		{
			// Failures are logged here and not rethrown, so a report that hits a log error carries
			// on.
			XSSLog.logException(0, "ReportLogger:99", l_e.getMessage(), l_e);
		}
	}
	public void writeLog(String p_logMsgCode) throws BridelinException
	{
		writeLog(p_logMsgCode, false);
	}
	
	/**
	 * With p_overwrite true the existing log content is dropped and the file starts again from
	 * this line.
	 */
	public void writeLog(String p_logMsgCode, boolean p_overwrite) throws BridelinException
	{
		Context l_context = null;
		try
		{
			try
			{
				l_context = ContextFactory.create(m_user, m_properties);
				if (m_msgBun == null)
				{
					throw new StorageServerException("ReportLogger:133 Message bundle null",l_context);	
				}

				// The key is looked up as a plain string without format arguments.
				String l_logMsg = m_msgBun.getString(p_logMsgCode);
	
				writeLog(l_logMsg, p_overwrite, l_context);
	
				l_context.commitContext();
				l_context = null;
			}
			finally
			{ 
				if(l_context != null) l_context.rollbackContext(); 
			}
		}
		catch (Exception l_e)
		{
			XSSLog.logException(0, "ReportLogger:148", l_e.getMessage(), l_e);
		}
	}

	/**
	 * Formats the message key with p_arg, for example a row count passed as a string, and always
	 * appends.
	 */
	public void writeLog(String p_logMsgCode, Object p_arg) throws BridelinException
	{
		Context l_context = null;
		try
		{
			try
			{
				l_context = ContextFactory.create(m_user, m_properties);
				if (m_msgBun == null)
				{
					throw new StorageServerException("ReportLogger:169 Message bundle null",l_context);	
				}
	
				String l_logMsg = m_msgBun.getFormattedString(p_logMsgCode, p_arg);
	
				writeLog(l_logMsg, false, l_context);
	
				l_context.commitContext();
				l_context = null;
			}
			finally
			{ 
				if(l_context != null) l_context.rollbackContext(); 
			}
		}
		catch (Exception l_e)
		{
			XSSLog.logException(0, "ReportLogger:135", l_e.getMessage(), l_e);
		}
	}
	
	/**
	 * Appends one line to the log by reading the stored file into memory and saving the whole
	 * buffer as a new file. It runs inside the caller's context and throws on I/O or storage
	 * errors.
	 */
	private void writeLog(String p_logMsg, boolean p_overwrite, Context p_context) throws BridelinException, IOException
	{
		FileSystemEntry l_entry = FileSystem.getEntry(mVServer, m_parent_name + "/" + m_log_file_name, false, p_context);
		ByteArrayOutputStream l_outputStream = new ByteArrayOutputStream();

		// A missing entry or one that is not a file counts as empty, so the log then starts with
		// this line.
		if (!p_overwrite && (l_entry instanceof FileSystemFile))
		{
			((FileSystemFile)l_entry).getFileContent(l_outputStream);
		}
	
		Date l_date = new Date();
		// The line is the date text, two spaces, the report name and two spaces if the name is not
		// null, the message if not null, then four spaces and a newline. All parts use the default
		// charset.
		l_outputStream.write(l_date.toString().getBytes(Parameters.getDefaultCharset()));
		l_outputStream.write("  ".getBytes(Parameters.getDefaultCharset()));

		String l_reportName = m_report.getName();
		if (l_reportName != null)
		{
			l_outputStream.write(l_reportName.getBytes(Parameters.getDefaultCharset()));
			l_outputStream.write("  ".getBytes(Parameters.getDefaultCharset()));
		}
		if (p_logMsg != null)
		{
			l_outputStream.write(p_logMsg.getBytes(Parameters.getDefaultCharset()));
		}
		l_outputStream.write("    \n".getBytes(Parameters.getDefaultCharset()));
		ByteArrayInputStream l_inputStream = new ByteArrayInputStream(l_outputStream.toByteArray());		

		String l_contentType = "text/plain; charset=" + Parameters.getDefaultCharset();
		CreateFileData l_createData = new CreateFileData(mVServer, m_parent_name, m_log_file_name, l_contentType, p_context.getContextUser().getPrincipalID(), l_inputStream);
		// The overwrite flag lets the rebuilt log replace the previous copy in one write.
		l_createData.setOverwriteFlag(true);
		l_createData.setBandwidthUsedFlag(true);
		FileSystem.createFile(l_createData, p_context);
	}
}
