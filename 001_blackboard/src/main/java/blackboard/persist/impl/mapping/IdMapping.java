package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.impl.Bb5Util;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Maps an {@link Id} of a given data type to its pk1 column.
 */
public class IdMapping extends OneColumnMapping
{
  private final DataType _dataType;
  /** Column holding the second key part (pk2), or null if the id is stored in one column. */
  private final String _strPk2ColumnName;

  public IdMapping(String strName, DataType dataType, String strColumnName, Use eInsertUse, Use eUpdateUse,
                   boolean bPrimaryKey)
  {
    this(strName, dataType, strColumnName, null, eInsertUse, eUpdateUse, bPrimaryKey);
  }

  public IdMapping(String strName, DataType dataType, String strColumnName, String strPk2ColumnName,
                   Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
    _dataType = dataType;
    _strPk2ColumnName = strPk2ColumnName;
  }

  @Override
  public String[] getColumns()
  {
    // pk1 comes before pk2, the same order marshall binds them in.
    return _strPk2ColumnName == null ? super.getColumns() : new String[] { getColumnName(), _strPk2ColumnName };
  }

  public DataType getDataType()
  {
    return _dataType;
  }

  public Object unmarshall(Container container, ResultSet rst, String strTableAlias)
      throws SQLException, PersistenceException
  {
    if (_strPk2ColumnName == null)
    {
      return Bb5Util.unmarshallId(rst, getFullColumnName(strTableAlias), _dataType, container);
    }
    // A NULL pk1 means no id, and pk2 is then not read.
    int pk1 = rst.getInt(getFullColumnName(strTableAlias));
    if (rst.wasNull())
    {
      return null;
    }
    int pk2 = rst.getInt(buildColumnName(strTableAlias, _strPk2ColumnName));
    // A NULL pk2 falls back to PkId.DEFAULT_PK2.
    return new PkId(container, _dataType, pk1, rst.wasNull() ? PkId.DEFAULT_PK2 : pk2);
  }

  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    return Bb5Util.unmarshallId(stmt, nStartPos, _dataType, container);
  }

  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj)
      throws SQLException, PersistenceException
  {
    // pk1 is bound at nStartPos. With a pk2 column, pk2 goes at nStartPos + 1, and the return
    // value tells the caller how many positions were used.
    Bb5Util.setId(stmt, nStartPos, (Id) obj);
    if (_strPk2ColumnName == null)
    {
      return 1;
    }
    // pk2 is bound only for a set PkId. Any other id leaves pk2 as SQL NULL.
    if (obj instanceof PkId && ((Id) obj).isSet())
    {
      stmt.setInt(nStartPos + 1, ((PkId) obj).getPk2());
    }
    else
    {
      stmt.setNull(nStartPos + 1, Types.INTEGER);
    }
    return 2;
  }

  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    stmt.registerOutParameter(nStartPos, Types.BIGINT);
  }

  @Override
  protected Object convertToObject(String value)
  {
    try
    {
      // No container is passed when parsing text. The checked PersistenceException is rethrown
      // unchecked because this method cannot declare it.
      return XmlUtil.parseId(null, _dataType, value);
    }
    catch (PersistenceException e)
    {
      throw new IllegalArgumentException("Invalid id: " + value, e);
    }
  }

  @Override
  protected String convertToString(Object value)
  {
    return ((Id) value).toExternalString();
  }
}
