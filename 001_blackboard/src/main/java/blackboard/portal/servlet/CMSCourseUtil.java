package blackboard.portal.servlet;

import blackboard.base.FilteringIterator;
import blackboard.data.course.Course;
import blackboard.data.course.Course.ServiceLevel;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.security.CourseRole;
import blackboard.portal.data.Module;
import blackboard.portal.data.PortalBranding.CourseNameUsageType;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * CMS Data utility class. Contains static methods for obtaining the CMS course, community, and organization lists from the
 * database or from memory (if the list had already been retrieved for this request).
 */
public class CMSCourseUtil
{
  /**
   * Attribute names for the per-request caches; the user's external id is appended so different
   * users never share an entry within one request.
   */
  private static final String COURSE_LIST_TOKEN_STUB = "blackboard.webapps.portal.CMSDataUtil:CourseList";
  private static final String COURSE_MEMBERSHIP_LIST_TOKEN_STUB = "blackboard.webapps.portal.CMSDataUtil:CourseMembershipList";

  /**
   * Prefix for cache keys of custom roles, joined with the role identifier so each custom role
   * gets its own cached list.
   */
  public static final String CUSTOM_ROLE = "CustomRole";

  /**
   * Returns an iterator of Course objects representing the courses a user is enrolled in as a student.
   * <p>
   * The results are filtered by service level, student membership and direct enrollment; if availOnly is set,
   * unavailable courses and courses outside their duration are excluded.
   *
   * @param userId
   *          The user ID
   * @param availOnly
   *          If true, only available courses are included.
   * @param request
   *          The servlet request object, used to retrieve cached lists of course objects and course membership objects
   *          for this request.
   * @param isObserver
   *          If true, only courses the observer is enrolled in that are allowed to be observed will be included in the list -
   *          otherwise, all courses by the user will be returned.
   * @param serviceLevel
   *          Requested service level legacy, inmail, auth only, full
   * @return An iterator over the course list.
   */
  public static Iterator<Course> getCoursesEnrolledIn(Id userId, boolean availOnly, ServletRequest request, boolean isObserver,
                                                      ServiceLevel serviceLevel) throws KeyNotFoundException, PersistenceException
  {
    // The cache key combines service level, role name and user, so each role view caches its own
    // course list for this request.
    List<Course> courses = getCourseOrgList(userId, serviceLevel, request,
        getBlockKey(serviceLevel, CourseRole.Ident.Student.name(), userId));

    // Filtering is lazy: nothing is removed from the cached list, and every filter runs as the
    // caller advances the iterator.
    return getCoursesOrgsListEnrolledIn(userId, serviceLevel, request, courses, availOnly, isObserver);
  }

  public static Iterator<Course> getCoursesOrgsListEnrolledIn(Id userId, ServiceLevel serviceLevel, ServletRequest request,
      List<Course> courses, boolean availOnly, boolean isObserver) throws KeyNotFoundException, PersistenceException
  {
    // The membership list is loaded once per request and shared by every filter that needs the
    // user's enrolments.
    List<CourseMembership> memberships = getCourseOrgMembershipList(userId, request);
    FilteringIterator<Course> itr = new FilteringIterator<Course>(courses.iterator());

    // Availability and duration checks only apply when the caller asks for available courses;
    // otherwise unavailable or expired courses stay in.
    if(availOnly)
    {
      itr.addFilter(Course.createAvailabilityFilter(true));
      itr.addFilter(Course.createDurationFilter(new Date(), memberships));
    }
    if(isObserver)
    {
      itr.addFilter(Course.createObserverAccessFilter(true));
    }
    itr.addFilter(Course.createServiceLevelFilter(serviceLevel));
    // Keeps only courses where a membership gives this user the student role.
    itr.addFilter(Course.createMembershipRoleFilter(memberships, CourseMembership.Role.STUDENT, true));
    itr.addFilter(Course.createDirectEnrollmentFilter(memberships));
    // Applied last, after the course has passed every other filter.
    itr.addFilter(Course.createChangeCourseNameFilter(memberships));

    return itr;
  }

