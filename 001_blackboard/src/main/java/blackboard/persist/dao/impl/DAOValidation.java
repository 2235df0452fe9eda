package blackboard.persist.dao.impl;

import blackboard.data.Identifiable;
import blackboard.data.Validatable;
import blackboard.data.ValidationException;
import blackboard.persist.PersistenceRuntimeException;

/**
 * Validation of objects before a DAO stores them.
 *
 * @param <T> the type of object
 */
public abstract class DAOValidation<T extends Identifiable>
{
  /**
   * Validates the object if it can validate itself.
   *
   * @throws PersistenceRuntimeException wrapping the {@link ValidationException} if it is invalid.
   */
  protected void validate(T t)
  {
    // Objects that do not implement Validatable are passed on without any check.
    if (t instanceof Validatable)
    {
      try
      {
        ((Validatable) t).validate();
      }
      catch (ValidationException e)
      {
        // The checked exception becomes a runtime one, keeping its message and cause, so that
        // storing code can throw it.
        throw new PersistenceRuntimeException(e.getMessage(), e);
      }
    }
  }
}
