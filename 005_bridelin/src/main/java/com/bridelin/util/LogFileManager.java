package com.bridelin.util;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.admin.ParameterChangeWatcher;
import com.bridelin.storageServer.admin.ParameterImpl;
import com.bridelin.storageServer.admin.ServerGroupImpl;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.util.output.CharsetPrintWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.lang.StringUtils;

/**
 * This class manages a PrintWriterWrapper and re-creates it when an admin change is made to the log file settings.  It accepts information to be printed to the log, and hands it off to the PrintWriterWrapper.
 *
 **/
public class LogFileManager implements ParameterChangeWatcher
{
	/**
	* gets the LogFileManager instance.
	**/
	public static LogFileManager getInstance()
	{
		// Null here means getInstance was reached during this class's own static initialization.
		if(m_singleton==null)
		{
			//this should never happened, but if it does, it can cause a near-infinite loop
			throw new NullPointerException("probable circular dependency");
		}
		return m_singleton;
	}

	/**
	* prints information to the log.  It will re-create the PrintWriter if needReset is set to true (presumably because an admin change was made that requires the PrintWriter to change, e.g.: change to log location or log file).
	* @param p_message message to put into the log.
	**/
	public synchronized void println(String p_message)
	{
		// Until the parameters are loaded from the database, every call rechecks, writing to
		// System.out meanwhile.
		if(needWriterInit())
		{
			initWriter();
		}

		m_printWriterWrapper.println(p_message);
	}

	public void flush()
	{
		// Not synchronized; the null check only guards against the wrapper being absent.
		if (m_printWriterWrapper!=null)
		{
			m_printWriterWrapper.flush();
		}
	}

	/**
	* implements parameterHasChanged() from ParameterChangeWatcher, so that parameter changes made from Admin take effect without a server restart.
	**/
	public synchronized void parameterHasChanged(ParameterImpl p_parm, String formerValue)
	{
		updateFromParameters();
	}

	public synchronized void setApirunPrintWriter(LogPrintWriterWrapper p_logWrapper)
		throws BridelinException
	{
		// Only allowed outside a server instance, where parameters do not drive the log settings.
		if(ParameterMaster.SERVER_INSTANCE)
		{
			throw new InternalException("Apirun PrintWriter can be set only when WFS is not running as server.");
		}
		m_logFile = p_logWrapper.getFile();
		m_logVersions = p_logWrapper.getLogVersions();
		m_maxLogSize = p_logWrapper.getMaxLogSize();
		m_writeToFile = p_logWrapper.isWritingToFile();
		// Re-created right away with the copied settings instead of waiting for the next println.
		initWriter();
	}
	
	/**
	 * Creates queue log print writer for file with name derivated from actual name of WFS's log file (its path plus ".queues" suffix).
	 * The writer is used exclusively for writing queue status into its log and once created cannot be changed in any way.
	 * It should be used to write output *only periodically into file* (i. e. once it's output should be flushed & closed so that we don't lock the output file too long).
	 * That said it's responsibility of caller to close returned print writer.
	 * 
	 * @return null if there's no log file configured or logging to file is off, or if the file cannot be opened and the error was already reported recently
	 * @throws InternalException
	 */
	public synchronized PrintWriter createQueuesLogPrintWriter() throws InternalException
	{
		final String l_queuesLogFilePath = getQueuesLogFilePath();
		try
		{
			if(l_queuesLogFilePath == null)
			{
				return null;
			}
			else
			{
				File l_file = new File(l_queuesLogFilePath);
				// Opened without append, so each call truncates the queues file; the caller must
				// close the writer.
				FileOutputStream l_out = new FileOutputStream(l_file.getAbsolutePath());
				return new CharsetPrintWriter(l_out);
			}
			
		}
		catch(FileNotFoundException l_fnfe)
		{
			long l_now = System.currentTimeMillis();
			// Errors are thrown at most once per 24 hours; in between the method quietly returns
			// null.
			if((l_now - m_lastQueueFileError) > LOG_QUEUE_FILE_ERROR_INTERVAL)
			{
				m_lastQueueFileError = l_now;
				throw new InternalException("LogFileManager:137 There was an error while writing to queues log file located at " +
						l_queuesLogFilePath + ", check the log file settings and also make sure that target path is accesible.", l_fnfe);
			}
		}
		return null;
	}
	
	public String getQueuesLogFilePath()
	{
		// Example: log file /var/log/x.log gives /var/log/x.log.queues.
		return m_logFile != null && m_writeToFile ? (m_logFile.getAbsolutePath() + QUEUES_STATUS_LOG_FILE_SUFFIX) : null;
	}
	
	public synchronized void temporarilyDisableRenamingFiles() throws InternalException
	{
		// Not reentrant: a second disable without an enable in between is an error, so callers
		// must pair the calls.
		if(m_renamingLogFilesDisabled)
		{
			throw new InternalException("Renaming log files was disabled in the meantime by other process.");
		}
		m_renamingLogFilesDisabled = true;
	}
	
