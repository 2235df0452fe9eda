package blackboard.platform.log.impl;

import blackboard.base.InitializationException;
import blackboard.util.BbSystemWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Appends entries to a file from a writer thread, so callers never wait on disk. A file left from
 * an earlier day is renamed to "name.yyyy-MM-dd" when the sink is initialized.
 */
public class FileLogSinkImpl implements LogSink
{
  protected Thread _thread;

  private final BlockingQueue<LogEntry> _queue = new LinkedBlockingQueue<LogEntry>();
  private volatile boolean _running;
  private File _logFile;
  private boolean _copyToConsole;

  public void setLogFile(File logFile)
  {
    _logFile = logFile;
  }

  public File getLogFile()
  {
    return _logFile;
  }

  public void setCopyToConsole(boolean copyToConsole)
  {
    _copyToConsole = copyToConsole;
  }

  public void initialize() throws InitializationException
  {
    if (_logFile == null)
    {
      throw new InitializationException("No log file set for log sink");
    }
    // getAbsoluteFile gives a bare file name the working directory as its parent instead of null.
    File dir = _logFile.getAbsoluteFile().getParentFile();
    if (dir != null && !dir.exists() && !dir.mkdirs())
    {
      throw new InitializationException("Cannot create log directory " + dir);
    }
    // Runs before any entry is written, so the first entry of a new day starts a fresh file; the
    // file is never rolled while running.
    rollIfStale();
    _running = true;
    // Created but not started; addEntry starts it when the first entry arrives.
    _thread = new Thread(new Runnable()
    {
      public void run()
      {
        drainLoop();
      }
    }, "LogSink-" + _logFile.getName());
  }

  private void rollIfStale()
  {
    // An empty file is kept in place, whatever day it was last changed.
    if (_logFile.exists() && _logFile.length() > 0)
    {
      SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
      String fileDay = day.format(new Date(_logFile.lastModified()));
      if (!fileDay.equals(day.format(new Date())))
      {
        // The old file gets its last-modified day as a suffix, e.g. "app.log" becomes
        // "app.log.yyyy-MM-dd".
        _logFile.renameTo(new File(_logFile.getPath() + "." + fileDay));
      }
    }
  }

  /**
   * Synchronized so two callers cannot both try to start the thread. After close, _running is
   * false and the thread is not started.
   */
  public synchronized void addEntry(LogEntry entry)
  {
    if (_thread != null && !_thread.isAlive() && _running)
    {
      _thread.start();
    }
    _queue.add(entry);
  }

  private void drainLoop()
  {
    while (_running)
    {
      try
      {
        // Blocks until an entry arrives; the rest of the queue is then taken so a burst is written
        // in one pass.
        LogEntry entry = _queue.take();
        List<LogEntry> batch = new ArrayList<LogEntry>();
        batch.add(entry);
        _queue.drainTo(batch);
        writeAll(batch);
      }
      catch (InterruptedException e)
      {
        // The interrupt from close ends the loop; entries still queued are written by close's
        // flush.
        break;
      }
    }
  }

  /**
   * Synchronized so the writer thread and a flush from close do not interleave lines.
   */
  private synchronized void writeAll(List<LogEntry> entries)
  {
    for (LogEntry entry : entries)
    {
      write(entry);
    }
  }

  /**
   * Appends one entry to the file (and to the console when configured).
   */
  protected void write(LogEntry entry)
  {
    String line = entry.toString();
    // Opens the file in append mode for each entry, so a file renamed or removed elsewhere is
    // created again on the next write.
    try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(_logFile, true),
                                                                  StandardCharsets.UTF_8)))
    {
      out.println(line);
    }
    catch (IOException e)
    {
      // The line goes to the console instead, so a failed write does not lose the entry silently.
      BbSystemWrapper.println(line + " (log write failed: " + e.getMessage() + ")");
      return;
    }
    if (_copyToConsole)
    {
      BbSystemWrapper.println(line);
    }
  }

  public void flush()
  {
    List<LogEntry> pending = new ArrayList<LogEntry>();
    _queue.drainTo(pending);
    writeAll(pending);
  }

  public void close()
  {
    // Cleared before the interrupt so the loop does not go back to waiting on the queue.
    _running = false;
    if (_thread != null)
    {
      _thread.interrupt();
    }
    // Writes whatever is still queued, on the calling thread.
    flush();
  }
}
