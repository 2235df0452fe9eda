package blackboard.platform.forms;

/**
 * A text input for a long integer.
 */
public class InputLong extends InputText
{
  /**
   * Only the type differs; MaxLength and Size come from InputText.
   */
  private static final long serialVersionUID = 1L;
}