	public synchronized void enableRenamingFilesAfterTemporaryStop() throws InternalException
	{
		// Throws if renaming was already re-enabled, for example by the wrapper after the file
		// grew to three times its limit.
		if(!m_renamingLogFilesDisabled)
		{
			throw new InternalException("Renaming log files was enabled in the meantime by other process.");
		}
		m_renamingLogFilesDisabled = false;
	}
	
	public synchronized boolean isRenamingLogFilesDisabled()
	{
		return m_renamingLogFilesDisabled;
	}

	/**
	* initializes or re-initializes the PrintWriterWrapper when needReset is true, when WFS Server is used and parameters are set it will take log file settings from parameters,
	* else it instantiates a PrintWriterWrapper with System.out. 
	**/
	private void initWriter()
	{
		// Until the parameter master has loaded from the database, only the System.out writer is
		// kept and the file settings are not applied.
		if(m_waitingForPM)
		{
			if(!ParameterMaster.isLoadedFromDB())
			{
				if (m_printWriterWrapper == null)
				{
					m_printWriterWrapper = new LogPrintWriterWrapper(m_defaultLogOutputStream);
				}
				return;
			}
			m_waitingForPM=false;
			// Sets m_needReset, which is cleared just below because the writer is rebuilt in this
			// same call anyway.
			updateFromParameters();
		}
		
		if(m_needReset)
		{
			m_needReset=false;
		}

		if (m_printWriterWrapper != null)
		{
			// The old wrapper must be closed before the new one opens the same file for append.
			m_printWriterWrapper.closeWriter();
			m_printWriterWrapper = null;
		}

		if(m_logFile!=null && m_writeToFile)
		{
			m_printWriterWrapper = new LogPrintWriterWrapper(m_logFile, m_logVersions, m_maxLogSize, this);
		}
		else
		{
			m_printWriterWrapper = new LogPrintWriterWrapper(m_defaultLogOutputStream);
		}
	}


	/**
	* checks to see if the PrintWriterWrapper needs to be reset.
	**/
	private boolean needWriterInit()
	{
		return (m_printWriterWrapper == null) || m_needReset || m_waitingForPM;
	}
	
	/**
	 * Reads the log file settings from the current server group and marks the writer for re-creation.
	 */
	private void updateFromParameters()
	{
		// Ignored before the first initWriter has seen the parameters loaded, and in non-server
		// runs.
		if(!m_waitingForPM && ParameterMaster.SERVER_INSTANCE) {
			ServerGroupImpl l_sg = (ServerGroupImpl) ServerGroup.getCurrentServerGroup();
			m_logVersions = l_sg.LOG_FILE_VERSIONS.getIntValue();
			m_maxLogSize = l_sg.LOG_MAX_SIZE.getIntValue();
			
			String l_name = l_sg.LOG_FILE_NAME.getValue();
			m_logFile = (StringUtils.isNotBlank(l_name)) ? new File(l_name) : null;
			// Repeats the server-instance check, so file logging is only ever on for a server
			// instance.
			m_writeToFile = l_sg.LOG_WRITE_TO_FILE.getValue().equalsIgnoreCase(TRUE) && ParameterMaster.SERVER_INSTANCE;

			// Zero makes the next queues-file error throw immediately instead of waiting out the
			// interval.
			m_lastQueueFileError = 0; // has to be zero, so error is reported on first attempt to write plus on next attempt after file is accessible again should everything be ok
			m_needReset = true;	
		}
	}

	/**
	* private constructor.  Registers the instance as a parameter change watcher.
	**/
	private LogFileManager()
	{
		// register as a ParameterChangeWatcher
		ParameterMaster.DEFAULT_CHARSET.registerParameterChangeWatcher(this);
	}

	/**
	 * Starts on System.out so logging works before any parameters are available.
	 */
	private LogPrintWriterWrapper m_printWriterWrapper = new LogPrintWriterWrapper(m_defaultLogOutputStream);

	private long m_lastQueueFileError = 0;

	private boolean m_waitingForPM = true;
	private static final String TRUE = "true";
	private static final String QUEUES_STATUS_LOG_FILE_SUFFIX = ".queues";	
	private static final long LOG_QUEUE_FILE_ERROR_INTERVAL = 24 * 3600 * 1000; // 24 hours in milliseconds
	private static final OutputStream m_defaultLogOutputStream = System.out;
	
	private File m_logFile = null;
	private int m_logVersions;
	private int m_maxLogSize;
	private boolean m_writeToFile = false;
	private boolean m_needReset = false;
	private boolean m_renamingLogFilesDisabled = false;

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/LogFileManager.java#39 $");
		// Created in the static block after the static fields above are set, so the constructor
		// sees them; getInstance throws if called while this block is still running.
		m_singleton = new LogFileManager();
	}
	
	// instance is here because no other class can use this--no other class can re-create instances!
	private static LogFileManager m_singleton;
}
