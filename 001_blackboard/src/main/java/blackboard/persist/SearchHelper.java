package blackboard.persist;

import blackboard.data.course.Course;
import blackboard.persist.course.CourseCatalogSearch;
import blackboard.persist.course.CourseSearch;
import blackboard.persist.user.UserSearch;
import blackboard.util.StringUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Builds the common user and course searches from their parameters.
 */
public final class SearchHelper
{
  private SearchHelper()
  {
  }

  /**
   * @return the ORDER BY terms sorting by status: active rows before disabled ones, and within
   *         them available ('Y') before unavailable; descending order reverses both.
   */
  public static String generateOrderByStatusClause(String alias, String rowStatusColumn, String availableColumn,
                                                   boolean ascending)
  {
    // With no alias the columns are used bare.
    String prefix = StringUtil.isEmpty(alias) ? "" : alias + ".";
    // Example: alias "cm", columns "row_status" and "available_ind", ascending gives
    // "cm.row_status ASC, cm.available_ind DESC"; descending flips both to "DESC, ... ASC".
    return prefix + rowStatusColumn + (ascending ? " ASC, " : " DESC, ") + prefix + availableColumn
           + (ascending ? " DESC" : " ASC");
  }

  // ------------------------------------------------------------------ users

  public static UserSearch getNameSearch(UserSearch.SearchKey key, SearchOperator op, String value)
  {
    UserSearch search = new UserSearch();
    // The operator and value are passed as given; nothing here checks that the operator suits
    // text.
    search.setNameParameter(key, op, value);
    return search;
  }

  public static UserSearch getEnrollmentSearch(int count, SearchOperator op, boolean course)
  {
    UserSearch search = new UserSearch();
    // The count is compared with the operator; the flag is passed through unchanged.
    search.setEnrollmentParameter(count, op, course);
    return search;
  }

  public static UserSearch getLoginDateSearch(SearchOperator op, Calendar value)
  {
    UserSearch search = new UserSearch();
    // A null date is passed through as it is.
    search.setLoginDateParameter(op, value);
    return search;
  }

  public static UserSearch getRoleSearch(List<String> roles)
  {
    UserSearch search = new UserSearch();
    // The roles list is handed to the search as given.
    search.setRoleParameter(roles);
    return search;
  }

  /** @return a name search limited to users by their activity count. */
  public static UserSearch getLastAccessSearch(UserSearch.SearchKey key, SearchOperator op, String value,
                                               String activityCount)
  {
    UserSearch search = new UserSearch();
    search.setNameParameter(key, op, value);
    // Both parameters apply to one search, so a user must match the name term and the activity
    // term.
    search.setActivityParameter(activityCount);
    return search;
  }

  // ------------------------------------------------------------------ courses

  public static CourseSearch getInfoSearch(CourseSearch.SearchKey key, SearchOperator op, String value,
                                           Course.ServiceLevel serviceLevel)
  {
    CourseSearch search = new CourseSearch();
    search.setServiceLevel(serviceLevel);
    // The value is added even when empty, unlike the view searches, which drop an empty value.
    search.addSearchParameter(new CourseSearch.SearchParameter(key, value, op));
    return search;
  }

  public static CourseSearch getInstructorSearch(SearchOperator op, String value, Course.ServiceLevel serviceLevel)
  {
    // The same as an info search on the Instructor key.
    return getInfoSearch(CourseSearch.SearchKey.Instructor, op, value, serviceLevel);
  }

  public static CourseSearch getDateCreatedSearch(SearchOperator op, Date value, Course.ServiceLevel serviceLevel)
  {
    CourseSearch search = new CourseSearch();
    search.setServiceLevel(serviceLevel);
    // The date is passed through even when null, unlike the view searches, which skip a missing
    // date.
    search.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DateCreated, value, op));
    return search;
  }

  public static CourseSearch getViewCoursesSearch(CourseSearch.SearchKey key, SearchOperator op, String value,
                                                  SearchOperator dateOp, Date createdDate,
                                                  Course.ServiceLevel serviceLevel)
  {
    // Defaults: active rows only, no domain entitlement check, integrated courses included.
    return getViewCoursesSearch(key, op, value, dateOp, createdDate, serviceLevel, true, false, true);
  }

  /**
   * @return a search on the key and value (if a value is given) and on the creation date (if one
   *         is given), optionally limited to active rows, to courses the user's domain entitles
   *         and to non-integrated courses.
   */
  public static CourseSearch getViewCoursesSearch(CourseSearch.SearchKey key, SearchOperator op, String value,
                                                  SearchOperator dateOp, Date createdDate,
                                                  Course.ServiceLevel serviceLevel, boolean filterRowStatus,
                                                  boolean checkDomainEntitlement, boolean displayIntegrated)
  {
    CourseSearch search = new CourseSearch();
    // The service level, text term and date term come first; the optional limits are added after.
    addViewParameters(search, key, op, value, dateOp, createdDate, serviceLevel);
    if (filterRowStatus)
    {
      search.addRowStatusParameter();
    }
    if (checkDomainEntitlement)
    {
      search.addEntitlementParameter();
    }
    // Always added: true includes integrated courses and false excludes them.
    search.addIntegratedCourseParameter(displayIntegrated);
    return search;
  }

  /** @return a catalog search, optionally limited to a category and filtered by role. */
  public static CourseSearch getViewCatalogSearch(CourseSearch.SearchKey key, SearchOperator op, String value,
                                                  SearchOperator dateOp, Date createdDate, Id categoryId,
                                                  Course.ServiceLevel serviceLevel, String roleFilter)
  {
    // The role filter goes to the catalog search itself, not to a search parameter.
    CourseSearch search = new CourseCatalogSearch(roleFilter);
    addViewParameters(search, key, op, value, dateOp, createdDate, serviceLevel);
    // Only a valid category id narrows the search; otherwise all categories are searched.
    if (Id.isValid(categoryId))
    {
      search.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.CategoryId, categoryId,
                                                                 SearchOperator.Equals));
    }
    // Catalog searches are always limited to active rows, with no flag to turn this off.
    search.addRowStatusParameter();
    return search;
  }

  private static void addViewParameters(CourseSearch search, CourseSearch.SearchKey key, SearchOperator op,
                                        String value, SearchOperator dateOp, Date createdDate,
                                        Course.ServiceLevel serviceLevel)
  {
    search.setServiceLevel(serviceLevel);
    // Both key and non-empty value are needed; otherwise no text term is added and the other terms
    // alone decide.
    if (key != null && StringUtil.notEmpty(value))
    {
      search.addSearchParameter(new CourseSearch.SearchParameter(key, value, op));
    }
    // The date term stands apart from the text term and uses dateOp, not op.
    if (createdDate != null)
    {
      search.addSearchParameter(new CourseSearch.SearchParameter(CourseSearch.SearchKey.DateCreated, createdDate,
                                                                 dateOp));
    }
  }
}
