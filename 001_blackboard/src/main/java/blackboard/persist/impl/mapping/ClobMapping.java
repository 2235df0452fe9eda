package blackboard.persist.impl.mapping;

import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Maps a String to a character large object column.
 */
public class ClobMapping extends OneColumnMapping implements IDbLobMapping, IDbStringMapping
{
  private final boolean _bIsMultiByte;

  public ClobMapping(String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey)
  {
    this(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey, false);
  }

  public ClobMapping(String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey,
                     boolean bIsMultiByte)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
    _bIsMultiByte = bIsMultiByte;
  }

  public boolean isNString()
  {
    return _bIsMultiByte;
  }

  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException
  {
    // Requires a DatabaseContainer; the CLOB is read through DbUtil with the container's database.
    return DbUtil.getClob(((DatabaseContainer) container).getBbDatabase(), rst, getFullColumnName(strTableAlias),
                          null);
  }

  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    // Read as a plain string even though the parameter is registered as CLOB.
    return stmt.getString(nStartPos);
  }

  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
  {
    // Cast for every value, so a container that is not a DatabaseContainer fails even for null.
    DatabaseContainer dbContainer = (DatabaseContainer) container;
    if (_bIsMultiByte)
    {
      DbUtil.setNClob(dbContainer.getBbDatabase(), stmt, nStartPos, (String) obj);
    }
    else
    {
      // A non-multibyte CLOB is bound through the database type's own statements helper.
      dbContainer.getBbDatabase().getType().getStatements().setClob(stmt, nStartPos, (String) obj);
    }
    return 1;
  }

  /**
   * Binds the value as a plain string rather than a large object, as a comparison in a WHERE clause
   * needs. @return the number of parameters bound (1)
   */
  public int marshallAsString(Container container, PreparedStatement stmt, int nStartPos, Object obj)
      throws SQLException
  {
    if (_bIsMultiByte)
    {
      // Follows the same multibyte choice as marshall, so the comparison uses the column's
      // character type.
      stmt.setNString(nStartPos, (String) obj);
    }
    else
    {
      stmt.setString(nStartPos, (String) obj);
    }
    return 1;
  }

  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    stmt.registerOutParameter(nStartPos, Types.CLOB);
  }

  @Override
  protected Object convertToObject(String value)
  {
    // The XML text is taken unchanged as the column value.
    return value;
  }

  @Override
  protected String convertToString(Object value)
  {
    return (String) value;
  }
}
