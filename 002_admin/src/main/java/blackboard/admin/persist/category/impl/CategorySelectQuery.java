package blackboard.admin.persist.category.impl;

import blackboard.admin.persist.impl.AdminSelectQuery;
import blackboard.db.DbUtil;
import blackboard.persist.PersistenceException;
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
 * Class that overrides the super Query class to load a category.
 *
 */
public class CategorySelectQuery extends AdminSelectQuery{

  private final String _tableName;
  private final String _parentKey;
  
  /**
   * Constructor to setup data related to loading a category.
   * 
   * @param map - database mapping
   * @param tableName - table name
   * @param parentKey - parent key column name
   */
  public CategorySelectQuery(DbObjectMap map, String tableName, String parentKey)
  {
    super(map, tableName);
    _parentKey = parentKey;
    _tableName = tableName;
  }

  /**
   * Prepares the statement
   * 
   * @param con - database connection
   *  
   * @return a statement
   * 
   * @throws SQLException when database operation fails.
   * @throws PersistenceException when database operation fails.
   */
  @Override
  protected Statement prepareStatement(Connection con)
  throws SQLException, PersistenceException
  {
    // The FROM clause joins the table to itself as "parent" on the parent key, so the parent's
    // batch_uid comes back as parent_batch_uid. The left outer join keeps categories that have no
    // parent. data_source is joined through the WHERE clause further down.
    StringBuilder sql = new StringBuilder();
    SimpleSelectQuery.Where where = null;
    SimpleSelectQuery.OrderBy orderBy = null;
    Mapping mapping = null;
    
 // Modify the generated from statement so we can get the batch uid back.
    sql.append("SELECT " + _tableName + ".*, parent.batch_uid as parent_batch_uid, " + 
        " data_source.batch_uid as data_src_batch_uid " +
        " FROM data_source, " +  _tableName + " left outer join " + _tableName + " parent on " +
         _tableName + "." + _parentKey + " = parent.pk1");
    
    // construct the where clause
    if (_whereList.size() > 0)
    {
      sql.append(" WHERE ");
      int actualCount = 0;
      for (int i = 0; i < _whereList.size(); i++)
      {
        where = _whereList.get(i);
        
        mapping = _map.getMapping(where._strName);
        // Entries with no mapping are skipped here and again in the binding loop, so placeholders
        // and bound values stay aligned.
        if(mapping == null) continue;
        
        if(actualCount > 0)
        {
          sql.append(" AND ");
        }
        ++actualCount;

        // A mapping with several columns produces one condition per column, joined with AND.
        String[] aColumns = mapping.getColumns();
        for (int j = 0; j < aColumns.length; j++)
        {
          // The alias names from the SELECT list cannot be used in WHERE, so they are mapped back
          // to their qualified columns.
          String strName = aColumns[j];
          // need to map back to actual columns.
          if (strName.equals("data_src_batch_uid"))
            strName = "data_source.batch_uid";
          else if (strName.equals("parent_batch_uid"))
            strName = "parent.batch_uid";
          else
            strName = _tableName + "." + strName;
          if(j > 0)
            sql.append(" AND ");
          
          // where types: 1 equal, 2 like, 3 null, 4 not null, 5 less or equal date, 6 greater or equal date
          if (strName.indexOf("date") > -1 && where._type != 3 && where._type != 4 && where._type != 5)
          {
            // Any column whose name contains "date" gets ">= ?" for every where type except 3 (IS
            // NULL), 4 (IS NOT NULL) and 5 (less or equal date).
            sql.append(strName + " >=  ? ");
          }
          else if(where._type == 2)
            sql.append(strName + " LIKE ?");
          else if (where._type == 4)
            sql.append(strName + " IS NOT NULL");
          else if (where._type == 3)
            sql.append(strName + " IS NULL");
          else if (where._type == 5)
            sql.append(strName + " <=  ? ");
          else if(where._type == 6)
            sql.append(strName + " >=  ? ");
          else
            sql.append(strName + " = ?");
        }
      }
      if (actualCount == 0)
        sql.append(" 1 = 1 ");
       
    
    }
    // The data_source join condition is always added last. It continues the WHERE clause when
    // conditions exist and opens one otherwise.
    if (_whereList.size() > 0)
      sql.append(" AND data_source.pk1 = " + _tableName + ".data_src_pk1 ");
    else
      sql.append(" WHERE data_source.pk1 = " + _tableName + ".data_src_pk1 ");
    
    // construct the order by
    if (_orderByList.size() > 0)
    {
      sql.append(" ORDER BY ");
      for (int i = 0; i < _orderByList.size(); i++)
      {
        if (i > 0) sql.append(", "); // comma if multiple
        orderBy = _orderByList.get(i);
        mapping = _map.getMapping(orderBy._strName);
        // Order-by columns are written as raw mapped column names, each with the entry's
        // direction.
        String[] aColumns = mapping.getColumns();
        for (int j = 0; j < aColumns.length; j++)
        {
          if (j > 0) sql.append(", ");
          
          sql.append(aColumns[j] + " " + 
              (orderBy._bAscending? "ASC":"DESC"));
        }
      }

    }
    
    // supply the parameters
    PreparedStatement stmt = con.prepareStatement(sql.toString());
    
    if (_whereList.size() > 0)
    {
      // JDBC parameter indexes start at 1. marshall returns how many placeholders it filled, and
      // nStartPos advances by that count.
      int nStartPos = 1;
      for (int i = 0; i < _whereList.size(); i++)
      {
        where = _whereList.get(i);
        
        mapping = _map.getMapping(where._strName);
        if (mapping == null) continue;
        // Types 3 and 4 bind nothing because their SQL has no placeholder.
        if (where._type == 1
          || where._type == 2)
        {
          if (mapping instanceof IDbLobMapping)
          {
            // LOB mappings are bound as a string so that = and LIKE compare text.
            nStartPos += ((ClobMapping)mapping).marshallAsString(
              getContainer(), stmt, nStartPos, where._obj);
          }
          else
          {
            nStartPos += (mapping.marshall(
              getContainer(), stmt, nStartPos, where._obj));
          }
        }
        if (where._type == 5
          || where._type == 6)
        {
          // Types 5 and 6 always bind exactly one Calendar value.
          DbUtil.setCalendar(stmt, nStartPos, (Calendar)where._obj);
          ++nStartPos;
        }
      }

    }

    return stmt;
  }

}
