package com.bridelin.util;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.output.CharsetPrintWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * This class takes text (as Strings) and writes it to a specified file or output stream.  For a file it is initialized with a File (the file to write to), an int for the number of versions to keep, and an int for the maximum size a log file can be.  The maximum size measurement is in megabytes.
 *
 * After every 100000 written characters the writer is flushed and it is checked whether the log file needs to be rotated. 
 **/
public class LogPrintWriterWrapper
{
	private long m_numberOfWrittenCharsFromLastCheck = 0;
	private File m_file = null;
	private OutputStream m_logOutputStream = null;
	private int m_logVersions;
	private int m_maxLogSize;
	private CharsetPrintWriter m_charsetPrintWriter = null;
	private LogFileManager m_logFileManager = null; //required for file renaming
	
	private static final int MEGABYTE=1000000; // 1 megabyte == 1,000,000 bytes
	private static final long NUMBER_OF_WRITTEN_CHARS_TO_CHECK_LOG_SIZE = 100000; //1/10th of 1 MB
	/**
	 * Added to each message's length so the count includes the newline that println writes.
	 */
	private static final int LINE_SEPARATOR_LENGTH = System.getProperty("line.separator").length();
	
	/**
	 * This is the constructor that is used to initialize a Wrapper for a non-file PrintWriter 
	 * 
	 * @param p_logOutputStream where the writing takes place
	 **/
	public LogPrintWriterWrapper(OutputStream p_logOutputStream)
	{
		m_logOutputStream=p_logOutputStream;
		openWriter();
	}

	/**
	 * This is the constructor used to initialize a Wrapper for the log file and start using it.  This is done upon start up and when an admin change requires it.  When creating this wrapper it checks to see if the file is too big for the current value of maxLogSize, and if it is it renames all the files (removes the oldest and changes the current one to file.1, file.1 to file.2, etc).
	 *
	 * @param p_file The file the log data will be written to.
	 * @param p_logVersions The number of log verions to keep.
	 * @param p_maxLogSize The maximum size of a log file in MB (megabytes where 1 megabyte really = 1000 * 1000 bytes).
	 * @param p_logFileManager An instance of the LogFileManager that is creating the PrintWriterWrapper.  It is asked whether renaming of log files is currently disabled.
	 **/
	public LogPrintWriterWrapper(File p_file, int p_logVersions, int p_maxLogSize, LogFileManager p_logFileManager)
	{
		m_logVersions=p_logVersions;
		m_maxLogSize=p_maxLogSize;
		m_file=p_file;
		m_logFileManager = p_logFileManager;

		// A log file already over the limit is rotated before it is opened for append.
		if(isLogTooBig())
		{
			renameFiles();
		}
		openWriter();
	}
	
	/**
	 * Writes given message into log.
	 * 
	 * @param  message message to be printed into log
	 **/
	public void println(String message)
	{
		m_charsetPrintWriter.println(message);
		// Counts characters, not encoded bytes, so the check interval is approximate.
		m_numberOfWrittenCharsFromLastCheck += (message.length() + LINE_SEPARATOR_LENGTH);
		doCheckOfWrittenChars();
	}

	public File getFile() {
		return m_file;
	}
	
	public int getLogVersions() {
		return m_logVersions;
	}

	public int getMaxLogSize() {
		return m_maxLogSize;
	}


	public boolean isWritingToFile() {
		return m_file != null;
	}
	
	/*
	 * This closes the writer's writing.
	 *
	 */
	public void closeWriter()
	{
		// The writer is closed only when it reports that it should, so shared streams such as
		// System.out stay open; the reference is dropped either way.
		if (m_charsetPrintWriter != null && m_charsetPrintWriter.shouldClose())
		{
			m_charsetPrintWriter.flush();
			m_charsetPrintWriter.close();
		}
		m_charsetPrintWriter=null;
	}

	/**
	 * This calls the method of the writer that flushes the writer.
	 *
	 */
	public void flush()
	{
		if(m_charsetPrintWriter!=null)
		{
			m_charsetPrintWriter.flush();
		}
	}
	
	/**
	 * This checks on two things (done only if the number of written characters is >= to 1/10th of a MB)
	 * * it flushes the writer
	 * * it checks to see if the file is too big, and if so closes the file, renames it (and all other files), and opens a new one.
	 *
	 **/
	private void doCheckOfWrittenChars()
	{
		// The file size is only examined roughly every 100000 characters to keep stat calls off
		// the hot path.
		if(m_numberOfWrittenCharsFromLastCheck >= NUMBER_OF_WRITTEN_CHARS_TO_CHECK_LOG_SIZE)
		{
			m_charsetPrintWriter.flush();
			if(isLogTooBig())
			{
				renameFiles();
			}
			m_numberOfWrittenCharsFromLastCheck=0;
		}
	}

