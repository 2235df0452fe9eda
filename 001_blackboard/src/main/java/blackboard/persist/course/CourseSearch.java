/*
 * Collects course search criteria as an ordered list of SearchParameter objects plus a few filter
 * settings, and turns them into one SQL query over course_main through the inner
 * CourseSearchQuery. That query first emits a matching_courses CTE from the raw criteria. A main
 * select then joins course_course, adds sort-specific and entitlement joins, widens the matches
 * with cross-listed parents, children or siblings, and applies node, exclusion and service-level
 * filters before ordering. Bind values are added with addParameter at the point their placeholders
 * are written, so their order follows the SQL text. generateCteClause must run before
 * generateWhereClause, because only the CTE builder fills the entitlement list that the where
 * clause reads.
 */
package blackboard.persist.course;

import blackboard.data.BbAttributes;
import blackboard.data.course.Course;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.db.DbTypeDML;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbTypeProperties;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.SearchHelper;
import blackboard.persist.SearchOperator;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.course.impl.CrossListFilterMode;
import blackboard.persist.impl.AbstractSearchQuery;
import blackboard.persist.impl.BaseSearch;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.PagedCTEUnmarshallSelectQuery;
import blackboard.persist.impl.PagedUnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.GeneralUtil;
import blackboard.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.StringTokenizer;

/******************************************************************************
 * Transactional Database Search.  This is really just a search factory and
 * a SearchQuery implementation.
 *
 * Example:
 * CourseSearch is = CourseSearch.getInfoSearch(CourseSearch.SearchKey.CourseId,
 *                                            SearchOperator.Equals, "key",
 *                                            Course.ServiceLevel.FULL);
 *
 * @see BaseSearch
 *****************************************************************************/
@PublicAPI
public class CourseSearch extends BaseSearch
{

  // sort column keys
  public static final String DATA_SOURCE_KEY_SORT = "dataSourceKey";
  /**
   * Choosing this sort does two things: generateWhereClause adds the lms_integrations join, and
   * generateOrderByClause orders by the institution short name.
   */
  public static final String INSTITUTION_SORT = "institution";
  public static final String DATE_COL_SORT = "dateCol";
  /**
   * The two-part keys name the primary column first, so this one orders by course_id and then
   * course_name, while NAME_IDENTIFIER_SORT does the reverse.
   */
  public static final String IDENTIFIER_NAME_SORT = "identifier_name";
  public static final String NAME_IDENTIFIER_SORT = "name_identifier";
  public static final String IDENTIFIER_SORT = "identifier";
  public static final String NAME_SORT = "name";
  public static final String AVAIL_SORT = "avail";
  /**
   * Besides the ORDER BY on t.name, this key makes generateWhereClause add the course_term/term
   * left join that supplies the t alias.
   */
  public static final String TERM_SORT = "termName";

  //service level
  private Course.ServiceLevel _serviceLevel = Course.ServiceLevel.FULL;

  /**
   * Search keys for use in SearchParameters
   */
  public enum SearchKey
  {
    //course info
    CourseId,
    CourseName,
    CourseDescription,
    DataSourceKey,

    //course
    Term,

    // user info
    Instructor,

    // date
    DateCreated,
    DurationDateRange,

    // availability
    Availability,

    //categories
    CategoryId,

    // row status
    RowStatus,

    // user inst role
    UserInstRole,

    // integrated course
    Integrated,

    // entitlement
    Entitlement,

    // node association
    Node,
    /**
     * Works like CategoryId, but the category link row must also have row_status 0.
     */
    MembershipEnabledCategoryId,
    
    // filter by TERM Id
    TermId;

    /**
     * EnumSet.range follows declaration order, so this covers CourseId, CourseName,
     * CourseDescription, DataSourceKey, Term and Instructor; reordering or inserting constants
     * above Instructor changes the answer.
     */
    public boolean infoKey()
    {
      return EnumSet.range(CourseId, SearchKey.Instructor).contains(this);
    }
  }

  /**
   * Order matters: each entry becomes one AND term of the matching_courses CTE in list order, and
   * findSearchParameter returns the earliest entry for a key.
   */
  protected List<SearchParameter> _params = new ArrayList<SearchParameter>();

  /**
   * When true, courses tied to any node are excluded by a NOT IN subquery in the outer where
   * clause, instead of being restricted to one node.
   */
  private boolean _filterNodeAssociatedCourse = false;
  private boolean _hideDescendantNodeAssociations = false;
  /**
   * A null mode is replaced by SHOW_ALL the first time the where clause is generated.
   */
  private CrossListFilterMode _crossListFilterMode;
  /**
   * Holds a bare pk1 string produced by setExcludeCourseId; it is concatenated into the SQL as a
   * literal, not bound.
   */
  private String _excludeCourseId;

  /**
   * Factory method for course info searches.
   *
   * @param key SearchKey
   * @param op SearchOperator
   * @param value String search value
   * @param serviceLevel Course.ServiceLevel
   * @return CourseSearch
   */
  public static CourseSearch getInfoSearch(SearchKey key, SearchOperator op,
      String value, Course.ServiceLevel serviceLevel)
  {
    // All the static factories hand their arguments to SearchHelper, which builds and fills the
    // CourseSearch.
    return SearchHelper.getInfoSearch(key, op, value, serviceLevel);
  }

  /**
   * Factory method for instructor searches.
   *
   * @param op SearchOperator
   * @param value String search value
   * @param serviceLevel Course.ServiceLevel
   * @return CourseSearch
   */
  public static CourseSearch getInstructorSearch(SearchOperator op,
      String value, Course.ServiceLevel serviceLevel)
  {
    return SearchHelper.getInstructorSearch(op, value, serviceLevel);
  }

  /**
   * Factory method for dateCreated searches
   *
   * @param op SearchOperator
   * @param value Date
   * @param serviceLevel Course.ServiceLevel
   * @return CourseSearch
   */
  public static CourseSearch getDateCreatedSearch(SearchOperator op,
      java.util.Date value, Course.ServiceLevel serviceLevel)
  {
    return SearchHelper.getDateCreatedSearch(op, value, serviceLevel);
  }

  /**
   * Factory method for view course searches.
   *
   * @param key SearchKey
   * @param op SearchOperator
   * @param value String search value
   * @param dateOp SearchOperator
   * @param createdDate Date
   * @param serviceLevel Course.ServiceLevel
   * @return CourseSearch
   */
  public static CourseSearch getViewCoursesSearch(SearchKey key,
      SearchOperator op, String value, SearchOperator dateOp, Date createdDate,
      Course.ServiceLevel serviceLevel)
  {
    return SearchHelper.getViewCoursesSearch(key, op, value, dateOp, createdDate,
        serviceLevel);
  }

