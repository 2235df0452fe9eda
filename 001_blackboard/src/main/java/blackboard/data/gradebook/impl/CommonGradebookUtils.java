package blackboard.data.gradebook.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.gradebook.ext.GradeBookSettingsDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDbLoader;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.observer.ObserverManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Map;

/**
 * Some common gradebook methods.
 * 
 */
public class CommonGradebookUtils
{
  /**
   * Singleton factory for this class
   */
  public static final IFactory<CommonGradebookUtils> Factory = SingletonFactory
      .getFactory(new CommonGradebookUtils());

  /**
   * Private so the only instance is the one held by Factory.
   */
  private CommonGradebookUtils()
  {
  }

  /**
   * Are the comments displayed?
   * 
   * @param courseIdStr The course id of the course to check.
   * @return True if the comments are displayed, False otherwise.
   * @throws PersistenceException Trouble running query
   */
  public static boolean getAreCommentsDisplayed(String courseIdStr) 
    throws PersistenceException
  {
    Id courseId = Id.generateId(Course.DATA_TYPE, courseIdStr);
    return getAreCommentsDisplayed(courseId);
  }

  
  /**
   * Are the comments displayed?
   * 
   * @param courseId The course id of the course to check; if null, comments are treated as displayed.
   * @return True if the comments are displayed, False otherwise.
   * @throws PersistenceException Trouble running query
   */
  public static boolean getAreCommentsDisplayed(Id courseId) 
    throws PersistenceException
  {
    // A null course id counts as comments displayed, with no settings lookup.
    if (courseId == null)
    	return true;
    
    GradeBookSettingsDbLoader gradeBookSettingsLoader = GradeBookSettingsDbLoader.Default.getInstance();
    GradeBookSettings gradeBookSettings = gradeBookSettingsLoader.loadByCourseId(courseId);

    // A course with no gradebook settings row also defaults to comments displayed.
    if (gradeBookSettings != null)
    {
    	return gradeBookSettings.areCommentsDisplayed();
    }
    else
    {
    	return true;
    }
  }
  
  /**
   * Checks whether or not the current user has permission to view grades
   * in the current course.
   * 
   * @return True if the user can view grades
   */
  public static boolean currentUserCanViewGrades()
  {
    Context context = ContextManagerFactory.getInstance().getContext();
    User user = context.getUser();
    Course course = context.getCourse();

    return canUserViewGradesInCourse(user, course);
  }
  
  /**
   * Checks whether or not the given user has permission to view grades
   * in the given course.
   * 
   * @param user
   * @param course
   * @return True if the user can view grades
   */
  public static boolean canUserViewGradesInCourse(User user, Course course)
  {
    // Goes through the factory instance so the instance method can be replaced through the
    // factory.
    return Factory.getInstance().canUserViewGradesInCourseImpl( user, course );
  }
  
