package blackboard.persist.impl.mapping;

import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * Maps a Calendar to a timestamp column.
 */
public class CalendarMapping extends OneColumnMapping
{
  public CalendarMapping(String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
  }

  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException
  {
    return DbUtil.getCalendar(rst, getFullColumnName(strTableAlias), null);
  }

  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    // SQL NULL reads as null.
    Timestamp ts = stmt.getTimestamp(nStartPos);
    if (ts == null)
    {
      return null;
    }
    // Same instant as the timestamp, in the JVM's default time zone and locale.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(ts.getTime());
    return cal;
  }

  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
  {
    // A null Calendar is passed straight to DbUtil, which decides how NULL is bound.
    DbUtil.setCalendar(stmt, nStartPos, (Calendar) obj);
    return 1;
  }

  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    stmt.registerOutParameter(nStartPos, Types.TIMESTAMP);
  }

  @Override
  protected Object convertToObject(String value)
  {
    // The XML form uses XmlUtil's date text, separate from the column's timestamp type.
    return XmlUtil.parseDate(value, null);
  }

  @Override
  protected String convertToString(Object value)
  {
    return XmlUtil.formatDate((Calendar) value);
  }
}
