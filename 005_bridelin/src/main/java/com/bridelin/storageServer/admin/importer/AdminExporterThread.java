/*
 * Runs one admin export of a repository directory on a background daemon thread, either to a local
 * filesystem path or into a WFS virtual server. A static slot holds the single live thread.
 * getInstance fills it only when it is empty and returns null otherwise, and run clears it in its
 * finally block, so a new export can only be requested once the previous one has finished or
 * failed. Callers must call startRunning on the returned instance. run opens its own admin
 * Context, commits on success, rolls back on failure, and writes the outcome to the exporter's
 * log.
 */
package com.bridelin.storageServer.admin.importer;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.TransactionLimitExceededException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.EntryMissingException;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.migration.DocumentRepositoryExporter;
import com.bridelin.storageServer.api.migration.ExportOptions;
import com.bridelin.util.XSSLog;

/**
 * Background thread running a single admin export at a time
 *
 */

public class AdminExporterThread extends Thread
{
	// static constants used when determining where the export is going
	public static final int EXPORT_TO_FILESYSTEM = 0;
	/**
	 * Any value other than EXPORT_TO_FILESYSTEM takes the WFS branch in run, not just this
	 * constant.
	 */
	public static final int EXPORT_TO_WFS = 1;

	//Singleton AdminThread
	private static AdminExporterThread m_thread = null;

	private int m_exportLocation;
	private String m_toPath;
	private String m_xmlFileName;
	/**
	 * Read only on the WFS branch of run.
	 */
	private VirtualServer m_toVirtualServer;
	private FileSystemDirectory m_startLocation;
	private String m_logPath;
	private VirtualServer m_logVserver;
	private ExportOptions m_options;

	/**
	 * Method to access the AdminThread; returns null if an export is already running
	 *
	 * @exception BridelinException   Description of the Exception
	 */
	public static synchronized AdminExporterThread getInstance(FileSystemDirectory p_startLocation, String p_toPath, String p_xmlFileName, VirtualServer p_virtualServer, int p_exportLocation, ExportOptions p_options, String p_logPath, VirtualServer p_logVserver, Context p_context) throws BridelinException {
		// A null result tells the caller an export is already in progress; the request is not
		// queued.
		if (m_thread != null) {
			return null;
		}
		// The slot is taken here, before the thread starts, and only run releases it, so
		// startRunning must follow.
		m_thread = new AdminExporterThread(p_startLocation, p_toPath, p_xmlFileName, p_virtualServer, p_exportLocation, p_options, p_logPath, p_logVserver, p_context);
		return m_thread;
	}

	/**
	 * Makes the Thread run
	 *
	 * @exception BridelinException   Description of the Exception
	 */
	public void startRunning() throws BridelinException {
		// As a daemon the thread does not keep the JVM alive, so an export still running at
		// shutdown is cut off.
		setDaemon(true);
		start();
	}

	/**
	 * Runs the Exporter
	 *
	 */
	public void run() {
		Context l_context = null;
		MessageBundle l_msgBun = null;
		DocumentRepositoryExporter l_exporter = null;
		try {
			try {
				if (XSSLog.m_bInfo) {
					XSSLog.log(36, "AdminExporter:85", "Started Admin Export");
				}

				// The export runs under a fresh admin Context created here, and this method alone
				// commits or rolls it back.
				l_context = AdminUtil.getContextForAdmin("Admin Exporter");
				// If context creation fails, the bundle stays null and the catch block writes an
				// empty message.
				l_msgBun = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", l_context.getContextUser().getLanguageCode());

				l_exporter = new DocumentRepositoryExporter(m_startLocation, m_options, m_logPath, m_logVserver, l_context);
				
				// What type of output is it?
				if(m_exportLocation == EXPORT_TO_FILESYSTEM) {
					l_exporter.exportToFileSystem(m_toPath, m_xmlFileName);
				}
				else {
					l_exporter.exportToWFS(m_toPath, m_xmlFileName, m_toVirtualServer);
				}

				// The commit comes before the success line, so the log reports success only for
				// committed work.
				l_context.commitContext();

				if (l_msgBun != null) {
					l_exporter.writeLogMessage(l_msgBun.getString("LOG_SUCCESS"));
				}

				if (XSSLog.m_bInfo) {
					XSSLog.log(36, "AdminExporter:99", "Completed Admin Export");
				}
				// Clearing the reference keeps the finally block from rolling back a context that
				// is already committed.
				l_context = null;
			}
			catch (Exception l_e) {
				// If the failure is caused by "Transaction Limit Exceeded"  or "Entry Missing" then only a short message is logged, without the stack trace
				if (l_e instanceof BridelinException && ((((BridelinException) l_e).isWrappedInstanceOf(TransactionLimitExceededException.class)) || (((BridelinException) l_e).isWrappedInstanceOf(EntryMissingException.class)))) {
					StringBuffer l_logMsg = new StringBuffer();
					if (l_msgBun != null) {
						if (((BridelinException) l_e).isWrappedInstanceOf(TransactionLimitExceededException.class)) {
							l_logMsg.append(l_msgBun.getString("TRANSACTION_LIMIT_EXCEEDED"));
						}
						else {
							l_logMsg.append(l_msgBun.getString("XM_ERROR_ENTRY_MISSING"));
						}
					}

					if (l_exporter != null) {
						l_exporter.writeLogMessage(l_logMsg.toString());
					}
				}
				else {
					StringBuffer l_logMsg = new StringBuffer();
					if (l_msgBun != null) {
						if (l_e instanceof BridelinException) {
							l_logMsg.append(l_msgBun.getFormattedString("LOG_FAILURE", l_e.toString()));
							l_logMsg.append("\n" + ((BridelinException) l_e).getStackTraceAsString() + "\n");
						}
						else if (l_e != null) {
							l_logMsg.append(l_msgBun.getFormattedString("LOG_FAILURE", l_e.toString()));
						}
					}
					if (l_exporter != null) {
						l_exporter.writeLogMessage(l_logMsg.toString());
					}
					// Before the outer catch logs the rethrown exception, the finally block rolls
					// back and frees the slot.
					throw l_e;
				}
			}
			finally {
				if (l_context != null) {
					// Reached only on failure, since the success path nulls l_context.
					l_context.rollbackContext();
				}
				// Frees the singleton slot whatever the outcome, so getInstance can create a new
				// export thread.
				returnThread();
			}
		}
		catch (Exception l_e1) {
			// Receives rethrown general failures and anything thrown by the finally block.
			XSSLog.logException(13, "AdminExporterThread:60", l_e1.getMessage(), l_e1);
		}
	}

	private AdminExporterThread(FileSystemDirectory p_startLocation, String p_toPath, String p_xmlFileName, VirtualServer p_toVirtualServer, int p_exportLocation, ExportOptions p_options, String p_logPath, VirtualServer p_logVserver, Context p_context) throws BridelinException {
		m_startLocation = p_startLocation;
		m_toPath = p_toPath;
		m_xmlFileName = p_xmlFileName;
		m_toVirtualServer = p_toVirtualServer;
		m_exportLocation = p_exportLocation;
		m_options = p_options;
		m_logPath = p_logPath;
		m_logVserver = p_logVserver;

	}

	private synchronized void returnThread() {
		m_thread = null;
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/importer/AdminExporterThread.java#21 $");
	}
}
