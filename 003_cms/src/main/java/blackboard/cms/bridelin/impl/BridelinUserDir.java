package blackboard.cms.bridelin.impl;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.xythos.impl.BlackboardUser;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.log.LogServiceFactory;

import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;

/**
 * The home directories of Blackboard users in the document server: a directory named after the
 * user name under the users top-level directory.
 */
public class BridelinUserDir
{
  private BridelinUserDir()
  {
  }

  public static String getUserHomeDirectory(User user)
  {
    return getUserHomeDirectory(user.getUserName());
  }

  /**
   * @return the full name of the user's home directory, e.g. "/users/jsmith"
   */
  public static String getUserHomeDirectory(String userName)
  {
    // The user name is appended as it is, with no escaping.
    return BridelinData.Users.getTLDName() + BridelinData.ROOT_DIR + userName;
  }

  /**
   * Renames the home directory of a user whose user name changed, and records the new name as the
   * user's home directory.
   *
   * @return false if the directory could not be renamed; true otherwise, also when the user had no
   *         home directory yet
   */
  public static boolean updateUserDirectory(Id userId, String oldUserName, String newUserName)
  {
    Context ctx = BridelinContextUtil.getContext();
    try
    {
      // The security manager stays overridden for the lookup, the move and the home directory
      // update, and is restored in the finally block.
      BridelinContextUtil.overrideSecurityManager(ctx);
      FileSystemEntry homeDir = FileSystem.findEntry(BridelinData.getVirtualServer(),
                                                     getUserHomeDirectory(oldUserName), true, ctx);
      if (homeDir == null)
      {
        // There is nothing to rename, and no new home directory is recorded.
        return true;
      }
      // Stays in the users top-level directory and only takes the new name.
      homeDir.moveWithNorm(BridelinData.Users.getTLDName(), newUserName, false, FileSystem.UnicodeNorm.FAIL);

      // The move has already happened at this point. Any failure from here on still rolls the
      // context back and returns false.
      User user = UserDbLoader.Default.getInstance().loadById(userId);
      UserBase bridelinUser = BlackboardUser.buildBlackboardUser(user);
      if (bridelinUser != null)
      {
        bridelinUser.setHomeDirectory(getUserHomeDirectory(newUserName), BridelinData.getVirtualServer());
      }
      return true;
    }
    catch (Exception e)
    {
      // Every failure, including a failed move, rolls the context back before it is released.
      BridelinContextUtil.rollbackContext(ctx);
      LogServiceFactory.getInstance().logError("Could not rename the home directory of " + oldUserName + " to "
                                               + newUserName, e);
      return false;
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
      BridelinContextUtil.restoreSecurityManager(ctx);
    }
  }
}