	/**
	 * checks to make sure a log file is not too big.  The method retrieves the file size and the maxLogSize parameter (an int, in MB), and converts the maxLogSize to bytes by multiplying by MEGABYTE(which == 1000000) and returns true if the file size is too big and returns false otherwise (if the log file size is under the maxLogSize or if the log file does not exist).
	 *
	 **/
	private boolean isLogTooBig()
	{
		// Zero or a negative maximum size turns rotation off entirely.
		if(m_file==null || !m_file.exists() || m_maxLogSize <= 0) // maxLogSize <= 0 === don't do log file checks
		{
			return(false);
		}

		if(m_logFileManager != null && m_logFileManager.isRenamingLogFilesDisabled())
		{
			// Guards the multiplication below; with the long cast this is extra caution.
			if (Integer.MAX_VALUE / m_maxLogSize > 3)  // check for overflow before comparing
			{
				// Example: with a 10 MB limit, renaming is forced back on once the file passes
				// 30,000,000 bytes.
				if (m_file.length() > (long) m_maxLogSize * 3 * MEGABYTE)
				{
					// renaming of log files was disabled and not reenabled; reenable it once the file has grown far beyond its limit
					XSSLog.log(0, "LogPrintWriterWrapper:142", "Renaming log files was not reenabled by some process. Current file size is " + m_file.length() + " bytes.");					
					try
					{
						m_logFileManager.enableRenamingFilesAfterTemporaryStop();
					}
					catch (InternalException l_e)
					{
						XSSLog.logException(0, "LogPrintWriterWrapper:126", l_e);
					}					
					// While renaming is disabled and below three times the limit, the log keeps
					// growing with no rotation.
					return true;
				}
			}
			
			return false;
		}

		// The long cast keeps a large limit times 1,000,000 from overflowing int.
		if(m_file.length() > (long) m_maxLogSize * MEGABYTE)
		{
			return(true);
		}

		return(false);
	}

	/**
	 * This renames the files.  There must already be a file (must have been created--the file object passed to the wrapper must already exist).
	 *
	 **/
	private void renameFiles()
	{
		int numLogs=m_logVersions;
		// Closed first so the current file can be renamed on platforms that lock open files.
		this.closeWriter();
		
		File l_NewFile1, l_NewFile2;
		String l_logStem="";
		
		if (m_file==null)
		{
			return;
		}
		l_logStem=m_file.getAbsolutePath();

		// Zero versions means keep everything: numbering continues above the highest existing
		// suffix.
		if(m_logVersions==0)
		{
			LogFilenameFilter l_filter = new LogFilenameFilter(m_file.getName());
			File l_logDir = m_file.getAbsoluteFile().getParentFile();
			String l_logs[] = (l_logDir == null) ? null : l_logDir.list(l_filter);
			int l_highestIndex = 0;
			for(int i=0;l_logs!=null && i<l_logs.length;i++)
			{
				// Uses the first dot in the name, so a log name that itself contains a dot parses
				// to a non-number and is skipped.
				int l_dot = l_logs[i].indexOf('.');
				if (l_dot>-1)
				{
					try
					{
						int l_fileIndex = Integer.parseInt(l_logs[i].substring(l_dot+1));
						if (l_fileIndex>l_highestIndex)
						{
							l_highestIndex = l_fileIndex;
						}
					}
					catch (NumberFormatException l_nfe)
					{
						// Do nothing
					}
				}
			}
			numLogs = l_highestIndex+1;
		}

		if(m_logVersions==0)
		{
			// Skips ahead past any gaps that are already taken so no existing file is overwritten.
			do
			{
				l_NewFile1 = new File(l_logStem+"."+numLogs);
				if(l_NewFile1.exists())
				{
					numLogs++;
				}
			}
			while(l_NewFile1.exists());
		}
		else
		{
			l_NewFile1 = new File(l_logStem+"."+numLogs);
			if(l_NewFile1.exists())
			{
				// With a fixed version count, the oldest file is deleted to make room.
				l_NewFile1.delete();
			}
		}

		// Shifts from the highest index down, e.g. with 3 versions: .2→.3, .1→.2, and the live
		// file→.1.
		for(int ii=numLogs-1; ii>=0; ii--)
		{
			if(ii==0)
			{
				l_NewFile2 = m_file;
			}
			else
			{
				l_NewFile2 = new File(l_logStem+"."+ii);
			}
			
			if(l_NewFile2.exists())
			{
				// A failed rename is only logged; rotation goes on and the writer reopens the
				// original file.
				boolean l_bb = l_NewFile2.renameTo(l_NewFile1);
				if(l_bb == false)
				{
					XSSLog.log(1, "LogFileManager:212", "Unable to to rename "+l_NewFile2.getName()+" to "+l_NewFile1.getName());
				}
			}

			l_NewFile1 = l_NewFile2;
		}

		openWriter();
	}
	
	/**
	 * Open the writer.  If it must be a file writer it will open a file writer, otherwise it will use the given output stream, falling back to System.out 
	 *
	 **/
	private void openWriter()
	{
		try
		{
				closeWriter();

				try
				{
					if (m_file != null)
					{
						// Opened in append mode so restarts and re-initializations keep the
						// existing content.
						m_charsetPrintWriter = new CharsetPrintWriter(new FileOutputStream(m_file,true));
					}
					else if (m_logOutputStream != null && m_charsetPrintWriter == null)
					{
						m_charsetPrintWriter = new CharsetPrintWriter(m_logOutputStream);
					}
				}
				catch (FileNotFoundException l_ioe)
				{
					String l_filename = (m_file == null)?"":"("+m_file.getAbsolutePath()+")";
					System.err.println("LogPrintWriterWrapper:218 Error: Can't open Bridelin log file "+l_filename);
				}
		}
		catch(Exception l_e)
		{
			System.err.println("LogPrintWriterWrapper:221 Error unknown error initializing log file");
			l_e.printStackTrace(System.err);
		}

		// Falls back to System.out so println never meets a null writer.
		if(m_charsetPrintWriter==null)
		{
			//if the charsetPW is still null, just instantiate one that writes to System.out.
			m_charsetPrintWriter = new CharsetPrintWriter(System.out);
		}
	}

	static 
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/LogPrintWriterWrapper.java#4 $");
	}
}
