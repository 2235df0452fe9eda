package blackboard.platform.forms;

/**
 * A picker among string values.
 */
public class StringPicker extends Picker
{
  private static final long serialVersionUID = 1L;
}