  /**
   * Factory method for view course searches.
   *
   * @param key SearchKey
   * @param op SearchOperator
   * @param value String search value
   * @param dateOp SearchOperator
   * @param createdDate Date
   * @param serviceLevel Course.ServiceLevel
   * @param bFilterRowStatus whether to filter by row status
   * @return CourseSearch
   */
  public static CourseSearch getViewCoursesSearch(SearchKey key,
      SearchOperator op, String value, SearchOperator dateOp, Date createdDate,
      Course.ServiceLevel serviceLevel, boolean bFilterRowStatus)
  {
    // Defaults the domain-entitlement check to true and delegates to the next overload.
    return getViewCoursesSearch(key, op, value, dateOp, createdDate, serviceLevel,
        bFilterRowStatus, true);
  }

  /**
   * Factory method for view course searches.
   *
   * @param key SearchKey
   * @param op SearchOperator
   * @param value String search value
   * @param dateOp SearchOperator
   * @param createdDate Date
   * @param serviceLevel Course.ServiceLevel
   * @param bFilterRowStatus whether to filter by row status
   * @param bCheckDomainEntitlement whether to check domain entitlements
   * @return CourseSearch
   */
  public static CourseSearch getViewCoursesSearch(SearchKey key,
      SearchOperator op, String value, SearchOperator dateOp, Date createdDate,
      Course.ServiceLevel serviceLevel, boolean bFilterRowStatus,
      boolean bCheckDomainEntitlement)
  {
    // Defaults displayIntegrated to false, so unless callers say otherwise the built search is
    // asked not to show integrated courses.
    return getViewCoursesSearch(key, op, value, dateOp, createdDate, serviceLevel,
        bFilterRowStatus, bCheckDomainEntitlement, false);
  }

  /**
   * Factory method for view course searches.
   *
   * @param key SearchKey
   * @param op SearchOperator
   * @param value String search value
   * @param dateOp SearchOperator
   * @param createdDate Date
   * @param serviceLevel Course.ServiceLevel
   * @param bFilterRowStatus whether to filter by row status
   * @param bCheckDomainEntitlement whether to check domain entitlements
   * @param displayIntegrated  flag to indicate whether integrated courses should be searched or not
   * @return CourseSearch
   */
  public static CourseSearch getViewCoursesSearch(SearchKey key,
      SearchOperator op, String value, SearchOperator dateOp, Date createdDate,
      Course.ServiceLevel serviceLevel, boolean bFilterRowStatus,
      boolean bCheckDomainEntitlement, boolean displayIntegrated)
  {
    return SearchHelper.getViewCoursesSearch(key, op, value, dateOp, createdDate,
        serviceLevel, bFilterRowStatus, bCheckDomainEntitlement,
        displayIntegrated);
  }

  /**
   * Factory method for view catalog searches.
   *
   * @param key SearchKey
   * @param op SearchOperator
   * @param value String search value
   * @param dateOp SearchOperator
   * @param createdDate Date
   * @param categoryId Id
   * @param serviceLevel Course.ServiceLevel
   * @return CourseSearch
   */
  public static CourseSearch getViewCatalogSearch(SearchKey key,
      SearchOperator op, String value, SearchOperator dateOp, Date createdDate,
      Id categoryId, Course.ServiceLevel serviceLevel)
  {
    // Passes null as the final SearchHelper argument.
    return SearchHelper.getViewCatalogSearch(key, op, value, dateOp, createdDate,
        categoryId, serviceLevel, null);
  }

  /**
   * Returns the live list, so changes made through it change what the query generates next.
   */
  public List<SearchParameter> getParams()
  {
    return _params;
  }

  /**
   * The query reads _params each time it builds SQL, so a list set here replaces all earlier
   * criteria, including entitlement and row-status parameters added by the helpers.
   */
  public void setParams(List<SearchParameter> params)
  {
    _params = params;
  }

  public Course.ServiceLevel getServiceLevel()
  {
    return _serviceLevel;
  }

  public void setServiceLevel(Course.ServiceLevel serviceLevel)
  {
    _serviceLevel = serviceLevel;
  }

  /**
   * Paged constructor: the query's user id is taken from the current context now, and only an
   * exact "ASCENDING" gives ascending order; any other non-empty direction gives descending, and
   * an empty one leaves the query's own default.
   */
  public CourseSearch(int currentPage, int pageSize, String sortCol,
      String sortDir)
  {
    super();

    // set query params
    _query = new CourseSearchQuery(ContextManagerFactory.getInstance()
        .getContext().getUserId());

    _query.setCurrentPage(currentPage);
    _query.setPageSize(pageSize);
    _query.setUsePaging(true);

    if (StringUtil.notEmpty(sortDir))
    {
      this._query.setAscending(sortDir.equals("ASCENDING"));
    }

    // default sort by identifier
    String sort;
    if (StringUtil.notEmpty(sortCol))
    {
      sort = sortCol;
    } else
    {
      sort = CourseSearch.IDENTIFIER_SORT;
    }

    this._query.setSort(sort);
  }

  /**
   * Unpaged constructor whose query uses the full course map (heavy load) instead of the reduced
   * field list; sorting follows the same rules as the paged constructor.
   */
  public CourseSearch(String sortCol, String sortDir)
  {
    super();

    // set query params
    _query = new CourseSearchQuery(true, ContextManagerFactory.getInstance()
        .getContext().getUserId());
    _query.setUsePaging(false);

    if (StringUtil.notEmpty(sortDir))
    {
      this._query.setAscending(sortDir.equals("ASCENDING"));
    }

    // default sort by identifier
    String sort;
    if (StringUtil.notEmpty(sortCol))
    {
      sort = sortCol;
    } else
    {
      sort = CourseSearch.IDENTIFIER_SORT;
    }

    this._query.setSort(sort);
  }

  /**
   * Unpaged, light-load search sorted by course identifier.
   */
  public CourseSearch()
  {
    super();

    // set query params
    _query = new CourseSearchQuery(ContextManagerFactory.getInstance()
        .getContext().getUserId());
    _query.setUsePaging(false);
    _query.setSort(CourseSearch.IDENTIFIER_SORT);
  }

