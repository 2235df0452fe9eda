package blackboard.platform.session.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.CourseContext;
import blackboard.platform.session.UserContext;

import java.io.File;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

/**
 * Placeholder session used when no valid session exists
 */
public class NullSession implements BbSession, Serializable
{
  private static final long serialVersionUID = 629715736894023585L;

  /**
   * Shared instance of a null session
   */
  public static final NullSession INSTANCE = new NullSession();

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSession#getBbSessionId()
   */
    @Override
    public int getBbSessionId()
  {
    // -1 matches NO_SESSION. Manager code detects this session by getBbSessionKey() == -1, so this
    // value must stay -1.
    return -1;
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSession#getBbSessionKey()
   */
    @Override
    public long getBbSessionKey()
  {
    // The key delegates to the id, so both report -1.
    return getBbSessionId();
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSession#getBbSessionIdMd5()
   */
    @Override
    public String getBbSessionIdMd5()
  {
    // All four hash getters return an empty string rather than null.
    return "";
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSession#getBbSecureSessionIdMd5()
   */
    @Override
    public String getBbSecureSessionIdMd5()
  {
    return "";
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSession#getBbFileServerSessionIdMd5()
   */
    @Override
    public String getBbFileServerSessionIdMd5()
    {
    return "";
    }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSession#getBbFileOneTimeSessionIdMd5()
   */
    @Override
    public String getBbFileOneTimeSessionIdMd5()
  {
    return "";
  }

  /* (non-javadoc)
   * @see blackboard.platform.session.BbSession#getSessionDirectory()
   */
    @Override
    public File getSessionDirectory()
  {
    // No session directory. removeSessionFiles skips NullSession by type before it would ask for
    // one.
    return null;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.session.BbSession#getWebSessionDirectory()
   */
    @Override
    public String getWebSessionDirectory()
  {
    return null;
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSession#encodeSessionContext(java.lang.String)
   */
    @Override
    public String encodeSessionContext(String url)
  {
    // URLs pass through unchanged, while the template and navigation encoders below return null,
    // so their callers must handle null.
    return url;
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSession#encodeTemplateUrl(javax.servlet.http.HttpServletRequest, java.lang.String)
   */
    @Override
    public String encodeTemplateUrl(HttpServletRequest request, String url)
  {
    return null;
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSession#encodeNavigationItemURL(javax.servlet.http.HttpServletRequest, java.lang.String)
   */
    @Override
    public String encodeNavigationItemURL(HttpServletRequest request, String navItemName)
  {
    return null;
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSession#getUserId()
   */
    @Override
    public Id getUserId()
  {
    // Id.UNSET_ID rather than null, while the user name below is null.
    return Id.UNSET_ID;
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSession#getUserName()
   */
    @Override
    public String getUserName()
  {
    return null;
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSession#isAuthenticated()
   */
    @Override
    public boolean isAuthenticated()
  {
    // This session is never authenticated, so it never carries a user.
    return false;
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSession#lookupUserContext(javax.servlet.http.HttpServletRequest)
   */
    @Override
    public UserContext lookupUserContext(HttpServletRequest request)
  {
    return null;
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSession#lookupCourseContext(javax.servlet.http.HttpServletRequest)
   */
    @Override
    public CourseContext lookupCourseContext(HttpServletRequest request)
  {
    return null;
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSession#getGlobalKey(java.lang.String)
   */
    @Override
    public String getGlobalKey(String keyName)
  {
    return null;
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSession#setGlobalKey(java.lang.String, java.lang.String)
   */
    @Override
    public void setGlobalKey(String keyName, String value)
  {
    // no-op for the null session
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSession#removeGlobalKey(java.lang.String)
   */
    @Override
    public void removeGlobalKey(String keyName) throws PersistenceException
  {
    // no-op for the null session
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSession#getLastAccessTimeMillis()
   */
    @Override
    public long getLastAccessTimeMillis()
  {
    // Zero, the epoch, since this session is never accessed.
    return 0L;
  }
}
