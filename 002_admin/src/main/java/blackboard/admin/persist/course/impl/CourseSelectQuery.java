/*
 * Builds the SQL for course records joined to data_source and classifications, so each row also
 * carries the data source and classification batch uids under aliased column names. Where and
 * order-by entries collected by the AdminSelectQuery base are turned into SQL through the
 * DbObjectMap, one mapping per entry name. A second pass then binds the parameters. It must walk
 * the where list in the same order and skip the same entries as the first pass, so that each value
 * lands on its placeholder.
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

public class CourseSelectQuery extends AdminSelectQuery {

    public CourseSelectQuery(DbObjectMap map) {

        super(map, "course_main");
    }

    // Override the prepareStatement method to allow for joins in the select query
    @Override()
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException {

        StringBuilder sql = new StringBuilder();
        SimpleSelectQuery.Where where = null;
        SimpleSelectQuery.OrderBy orderBy = null;
        Mapping mapping = null;

        // Three-table join. The aliases classify_batch_uid and data_src_batch_uid let the object
        // map read the joined batch uids as ordinary columns.
        sql.append("SELECT course_main.*, classifications.batch_uid as classify_batch_uid,  data_source.batch_uid as data_src_batch_uid  FROM course_main, data_source, classifications ");

        if (_whereList.size() > 0) {

            sql.append(" WHERE ");

            int actualCount = 0;
            for (int i = 0; i < _whereList.size(); i++) {

                where = _whereList.get(i);
                // Entries whose name has no mapping are skipped here and in the binding pass
                // alike, which keeps placeholders and bound values aligned.
                mapping = _map.getMapping(where._strName);

                if (mapping != null) {

                    // actualCount counts only mapped entries, so " AND " is never written before
                    // the first real condition.
                    if (actualCount > 0) {
                        sql.append(" AND ");
                    }

                    actualCount++;

                    String[] aColumns = mapping.getColumns();
                    for (int j = 0; j < aColumns.length; j++) {

                        String strName = aColumns[j];

                        // Aliases cannot be used in WHERE, so they are rewritten to their
                        // qualified source columns. Every other column is prefixed with
                        // course_main to avoid ambiguity across the joined tables.
                        if (strName.equals("data_src_batch_uid")) {
                            strName = "data_source.batch_uid";
                        } else if (strName.equals("classify_batch_uid")) {
                            strName = "classifications.batch_uid";
                        } else {
                            strName = "course_main." + strName;
                        }

                        if (j > 0)
                            sql.append(" AND ");

                        // where types: 1 equal, 2 like, 3 is null, 4 is not null, 5 <=, 6 >=
                        if (strName.indexOf("date") > -1 && where._type != 3 && where._type != 4 && where._type != 5) {
                            // Any column whose name contains "date" gets ">= ?" for every type
                            // except 3, 4 and 5. For example, type 1 on a start date column yields
                            // "course_main.start_date >=  ? " rather than "= ?".
                            sql.append(strName + " >=  ? ");
                        } else if (where._type == 2) {
                            sql.append(strName + " LIKE ?");
                        } else if (where._type == 4) {
                            sql.append(strName + " IS NOT NULL");
                        } else if (where._type == 3) {
                            sql.append(strName + " IS NULL");
                        } else if (where._type == 5) {
                            sql.append(strName + " <=  ? ");
                        } else if (where._type == 6) {
                            sql.append(strName + " >=  ? ");
                        } else {
                            sql.append(strName + " = ?");
                        }
                    }
                }
            }
            // If the where list is non-empty but no entry mapped, " 1 = 1 " gives WHERE a
            // condition, so the join conditions that follow can start with AND.
            if (actualCount == 0) {
                sql.append(" 1 = 1 ");
            }

        }

        // The join conditions are always added. They open the WHERE clause when there are no where
        // entries and are ANDed on otherwise.
        if (_whereList.size() > 0) {
            sql.append(" AND data_source.pk1 = course_main.data_src_pk1 ");
        } else {
            sql.append(" WHERE data_source.pk1 = course_main.data_src_pk1 ");
        }
        sql.append(" AND classifications.pk1 = course_main.classifications_pk1 ");

        if (_orderByList.size() > 0) {

            sql.append(" ORDER BY ");

            for (int i = 0; i < _orderByList.size(); i++) {

                if (i > 0) {
                    sql.append(", ");
                }

                orderBy = _orderByList.get(i);
                // Order-by columns are written unqualified, one per mapped column, and each gets
                // the entry's direction.
                mapping = _map.getMapping(orderBy._strName);

                String[] aColumns = mapping.getColumns();
                for (int j = 0; j < aColumns.length; j++) {

                    if (j > 0)
                        sql.append(", ");

                    sql.append(aColumns[j] + " " + (orderBy._bAscending ? "ASC" : "DESC"));
                }
            }

        }

        PreparedStatement stmt = con.prepareStatement(sql.toString());

        // Where clause
        if (_whereList.size() > 0) {

            // JDBC parameters are 1-based. nStartPos advances by the count marshall returns, so a
            // multi-column mapping uses several placeholders.
            int nStartPos = 1;
            for (int i = 0; i < _whereList.size(); i++) {

                where = _whereList.get(i);
                mapping = _map.getMapping(where._strName);

                if (mapping != null) {

                    // Only types 1 and 2 bind through the mapping. Types 3 and 4 add no
                    // placeholder, and types 5 and 6 bind where._obj as a Calendar.
                    if (where._type == 1 || where._type == 2) {

                        if (mapping instanceof IDbLobMapping) {
                            // Lob mappings are bound as strings through
                            // ClobMapping.marshallAsString. The cast throws for any IDbLobMapping
                            // that is not a ClobMapping.
                            nStartPos += ((ClobMapping)mapping).marshallAsString(getContainer(), stmt, nStartPos, where._obj);
                        } else {
                            nStartPos += mapping.marshall(getContainer(), stmt, nStartPos, where._obj);
                        }
                    }

                    if (where._type == 5 || where._type == 6) {
                        DbUtil.setCalendar(stmt, nStartPos, (Calendar)where._obj);
                        nStartPos++;
                    }
                }
            }
        }

        return stmt;

    }

}