  /**
   * Non-static inner class: it reads the outer search's _params, _serviceLevel,
   * _crossListFilterMode, _excludeCourseId and node flags each time it generates SQL.
   */
  protected class CourseSearchQuery extends AbstractSearchQuery implements
      PagedCTEUnmarshallSelectQuery
  {
    /**
     * Properties loaded in light mode; FilteredDbObjectMap limits both the selected columns and
     * the unmarshalled fields to these names.
     */
    String[] _fields = new String[] { "id", "CourseId", "Title", "createdDate", "RowStatus",
		  "Description", "ServiceLevelType", "IsAvailable", "AllowGuests",
		  "EnrollmentType", "EnrollmentStartDate", "EnrollmentEndDate",
		  "DurationType", "HonorTermAvailablity", "DataSourceId", "StartDate", "EndDate", "NumDaysOfUse"};
    protected DbObjectMap _map = new FilteredDbObjectMap(CourseDbMap.MAP, _fields);

    /**
     * Bound to the user placeholders of the entitlement domain join; the availability clauses read
     * the context user id afresh instead.
     */
    protected Id _userId;
    /**
     * Filled as a side effect of buildRawCourseWhereCriteria and read by generateWhereClause to
     * decide on the domain join.
     */
    private List<SearchParameter> _entitlementParams;

    public CourseSearchQuery(Id userId)
    {
      super();
      _userId = userId;
      _entitlementParams = new ArrayList<SearchParameter>();
    }

    /**
     * heavyLoad swaps in the complete CourseDbMap so every mapped course column is selected and
     * loaded.
     */
    public CourseSearchQuery(boolean heavyLoad,Id userId)
    {
      this(userId);
      if (heavyLoad)
        _map = CourseDbMap.MAP;
    }

    /**
     * Wraps the map unmarshaller so that each Course it builds also gets the two cross-list
     * columns added by generateSelectColumns as BbAttributes.
     */
    private class CourseExUnmarshaller implements DbUnmarshaller
    {
      private DbUnmarshaller _delegate;
      private ResultSet _myRst;
      public CourseExUnmarshaller(DbUnmarshaller delegate)
      {
        _delegate = delegate;
      }

      /**
       * Keeps the result set so unmarshall can read the extra columns of the current row after the
       * delegate has read its own.
       */
      public void init(Container container, ResultSet rst)
      {
        _delegate.init(container, rst);
        _myRst = rst;
      }

      public Object unmarshall() throws SQLException, PersistenceException
      {
        Object obj =  _delegate.unmarshall();
        if (obj instanceof Course)
        {
          Course c = (Course)obj;
          BbAttributes attr = c.getBbAttributes();
          // crsmain_parent_pk1 comes from the left join, so it is null for courses that are not
          // children of a cross-list parent; the attribute is set only when the null check passes.
          long parentPk1 = _myRst.getLong("crsmain_parent_pk1");
          if (!_rst.wasNull())
          {
            attr.setId("ParentCourseId", Id.generateId(Course.DATA_TYPE, parentPk1));
          }
          // crsmain_is_parent is a count, so a parent with three children stores 3 and a
          // non-parent stores 0.
          int isParent = _myRst.getInt("crsmain_is_parent");
          if (!_rst.wasNull())
          {
            attr.setInteger("IsParentCourseFlag", isParent);
          }
        }
        
        return obj;
      }
    }

    protected DbUnmarshaller createUnmarshaller()
    {
      // The "cm" alias must match the alias used in generateSelectColumns and generateFromClause.
      return new CourseExUnmarshaller(new DbBbObjectMapUnmarshaller(_map, "cm"));
    }

    /**
     * The raw CTE only references course main, no joins.
     */
    public String generateCteClause()
    {
      // The CTE selects only pk1; with no criteria its body is WHERE 1 = 1, so every course row
      // becomes a match.
      StringBuilder sql = new StringBuilder();

      sql.append("WITH matching_courses AS ( SELECT pk1 FROM course_main cm WHERE ");
      sql.append(buildRawCourseWhereCriteria()).append(" ) ");
      
      return sql.toString();
    }
     
    public String generateSelectColumns()
    {
      StringBuilder sql = new StringBuilder();
      sql.append("select ").append(_map.getSelectColumnListSql("cm"));
      // crsmain_is_parent counts course_course rows naming this course as parent; its alias is the
      // column name CourseExUnmarshaller reads.
      sql.append(" ,cc.crsmain_parent_pk1 crsmain_parent_pk1, (select count(*) from course_course where crsmain_parent_pk1=cm.pk1) crsmain_is_parent ");
      
      return sql.toString();
    }

    public String generateFromClause()
    {
      StringBuilder sql = new StringBuilder();
      // The left join keeps courses that have no course_course row, leaving their parent column
      // null.
      sql.append(" from course_main cm ");
      sql.append(" left join course_course cc on cc.crsmain_pk1=cm.pk1 ");
      return sql.toString();
    }
    
    /**
     * The where clause of the CTE-based query.
     * 
     * 6 blocks of statements construct the where clause: 
     * 1. entitlement domain specific join clause 
     * 2. order by specific join clauses 
     * 3. available courses filter 
     * 4. matching_courses - look for the passed-in search criteria 
     * 5. add cross-listed relatives of the matching courses 
     * 6. apply node, cross-list, excluded course and service-level filters 
     * 
     * Although the code here is split into several blocks,
     * the output SQL doesn't have 6 WHERE clauses.
     */
    public String generateWhereClause()
    {
      // The returned text starts with any extra joins before " where ", so it must be placed right
      // after generateFromClause.
      StringBuilder sql = new StringBuilder();

      // 1. entitlement domain specific join clause
      if (_entitlementParams.size() > 0)
      {
        buildDomainClause(sql);
      }

      // 2. order by specific join clauses
      if (INSTITUTION_SORT.equals(getSort()))
      {
        sql.append(getJoinInstitutionNameClause());
      } else if (DATA_SOURCE_KEY_SORT.equals(getSort()))
      {
        sql.append(getJoinDataSourceClause());
      } else if (TERM_SORT.equals(getSort()))
      {
        sql.append(getJoinTermNameClause());
      }

      // 3. available courses filter
      sql.append(" where ");
      // A true Availability parameter filters here as well as inside the CTE, so cross-listed
      // relatives added below must also be available; one placeholder is bound to the context
      // user.
      if (availableCoursesOnly())
      {
        // A course passes if it ignores term availability and is either available or the user has
        // a course role other than S or U, or if it honors term availability and belongs to an
        // available term.
        sql.append(" ( ((cm.honor_term_avail_ind = 'N' or cm.honor_term_avail_ind is null) and ( cm.available_ind = 'Y'  or ((select CASE WHEN cu.role  !='S' and cu.role  !='U' THEN 'True' ELSE 'False' END  from course_users cu where cu.crsmain_pk1 =cm.pk1  and cu.users_pk1= ? ) ='True'))  ) OR ");
        sql.append("   (cm.honor_term_avail_ind = 'Y' and  ");
        sql.append("       cm.pk1 in (select crsmain_pk1 from course_term ct, term t where ct.term_pk1 = t.pk1 and t.available_ind = 'Y') ) ) AND ");
        addParameter(ContextManagerFactory.getInstance().getContext()
            .getUserId());
      }

      // 4. matching_courses - look for the passed-in search criteria.
      sql.append(" cm.pk1 IN ").append(" ( ");
      sql.append("      SELECT mc.pk1 /* course itself matches */ ");
      sql.append("        FROM matching_courses mc ");
      // Assigns the outer field, so the mode stays SHOW_ALL for later generations and the check
      // further down always sees a non-null mode.
      if (_crossListFilterMode == null)
        _crossListFilterMode = CrossListFilterMode.SHOW_ALL;
      
      // 5. add cross-listed relatives of the matching courses
      switch (_crossListFilterMode)
      {
        case SHOW_ALL:
          sql
              .append("   UNION ALL ")
              .append("      SELECT cc.crsmain_pk1          /* child of a match */ ")
              .append("        FROM matching_courses mc ").append("        JOIN course_course cc ")
              .append("          ON cc.crsmain_parent_pk1=mc.pk1")
              .append("   UNION ALL ")
              .append("      SELECT cc1.crsmain_pk1         /* sibling of a match */ ")
              .append("        FROM matching_courses mc ").append("        JOIN course_course cc ")
              .append("          ON cc.crsmain_pk1=mc.pk1 ").append("        JOIN course_course cc1 ")
              .append("          ON cc1.crsmain_parent_pk1=cc.crsmain_parent_pk1 ")
              .append("         AND cc1.crsmain_pk1<>cc.crsmain_pk1 ");
          // fall-thru
        case EXCLUDE_CHILDREN:
          // Parent of a match, reached by SHOW_ALL through the fall-through and by
          // EXCLUDE_CHILDREN directly.
          sql.append("   UNION ALL ").append("      SELECT cc.crsmain_parent_pk1   /* parent of a match */ ")
              .append("        FROM matching_courses mc ").append("        JOIN course_course cc ")
              .append("          ON cc.crsmain_pk1=mc.pk1 ");
        default:
          break;

      }

      // Closes the IN list; every condition after it starts with " and ".
      sql.append(" ) ");

      // 6. apply node, cross-list, excluded course and service-level filters
      if (filterNodeAssociatedCourse())
      {
        // The null parameter is fine here because the NOT IN branch of buildNodeFiltrationClause
        // binds nothing.
        buildNodeFiltrationClause(sql, null);
      }

      if (_crossListFilterMode != null)
      {
        // Runs after the IN list, so relatives added above are removed again when the mode
        // excludes them.
        buildCrossListWhereClause(sql);
      }

      if (StringUtil.notEmpty(_excludeCourseId))
      {
        buildExcludeCourseIdClause(sql);
      }

      // Appended last on every path; it starts with " and ", relying on the IN condition that
      // always precedes it.
      appendServiceLevelClause(sql);

      return sql.toString();
    }

    /**
     * Excludes cross-listed parent and/or child courses according to the
     * cross-list filter mode.
     * @param sql the where clause being built
     */
    private void buildCrossListWhereClause(StringBuilder sql)
    {
      // Applies to the outer cm rows. EXCLUDE_CROSS_LISTED drops both parents and children,
      // EXCLUDE_CHILDREN drops only children, and SHOW_ALL keeps everything.
      String excludeChildCoursesSql = " AND cm.pk1 NOT IN (SELECT crsmain_pk1 FROM course_course) ";
      switch (_crossListFilterMode)
      {
        case EXCLUDE_CROSS_LISTED:
          // Don't show parent course or children courses.
          sql.append(" AND cm.pk1 NOT IN (SELECT crsmain_parent_pk1 FROM course_course) ");
          sql.append(excludeChildCoursesSql);
          break;
        case EXCLUDE_CHILDREN:
          // Do show parent course, but not the children.
          sql.append(excludeChildCoursesSql);
          break;
        default:
          // Do show all
          break;

      }
    }

    /**
     * Only the first Availability parameter counts, and its value is unboxed from Boolean; a false
     * value skips the outer filter but still restricts the CTE through buildAvailabilityClause.
     */
    private boolean availableCoursesOnly()
    {
      boolean availableCoursesOnly = false;
      SearchParameter availabilitySearchParameter = findSearchParameter(SearchKey.Availability);
      if (availabilitySearchParameter != null)
      {
        availableCoursesOnly = (Boolean) availabilitySearchParameter._value;
      }
      return availableCoursesOnly;
    }

    /**
     * Only pk1 strings produced by setExcludeCourseId reach here; an empty or null value adds
     * nothing.
     */
    private void buildExcludeCourseIdClause(StringBuilder sql)
    {
      if (StringUtil.notEmpty(_excludeCourseId))
      {
        sql.append(" AND cm.pk1 <> " + _excludeCourseId + " ");
      }
    }

    /** Entitlement parameters are collected for the domain join instead of being applied to the raw criteria. */
    private StringBuilder buildRawCourseWhereCriteria()
    {
      StringBuilder sql = new StringBuilder();
      boolean first = true;
      for (SearchParameter param : _params)
      {
        // Entitlements should not be applied to our raw criteria.
        if (!first && param._key != SearchKey.Entitlement)
          sql.append(" and ");

        // Each builder appends its own placeholders and parameters as it writes, so bind order
        // follows the parameter list.
        switch (param._key)
        {
          case DateCreated:
            buildDateClause(sql, param._op, param._value);
            break;
          case DurationDateRange:
            buildDateInRangeandEnrollmentByDaysClause(sql, param._value);
            break;
          case CourseId:
            buildWhereLikeClause(sql, "course_id", param);
            break;
          case CourseName:
            buildWhereLikeClause(sql, "course_name", param);
            break;
          case CourseDescription:
            buildWhereLikeClause(sql, "course_desc", param);
            break;
          case Instructor:
            buildInstructorClause(sql, param);
            break;
          case Availability:
            buildAvailabilityClause(sql, param._value);
            break;
          case CategoryId:
            buildCategoryIdClause(sql, param._value);
            break;
          case RowStatus:
            buildRowStatusClause(sql, param._value);
            break;
          case UserInstRole:
            buildUserInstRoleClause(sql, param._value);
            break;
          case Entitlement:
            // Recorded for the domain inner join.
            _entitlementParams.add(param);
            break;
          case Integrated:
            buildIntegratedClause(sql, param._value);
            break;
          case MembershipEnabledCategoryId:
            buildMembershipEnabledCategoryIdClause(sql, param._value);
            break;
          case DataSourceKey:
            buildDataSourceClause(sql, param);
            break;
          case Node:
            buildNodeFiltrationClause(sql, param);
            break;
          case Term:
            buildTermClause(sql, param);
            break;
          case TermId:
            buildTermIdClause(sql, param._value);
            break;
        }
        if (param._key != SearchKey.Entitlement)
          first = false;
      }

      // Still first means no clause was written (empty list or only entitlements), and 1 = 1 keeps
      // the CTE's WHERE valid.
      if (first)
        sql.append(" 1 = 1 ");

      return sql;
    }

    /**
     * Uses the organization collection for COMMUNITY and the course collection otherwise, null
     * included. With the node filter on it emits an " and ... NOT IN" of all node-linked courses
     * and ignores param; otherwise it binds param's value to mn.pk1, so param must then be
     * non-null.
     */
    private void buildNodeFiltrationClause(StringBuilder sql,
        SearchParameter param)
    {
      String collTable = (_serviceLevel == Course.ServiceLevel.COMMUNITY) ? "domain_organization_coll"
          : "domain_course_coll";

      if (filterNodeAssociatedCourse())
      {
        // Pull out all courses that are associated to at least one Node
        sql.append(" and cm.pk1 not in ( ");
        sql.append(" SELECT distinct d.course_main_pk1 ");
        sql.append(" FROM " + collTable + " d ");
        sql.append(" INNER JOIN mi_node mn ON d.domain_pk1 = mn.domain_pk1 ");
        sql.append(")");
      } else
      {
        // Pull all courses that are associated with the given node
        sql.append(" cm.pk1 in ( ");
        sql.append(" SELECT distinct d.course_main_pk1 ");
        sql.append(" FROM " + collTable + " d ");
        sql.append(" INNER JOIN mi_node mn ON d.domain_pk1 = mn.domain_pk1 ");
        sql.append(" WHERE mn.pk1 = ? ");

        // Keeps only associations whose parent domain is the node's own domain, so courses reached
        // through descendant domains are left out.
        if (isHideDescendantNodeAssociations())
        {
          sql.append(" and mn.domain_pk1 = d.parent_domain_pk1 ");
        }

        sql.append(" ) ");
        addParameter(param._value);
      }
    }

    /**
     * @return join clause for sorting by institution name
     */
    public String getJoinInstitutionNameClause()
    {
      // put together a subselect with just proxyInd='N' on the cli table and
      // join to that
      StringBuilder sb = new StringBuilder();
      // The li alias feeds the institution ORDER BY; courses without a non-proxy integration keep
      // null li columns through both left joins.
      sb.append(" left join ( select * from course_lms_integrations where is_proxy_ind='N' ) cli ");
      sb.append(" on cm.pk1=cli.course_pk1 ").append(" left join lms_integrations li ");
      sb.append(" on cli.lms_integrations_pk1=li.pk1 ");
      return sb.toString();
    }

    /**
     * @return join clause for sorting by data source key
     */
    public String getJoinDataSourceClause()
    {
      // Supplies ds for ORDER BY ds.batch_uid; courses without a data source still appear with a
      // null key.
      return " left join data_source ds on ( cm.data_src_pk1 = ds.pk1 ) ";
    }

    /**
     * @return join clause for sorting by term name
     */
    public String getJoinTermNameClause()
    {
      // Supplies t for ORDER BY t.name through left joins, so courses without a term are kept.
      return " left join course_term ct on cm.pk1 = ct.crsmain_pk1 left join (select pk1, name from term) t on ct.term_pk1 = t.pk1 ";
    }

    /**
     * Builds an inner join restricting courses to domains where the user's system role grants any
     * listed entitlement. Bind order is the user, then one value per entitlement; with a null
     * service level a UNION over organizations repeats the block. Two entitlements then bind user,
     * e1, e2, user, e1, e2.
     */
    private void buildDomainClause(StringBuilder sql)
    {
      StringBuilder orClause = new StringBuilder(" (");
      boolean first = true;

      // Added before the entitlement values because udv.user_pk1 = ? comes before the OR group in
      // the text.
      addParameter(_userId);

      for (SearchParameter param : _entitlementParams)
      {
        if (first)
        {
          orClause.append("sre.entitlement_uid = ? ");
          first = false;
        } else
          orClause.append("or sre.entitlement_uid = ? ");

        addParameter(param._value);
      }
      orClause.append(")");

      String domainView;

      if (_serviceLevel == Course.ServiceLevel.COMMUNITY)
      {
        domainView = "domain_organization_vw";
      } else
      {
        domainView = "domain_course_vw";
      }

      sql.append(" inner join ( ");
      sql.append(" select DISTINCT dcv.course_main_pk1 from " + domainView + " dcv, user_domain_vw udv, ");
      sql.append(" system_roles_entitlement sre ");
      sql.append(" where udv.user_pk1 = ? and udv.domain_pk1 = dcv.domain_pk1 ");
      sql.append(" and udv.system_role = sre.system_role and ").append(orClause.toString());

      // A null service level uses the course view above and also unions the organization view,
      // covering both kinds.
      if (_serviceLevel == null)
      {
        sql.append(" UNION ");
        sql.append(" select DISTINCT dcv.course_main_pk1 from domain_organization_vw dcv, user_domain_vw udv, ");
        sql.append(" system_roles_entitlement sre ");
        sql.append(" where udv.user_pk1 = ? and udv.domain_pk1 = dcv.domain_pk1 ");
        sql.append(" and udv.system_role = sre.system_role and ").append(orClause.toString());

        addParameter(_userId);

        for (SearchParameter param : _entitlementParams)
        {
          addParameter(param._value);
        }
      }

      sql.append(") d on cm.pk1=d.course_main_pk1 ");
    }

    /**
     * Only Contains on CourseId splits the value on spaces into words that must all match, each
     * becoming one like clause and one bound value. So "bio 101" gives two ANDed clauses bound to
     * "bio" and "101". An all-space value gives zero tokens and falls back to one clause with the
     * raw string.
     */
    private void buildWhereLikeClause(StringBuilder sql, String field,
        SearchParameter param)
    {
      String stringValue = (String) param._value;
      boolean first = true;
      String[] result = null;

      switch (param._op)
      {
        case Contains:
          switch (param._key)
          {
            case CourseId:
              StringTokenizer spaceToker = new StringTokenizer(stringValue, " ");
              if (spaceToker.countTokens() == 0)
                break;
              result = new String[spaceToker.countTokens()];
              int k = 0;
              while (spaceToker.hasMoreTokens())
              {
                String term = spaceToker.nextToken();
                result[k] = term;
                k++;
              }
              break;

          }

      }

      DbType dbType = getBbDatabase().getType();
      DbTypeProperties dbProperties = dbType.getProperties();
      DbTypeDML dml = dbType.getDML();

      // Single-clause path, for every operator other than Contains on CourseId and for values with
      // no words.
      if (result == null)
      {
        // On case-sensitive databases course ids match against lower_course_id, whose stored value
        // is lowercase, which is why the search value is lowercased below.
        if (param._key == SearchKey.CourseId && dbProperties.isCaseSensitive())
        {
          sql.append(" ").append(dml.like("lower_course_id", false, true, true)).append(" ");
        } else if (param._key == SearchKey.CourseDescription && dbProperties.isCaseSensitive())
        {
          sql.append(" ").append(dml.like(field, true, false, true)).append(" ");
        } else
        {
          sql.append(dml.like(field, dbProperties.isCaseSensitive(), true, true));
        }

        // The lower_course_id is a persisted lowercase value of course_id.
        // So, we should change the stringValue that we search against to be lowercase
        // if the course_id is lowercase.

        if (dbProperties.isCaseSensitive())
        {
          stringValue = stringValue.toLowerCase();
        }

        // Escaping comes before formatValue, so wildcards typed by the user are matched literally
        // and only the operator's own formatting can add pattern characters.
        stringValue = dml.escapeLikeWildcards(stringValue);
        addParameter(param._op.formatValue(stringValue));
      } else
      {
        // The same like choice, lowercasing and escaping as the single-clause path, repeated for
        // each word.
        for (int j = 0; j < result.length; j++)
        {
          if (first == false)
          {
            sql.append(" and ");
          }
          if (param._key == SearchKey.CourseId && dbProperties.isCaseSensitive())
          {
            sql.append(" ").append(dml.like("lower_course_id", false, true, true)).append(" ");
          } else if (param._key == SearchKey.CourseDescription && dbProperties.isCaseSensitive())
          {
            sql.append(" ").append(dml.like(field, true, false, true)).append(" ");
          } else
          {
            sql.append(dml.like(field, dbProperties.isCaseSensitive(), true, true));
          }

          if (dbProperties.isCaseSensitive())
          {
            result[j] = result[j].toLowerCase();
          }

          result[j] = dml.escapeLikeWildcards(result[j]);
          addParameter(param._op.formatValue(result[j]));

          first = false;
        }
      }
    }

    /**
     * NotBlank matches any course with a data source; any other operator runs a like match on
     * data_source.batch_uid.
     */
    private void buildDataSourceClause(StringBuilder sql, SearchParameter param)
    {
      if (param._op == SearchOperator.NotBlank)
      {
        sql.append("cm.data_src_pk1 is not null ");
      } else
      {
        sql.append("cm.data_src_pk1 in ( select pk1 from data_source where ");
        buildWhereLikeClause(sql, "batch_uid", param);
        sql.append(" ) ");
      }
    }

    /**
     * Matches courses where some user in a role that acts as instructor matches on user id, first
     * name or last name; the value is bound once for each of the three like clauses.
     */
    private void buildInstructorClause(StringBuilder sql, SearchParameter param)
    {
      sql.append(" cm.pk1 in (select ");
      sql.append("crsmain_pk1 from course_users cu, users u, course_roles cr where ");
      sql.append(" cu.users_pk1 = u.pk1 and cu.role = cr.course_role and cr.act_as_instructor_ind ='Y' and ( ");
      buildWhereLikeClause(sql, "user_id", param);
      sql.append(" or ");
      buildWhereLikeClause(sql, "firstname", param);
      sql.append(" or ");
      buildWhereLikeClause(sql, "lastname", param);
      sql.append(") ) ");
    }

    /**
     * Any operator other than IsNull, Equals and LessThan falls to the greater-than case, and
     * IsNull binds no value.
     */
    private void buildDateClause(StringBuilder sql, SearchOperator op, Object value)
    {
      switch (op)
      {
        case IsNull:
          sql.append("cm.dtcreated is null ");
          break;
        case Equals:
          sql.append("cm.dtcreated = ? ");
          addParameter(value);
          break;
        case LessThan:
          sql.append("cm.dtcreated < ? ");
          addParameter(value);
          break;
        default:
          sql.append("cm.dtcreated > ? ");
          addParameter(value);
          break;
      }
    }

    /**
     * Keeps courses open by duration. Duration 'D' checks the user's enrollment date against
     * days_of_use, 'T' checks the term dates, any other duration checks the course's own dates,
     * and any member whose role is neither S nor U passes. The value fills both cu.users_pk1
     * placeholders, so it must be a user id.
     */
    private void buildDateInRangeandEnrollmentByDaysClause(StringBuilder sql, Object value)
    {
      String now = _bbDatabase.getType().getFunctions().now();
      sql.append(" (((cm.DURATION='D' and ");
      sql.append("(select CASE WHEN "
      		+ (_bbDatabase.getType().getFunctions()).timestampNotOlderThanNDays(now, "cm.days_of_use", "cu.enrollment_date") + " THEN 'True' ELSE 'False' END  from course_users cu where cu.crsmain_pk1 =cm.pk1  and cu.users_pk1= ? ) ='True')");
      sql.append(" ) OR  (cm.DURATION!='D' and cm.duration <> 'T' and ");
      sql.append(getIsDateInRangeFunction(_bbDatabase, "start_date", "end_date"));
      sql.append(" ) OR ");
      sql.append("(cm.duration = 'T' and ");
      sql.append("cm.pk1 in (select crsmain_pk1 from course_term ct, term t where ct.term_pk1 = t.pk1 and ");
      sql.append(getIsDateInRangeFunction(_bbDatabase, "t.start_date", "t.end_date"));
      sql.append(")) OR ");
      sql
          .append("  ( (select CASE WHEN cu.role  !='S' and cu.role  !='U' THEN 'True' ELSE 'False' END  from course_users cu where cu.crsmain_pk1 =cm.pk1  and cu.users_pk1= ? ) ='True') )");
      addParameter(value);
      addParameter(value);
    }

    /**
     * Adds the schema prefix when the database type requires it for user functions, then tests
     * is_date_in_range against the current time.
     */
    private StringBuilder getIsDateInRangeFunction(BbDatabase bbDatabase, String startDate, String endDate)
    {
      StringBuilder sql = new StringBuilder();

      DbTypeFunctions functions = bbDatabase.getType().getFunctions();

      if (functions.requiresSchemaNameForUserFunctions())
      {
        sql.append(functions.getSchemaNameForUserFunctions()).append(".");
      }

      sql.append("is_date_in_range( ").append(startDate).append(", ").append(endDate).append(", ");
      sql.append(functions.now()).append(" ) = 'Y'");

      return sql;
    }

    /**
     * Three placeholders in text order: course available_ind, context user, term available_ind. A
     * true value binds Y, user, Y via booleanToYN. The role branch ignores the value, so non-S/U
     * members pass either way.
     */
    private void buildAvailabilityClause(StringBuilder sql, Object value)
    {
      sql.append(" ( ( (cm.honor_term_avail_ind = 'N' or cm.honor_term_avail_ind is null) and (cm.available_ind = ?   or ((select CASE WHEN cu.role  !='S' and cu.role  !='U' THEN 'True' ELSE 'False' END  from course_users cu where cu.crsmain_pk1 =cm.pk1  and cu.users_pk1= ? ) ='True')  )  ) OR ");
      sql.append("   (cm.honor_term_avail_ind = 'Y' and  ");
      sql.append("       cm.pk1 in (select crsmain_pk1 from course_term ct, term t where ct.term_pk1 = t.pk1 and t.available_ind = ?) ) ) ");
      addParameter(DbUtil.booleanToYN((Boolean) value));
      addParameter(ContextManagerFactory.getInstance().getContext().getUserId());
      addParameter(DbUtil.booleanToYN((Boolean) value));
    }

    /**
     * FULL uses the gateway category tables; COMMUNITY and null use the community tables.
     */
    private void buildCategoryIdClause(StringBuilder sql, Object value)
    {
      if (_serviceLevel == Course.ServiceLevel.FULL)
      {
        sql.append(" cm.pk1 in (select crsmain_pk1 from gateway_course_categories where gatewaycat_pk1 = ?)");
      } else
      {
        sql.append(" cm.pk1 in (select crsmain_pk1 from community_course_categories where commcat_pk1 = ?)");
      }
      addParameter(value);
    }
    
    private void buildMembershipEnabledCategoryIdClause(StringBuilder sql, Object value)
    {
      if (_serviceLevel == Course.ServiceLevel.FULL)
      {
        sql.append(" cm.pk1 in (select crsmain_pk1 from gateway_course_categories where gatewaycat_pk1 = ? and row_status=0)");
      } else
      {
        sql.append(" cm.pk1 in (select crsmain_pk1 from community_course_categories where commcat_pk1 = ? and row_status=0)");
      }
      addParameter(value);
    }
    

    /**
     * addRowStatusParameter supplies 0 with Equals; the operator is not used here.
     */
    private void buildRowStatusClause(StringBuilder sql, Object value)
    {
      sql.append(" cm.row_status").append(" = ?");
      addParameter(value);
    }

    /**
     * Value must be a Boolean. Exclusion happens only when it is false; the 1 = 1 branch keeps the
     * AND chain valid.
     */
    private void buildIntegratedClause(StringBuilder sql, Object value)
    {
      // if integrated ind is true, we want to retrieve all.
      boolean displayIntegrated = ((Boolean) value).booleanValue();

      // if it's false, we want to set crsmain_pk1 not in (select crsmain_pk1
      // from course_lms_integrations)
      if (!displayIntegrated)
      {
        sql.append(" (  cm.pk1 not in ( select course_pk1 from course_lms_integrations ) )");
      }
      else sql.append(" 1 = 1 ");
    }

    /**
     * A course passes if it has no category link, or one of its categories has row_status 0, is
     * available, and is unrestricted or allows one of the user's institution roles, primary or
     * secondary. The value fills both user placeholders, so it must be a user id.
     */
    private void buildUserInstRoleClause(StringBuilder sql, Object value)
    {

      if (_serviceLevel == Course.ServiceLevel.FULL)
      {
        sql.append(" ( ( cm.pk1 not in (");
        sql.append("       select crsmain_pk1 from gateway_course_categories ) )");
        sql.append("   OR");
        sql.append("   ( cm.pk1 IN (");
        sql.append("       select crm.pk1");
        sql.append("         from course_main crm, ");
        sql.append("              gateway_course_categories gcc,");
        sql.append("              gateway_categories gc");
        sql.append("        where crm.pk1 = gcc.crsmain_pk1");
        sql.append("              and gcc.gatewaycat_pk1 = gc.pk1");
        sql.append("              and gc.row_status = 0");
        sql.append("              and gc.available_ind = 'Y'");  
        sql.append("              and");
        sql.append("             ( gc.restrict_ind = 'N'");
        sql.append("               OR");
        sql.append("               ( SELECT count(*)");
        sql.append("                 FROM gateway_categories_roles gcr");
        sql.append("                 WHERE gcr.gateway_categories_pk1 = gc.pk1");
        sql.append("                       AND gcr.institution_roles_pk1 IN");
        sql.append("                         ( SELECT institution_roles_pk1");
        sql.append("                             FROM users u");
        sql.append("                             WHERE u.pk1 = ?");
        sql.append("                             UNION");
        sql.append("                             SELECT institution_roles_pk1");
        sql.append("                             FROM user_roles ur");
        sql.append("                             WHERE ur.users_pk1 = ? ) ) > 0");
        sql.append("              ) ) ) )");
      } else
      {
        sql.append(" ( ( cm.pk1 not in (");
        sql.append("       select crsmain_pk1 from community_course_categories ) )");
        sql.append("   OR");
        sql.append("   ( cm.pk1 IN (");
        sql.append("       select crm.pk1");
        sql.append("         from course_main crm, ");
        sql.append("              community_course_categories ccc,");
        sql.append("              community_categories cc");
        sql.append("        where crm.pk1 = ccc.crsmain_pk1");
        sql.append("               and ccc.commcat_pk1 = cc.pk1");
        sql.append("              and cc.row_status = 0");
        sql.append("              and cc.available_ind = 'Y'");  
        sql.append("              and");
        sql.append("             ( cc.restrict_ind = 'N'");
        sql.append("               OR");
        sql.append("               ( SELECT count(*)");
        sql.append("                 FROM community_categories_roles ccr");
        sql.append("                 WHERE ccr.community_categories_pk1 = cc.pk1");
        sql.append("                       AND ccr.institution_roles_pk1 IN");
        sql.append("                         ( SELECT institution_roles_pk1");
        sql.append("                             FROM users u");
        sql.append("                             WHERE u.pk1 = ?");
        sql.append("                             UNION");
        sql.append("                             SELECT institution_roles_pk1");
        sql.append("                             FROM user_roles ur");
        sql.append("                             WHERE ur.users_pk1 = ? ) ) > 0 )");
        sql.append("             ) ) )");
      }

      addParameter(value);
      addParameter(value);
    }
    
    /**
     * Like match on term name, limiting results to courses linked to such a term.
     */
    private void buildTermClause(StringBuilder sql, SearchParameter param)
    {
      sql.append(" cm.pk1 in (select ");
      sql.append("crsmain_pk1 from course_term ct, term t where ");
      sql.append(" ct.term_pk1 = t.pk1 and ( ");
      buildWhereLikeClause(sql, "name", param);
      sql.append(") ) ");
    }

    /**
     * Exact match on the term primary key through course_term.
     */
    private void buildTermIdClause(StringBuilder sql, Object value)
    {
      sql.append(" ( cm.pk1 in ");
      sql.append("(select crsmain_pk1 from course_term where term_pk1 = ?) )");
      addParameter(value);
    }

    /**
     * Build the overall service level clause.
     * @param sql the where clause being built
     */
    protected void appendServiceLevelClause(StringBuilder sql)
    {
      if (_serviceLevel == Course.ServiceLevel.FULL)
      {
        sql.append(" and service_level = 'F' ");
      } else if (_serviceLevel == Course.ServiceLevel.COMMUNITY)
      {
        sql.append(" and service_level = 'C' ");
      } else
      {
        // ALL
        sql.append(" and service_level <> 'S'  ");
      }
    }

    protected String generateOrderByClause()
    {
      StringBuilder sql = new StringBuilder();

      // AVAIL_SORT goes to SearchHelper's status ordering; every other key maps to columns here,
      // and unknown keys fall back to course_name.
      if (!AVAIL_SORT.equals(getSort()))
      {
        if (NAME_SORT.equals(getSort()))
          sql.append("order by cm.course_name ");
        else if (IDENTIFIER_SORT.equals(getSort()))
          sql.append("order by cm.course_id");
        else if (NAME_IDENTIFIER_SORT.equals(getSort()))
          sql.append("order by cm.course_name, cm.course_id ");
        else if (IDENTIFIER_NAME_SORT.equals(getSort()))
          sql.append("order by cm.course_id, cm.course_name ");
        else if (DATE_COL_SORT.equals(getSort()))
          sql.append("order by cm.dtcreated");
        else if (INSTITUTION_SORT.equals(getSort()))
        {
          String localInstitutionName = GeneralUtil.getLocalInstitutionName();
          // escape quotes for the SQL literal
          if (localInstitutionName != null)
          {
            // Doubles single quotes because the name is written as a literal, so O'Neil becomes
            // O''Neil.
            localInstitutionName = localInstitutionName.replace("'", "''");
          }

          // Courses whose li.short_name is null sort under the local institution name.
          sql.append(" order by case when li.short_name is null then N'");
          sql.append(localInstitutionName);
          sql.append("' else li.short_name end ");

        } else if (DATA_SOURCE_KEY_SORT.equals(getSort()))
        {
          sql.append(" order by ds.batch_uid ");
        } else if (TERM_SORT.equals(getSort()))
        {
          sql.append(" order by t.name ");
        }
        else
          sql.append("order by cm.course_name ");

        // In two-column sorts SQL applies desc only to the last column, so for
        // NAME_IDENTIFIER_SORT course_name stays ascending.
        if (!isAscending())
          sql.append(" desc ");
      } else
      {
        if (AVAIL_SORT.equals(getSort()))
        {
          // This test always holds on this branch.
          sql.append(SearchHelper.generateOrderByStatusClause("cm", "row_status", "available_ind", isAscending()));
        }
      }
      return sql.toString();
    }
  }

