/*
 * Works out where avatar images live. getWebAvatarDirectory builds a slash-separated relative path
 * from the upload flag, the default-location flag and a registry setting. getAvatarDirectory
 * reuses that same path under the VI data directory and creates the folder. As a result, the file
 * location and the web path differ only by the VI prefix.
 */
package blackboard.platform.filesystem.manager;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.Id;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtilEx;

import java.io.File;

/**
 * Handles the avatar directories for a user's data, either in the system avatar location or the custom
 * upload location, optionally with a sub directory named by user.
 */
public class UserFileManager extends AbstractFileManager {
  public File getAvatarDirectory(boolean userUploaded, boolean defaultInitLoc, Id userId) throws FileSystemException {
    final String strAvatarDir = getWebAvatarDirectory(userUploaded, defaultInitLoc, userId);
    // A child path that starts with '/' still resolves beneath the VI data directory, because File
    // joins the parent and child.
    final File fAvatarDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), strAvatarDir);
    FileUtilEx.mkdirs(fAvatarDir);
    return fAvatarDir;
  }

  public String getWebAvatarDirectory(boolean userUploaded, boolean defaultInitLoc, Id userId) {
    String strAvatarDir = null;
    if (!userUploaded) {
      String imageDir = null;
      try {
        // If the registry read fails, the error is logged and imageDir stays null, which falls
        // back to the system location below.
        imageDir = SystemRegistryUtil.getString("system_avatar_setting.image_dir", null);
      } catch (final Exception ees) {
        final String strErrorMsg = "Exception occured while retrieving system registry entry with key: system_avatar_setting.image_dir";
        LogServiceFactory.getInstance().logError(strErrorMsg, ees);
      }
      if (!defaultInitLoc && imageDir != null) {
        // Example: a setting of avatars\sys on Windows becomes avatars/sys, then /avatars/sys.
        strAvatarDir = imageDir.replace(File.separatorChar, '/');
        if (!strAvatarDir.startsWith(String.valueOf('/'))) {
          strAvatarDir = '/' + strAvatarDir;
        }
      } else {
        strAvatarDir = "/avatar/system/";
      }
    } else {
      strAvatarDir = "/avatar/custom/";
    }
    if (userId != null) {
      // Example: with upload set and an Id whose external string is X, this yields
      // /avatar/custom/userX/.
      strAvatarDir += "user" + userId.toExternalString() + '/';
    }
    return strAvatarDir;
  }
}
