/*
 * Builds the membership SELECT by hand. It joins the membership table to course_main,
 * community_categories and data_source, and returns the joined rows' batch uids and pk1 values
 * under aliases. It turns each where criterion that has a known mapping into a condition, then
 * adds the join conditions and any ORDER BY. Finally it binds the criterion values in the same
 * order. The where loop and the bind loop walk _whereList identically and skip the same unmapped
 * names, which keeps placeholders and bound values aligned, so a change to one loop needs the
 * matching change in the other.
 */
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
 * The select query implementation for the OrganizationCategoryMemberships implementation. 
 * 
 */
public class OrganizationCategoryMembershipSelectQuery extends AdminSelectQuery
{
    /**
     * Public Constructor Supports creating an Select Query for the
     * OrganizationCategoryMemberships object
     * 
     * @param map
     *            The DbObjectMap to use as the table object mapping
     */
    public OrganizationCategoryMembershipSelectQuery(DbObjectMap map)
    {
        // The base query is told the membership table name.
        super(map, "community_course_categories");
    }

    /**
     * Builds and prepares the select statement from the where and order by
     * criteria and binds the criteria values.
     * 
     * @param con
     *            The database connection
     * @throws java.sql.SQLException
     * @throws PersistenceException
     */
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
        StringBuilder sbStatement = new StringBuilder();
        SimpleSelectQuery.Where where = null;
        SimpleSelectQuery.OrderBy orderby = null;
        Mapping mapping = null;

        // The aliases let each loaded row carry the related course and category batch uids and pks
        // beside the membership columns.
        sbStatement.append("SELECT community_course_categories.*, ");
        sbStatement.append(" course_main.batch_uid as p_crsmain_batch_uid, ");
        sbStatement.append(" course_main.pk1 as p_crsmain_pk1, ");
        sbStatement.append(" community_categories.batch_uid as p_commcat_batch_uid, "); 
        sbStatement.append(" community_categories.pk1 as p_commcat_pk1, "); 
        sbStatement.append(" data_source.batch_uid as data_src_batch_uid ");
        
        // Tables are comma-joined; the join conditions are appended after the criteria.
        sbStatement.append(" FROM course_main, data_source, community_categories, community_course_categories ");
                       
        int iActualCount = 0;
        if (_whereList.size() > 0)
        {

            for (int i = 0; i < _whereList.size(); i++)
            {
                where = _whereList.get(i);
                // A name with no mapping is skipped entirely, and iActualCount counts only mapped
                // criteria, so the first mapped one opens the WHERE clause.
                mapping = _map.getMapping(where._strName);
                if (mapping != null)
                {
                    if (iActualCount > 0)
                    {
                        sbStatement.append(" AND ");
                    }
                    else
                    {
                        sbStatement.append(" WHERE ");
                    }

                    iActualCount++;

                    String[] aColumns = mapping.getColumns();

                    for (int j = 0; j < aColumns.length; j++)
                    {
                        // map the select aliases back to their table columns
                        String strName = aColumns[j];
                        // Any column other than the five aliases is qualified with the membership
                        // table so it stays unambiguous among the four tables. Example: an equals
                        // criterion whose mapping column is p_crsmain_batch_uid produces "WHERE
                        // course_main.batch_uid = ?".
                        if(strName.equals("data_src_batch_uid"))
                        	strName = "data_source.batch_uid";
                        else if(strName.equals("p_commcat_batch_uid"))
                            strName = "community_categories.batch_uid";
                        else if(strName.equals("p_commcat_pk1"))
                            strName = "community_categories.pk1";
                        else if(strName.equals("p_crsmain_batch_uid"))
                            strName = "course_main.batch_uid";
                        else if(strName.equals("p_crsmain_pk1"))
                            strName = "course_main.pk1";
                        else
                        	strName = "community_course_categories." + strName;	
                        
                        
                        // A mapping with several columns gives one condition per column, joined by
                        // AND, each with its own placeholder where one is used.
                        if (j > 0)
                        {
                            sbStatement.append(" AND ");
                        }

                        // where types: 2 like, 3 is null, 4 is not null, 5 less or equal, 6 greater or equal
                        if ((strName.indexOf("date") > -1)
                                && (where._type != 3) && (where._type != 4))
                        {
                            // Any qualified column name containing "date" is compared with >= for
                            // every type except the two null checks, even for an equals or LIKE
                            // criterion; the value is still bound by the type-specific loop below.
                            sbStatement.append(strName + " >=  ? ");
                        }
                        else if (where._type == 2)
                        {
                            sbStatement.append(strName + " LIKE ?");
                        }
                        else if (where._type == 4)
                        {
                            sbStatement.append(strName + " IS NOT NULL");
                        }
                        else if (where._type == 3)
                        {
                            sbStatement.append(strName + " IS NULL");
                        }
                        else if (where._type == 5)
                        {
                            sbStatement.append(strName + " <=  ? ");
                        }
                        else if (where._type == 6)
                        {
                            sbStatement.append(strName + " >=  ? ");
                        }
                        else
                        {
                            // Type 1 and any type not listed above fall through to equality.
                            sbStatement.append(strName + " = ?");
                        }
                    }
                }
            }
        }

