package blackboard.admin.snapshot.authority;

import blackboard.admin.snapshot.SnapshotException;
import blackboard.admin.snapshot.config.ConfigurationManager;
import blackboard.admin.snapshot.config.MsgConstants;
import blackboard.admin.snapshot.persist.Results;
import blackboard.data.BbObject;
import blackboard.data.IBbObject;
import blackboard.platform.log.LogServiceFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Log of one snapshot run: progress goes to standard out, warnings and errors to the platform log
 * and, with the feed text of the failing record, to the error stream given.
 */
public class AuthorityLogger
{
  /**
   * Progress is reported each time this many records have been processed.
   */
  private static final int COUNT_INTERVAL = 100;

  protected final ConfigurationManager _config;
  protected final Writer _errorStream;
  private int _count;

  public AuthorityLogger(ConfigurationManager config, Writer errorStream)
  {
    _config = config;
    _errorStream = errorStream;
  }

  public void stdOutWriteMessage(String msg)
  {
    System.out.println(msg);
  }

  /**
   * Counts one processed record (unless isFinal) and reports the count at each interval and at the
   * end.
   */
  public void stdOutLogCount(boolean isFinal)
  {
    if (!isFinal)
    {
      _count++;
    }
    if (isFinal || _count % COUNT_INTERVAL == 0)
    {
      stdOutWriteMessage(_config.getMessage(MsgConstants.MSG_ENTITY_COUNT, String.valueOf(_count)));
    }
  }

  /**
   * Writes the text to the error stream, when there is one.
   *
   * @throws SnapshotException when the error stream can not be written
   */
  public void writeToErrorStream(String text) throws SnapshotException
  {
    if (_errorStream != null)
    {
      try
      {
        _errorStream.write(text);
        _errorStream.flush();
      }
      catch (IOException e)
      {
        throw new SnapshotException(_config.getMessage(MsgConstants.MSG_IO_ERROR), e);
      }
    }
  }

  public void logWarning(String msg)
  {
    logWarning(msg, null);
  }

  public void logWarning(String msg, Throwable t)
  {
    LogServiceFactory.getInstance().logWarning(msg, t);
  }

  public void logError(String msg, Throwable t) throws SnapshotException
  {
    LogServiceFactory.getInstance().logError(msg, t);
    writeToErrorStream(msg + MsgConstants.MSG_CRLF);
  }

  /**
   * Logs a failed object; embed is the feed text of the record, written to the error stream.
   */
  public void logError(IBbObject obj, String embed, Throwable t) throws SnapshotException
  {
    LogServiceFactory.getInstance().logError(_config.getMessage(MsgConstants.MSG_ENTITY_PROCESSING) + " " + obj, t);
    if (embed != null && embed.length() > 0)
    {
      writeToErrorStream(embed + MsgConstants.MSG_CRLF);
    }
  }

  /**
   * Logs each object that failed in a commit of the given objects.
   */
  public void logErrorsFromCommit(List<? extends IBbObject> objects, Results results)
      throws SnapshotException
  {
    if (results == null)
    {
      return;
    }
    for (Results.Error error : results.getList())
    {
      BbObject obj = error.getObject();
      logError(obj, obj == null ? null : obj.getBbAttributes().getSafeString("embed"), error.getException());
    }
  }
}
