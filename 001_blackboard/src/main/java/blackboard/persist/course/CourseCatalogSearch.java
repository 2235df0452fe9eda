/*
 * Lists courses for the user in the current context, either paged or unpaged, through a
 * course_users join restricted to rows with row_status 0 and AVAILABLE_IND 'Y', optionally
 * narrowed to one role. The inner query adds the join and the membership columns to the course
 * search SQL. Its unmarshaller then reads both the course and the membership from each result row
 * and stores the membership on the course under the attribute "Role".
 */
package blackboard.persist.course;

import blackboard.data.course.Course;
import blackboard.persist.Container;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CourseCatalogSearch extends CourseSearch
{
  /**
   * The role matched against cu.role; a null or empty value adds no role condition.
   */
  private String _roleFilter = null;

  public CourseCatalogSearch(int currentPage, int pageSize, String sortCol, String sortDir, String roleFilter)
  {
    _query = new CourseCatalogSearchQuery(ContextManagerFactory.getInstance().getContext().getUserId());
    _query.setCurrentPage(currentPage);
    _query.setPageSize(pageSize);
    _query.setUsePaging(true);

    if (StringUtil.notEmpty(sortDir))
    {
      // Only the exact text "ASCENDING" sorts ascending; any other non-empty value sorts
      // descending, and a null or empty value keeps the query's default direction.
      _query.setAscending(sortDir.equals("ASCENDING"));
    }
    _query.setSort(StringUtil.notEmpty(sortCol) ? sortCol : "identifier");

    _roleFilter = roleFilter;
  }

  /**
   * Query with no paging.
   * 
   * @param roleFilter
   */
  public CourseCatalogSearch(String roleFilter)
  {
    // This unpaged form always sorts by identifier and keeps the default direction.
    _query = new CourseCatalogSearchQuery(ContextManagerFactory.getInstance().getContext().getUserId());
    _query.setUsePaging(false);
    _query.setSort("identifier");

    _roleFilter = roleFilter;
  }


  /**
   * An inner, non-static class, so generateFromClause can read the enclosing search's _roleFilter.
   */
  protected class CourseCatalogSearchQuery extends CourseSearchQuery
  {
    public CourseCatalogSearchQuery(boolean heavyLoad, Id userId)
    {
      super(heavyLoad, userId);
    }

    public CourseCatalogSearchQuery(Id userId)
    {
      super(userId);
    }


    @Override
    public String generateFromClause()
    {
      StringBuilder sql = new StringBuilder(super.generateFromClause());
      // The "cu" alias here is the one generateSelectColumns and the unmarshaller also use, and
      // the join relies on the parent's FROM clause aliasing the course table as cm.
      sql.append(" join course_users cu on cu.crsmain_pk1 = cm.pk1 ");
      sql.append(" and cu.row_status = 0 ");
      sql.append(" and cu.AVAILABLE_IND = 'Y' ");
      // The user id is cast to PkId, so a user id of any other Id type throws ClassCastException
      // here.
      sql.append(" and cu.users_pk1 = " + ((PkId) _userId).getKey());

      if (StringUtil.notEmpty(CourseCatalogSearch.this._roleFilter))
      {
        // escape quotes so the filter stays a single SQL string literal
        sql.append(" and cu.role = '" + CourseCatalogSearch.this._roleFilter.replace("'", "''") + "'");
      }

      return sql.toString();
    }

    @Override
    public String generateSelectColumns()
    {
      StringBuilder sql = new StringBuilder(super.generateSelectColumns());
      // The leading comma separates the membership columns, prefixed with cu, from the course
      // columns already in the list.
      sql.append("," + CourseMembershipDbMap.MAP.getSelectColumnListSql("cu"));

      return sql.toString();
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new CourseExUnmarshaller();
    }

    private class CourseExUnmarshaller implements DbUnmarshaller
    {
      private DbUnmarshaller _courseUnmarshaller;
      private DbUnmarshaller _roleUnmarshaller;

      @Override
      public Object unmarshall() throws SQLException, PersistenceException
      {
        // Both unmarshallers read the same result row; the membership object is stored on the
        // course under "Role" for callers to read back.
        Course courseObj = (Course) _courseUnmarshaller.unmarshall();
        Object roleObj = _roleUnmarshaller.unmarshall();
        courseObj.getBbAttributes().setObject("Role", roleObj);
        return courseObj;
      }

      public CourseExUnmarshaller()
      {
        // The course side uses the enclosing query's _map with alias cm, and the membership side
        // uses the course membership map with alias cu, matching the FROM clause.
        _courseUnmarshaller = new DbBbObjectMapUnmarshaller(_map, "cm");
        _roleUnmarshaller = new DbBbObjectMapUnmarshaller(CourseMembershipDbMap.MAP, "cu");
      }

      @Override
      public void init(Container container, ResultSet rst)
      {
        // Both delegates have to be initialized with the same result set before unmarshall is
        // called, because each reads its own columns from that row.
        _courseUnmarshaller.init(container, rst);
        _roleUnmarshaller.init(container, rst);
      }

    }

  }
}
