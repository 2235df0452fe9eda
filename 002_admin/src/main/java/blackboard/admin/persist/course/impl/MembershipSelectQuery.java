/*
 * Builds the SQL that loads course memberships. It reads course_users joined to course_main, users
 * and data_source, so the three related batch uids come back as aliased columns. prepareStatement
 * turns the inherited where and order-by lists into clauses, then binds the where values in a
 * second pass over the same list. Both passes must place parameters in the same order, or the
 * values land on the wrong placeholders.
 */
package blackboard.admin.persist.course.impl;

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
 * Membership local select query
 *
 */
public class MembershipSelectQuery extends AdminSelectQuery
{
  /**
   * constructor
   * @param map
   */
  public MembershipSelectQuery(DbObjectMap map)
  {
    // course_users is given to the parent query as the base table.
    super(map, "course_users");
  }

  @Override
  protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
  {
    StringBuilder sql = new StringBuilder();
    SimpleSelectQuery.Where where = null;
    SimpleSelectQuery.OrderBy orderBy = null;
    Mapping mapping = null;

    // data source batch uid has to be accessed indirectly
    sql.append("SELECT course_users.*, course_main.batch_uid as p_course_batch_uid, ");
    sql.append(" users.batch_uid as p_user_batch_uid, ");
    sql.append(" data_source.batch_uid as data_src_batch_uid ");
    // The four tables are listed as a plain cross product, and the join conditions are appended
    // after the where items. They must therefore always be added, or every combination of rows is
    // returned.
    sql.append(" FROM course_main, data_source, users, course_users ");

    // add where clause items if necessary
    if (_whereList.size() > 0)
    {
      sql.append(" WHERE ");
      // actualCount counts only where items whose name has a mapping. Unmapped names are skipped
      // and add no condition or placeholder.
      int actualCount = 0;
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

          actualCount++;

          // A mapping can span several columns, and each column gets its own condition joined by
          // AND.
          String[] aColumns = mapping.getColumns();
          for (int j = 0; j < aColumns.length; j++)
          {
            // The three alias columns are rewritten to the batch_uid of their joined table. Every
            // other column is qualified with course_users so that names shared by the joined
            // tables stay unambiguous.
            String strName = aColumns[j];

            // check for data source batch uid

            if (strName.equals("data_src_batch_uid"))
            {
              strName = "data_source." + "batch_uid";
            }
            else if (strName.equals("p_user_batch_uid"))
            {
              strName = "users." + "batch_uid";
            }
            else if (strName.equals("p_course_batch_uid"))
            {
              strName = "course_main." + "batch_uid";
            }
            else
            {
              strName = "course_users." + strName;
            }

            if (j > 0)
            {
              sql.append(" AND ");
            }

            // check for date (type 3 is IS NULL, 4 IS NOT NULL, 5 less or equal)
            if (strName.indexOf("date") > -1 && where._type != 3 && where._type != 4 && where._type != 5)
            {
              // Any column whose name contains date gets >= for every type except 3, 4 and 5. A
              // type 1 or 2 item on such a column therefore acts as a lower bound, not as equality
              // or LIKE.
              sql.append(strName + " >=  ? ");
            }
            // Like
            else if (where._type == 2)
            {
              sql.append(strName + " LIKE ?");
            }
            // Is Not Null
            else if (where._type == 4)
            {
              sql.append(strName + " IS NOT NULL");
            }
            // Is Null
            else if (where._type == 3)
            {
              sql.append(strName + " IS NULL");
            }
            // Less Than
            else if (where._type == 5)
            {
              sql.append(strName + " <=  ? ");
            }
            // Greater Than
            else if (where._type == 6)
            {
              sql.append(strName + " >=  ? ");
            }
            else
            {
              // Type 1, and any type not listed above, becomes an equality test.
              sql.append(strName + " = ?");
            }
          }
        }
      }
      if (actualCount == 0)
      {
        // WHERE has already been written, so if every item was unmapped, a true condition keeps
        // the SQL valid before the joins are appended with AND.
        sql.append(" 1 = 1 ");
      }
    }

    // The data source join goes after the where items with AND when WHERE was opened above;
    // otherwise it opens WHERE itself.
    if (_whereList.size() > 0)
    {
      sql.append(" AND ");
      sql.append("data_source.pk1 = course_users.data_src_pk1 ");
    }
    else
    {
      sql.append(" WHERE ");
      sql.append("data_source.pk1 = course_users.data_src_pk1 ");
    }

    // These two conditions tie each membership row to its user and course.
    sql.append(" AND course_users.users_pk1 = users.pk1 ");
    sql.append(" AND course_users.crsmain_pk1 = course_main.pk1 ");

    // add orderby clause items if necessary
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
        // Order-by columns are written as the mapping gives them, without a table prefix, and
        // every column of a multi-column mapping takes the same direction.
        String[] aColumns = mapping.getColumns();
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

    // prepare the statement
    PreparedStatement stmt = con.prepareStatement(sql.toString());

    // marshall data if there are any where clause items
    if (_whereList.size() > 0)
    {
      // JDBC parameters start at 1, and nStartPos moves past however many placeholders each item
      // filled.
      int nStartPos = 1;

      for (int i = 0; i < _whereList.size(); i++)
      {
        where = _whereList.get(i);
        mapping = _map.getMapping(where._strName);
        if (mapping != null)
        {
          // only normal (1) and like (2) clauses are marshalled; IS NULL and IS NOT NULL need no value
          if (where._type == 1 || where._type == 2)
          {
            // LOB mappings are cast to ClobMapping and bound as a string value.
            if (mapping instanceof IDbLobMapping)
            {
              nStartPos += ((ClobMapping) mapping).marshallAsString(getContainer(), stmt, nStartPos, where._obj);
            }
            else
            {
              // The count returned by marshall is added to the position. For example, starting at
              // 1 with a return of 2 moves the next item to position 3.
              nStartPos += mapping.marshall(getContainer(), stmt, nStartPos, where._obj);
            }
          }
          // handle calendar
          if (where._type == 5 || where._type == 6)
          {
            // Types 5 and 6 bind a single Calendar at the current position, so the where object
            // must be a Calendar or the cast fails.
            DbUtil.setCalendar(stmt, nStartPos, (Calendar) where._obj);
            nStartPos++;
          }

        }
      }
    }

    return stmt;
  }

}