        // The join conditions open the WHERE clause when no mapped criterion did.
        if (iActualCount > 0)
        {
        	sbStatement.append(" AND data_source.pk1 = course_main.data_src_pk1 ");
        }
        else
        {
        	sbStatement.append(" WHERE data_source.pk1 = course_main.data_src_pk1 ");
        }
        
        // These joins limit the result to memberships whose category and course rows both exist.
        sbStatement.append(" AND community_course_categories.commcat_pk1 = community_categories.pk1 ");
        sbStatement.append(" AND community_course_categories.crsmain_pk1 = course_main.pk1 ");
        
        if (_orderByList.size() > 0)
        {
            sbStatement.append(" ORDER BY ");

            for (int i = 0; i < _orderByList.size(); i++)
            {
                if (i > 0)
                {
                    sbStatement.append(", ");
                }

                orderby = _orderByList.get(i);
                mapping = _map.getMapping(orderby._strName);

                // Order-by columns are appended exactly as the mapping gives them, without alias
                // translation or table qualification.
                String[] aColumns = mapping.getColumns();

                for (int j = 0; j < aColumns.length; j++)
                {
                    if (j > 0)
                    {
                        sbStatement.append(", ");
                    }
                    sbStatement.append(
                            aColumns[j] + " " + (orderby._bAscending ? "ASC" : "DESC"));
                }
            }
        }

        PreparedStatement stmt = con.prepareStatement(sbStatement.toString());

        if (_whereList.size() > 0)
        {
            // JDBC parameter indexes start at 1.
            int nStartPos = 1;

            for (int i = 0; i < _whereList.size(); i++)
            {
                where = _whereList.get(i);
                mapping = _map.getMapping(where._strName);
                if (mapping != null)
                {
                    // 1 equals, 2 like
                    if ((where._type == 1)
                        || (where._type == 2))
                    {
                        // check if mapping is instance of lob mapping		
						if (mapping instanceof IDbLobMapping)	
						{
							// LOB mappings are bound as strings through ClobMapping; both marshall
							// calls return how many placeholders they filled, and that count
							// advances nStartPos.
							nStartPos += ((ClobMapping)mapping).marshallAsString(getContainer(), stmt, nStartPos, where._obj);									
						}						
						else
						{
							nStartPos += mapping.marshall(getContainer(), stmt, nStartPos, where._obj); 					
						}                        
                    }

                    if ((where._type == 5)
                        || (where._type == 6))
                    {
                        // Range criteria carry a Calendar and fill exactly one placeholder.
                        DbUtil.setCalendar(stmt, nStartPos, (Calendar) where._obj);
                        nStartPos++;
                    }
                }
            }
        }

        return stmt;
    }
}
