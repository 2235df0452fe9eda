package com.bridelin.storageServer.classification.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.output.CharsetPrintWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
* Used to do nice logging for the RM upgrade.
*   
*/
public class RMUpgradeLog
{

    /**
     * Output stream for writing the logfile.  Created when constructed.
     */
    private PrintWriter m_logOut;

    /**
     * Constructs a new RMUpgradeLog.  It will attempt to set up the specified 
     *   file to log messages to.
     * @param p_logFilePath The full path to the logfile this object should create/append to.
     */
    public RMUpgradeLog(final String p_logFilePath)
    {

        // An empty path counts the same as null.
        boolean l_fileCreated = false;

        if (p_logFilePath != null && p_logFilePath.length() > 0)
        {

            File l_file = new File(p_logFilePath);
            // The absolute path is used so that a bare file name still has a parent directory to
            // create.
            File l_parentDir = l_file.getAbsoluteFile().getParentFile();

            if (l_parentDir != null)
            {
                // The mkdirs result is ignored; exists() below decides whether opening is
                // attempted.
                l_parentDir.mkdirs();
            }

            if (l_parentDir != null && l_parentDir.exists())
            {

                try
                {
                    // Opens in append mode, so earlier runs' output is kept.
                    m_logOut = new CharsetPrintWriter(new FileOutputStream(l_file, true));
                    l_fileCreated = true;
                }
                catch(FileNotFoundException l_fnfe)
                {
                    //Ignore, logging falls back to stdout
                }

            }

            if (!l_fileCreated)
            {
                // m_logOut is still null here, so log() writes this message to stdout.
                log("RMUpgrageLog: The Log File " + p_logFilePath + " was not created, logging to stdout instead.", false);
            }
            else
            {
                log("RMUpgradeLog: Logging to " + p_logFilePath, true);
            }

        }
        else
        {
            log("RMUpgradeLog: No Log File specified, logging to stdout instead.", false);
        }

    }

    /**
     * Writes the passed in message to the logfile and optionally to stdout.
     * @param p_msg The message that should be logged
     * @param p_printToStdOutAlso When true, prints the message to stdout also.
     */
    public void log(final String p_msg, final boolean p_printToStdOutAlso)
    {

        // With a log file, stdout gets only the messages flagged for it; without one, every
        // message goes to stdout.
        if (m_logOut != null)
        {
            m_logOut.println(p_msg);
            // Flushing after every line keeps the log complete even if the run stops abruptly.
            m_logOut.flush();

            if (p_printToStdOutAlso)
            {
                System.out.println(p_msg);
            }
        }
        else
        {
            System.out.println(p_msg);
        }

    }

    /**
    * Used to write a newline/blank line in the log file/stdout
    */
    public void newline()
    {
        if (m_logOut != null)
        {
            m_logOut.println();
            m_logOut.flush();
        }
        else
        {
            System.out.println();
        }
    }

    /**
     * Flush the resources this object owns and closes the
     *   output stream for the logfile
     */
    public void close()
    {
        if (m_logOut != null)
        {
            m_logOut.flush();
            // m_logOut is not cleared, so calling log() after close writes to a closed writer.
            m_logOut.close();
        }
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/upgrade/RMUpgradeLog.java#13 $");
    }

}
