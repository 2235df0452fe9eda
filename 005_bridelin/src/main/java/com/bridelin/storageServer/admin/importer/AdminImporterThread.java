/*
 * Runs one admin import into a virtual server path on a background daemon thread, reading the
 * import XML either from a local File or from a FileSystemFile stored in WFS. Both getInstance
 * overloads share one static slot: they fill it only when it is empty and return null while
 * another import holds it, and run releases it in its finally block. Each private constructor
 * records its source kind in m_importFromWFS, and run uses that flag to pick the matching
 * DocumentRepositoryImporter constructor. run opens its own admin Context, commits after
 * runImporter returns, rolls back otherwise, and writes the outcome to the importer's log.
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
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.migration.DocumentRepositoryImporter;
import com.bridelin.storageServer.api.migration.ImportOptions;
import com.bridelin.util.XSSLog;

import java.io.File;

/**
 * Background thread running a single admin import at a time
 *
 */

public class AdminImporterThread extends Thread
{

	//Singleton AdminThread
	private static AdminImporterThread m_thread = null;

	/**
	 * Method to access the AdminThread; returns null if an import is already running
	 *
	 * @exception BridelinException   Description of the Exception
	 */
	public static synchronized AdminImporterThread getInstance(File p_file, VirtualServer p_virtualServer, String p_toPath, 
			ImportOptions p_options, String p_logPath, VirtualServer p_logVserver, Context p_context) throws BridelinException
	{
		// A null result tells the caller an import is already running; nothing is queued.
		if (m_thread == null)
		{
			m_thread = new AdminImporterThread(p_file, p_virtualServer, p_toPath,p_options,p_logPath,p_logVserver, p_context);
			return m_thread;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Method to access the AdminThread for an import from an XML file stored in WFS
	 *
	 * @exception BridelinException   Description of the Exception
	 */
	public static synchronized AdminImporterThread getInstance(FileSystemFile p_file, VirtualServer p_virtualServer, String p_toPath, 
			ImportOptions p_options, String p_logPath, VirtualServer p_logVserver, Context p_context) throws BridelinException
	{
		// This overload shares the slot with the File overload, so a local import and a WFS import
		// cannot run at once.
		if (m_thread == null)
		{
			m_thread = new AdminImporterThread(p_file, p_virtualServer, p_toPath,p_options,p_logPath,p_logVserver, p_context);
			return m_thread;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Makes the Thread run
	 *
	 * @exception BridelinException   Description of the Exception
	 */
	public void startRunning() throws BridelinException
	{
		// As a daemon the thread does not hold the JVM open, so an import still running at
		// shutdown is cut off.
		setDaemon(true);
		start();
	}

	/**
	 * Runs the Importer
	 *
	 */
	public void run()
	{
		Context l_context = null;
		MessageBundle l_msgBun = null;
		DocumentRepositoryImporter l_importer = null;

		try
		{
			try
			{
				if (XSSLog.m_bInfo)
				{
					XSSLog.log(36, "AdminImporter:120", "Started Admin Import");
				}

				// The import works under a fresh admin Context created here, committed or rolled
				// back only by this method.
				l_context = AdminUtil.getContextForAdmin("Admin Importer");
				l_msgBun = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", l_context.getContextUser().getLanguageCode());

				// The constructors set this flag together with exactly one of m_wfsFile and
				// m_file, so the branch always gets a non-null source field.
				if(m_importFromWFS) {
					l_importer = new DocumentRepositoryImporter(m_wfsFile, m_virtualServer, m_toPath, m_options, m_logPath, m_logVserver, l_context);
					
				}
				else {
					l_importer = new DocumentRepositoryImporter(m_file, m_virtualServer, m_toPath, m_options, m_logPath, m_logVserver, l_context);

				}
				// The whole import runs under l_context, and nothing is committed until
				// runImporter returns.
				l_importer.runImporter();
				
				// The commit happens before the success message, so a logged success always refers
				// to committed work.
				l_context.commitContext();

				if (XSSLog.m_bInfo)
				{
					XSSLog.log(36, "AdminImporter:146", "Completed Admin Import");
				}

				if (l_msgBun != null)
				{
					l_importer.writeLogMessage(l_msgBun.getString("LOG_SUCCESS"));
				}
				
				// Nulling the reference stops the finally block from rolling back the committed
				// context.
				l_context = null;
			}
			catch (Exception l_e)
			{
				// If the failure is caused by "Transaction Limit Exceeded"  or "Entry Missing" then only a short message is logged, without the stack trace
				if (l_e instanceof BridelinException && (((BridelinException) l_e).isWrappedInstanceOf(TransactionLimitExceededException.class) || ((BridelinException) l_e).isWrappedInstanceOf(EntryMissingException.class)))
				{
					StringBuffer l_logMsg = new StringBuffer();
					if (l_msgBun != null)
					{
						if (((BridelinException) l_e).isWrappedInstanceOf(TransactionLimitExceededException.class))
						{
							l_logMsg.append(l_msgBun.getString("TRANSACTION_LIMIT_EXCEEDED"));
						}
						else
						{
							l_logMsg.append(l_msgBun.getString("XM_ERROR_ENTRY_MISSING"));
						}
					}

					// If the failure came before the importer was built, the message is dropped
					// and nothing is written.
					if (l_importer != null)
					{
						l_importer.writeLogMessage(l_logMsg.toString());
					}
				}
				else {
					StringBuffer l_logMsg = new StringBuffer();
					if (l_msgBun != null)
					{
						if (l_e instanceof BridelinException) {
							l_logMsg.append(l_msgBun.getFormattedString("LOG_FAILURE", l_e.toString()));
							l_logMsg.append("\n" + ((BridelinException) l_e).getStackTraceAsString() + "\n");
				
						}
						else if (l_e != null)
						{
							l_logMsg.append(l_msgBun.getFormattedString("LOG_FAILURE", l_e.toString()));
						}
					}
					if (l_importer != null)
					{
						l_importer.writeLogMessage(l_logMsg.toString());
					}
					
					// The rethrow runs the finally block (rollback and slot release) before the
					// outer catch logs it.
					throw l_e;
				}
				
			}
			finally
			{
				if (l_context != null)
				{
					// Reached only on failure, because success nulls l_context.
					l_context.rollbackContext();
				}
				// Always frees the shared slot so either getInstance overload can start a new
				// import.
				returnThread();
			}
		}
		catch (Exception l_e)
		{
			// Receives rethrown general failures and anything thrown inside the finally block.
			XSSLog.logException(0, "AdminImporterThread:116", l_e);
		}
	}

	private AdminImporterThread(File p_file, VirtualServer p_virtualServer, String p_toPath, ImportOptions p_options, 
			String p_logPath, VirtualServer p_logVserver, Context p_context) throws BridelinException
		{
		m_virtualServer = p_virtualServer;
		m_logPath = p_logPath;
		m_logVserver = p_logVserver;
		m_toPath = p_toPath;
		m_options = p_options;
		m_file = p_file;
		// Clearing the WFS source keeps the fields consistent with m_importFromWFS being false.
		m_wfsFile = null;
		m_importFromWFS = false;
	}
	
	private AdminImporterThread(FileSystemFile p_file, VirtualServer p_virtualServer, String p_toPath, ImportOptions p_options, 
			String p_logPath, VirtualServer p_logVserver, Context p_context) throws BridelinException
		{
		m_virtualServer = p_virtualServer;
		m_logPath = p_logPath;
		m_logVserver = p_logVserver;
		m_toPath = p_toPath;
		m_options = p_options;
		m_logPath = p_logPath;		
		m_wfsFile = p_file;
		m_file = null;
		// Setting the flag to true makes run pass m_wfsFile rather than m_file to the importer.
		m_importFromWFS = true;
	}


	/**
	 * Static synchronized, so it takes the same class lock as both getInstance overloads when it
	 * clears the slot.
	 */
	private synchronized static void returnThread()
	{
		m_thread = null;
	}

	private String m_logPath;
	private VirtualServer m_logVserver;
	private File m_file = null;
	private FileSystemFile m_wfsFile = null;
	private VirtualServer m_virtualServer;
	private String m_toPath;
	private ImportOptions m_options;
	/**
	 * Every constructor overwrites this default, so it always matches whichever source field is
	 * non-null.
	 */
	private boolean m_importFromWFS = false;

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/importer/AdminImporterThread.java#20 $");
	}
}
