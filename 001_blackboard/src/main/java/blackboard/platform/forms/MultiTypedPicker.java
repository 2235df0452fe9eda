package blackboard.platform.forms;

/**
 * A picker for entities of several types.
 */
public class MultiTypedPicker extends Picker
{
  /**
   * Adds no settings; only Picker's Width applies.
   */
  private static final long serialVersionUID = 1L;
}
