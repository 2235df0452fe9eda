package com.bridelin.util.eventDump;

import com.bridelin.common.OutputStreamUTF8Writer;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.search.content.index.IndexingThread;
import com.bridelin.util.XSSLog;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
Thread that creates the event dump report and writes it to a file in the WFS log directory on demand.
*/
public class EventDumpThread extends Thread
{
    /**
     * Static, so the single-run guard covers every instance of this thread in the JVM; reads and
     * writes go through the synchronized static methods.
     */
    private static boolean m_running;
    private static final String REPORT_FILE_NAME_PREFIX = "event_dump_";

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/eventDump/EventDumpThread.java#5 $");
    }

    /**
    Main method of the thread. Proceeds with dump creation and writes it to the report file.

    @see EventDumpData#generateReport()
    */
    @Override
    public void run()
    {
        // A second dump request arriving while one is in progress is logged and dropped, not
        // queued.
        if (!setStatusToRunning())
        {
            XSSLog.log(7, "EventDumpThread:x3", "Event dump thread is already running, can't start another instance.", null);
            return;
        }
        try
        {
            XSSLog.log(5, "EventDumpThread:x1", "Event dump started");
            EventDumpData l_eventDumpData = new EventDumpData();
            // The event broker and the indexing thread fill the same data object, so the report
            // holds both queues.
            StorageServerEventBrokerImpl.provideEventDumpData(l_eventDumpData);
            IndexingThread.getInstance().provideEntryDumpData(l_eventDumpData);

            flushReport(l_eventDumpData.generateReport());
        }
        catch (Exception p_xe)
        {
            XSSLog.logException(7, "EventDumpThread:x2", p_xe);
        }
        finally
        {
            // Runs even after a failure so that later dump requests are not blocked forever.
            setStatusToNotRunning();
        }
    }

    /**
    Writes the given buffer to a new report file in the directory of the WFS log.

    @param p_sb - string buffer, containing the report to be written.
    */
    private void flushReport(StringBuffer p_sb)
    {
        // Stays empty if the log file name has no separator, so the report is then written
        // relative to the working directory.
        String l_newFileName = "";
        ServerGroup l_sg = ServerGroup.getCurrentServerGroup();
        OutputStreamUTF8Writer l_fw = null;
        BufferedWriter l_bw = null;
        try
        {
            String l_origFileName = l_sg.getLogFileName();
            if (StringUtils.isNotEmpty(l_origFileName))
            {
                int l_lastSlashIdx = StringUtils.lastIndexOf(l_origFileName, "/");
                int l_lastBackslashIdx = StringUtils.lastIndexOf(l_origFileName, "\\");

                // Whichever separator comes last marks the directory; keeping it in the substring
                // gives a prefix that ends with the separator, e.g. "logs/xss.log" becomes
                // "logs/".
                if (l_lastSlashIdx > -1 && l_lastSlashIdx > l_lastBackslashIdx)
                {
                    l_newFileName = StringUtils.substring(l_origFileName, 0, l_lastSlashIdx + 1);
                }
                else if (l_lastBackslashIdx > -1 && l_lastSlashIdx < l_lastBackslashIdx)
                {
                    l_newFileName = StringUtils.substring(l_origFileName, 0, l_lastBackslashIdx + 1);
                }
            }

            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd_HH-mm");
            String l_dateTime = formatter.format(new Date());

            // Minute-level timestamps can repeat, so a generated sequence value is appended to
            // keep file names unique, e.g. event_dump_2000-01-01_10-30_42.log.
            l_newFileName += REPORT_FILE_NAME_PREFIX + l_dateTime + "_" + SequenceGenerator.getNextval("xy_unique_identifier") + ".log";

            // Opened in append mode, so an existing file with the same name is added to rather
            // than overwritten.
            l_fw = new OutputStreamUTF8Writer(l_newFileName, true);
            l_bw = new BufferedWriter(l_fw);

            l_bw.write(p_sb.toString());

        }
        catch (BridelinException p_xe)
        {
            XSSLog.logException(0, "EventDumpThread:x4", "Failed to acquire WFS log file name and append the report", p_xe);
        }
        catch (IOException p_ioe)
        {
            XSSLog.logException(0, "EventDumpThread:x5", "Failed to write to the log file: " + l_newFileName, p_ioe);
        }
        finally
        {
            if (l_bw != null)
            {
                try
                {
                    // Closing the buffered writer flushes it first; the underlying writer is
                    // closed again below as a fallback when the buffered writer was never created.
                    l_bw.close();
                }
                catch (IOException p_ioe)
                {
                    // ignored
                }
            }
            if (l_fw != null)
            {
                try
                {
                    l_fw.close();
                }
                catch (IOException p_ioe)
                {
                    // ignored
                }
            }
        }
    }

    /**
    Sets the thread status to running (started), ensuring that only one report can be created at a time.

    @return - true when status is successfully set to running, false if the thread is already running.
    */
    private static synchronized boolean setStatusToRunning()
    {
        if (m_running)
        {
            return false;
        }
        m_running = true;
        return true;
    }

    /**
    Sets the thread status to not running 
    */
    private static synchronized void setStatusToNotRunning()
    {
        m_running = false;
    }
}
