package blackboard.platform.forms;

/**
 * A multi-line text input with a spell check.
 */
public class SpellcheckedText extends TextArea
{
  /**
   * Same settings as TextArea: MaxLength, Rows and Cols.
   */
  private static final long serialVersionUID = 1L;
}
