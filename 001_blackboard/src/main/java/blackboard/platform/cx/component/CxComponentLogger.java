package blackboard.platform.cx.component;

/**
 * Records problems of a course copy component in the copy's log.
 */
public interface CxComponentLogger
{
  /**
   * Records the message with the throwable behind the problem, in the copy's log.
   */
  void logError( String message, Throwable t );
}
