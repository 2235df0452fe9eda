package blackboard.platform.course.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.registry.UserRegistryEntryDbPersister;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.course.CourseEnrollmentManager;
import blackboard.platform.gradebook2.impl.DelegatedGraderDAO;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.util.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Default implementation of the course enrollment manager.
 */
public class CourseEnrollmentManagerImpl implements CourseEnrollmentManager {

  /**
   * Load the user IDs of the course members with the given role.
   * @param courseId
   * @param role
   * @return Set
   * @throws PersistenceException
   */
  public Set<Id> loadUserIdsByCourseIdAndRole(Id courseId, CourseMembership.Role role) throws PersistenceException
  {
    // Returns null, not an empty set, both when the key is missing and when no member has the
    // role.
    Set<Id> userIds = null;
    try
    {
      CourseMembershipDbLoader memberLoader = CourseMembershipDbLoader.Default.getInstance();
      List<CourseMembership> members = memberLoader.loadByCourseIdAndRole(courseId, role);
      userIds = getUserIdsSet(members);
    }
    catch (KeyNotFoundException knfe)
    {
      userIds = null;
    }
    return userIds;
  }

  /**
   * Loads the user IDs of the course members whose role is one of the values specified in the list.
   * @param courseId
   * @param roles List<Role>
   * @return
   * @throws PersistenceException
   */
  public Set<Id> loadUserIdsByCourseIdAndRolesList(Id courseId, List<CourseMembership.Role> roles) throws PersistenceException
  {
    Set<Id> userIds = null;
    try
    {
      CourseMembershipDbLoader memberLoader = CourseMembershipDbLoader.Default.getInstance();
      List<CourseMembership> members = memberLoader.loadByCourseIdAndRoles(courseId, roles);
      userIds = getUserIdsSet(members);
    }
    catch (KeyNotFoundException knfe)
    {
      userIds = null;
    }
    return userIds;
  }

  /**
   * Loads the user IDs for all course members
   * @param courseId
   * @return Set the Ids
   * @throws PersistenceException
   */
  public Set<Id> loadAllUserIdsByCourseId(Id courseId) throws PersistenceException
  {
    Set<Id> userIds = null;
    try
    {
      CourseMembershipDbLoader memberLoader = CourseMembershipDbLoader.Default.getInstance();
      List<CourseMembership> members = memberLoader.loadByCourseId(courseId);
      userIds = getUserIdsSet(members);
    }
    catch (KeyNotFoundException knfe)
    {
      userIds = null;
    }
    return userIds;
  }

  public Id addCourseEnrollment(Id courseId, Id userId, boolean available,
      String role) throws PersistenceException {
    
    // An unknown role string becomes a null role; a null string throws NullPointerException in the
    // lookup.
    return addCourseEnrollment(courseId, userId, available, getRoleFromString(role));
  }

  /**
   * Add user to course.
   * @param courseId
   * @param userId
   * @param available
   * @param role
   * @return
   * @throws PersistenceException 
   */
  public Id addCourseEnrollment(Id courseId, Id userId, boolean available,
      CourseMembership.Role role) throws PersistenceException {

    try {
      
      CourseMembership courseUserObj = new CourseMembership();
      courseUserObj.setUserId(userId);
      courseUserObj.setCourseId(courseId);
      courseUserObj.setIsAvailable(available);
      courseUserObj.setRole(role); 
      
      // The id is read after persisting because the persister assigns it to the new membership.
      CourseMembershipDbPersister.Default.getInstance().persist(courseUserObj);
      
      return courseUserObj.getId();
      
    } catch (PersistenceException e) {
      // Rethrows persistence errors unchanged and wraps every other exception, so callers only
      // have to handle PersistenceException.
      throw e;
    } catch (Exception e) {
      throw new PersistenceException(e);
    }
    
  }
  
  private CourseMembership.Role getRoleFromString(String role) {
    
    CourseMembership.Role[] test = CourseMembership.Role.getValues();
    CourseMembership.Role courseUserRole = null;

    
    for (CourseMembership.Role element : test) {

      // Matching ignores case, so "Student" and "student" resolve to the same role; the first
      // match in getValues order is used.
      if (role.equalsIgnoreCase(element.getIdentifier())) {
        courseUserRole = element;
        break;
      }
    }
    return courseUserRole;
  }

  private Set<Id> getUserIdsSet(List<CourseMembership> members)
  {
    // Null or empty input gives null rather than an empty set, and every caller passes that null
    // back unchanged. Duplicate user ids collapse into one entry.
    Set<Id> userIds = null;
    if (members != null && members.size() > 0)
    {
      userIds = new HashSet<Id>();
      for (CourseMembership member : members)
      {
        userIds.add(member.getUserId());
      }
    }
    return userIds;
  }

  /**
   * Delete a user enrollment given the course ID, course membership ID, and user ID.
   *
   * @param courseId
   * @param courseMembershipId
   * @param userId
   * @throws PersistenceException
   */
  public void deleteUserEnrollment(Id courseId, Id courseMembershipId, Id userId) throws PersistenceException
  {
      // Delete the course membership
      CourseMembershipDbPersister.Default.getInstance().deleteById(courseMembershipId);

      // Delete the notification record from the folder/notification record table.
      InternalNotificationStoreManagerFactory.getInstance().hardDeleteCourseRecipient(courseId, userId);

      // Delete the edit mode registry key
      String courseIdStr = courseId.getExternalString();
      // The registry key is "editMode", then the user id, then the course id, with no separator;
      // the order must match the code that writes the key or the entry is left behind.
      String userIdStr = userId.getExternalString();
      UserRegistryEntryDbPersister.Default.getInstance().deleteByKeyAndUserId("editMode" + userIdStr + courseIdStr,
          userId);

      // Delete the delegated grader, if any
      DelegatedGraderDAO.get().deleteByCourseAndGrader(courseId, userId);
  }


  public Course getCourse(String strCourseId) throws PersistenceException {
    
    // A malformed id string fails here with a PersistenceException before any load is attempted.
    Id courseId = Id.generateId(Course.DATA_TYPE, strCourseId);
    
    return CourseDbLoader.Default.getInstance().loadById(courseId);
  }
  
  public User getUser(String strUserId) throws PersistenceException {
    
    Id userId = Id.generateId(User.DATA_TYPE, strUserId);
    
    return UserDbLoader.Default.getInstance().loadById(userId);
  }
  
  /**
   * Checks whether the user may be enrolled in the course. Returns false for empty ids
   * or when the course or user cannot be loaded.
   */
  public boolean isCourseUserEntrollmentAvailable(String strCourseId, String strUserId) {
    
    // Both ids must be non-empty; otherwise the method returns false without touching the
    // database.
    if (StringUtil.notEmpty(strCourseId) && StringUtil.notEmpty(strUserId)) {
      
      try {
        
        // Both loads run before the availability check, so a missing user or course ends up as
        // false from the catch below.
        User user = getUser(strUserId);
        Course course = getCourse(strCourseId);
        
        return CourseMembershipDbLoader.Default.getInstance().isCourseUserEntrollmentAvailable(course.getId(), user.getId());
        
      } catch (PersistenceException e) {
        return false;
      }
    }
    return false;
  }
}
