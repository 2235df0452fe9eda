package blackboard.data;

/**
 * An object that can check its own field values before it is saved.
 */
public interface Validatable
{
  /**
   * Checks the object's fields.
   *
   * @throws ValidationException holding one warning per invalid field
   */
  public void validate() throws ValidationException;
}
