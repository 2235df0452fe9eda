/*
 * Buffers localized log messages in a local temporary file and, from a background thread, copies
 * that file into a repository file on a virtual server, each time in its own transaction. Each
 * write formats a message-bundle entry, appends a timestamped line to the temp file and starts the
 * flush thread if none is running. The thread flushes, then sleeps ten seconds, until
 * setDone(true). It then flushes once more, deletes the temp file and switches to append mode, so
 * later sessions add to the stored file instead of replacing it. A null path or virtual server
 * turns every write into a no-op.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

public class Logger 
{
    static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/Logger.java#23 $");}
    
    private UserBase m_user = null;
    private String m_logDirName = null;
    private String m_logFileName = null;
    private VirtualServer m_logVserver = null;
    private Properties m_properties = null;
    private MessageBundle m_msgBun = null;

    public Logger(String p_logPath, VirtualServer p_logVserver, Context p_context) throws BridelinException
    {
	// Even in no-op mode the context must be non-null, because its user, properties and language
	// code are read below.
	if(p_logPath == null || p_logVserver == null)
	    m_noop = true;
	else
	    {
		m_noop = false;

		// The path is made absolute, then split at the last slash: "logs/app.log" becomes
		// directory "/logs" and file name "app.log".
		if(!p_logPath.startsWith("/"))
		    p_logPath = "/" + p_logPath;

		m_logDirName = 
		    p_logPath.substring(0, p_logPath.lastIndexOf("/"));

		m_logFileName = 
		    p_logPath.substring(p_logPath.lastIndexOf("/")+1, 
					p_logPath.length());

		m_logVserver = p_logVserver;
		FileSystemEntry l_logDirectory = 
		    FileSystem.findEntry(m_logVserver, m_logDirName, 
					 false, p_context);

		// Any result other than an existing directory, including null for a missing entry, makes
		// construction fail.
		if(!(l_logDirectory instanceof FileSystemDirectory))
		    throw new StorageServerException("Logger:77 Log Directory not "
						     + "found", 
						     p_context);

		m_logDirectory = (FileSystemDirectory) l_logDirectory;
	    }

	m_user = p_context.getContextUser();
	m_properties = p_context.getProperties();
	String l_langCode = p_context.getContextUser().getLanguageCode();

	// The bundle is chosen by the context user's language, so every message this logger writes
	// uses that language.
	m_msgBun = 
	    MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", 
						  l_langCode);

	if(m_msgBun == null)
	    {
		throw new StorageServerException("Logger:133 Message bundle null", 
						 p_context);
	    }

	// The first session overwrites the stored file; endLogThread switches later sessions to append
	// mode.
	m_appendMode = false;
    }

    /**
     * Null in no-op mode.
     */
    public FileSystemDirectory getLogDirectory() { return m_logDirectory; }

    public void writeLogError(String p_logMsgCode, Exception p_e) 
	throws BridelinException
    {
	if(m_noop)
	    return;

	try
	    {
		if(m_msgBun == null)
		    {
			throw new InternalException("Logger:81 Message bundle null");
		    }

		StringBuffer l_logMsg = new StringBuffer();

		// Both branches format the code with the exception's toString and add its stack trace. A
		// null exception leaves the buffer empty, so only a timestamp line is written.
		if(p_e instanceof BridelinException)
		    {
			l_logMsg.append(m_msgBun.getFormattedString(p_logMsgCode, 
				  p_e.toString()));

			l_logMsg.append("\n" + 
					((BridelinException)p_e).getStackTraceAsString() + 
					"\n");
		    }
		else if(p_e != null)
		    {
			l_logMsg.append(m_msgBun.getFormattedString(p_logMsgCode, 
							    p_e.toString()));
			l_logMsg.append("\n" + 
					StringUtil.getExceptionStackTrace(p_e) + 
					"\n");
		    }

		writeLogToFile(l_logMsg.toString());
	    }
	catch(Exception l_e)
	    {
		// Any failure, such as a bad bundle key or a temp-file error, is logged to XSSLog and does
		// not reach the caller.
		XSSLog.logException(0, "Logger:99", l_e.getMessage(),
				    l_e);
	    }
    }

    public void writeLogError(String p_logMsgCode, String p_arg, 
			      Exception p_e) 
	throws BridelinException
    {
	if(m_noop)
	    return;

	try
	    {
		if(m_msgBun == null)
		    {
			throw new InternalException("Logger:81 Message bundle null");
		    }

		StringBuffer l_logMsg = new StringBuffer();

		if(p_e != null)
		    {
			// This overload fills two arguments, p_arg and the exception's getMessage rather than
			// toString. With a null exception nothing is formatted and an empty timestamped line
			// is written.
			String[] l_param = {p_arg, p_e.getMessage()};
			l_logMsg.append(m_msgBun.getFormattedString(p_logMsgCode, 
								    l_param));

			if(p_e instanceof BridelinException)
			    {
				l_logMsg.append("\n" + 
					((BridelinException)p_e).getStackTraceAsString() + 
						"\n");
			    }
			else
			    {
				l_logMsg.append("\n" + 
						StringUtil.getExceptionStackTrace(p_e) + 
						"\n");
			    }
		    }
		
		writeLogToFile(l_logMsg.toString());
	    }
	catch(Exception l_e)
	    {
		XSSLog.logException(0, "Logger:99", l_e.getMessage(),
				    l_e);
	    }
    }
    
    public void writeLog(String p_logMsgCode) throws BridelinException
    {
	if(m_noop)
	    return;

	// Unlike the other writers, this overload lets bundle and file errors propagate to the caller.
	if(m_msgBun == null)
	    {
		throw new InternalException("Logger:171 Message bundle null");
	    }

	String l_logMsg = m_msgBun.getString(p_logMsgCode);
	writeLogToFile(l_logMsg);
    }

    public void writeLog(String p_logMsgCode, String p_arg)
    {
	if(m_noop)
	    return;

	try
	    {
		if(m_msgBun == null)
		    {
			throw new InternalException("Logger:169 Message bundle null");
		    }

		String l_logMsg = m_msgBun.getFormattedString(p_logMsgCode, p_arg);
		writeLogToFile(l_logMsg);
	    }
	catch(Exception l_e)
	    {
		XSSLog.logException(0, "Logger:135", l_e.getMessage(),
				    l_e);
	    }
    }

    public void writeLog(String p_logMsgCode, String [] p_arg)
    {
	if(m_noop)
	    return;

	try
	    {
		if(m_msgBun == null)
		    {
			throw new InternalException("Logger:169 Message bundle null");
		    }

		String l_logMsg = m_msgBun.getFormattedString(p_logMsgCode, p_arg);
		writeLogToFile(l_logMsg);
	    }
	catch(Exception l_e)
	    {
		XSSLog.logException(0, "Logger:135", l_e.getMessage(),
				    l_e);
	    }
    }

    /**
     * Synchronized so the LogThread sees a setDone made from another thread.
     */
    public synchronized boolean getDone()
    {
	return m_done;
    }

    public synchronized void setDone(boolean p_done)
    {
	m_done = p_done;
    }
    
    /**
     * Shares the object's monitor with createCopyFile and endLogThread, so a flush never copies a
     * half-written line and the temp file is never deleted in the middle of an append.
     */
    private synchronized void writeLogToFile(String p_logMsg) throws BridelinException
    {
	Date l_date = new Date();

	try
	    {
		// Created lazily on the first write of each session and named from the log file name, the
		// user ID and the current milliseconds.
		if(m_tmpFile == null)
		    {
			m_tmpFile = File.createTempFile(m_logFileName + 
							m_user.getID() + 
							l_date.getTime(), 
							null);
		    }
		    
		// Reopened in append mode for each message, so the file holds every line written this
		// session. Each line is the date, two spaces, the message, four spaces and a newline,
		// encoded in the server's default charset.
		FileOutputStream l_outputStream = 
		    new FileOutputStream(m_tmpFile, true);
		
		l_outputStream.write(l_date.toString().getBytes(Parameters.getDefaultCharset()));
		l_outputStream.write("  ".getBytes(Parameters.getDefaultCharset()));

		if(p_logMsg != null)
		    l_outputStream.write(p_logMsg.getBytes(Parameters.getDefaultCharset()));

		l_outputStream.write("    \n".getBytes(Parameters.getDefaultCharset()));
		l_outputStream.close();
	    }
	catch(IOException l_e)
	    {
		throw new InternalException("Logger:330", l_e);
	    }
	
	// Called after every write; it only starts a thread when none is running.
	startLogThread();
    }

    private synchronized void createCopyFile(File p_copyFile) 
	throws IOException, BridelinException
    {
	// In non-append mode the target is truncated; in append mode the temp file's bytes are added
	// after whatever the target already holds.
	FileOutputStream l_os = new FileOutputStream(p_copyFile, m_appendMode);
	FileInputStream l_is = new FileInputStream(m_tmpFile);
	byte [] buf = new byte[1024];
	int l_len;
	// read returns -1 at end of stream, ending the loop; bytes are copied in chunks of up to 1024.
	while((l_len = l_is.read(buf)) > 0)
	    l_os.write(buf, 0, l_len);
	
	l_is.close();
	l_os.close();
    }

    private void flushLog() 
	throws BridelinException, IOException
    {
	Context l_context = null;
	File l_file = null;
	Date l_date = new Date();

	try
	    {
        try
	    {
		l_context = getContext();

		// In append mode the stored log is downloaded into a new temp file and this session's
		// lines are appended to it, so the upload below keeps earlier sessions' content.
		if(m_appendMode)
		    {
			l_file = File.createTempFile(m_logFileName + 
						     "append" + 
						     m_user.getID() + 
						     l_date.getTime(), 
						     null);

			FileOutputStream l_outputStream = new FileOutputStream(l_file);
			FileSystemEntry l_entry = 
			    FileSystem.getEntry(m_logVserver, 
						m_logDirName + "/" + m_logFileName, 
						false, l_context);
			
			if(l_entry instanceof FileSystemFile)
			    {
				((FileSystemFile)l_entry).getFileContent(l_outputStream);
				createCopyFile(l_file);
			    }
		    }
		else
		    {
			// The copy is made under the monitor, so the upload reads a fixed snapshot while
			// writers keep appending to m_tmpFile.
			l_file = File.createTempFile(m_logFileName + 
						     "copy" + 
						     m_user.getID() + 
						     l_date.getTime(), 
						     null);
			
			createCopyFile(l_file);
		    }
		
		FileInputStream l_inputStream = new FileInputStream(l_file);
		String l_contentType = "text/plain";
		CreateFileData l_createData = 
		    new CreateFileData (m_logVserver, m_logDirName, 
					m_logFileName, 
					l_contentType, 
					l_context.getContextUser().getPrincipalID(),
					l_inputStream);

		// Overwrite replaces the stored file with the full content assembled above.
		l_createData.setOverwriteFlag(true);
		FileSystem.createFile(l_createData, l_context);
		// Clearing the local after commit tells the finally block not to roll back; a failure
		// before this leaves it set, and the transaction is rolled back.
		l_context.commitContext();
		l_context = null;
	    }
	finally
	    {
		if(l_context != null)
		    {
			l_context.rollbackContext();
		    }

		// The local copy is deleted whether or not the upload succeeded.
		if(l_file != null)
		    {
			l_file.delete();
		    }
	    }
	    }
	catch(Exception l_e)
	    {
		// Errors are logged and not rethrown, so the LogThread keeps looping after a failed flush.
		XSSLog.logException(0, "Logger:382", l_e.getMessage(), l_e);
	    }
    }

    private Context getContext() throws BridelinException
    {
	Context l_context = ContextFactory.create(m_user, m_properties);
	BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();

        // For the unauthenticated principal an admin context is used instead, and its principal ID
        // is what goes into CreateFileData.
        if (l_context.getContextUser() == l_xyCoreInstance.getUnauthenticatedPrincipal()) {
            l_context = AdminUtil.getContextForAdmin("Logger");
        }

	return l_context;
    }
	
    private synchronized void startLogThread()
    {
	if(m_thread == null)
	    {
		m_thread = new LogThread(this);
		m_thread.start();
	    }
    }

    /**
     * Prepares for a later session: the next write creates a fresh temp file and thread, and
     * append mode makes their flushes add to the stored file. m_done is not reset, so a thread
     * started after this flushes once and ends unless setDone(false) is called.
     */
    private synchronized void endLogThread()
    {
	m_tmpFile.delete();
	m_tmpFile = null;
	m_thread = null;
	m_appendMode = true;
    }

    private boolean m_noop = true;
    private FileSystemDirectory m_logDirectory = null;
    private boolean m_done = false;
    private LogThread m_thread = null;
    private File m_tmpFile = null;
    private boolean m_appendMode = false;
   
    /**
     * Flush loop with a final flush after done is set, so lines written during the last sleep are
     * still stored before endLogThread releases the session.
     */
    private static class LogThread extends Thread
    {
	public LogThread(Logger p_logger) { m_logger = p_logger; }
	public void run()
	{
	    try
		{
		    while(!m_logger.getDone())
			{
			    m_logger.flushLog();
			    Thread.sleep(10000);
			}

		    m_logger.flushLog();
		    m_logger.endLogThread();
		}
	    catch (Exception l_e)
		{
		    // An InterruptedException from sleep also ends up here, ending the thread without the
		    // final flush.
		    XSSLog.logException(0, "Logger:440", l_e.getMessage(), l_e);
		}
	}	
	
	private Logger m_logger = null;
    }
}
