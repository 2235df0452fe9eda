package blackboard.platform.context.impl;

import blackboard.data.IBbObject;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.EntitlementList;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SecurityContext;
import blackboard.platform.session.BbSession;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.workctx.WorkContextInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The platform's Context: holds the ids of its user, course, group and content and loads each
 * object the first time it is asked for.
 */
public class ContextImpl implements Context
{
  /**
   * Set only by the constructor; hasSystemContext depends on it alone.
   */
  private VirtualInstallation _vi;
  private VirtualHost _vhost;
  private HttpServletRequest _request;
  private BbSession _session;
  private Id _userId;
  private User _user;
  private Id _courseId;
  private Course _course;
  private CourseMembership _membership;
  /**
   * A null membership is a valid result (not enrolled), so this flag, not a null check, records
   * that a load was already tried.
   */
  private boolean _membershipLoaded;
  private Id _groupId;
  private Group _group;
  private Id _contentId;
  private Content _content;
  private WorkContextInfo _workContext;
  private IBbObject _contextTarget;
  private OverrideType _override;
  /**
   * These three are never null, because their setters replace null with an empty instance.
   */
  private Entitlements _entitlements = new EntitlementList();
  private List<SecurityContext> _securityContexts = new ArrayList<SecurityContext>();
  private List<NavigationItem> _bridges = new ArrayList<NavigationItem>();
  /**
   * A plain HashMap, so null names and values are allowed and it is not synchronized.
   */
  private final Map<String, Object> _attributes = new HashMap<String, Object>();

  public ContextImpl(VirtualInstallation vi)
  {
    _vi = vi;
  }

  /**
   * Load failures are only logged, never thrown; the getter then returns null.
   */
  private static void logLoadFailure(String what, Id id, Exception e)
  {
    LogServiceFactory.getInstance().logWarning("Context could not load " + what + " " + id, e);
  }

  /**
   * The has* methods test only whether an id is set. The matching getter can still return null if
   * loading fails.
   */
  public boolean hasContentContext()
  {
    return _contentId != null;
  }

  public boolean hasUserContext()
  {
    return _userId != null;
  }

  public boolean hasCourseContext()
  {
    return _courseId != null;
  }

  public boolean hasGroupContext()
  {
    return _groupId != null;
  }

  public boolean hasSystemContext()
  {
    return _vi != null;
  }

  public boolean hasRequestContext()
  {
    return _request != null;
  }

  public User getUser()
  {
    // A failed load leaves _user null, so every later call tries again and logs again.
    if (_user == null && _userId != null)
    {
      try
      {
        _user = UserDbLoader.Default.getInstance().loadById(_userId);
      }
      catch (Exception e)
      {
        logLoadFailure("user", _userId, e);
      }
    }
    return _user;
  }

  /** @return the user's id, or Id.UNSET_ID when the context has no user */
  public Id getUserId()
  {
    // Returns UNSET_ID instead of null; use hasUserContext to tell whether a user is set.
    return _userId == null ? Id.UNSET_ID : _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
    // Drops the cached user so the new id is loaded. The membership depends on the user, so it
    // must be reloaded too.
    _user = null;
    _membershipLoaded = false;
  }

  public void setUser(User user)
  {
    _user = user;
    // The id follows the user; a null user clears the user context.
    _userId = (user == null) ? null : user.getId();
    _membershipLoaded = false;
  }

  public String getLocale()
  {
    User user = getUser();
    String locale = (user == null) ? null : user.getLocale();
    // An empty user locale falls back to the system default, just as a missing user or a null
    // locale does.
    return (locale != null && locale.length() > 0) ? locale
                                                   : LocaleManagerFactory.getInstance().getDefaultLocale().getLocale();
  }

  public Course getCourse()
  {
    if (_course == null && _courseId != null)
    {
      try
      {
        _course = CourseDbLoader.Default.getInstance().loadById(_courseId);
      }
      catch (Exception e)
      {
        logLoadFailure("course", _courseId, e);
      }
    }
    return _course;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
    _course = null;
    // Membership depends on the course as well, so it is reloaded on the next request.
    _membershipLoaded = false;
  }

  public CourseMembership getCourseMembership()
  {
    // The flag is set before loading so a failure is not retried. The membership is loaded at most
    // once until the user or course changes.
    if (!_membershipLoaded && _courseId != null && _userId != null)
    {
      _membershipLoaded = true;
      try
      {
        _membership = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(_courseId, _userId);
      }
      catch (Exception e)
      {
        _membership = null; // the user is not enrolled in the course
      }
    }
    return _membership;
  }

