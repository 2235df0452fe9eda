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
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * AdminSelectQuery is a Select query that joins the given table with
 * data_source and features Admin specific SELECT behavior.
 * 
 */
public class AdminSelectQuery extends SimpleSelectQuery
{
  /**
   * Table name used both in the FROM list and as a prefix on every WHERE column; it is
   * concatenated into the SQL text, not bound as a parameter.
   */
  protected String _tableName;
  
  public AdminSelectQuery(DbObjectMap map, String tableName)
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
   * Builds the final SQL and assigns parameter values.
   * 
   * @param con connection used to prepare the statement
   * @return the prepared statement
   * @throws SQLException
   * @throws PersistenceException
   */
  protected Statement prepareStatement(Connection con) 
      throws SQLException, PersistenceException
  {
    StringBuilder sql = new StringBuilder();
    Where         where = null;
    OrderBy       orderBy = null;
    Mapping       mapping = null;
    
    // The select clause already lists two tables, so the join to data_source is added as a WHERE
    // condition further down rather than with JOIN syntax.
    sql.append(getSelectClause(_tableName));
    
    // build the WHERE clause
    if (_whereList.size() > 0)
    {
      sql.append(" WHERE ");
      // Counts only where entries that have a mapping, so " AND " goes between emitted conditions
      // only. Entries with no mapping add no SQL and bind no value.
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
            String colName = aColumns[j];
            // Retrieve any class-specific changes
            List<String> customSql = getCustomParameter(colName);
            // getCustomParameter must return at least two entries: index 0 is a replacement column
            // expression, index 1 is text appended after the condition.
            String customParam = customSql.get(0);
            String closeParam = customSql.get(1);
            String strName = "";
            
            if (StringUtil.notEmpty(customParam))
            {
              strName = customParam;
            }
            else 
            {
              // Qualified with the table name because data_source is also in the FROM list and
              // could share column names.
              strName = _tableName + "." + colName;
            }

            if (j > 0)
            {
              sql.append(" AND ");
            }
            
            // populate to/from for dates, pk combos can have multiple cols
            if (strName.indexOf("date") > -1 && where._type != 3 && where._type != 4 && where._type != 5)
            {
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
            sql.append(closeParam);
          }
        }
      }
      if (actualCount == 0)
      {
        sql.append(" 1 = 1 ");
      }
    }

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
    
    // Placeholders must be bound in the same order they were appended above. nStartPos starts at 1
    // because JDBC parameter indexes are 1-based.
    PreparedStatement stmt = con.prepareStatement(sql.toString());

    if (_whereList.size() > 0)
    {
      int nStartPos = 1;

      for (int i = 0; i < _whereList.size(); i++)
      {
        where = _whereList.get(i);
        mapping = _map.getMapping(where._strName);

        if (mapping != null)
        {
          // Only types 1, 2, 5 and 6 bind values here. Types 3 and 4 emit no placeholder in the
          // default branches, so they must not advance nStartPos.
          if (where._type == 1 || where._type == 2)
          {
            if (mapping instanceof IDbLobMapping)
            {
              // A LOB mapping is bound as a string so it can be compared. The cast assumes every
              // IDbLobMapping used here is a ClobMapping.
              nStartPos += ((ClobMapping)mapping).marshallAsString(getContainer(), stmt, 
                  nStartPos, where._obj);
            }
            else
            {
              // marshall returns the number of parameters it set, so a key spread over several
              // columns moves the index by one per column.
              nStartPos += mapping.marshall(getContainer(), stmt, nStartPos, where._obj);
            }
          }
          
          if (where._type == 5 || where._type == 6)
          {
            // Types 5 and 6 bind a single Calendar value, so where._obj must be a Calendar. A
            // multi-column mapping still consumes only one index here.
            DbUtil.setCalendar(stmt, nStartPos, (Calendar)where._obj);
            nStartPos++;
          }
        }
      }
      
    }

    return stmt;
  }

  /**
   * Basic select statement.  Subclasses can implement custom formulation if required.
   * 
   * @param tableName table to select from
   * @return <code>String</code> for customization.
   */
  protected String getSelectClause(String tableName)
  {
    // data_source.batch_uid is aliased to data_src_batch_uid so the unmarshaller can read it like
    // a column of the main table.
    String sql =  new StringBuilder().append("SELECT ").append(tableName+".*, data_source.batch_uid as data_src_batch_uid ")
        .append(" FROM ").append(tableName+", data_source ").toString();  
    return sql;
  }
  
  /**
   * Allows subclasses to return a field name variant.
   * 
   * Returns a list of two entries: the replacement column expression (empty
   * unless the column is data_src_batch_uid) and the text appended after the
   * condition (empty by default).
   * 
   * @param colName 
   * @return <code>List</code> holding the column expression and closing text.  
   */  
  protected List<String> getCustomParameter(String colName)
  {
    List<String> customSql = new ArrayList<String>();
    String customParam = "";
    // data_src_batch_uid exists only as the alias in the select clause, so a filter on it must use
    // the real data_source column.
    if (colName.equals("data_src_batch_uid"))
    {
      customParam = "data_source.batch_uid";
    }
    String closeParam = "";
    customSql.add(customParam);
    customSql.add(closeParam);
    return customSql;
  }
  
}