  /**
   * Checks whether or not the given user has permission to view grades
   * in the given course.
   * 
   * @param user
   * @param course
   * @return True if the user can view grades
   */
  public boolean canUserViewGradesInCourseImpl(User user, Course course)
  {
    // System administrators are always refused here, before any entitlement check.
    if (user != null && user.getSystemRole() == User.SystemRole.SYSTEM_ADMIN)
    {
      return false;
    }
  
    String application =
        CourseNavigationApplicationType.STUDENT_GRADEBOOK.getApplicationString();
    
    // Dereferences course before the null user check, so course must not be null.
    if (!NavigationApplicationUtil.isCourseAppEnabled(application, course.getId()))
    {
      return false;
    }
    
    // Observers are refused when the course does not allow observers, whatever their entitlements.
    if (ObserverUtil.isObserver(user) && ! course.getAllowObservers())
    {
    	return false;
    }
    
    if (null == user)
    	return false;
    
    // Either entitlement is enough: the regular grade view one or the observer gradebook one.
    return (SecurityUtil.userHasEntitlement(user.getId(), course.getId(), new Entitlement("course.user.grades.VIEW")) ||
    		SecurityUtil.userHasEntitlement(user.getId(), course.getId(), new Entitlement("observer.gradebook.VIEW")));
  }
  
  
  /**
   * Checks whether or not the gradebook is available to the given user
   * in the given course.
   * 
   * @param user
   * @param course
   * @param cm
   * @param observer
   * @param availabilities optional cache of earlier results
   * @return True if the gradebook is available
   */
  public static boolean isGradebookAvailableToUser(User user, Course course, CourseMembership cm, User observer,
		  Map<String, Boolean> availabilities)
  {
    return Factory.getInstance().isGradebookAvailableToUserImpl( user, course, cm, observer, availabilities);
  }
  
  
  /**
   * Checks whether or not the gradebook is available to the given user
   * in the given course.
   * 
   * @param user
   * @param course
   * @param cm
   * @param observer
   * @param availabilities optional cache of earlier results
   * @return True if the gradebook is available
   */
  public boolean isGradebookAvailableToUserImpl(User user, Course course, CourseMembership cm, User observer,
		  Map<String, Boolean> availabilities)
  {
	    boolean result = false;
	    String key = null;
	    Boolean res = null;
	    if (availabilities != null)
	    {
			// The cache key joins the user, course, membership and observer ids; "CM" and "OB"
			// stand in for a null membership or observer. With a cache, user and course must not
			// be null.
			key = user.getId().toExternalString() + course.getId().toExternalString() + 
					(cm == null ? "CM" : cm.getId().toExternalString()) + (observer == null ? "OB" : observer.getId().toExternalString());
	    	res = availabilities.get( key );
	    }
	    
	    if (res != null)
	    {
	    	result = res;
	    }
	    else
	    {
	      // Both branches require cm to be non-null, because its role and availability are read.
	      if (observer == null)
	      {
		    result = (RoleUtil.isStudentRole(cm.getRole()) && canUserViewGradesInCourseImpl(user, course) &&
					cm.getIsAvailable());
	      } 
	      else if( course.getAllowObservers() &&
				NavigationApplicationUtil.isCourseAppAvailableToUser( course, observer, cm,
						CourseNavigationApplicationType.STUDENT_GRADEBOOK.getApplicationString()))
	      {
	    	// The observer path also needs observers allowed and the gradebook app available to
	    	// the observer; otherwise the result stays false.
	    	result = (RoleUtil.isStudentRole(cm.getRole()) && canUserViewGradesInCourseImpl(user, course) &&
					cm.getIsAvailable());
	      }

	      // Negative results are cached too, so later calls with the same key skip every check.
	      if (availabilities != null)
	    	availabilities.put( key, (result ? Boolean.TRUE : Boolean.FALSE) );
	    }
	    
	    return result;
  }
  
  /**
   * Throws BbSecurityException unless the current user owns the outcome, or observes the student
   * who owns it.
   */
  public static void checkUserAccessAttempts(Id outcomeId) throws KeyNotFoundException, PersistenceException, BbSecurityException
  {
    Outcome outcome = OutcomeDbLoader.Default.getInstance().loadById(outcomeId);
    Context context = ContextManagerFactory.getInstance().getContext();
    User user = context.getUser();
    
    if (ObserverUtil.isObserver(user))
    {
      Id observeeId = ObserverManagerFactory.getInstance().
          getCurrentObservee(user).getId();
      
      Id outcomeStudentId = 
          CourseMembershipDbLoader.Default.getInstance().
          loadById(outcome.getCourseMembershipId()).getUserId();
      
      // An observer may see only the attempts of the student they are currently observing.
      if (!observeeId.equals(outcomeStudentId))
      {
        throw new BbSecurityException(
            "Observer is not entitled to see student's attempts" +
            "; current user id is: " + context.getUserId().toExternalString());
      }
    }
    else
    {
      // not an observer - check the current membership against the outcome
      if (context.getCourseMembership() != null &&
          context.getCourseMembership().getId().equals(outcome.getCourseMembershipId()))
      {
        // this is the grade owner - access allowed
      }
      else
      {
        // Also thrown when the context has no course membership.
        throw new BbSecurityException(
            "Current user is not entitled to see the attempt listing " +
            "- not the grade owner - current user ID: " + context.getUserId());
      }
    }
  }
}
