package blackboard.platform.forms;

/**
 * A hidden input carrying its attribute's value.
 */
public class InputHidden extends Field
{
  /**
   * Adds no settings; the value shown comes from the entity's attribute.
   */
  private static final long serialVersionUID = 1L;
}
