package blackboard.platform.reporting.prompt.validator;

/**
 * A problem found in the value entered for a report parameter.
 */
public interface ValidationError
{
  /**
   * @return the name of the parameter the problem is reported against
   */
  String getParameterName();

  /**
   * @return the message shown to the user
   */
  String getMessage();
}
