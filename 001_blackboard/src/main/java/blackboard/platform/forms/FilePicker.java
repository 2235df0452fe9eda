package blackboard.platform.forms;

/**
 * A picker for a file.
 */
public class FilePicker extends Picker
{
  /**
   * Adds no settings; only Picker's Width applies.
   */
  private static final long serialVersionUID = 1L;
}
