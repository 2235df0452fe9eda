package blackboard.platform.forms;

/**
 * A check box for a yes/no attribute.
 */
public class InputBoolean extends Field
{
  /**
   * Adds no settings; label, help, required and writable come from Field.
   */
  private static final long serialVersionUID = 1L;
}