  /**
   * Static wrappers call the matching instance methods.
   */
  public static void addEntitlementParameter(CourseSearch cs)
  {
    cs.addEntitlementParameter();
  }

  public static void addEmarketPlaceEntitlementParameter(CourseSearch cs)
  {
    cs.addEmarketPlaceEntitlementParameter();
  }

  public static void addRowStatusParameter(CourseSearch cs)
  {
    cs.addRowStatusParameter();
  }

  public static void addIntegratedCourseParameter(CourseSearch cs, boolean displayIntegrated)
  {
    cs.addIntegratedCourseParameter(displayIntegrated);
  }

  /**
   * Convenience method for ascending flag.
   *
   * @param ascending boolean
   */
  public void setAscending(boolean ascending)
  {
    _query.setAscending(ascending);
  }

  /**
   * Convenience method for pageSize.
   *
   * @param pageSize int
   */
  public void setPageSize(int pageSize)
  {
    _query.setPageSize(pageSize);
  }

  /**
   * Convenience method for currentPage.
   *
   * @param currentPage int
   */
  public void setCurrentPage(int currentPage)
  {
    _query.setCurrentPage(currentPage);
  }

  /**
   * Adds a Node parameter whose id is bound to mn.pk1 when the CTE is built, unless the node
   * filter flag turns the clause into the NOT IN form.
   */
  public void setNodeParameter(Id nodeId)
  {
    SearchParameter nodeParam = new SearchParameter(SearchKey.Node, nodeId, SearchOperator.Equals);

    addParameter(nodeParam);
  }

