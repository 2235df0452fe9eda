package blackboard.platform.plugin;

/**
 * Extension (point {@link #EXTENSION_POINT}) told when a Building Block changes state, so it can
 * act on it (for instance remove what it stored outside the database before an uninstall).
 */
public interface PlugInLifecycleListener
{
  public static final String EXTENSION_POINT = "blackboard.platform.plugInLifecycleListener";

  public enum PlugInLifecycleEvent
  {
    Available, Unavailable, Inactive, Uninstall
  }

  /**
   * Declared to throw any Exception, so implementations need not wrap checked exceptions.
   */
  public void plugInLifecycleEvent(PlugIn plugIn, PlugInLifecycleEvent event) throws Exception;
}