  /**
   * Builds the request attribute key for a role's course list, e.g. "<level field>_Student<user
   * external id>". Any caller using the same key reuses the cached list.
   */
  public static String getBlockKey(ServiceLevel serviceLevel, String role, Id userId)
  {
    return serviceLevel.toFieldName() + "_" + role + userId.toExternalString();
  }

  /**
   * Provides the same functionality as
   * {@link #getCoursesEnrolledIn(Id, boolean, ServletRequest, boolean, ServiceLevel) getCoursesEnrolledIn}
   * without the observer access filter.
   *
   * @param userId
   *          The user ID
   * @param serviceLevel
   *          Service level to filter by
   * @param availOnly
   *          If true, only available courses are included.
   * @param request
   *          The servlet request object, used to retrieve cached lists of course objects and course membership objects
   *          for this request.
   * @return An iterator over the course list.
   */
  public static Iterator<Course> getCoursesEnrolledIn(Id userId, ServiceLevel serviceLevel, boolean availOnly,
                                                      HttpServletRequest request) throws KeyNotFoundException,
      PersistenceException
  {
    return getCoursesEnrolledIn(userId, availOnly, request, false, serviceLevel);
  }

  /**
   * @param request
   *          The servlet request object, used to retrieve cached lists of course objects for this request.
   * @return The list of all courses for the given user.
   */
  public static List<Course> getCourseOrgList(Id userId, ServletRequest request) throws KeyNotFoundException,
      PersistenceException
  {
    return getCourseOrgList(userId, request, 0);
  }

  /**
   * @param request
   *          The servlet request object, used to retrieve cached lists of course objects for this request.
   * @param maxCourses
   *          The maximum number of courses to return.
   * @return The list of all courses for the given user.
   */
  public static List<Course> getCourseOrgList(Id userId, ServletRequest request, int maxCourses) throws KeyNotFoundException,
      PersistenceException
  {
    // The cache key ignores maxCourses, so a list loaded with a limit is returned as is to a later
    // call in the same request that asks for a different limit.
    String requestToken = COURSE_LIST_TOKEN_STUB + userId.toExternalString();
    List<Course> lst = null;
    // A null request disables caching, and every call then goes to the database.
    if(request != null)
      lst = (List<Course>)request.getAttribute(requestToken);
    if(lst == null)
    {
      // maxCourses of 0 is what the one-argument overload passes for an unlimited load.
      lst = CourseDbLoader.Default.getInstance().loadByUserId(userId, maxCourses);
      if(request != null)
        request.setAttribute(requestToken, lst);
    }

    return lst;
  }

  public static int getCourseOrgCount(Id userId, ServiceLevel serviceLevel) throws PersistenceException
  {
    return CourseDbLoader.Default.getInstance().countByUserId(userId, serviceLevel);
  }

  /**
   * maxCourses is 0 here, which the sorted loader treats as no limit.
   */
  public static List<Course> getCourseOrgList(Id userId, ServiceLevel serviceLevel, ServletRequest request, String key)
      throws KeyNotFoundException, PersistenceException
  {
    return getCourseOrgList(userId, serviceLevel, request, key, 0);
  }

  public static List<Course> getCourseOrgList(Id userId, ServiceLevel serviceLevel, ServletRequest request, String key,
      int maxCourses) throws KeyNotFoundException, PersistenceException
  {
    // Unlike the overload above, this one requires a non-null request, because it reads and writes
    // attributes without checking.
    List<Course> lst = (List<Course>) request.getAttribute(key);
    if (lst == null)
    {
      // The cast requires the request to be an HttpServletRequest; any other ServletRequest throws
      // ClassCastException.
      lst = getCustomSortedCourseOrgList(userId, serviceLevel, (HttpServletRequest)request, key, maxCourses);
      request.setAttribute(key, lst);
    }
    return lst;
  }

