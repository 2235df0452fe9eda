/*
 * Declares the public contract for one client session: a numeric key, several hash strings, URL
 * encoding, per-session file directories, the signed-in user, named string values kept under
 * global keys, and the last access time. The int id and both context lookups are deprecated.
 */
package blackboard.platform.session;

import blackboard.base.InitializationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

/**
 * Represents a single session for a client.
 */
@PublicAPI
public interface BbSession
{
  @Deprecated
  public int getBbSessionId();
  
  /**
   * Full session key; the deprecated int id above is derived from it by a narrowing cast in
   * BbSessionImpl.
   */
  public long getBbSessionKey();

  public String getBbSessionIdMd5();

  public String getBbSecureSessionIdMd5();

  public String getBbFileServerSessionIdMd5();

  public String getBbFileOneTimeSessionIdMd5();

  public String encodeSessionContext(String url);

  public String encodeTemplateUrl(HttpServletRequest request, String url) throws PersistenceException,
          InitializationException;

  public String encodeNavigationItemURL(HttpServletRequest request, String url);

  public File getSessionDirectory() throws FileSystemException;

  public String getWebSessionDirectory() throws FileSystemException;

  public Id getUserId();

  public String getUserName();

  public boolean isAuthenticated();

  @Deprecated
  public UserContext lookupUserContext(HttpServletRequest r);

  @Deprecated
  public CourseContext lookupCourseContext(HttpServletRequest r);

  public String getGlobalKey(String name) throws PersistenceException;

  public void setGlobalKey(String name, String value) throws PersistenceException;

  public void removeGlobalKey(String name) throws PersistenceException;

  /**
   * Epoch milliseconds; BbSessionImpl returns -1 when no timestamp is set.
   */
  public long getLastAccessTimeMillis();
}
