package blackboard.platform.forms;

/**
 * A date and time input.
 */
public class InputDateTime extends InputDate
{
  /**
   * Inherits DateDelta from InputDate and adds no settings of its own.
   */
  private static final long serialVersionUID = 1L;
}