  /**
   * This method retrieves a List of Course's, applying the user defined sort order stored for the module under the
   * given key if one exists.
   *
   * @return List of courses in correct sort order
   * @throws PersistenceException
   */
  private static List<Course> getCustomSortedCourseOrgList(Id userId, ServiceLevel serviceLevel, HttpServletRequest request,
      String key, int maxCourses) throws PersistenceException
  {
    // The role-specific key caches the final ordered list, and allCoursesKey below caches the
    // unordered database result shared by all roles at the same service level.
    List<Course> courseList = null;
    // Sort columns requested for the course list, if any
    List<String> sortableColumns = (List<String>)request.getAttribute("sortColumns");

    // Check if the all courses list has been cached previously, if not load it up from the db
    String allCoursesKey = "blackboard.portal.servlet.cmscourseutil.allcourses" + userId.toExternalString() + serviceLevel.toExternalString();
    // The shared cache key ignores maxCourses and the sort columns, so the first load in a request
    // decides both for every later role list.
    courseList = (List<Course>) request.getAttribute(allCoursesKey);
    if (courseList == null)
    {
      // A value of 0 or less means no limit.
      if (maxCourses > 0)
      {
        courseList = CourseDbLoader.Default.getInstance().loadByUserIdAndSortColumns(userId, sortableColumns, serviceLevel, maxCourses);
      }
      else
      {
        courseList = CourseDbLoader.Default.getInstance().loadByUserIdAndSortColumns(userId, sortableColumns, serviceLevel);
      }
      request.setAttribute(allCoursesKey, courseList); // cache it
    }

    // The stored sequence is a comma separated list of course external ids, kept per module and
    // viewer under the same key as the role cache.
    String xmlOrderingSequence = getXMLOrderingSequence(request, key);
    // Update the course list to include the user defined sort order
    if(StringUtil.notEmpty(xmlOrderingSequence))
    {
      // LinkedHashMap keeps the insertion order of the stored sequence. Putting a course already
      // in the sequence keeps its earlier position, while courses not in the sequence go to the
      // end in database order.
      Map<String, Course> courseMap = new LinkedHashMap<String, Course>();

      // First split the ordering sequence into a simple list
      String[] orderedCourses = xmlOrderingSequence.split(",");
      // Add each course to the ordered Map first (with a placeholder value to keep the order)
      for(String teachCourse : orderedCourses)
      {
        courseMap.put(teachCourse, null);
      }

      // Now replace the place holder values with the actual course objects
      for(Course course : courseList)
      {
        // Ids in the sequence must match getExternalString() exactly, or the course is appended at
        // the end instead.
        courseMap.put(course.getId().getExternalString(), course);
      }

      // Remove any null values
      Iterator<Course> it = courseMap.values().iterator();
      while (it.hasNext())
      {
        Course c = it.next();
        // A null value marks an id from the saved sequence that is not among the user's courses
        // now, such as a dropped enrolment.
        if (c == null)
        {
          it.remove();
        }
      }
      // Convert the LinkedHashMap to a List for future use
      return new ArrayList<Course>(courseMap.values());
    }

    // With no saved ordering the shared list itself is returned, so the role key and allCoursesKey
    // point at the same object.
    return courseList;
  }

  /**
   * @param request
   *          The servlet request object, used to retrieve cached lists of course membership objects for this request.
   * @return A list of all course membership objects associated with the given user.
   */
  public static List<CourseMembership> getCourseOrgMembershipList(Id userId, ServletRequest request)
      throws KeyNotFoundException, PersistenceException
  {
    String requestToken = COURSE_MEMBERSHIP_LIST_TOKEN_STUB + userId.toExternalString();
    // The request must not be null here.
    List<CourseMembership> lst = (List<CourseMembership>)request.getAttribute(requestToken);
    if(lst == null)
    {
      lst = CourseMembershipDbLoader.Default.getInstance().loadByUserId(userId);
      request.setAttribute(requestToken, lst);
    }

    return lst;
  }

