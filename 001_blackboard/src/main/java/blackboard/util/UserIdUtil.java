package blackboard.util;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.log.LogServiceFactory;

public class UserIdUtil
{

  /**
   * Gets the external ID for a user based on their username
   * 
   * @param username
   *          the username
   * 
   * @return the external user ID
   */
  public static final String getUserIdStrByUsername(final String username)
  {
    String externalUserId = null;
    try
    {
      final User user = UserDbLoader.Default.getInstance()
          .loadByUserName(username);
      // A null result means either that no user has this username (silent) or that loading failed
      // (logged). Callers cannot tell the two apart.
      externalUserId = user.getId().getExternalString();
    }
    catch (final KeyNotFoundException knfe)
    {
      // do nothing
    }
    catch (final PersistenceException pe)
    {
      LogServiceFactory.getInstance().logError(
          "An error occurred while loading user with username [" + username
              + "].", pe);
    }

    return externalUserId;
  }

  /**
   * Gets the external user ID for a user based on their course membership ID
   * 
   * @param courseUserId
   *          the course membership ID for the user
   * 
   * @return the external user ID for the user
   */
  public static final String getUserIdStrByCourseMembership(final Id courseUserId)
  {
    String externalUserId = null;
    try
    {
      final Id userId = CourseMembershipDbLoader.Default.getInstance()
          .loadUserIdByCourseMembershipId(courseUserId);
      // Same contract as above: null for an unknown membership id or for a logged persistence
      // failure.
      externalUserId = userId.getExternalString();
    }
    catch (final KeyNotFoundException knfe)
    {
      // do nothing
    }
    catch (final PersistenceException pe)
    {
      LogServiceFactory
          .getInstance()
          .logError(
              "An error occurred while loading course membership for user with course user id ["
                  + courseUserId + "].", pe);
    }

    return externalUserId;
  }

}
