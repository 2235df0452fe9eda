package com.bridelin.storageServer.search.content.index;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.search.logger.ReindexingLogger;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class FileIndexLogger implements ReindexingLogger{

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/FileIndexLogger.java#2 $");
	}

	/**
	 * Constructs a {@link ReindexingLogger} backed by a log4j logger; when a file is given,
	 * the output is also appended to that file.
	 * 
	 * @param p_file the file that the logger will write output to, may be null
	 * @return the reindexing logger
	 * @throws InternalException if the file appender cannot be created
	 */
	public static ReindexingLogger getLogger(File p_file) throws InternalException {
		// Every call shares one logger (reindexing runs one at a time): the file appender of an
		// earlier call is closed and removed first, so only the last run's file stays open.
		Logger l_logger = Logger.getLogger("FileIndexLogger");
		l_logger.removeAllAppenders();
		if(p_file != null) {
			try {
				FileAppender l_appender = new FileAppender(LOG_LAYOUT, p_file.getAbsolutePath());
				l_logger.addAppender(l_appender);
			} catch(IOException l_ex) {
				throw new InternalException(l_ex);
			}
		} 
		return new FileIndexLogger(l_logger);
	}

	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.search.logger.ReindexingLogger#log(java.lang.String)
	 */
	@Override
	public void log(String p_message) {
		// Logged at fatal level so the message is written whatever level threshold the logging
		// configuration sets.
		m_logger.fatal(p_message);
	}

	private FileIndexLogger(Logger p_log4jLogger) {
		m_logger = p_log4jLogger;
	}

	private Logger m_logger;

	/**
	 * Each line has a timestamp to the second followed by the message.
	 */
	private static final Layout LOG_LAYOUT = new PatternLayout("[%d{yyyy-MM-dd HH:mm:ss.0}] %m \n");

}