  /**
   * Returns an iterator of Course objects representing the courses a user is T.A.ing.
   * <p>
   * The results are filtered by service level, role membership and direct enrollment; unavailable courses are excluded
   * unless the role may view them.
   *
   * @param request
   *          The servlet request object, used to retrieve cached lists of course objects and course membership objects
   *          for this request.
   * @return An iterator over the course list.
   */
  public static Iterator<Course> getCoursesTAed(Id userId, ServiceLevel serviceLevel, ServletRequest request)
      throws KeyNotFoundException, PersistenceException
  {
    List<Course> courses = getCourseOrgList(userId, serviceLevel, request,
        getBlockKey(serviceLevel, CourseRole.Ident.TeachingAssistant.name(), userId));
    List<CourseMembership> memberships = getCourseOrgMembershipList(userId, request);
    FilteringIterator<Course> itr = new FilteringIterator<Course>(courses.iterator());

    itr.addFilter(Course.createServiceLevelFilter(serviceLevel));
    itr.addFilter(Course.createMembershipRoleFilter(memberships, CourseMembership.Role.TEACHING_ASSISTANT, true));

    // Roles whose entitlements include viewing unavailable courses skip the availability and
    // duration filters.
    if(!CourseMembership.Role.TEACHING_ASSISTANT.getEntitlements().has(CourseEntitlement.VIEW_UNAVAILABLE_COURSE.getEntitlement()))
    {
      itr.addFilter(Course.createAvailabilityFilter(true));
      itr.addFilter(Course.createDurationFilter(new Date(), memberships));
    }

    itr.addFilter(Course.createDirectEnrollmentFilter(memberships));

    return itr;
  }

  /**
   * Returns an iterator of Course objects representing the courses a user is course builder for.
   * <p>
   * The results are filtered by service level, role membership and direct enrollment; unavailable courses are excluded
   * unless the role may view them.
   *
   * @param request
   *          The servlet request object, used to retrieve cached lists of course objects and course membership objects
   *          for this request.
   * @return An iterator over the course list.
   */
  public static Iterator<Course> getCoursesBuilt(Id userId, ServiceLevel serviceLevel, ServletRequest request)
      throws KeyNotFoundException, PersistenceException
  {
    List<Course> courses = getCourseOrgList(userId, serviceLevel, request,
        getBlockKey(serviceLevel, CourseRole.Ident.CourseBuilder.name(), userId));
    List<CourseMembership> memberships = getCourseOrgMembershipList(userId, request);
    FilteringIterator<Course> itr = new FilteringIterator<Course>(courses.iterator());

    itr.addFilter(Course.createServiceLevelFilter(serviceLevel));
    itr.addFilter(Course.createMembershipRoleFilter(memberships, CourseMembership.Role.COURSE_BUILDER, true));

    if(!CourseMembership.Role.COURSE_BUILDER.getEntitlements().has(CourseEntitlement.VIEW_UNAVAILABLE_COURSE.getEntitlement()))
    {
      itr.addFilter(Course.createAvailabilityFilter(true));
      itr.addFilter(Course.createDurationFilter(new Date(), memberships));
    }

    itr.addFilter(Course.createDirectEnrollmentFilter(memberships));

    return itr;
  }

  /**
   * Returns an iterator of Course objects representing the courses a user is grader for.
   * <p>
   * The results are filtered by service level, role membership and direct enrollment; unavailable courses are excluded
   * unless the role may view them.
   *
   * @param request
   *          The servlet request object, used to retrieve cached lists of course objects and course membership objects
   *          for this request.
   * @return An iterator over the course list.
   */
  public static Iterator<Course> getCoursesGraded(Id userId, ServiceLevel serviceLevel, ServletRequest request)
      throws KeyNotFoundException, PersistenceException
  {
    List<Course> courses = getCourseOrgList(userId, serviceLevel, request,
        getBlockKey(serviceLevel, CourseRole.Ident.Grader.name(), userId));
    List<CourseMembership> memberships = getCourseOrgMembershipList(userId, request);
    FilteringIterator<Course> itr = new FilteringIterator<Course>(courses.iterator());

    itr.addFilter(Course.createServiceLevelFilter(serviceLevel));
    itr.addFilter(Course.createMembershipRoleFilter(memberships, CourseMembership.Role.GRADER, true));

    if(!CourseMembership.Role.GRADER.getEntitlements().has(CourseEntitlement.VIEW_UNAVAILABLE_COURSE.getEntitlement()))
    {
      itr.addFilter(Course.createAvailabilityFilter(true));
      itr.addFilter(Course.createDurationFilter(new Date(), memberships));
    }

    itr.addFilter(Course.createDirectEnrollmentFilter(memberships));

    return itr;
  }

