package blackboard.persist.impl.mapping;

import blackboard.data.BbAttribute;
import blackboard.db.DbType;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A value computed by a database function in the select list. The function's parameters are
 * literal SQL (usually column names) or bound values, in the order they were added; the result
 * is read under the mapping's name and converted to the result type.
 */
public class FunctionMapping extends AbstractMapping
{
  /**
   * Parameters are written into the call, and bound, in the order they were added.
   */
  private final String _strFunctionName;
  private final List<Parameter> _parameters = new ArrayList<Parameter>();
  private BbAttribute.Type _resultType = BbAttribute.Type.STRING;

  public FunctionMapping(String strName, String strFunctionName, Use eInsertUse, Use eUpdateUse)
  {
    super(strName, eInsertUse, eUpdateUse, false);
    _strFunctionName = strFunctionName;
  }

  @Override
  public Prefix getPrefix()
  {
    return Prefix.FUNCTION;
  }

  public void addLiteralParameter(String sql)
  {
    _parameters.add(new Parameter(sql, null));
  }

  public void addBoundParameter(String name, BbAttribute.Type type)
  {
    _parameters.add(new Parameter(name, type));
  }

  public void setResultType(BbAttribute.Type type)
  {
    _resultType = type;
  }

  public BbAttribute.Type getResultType()
  {
    return _resultType;
  }

  public String[] getColumns()
  {
    return new String[] { getName() };
  }

  /** @return the call of the function, with '?' for each bound parameter. */
  public String getSqlText(DbType dbType)
  {
    StringBuilder sql = new StringBuilder();
    // The schema prefix is added only for databases that require it for user functions.
    if (dbType.getFunctions().requiresSchemaNameForUserFunctions())
    {
      sql.append(dbType.getFunctions().getSchemaNameForUserFunctions()).append('.');
    }
    sql.append(_strFunctionName).append('(');
    for (int i = 0; i < _parameters.size(); i++)
    {
      if (i > 0)
      {
        sql.append(", ");
      }
      Parameter p = _parameters.get(i);
      // A literal parameter has no type and is written as is; a bound one becomes '?'. For
      // function f with literal "pk1" then bound "x", the text is "f(pk1, ?)".
      sql.append(p._type == null ? p._text : "?");
    }
    return sql.append(')').toString();
  }

  /**
   * Binds the value of the named bound parameter.
   *
   * @return the number of positions used.
   */
  public int bind(String paramName, Container container, PreparedStatement stmt, int nStartPos, Object value)
      throws SQLException
  {
    // Only the first bound parameter with the name is bound. Literal parameters never match. A
    // name that matches nothing uses no position, so 0 is returned.
    for (Parameter p : _parameters)
    {
      if (p._type != null && p._text.equals(paramName))
      {
        if (p._type == BbAttribute.Type.ID)
        {
          Bb5Util.setId(stmt, nStartPos, (Id) value);
        }
        else if (p._type == BbAttribute.Type.CALENDAR && value instanceof Calendar)
        {
          // A Calendar goes in as a Timestamp built from its millis. Any other value of a CALENDAR
          // parameter goes through setObject.
          stmt.setTimestamp(nStartPos, new java.sql.Timestamp(((Calendar) value).getTimeInMillis()));
        }
        else
        {
          stmt.setObject(nStartPos, value);
        }
        return 1;
      }
    }
    return 0;
  }

  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException
  {
    String column = buildColumnName(strTableAlias, getName());
    // "Y", "true" (any case) and "1" read as true, any other text as false, and SQL NULL as null.
    if (_resultType == BbAttribute.Type.BOOLEAN)
    {
      String value = rst.getString(column);
      return value == null ? null : Boolean.valueOf("Y".equalsIgnoreCase(value) || "1".equals(value)
                                                    || "true".equalsIgnoreCase(value));
    }
    if (_resultType == BbAttribute.Type.INTEGER)
    {
      // getInt returns 0 for NULL, so wasNull tells a NULL result from a real 0.
      int value = rst.getInt(column);
      return rst.wasNull() ? null : Integer.valueOf(value);
    }
    if (_resultType == BbAttribute.Type.LONG)
    {
      long value = rst.getLong(column);
      return rst.wasNull() ? null : Long.valueOf(value);
    }
    if (_resultType == BbAttribute.Type.STRING)
    {
      return rst.getString(column);
    }
    // Other result types are returned as the driver supplies them.
    return rst.getObject(column);
  }

  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    throw new RuntimeException("Unmarshalling from a CallableStatement is not implemented yet");
  }

  public Object unmarshall(Element xElementParent) throws PersistenceException
  {
    // computed values are not stored in XML
    return null;
  }

  /** Binds the value a where clause compares the function's result with (a computed value is never written). */
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
  {
    // A Boolean is bound as the string DbUtil.booleanToYN gives, to match a function that returns
    // that form.
    if (_resultType == BbAttribute.Type.BOOLEAN && obj instanceof Boolean)
    {
      DbUtil.setString(stmt, nStartPos, DbUtil.booleanToYN((Boolean) obj));
    }
    else
    {
      stmt.setObject(nStartPos, obj);
    }
    return 1;
  }

  public Element marshall(Document xDocument, Object obj) throws PersistenceException
  {
    // The element is empty, since no computed value is written to XML.
    return xDocument.createElement(getName());
  }

  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet");
  }

  private static final class Parameter
  {
    private final String _text;
    private final BbAttribute.Type _type;

    Parameter(String text, BbAttribute.Type type)
    {
      _text = text;
      _type = type;
    }
  }
}
