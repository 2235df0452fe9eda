/*
 * Builds and binds a JDBC SELECT that reads every column of the given table plus
 * data_source.batch_uid, exposed as data_src_batch_uid, with rows joined on data_src_pk1.
 * prepareStatement writes the WHERE clause from _whereList, then the join condition, then ORDER BY
 * from _orderByList, prepares the statement, and walks _whereList a second time to bind values.
 * Both passes skip entries whose name has no mapping, so placeholders and bound positions stay in
 * step. createUnmarshaller supplies the Admin unmarshaller that turns result rows into objects.
 */
package blackboard.admin.persist.impl;

import blackboard.admin.persist.impl.mapping.AdminDbBbObjectMapUnmarshaller;
import blackboard.db.DbUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IDbLobMapping;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;

/**
 * Simple select query that joins the given table with data_source.
 */
public class AdminSimpleSelectQuery extends SimpleSelectQuery
{
  /**
   * Used to qualify WHERE columns, in the FROM list and in the join condition.
   */
  String _tableName;
  
  public AdminSimpleSelectQuery(DbObjectMap map, String tableName)
  {
    super(map);
    
    _tableName = tableName;
  }

  /**
   * Returns an AdminDbBbObjectMapUnmarshaller 
   *
   * @return an unmarshaller for this select query.
   */
  protected DbUnmarshaller createUnmarshaller()
  {
    return new AdminDbBbObjectMapUnmarshaller(_map);
  }
  
  /**
   * Builds the final SQL  and assigns parameter values.
   * 
   * @param con connection used to prepare the statement
   * @return the prepared statement
   * @throws SQLException
   * @throws PersistenceException
   */
  protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
  {
    StringBuilder sql = new StringBuilder();
    Where         where = null;
    OrderBy       orderBy = null;
    Mapping       mapping = null;
    
    sql.append(new StringBuilder().append("SELECT ").append(_tableName+".*, data_source.batch_uid as data_src_batch_uid ")
        .append(" FROM ").append(_tableName+", data_source ").toString());
    
    // build the WHERE clause
    if (_whereList.size() > 0)
    {
      sql.append(" WHERE ");
      // Counts only entries whose name has a mapping; entries without one add no SQL and bind no
      // value.
      int actualCount = 0;  // we may skip query elements based on some conditions
      for (int i = 0; i < _whereList.size(); i++)
      {
        where = _whereList.get(i);
        mapping = _map.getMapping(where._strName);
        
        if (mapping != null)
        {
          if (actualCount > 0)
          {
            sql.append(" AND ");
          }
          actualCount ++;

          String[] aColumns = mapping.getColumns();

          for (int j = 0; j < aColumns.length; j++)
          {
            String strName = aColumns[j];
            // data_src_batch_uid is the alias from the select list, not a column of the table, so
            // it is qualified with data_source; every other column is qualified with the table
            // name.
            if (strName.equals("data_src_batch_uid"))
            {
              strName = "data_source.batch_uid";
            }
            else 
            {
              strName = _tableName + "." + strName;
            }

            if (j > 0)
            {
              sql.append(" AND ");
            }

            // populate to/from for dates
            if (strName.indexOf("date") > -1 && where._type != 3 && where._type != 4 && where._type != 5)
            {
              // Any qualified name containing "date" gets a lower bound unless the type is 3, 4 or
              // 5; because the table name is part of strName, a table named with "date" makes
              // every column match here, even for type 2.
              sql.append(strName + " >=  ? ");
            }
            else if (where._type == 2)
            {
              sql.append(strName + " LIKE ?");
            }
            else if (where._type == 4)
            {
              sql.append(strName + " IS NOT NULL");
            }
            else if (where._type == 3)
            {
              sql.append(strName + " IS NULL");
            }
            else if (where._type == 5)
            {
              sql.append(strName + " <=  ? ");
            }
            else if (where._type == 6)
            {
              sql.append(strName + " >=  ? ");
            }
            else
            {
              sql.append(strName + " = ?");
            } 

          }
        }
      }
      // " WHERE " is already written, so when every entry was skipped "1 = 1" keeps the following
      // " AND" join valid.
      if (actualCount == 0)
      {
        sql.append(" 1 = 1 ");
      }
    }

    // The join is always added; only its keyword depends on whether WHERE was started above.
    if (_whereList.size() > 0)
    {
      sql.append(" AND data_source.pk1 = " + _tableName + ".data_src_pk1 ");
    }
    else
    {
      sql.append(" WHERE data_source.pk1 = " + _tableName + ".data_src_pk1 ");
    }

    // build the ORDER BY clause
    if (_orderByList.size() > 0)
    {
      sql.append(" ORDER BY ");

      for (int i = 0; i < _orderByList.size(); i++)
      {
        if (i > 0)
        {
          sql.append(", ");
        }

        orderBy = _orderByList.get(i);
        mapping = _map.getMapping(orderBy._strName);

        // Unlike the WHERE pass, a missing mapping is not skipped here, and ORDER BY columns are
        // left unqualified.
        String[] aColumns = mapping.getColumns();

        for (int j = 0; j < aColumns.length; j++)
        {
          if (j > 0)
          {
            sql.append(", ");
          }

          sql.append(aColumns[j] + " " + 
              (orderBy._bAscending ? "ASC" : "DESC"));
        }
      }
    }
    
    PreparedStatement stmt = con.prepareStatement(sql.toString());

    if (_whereList.size() > 0)
    {
      // JDBC parameters start at 1; marshall returns how many it set, so a two-column mapping
      // moves the position by 2.
      int nStartPos = 1;

      for (int i = 0; i < _whereList.size(); i++)
      {
        where = _whereList.get(i);
        mapping = _map.getMapping(where._strName);

        if (mapping != null)
        {
          // Types 3 and 4 wrote IS NULL or IS NOT NULL with no placeholder, so nothing is bound
          // for them.
          if (where._type == 1 || where._type == 2)
          {
            if (mapping instanceof IDbLobMapping)
            {
              nStartPos += ((ClobMapping)mapping).marshallAsString(getContainer(), stmt, 
                  nStartPos, where._obj);
            }
            else
            {
              nStartPos += mapping.marshall(getContainer(), stmt, nStartPos, where._obj);
            }
          }
          
          if (where._type == 5 || where._type == 6)
          {
            // Types 5 and 6 bind their value as a Calendar, taking exactly one parameter.
            DbUtil.setCalendar(stmt, nStartPos, (Calendar)where._obj);
            nStartPos++;
          }
        }
      }
      
    }

    return stmt;
  }

}
