/*
 * Runs one report on a background daemon thread and stores its output as a file in the storage
 * file system. A static counter caps concurrent report threads at six, and getInstance hands back
 * null once that cap is reached. The thread writes a log next to the report through ReportLogger,
 * has the report write into a local temporary file, and then uploads that file in its own Context.
 * The slot is handed back in run's last finally block, whether the report succeeds or fails.
 */
package com.bridelin.storageServer.recordsManagement.reports;

import com.bridelin.common.OutputStreamUTF8Writer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.reports.Report;
import com.bridelin.util.XSSLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Properties;

public class ReportThread extends Thread 
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/reports/ReportThread.java#16 $");
	}

	/**
	 * The counter is shared by all instances and changed only inside the synchronized static
	 * methods getInstance and returnThread.
	 */
	private static int m_count_threads = 0;
	private static final int MAX_THREADS = 6;
	private Report m_report;
	private UserBase m_user;
	private Properties m_properties;
	private String m_file_name;
	private VirtualServer mVServer;
	
	/**
	 * Returns null instead of a thread when six are already counted. Callers must check for null,
	 * and each instance handed out takes a slot that run gives back.
	 */
	public synchronized static ReportThread getInstance(Report p_report, String p_file_name, VirtualServer p_vServer, Context p_context) throws BridelinException
	{
		if (m_count_threads >= getMaxAllowedThreads()) return null;
		m_count_threads++;
		ReportThread l_thread = new ReportThread(p_report, p_file_name, p_vServer, p_context);
		// Daemon threads do not keep the JVM running.
		l_thread.setDaemon(true);
		return l_thread;
	}
	
	public void run()
	{
		Context l_context = null;
		File l_tmpFile = null;
		try
		{
			String l_fileName = FileSystemUtil.getBaseName(m_file_name);
			String l_parentName = FileSystemUtil.getParentFullName(m_file_name);
	
			// The log file sits in the same directory as the report, named after the report's base
			// name with ".log" appended.
			String l_logFileName = l_fileName + ".log";
			ReportLogger l_logger = null;
			
			try
			{
				l_context = ContextFactory.create(m_user, m_properties);
				l_logger = new ReportLogger(l_parentName, l_logFileName, m_report, mVServer, l_context);
				// The first entry overwrites any log from an earlier run of the same report.
				l_logger.writeLog("LOG_REPORT_START", true);
					
				Date l_date = new Date();
				
				// A null suffix makes createTempFile use ".tmp". The user ID and current
				// milliseconds go into the prefix.
				l_tmpFile = File.createTempFile("tempExportFile_" + m_user.getID() + "_" + l_date.getTime(), null);
				Writer l_writer;
		
				// When the JVM lacks the default charset, output falls back to the UTF-8 writer.
				if (Charset.isSupported(Parameters.getDefaultCharset()))
				{
					l_writer = new OutputStreamWriter(new FileOutputStream(l_tmpFile), Parameters.getDefaultCharset());
				}
				else
				{
					l_writer = new OutputStreamUTF8Writer(l_tmpFile);
				}

				try (l_writer)
				{
					((InternalReport)m_report).run(l_writer, l_logger, l_context);
					l_writer.flush();
				}
				
				FileInputStream l_inputStream = new FileInputStream(l_tmpFile);
				String l_contentType = "text/plain; charset=" + Parameters.getDefaultCharset();
				// The report file replaces any earlier file of the same name, using the finished
				// temp file as content.
				CreateFileData l_createData = new CreateFileData(mVServer, l_parentName, l_fileName, l_contentType, l_context.getContextUser().getPrincipalID(), l_inputStream);
				l_createData.setOverwriteFlag(true);
				l_createData.setBandwidthUsedFlag(true);
				FileSystem.createFile(l_createData, l_context);
	
				// The commit happens before the success entry, so success is logged only after the
				// report file is stored.
				l_context.commitContext();
				l_context = null;
	
				l_logger.writeLog("LOG_REPORT_SUCCESS");
			}
			catch (Exception l_e)
			{
				// The logger is null if creating the context or the logger failed, and then only
				// XSSLog records the error.
				if (l_logger != null)
				{
					l_logger.writeLogError("LOG_REPORT_FAILURE", l_e);
				}
				throw l_e;
			}
			finally
			{
				try
				{
					// The nested finally deletes the temp file even if the rollback throws.
					if (l_context != null) l_context.rollbackContext();
				}
				finally
				{
					if (l_tmpFile != null) l_tmpFile.delete();
				}
			}
		}
		catch (Exception l_e)
		{
			XSSLog.logException(0, "ReportThread:112", l_e);
		}
		finally
		{
			// Runs on every exit from run, giving back the slot taken in getInstance.
			returnThread();
		}
	}
	
	private synchronized static void returnThread()
	{
		// The guard keeps the counter from going below zero.
		if (m_count_threads>0) m_count_threads--;
	}
	
	private static int getMaxAllowedThreads()
	{
		return MAX_THREADS;
	}
	

	private ReportThread(Report p_report, String p_file_name, VirtualServer p_vServer, Context p_context) throws BridelinException
	{
		m_report = p_report;
		m_user = p_context.getContextUser();
		m_properties = p_context.getProperties();
		mVServer = p_vServer;
		m_file_name = p_file_name;
	}
}
