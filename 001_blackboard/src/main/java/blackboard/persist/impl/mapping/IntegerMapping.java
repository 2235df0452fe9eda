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
 * Mapping for an integer database column
 */
public class IntegerMapping extends OneColumnMapping
{
  /**
   * Constructor
   *
   * @param strName Name of the java field
   * @param strColumnName Name of the column mapped to this field
   * @param eInsertUse Use on insert
   * @param eUpdateUse Use on update
   * @param bPrimaryKey Is this column part of the primary key
   */
  public IntegerMapping(String strName, String strColumnName, Mapping.Use eInsertUse, Mapping.Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
  }

  /**
   * @{@inheritDoc}
   */
  @Override
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException
  {
    // getInt returns 0 for SQL NULL, so the wasNull check is what keeps a NULL apart from a real
    // zero.
    final int number = rst.getInt(getFullColumnName(strTableAlias));
    if (!rst.wasNull())
    {
      // Autoboxed to Integer.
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
    // Requires an Integer; any other type throws ClassCastException.
    DbUtil.setInteger(stmt, nStartPos, (Integer)obj);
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
    return XmlUtil.parseInteger(value);
  }

  /**
   * @{@inheritDoc}
   */
  @Override
  protected String convertToString(Object value)
  {
    // Fails on null or on a non-Integer value.
    return ((Integer)value).toString();
  }
}
