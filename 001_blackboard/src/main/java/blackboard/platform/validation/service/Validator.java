package blackboard.platform.validation.service;

import blackboard.platform.validation.ConstraintViolation;

/**
 * Checks an object against the constraint annotations on its getters and fields.
 */
public interface Validator
{
  /** @return the violated constraints; empty when the object is valid */
  ConstraintViolation[] validate(Object target);
}
