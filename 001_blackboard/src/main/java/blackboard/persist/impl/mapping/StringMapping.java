/*
 * Maps a string to one column. A flag fixed at construction chooses whether it is bound as a
 * national-character parameter or as a plain string, and the XML text is the value itself.
 */
package blackboard.persist.impl.mapping;

import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StringMapping extends OneColumnMapping implements IDbStringMapping
{
  /**
   * Set only by the six-argument constructor; the five-argument one leaves it false, so values are
   * bound with setString.
   */
  private boolean _bForceMultiByte = false;

  public StringMapping(String strName, String strColumnName, Use eInsertUse,
                       Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
  }

  public StringMapping(String strName, String strColumnName, Use eInsertUse,
                       Use eUpdateUse, boolean bPrimaryKey, boolean bIsMultiByte)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
    _bForceMultiByte = bIsMultiByte;
  }

  public Object unmarshall(Container container, ResultSet rst,
                           String strTableAlias)
      throws SQLException, PersistenceException
  {
    // The wasNull check after the read means an SQL NULL column yields null, whatever getString
    // returned.
    String str = DbUtil.getString(rst, getFullColumnName(strTableAlias), null);
    if (!rst.wasNull())
      return str;

    else
      return null;
  }

  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
    throws SQLException, PersistenceException
  {
    // Stored-procedure use is unsupported: this method and registerOutParameter throw
    // RuntimeException.
    throw new RuntimeException("Unmarshalling from a CallableStatement is not implemented yet");
  }

  public int marshall(Container container, PreparedStatement stmt, int nStartPos,
                      Object obj)
    throws SQLException
  {
    // In multi-byte mode the database is taken from the container, which must then be a
    // DatabaseContainer. In both modes obj must be a String or null, or the cast throws
    // ClassCastException.
    if (_bForceMultiByte)
      DbUtil.setNString(((DatabaseContainer)container).getBbDatabase(), stmt, nStartPos, (String)obj);
    else
      DbUtil.setString(stmt, nStartPos, (String)obj);

    // The count is 1 because exactly one parameter, at nStartPos, was set.
    return 1;
  }

  public void registerOutParameter(CallableStatement stmt, int nStartPos)
    throws SQLException, PersistenceException
  {
    throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet");
  }

  /* (non-Javadoc)
   * @see blackboard.persist.impl.mapping.IDbStringMapping#isNString()
   */
  public boolean isNString()
  {
    // Reports the same flag that makes marshall use setNString.
    return _bForceMultiByte;
  }

  /* (non-Javadoc)
   * @see blackboard.persist.impl.mapping.OneColumnMapping#convertToObject(java.lang.String)
   */
  protected Object convertToObject(String value)
  {
    // Both conversions are identities, because the XML text is the string value itself.
    return value;
  }

  /* (non-Javadoc)
   * @see blackboard.persist.impl.mapping.OneColumnMapping#convertToString(java.lang.Object)
   */
  protected String convertToString(Object value)
  {
    return (String)value;
  }
}
