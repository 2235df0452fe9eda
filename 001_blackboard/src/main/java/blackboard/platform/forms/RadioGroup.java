package blackboard.platform.forms;

/**
 * A choice shown as a group of radio buttons.
 */
public class RadioGroup extends Select
{
  /**
   * Same settings and values as Select; only the way it is shown differs.
   */
  private static final long serialVersionUID = 1L;
}
