package blackboard.persist.impl.mapping;

import blackboard.base.BbEnum;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps a {@link BbEnum} to a column through explicit bindings of each constant to its database
 * value; a value without a binding reads as the default. A numeric mapping stores the values in
 * an integer column.
 */
public class BbEnumMapping extends OneColumnMapping
{
  /**
   * When true, database values go to an integer column, so each bound value must parse as an int.
   */
  private final boolean _bNumeric;
  /**
   * Kept in step with _fromDb by bind(); nothing removes an entry.
   */
  private final Map<BbEnum, String> _toDb = new HashMap<BbEnum, String>();
  private final Map<String, BbEnum> _fromDb = new HashMap<String, BbEnum>();
  private BbEnum _default = null;

  public BbEnumMapping(String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey)
  {
    this(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey, false);
  }

  public BbEnumMapping(String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey,
                       boolean bNumeric)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
    _bNumeric = bNumeric;
  }

  /** Stores the constant as the database value. */
  public void bind(BbEnum value, String dbValue)
  {
    // Rebinding a constant leaves its old database value still reading as that constant, and
    // binding one database value to two constants makes it read as the later one.
    _toDb.put(value, dbValue);
    _fromDb.put(dbValue, value);
  }

  public void setDefault(BbEnum value)
  {
    _default = value;
  }

  public BbEnum getDefault()
  {
    return _default;
  }

  /** @return the constant bound to the database value, or the default. */
  public BbEnum stringToEnum(String dbValue)
  {
    return (BbEnum) convertToObject(dbValue);
  }

  /** @return the database value bound to the constant. */
  public String enumToString(BbEnum value)
  {
    return _toDb.get(value);
  }

  public String getDbValue(BbEnum value)
  {
    return _toDb.get(value);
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
    // A null or unbound constant falls back to the default's database value; with no default, or
    // an unbound one, NULL is stored.
    String dbValue = obj == null ? null : _toDb.get(obj);
    if (dbValue == null && _default != null)
    {
      dbValue = _toDb.get(_default);
    }
    if (_bNumeric)
    {
      // Integer.valueOf throws NumberFormatException if a bound value is not numeric; "3" is
      // stored as 3.
      DbUtil.setInteger(stmt, nStartPos, dbValue == null ? null : Integer.valueOf(dbValue));
    }
    else
    {
      DbUtil.setString(stmt, nStartPos, dbValue);
    }
    return 1;
  }

  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    stmt.registerOutParameter(nStartPos, _bNumeric ? Types.INTEGER : Types.VARCHAR);
  }

  @Override
  protected Object convertToObject(String value)
  {
    // Trimmed so a value with surrounding blanks, as a padded CHAR column returns it, still
    // matches its binding.
    BbEnum result = value == null ? null : _fromDb.get(value.trim());
    // A NULL or unbound database value reads as the default, which may itself be null.
    return result == null ? _default : result;
  }

  @Override
  protected String convertToString(Object value)
  {
    // An unbound or null value gives null.
    return _toDb.get(value);
  }
}
