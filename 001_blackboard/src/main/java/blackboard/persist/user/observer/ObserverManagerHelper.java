package blackboard.persist.user.observer;

import blackboard.base.FilteringIterator;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.user.UserManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Performs helper functions for other classes in the ObserverPortal package.
 * 
 * The <code>ObserverManagerHelper</code> class knows only a couple of other classes.
 * It is not intended to hide or expose internal classes used in the implementation.
 * It's intent is to "decouple" the classes so that they do not have cyclical references.
 * <br>NOTE: This class does not have an instantiation method.
 */
public final class ObserverManagerHelper
{
  /**
   * An enumeration to define the type of object for a generic User.
   */
  public enum ObserverTypeEnum
  {
    /**
     * Classifies a generic user as an observer, as observable, or as not observable.
     */
    OBSERVER, OBSERVABLE, UNOBSERVABLE
  };
  /**
   * Default private constructor.
   * This ensures that no instances are ever created.
   */
  private ObserverManagerHelper()
  {
  }
  
  /**
   * Return list of enrolled course Ids.
   * 
   * @param user
   * @return List enrolled courses
   */
  public static List<String> getEnrolledCourses(User user) throws PersistenceException
  {
    // All courses are loaded, and the enrollment filters below narrow them to the ones that
    // qualify.
    List<Course> courses = CourseDbLoader.Default.getInstance().loadByUserId(user.getId());
    List<CourseMembership> enrollments = CourseMembershipDbLoader.Default.getInstance().loadByUserId(user.getId());
    // enrollMap is filled but never read in this method.
    Map<Id, Object> enrollMap = new HashMap<Id, Object>();
    for(CourseMembership enroll : enrollments)
    {
      enrollMap.put(enroll.getCourseId(), enroll);
    }

    // A course is kept only if it passes every filter: it is available, has full service level,
    // allows observer access, has a student enrollment for the user, and the date is within its
    // duration.
    FilteringIterator<Course> itr = new FilteringIterator<Course>(courses.iterator());
    itr.addFilter(Course.createAvailabilityFilter(true));
    itr.addFilter(Course.createServiceLevelFilter(Course.ServiceLevel.FULL));
    itr.addFilter(Course.createObserverAccessFilter(true));
    itr.addFilter(Course.createMembershipRoleFilter(enrollments, CourseMembership.Role.STUDENT, true));
    itr.addFilter(Course.createDurationFilter(new Date(), enrollments));

    List<String> courseList = new ArrayList<String>();
    
    while(itr.hasNext())
    {
      Course crs = itr.next();

      // output the courses
      courseList.add(crs.getId().toExternalString());
    }
    
    return courseList;
  }
  
  /**
   * Return a count of the number of courses being taken by a user.
   * 
   * @param user
   * @return number of courses being taken
   */
  public static int getNumberEnrolledCourses(User user)
  {
    int count = 0;
    try
    {
      // Any PersistenceException is swallowed and the count falls back to 0, so a load failure
      // looks the same as having no courses.
      count = ObserverManagerHelper.getEnrolledCourses(user).size();
    }
    catch(PersistenceException pe)
    {
    }    
    return count;
  }
  
  /**
   * Get a wrapper to a <code>FilteredDbObjectMap</code> of the fields from the base map.
   * 
   * @return <code>FilteredDbObjectMap<code> a filtered map of Users on the User object fields.
   */
  public static FilteredDbObjectMap getFilteredMap(DbObjectMap map, String[] fields)
  {
    return new FilteredDbObjectMap(map, fields);
  }
  
  /**
   * Return the column list for the Query objects.
   * 
   * @param map
   * @param fields
   * @param tableAlias
   * @return <code>String</code> of column names.
   */
  public static String getSelectColumnListSql(DbObjectMap map, String[] fields, String tableAlias)
  {
    return (new FilteredDbObjectMap(map, fields)).getSelectColumnListSql(tableAlias);
  }
  
  /**
   * Get the database available column name associated with the data field.
   * 
   * @param map
   * @param field the data field we are looking for the column name of.
   * @return the column name for the field which may be embedded within an SQL
   * statement.
   */
  public static String getDBColumnName(DbObjectMap map, String field)
  {
    // Only the first column of the mapping is returned; multi-column mappings lose the rest.
    return map.getMapping(field).getColumns()[0];
  }
  
  /**
   * Generates an <code>Id</code> from a <code>String</code> object.
   * 
   * @param userId String which will be used to derive an <code>Id</code>
   * @return Id which is perhaps an observer or observee
   */
  public static Id getId(String userId)
  {
    Id id = null;
    try
    {
      // A parse failure is rethrown as the unchecked ObserverException.
      id = Id.generateId(User.DATA_TYPE, userId);
    }
    catch (PersistenceException pe)
    {
      throw new ObserverException("Failed to generate an object Id for " + userId, pe);
    }
    return id;
  }

