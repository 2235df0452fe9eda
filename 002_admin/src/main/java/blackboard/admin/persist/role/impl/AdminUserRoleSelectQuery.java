/*
 * Builds the prepared SELECT for membership rows: each row of the given table is joined to
 * data_source, so every result also carries the data source batch uid as data_src_batch_uid. Where
 * conditions come from the inherited where list and are turned into SQL by the column names of
 * their mappings. Person and portal role batch uids are matched through sub-selects that look up
 * pk1 in users and institution_roles. Conditions are written in one pass and their values bound in
 * a second pass over the same list, so both passes must skip and order entries the same way.
 */
package blackboard.admin.persist.role.impl;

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
 * Select query for the 'user_roles' table.
 * The table is joined with 'data_source' to expose the data source batch uid,
 * and the 'p_person_batch_uid' and 'p_portal_role_batch_uid' columns are
 * translated into sub-selects on the batch_uid column of the 'users' and
 * 'institution_roles' tables.
 */
public class AdminUserRoleSelectQuery extends AdminSelectQuery {

	public AdminUserRoleSelectQuery(DbObjectMap map, String tableName) {
		super(map, tableName);
	}


	/**
	 * Placeholders are written in the same order as parameters are bound below, and the statement
	 * is returned with its parameters already set.
	 */
	protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
  {
      StringBuilder sql = new StringBuilder(); 

      SimpleSelectQuery.Where where = null;
      SimpleSelectQuery.OrderBy orderBy = null;
      Mapping mapping = null;

      sql.append("SELECT " + _tableName + ".*, data_source.batch_uid as data_src_batch_uid "  + " FROM " + _tableName + ", data_source ");

      if (_whereList.size() > 0)
      {
          sql.append(" WHERE ");
          int actualCount = 0;
          for (int i = 0; i < _whereList.size(); i++)
          {
              where = _whereList.get(i);
              mapping = _map.getMapping(where._strName);

              // A where entry whose name has no mapping adds no SQL, and the binding loop skips it
              // the same way, so placeholders and bound values stay aligned.
              if (mapping == null)
              {
                  continue;
              }
              if (actualCount > 0)
              {
                  sql.append(" AND ");
              }
              actualCount ++;

              String aColumns[] = mapping.getColumns();                 
              // These flags are set when a column is a batch uid turned into an IN sub-select, so
              // the closing parenthesis is added after its condition.
              boolean bPersonBatchUid = false;
      		  boolean bRoleBatchUid = false;

              for (int j = 0; j < aColumns.length; j++)
              {            	  
                  String queryPrefix = aColumns[j];
                  if (queryPrefix.equals("data_src_batch_uid"))
                  {
                  	  queryPrefix = "data_source.batch_uid";
                  }
                  else if(queryPrefix.equals("p_person_batch_uid"))
                  {
                  	  bPersonBatchUid = true;
                  	  // Example: an equality condition on p_person_batch_uid produces '
                  	  // user_roles.users_pk1 in ( select pk1 from users where batch_uid  = ? ) '.
                  	  queryPrefix = " user_roles.users_pk1 in ( select pk1 from users where batch_uid ";
                  }
                  else if(queryPrefix.equals("p_portal_role_batch_uid"))
                  {
                  	  bRoleBatchUid = true;
                  	  queryPrefix = " user_roles.institution_roles_pk1 in ( select pk1 from institution_roles where batch_uid ";
                  }                  	  
                  else
                  {                  	  
                  	  // Other columns are qualified with the table name, since data_source is also
                  	  // in the FROM list.
                  	  queryPrefix = _tableName + "." + queryPrefix;
                  }                  ;
                 
                  if (j > 0)
                  {
                      sql.append(" AND ");
                  }
                  // Any column whose name contains 'date' is compared with >= unless the type is
                  // 3, whatever other type it has; on other columns, types 5 and 6 give <= and >=.
                  if (queryPrefix.indexOf("date") > -1 && where._type != 3)
                  {
                      sql.append(queryPrefix + " >=  ? ");
                  }
                  else if (where._type == 2)
                  {
                      sql.append(queryPrefix + " LIKE ?");
                  }
                  else if (where._type == 4)
                  {
                      sql.append(queryPrefix + " IS NOT NULL");
                  }
                  else if (where._type == 3)
                  {
                      sql.append(queryPrefix + " IS NULL");
                  }
                  else if (where._type == 5)
                  {
                      sql.append(queryPrefix + " <=  ? ");
                  }
                  else if (where._type == 6)
                  {
                      sql.append(queryPrefix + " >=  ? ");
                  }
                  else
                  {
                      sql.append(queryPrefix + " = ?");
                  }

                  if(bPersonBatchUid || bRoleBatchUid)
                  {
                  	sql.append(" ) ");
                  }
              }
          }
          // If every where entry was skipped, ' 1 = 1 ' keeps the WHERE keyword valid so the join
          // condition can follow with AND.
          if (actualCount == 0)
          {
              sql.append(" 1 = 1 ");
          }
      }
      
      // The join to data_source is always added: after AND when a WHERE was already opened,
      // otherwise as the WHERE itself.
      if(_whereList.size() > 0)
      {
      	sql.append(" AND data_source.pk1 = " + _tableName + ".data_src_pk1 ");
      }
      else
      {
      	sql.append(" WHERE data_source.pk1 = " + _tableName + ".data_src_pk1 ");
      }
      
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
              // Order-by columns are written as the mapping names them, without a table prefix.
              String aColumns[] = mapping.getColumns(); 
              for (int j = 0; j < aColumns.length; j++)
              {
                  if (j > 0)
                  {
                      sql.append(", ");
                  }
                  sql.append(aColumns[j] + " " + (orderBy._bAscending ? "ASC" : "DESC"));
              }
          }
      }

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      if (_whereList.size() > 0)
      {
          // JDBC parameters start at 1. marshall returns how many parameters a mapping bound, so a
          // mapping with two columns moves the position on by two.
          int nStartPos = 1;
          for (int i = 0; i < _whereList.size(); i++)
          {
              where = _whereList.get(i);
              mapping = _map.getMapping(where._strName);
              if (mapping == null)
              {
                  continue;
              }
              // Only types 1 and 2 bind the condition value through the mapping; types 3 and 4
              // wrote no placeholder and bind nothing.
              if ((where._type == 1) || (where._type == 2))
              {
                  if (mapping instanceof IDbLobMapping)
                  {
                      // LOB mappings bind the value as a string, so LIKE and equality compare
                      // text.
                      nStartPos += ((ClobMapping) mapping).marshallAsString(getContainer(), stmt, nStartPos, where._obj);
                  }
                  else
                  {
                      nStartPos += mapping.marshall(getContainer(), stmt, nStartPos, where._obj);
                  }
              }
              // Types 5 and 6 bind a single Calendar value, so their where object must be a
              // Calendar or the cast fails.
              if (where._type == 5 || where._type == 6)
              {
                  DbUtil.setCalendar(stmt, nStartPos, (Calendar)where._obj);
                  nStartPos++;
              }
          }
      }
      return stmt;
  }

}
