/*
 * Builds and holds a parameterized SQL select over the users table for user searches. Callers add
 * SearchParameter entries and set boolean flags on the outer object, and the inner UserSearchQuery
 * reads them when it generates the select, from, where and order by text. The where clause is
 * built in a fixed order: joins needed by the sort, course scoping taken from the current context,
 * one clause per parameter in insertion order, node filtering, then user and directory filters.
 * Each bind value is added in the same order as its placeholder. The static factory methods hand
 * their work to SearchHelper.
 */
package blackboard.persist.user;

import blackboard.data.role.RoleUtil;
import blackboard.db.DbType;
import blackboard.db.DbTypeDML;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbTypeProperties;
import blackboard.db.SQLFunction;
import blackboard.persist.Id;
import blackboard.persist.SearchHelper;
import blackboard.persist.SearchOperator;
import blackboard.persist.impl.AbstractSearchQuery;
import blackboard.persist.impl.BaseSearch;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.PagedUnmarshallSelectQuery;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.SystemRole;
import blackboard.platform.workctx.WorkContextInfo;
import blackboard.util.GeneralUtil;
import blackboard.util.StringUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;

/**
 * A User Search, allows you to search for users in your Blackboard database.
 *
 */
@PublicAPI
public class UserSearch extends BaseSearch
{

  /**
   *  Keys to search by
   *
   */
  public enum SearchKey
  {
    // String keys
    FamilyName, GivenName, Email, StudentId, DataSourceKey, UserName,
    // Date Keys
    LastLoginDate,
    // Numeric Keys
    CourseEnrollmentCount, OrgEnrollmentCount,
    // Dual Keys
    SystemRoles, Entitlement, CourseUser, Activity, Node, Enroll, EntitlementFilter;

    /**
     * @return true if the key can take a text operator
     */
    public boolean nameKey()
    {
      // Relies on declaration order. The range FamilyName..UserName covers exactly the six string
      // keys, including DataSourceKey. Reordering the constants, or inserting one inside that
      // span, changes which keys accept text operators.
      return EnumSet.range(FamilyName, UserName).contains(this);
    }

    /**
     * Shortcut for name()
     * 
     * @return the name as a string
     */
    public String getName()
    {
      return name();
    }

  }
  
  /**
   * When false, Entitlement parameters produce no SQL at all.
   */
  private boolean _checkSysRoleEntitlement = true;
  /**
   * When true, appendFilterUserClause adds a row_status condition bound to 0.
   */
  private boolean _onlyShowEnabled = false;
  private boolean _hideGuest = false;
  private boolean _publicInfoOnly = false;
  /**
   * Defaults to true, and either constructor overwrites it when the context user id is valid. When
   * false, the where clause excludes users holding the system administrator role, whether directly
   * or through domain_admin.
   */
  private boolean _adminSearching = true;
  /**
   * Read only when the current context has a course. True selects users not enrolled in that
   * course; false selects users who are.
   */
  private boolean _enrollSearch = false;
  /**
   * When true, the node clause excludes every user associated with any node and ignores the Node
   * parameter's value. The where clause also gets one extra such clause after the parameter loop.
   */
  private boolean _filterNodeAssociatedUser = false;
  /**
   * Adds the mn.domain_pk1 = d.parent_domain_pk1 condition to the node inclusion subquery.
   */
  private boolean _hideDescendantNodeAssociations = false;
  private boolean _excludeUsersWithHiddenEmail = false;

  /**
   * Read in insertion order by generateWhereClause, so clauses and their binds follow the order
   * parameters were added. Nothing removes entries, and a duplicate key yields a repeated clause.
   */
  protected List<SearchParameter> _params = new ArrayList<SearchParameter>();

  /**
   * Objects of this class are needed to construct queries for user searches.
   *
   */
  public static class SearchParameter
  {
    /**
     * The value type depends on the key. Name keys and Activity hold a String, SystemRoles holds a
     * List of String, and enrollment counts hold an Integer. LastLoginDate holds a java.util.Date
     * and Node holds an Id. The operator is null for Activity, Entitlement, Node and
     * EntitlementFilter.
     */
    private final SearchKey _key;

    private final Object _value;

    private final SearchOperator _op;

    public SearchParameter(SearchKey key, Object value, SearchOperator op)
    {
      _key = key;
      _value = value;
      _op = op;
    }

    public SearchKey getSearchKey()
    {
      return _key;
    }

    public Object getValue()
    {
      return _value;
    }

