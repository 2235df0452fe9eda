package blackboard.platform.deployment.util;

/**
 * A variable that can be put in a deployment message, written [__NAME__] in the message text.
 */
public interface MessageVariable
{
  /**
   * @return the variable's name as used in messages
   */
  String vName();
}
