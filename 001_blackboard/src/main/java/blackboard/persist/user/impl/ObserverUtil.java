package blackboard.persist.user.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.observer.ObserverAssociationManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

import java.util.List;

/**
 * Observer (parent/mentor) helpers: who is an observer, who can be observed, and the course
 * membership of the user the current observer is observing.
 */
public final class ObserverUtil
{
  private ObserverUtil()
  {
  }

  public static boolean isObserver(User user)
  {
    // A null user is never an observer.
    return user != null && User.SystemRole.OBSERVER.equals(user.getSystemRole());
  }

  /** @return true if the user may be observed: not an observer, guest or system administrator. */
  public static boolean canBeObservee(User user)
  {
    if (user == null)
    {
      return false;
    }
    User.SystemRole role = user.getSystemRole();
    // Only these three roles are excluded. A user whose role is null passes and can be observed.
    return !User.SystemRole.OBSERVER.equals(role) && !User.SystemRole.GUEST.equals(role)
           && !User.SystemRole.SYSTEM_ADMIN.equals(role);
  }

  /** @return the membership, in the context course, of the user the context user observes. */
  public static CourseMembership loadObservedUserMembershipInContext()
  {
    return loadObservedUserMembershipInContext(ContextManagerFactory.getInstance().getContext().getCourseId());
  }

  /**
   * @return the membership in the course of the user the context user currently observes, or
   *         null if there is none.
   */
  public static CourseMembership loadObservedUserMembershipInContext(Id courseId)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    List<User> observees = ObserverAssociationManagerFactory.getInstance().loadCurrentObserveeAsList(ctx.getUser());
    // A null or empty list means there is no current observee, and so no membership.
    if (observees == null || observees.isEmpty())
    {
      return null;
    }
    try
    {
      // Only the first observee in the list is used, and any others are ignored.
      return CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId,
                                                                                  observees.get(0).getId());
    }
    catch (KeyNotFoundException e)
    {
      // A missing membership in the course is reported as null, not as an error.
      return null;
    }
    catch (PersistenceException e)
    {
      // Other persistence failures are rethrown unchecked, so callers need no throws clause.
      throw new blackboard.persist.PersistenceRuntimeException(e);
    }
  }
}
