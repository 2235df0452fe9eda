package blackboard.platform;

/**
 * Run state of a command-line application or import.
 */
public enum StatusCode
{
  /**
   * The values Application.getStatusCode reports.
   */
  INITIALIZING, OPERATING, ABORTING, EXITED
}
