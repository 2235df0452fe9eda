package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtilEx;

import java.io.File;

/**
 * Handles the directories for a session data. Files for a session will be stored under the sessions root,
 * in a hashed directory with a sub directory named session:
 * <p/>
 * $VI/sessions/<hash_of_session_id>/session/
 */
@PublicAPI
public class SessionFileManager extends AbstractFileManager
{
  /**
   * {@inheritDoc}
   */
  public File getRootDirectory(Id session) throws FileSystemException
  {
    // Any failure, including a null session id, is wrapped in FileSystemException with the module
    // error message.
    try
    {
      //Root dir
      File root = getRootDirectory();

      //Append dir for the specific session Id
      root = new File(root, getSessionPath(session));
      FileUtilEx.mkdirs(root);
      return root;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.module");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Gets the relative path for a session's folder.
   * @param session       the id of the session.
   * @return the hashed directory of the session followed by the session sub directory.
   */
  private String getSessionPath(Id session)
  {
     // The hashed segment spreads sessions over many directories, giving
     // $VI/sessions/<hash>/session. Disk and web paths share this method, so they stay in step.
     return new StringBuilder().append(FileUtilEx.buildDirectoryHash(session)).append('/')
        .append("session").toString();
  }

  /**
   * {@inheritDoc}
   */
  public String getWebRootDirectory(Id session) throws FileSystemException
  {
    // Gives "/sessions/<hash>/session/". Unlike getRootDirectory, no directory is created here.
    StringBuilder sb = new StringBuilder();
    try
    {
      sb.append(getWebRootDirectory());
      sb.append(getSessionPath(session));
      sb.append('/');
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.module");
      throw new FileSystemException(errMsg, e);
    }
    return sb.toString();
  }

  /**
   * Gets the root directory for all sessions, creating it if needed.
   */
  public File getRootDirectory() throws FileSystemException
  {
    // The sessions root is created on every call, and mkdirs does nothing when the directory is
    // already there.
    try
    {
      //$VI/sessions/
      File fSessionDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), "sessions");
      FileUtilEx.mkdirs(fSessionDir);
      return fSessionDir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.session");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Gets the relative web path of the sessions root.
   */
  public String getWebRootDirectory()
  {
    StringBuilder sb = new StringBuilder();
    sb.append('/');
    sb.append("sessions");
    sb.append('/');
    return sb.toString();
  }

  /**
   * This method will take the session object in as a param and return true or false as to whether or not the session_id
   * directory for the session exists.
   *
   * @param session The session in question.
   * @return Whether or not the session specified exists.
   * @throws FileSystemException Thrown if the directory can't be resolved for a session Id.
   */
  public boolean isSessionDirExist(Id session) throws FileSystemException
  {
    // Creates the sessions root if needed but never the session directory itself, so the check has
    // no side effect on the session path.
    try
    {
      File root = getRootDirectory();
      File sessionDir = new File(root, getSessionPath(session));
      return sessionDir.exists();
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.module");
      throw new FileSystemException(errMsg, e);
    }
  }
}
