package blackboard.platform.forms;

/**
 * A text input for an integer.
 */
public class InputInteger extends InputText
{
  /**
   * Only the type differs; MaxLength and Size come from InputText.
   */
  private static final long serialVersionUID = 1L;
}