  public void setFilterNodeAssociatedCourse(boolean filterNodeAssociatedCourse)
  {
    _filterNodeAssociatedCourse = filterNodeAssociatedCourse;
  }

  public boolean filterNodeAssociatedCourse()
  {
    return _filterNodeAssociatedCourse;
  }

  public void setHideDescendantNodeAssociations(boolean hideDescendantNodeAssociations)
  {
    _hideDescendantNodeAssociations = hideDescendantNodeAssociations;
  }

  public boolean isHideDescendantNodeAssociations()
  {
    return _hideDescendantNodeAssociations;
  }

  /**
   * Convenience method for getRowCount().
   *
   * @return int
   */
  public int getRowCount()
  {
    // Returns -1 only when no query exists; otherwise it uses the base class total.
    if (null != _query)
    {
      return getTotalCount();
    } else
    {
      return -1;
    }
  }

  /**
   * Convenience method for getUsePaging().
   *
   * @return boolean
   */
  public boolean getUsePaging()
  {
    return _query.isUsePaging();
  }

  /**
   * Convenience method for setUsePaging()
   *
   * @param usePaging boolean
   */
  public void setUsePaging(boolean usePaging)
  {
    _query.setUsePaging(usePaging);
  }

  //
  // add constraints functions
  //
  public void addEntitlementParameter()
  {
    // The entitlement is chosen from the service level at call time, so set the service level
    // first; the null operator is never read for Entitlement parameters.
    String entitlement = (_serviceLevel == Course.ServiceLevel.COMMUNITY
        ? "system.org.VIEW"
        : "system.course.VIEW");
    SearchParameter param = new SearchParameter(SearchKey.Entitlement, entitlement, null);
    addSearchParameter(param);
  }