  /**
   * Returns an iterator of Course objects representing the courses a user is instructor for.
   * <p>
   * The results are filtered by service level, role membership and direct enrollment.
   *
   * @param request
   *          The servlet request object, used to retrieve cached lists of course objects and course membership objects
   *          for this request.
   * @return An iterator over the course list.
   */
  public static Iterator<Course> getCoursesManaged(Id userId, ServiceLevel serviceLevel, ServletRequest request)
      throws KeyNotFoundException, PersistenceException
  {
    List<Course> courses = getCourseOrgList(userId, serviceLevel, request,
        getBlockKey(serviceLevel, CourseRole.Ident.Instructor.name(), userId));
    List<CourseMembership> memberships = getCourseOrgMembershipList(userId, request);
    FilteringIterator<Course> itr = new FilteringIterator<Course>(courses.iterator());

    itr.addFilter(Course.createServiceLevelFilter(serviceLevel));
    // Instructors are never filtered by availability or duration, and no entitlement check is
    // made.
    itr.addFilter(Course.createMembershipRoleFilter(memberships, CourseMembership.Role.INSTRUCTOR, true));
    itr.addFilter(Course.createDirectEnrollmentFilter(memberships));

    return itr;
  }

  /**
   * Returns an iterator of Course objects representing the courses a user is guest for.
   * <p>
   * The results are filtered by service level, role membership and direct enrollment; unavailable courses are excluded
   * unless the role may view them.
   *
   * @param request
   *          The servlet request object, used to retrieve cached lists of course objects and course membership objects
   *          for this request.
   * @return An iterator over the course list.
   */
  public static Iterator<Course> getCoursesGuest(Id userId, ServiceLevel serviceLevel, ServletRequest request)
      throws KeyNotFoundException, PersistenceException
  {
    List<Course> courses = getCourseOrgList(userId, serviceLevel, request,
        getBlockKey(serviceLevel, CourseRole.Ident.Guest.name(), userId));
    List<CourseMembership> memberships = getCourseOrgMembershipList(userId, request);
    FilteringIterator<Course> itr = new FilteringIterator<Course>(courses.iterator());

    itr.addFilter(Course.createServiceLevelFilter(serviceLevel));
    itr.addFilter(Course.createMembershipRoleFilter(memberships, CourseMembership.Role.GUEST, true));
    if(!CourseMembership.Role.GUEST.getEntitlements().has(CourseEntitlement.VIEW_UNAVAILABLE_COURSE.getEntitlement()))
    {
      itr.addFilter(Course.createAvailabilityFilter(true));
      itr.addFilter(Course.createDurationFilter(new Date(), memberships));
    }
    itr.addFilter(Course.createDirectEnrollmentFilter(memberships));

    return itr;
  }


  public static Iterator<Course> getCoursesCustomRole(CourseMembership.Role role, Id userId, ServiceLevel serviceLevel, ServletRequest request)
      throws KeyNotFoundException, PersistenceException
  {
    List<Course> courses = getCourseOrgList(userId, serviceLevel, request,
        getBlockKey(serviceLevel, CUSTOM_ROLE + role.getIdentifier(), userId));
    List<CourseMembership> memberships = getCourseOrgMembershipList(userId, request);
    FilteringIterator<Course> itr = new FilteringIterator<Course>(courses.iterator());

    itr.addFilter(Course.createServiceLevelFilter(serviceLevel));
    itr.addFilter(Course.createMembershipRoleFilter(memberships, role, true));
    if(!role.getEntitlements().has(CourseEntitlement.VIEW_UNAVAILABLE_COURSE.getEntitlement()))
    {
      itr.addFilter(Course.createAvailabilityFilter(true));
      itr.addFilter(Course.createDurationFilter(new Date(), memberships));
    }
    itr.addFilter(Course.createDirectEnrollmentFilter(memberships));

    return itr;
  }

