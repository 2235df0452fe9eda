package blackboard.platform.session;

/**
 * The session ids a session carries, each sent in its own cookie: the normal id, the id for
 * secure (https) requests and the id for file server requests.
 */
public enum BbSessionType
{
  /**
   * Each type has its own cookie and its own hash column. SessionDAO.loadSession maps these values
   * to columns.
   */
  Normal, Secure, FileServer;

  public boolean isSecureType()
  {
    return this == Secure;
  }

  public boolean isFileType()
  {
    return this == FileServer;
  }
}
