package blackboard.persist.user.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;

/**
 * Recognizes guest access.
 */
public final class GuestUtil
{
  private GuestUtil()
  {
  }

  /**
   * @return true if there is no user, the user is the guest user, or the course membership is a
   *         guest membership.
   */
  public static boolean isGuest(User user, CourseMembership membership)
  {
    // A null user counts as a guest, whatever the membership is.
    if (user == null || User.SystemRole.GUEST.equals(user.getSystemRole()))
    {
      return true;
    }
    return membership != null && CourseMembership.Role.GUEST.equals(membership.getRole());
  }
}