    public SearchOperator getSearchOperator()
    {
      return _op;
    }
  }
 

  /**
   * Overloaded constructor using paging.
   * 
   * @param currentPage the page to view
   * @param pageSize the number of records shown on a page
   * @param sortCol the column on which to sort
   * @param sortDir the direction in which to sort
   */
  public UserSearch(int currentPage, int pageSize, String sortCol, String sortDir)
  {
    // The context user id is stored on the query for later binding in the entitlement clause.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    _query = new UserSearchQuery(ctx.getUserId());

    _query.setUsePaging(true);
    _query.setCurrentPage(currentPage);
    _query.setPageSize(pageSize);

    if (StringUtil.notEmpty(sortDir))
    {
      // Only the exact string "ASCENDING" sets ascending, so "ascending" or "DESC" both give
      // descending. An empty value leaves the query's own default.
      _query.setAscending(sortDir.equals("ASCENDING"));
    }
    // "userLastName" matches none of the query's sort constants, so generateOrderByClause falls
    // through to u.lastname.
    _query.setSort(StringUtil.notEmpty(sortCol) ? sortCol : "userLastName");

    // Searchers who are not system administrators do not see system administrators.
    if (Id.isValid(ctx.getUserId()))
    {
      // Without a valid user id, _adminSearching keeps its default of true and administrators are
      // not filtered out.
      setAdminSearching(RoleUtil.isUserSystemAdmin(ctx.getUser()));
    }
  }