  /**
   * Loads the <code>User</code> object for the argument Id.
   * @param userId <a <code>blackboard.persist.Id</code> which is perhaps an observer or observee.
   * @return a <code>User</code> object associated with the argument Id.
   * @return the <code>User</code>
   * @throws ObserverException
   */
  public static User loadUserById(Id userId)
  {
    User user = null;
    try
    {
      // The third argument is passed as true.
      user = UserDbLoader.Default.getInstance().loadById(userId, null, true);
    }
    catch (KeyNotFoundException knfe)
    {
      throw new ObserverException("No such user: " + userId.toExternalString(), knfe);
    }
    catch (PersistenceException pe)
    {
      throw new ObserverException("Failed to load user: " + userId.toExternalString(), pe);
    }
    return user;
  }
  
  /**
   * Returns <code>true</code> if in the argument <code>User</code> is available for an <code>Observee</code>.
   * @param user Object being evaluated
   * @return a <code>boolean</code> value indicating if the <code>User</code> is available for an <code>Observee</code>.
   */
  public static boolean isAvailable(User user)
  {
    // Assumes IsAvailable was loaded into the attributes. A null value throws a
    // NullPointerException in isAvailable(String).
    final String availability = user.getBbAttributes().getString("IsAvailable");
    return isAvailable(availability);
  }
  
  public static boolean isDisabled(User user)
  {
    // Assumes RowStatus is present. A null value throws a NullPointerException on intValue().
    Integer rowStatus = user.getBbAttributes().getInteger("RowStatus");
    return isDisabled(rowStatus.intValue());
  }
  
  /**
   * Returns <code>true</code> if in the argument <code>User</code> is available for an <code>Observee</code>. 
   * @param availability Row status for the <code>User</code> object being evaluated.
   * @return a <code>boolean</code> value indicating if the <code>User</code> is available for an <code>Observee</code>.
   */
  public static boolean isAvailable(String availability)
  {
    // Case-insensitive, so both "y" and "Y" count as available. Any other value, including an
    // empty string, counts as not available.
    return (availability.equalsIgnoreCase("Y"));
  }
  
  public static boolean isDisabled(int disableIndex)
  {
    return (disableIndex == UserManager.UserRowStatus.disabled.getInt());
  }
  
  public static boolean isDeleted(User user)
  {
    Integer rowStatus = user.getBbAttributes().getInteger("RowStatus");
    return isDeleted(rowStatus.intValue());
  }
  
  public static boolean isDeleted(int disableIndex)
  {
    // Both soft-deleted and delete-pending rows count as deleted.
    return ((disableIndex == UserManager.UserRowStatus.softDelete.getInt()) ||
            (disableIndex == UserManager.UserRowStatus.deletePending.getInt()));
  }
  
  /**
   * Returns a <code>boolean</code> value indicating whether the role of the argument User is that of a observer.
   * @param role Role of the object being evaluated.
   * @return a <code>boolean</code> value indicating whether the role of the argument User is that of an observer.
   */
  public static boolean isObserver(String role)
  {
    // A null role gives false.
    return "O".equalsIgnoreCase(role);
  }

  /**
   * Return as to whether this user be an observee
   * @param role the role of the user in question
   * @return <code>true</code> if the role is may be observee
   */
  public static boolean canBeObservee(String role)
  {
    // Any role other than O, U or Z may be observed, and that includes a null role.
    return (!"O".equalsIgnoreCase(role)          &&
            !"U".equalsIgnoreCase(role)          &&
            !"Z".equalsIgnoreCase(role)) ? true : false;
  }
  
  /**
   * Return a value indicating whether this user role is an observer
   */
  public static boolean isObserver(User user)
  {
    return ObserverUtil.isObserver(user);
  }
  
  /**
   * Returns a <code>boolean</code> value indicating whether the argument User can be an observee.
   * @param user User being evaluated.
   * @return a <code>boolean</code> value indicating whether the argument User can be an Observee.
   */
  public static boolean isObservee(User user)
  {
    return ObserverUtil.canBeObservee(user);
  }

  
  /**
   * Returns a <code>boolean</code> value indicating whether the role of the argument User is that of a system
   * administrator.
   * @param user User being evaluated.
   * @return a <code>boolean</code> value indicating whether the role of the argument User is that of a system
   * administrator.
   */
  public static boolean isSystemAdmin(User user)
  {
    return (user.getSystemRole() == User.SystemRole.SYSTEM_ADMIN);
  }

}
