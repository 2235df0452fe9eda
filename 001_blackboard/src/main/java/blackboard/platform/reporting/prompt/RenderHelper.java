package blackboard.platform.reporting.prompt;

/**
 * What a prompt needs from the page it is rendered on: the name of its form field and the value to
 * show in it first.
 */
public interface RenderHelper
{
  /**
   * The name the field is submitted under.
   */
  String getFieldName();

  /**
   * @return the value the field starts with, null for none
   */
  String getDefaultValue();
}
