package blackboard.admin.persist.impl.soap;

import java.util.Vector;

/**
 * A request sent to the matching ServerUtility: the name of its static method and the String
 * arguments it is called with.
 */
public interface IClientUtility
{
  /**
   * Name space of the remote object the request addresses.
   */
  public String getObjectNameSpace();

  /**
   * Name of the ServerUtility method to call.
   */
  public String getMethodName();

  /**
   * Arguments of the call, in the order of the method's parameters.
   */
  public Vector<String> getArguments();
}
