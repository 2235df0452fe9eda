package blackboard.platform.ws;

import java.io.File;

/**
 * Installs and manages the web services of the system.
 */
public interface WsServiceManager
{
  /**
   * Installs the web service packaged in the file.
   *
   * @param fileName the name the file had in the plug-in package
   */
  public void installWebserviceFile(File file, String fileName);
}
