package blackboard.util.singleton;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CalendarUtil;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Calendar;

/**
 * This class represents a single execution item. It allows for setting the
 * lock file name at runtime and uses a java.nio.channels.FileLock to control
 * concurrent access to resources.
 */
public class Singleton
{
  public enum State
  {
    Locked,
    Unlocked
  }

  /**
   * Both writing and parsing the lock file use this one pattern, so changing it makes older
   * timestamps unreadable.
   */
  private static final String CALENDAR_FORMAT = "yyyyy.MMMMM.dd GGG hh:mm:ss.SSS aaa Z";

  private final String _lockFile;

  private State _state = State.Unlocked;

  private FileLock _lock;

  private FileChannel _channel;

  protected Calendar _lastExecuted = null;

  protected Singleton()
  {
    this(null);
  }

  protected Singleton(String lockFile)
  {
    // A name containing a path separator is only logged; it is still used as given.
    _lockFile = lockFile;
    if (null != lockFile && lockFile.contains(File.separator))
    {
      LogServiceFactory.getInstance().logWarning("Invalid lock filename specified: \"" + lockFile + "\"");
    }
  }

  /**
   * @return true iff we were the first cluster member to open this lock
   */
  public boolean isLockGranted()
  {
    // Both the state and the live lock are checked, so a lock released underneath still reports
    // false.
    return State.Locked == _state && _lock.isValid();
  }

  /**
   * @return true iff we were able to open the lock file and a lock
   */
  protected boolean open()
  {
    // An already held lock is reused, so repeated opens are harmless.
    if (null != _lock)
    {
      return true;
    }
    try
    {
      File lockFile = createLockFile();

      // open a new file for r/w access if it doesn't already exist
      _channel = new RandomAccessFile(lockFile, "rw").getChannel();

      try
      {
        // tryLock never blocks; null means another process holds the file.
        _lock = _channel.tryLock();
      }
      catch (OverlappingFileLockException e)
      {
        // We understand that we may receive this exception if we have 
        //  the lock already.
      }

      if (_lock == null)
      {
        // couldn't get the lock, bail...
        // Already locked by another jvm or instance.
        _channel.close();
        return false;
      }

      try
      {
        // Get last executed time
        ByteBuffer dst = ByteBuffer.allocate((int) _channel.size());
        _channel.read(dst, 0);

        String stmp = new String(dst.array());
        if (StringUtil.notEmpty(stmp))
        {
          _lastExecuted = parseTimestamp(stmp);
        }
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logWarning("Unable to obtain lock", e);
        close();
        return false;
      }

      _state = State.Locked;
    }
    catch (Exception exc)
    {
      LogServiceFactory.getInstance().logDebug("establishLock", exc);
      return false;
    }
    return true;
  }

  private File createLockFile() throws IOException
  {
    File lockFile = getLockFile();
    FileUtil.createNewFile(lockFile, true);
    return lockFile;
  }

  private File getLockFile() throws IOException
  {
    // The lock lives in the shared content directory so that every cluster member contends for the
    // same file.
    File file = ConfigurationServiceFactory.getInstance().getSharedContentDir();
    File lockDir = new File(file, "locks");
    if (!lockDir.exists() && !lockDir.mkdirs())
    {
      throw new IOException("Unable to create locks directory " + lockDir);
    }

    if (StringUtil.isEmpty(_lockFile))
    {
      throw new IOException("Invalid lock filename specified (null)");
    }
    File lockFile = new File(lockDir, _lockFile);
    return lockFile;
  }

  public boolean isIntervalOk(int interval)
  {
    if (_lastExecuted == null)
    {
      // No execute time for this task. Exec now.
      return true;
    }

    // If the next execution time is not greater than now +30 seconds, then execute this task.
    Calendar nextExecuteAt = (Calendar) _lastExecuted.clone();
    nextExecuteAt.add(Calendar.MILLISECOND, interval);
    Calendar now = Calendar.getInstance();
    now.add(Calendar.SECOND, 30);

    return (nextExecuteAt.compareTo(now) <= 0);
  }

  /**
   * release an open lock
   */
  public void close()
  {
    if (_lock == null)
    {
      return;
    }
    try
    {
      _lock.release();
      _lock = null;
      _channel.close();
      _state = State.Unlocked;
    }
    catch (IOException io)
    {
      LogServiceFactory.getInstance().logDebug("lock release failed", io);
    }
  }

  public void removeLockFile()
  {
    // Only a closed singleton may delete its file, so the lock is released first.
    if (_state != State.Unlocked)
    {
      throw new IllegalStateException("Can't remove lockfile when singleton is still open");
    }

    try
    {
      File lockFile = getLockFile();
      FileUtil.delete(lockFile);
    }
    catch (IOException e)
    {
      LogServiceFactory.getInstance().logError("lock deletion failed for " + _lockFile, e);
    }
  }

  /**
   * Write the execution time into the lock file so later runs can check the interval.
   */
  public void updateExecutionTime(Calendar executionTime)
  {
    if (_lock == null)
    {
      return;
    }

    _lastExecuted = executionTime;
    String stmp = generateTimestamp(_lastExecuted);
    try
    {
      // Writing at offset 0 without truncating; force(true) flushes content and metadata so other
      // nodes see the new time.
      ByteBuffer b = ByteBuffer.wrap(stmp.getBytes());
      _channel.write(b, 0);
      _channel.force(true);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logDebug("channel write failure", e);
    }
  }

  protected String generateTimestamp(Calendar timestamp)
  {
    return CalendarUtil.calendarToString(timestamp, CALENDAR_FORMAT);
  }

  private Calendar parseTimestamp(String timestamp)
  {
    return CalendarUtil.stringToCalendar(timestamp, CALENDAR_FORMAT);
  }
}
