/*
 * Builds a SQL DELETE against the table of a DbObjectMap and binds its values. Each condition
 * added through addWhere or addLikeWhere names a mapping and a value. prepareStatement walks the
 * condition list twice in the same order: first to write placeholders joined by AND, then to
 * marshall each value starting at bind index 1. With no conditions the statement has no WHERE
 * clause, so it deletes every row of the table.
 */
package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * SimpleDeleteQuery
 *
 * Deletes the entries from the table which match all of the added where conditions.
 *
 */
public class SimpleDeleteQuery extends ModificationQuery
{
  DbObjectMap _map = null;
  List<Where> _whereList = new ArrayList<Where>();


  private static final int WHERE_EQUALS = 1;
  private static final int WHERE_LIKE = 2;

  private static class Where
  {
    protected String _strName = null;
    protected Object _obj = null;
    protected int _type = SimpleDeleteQuery.WHERE_EQUALS;

    protected Where(String strName, Object obj, int type)
    {
      _strName = strName;
      _obj = obj;
      _type = type;
    }
  }


  public SimpleDeleteQuery(DbObjectMap map)
  {
    _map = map;
  }

  public void addWhere(String strName, Object obj)
  {
    _whereList.add(new Where(strName, obj, WHERE_EQUALS));
  }

  public void addLikeWhere(String strName, Object obj)
  {
    _whereList.add(new Where(strName, obj, WHERE_LIKE));
  }


  protected Statement prepareStatement(Connection con)
      throws SQLException, PersistenceException
  {
    StringBuilder sql = new StringBuilder();
    Where where = null;
    Mapping mapping = null;

    sql.append("DELETE FROM " + _map.getTableName());

    if (_whereList.size() > 0)
    {
      sql.append(" WHERE ");
      for (int i=0; i<_whereList.size(); i++)
      {
        if (i > 0)
          sql.append(" AND ");

        where = _whereList.get(i);
        mapping = _map.getMapping(where._strName);

        String[] aColumns = mapping.getColumns();
        // A mapping spanning several columns yields one ANDed placeholder per column, e.g. columns
        // a and b give "a = ? AND b = ?".
        for (int j=0; j<aColumns.length; j++)
        {
          if (j > 0)
            sql.append(" AND ");

          if (where._type == WHERE_LIKE)
            sql.append(aColumns[j] + " LIKE ?");
          else
            sql.append(aColumns[j] + " = ?");
        }
      }
    }

    PreparedStatement stmt = con.prepareStatement(sql.toString());

    if (_whereList.size() > 0)
    {
      int nStartPos = 1;
      for (int i=0; i<_whereList.size(); i++)
      {
        where = _whereList.get(i);
        mapping = _map.getMapping(where._strName);
        
        // marshall returns how many columns it bound, so a two-column condition bound at index 1
        // moves the next one to 3, keeping indexes aligned with the placeholders written above.
        nStartPos += mapping.marshall(getContainer(), stmt, nStartPos, where._obj);
      }
    }

    return stmt;
  }
}
