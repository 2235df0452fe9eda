package blackboard.platform.forms;

/**
 * A field that shows its attribute's value, in the form suiting the attribute's relationship.
 */
public class DisplayField extends Field
{
  /**
   * Adds no settings of its own; it uses only those held by Field.
   */
  private static final long serialVersionUID = 1L;
}
