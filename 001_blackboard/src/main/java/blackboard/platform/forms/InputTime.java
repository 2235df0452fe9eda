package blackboard.platform.forms;

/**
 * An input for a time of day.
 */
public class InputTime extends Field
{
  /**
   * Adds no settings; label, help, required and writable come from Field.
   */
  private static final long serialVersionUID = 1L;
}