  private static String getXMLOrderingSequence(ServletRequest request, String key) throws PersistenceException
  {
    // Without both a module and a portal context there is no stored ordering, and null is
    // returned.
    Module m = PortalUtil.getModule(request);
    PortalRequestContext prc = PortalUtil.getPortalRequestContext(request);

    String courseOrderingSequence = null;
    if(m != null && prc != null)
    {
      // Assumes the loader returns a non-null PortalExtraInfo for the module and viewer.
      PortalExtraInfo pei = PortalUtil.loadPortalExtraInfo(m.getId(), prc.getPortalViewerId());
      courseOrderingSequence = pei.getExtraInfo().getValue(key);
    }
    return courseOrderingSequence;
  }

  /**
   * Returns an iterator of Course objects representing the full service level courses a user is enrolled in as a student.
   * <p>
   * The results are filtered by service level, student membership, duration, direct enrollment and, if availOnly is set,
   * availability.
   *
   * @param request
   *          The servlet request object, used to retrieve cached lists of course objects and course membership objects
   *          for this request.
   * @param isObserver
   *          If true, only courses the observer is enrolled in that are allowed to be observed will be included in the list -
   *          otherwise, all courses by the user will be returned.
   * @return An iterator over the course list.
   */
  public static Iterator<Course> getCoursesEnrolledIn(Id userId, boolean availOnly, ServletRequest request, boolean isObserver)
      throws KeyNotFoundException, PersistenceException
  {
    // The cache key is the bare role name, not the one from getBlockKey, so this list is cached
    // apart from the overload with an explicit service level.
    List<Course> courses = getCourseOrgList(userId, Course.ServiceLevel.FULL, request, CourseRole.Ident.Student.name());
    List<CourseMembership> memberships = getCourseOrgMembershipList(userId, request);
    FilteringIterator<Course> itr = new FilteringIterator<Course>(courses.iterator());
    if(availOnly)
    {
      itr.addFilter(Course.createAvailabilityFilter(true));
    }
    if(isObserver)
    {
      itr.addFilter(Course.createObserverAccessFilter(true));
    }
    itr.addFilter(Course.createServiceLevelFilter(Course.ServiceLevel.FULL));
    itr.addFilter(Course.createMembershipRoleFilter(memberships, CourseMembership.Role.STUDENT, true));
    // The duration filter always applies here, even when availOnly is false, unlike the overload
    // that takes a service level.
    itr.addFilter(Course.createDurationFilter(new Date(), memberships));
    itr.addFilter(Course.createDirectEnrollmentFilter(memberships));
    itr.addFilter(Course.createChangeCourseNameFilter(memberships));

    return itr;
  }
  /**
   * This method returns the list of columns to be sorted by when the course list
   * is retrieved from the DB.
   *
   * @return List of columns to sort by
   */
  public static List<String> getSortColumns(CourseNameUsageType courseNameUsageType)
  {
    // Column names are handed to the course loader as sort columns; any unrecognised or null usage
    // type sorts by course id alone.
    List<String> columns = new ArrayList<String>();
    if (CourseNameUsageType.COURSENAME.equals(courseNameUsageType))
    {
      columns.add("Title");
    }
    else if (CourseNameUsageType.COURSENAMEANDID.equals(courseNameUsageType))
    {
      columns.add("Title");
      columns.add("CourseId");
    }
    else if (CourseNameUsageType.COURSEIDANDNAME.equals(courseNameUsageType))
    {
      columns.add("CourseId");
      columns.add("Title");
    }
    else
    {
      columns.add("CourseId");
    }
    return columns;
  }

  public static ServiceLevel getServiceLevel(ServletRequest request)
  {
    String serviceLevelParam = request.getParameter("serviceLevel");
    // A missing or empty parameter falls back to FULL; any other value is resolved through its
    // field name.
    return (StringUtil.isEmpty(serviceLevelParam) ? ServiceLevel.FULL :
            (ServiceLevel)ServiceLevel.fromFieldName(serviceLevelParam, ServiceLevel.class));
  }
}