  public void addEmarketPlaceEntitlementParameter()
  {
    // Same as addEntitlementParameter with the ecommerce view entitlements; both helpers append,
    // and several entitlements are ORed in the domain join.
    String entitlement = (_serviceLevel == Course.ServiceLevel.COMMUNITY
        ? "system.org.ecommerce.VIEW"
        : "system.course.ecommerce.VIEW");

    SearchParameter param = new SearchParameter(SearchKey.Entitlement, entitlement, null);
    addSearchParameter(param);
  }

  public void setCrossListFilter(CrossListFilterMode crossListFilterMode)
  {
    _crossListFilterMode = crossListFilterMode;
  }

  /**
   * Parses an external course id into a PkId and keeps its pk1 text. A parse failure clears the
   * exclusion, while an empty or null argument leaves any earlier value unchanged.
   */
  public void setExcludeCourseId(String excludeCourseId)
  {
    if (StringUtil.notEmpty(excludeCourseId))
    {
      try
      {
        PkId pkId = (PkId) Id.generateId(Course.DATA_TYPE, excludeCourseId);
        _excludeCourseId = IdWrapper.getPk1AsString(pkId);
      } catch (PersistenceException e)
      {
        _excludeCourseId = null;
      }
    }
  }

  public void addRowStatusParameter()
  {
    SearchParameter param = new SearchParameter(SearchKey.RowStatus, 0, SearchOperator.Equals);
    addSearchParameter(param);
  }

