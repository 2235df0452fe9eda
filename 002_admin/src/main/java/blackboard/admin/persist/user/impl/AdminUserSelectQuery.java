/*
 * Builds the SQL that selects rows from a user table joined to data_source, so each row also
 * carries the data source's batch uid as data_src_batch_uid. prepareStatement walks the where list
 * twice: first to write conditions with placeholders, then to bind values in the same order. Both
 * passes must skip and treat each where type the same way, or the values land on the wrong
 * placeholders. Each mapped column picks its operator from the where type, an auth_id column
 * becomes a subquery on authentications, and order-by entries become an ORDER BY list.
 */
package blackboard.admin.persist.user.impl;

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
 * Selects from the Users table
 * 
 * 
 */
public class AdminUserSelectQuery extends AdminSelectQuery
{
  /**
   * strTableName prefixes every where column and appears in the join condition with data_source.
   */
  public AdminUserSelectQuery(DbObjectMap map, String strTableName)
  {
    super(map, strTableName);
  }


  protected Statement prepareStatement(Connection con)
     throws SQLException, PersistenceException
  {
    StringBuilder sql = new StringBuilder();
    SimpleSelectQuery.Where where = null;
    SimpleSelectQuery.OrderBy orderBy = null;
    Mapping mapping = null;
    // Comma join; the matching condition is appended after the where conditions are written.
    sql.append
    ( "SELECT " + _tableName + ".*, data_source.batch_uid as data_src_batch_uid " +
      " FROM "  + _tableName + ", data_source ");
    if (_whereList.size() > 0) {
      sql.append(" WHERE ");
      int actualCount = 0;
      for(int i=0; i<_whereList.size(); i++) {
        where = _whereList.get(i);
        // Where entries with no mapping are skipped here and again in the binding pass, so they
        // add neither SQL nor a parameter.
        mapping = _map.getMapping(where._strName);
        if(mapping != null) {
          // actualCount counts only mapped entries, so AND is placed only between real conditions.
          if(actualCount > 0) sql.append(" AND ");
          actualCount++;
          String[] aColumns = mapping.getColumns();
          boolean bAuthorization = false;
          for(int j=0; j<aColumns.length; j++) {
            String queryPrefix = aColumns[j];
            
            if (queryPrefix.equals("data_src_batch_uid")) {
              queryPrefix = "data_source.batch_uid";
            } else if (queryPrefix.equals("auth_id")) {
              bAuthorization = true;
              // Opens an IN subquery whose closing parenthesis is appended after the operator.
              queryPrefix = " users.pk1 in ( select users_pk1 from authentications where auth_id ";
            } else {
              queryPrefix = _tableName + "." + queryPrefix;
            }
            
            if(j > 0) sql.append(" AND ");
            // Any column whose name contains "date" is compared with >= unless the where type is 3
            // (IS NULL), 4 (IS NOT NULL) or 5 (on or before).
            if (queryPrefix.indexOf("date") > -1 && where._type != 3 && where._type != 4 && where._type != 5) {
                // For example, a mapped column birth_date with type 1 gives "users.birth_date >=
                // ? " for table users, not an equality test.
                sql.append(queryPrefix + " >=  ? ");
            } else if (where._type == 2) {
              // The value is bound unchanged in the binding pass, so any wildcards must already be
              // in it.
              sql.append(queryPrefix + " LIKE ?");
            } else if (where._type == 4) {
              // Types 3 and 4 write no placeholder, and the binding pass binds nothing for them.
              sql.append(queryPrefix + " IS NOT NULL");
            } else if (where._type == 3) {
              sql.append(queryPrefix + " IS NULL");
            } else if (where._type == 5) {
              sql.append(queryPrefix + " <=  ? ");
            } else if (where._type == 6) {
              sql.append(queryPrefix + " >=  ? ");
            } else {
              sql.append(queryPrefix + " = ?");
            }
            if(bAuthorization) sql.append(" ) ");
          }
        }
      }
      // If every where entry was unmapped, "1 = 1" keeps the WHERE clause valid ahead of the AND
      // added next.
      if(actualCount == 0) sql.append(" 1 = 1 ");
    }
    // The join condition either follows existing conditions or starts the WHERE clause; without it
    // every user row would pair with every data_source row.
    if(_whereList.size() > 0) {
      sql.append (" AND data_source.pk1 = " + _tableName + ".data_src_pk1 ");
    }else{
      sql.append (" WHERE data_source.pk1 = " + _tableName + ".data_src_pk1 ");
    }
    if(_orderByList.size() > 0) {
      sql.append(" ORDER BY ");
      for(int i=0; i<_orderByList.size(); i++) {
        if(i > 0)
          sql.append(", ");
        orderBy = _orderByList.get(i);
        mapping = _map.getMapping(orderBy._strName);
        // Every order-by name must have a mapping, since the result is used without a null check;
        // the columns are written without the table prefix.
        String[] aColumns = mapping.getColumns();
        for(int j=0; j<aColumns.length; j++) {
          if(j > 0)
            sql.append(", ");
          sql.append
            (aColumns[j] + " " + (orderBy._bAscending ? "ASC" : "DESC"));
        }
      }
    }
    PreparedStatement stmt = con.prepareStatement(sql.toString());
    if(_whereList.size() > 0) {
      // JDBC placeholders start at 1, and each marshall call returns how many it filled, which
      // moves the position forward.
      int nStartPos = 1;
      for(int i=0; i<_whereList.size(); i++) {
        where = _whereList.get(i);
        mapping = _map.getMapping(where._strName);
        if (mapping != null) {
          if (where._type == 1 || where._type == 2) {
            // LOB mappings are cast to ClobMapping and bound as strings, so any IDbLobMapping
            // reaching here must be a ClobMapping.
            if ( mapping instanceof IDbLobMapping){
              nStartPos += ((ClobMapping)mapping).marshallAsString(getContainer(), stmt, nStartPos, where._obj);
            } else {
              nStartPos += mapping.marshall(getContainer(), stmt, nStartPos, where._obj);
            }
          }
          if (where._type == 5 || where._type == 6) {
              // Types 5 and 6 bind exactly one Calendar, so _obj must be a Calendar for them.
              DbUtil.setCalendar(stmt, nStartPos, (Calendar)where._obj);
              nStartPos++;
          }
        }
      }
    }
    return(stmt);
  }


}