  public Group getGroup()
  {
    if (_group == null && _groupId != null)
    {
      try
      {
        _group = GroupDAO.get().loadById(_groupId);
      }
      catch (Exception e)
      {
        logLoadFailure("group", _groupId, e);
      }
    }
    return _group;
  }

  public Id getGroupId()
  {
    return _groupId;
  }

  public void setGroupId(Id groupId)
  {
    _groupId = groupId;
    // Group changes leave the course membership cached, since it does not depend on the group.
    _group = null;
  }

  public Content getContent()
  {
    if (_content == null && _contentId != null)
    {
      try
      {
        _content = ContentDbLoader.Default.getInstance().loadById(_contentId);
      }
      catch (Exception e)
      {
        logLoadFailure("content", _contentId, e);
      }
    }
    return _content;
  }

  public Id getContentId()
  {
    return _contentId;
  }

  public void setContentId(Id contentId)
  {
    _contentId = contentId;
    _content = null;
  }

  public VirtualInstallation getVirtualInstallation()
  {
    return _vi;
  }

  public VirtualHost getVirtualHost()
  {
    return _vhost;
  }

  public void setVirtualHost(VirtualHost vhost)
  {
    _vhost = vhost;
  }

  public WorkContextInfo getWorkContext()
  {
    return _workContext;
  }

  public void setWorkContext(WorkContextInfo workContext)
  {
    _workContext = workContext;
  }

  /** @return the object (course, node...) the context is about, if one was set */
  public IBbObject getContextTarget()
  {
    return _contextTarget;
  }

  public void setContextTarget(IBbObject target)
  {
    _contextTarget = target;
  }

  public List<NavigationItem> getNavigationBridgeList()
  {
    return _bridges;
  }

  public void setNavigationBridgeList(List<NavigationItem> bridges)
  {
    // A null list becomes empty. Any other list is stored as given, so later changes by the caller
    // show through.
    _bridges = (bridges == null) ? new ArrayList<NavigationItem>() : bridges;
  }

  public Entitlements getEntitlements()
  {
    return _entitlements;
  }

  public void setEntitlements(Entitlements entitlements)
  {
    // A null value becomes an empty EntitlementList, keeping getEntitlements non-null.
    _entitlements = (entitlements == null) ? new EntitlementList() : entitlements;
  }

  public List<SecurityContext> getSecurityContexts()
  {
    return _securityContexts;
  }

  public void setSecurityContexts(List<SecurityContext> contexts)
  {
    // A null list becomes empty. Any other list is stored as given, not copied.
    _securityContexts = (contexts == null) ? new ArrayList<SecurityContext>() : contexts;
  }

  public void setAttribute(String name, Object value)
  {
    _attributes.put(name, value);
  }

  public Object getAttribute(String name)
  {
    return _attributes.get(name);
  }

  public Map<String, Object> getAttributes()
  {
    // Returns the live map, so changes through it change the context's attributes.
    return _attributes;
  }

  public Object removeAttribute(String name)
  {
    return _attributes.remove(name);
  }

  public BbSession getSession()
  {
    return _session;
  }

  public void setSession(BbSession session)
  {
    _session = session;
  }

  public void setContextOverride(OverrideType overrideType)
  {
    _override = overrideType;
  }

  public OverrideType getContextOverride()
  {
    return _override;
  }

  public void setRequest(HttpServletRequest request)
  {
    _request = request;
  }

  public HttpServletRequest getRequest()
  {
    return _request;
  }

  public String getBrowserLocale()
  {
    // Null when there is no request; otherwise in Locale.toString form, e.g. "en_US".
    return (_request == null || _request.getLocale() == null) ? null : _request.getLocale().toString();
  }

  public String getGuestSessionLocale()
  {
    HttpSession session = getHttpSession();
    // The attribute is cast to String, so a value of another type throws ClassCastException.
    return (session == null) ? null : (String) session.getAttribute(SESSION_LOCALE);
  }

  public String getRequestParameter(String name)
  {
    return (_request == null) ? null : _request.getParameter(name);
  }

  public Object getRequestAttribute(String name)
  {
    return (_request == null) ? null : _request.getAttribute(name);
  }

  public String getRequestUrl()
  {
    if (_request == null)
    {
      return null;
    }
    StringBuffer url = _request.getRequestURL();
    if (_request.getQueryString() != null)
    {
      url.append('?').append(_request.getQueryString());
    }
    return url.toString();
  }

  public HttpSession getHttpSession()
  {
    // getSession(false) never creates a session; it returns null when the request has none.
    return (_request == null) ? null : _request.getSession(false);
  }

  public String getHostName()
  {
    return (_request == null) ? null : _request.getServerName();
  }

  public String getIPAddress()
  {
    return (_request == null) ? null : _request.getRemoteAddr();
  }
}
