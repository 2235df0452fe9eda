package com.bridelin.storageServer.directoryService.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.util.output.CharsetPrintWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * This class provides common methods for logging in the directory service
 * utilities.
 */
public class DirectoryServiceUtilLog
{

    private PrintWriter m_logOut;
    private MessageBundle m_messageBundle;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/directoryService/util/DirectoryServiceUtilLog.java#13 $");
    }

    /**
     * Initializes log writer.
     */
    public DirectoryServiceUtilLog(String p_logFilePath)
    {
        boolean l_fileCreated = false;

        // The bundle is loaded before any log call, because the constructor itself logs through it
        // below.
        m_messageBundle = MessageBundleFactory.getDefaultMessageBundle("com.bridelin.storageServer.messages.Admin");

        if ((p_logFilePath != null) && (p_logFilePath.length() > 0))
        {
            // Absolute so that a bare file name still has a parent directory
            File l_file = new File(p_logFilePath).getAbsoluteFile();

            // Creating missing parent directories lets a path into a new directory still work; the
            // exists() check that follows decides whether opening is tried at all.
            l_file.getParentFile().mkdirs();

            if (l_file.getParentFile().exists())
            {
                try
                {
                    // Opens in append mode, so a rerun adds to an existing log instead of
                    // overwriting it.
                    m_logOut = new CharsetPrintWriter(new FileOutputStream(l_file, true));
                    l_fileCreated = true;
                }
                catch(FileNotFoundException l_fnfe) {}
            }

            // Inform the user whether the log file was successfully created
            if (!l_fileCreated)
            {
                // With no writer open this message reaches standard out whatever the flag says,
                // because the flag only matters when a file is in use.
                log("DIRSVCLOG_LOGFILE_NOT_CREATED", p_logFilePath, false);
            }
            else
            {
                log("DIRSVCLOG_LOGGING_TO_LOGFILE", p_logFilePath, true);
            }

        }
        else
        {
            // A null or empty path falls back to standard out only.
            log("DIRSVCLOG_NO_LOGFILE", false);
        }

    } /* DirectoryServiceUtilLog() */

    /**
     * This method logs a message to the log file and/or standard out.
     *
     * @param p_msg The message to log.
     * @param p_printToStdOutAlso If set to true, message will also be printed
     *              to standard out
     */
    public void log(String p_msg,
                    boolean p_printToStdOutAlso)
    {
        // The argument is a message key, not text; it is looked up in the Admin bundle.
        String l_translatedString = m_messageBundle.getString(p_msg);

        if (m_logOut != null)
        {
            // Log message to log file
            m_logOut.print(l_translatedString + "\n");
            // Flushing after every message keeps the file complete even if the process exits
            // abruptly through System.exit.
            m_logOut.flush();

            // Print message to standard out
            if (p_printToStdOutAlso)
            {
                System.out.println(l_translatedString);
            }
        }
        else
        {
            // Print message to standard out since no log file is being used
            System.out.println(l_translatedString);
        }
    }

    /**
     * This method logs a message that uses one argument to the log file and/or
     * standard out.
     *
     * @param p_msg The message key to log.
     * @param p_messageArg Message argument.
     * @param p_printToStdOutAlso If set to true, message will also be printed
     *              to standard out
     */
    public void log(String p_msg,
                    String p_messageArg,
                    boolean p_printToStdOutAlso)
    {
        log(p_msg, new String[] { p_messageArg }, p_printToStdOutAlso);
    }

    /**
     * This method logs a message that uses arguments to the log
     * file and/or standard out.
     *
     * @param p_msg The message key to log.
     * @param p_messageArgs Message arguments.
     * @param p_printToStdOutAlso If set to true, message will also be printed
     *              to standard out
     */
    public void log(String p_msg,
                    String[] p_messageArgs,
                    boolean p_printToStdOutAlso)
    {
        String l_translatedString = m_messageBundle.getFormattedString(p_msg, p_messageArgs);

        if (m_logOut != null)
        {
            // Log message to log file
            m_logOut.print(l_translatedString + "\n");
            m_logOut.flush();

            // Print message to standard out
            if (p_printToStdOutAlso)
            {
                System.out.println(l_translatedString);
            }
        }
        else
        {
            // Print message to standard out since no log file is being used
            System.out.println(l_translatedString);
        }
    }

    /**
     * This method prints a blank line to the log file and/or standard out.
     */
    public void newline()
    {
        if (m_logOut != null)
        {
            // Prints blank line to log file
            m_logOut.println();
            m_logOut.flush();
        }
        else
        {
            // Print blank line to standard out since no log file is being used
            System.out.println();
        }
    }

    /**
     * Flushes and closes resources used for logging.
     */
    public void close()
    {
        if (m_logOut != null)
        {
            // Flush and close resources used for logging
            m_logOut.flush();
            // After close the writer field is still set, so further log calls write to a closed
            // writer and do not fall back to standard out.
            m_logOut.close();
        }
    }

}
