package blackboard.persist.impl.mapping;

import blackboard.data.BbFile;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Maps a {@link BbFile} to the column holding its path and, optionally, a column holding its size.
 */
public class BbFileMapping extends OneColumnMapping
{
  private final String _strSizeColumnName;
  private final boolean _bIsMultiByte;

  public BbFileMapping(String strName, String strColumnName, String strSizeColumnName, Use eInsertUse,
                       Use eUpdateUse, boolean bPrimaryKey)
  {
    this(strName, strColumnName, strSizeColumnName, eInsertUse, eUpdateUse, bPrimaryKey, false);
  }

  public BbFileMapping(String strName, String strColumnName, String strSizeColumnName, Use eInsertUse,
                       Use eUpdateUse, boolean bPrimaryKey, boolean bIsMultiByte)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
    _strSizeColumnName = strSizeColumnName;
    _bIsMultiByte = bIsMultiByte;
  }

  @Override
  public String[] getColumns()
  {
    // With a size column this mapping takes two columns and marshall binds two parameters.
    if (StringUtil.isEmpty(_strSizeColumnName))
    {
      return super.getColumns();
    }
    return new String[] { getColumnName(), _strSizeColumnName };
  }

  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException
  {
    String path = rst.getString(getFullColumnName(strTableAlias));
    if (StringUtil.isEmpty(path))
    {
      // A NULL or empty path reads as UNSET_FILE, never as null.
      return BbFile.UNSET_FILE;
    }
    if (StringUtil.notEmpty(_strSizeColumnName))
    {
      long size = rst.getLong(buildColumnName(strTableAlias, _strSizeColumnName));
      // getLong returns 0 for SQL NULL, so wasNull tells a missing size from a size of zero.
      if (!rst.wasNull())
      {
        return new BbFile(path, size);
      }
    }
    return new BbFile(path);
  }

  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    String path = stmt.getString(nStartPos);
    // Only the path is read here; a file read this way never carries a size.
    return StringUtil.isEmpty(path) ? BbFile.UNSET_FILE : new BbFile(path);
  }

  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
  {
    BbFile file = (BbFile) obj;
    // UNSET_FILE is stored as NULL, matching how an empty path reads back.
    String path = (file == null || file == BbFile.UNSET_FILE) ? null : file.getPath();
    if (_bIsMultiByte)
    {
      // The container must be a DatabaseContainer here, or the cast fails.
      DbUtil.setNString(((DatabaseContainer) container).getBbDatabase(), stmt, nStartPos, path);
    }
    else
    {
      DbUtil.setString(stmt, nStartPos, path);
    }
    if (StringUtil.isEmpty(_strSizeColumnName))
    {
      return 1;
    }
    // The size goes right after the path and is NULL whenever the path is.
    DbUtil.setLong(stmt, nStartPos + 1, path == null ? null : Long.valueOf(file.getSize()));
    // The count tells the caller how far to advance the parameter index.
    return 2;
  }

  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    stmt.registerOutParameter(nStartPos, Types.VARCHAR);
  }

  @Override
  protected Object convertToObject(String value)
  {
    return new BbFile(value);
  }

  @Override
  protected String convertToString(Object value)
  {
    return ((BbFile) value).getPath();
  }
}