  public void addIntegratedCourseParameter(boolean displayIntegrated)
  {
    // The Boolean value decides in buildIntegratedClause whether integrated courses are excluded.
    SearchParameter param = new SearchParameter(SearchKey.Integrated, displayIntegrated, SearchOperator.Equals);
    addSearchParameter(param);
  }

  public void addSearchParameter(SearchParameter param)
  {
    addParameter(param);
  }

  public PagedUnmarshallSelectQuery getQuery()
  {
    return _query;
  }

  /**
   * Appends without checking duplicates; each duplicate becomes its own AND term in the CTE.
   */
  public void addParameter(SearchParameter param)
  {
    _params.add(param);
  }

  /**
   * Find a search parameter by its key. Important: only returns the first
   * matching SearchParameter if there are many with the same key.
   * 
   * @param paramToFind the key to look for
   * @return the first matching parameter, or null if none
   */
  public SearchParameter findSearchParameter(SearchKey paramToFind)
  {
    if (CollectionUtils.isEmpty(_params))
    {
      return null;
    }

    for (SearchParameter param : _params)
    {
      // Keys are enum constants, so identity comparison is enough.
      if (param._key == paramToFind)
      {
        return param;
      }
    }

    return null;
  }

  /**
   * Immutable triple read directly by CourseSearch and its query. The value's type depends on the
   * key: String for like-based keys, Boolean for Availability and Integrated, an Id for Node, and
   * a user id for DurationDateRange and UserInstRole.
   */
  public static class SearchParameter
  {
    private final SearchKey _key;
    private final Object _value;
    private final SearchOperator _op;

    public SearchParameter(SearchKey key, Object value, SearchOperator op)
    {
      _key = key;
      _value = value;
      _op = op;
    }

    public SearchKey getKey()
    {
      return _key;
    }

    public Object getValue()
    {
      return _value;
    }

    public SearchOperator getOperator()
    {
      return _op;
    }
  }
}
