/*
 * Holds one session's state in the inherited attribute store: a numeric id, several hash strings,
 * a fingerprint, the signed-in user's id, name and batch uid, and a last access timestamp. Named
 * global keys live in a separate map, loaded through the session manager service on first read and
 * then kept in step with each store and remove. URL encoding goes to the default resolver and file
 * paths come from the session file manager. A RequestContextImpl attached by setContext answers
 * both context lookups, and equality rests on the id alone.
 */
package blackboard.platform.session.impl;

import blackboard.data.BbObject;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.SessionFileManager;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.CourseContext;
import blackboard.platform.session.UserContext;
import blackboard.util.FileUtilEx;
import blackboard.util.resolver.Resolver;

import java.io.File;
import java.util.Calendar;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class BbSessionImpl extends BbObject implements BbSession
{
  public final static DataType DATA_TYPE = new DataType(BbSessionImpl.class);
  private static final long serialVersionUID = 6561438277498282859L;

  private Map<String, String> _attributes;

  /**
   * The context to which the session delegates.
   */
  private RequestContextImpl _context;

  /**
   * Passing null through each setter leaves UserId as Id.UNSET_ID, so a new session reports
   * isAuthenticated false and getLastAccessTimeMillis -1 until setUser and setLastAccessTimeMillis
   * run.
   */
  public BbSessionImpl()
  {
    setBbSessionIdMd5(null);
    setBbSecureSessionIdMd5(null);
    setBbFileServerSessionIdMd5(null);
    setBbFileOneTimeSessionIdMd5(null);
    setUser(null);
    setFingerprint(null);
    // initialize the other attributes
    _bbAttributes.setCalendar("Timestamp", null);
    _bbAttributes.setString("OneTimeToken", null);
    _bbAttributes.setBbObject("User", null);
    _bbAttributes.setInteger("UserIdPk2", 1);
  }

  /* (non-Javadoc)
   * @see blackboard.data.BbObject#getDataType()
   */
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * @return Id of the session
   * @deprecated Use getBbSessionKey instead
   */
  public int getBbSessionId()
  {
    // The cast keeps only the low 32 bits of the key; for example a key of 4294967297 yields 1.
    return (int)getBbSessionKey();
  }

  /**
   * @return Id of the session
   */
  public long getBbSessionKey()
  {
    // Assumes the stored id is a PkId; an Id of any other type makes the cast throw
    // ClassCastException.
    Id id = _bbAttributes.getId("id");
    return ((PkId)id).getKey();
  }

  public String getBbSessionIdMd5()
  {
    return _bbAttributes.getString("IdHash");
  }

  public void setBbSessionIdMd5(String idHash)
  {
    _bbAttributes.setString("IdHash", idHash);
  }

  public String getBbSecureSessionIdMd5()
  {
    return _bbAttributes.getString("IdSecureHash");
  }

  public void setBbSecureSessionIdMd5(String idHash)
  {
    _bbAttributes.setString("IdSecureHash", idHash);
  }
  
  public String getBbFileServerSessionIdMd5()
  {
    return _bbAttributes.getString("FileServerHash");
  }

  public void setBbFileServerSessionIdMd5(String idHash)
  {
    _bbAttributes.setString("FileServerHash", idHash);
  }

  public String getBbFileOneTimeSessionIdMd5()
  {
    return _bbAttributes.getString("FileOneTimeHash");
  }

  public void setBbFileOneTimeSessionIdMd5(String idHash)
  {
    _bbAttributes.setString("FileOneTimeHash", idHash);
  }

  public String getFingerprint()
  {
    return _bbAttributes.getString("Fingerprint");
  }

  public void setFingerprint(String fingerPrint)
  {
    _bbAttributes.setString("Fingerprint", fingerPrint);
  }

  /**
   * The template and navigation encoders below ignore the request and reuse this call.
   */
  public String encodeSessionContext(String url)
  {
    return Resolver.getDefaultResolver().resolve(url, false, true);
  }

  public String encodeTemplateUrl(HttpServletRequest request, String url)
  {
    return encodeSessionContext(url);
  }

  public String encodeNavigationItemURL(HttpServletRequest request, String url)
  {
    return encodeSessionContext(url);
  }

  public File getSessionDirectory() throws FileSystemException
  {
    FileSystemService fss = FileSystemServiceFactory.getInstance();
    SessionFileManager mgr = (SessionFileManager)fss.getFileManager(DATA_TYPE);
    File sessionDirectory = mgr.getRootDirectory(getId());
    // Creates the directory on each call, so callers get a path that exists; the web variant below
    // only computes a path.
    FileUtilEx.mkdirs(sessionDirectory);
    return sessionDirectory;
  }

  public String getWebSessionDirectory() throws FileSystemException
  {
    FileSystemService fss = FileSystemServiceFactory.getInstance();
    SessionFileManager mgr = (SessionFileManager)fss.getFileManager(DATA_TYPE);
    return mgr.getWebRootDirectory(getId());
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId("UserId");
  }

  public String getUserName()
  {
    return _bbAttributes.getSafeString("UserName");
  }

  /**
   * Mirrors the user's id, batchUid and name on the BbSession and caches the user object.
   */
  public void setUser(User user)
  {
    // A null user clears batch uid and name and resets UserId to UNSET_ID, which is what
    // isAuthenticated checks.
    _bbAttributes.setString("BatchUid", (null == user ? null : user.getBatchUid()));
    _bbAttributes.setString("UserName", (null == user ? null : user.getUserName()));
    _bbAttributes.setId("UserId", (null == user ? Id.UNSET_ID : user.getId()));
	_bbAttributes.setBbObject("User", user);
  }
  
  public User getCachedUser()
  {
	  return (User)_bbAttributes.getBbObject("User");
  }

  public boolean isAuthenticated()
  {
    return getUserId().isSet();
  }

  /**
   * Return the UserContext associated with a particular request
   */
  public UserContext lookupUserContext(HttpServletRequest r)
  {
    // The request is ignored; both lookups return the same context set by setContext, which is
    // null until that runs.
    return _context;
  }

  /**
   * Return the CourseContext associated with a particular request
   */
  public CourseContext lookupCourseContext(HttpServletRequest r)
  {
    return _context;
  }

  /**
   * Get a session key
   * 
   * @param name
   *          Name of session key to get
   * @return Value of session key with specified name
   */
  public String getGlobalKey(String name)
  {
    // The key map is loaded from the manager on the first read only; later reads and writes use
    // this cached copy.
    if (null == _attributes)
      _attributes = BbSessionManagerServiceExFactory.getInstance().loadKeys(this);
    String value = getAttribute(SessionKeyDAO.marshallSessionKey(name));
    // The map is read under marshallSessionKey(name), the same name setGlobalKey writes under.
    return SessionKeyDAO.unmarshallSessionValue(value);
  }

  public void setGlobalKey(String name, String value)
  {
    // skip the store when the value is unchanged
    String old = getGlobalKey(name);
    if ((null != old) && old.equals(value))
      return;
    // The manager stores the value first, then the cached map gets the marshalled name and value
    // so the next getGlobalKey sees it without a reload.
    BbSessionManagerServiceExFactory.getInstance().storeKey(name, value, this);
    String attrName = SessionKeyDAO.marshallSessionKey(name);
    String attrValue = SessionKeyDAO.marshallSessionValue(value);
    setAttribute(attrName, attrValue);
  }
  
  private String getAttribute(String name)
  {
    // Requires the map to be loaded; only getGlobalKey loads it, so callers must go through it or
    // setGlobalKey.
    return _attributes.get(name);
  }
  
  private void setAttribute(String name, String value)
  {
    _attributes.put(name, value);
  }
  
  public void removeGlobalKey(String name)
  {
    BbSessionManagerServiceExFactory.getInstance().removeKey(this, name);
    // The cached map is only touched when it was loaded; otherwise there is nothing cached to
    // update.
    if (null != _attributes)
      _attributes.remove(SessionKeyDAO.marshallSessionKey(name));
  }

  public long getLastAccessTimeMillis()
  {
    Calendar cal = _bbAttributes.getCalendar("Timestamp");
    if (null != cal)
      return cal.getTimeInMillis();
    // -1 marks a session with no timestamp, as after construction.
    return -1L;
  }

  public void setLastAccessTimeMillis(long milliSeconds)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(milliSeconds);
    _bbAttributes.setCalendar("Timestamp", cal);
  }

  void setContext(RequestContextImpl ctx)
  {
    _context = ctx;
    // Links both ways: the context gets a back reference to this session, so a null ctx throws
    // NullPointerException here after the field is set.
    _context.setBbSession(this);
  }

  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if ((null == o) || getClass() != o.getClass())
      return false;

    BbSessionImpl that = (BbSessionImpl)o;

    // Equality and hashCode both use only getId, so two instances with the same id are equal and
    // hash alike.
    return new EqualsBuilder().append(this.getId(), that.getId()).isEquals();
  }

  public int hashCode()
  {
    return new HashCodeBuilder().append(this.getId()).toHashCode();
  }

}
