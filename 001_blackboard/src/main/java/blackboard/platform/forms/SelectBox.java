package blackboard.platform.forms;

/**
 * A choice shown as a list box, without a select-one entry.
 */
public class SelectBox extends Select
{
  /**
   * Same settings and values as Select; only the way it is shown differs.
   */
  private static final long serialVersionUID = 1L;
}
