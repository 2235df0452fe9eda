package blackboard.persist.impl.mapping;

import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Mapping for a long database column.
 */
public class LongMapping extends OneColumnMapping
{

  /**
   * Constructor
   *
   * @param strName The name of the java field.
   * @param strColumnName THe name of the column mapped to this field.
   * @param eInsertUse The insert use flag.
   * @param eUpdateUse The update use flag.
   * @param bPrimaryKey The primary key flag, is this column part of the primary key.
   */
  public LongMapping(String strName, String strColumnName, Mapping.Use eInsertUse, Mapping.Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
  }

  /**
   * @{@inheritDoc}
   */
  @Override
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException
  {
    // getLong returns 0 for SQL NULL, so wasNull is what keeps NULL apart from zero.
    final long number = rst.getLong(getFullColumnName(strTableAlias));
    if (!rst.wasNull())
    {
      // Autoboxed to Long.
      return number;
    }
    return null;
  }

  /**
   * @{@inheritDoc}
   */
  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    // Not supported; calls from a CallableStatement path fail at run time.
    throw new RuntimeException("Unmarshalling from a CallableStatement is not implemented yet");
  }

  /**
   * @{@inheritDoc}
   */
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
  {
    // Requires a Long; an Integer throws ClassCastException.
    DbUtil.setLong(stmt, nStartPos, (Long)obj);
    // One column bound.
    return 1;
  }

  /**
   * @{@inheritDoc}
   */
  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet");
  }

  /**
   * @{@inheritDoc}
   */
  @Override
  protected Object convertToObject(String value)
  {
    return XmlUtil.parseLong(value);
  }

  /**
   * @{@inheritDoc}
   */
  @Override
  protected String convertToString(Object value)
  {
    // Fails on null or on a non-Long value.
    return ((Long)value).toString();
  }
}
