/*
 * Builds a localized upload error through create, which fills the "upload.err.bad.filename"
 * message of the "platform" bundle with the missing file's path.
 */
package blackboard.util.upload;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

public final class FileUploadNotFoundException extends FileUploadException
{
  /**
   * Private, so every instance carries the bundle message.
   */
  private FileUploadNotFoundException(String msg)
  {
    super(msg);
  }

  public static FileUploadNotFoundException create(String filePath)
  {
    BundleManager bundleManager = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleManager.getBundle("platform");
    String[] args = new String[] { filePath };
    String msg = bundle.getString("upload.err.bad.filename", args);
    return new FileUploadNotFoundException(msg);
  }

}
