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
 * Represents a float column
 */
public class FloatMapping extends OneColumnMapping
{

  /**
   * Constructor
   *
   * @param strName - Name of this mapping
   * @param strColumnName - Name of the column for this mapping
   * @param eInsertUse - Specifies whether this column is for input in an insert prepared statement
   * @param eUpdateUse - Specifies whether this column is for input in an update prepared statement
   * @param bPrimaryKey - Specifies whether this column makes up all or part of the primary key
   */
  public FloatMapping(String strName, String strColumnName, Mapping.Use eInsertUse, Mapping.Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
  }

  /**
   * @{@inheritDoc}
   */
  @Override
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException
  {
    // getFloat returns 0 for SQL NULL, so wasNull must be checked right after the read to tell the
    // two apart.
    final float fNumber = rst.getFloat(getFullColumnName(strTableAlias));
    if (!rst.wasNull())
    {
      return new Float(fNumber);
    }
    return null;
  }

  /**
   * @{@inheritDoc}
   */
  @Override
  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    // Not supported; any call from a CallableStatement path fails at run time.
    throw new RuntimeException("Unmarshalling from a CallableStatement is not implemented yet");
  }

  /**
   * @{@inheritDoc}
   */
  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
  {
    // A non-Float argument throws ClassCastException here.
    DbUtil.setFloat(stmt, nStartPos, (Float)obj);
    // A single column is always bound.
    return 1;
  }

  /**
   * @{@inheritDoc}
   */
  @Override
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
    // Parsing from XML text is delegated; the result type is whatever XmlUtil returns.
    return XmlUtil.parseFloat(value);
  }

  /**
   * @{@inheritDoc}
   */
  @Override
  protected String convertToString(Object value)
  {
    // Fails with NullPointerException on null and ClassCastException on a non-Float.
    return ((Float)value).toString();
  }

}
