package blackboard.persist.impl.mapping;

import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Maps a Java enum to a character column holding the constant's database value (see
 * {@link EnumValueMappingHelper}).
 */
public class JavaEnumMapping extends OneColumnMapping
{
  /**
   * These are the constants searched when reading a value back.
   */
  private final Enum<?>[] _values;

  public JavaEnumMapping(String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, Enum<?>[] values)
  {
    this(strName, strColumnName, eInsertUse, eUpdateUse, false, values);
  }

  public JavaEnumMapping(String strName, String strColumnName, Use eInsertUse, Use eUpdateUse,
                         boolean bPrimaryKey, Enum<?>[] values)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
    _values = values;
  }

  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException
  {
    return convertToObject(rst.getString(getFullColumnName(strTableAlias)));
  }

  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    return convertToObject(stmt.getString(nStartPos));
  }

  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
  {
    DbUtil.setString(stmt, nStartPos, EnumValueMappingHelper.getMapping((Enum<?>) obj));
    return 1;
  }

  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    stmt.registerOutParameter(nStartPos, Types.VARCHAR);
  }

  @Override
  protected Object convertToObject(String value)
  {
    if (value == null)
    {
      return null;
    }
    // Linear search by each constant's database value, exact and case-sensitive. An unknown value
    // gives null, the same as a NULL column.
    for (Enum<?> e : _values)
    {
      if (value.equals(EnumValueMappingHelper.getMapping(e)))
      {
        return e;
      }
    }
    return null;
  }

  @Override
  protected String convertToString(Object value)
  {
    // Uses the same database value that marshall binds, so text and SQL forms agree.
    return EnumValueMappingHelper.getMapping((Enum<?>) value);
  }
}
