/*
 * Maps a row-version column, built with Use.NONE for both insert and update and no primary key. It
 * reads the column into a RowVersion, binds the value as a long parameter, and uses its numeric
 * text in XML.
 */
package blackboard.persist.impl.mapping;

import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.persist.RowVersion;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RowVersionMapping extends OneColumnMapping
{

  public RowVersionMapping(String strName, String strColumnName)
  {
    super(strName, strColumnName, Use.NONE, Use.NONE, false);
  }

  @Override
  public int marshall(Container container, PreparedStatement stmt,
      int nStartPos, Object obj) throws SQLException
  {
    // Null is rejected with IllegalArgumentException instead of binding a null parameter.
    if(obj == null)
      throw new IllegalArgumentException();

    // It should be a RowVersion object, but a plain Long is accepted too
    if(obj instanceof RowVersion)
    {
      obj = ((RowVersion) obj).getValue();
    }
    else if(!(obj instanceof Long))
    {
      throw new IllegalArgumentException();
    }

    // Exactly one parameter is set, at nStartPos, which is why the count returned is 1.
    DbUtil.setLong(stmt, nStartPos, (Long) obj);
    return 1;
  }

  public Object unmarshall(Container container, ResultSet rst, String strTableAlias)
      throws SQLException
  {
    String columnName = getFullColumnName(strTableAlias);

    // The container must be a DatabaseContainer or the cast fails. On SQL Server the column is
    // read as a string; on other databases it is read as a long.
    if(((DatabaseContainer) container).getBbDatabase().isSqlServer())
    {
      return new RowVersion(DbUtil.getString(rst, columnName));
    }
    else
    {
      return new RowVersion(DbUtil.getLong(rst, columnName));
    }
  }

  @Override
  public void registerOutParameter(CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    // Both CallableStatement methods throw IllegalAccessError, which is an Error rather than an
    // SQLException or PersistenceException.
    throw new IllegalAccessError("not implemented");
  }

  @Override
  public Object unmarshall(Container container, CallableStatement stmt,
      int nStartPos) throws SQLException, PersistenceException
  {
    throw new IllegalAccessError("not implemented");
  }

  @Override
  protected Object convertToObject(String value)
  {
    // Returns a Long, not a RowVersion; non-numeric text throws NumberFormatException.
    return Long.parseLong(value);
  }

  @Override
  protected String convertToString(Object value)
  {
    // Accepts a RowVersion or a Long; any other type throws ClassCastException.
    if(value instanceof RowVersion)
    {
      value = ((RowVersion) value).getValue();
    }
    return ((Long) value).toString();
  }

}
