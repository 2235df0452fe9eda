package blackboard.data.navigation;

import blackboard.persist.navigation.NavigationApplicationDbLoader;

/**
 * The settings of one tool (navigation application) for one course or organization, as read by
 * a single query: whether it is enabled and visible, and its guest and observer access.
 */
public class SimpleCourseNavigationApplication implements java.io.Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * This form leaves the id, application, type, label and course id null and every flag false.
   * Those fields are final, so they cannot be filled in later.
   */
  public SimpleCourseNavigationApplication()
  {
    this( null, null, null, null, null );
  }

  private final String _id;
  private final String _application;
  private final NavigationApplicationDbLoader.Type _type;
  private final String _label;
  private final String _courseId;
  /**
   * The flags start false and are set after construction. Each one is stored as given, and none is
   * derived from another here.
   */
  private boolean _enabled;
  private boolean _visible;
  private boolean _allowGuest;
  private boolean _canAllowGuest;
  private boolean _allowObserver;
  private boolean _canAllowObserver;
  private String _pluginId;
  private String _proxyToolId;

  public SimpleCourseNavigationApplication( String id, String application, NavigationApplicationDbLoader.Type type,
                                            String label, String courseId )
  {
    _id = id;
    _application = application;
    _type = type;
    _label = label;
    _courseId = courseId;
  }

  public String getId() { return _id; }
  public String getApplication() { return _application; }
  public NavigationApplicationDbLoader.Type getType() { return _type; }
  public String getLabel() { return _label; }
  public String getCourseId() { return _courseId; }
  public boolean isEnabled() { return _enabled; }
  public void setEnabled( boolean enabled ) { _enabled = enabled; }
  public boolean isVisible() { return _visible; }
  public void setVisible( boolean visible ) { _visible = visible; }
  public boolean isAllowGuest() { return _allowGuest; }
  public void setAllowGuest( boolean allowGuest ) { _allowGuest = allowGuest; }
  public boolean isCanAllowGuest() { return _canAllowGuest; }
  public void setCanAllowGuest( boolean canAllowGuest ) { _canAllowGuest = canAllowGuest; }
  public boolean isAllowObserver() { return _allowObserver; }
  public void setAllowObserver( boolean allowObserver ) { _allowObserver = allowObserver; }
  public boolean isCanAllowObserver() { return _canAllowObserver; }
  public void setCanAllowObserver( boolean canAllowObserver ) { _canAllowObserver = canAllowObserver; }
  public String getPluginId() { return _pluginId; }
  public void setPluginId( String pluginId ) { _pluginId = pluginId; }
  public String getProxyToolId() { return _proxyToolId; }
  public void setProxyToolId( String proxyToolId ) { _proxyToolId = proxyToolId; }
}