  /**
   * Creates a search without paging, sorted by last name.
   */
  public UserSearch()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    _query = new UserSearchQuery(ctx.getUserId());
    // Same setup as the paging constructor but without page number, size or direction.
    _query.setUsePaging(false);
    _query.setSort("userLastName");
    // Searchers who are not system administrators do not see system administrators.
    if (Id.isValid(ctx.getUserId()))
    {
      setAdminSearching(RoleUtil.isUserSystemAdmin(ctx.getUser()));
    }
  }

  /**
   * 
   * @param searchKey the key to search by
   * @param searchOp the operator to search by
   * @param searchText the String to look for
   */
  public void setNameParameter(SearchKey searchKey, SearchOperator searchOp,
      String searchText)
  {
    // Rejects any key outside the six string keys and any non-text operator. For example,
    // LastLoginDate with any operator throws.
    if(searchKey.nameKey() && searchOp.textOperator())
    {
      SearchParameter param = new SearchParameter(searchKey, searchText, searchOp);
      addParameter(param);
    } else {
      throw new IllegalArgumentException("Illegal operator or key.");
    }
  }

  public void setActivityParameter(String activityCount)
  {
    // The count stays a String and is parsed with Long.valueOf only when the where clause is
    // generated, so a non-numeric value fails at that point rather than here.
    SearchParameter activeParam = new SearchParameter(SearchKey.Activity,
        activityCount, null);  
    addParameter(activeParam);
  }

  /**
   * 
   * @param list the system role identifiers to search for
   */
  public void setRoleParameter(List<String> list)
  {
    // A null or empty list is rejected here, so the role clause always has at least one
    // placeholder.
    if(list == null || list.size() == 0)
    {
      throw new IllegalArgumentException();
    }

    SearchParameter roleParam = new SearchParameter(SearchKey.SystemRoles,
        list, SearchOperator.In);

    addParameter(roleParam);
  }

  /**
   * 
   * sets the feature entitlement for the session.
   */
  public void setEntitlementParameter()
  {
    // The fixed entitlement string is bound as entitlement_uid, but only when the searcher lacks
    // that entitlement and _checkSysRoleEntitlement is true.
    SearchParameter entitlementParam = new SearchParameter(SearchKey.Entitlement,
        "system.user.VIEW", null);
    addParameter(entitlementParam);
  }
  
  public void setNodeParameter(Id nodeId)
  {
    // The id is bound as mn.pk1 unless _filterNodeAssociatedUser is set, in which case it is
    // ignored.
    SearchParameter nodeParam = new SearchParameter(SearchKey.Node,
        nodeId, null);
    addParameter(nodeParam);
  }

  /**
   *
   * @param count the number of enrollments by which to search
   * @param op the boolean operator ( < | > | = ) 
   * @param course boolean condition (course|org)
   */
  public void setEnrollmentParameter(int count, SearchOperator op, boolean course)
  {
    // The count is boxed to an Integer and bound against the result of the enrollment-count
    // function. The course flag picks the course or org key.
    if(!op.numericOperator())
    {
      throw new IllegalArgumentException();
    }

    SearchKey key;

    if(course)
    {
      key = SearchKey.CourseEnrollmentCount;
    } else {
      key = SearchKey.OrgEnrollmentCount;
    }

    SearchParameter enrollParam = new SearchParameter(key, Integer.valueOf(count), op);
    addParameter(enrollParam);
  }

  /**
   * @param op boolean operator (< | > | =) 
   * @param value the date to search by
   */
  public void setLoginDateParameter(SearchOperator op , Calendar value)
  {
    // The operator is checked before the Calendar is read. The Calendar's instant is stored as a
    // java.util.Date and later truncated to a java.sql.Date.
    if(!op.dateOperator())
    {
      throw new IllegalArgumentException();
    }

    SearchParameter loginDateParam = new SearchParameter(SearchKey.LastLoginDate, value.getTime(), op);
    addParameter(loginDateParam);
  }
  
  public void setEntitlementFilterParameter(String entitlementFilter)
  {
    // A null or empty filter is accepted here but produces no SQL.
    SearchParameter entitlementFilterParam = new SearchParameter(SearchKey.EntitlementFilter, entitlementFilter, null);
    addParameter(entitlementFilterParam);
  }

  /**
   * Returns the live query shared with this search, so changes made through it affect later SQL
   * generation.
   */
  public PagedUnmarshallSelectQuery getQuery()
  {
    return _query;
  }

  public void addParameter(SearchParameter param)
  {
    // No validation is done. The CourseUser and Enroll keys have no case in generateWhereClause,
    // so parameters with those keys add nothing.
    _params.add(param);
  }

  /**
   * An inner, non-static class, so it reads the outer flags and _params each time SQL is
   * generated. Flags set after construction still take effect.
   */
  protected class UserSearchQuery extends AbstractSearchQuery
  {
    private static final String AVAIL_SORT = "avail";
    private static final String AVAILABLE_SORT = "available";
    private static final String EMAIL_ADDRESS_SORT = "userEmailAddress";
    private static final String STUDENT_ID_SORT = "userStudentId";
    private static final String USERNAME_SORT = "username";
    private static final String FIRST_NAME_SORT = "userFirstName";
    private static final String INSTITUTION_NAME_SORT = "institutionName";
    private static final String DATA_SOURCE_KEY_SORT = "dataSourceKey";


    /**
     * Restricts UserDbMap.MAP to these properties. The select column list and the unmarshaller
     * both use the resulting map.
     */
    private final String[] _fields = {"id", "BatchUid", "Title", "FamilyName",
        "MiddleName", "GivenName", "OtherName", "Suffix", "UserName",
        "StudentId", "Email", "RowStatus", "IsAvailable", "SystemRole", "DataSourceId",
        "CloudId", "CloudAvatarURL" };

    /**
     * Not final, because overrideFieldsMap replaces it from the outer class.
     */
    private FilteredDbObjectMap _map = new FilteredDbObjectMap(UserDbMap.MAP, _fields);

    /**
     * Bound as udv.user_pk1 in the entitlement clause.
     */
    private Id _userId;

    public UserSearchQuery(Id userId)
    {
      _userId = userId;
    }

    protected DbUnmarshaller createUnmarshaller()
    {
      // The alias "u" must match the alias in generateFromClause and in generateSelectColumns.
      return new DbBbObjectMapUnmarshaller(_map, "u");
    }

    public String generateSelectColumns()
    {
      StringBuilder sql = new StringBuilder();
      sql.append("select ").append(_map.getSelectColumnListSql("u"));
      return sql.toString();
    }

    public String generateFromClause()
    {
      StringBuilder sql = new StringBuilder();

      // Only the users table appears here. Joins needed for sorting are emitted at the start of
      // the where clause text so they follow this text.
      sql.append(" from users u ");

      return sql.toString();
    }

    public String generateWhereClause()
    {
      StringBuilder sql = new StringBuilder();

      // The course is read from the context at generation time, not at construction.
      Id courseId  = ContextManagerFactory.getInstance().getContext().getCourseId();

      if(courseId.equals(Id.UNSET_ID))
      {
        // These joins supply the tt and ds aliases used by generateOrderByClause, and only when
        // the sort key needs them.
        if (getSort().equals(INSTITUTION_NAME_SORT))
        {
          sql.append(getJoinInstitutionNameClause());          
        }
        else if (getSort().equals(DATA_SOURCE_KEY_SORT))
        {
          sql.append(getJoinDataSourceClause());  
        }
        // This branch ends with " where " and the course branches end with " and ". Name, date,
        // count, role and data source clauses start with a bare condition, while entitlement,
        // activity, node and entitlement-filter clauses start with " and ".
        sql.append(" where ");
      } else {
        if (getEnrollSearch()) {
          // if we're doing it for adding an enrollment
          if (getSort().equals(INSTITUTION_NAME_SORT))
          {
            sql.append(getJoinInstitutionNameClause());          
          }
          else if (getSort().equals(DATA_SOURCE_KEY_SORT))
          {
            sql.append(getJoinDataSourceClause());  
          }
          // Selects users with no course_users row for the course, whatever that row's status.
          sql.append(" where u.pk1 NOT IN ");
          sql.append(" ( select users_pk1 from course_users cu where cu.crsmain_pk1 = ? ");
          sql.append(" ) and ");
        }
        else { // if we're doing it for normal usage browsing
          if (getSort().equals(INSTITUTION_NAME_SORT))
          {
            sql.append(getJoinInstitutionNameClause());          
          }
          else if (getSort().equals(DATA_SOURCE_KEY_SORT))
          {
            sql.append(getJoinDataSourceClause());  
          }
          // Comma join that keeps only users whose enrollment row for the course has row_status 0.
          sql.append(", course_users cu");
          sql.append(" where cu.users_pk1 = u.pk1");
          sql.append(" and cu.crsmain_pk1 = ?");
          sql.append(" and cu.row_status = 0"); //AND enrollment row status = 0
          sql.append(" and ");        
        }
        
        // Both course branches contain exactly one placeholder for crsmain_pk1. It is added before
        // the loop so it matches its position in the text.
        addParameter(courseId);
      }

      for(SearchParameter param : _params)
      {
        switch(param.getSearchKey())
        {
        case GivenName:
          buildWhereLikeClause(sql, "firstname", param);
          break;

        case FamilyName:
          buildWhereLikeClause(sql, "lastname", param);
          break;
          
        case UserName:
          buildWhereLikeClause(sql, "user_id", param);
          break;          

        case StudentId:
          buildWhereLikeClause(sql, "student_id", param);
          break;

        case Email:
          buildWhereLikeClause(sql, "email", param);
          break;

        case LastLoginDate:
          buildDateClause(sql, param);
          break;

        case CourseEnrollmentCount:
          buildCountEnrollmentClause(sql, true, param);
          break;

        case OrgEnrollmentCount:
          buildCountEnrollmentClause(sql, false, param);
          break;

        case SystemRoles:
          buildSystemRoleClause(sql, param);
          break;

        case Entitlement:
          // Skipped entirely when _checkSysRoleEntitlement is false.
          if (_checkSysRoleEntitlement)
            buildEntitlementClause(sql, param);
          break;

        case Activity:
          buildActivityClause(sql, param);
          break;
          
        case DataSourceKey:
          buildDataSourceClause(sql, param);
          break;
        case Node:
          buildNodeFiltrationClause(sql, param);
          break;
        case EntitlementFilter:
          buildEntitlementFilterClause(sql, param);
          break;
        }
      }

      // Passing null is fine because, with the flag set, the node clause never reads its
      // parameter.
      if(filterNodeAssociatedUser())
      {
        buildNodeFiltrationClause(sql, null);
      }
      
      // Fixed filters come last so their binds follow all parameter binds.
      appendFilterUserClause(sql);
      appendUserDirectoryClause(sql);

      return sql.toString();
    }

    private void buildNodeFiltrationClause(StringBuilder sql,
        SearchParameter param)
    {
      // Exclusion mode has no placeholder. Inclusion mode binds the node id.
      if(filterNodeAssociatedUser())
      {
        sql.append(" and u.pk1 not in ( ");
        sql.append(" SELECT distinct d.user_pk1 ");
        sql.append(" FROM domain_user_coll d ");
        sql.append(" INNER JOIN mi_node mn ON d.domain_pk1 = mn.domain_pk1 )");
      }
      else
      {
        sql.append(" and u.pk1 in ( ");
        sql.append(" SELECT distinct d.user_pk1 ");
        sql.append(" FROM domain_user_coll d ");
        sql.append(" INNER JOIN mi_node mn ON d.domain_pk1 = mn.domain_pk1 ");
        sql.append(" WHERE mn.pk1 = ? ");
        if(isHideDescendantNodeAssociations())
        {
          sql.append(" and mn.domain_pk1 = d.parent_domain_pk1 ");
        }
        sql.append(" ) ");
        // Only reached with a real parameter, because the null-parameter call happens only when
        // the flag is set.
        addParameter(param.getValue());      
      }
    }

    protected void buildEntitlementClause(StringBuilder sql, SearchParameter param)
    {
      // Without a work context the entitlement is not checked, hasUserView stays false, and the
      // restricting clause is added.
      boolean hasUserView = false;
      WorkContextInfo wci = ContextManagerFactory.getInstance().getContext().getWorkContext();
      if (wci != null) {
        hasUserView = SecurityUtil.userHasEntitlement("system.user.VIEW");
      }
     
      // A searcher with the entitlement sees everyone. Otherwise results are limited to users in a
      // domain where the searcher's system role grants the entitlement. The user id is bound
      // before the entitlement to match placeholder order.
      if (!hasUserView)
      {
      	sql.append("    and exists ");
      	sql.append("      ( select 1 from domain_user_vw duv ");
        sql.append("      , user_domain_vw udv ");
        sql.append("      , system_roles_entitlement sre  ");
        sql.append("      where udv.domain_pk1 = duv.domain_pk1 ");
        sql.append("      and udv.system_role = sre.system_role ");
        sql.append("      and u.pk1=duv.user_pk1 ");
        sql.append("      and udv.user_pk1 = ? ");
        sql.append("      and sre.entitlement_uid = ? ");
        sql.append("      )  ");
        
        addParameter(_userId);
        addParameter(param.getValue());
      }
        
    }
    
    protected void buildEntitlementFilterClause(StringBuilder sql, SearchParameter param){
        // A null or empty filter adds neither text nor a bind.
        if (param.getValue() == null || param.getValue().toString().isEmpty())
          return;

        sql.append(" and u.pk1 in ( ");
        sql.append(" select udv.user_pk1 ");
        sql.append("   from user_domain_vw udv ");
        sql.append("        inner join system_roles_entitlement sre on sre.system_role = udv.system_role ");
        sql.append("  where sre.entitlement_uid = ? ");
        sql.append(" ) ");
        addParameter(param.getValue());
        }    
    
    protected void buildWhereLikeClause(StringBuilder sql, String field,
        SearchParameter param)
    {
      // The value must be a String, which setNameParameter ensures.
      String value = (String) param.getValue();

      DbType dbType = getBbDatabase().getType();
      DbTypeProperties dbProperties = dbType.getProperties();
      SQLFunction cast = dbType.getFunctions().getFunction("cast");
            
      // Handle NotBlank queries
      if(param.getSearchOperator().equals(SearchOperator.NotBlank))
      {
        // NULLIF turns an empty string into null, so both null and empty values are excluded. No
        // bind is added and the parameter value is unused.
        sql.append("NULLIF( " + cast.render(field,"string") + ", '' ) is not null ");
        return;
      }
      DbTypeDML dml = _bbDatabase.getType().getDML();
      
      // UserName always passes false as the second argument. Other fields pass the database's
      // case-sensitivity property.
      if (param._key == SearchKey.UserName) {
        sql.append(dml.like(field, false, true, true));
      }
      else {
        sql.append(dml.like(field, dbProperties.isCaseSensitive(), true, true));
      }
      // On a case-sensitive database the search text is lowercased before binding.
      if(dbProperties.isCaseSensitive())
        value = value.toLowerCase();

		// Escaping runs on the user's text before formatValue, so anything formatValue adds is not
		// escaped.
		value = dml.escapeLikeWildcards(value);
      addParameter(param.getSearchOperator().formatValue(value));
    }

    protected void buildDateClause(StringBuilder sql, SearchParameter param)
    {
      // Converted before the switch, so even IsNull needs a non-null Date value.
      Date sqlDate = new Date(((java.util.Date) param.getValue()).getTime());

      switch(param.getSearchOperator())
      {
      case IsNull:
        sql.append("last_login_date is null ");
        break;

      case Equals:
        sql.append("last_login_date = ? ");
        addParameter(sqlDate);
        break;

      case LessThan:
        sql.append("last_login_date < ? ");
        addParameter(sqlDate);
        break;

      // Covers GreaterThan and any other date operator.
      default:
        sql.append("last_login_date > ? ");
        addParameter(sqlDate);
      break; 
      }
    }

    protected void buildCountEnrollmentClause(StringBuilder sql, boolean course,
        SearchParameter param)
    {
      String function;
      if(course)
      {
        function = "count_course_enrollments";
      } else {
        function = "count_org_enrollments";
      }
            
      DbTypeFunctions functions = _bbDatabase.getType().getFunctions();

      // Some database types need the schema name before user-defined functions.
      if (functions.requiresSchemaNameForUserFunctions())
        sql.append(functions.getSchemaNameForUserFunctions()).append(".");

      sql.append(function + "( u.pk1 ) ");
      switch(param.getSearchOperator())
      {
      case LessThan:
        sql.append(" < ? ");
        break;

      case GreaterThan:
        sql.append(" > ? ");
        break;

      // Equals and any other numeric operator compare with "=".
      default:
        sql.append(" = ? ");
      }
      addParameter(param.getValue());
    }

    protected void buildActivityClause(StringBuilder sql, SearchParameter param)
    {
      java.util.Date lastAccessDate = new java.util.Date();
      long lastAccessDateLong = lastAccessDate.getTime();
      // Days are converted to milliseconds in long arithmetic. For example, "7" gives 7 ×
      // 86,400,000 = 604,800,000 ms before now, so the clause keeps users who logged in within the
      // last seven days.
      lastAccessDate.setTime(lastAccessDateLong - Long.valueOf((String) param.getValue())
          * 24 * 60 * 60 * 1000);

      Date sqlDate = new Date(lastAccessDate.getTime());
      sql.append(" and u.last_login_date > ? ");

      addParameter(sqlDate);
    }

    protected void buildDataSourceClause(StringBuilder sql, SearchParameter param)
    {
      // NotBlank needs no bind. Otherwise the data source batch_uid is matched with the same like
      // logic as the name fields.
      if (param.getSearchOperator().equals(SearchOperator.NotBlank))
      {
        sql.append("u.data_src_pk1 is not null ");
      } else
      {
        sql.append("u.data_src_pk1 in ( select pk1 from data_source where ");
        buildWhereLikeClause(sql, "batch_uid", param);
        sql.append(" ) ");
      }
    }

    @SuppressWarnings("unchecked")
    protected void buildSystemRoleClause(StringBuilder sql, SearchParameter param)
    {
      // Two roles give "( ?, ? ) ".
      String roleList = buildRoleList(param); 
      // Any operator other than In yields "not in", as with the NotEquals used for hiding
      // administrators.
      String inStr = SearchOperator.In.equals(param.getSearchOperator()) ? "in" : "not in";
      sql.append(String.format( 
            " ( system_role %s %s or exists ( select da.system_role from domain_admin da, domain d " +
            "  where da.user_pk1 = u.pk1 and da.domain_pk1 = d.pk1 and da.system_role %s %s ) ) ", inStr, roleList, inStr, roleList ));
      // The role list appears twice in the format string, once for u.system_role and once for
      // domain_admin, so its values are bound twice. For example, [A, B] binds A, B, A, B.
      addAllParameters((List)  param.getValue()); 
      addAllParameters((List)  param.getValue());     
    }

    
    protected String buildRoleList(SearchParameter param)
    {
      // Only the list size matters here. The loop writes one placeholder per element, with commas
      // between them.
      StringBuffer clause = new StringBuffer("( ");
      int i = 1;
      @SuppressWarnings("unchecked")
      List<String> roleList = (List<String>) param.getValue();
      for(String s : roleList) { 
        clause.append("?");
        if(i<roleList.size())
        {
          clause.append(", ");
        }
        i++;
      }   
      clause.append(" ) ");
      
      return clause.toString();
      
    }
    
    protected void appendFilterUserClause(StringBuilder sql)
    {
      // These two user ids are always excluded, with no bind values.
      sql.append(" and u.user_id not in ('integration', 'root_admin') ");
      if(isOnlyShowEnabled())
      {
        sql.append(" and u.row_status = ? ");
        addParameter(0);
      }
      if (!_adminSearching)
      {
      	sql.append(" and ");
      	
      	// Reuses the role clause with NotEquals, so users holding the system administrator role
      	// directly or through domain_admin are dropped.
      	buildSystemRoleClause(sql, new SearchParameter( SearchKey.SystemRoles, 
      			 Arrays.asList( new String[] { SystemRole.Ident.SystemAdmin.getIdentifier()}),
      			SearchOperator.NotEquals));
      }      
      if(_hideGuest)
      {
        sql.append(" and u.user_id != ? ");
        addParameter("guest");
      }
    }

    protected void appendUserDirectoryClause(StringBuilder sql)
    {
        if (_publicInfoOnly)
        {
          // Literal conditions with no bind values.
          sql.append(" and u.public_ind = 'Y' and u.available_ind = 'Y' and u.row_status = 0 ");
        }

        if (_excludeUsersWithHiddenEmail)
        {
            sql.append(" and u.email_ind = 'Y' ");
        }
    }

    protected String generateOrderByClause()
    {
      StringBuilder sb = new StringBuilder();
      // The avail sort uses SearchHelper's status ordering and takes the direction as an argument.
      // Every other sort appends " desc " itself.
      if(!AVAIL_SORT.equals(getSort()))
      {
        if (FIRST_NAME_SORT.equals(getSort()))
        {
          sb.append("order by u.firstname ");
        } else if (USERNAME_SORT.equals(getSort()))
        {
          sb.append("order by u.user_id ");
        } else if (STUDENT_ID_SORT.equals(getSort()))
        {
          sb.append("order by u.student_id ");
        } else if (EMAIL_ADDRESS_SORT.equals(getSort()))
        {
          sb.append("order by u.email ");
        } else if (AVAILABLE_SORT.equals(getSort()))
        {
          sb.append("order by u.available_ind ");
        }
        else if ( INSTITUTION_NAME_SORT.equals(getSort()) )
        {
          // quotes in the name are doubled so the SQL literal stays intact
          String localInstitutionName = String.valueOf(GeneralUtil.getLocalInstitutionName()).replace("'", "''");
          // The tt alias comes from the institution join that generateWhereClause adds only for
          // this same sort value. Users without an integration sort under the local institution
          // name.
          sb.append(" order by case when tt.short_name is null then N'"+ localInstitutionName +"' else tt.short_name end ");
        }
        else if (DATA_SOURCE_KEY_SORT.equals(getSort()))
        {
          // The ds alias comes from the data source join added for this same sort value.
          sb.append(" order by ds.batch_uid ");
        }
        else
        {
          // Covers "userLastName" and any sort string not matched above.
          sb.append("order by u.lastname ");          
        }
        // ascending/descending component
        if (!isAscending())
        {
          sb.append(" desc ");
        }
      }
      else if(AVAIL_SORT.equals(getSort()))
      {
        sb.append(SearchHelper.generateOrderByStatusClause("u", "row_status", "available_ind", isAscending()));
      }

      return sb.toString();
    }

    public String getJoinInstitutionNameClause()
    {
      StringBuilder sb = new StringBuilder();     
      // For each user, picks the integration with the lowest delegation priority among active
      // integrations with priority zero or more. The left join keeps users with none.
      sb
      .append(" left join (select ul.users_pk1,l.short_name short_name from user_lms_integration ul ")
      .append(" inner join lms_integrations l on  ( ul.lms_integrations_pk1=l.pk1 ) ")
      .append(" inner join  ( SELECT uli.users_pk1 users_pk1,min(li.delegation_priority) mindelegation  ")
      .append(" FROM lms_integrations li INNER JOIN user_lms_integration uli ON (uli.lms_integrations_pk1=li.pk1)  ")
      .append(" WHERE ( li.integration_active_ind='Y' AND li.delegation_priority>=0)  group BY uli.users_pk1) tempT ")
      .append(" on l.delegation_priority=tempT.mindelegation and ul.users_pk1=tempT.users_pk1) tt ")
      .append("       on u.pk1=tt.users_pk1 ");
      return sb.toString();     
    }

    public String getJoinDataSourceClause()
    {
    	// A left join, so users with no data source still appear.
    	return " left join data_source ds on ( u.data_src_pk1 = ds.pk1 ) ";
    }
  }

  /**
   * Replaces the map used by both the select columns and the unmarshaller. The cast holds because
   * both constructors assign a UserSearchQuery.
   */
  public void overrideFieldsMap(FilteredDbObjectMap publicUserFieldsMap)
  {
    ((UserSearchQuery)_query)._map = publicUserFieldsMap;
  }
  
  public void setPublicInfoOnly(boolean publicInfoOnly)
  {
    _publicInfoOnly = publicInfoOnly;
  }

  /**
   * 
   * @param key key to search by
   * @param op operator to search by
   * @param value value to match
   * @return UserSearch instance
   */
  public static UserSearch getNameSearch(SearchKey key, SearchOperator op,
      String value)
  {
    // Delegates building the search to SearchHelper.
    return SearchHelper.getNameSearch(key, op, value);
  }

  /**
   * @param count number of enrollments
   * @param op operator to search by
   * @param course whether to match to course or org enrollments
   * @return UserSearch instance
   */
  public static UserSearch getEnrollmentSearch(int count, SearchOperator op, boolean course)
  {
    return SearchHelper.getEnrollmentSearch(count, op, course);
  }

  /**
   * @param filter whether users associated with a node are excluded
   */
  public void setFilterNodeAssociatedUser(boolean filter)
  {
    _filterNodeAssociatedUser = filter;
  }
  
  public boolean filterNodeAssociatedUser()
  {
    return _filterNodeAssociatedUser;
  }

  /**
   * @param hide whether descendant node associations should be hidden
   */
  public void setHideDescendantNodeAssociations(boolean hide)
  { 
    _hideDescendantNodeAssociations = hide;
  }

  /**
   * @return whether descendant node associations should be hidden or not
   */
  public boolean isHideDescendantNodeAssociations()
  {
    return _hideDescendantNodeAssociations;
  }

  /**
   * <p>Gets whether this UserSearch will include users with hidden
   * email addresses</p>
   *
   * @return true if searches will exclude users with hidden email addresses
   */
  public boolean isExcludeUsersWithHiddenEmail()
  {
    return _excludeUsersWithHiddenEmail;
  }

  /**
   * <p>Sets whether this UserSearch will include users with hidden
   * email addresses</p>
   *
   * @param excludeUsersWithHiddenEmail should be true if searches
   *        should exclude users with hidden email addresses
   */
  public void setExcludeUsersWithHiddenEmail(boolean excludeUsersWithHiddenEmail)
  {
    _excludeUsersWithHiddenEmail = excludeUsersWithHiddenEmail;
  }

  /**
   * @param op operator to search by
   * @param value the login date to match
   * @return UserSearch
   */
  public static UserSearch getLoginDateSearch(SearchOperator op, Calendar value)
  {
    return SearchHelper.getLoginDateSearch(op, value);
  }

  public static UserSearch getRoleSearch(List<String> list)
  {
    return SearchHelper.getRoleSearch(list);
  }

  public static UserSearch getLastAccessSearch(SearchKey key,
      SearchOperator op, String value, String activityCount)
  {
    return SearchHelper.getLastAccessSearch(key, op, value, activityCount);
  }

  public void setCheckSysRoleEntitlement(boolean checkSysRoleEntitlement)
  {
    // Read while the where clause is generated, so it must be set before the SQL is produced.
    this._checkSysRoleEntitlement = checkSysRoleEntitlement;
  }

  public boolean isCheckSysRoleEntitlement()
  {
    return _checkSysRoleEntitlement;
  }

  public void setAscending(boolean value)
  {
    // These setters forward to the query and override values set by the constructor.
    _query.setAscending(value);
  }  
  
  public void setPageSize(int value)
  {
    _query.setPageSize(value);
  }

  public void setCurrentPage(int value)
  {
    _query.setCurrentPage(value);
  }

  public void setHideGuest(boolean hideGuest)
  {
    this._hideGuest = hideGuest;
  }

  public boolean getHideGuest()
  {
    return _hideGuest;
  }
    
  /**
   * Gets the total number of rows.
   * 
   * @return -1 if there is no query
   */
  public int getRowCount()
  {
    // Returns -1 only when no query exists. Otherwise the count comes from the inherited
    // getTotalCount.
    if (null != _query)
    {
      return getTotalCount();
    }
    return -1;
  }
  
  public boolean getUsePaging() 
  {
    // Reads straight from the query, so it reflects the constructor choice or a later setUsePaging
    // call.
    return _query.isUsePaging();
  }
  
  /**
   * Sets whether pagination will be used in the query.
   * 
   * @param usePaging
   */
  public void setUsePaging(boolean usePaging)
  {
    _query.setUsePaging(usePaging);
  }

  public boolean isOnlyShowEnabled()
  {
    return _onlyShowEnabled;
  }

  public void setOnlyShowEnabled(boolean onlyShowEnabled)
  {
    this._onlyShowEnabled = onlyShowEnabled;
  }
    
  /**
   * When false, system administrators are filtered out of the results in SQL.
   * 
   * @param adminSearching whether the searcher is a system administrator
   */
  public void setAdminSearching(boolean adminSearching) {
    // The constructors set this from the context user, so calling it afterwards replaces that
    // result.
    this._adminSearching = adminSearching;
  }
  
  public boolean getEnrollSearch()
  {
    return _enrollSearch;
  }
  
  public void setEnrollSearch(boolean enrollSearch)
  {
    // Changes the SQL only when the current context has a course.
    _enrollSearch = enrollSearch;
  }
}
