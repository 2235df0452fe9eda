package blackboard.platform.log.impl;

import blackboard.platform.log.LogService.Verbosity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wraps a queued log and reopens it when the day changes, so its sink starts a new file for each
 * day (the sink renames the earlier day's file on open).
 */
public class RollableLogger extends BaseLogger implements QueuableLog
{
  private final QueuableLog _delegate;
  /**
   * yyyy-MM-dd of the last open; null until the first open, so no roll happens before that.
   */
  private String _openedDay;

  public RollableLogger(QueuableLog delegate)
  {
    super(delegate.getLogName(), delegate.getVerbosityLevel());
    _delegate = delegate;
  }

  private static String today()
  {
    return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
  }

  private synchronized void rollIfNeeded()
  {
    // Only an open log is rolled, so a late message does not reopen a closed one.
    if (_openedDay != null && !_openedDay.equals(today()) && _delegate.isOpen())
    {
      _delegate.close();
      // Reopening records today, so the next roll waits for the next change of day.
      open();
    }
  }

  @Override
  public String getLogFileName()
  {
    return _delegate.getLogFileName();
  }

  public boolean isOpen()
  {
    return _delegate.isOpen();
  }

  public synchronized void open()
  {
    _delegate.open();
    _openedDay = today();
  }

  public void flush()
  {
    _delegate.flush();
  }

  public void close()
  {
    _delegate.close();
  }

  public void addEntry(LogEntry entry)
  {
    rollIfNeeded();
    _delegate.addEntry(entry);
  }

  @Override
  protected void doLogMessage(String message, Throwable t, Verbosity verbosity)
  {
    // Rolls before passing the message on, so it lands in the new day's file.
    rollIfNeeded();
    _delegate.log(message, t, verbosity);
  }
}
