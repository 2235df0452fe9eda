package blackboard.platform.ws;

/*
 * An internal interface to control certain functionality of the axis framework.
 */
public interface AxisControlInterface
{
  /**
   * PerService keeps one of these as its controller to switch discovery on or off.
   */
  public void setAllowDiscovery(boolean newVal);
}
