package blackboard.platform.cx.component;

/**
 * A part of a course (usually a plug-in tool's data) that course copy handles; components are
 * extensions of {@link #EXTENSION_POINT}.
 */
public interface CxComponent
{
  /**
   * Components registered under this id are what CxComponentFactory returns.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.cxComponent";

  /**
   * When the component takes part in a copy.
   */
  public enum Usage
  {
    /** Only when the user picks it. */
    OPTIONAL,
    /** In every copy; not offered for picking. */
    ALWAYS
  }

  /**
   * @return the identifier of the component in copy configurations
   */
  String getComponentHandle();

  /**
   * @return the handle of the course tool the component belongs to
   */
  String getApplicationHandle();

  /**
   * @return the label of the component shown when picking what to copy
   */
  String getName();

  /**
   * ALWAYS components are left out of the list the user picks from.
   */
  Usage getUsage();

  /**
   * Copies the component's data as the control describes.
   */
  void doCopy( CopyControl control );
}
