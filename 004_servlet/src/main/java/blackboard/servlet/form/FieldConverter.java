package blackboard.servlet.form;

/**
 * Converts a form field definition, with the object holding its value, into a {@link FormElement}.
 */
public interface FieldConverter
{
  /**
   * @param field the field definition
   * @param obj the object the field's value is read from
   * @param namespace optional prefix qualifying the element name
   * @return the element rendering the field
   */
  public FormElement convert(Object field, Object obj, String namespace) throws Exception;
}
