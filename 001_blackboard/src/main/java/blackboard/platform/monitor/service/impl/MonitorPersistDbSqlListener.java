/*
 * Listens for SQL execution events and stores each one as a row in the mon_db_sql monitoring
 * table, using a connection taken from MonitorConnectionUtil. Errors are written with type "E" and
 * the error's stack trace in place of the SQL text. Successful statements are written with type
 * "X", their SQL text and their elapsed time. Inserts into mon_ tables are ignored, and so are
 * executions that took zero time. A failure while recording is swallowed, so the monitored SQL
 * call never sees it.
 */
package blackboard.platform.monitor.service.impl;

import blackboard.db.DbUtil;
import blackboard.platform.monitor.db.SQLExecutionEvent;
import blackboard.platform.monitor.db.SQLExecutionListener;

import java.io.BufferedWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

public class MonitorPersistDbSqlListener extends AbstractMonitorListener implements SQLExecutionListener
{
  private static final String TYPE_ERR  = "E";
  private static final String TYPE_EXEC = "X";

  private BufferedWriter _out;

  public MonitorPersistDbSqlListener()
  {
    super("mon_db_sql", "ts", "schema_id", "database_id", "elapsed", "sql_text", "type");
  }

  public void sqlErrorOccurred(SQLExecutionEvent event)
  {
    // The check is a case-sensitive substring match, so any statement containing "INSERT INTO
    // mon_" is ignored, whatever table follows the prefix.
    if (event.getSQL().indexOf("INSERT INTO mon_") >= 0)
    {
      return;
    }

    StringBuilder sb = new StringBuilder();
    for (StackTraceElement element : event.getError().getStackTrace())
    {
      sb.append(element.toString()).append("\n");
    }
    // Error rows have an elapsed value of 0, and the stack frames are joined with newlines.
    recordEvent(event, TYPE_ERR, sb.toString(), 0);
  }

  public void sqlExecuted(SQLExecutionEvent event)
  {
    // A zero elapsed time drops the event, so only executions with a measurable duration are
    // stored.
    if (event.getSQL().indexOf("INSERT INTO mon_") >= 0 ||
      (event.getElapsedTime() ==0))
    {
      return;
    }

    recordEvent(event, TYPE_EXEC, event.getSQL(), event.getElapsedTime());
  }

  private void recordEvent(SQLExecutionEvent event, String type, String sqlText, long elapsedTime)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    try
    {
      conn = MonitorConnectionUtil.getConnection();
      stmt = conn.prepareStatement(_insertSql);
      // The six parameters are bound by position, in the same order as the column names passed to
      // the superclass constructor.
      stmt.setTimestamp(1, new Timestamp(event.getTimestamp()));
      stmt.setString(2, event.getDatabaseInstance());
      stmt.setString(3, event.getDatabaseUser());
      stmt.setLong(4, elapsedTime);
      stmt.setString(5, sqlText);
      stmt.setString(6, type);
      stmt.execute();
    }
    catch (Exception e)
    {
      // don't log the error - might blow
      // up on exception
    }
    finally
    {
      // Runs on both success and failure, so the statement is closed and the connection is handed
      // back even when the insert throws.
      DbUtil.close(stmt);
      MonitorConnectionUtil.releaseConnection(conn);
    }
  }

  public void close()
  {
    try
    {
      _out.close();
    }
    catch (Exception e)
    {
      // we tried...
    }
  }
}
