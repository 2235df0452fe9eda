package blackboard.persist.impl.mapping;

import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Maps a Boolean to a 'Y'/'N' character column.
 */
public class BooleanMapping extends OneColumnMapping
{
  public BooleanMapping(String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
  }

  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException
  {
    String value = rst.getString(getFullColumnName(strTableAlias));
    // SQL NULL reads as null, not false.
    return value == null ? null : Boolean.valueOf(DbUtil.ynToBoolean(value));
  }

  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    String value = stmt.getString(nStartPos);
    return value == null ? null : Boolean.valueOf(DbUtil.ynToBoolean(value));
  }

  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
  {
    // Null is stored as NULL rather than as 'N'.
    DbUtil.setString(stmt, nStartPos, obj == null ? null : DbUtil.booleanToYN((Boolean) obj));
    return 1;
  }

  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    stmt.registerOutParameter(nStartPos, Types.CHAR);
  }

  @Override
  protected Object convertToObject(String value)
  {
    // The XML text is parsed as a boolean word, not as Y/N, with false passed as the fallback.
    return XmlUtil.parseBoolean(value, false);
  }

  @Override
  protected String convertToString(Object value)
  {
    // Writes "true" or "false", never Y/N; a null value throws NullPointerException.
    return value.toString();
  }
}
