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

public class CourseCategoryMembershipSelectQuery extends AdminSelectQuery {

  /**
   * CourseCategoryMembershipSelectQuery
   * 
   * @param map CourseCategoryMembershipDbMap
   */
  public CourseCategoryMembershipSelectQuery(DbObjectMap map) {
    super(map, "gateway_course_categories");
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.persist.impl.SimpleSelectQuery#prepareStatement(java.sql.Connection)
   */
  protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException {

    // Assemble the query.
    StringBuilder sql = new StringBuilder();
    SimpleSelectQuery.Where where = null;
    SimpleSelectQuery.OrderBy orderBy = null;
    Mapping mapping = null;

    // Membership columns are joined with course, category and data source batch uids and pks under
    // p_ aliases that the DbMap reads.
    sql.append("SELECT gateway_course_categories.*, ");
    sql.append(" course_main.batch_uid as p_crsmain_batch_uid, ");
    sql.append(" course_main.pk1 as p_crsmain_pk1, ");
    sql.append(" gateway_categories.batch_uid as p_gatewaycat_batch_uid, ");
    sql.append(" gateway_categories.pk1 as p_gatewaycat_pk1, ");
    sql.append(" data_source.batch_uid as data_src_batch_uid ");
    sql.append(" FROM course_main, data_source, gateway_categories, gateway_course_categories ");

    // Assemble the 'where' clause.
    if (_whereList.size() > 0) {
      sql.append(" WHERE ");

      int actualCount = 0;

      for (int i = 0; i < _whereList.size(); i++) {
        where = _whereList.get(i);

        // Where names with no mapping are skipped, and actualCount keeps the AND separators
        // correct.
        mapping = _map.getMapping(where._strName);

        if (mapping != null) {
          // Embed an "AND" clause to the query if there is more then one mapping in the where clause.
          if (actualCount > 0) {
            sql.append(" AND ");
          }

          actualCount++;

          // Construct the SQL where clause.
          String[] aColumns = mapping.getColumns();

          for (int j = 0; j < aColumns.length; j++) {
            String strName;

            strName = aColumns[j];

            // Aliased columns are mapped back to their source tables, since a WHERE clause cannot
            // refer to select aliases.
            if (strName.equals("data_src_batch_uid")) {

              strName = "data_source.batch_uid";

            } else if (strName.equals("p_gatewaycat_batch_uid")) {

              strName = "gateway_categories.batch_uid";

            } else if (strName.equals("p_gatewaycat_pk1")) {

              strName = "gateway_categories.pk1";

            } else if (strName.equals("p_crsmain_batch_uid")) {
              strName = "course_main.batch_uid";
            } else if (strName.equals("p_crsmain_pk1")) {
              strName = "course_main.pk1";
            } else {
              strName = "gateway_course_categories." + strName;
            }
            if (j > 0) {
              sql.append(" AND ");
            }

            // Any column whose name contains "date" becomes a lower bound (>=) unless an IS NULL,
            // IS NOT NULL or upper-bound test was asked for.
            if ((strName.indexOf("date") > -1) && (where._type != 3) && (where._type != 4) && (where._type != 5)) {
              sql.append(strName + " >=  ? ");
            } else if (where._type == 2) {
              sql.append(strName + " LIKE ?");
            } else if (where._type == 4) {
              sql.append(strName + " IS NOT NULL");
            } else if (where._type == 3) {
              sql.append(strName + " IS NULL");
            } else if (where._type == 5) {
              sql.append(strName + " <=  ? ");
            }

            else if (where._type == 6) {
              sql.append(strName + " >=  ? ");
            }

            else {
              sql.append(strName + " = ?");
            }
          } //for each mapping
        } //if we have any mapping
      } //for each where statement
      if (actualCount == 0) {
        sql.append(" 1 = 1 ");
      }
    } //any where statements

    // Join conditions always follow the filters, with WHERE only when no filter was written.
    if (_whereList.size() > 0) {
      sql.append(" AND data_source.pk1 = course_main.data_src_pk1 ");
    } else {
      sql.append(" WHERE data_source.pk1 = course_main.data_src_pk1 ");
    }

    sql.append(" AND gateway_course_categories.gatewaycat_pk1 = gateway_categories.pk1 ");
    sql.append(" AND gateway_course_categories.crsmain_pk1 = course_main.pk1 ");

    // Assemble the 'order by' clause.
    if (_orderByList.size() > 0) {
      sql.append(" ORDER BY ");

      for (int i = 0; i < _orderByList.size(); i++) {
        if (i > 0) {
          sql.append(", ");
        }

        orderBy = _orderByList.get(i);

        // Unlike the where loop, an order-by name without a mapping is not skipped.
        mapping = _map.getMapping(orderBy._strName);

        // Construct the SQL order by clause.
        String[] aColumns = mapping.getColumns();

        for (int j = 0; j < aColumns.length; j++) {
          if (j > 0) {
            sql.append(", ");
          }

          sql.append(aColumns[j] + " " + (orderBy._bAscending ? "ASC" : "DESC"));
        }
      }
    }

    // Prepare the statement.
    PreparedStatement stmt = con.prepareStatement(sql.toString());

    // Marshall statements for the WHERE block.
    if (_whereList.size() > 0) {
      int nStartPos = 1;

      for (int i = 0; i < _whereList.size(); i++) {
        where = _whereList.get(i);

        mapping = _map.getMapping(where._strName);

        if (mapping != null) {
          // Only types 1, 2, 5 and 6 bind parameters; IS NULL and IS NOT NULL add none, so
          // positions stay in step with the placeholders.
          if (where._type == 1 || where._type == 2) {
            // Marshall one or more columns for one mapping.
            if (mapping instanceof IDbLobMapping) {
              // LOB columns are bound as strings so they can be compared with = or LIKE.
              nStartPos += ((ClobMapping) mapping).marshallAsString(getContainer(), stmt, nStartPos, where._obj);
            } else {
              nStartPos += mapping.marshall(getContainer(), stmt, nStartPos, where._obj);
            }
          }

          if (where._type == 5 || where._type == 6) {
            // Date range filters expect a Calendar value and bind exactly one parameter.
            DbUtil.setCalendar(stmt, nStartPos, (Calendar) where._obj);
            ++nStartPos;
          }
        } //if we have any mapping
      } //for each where statement
    } //any where statements

    // Success.
    return stmt;
  }
}
