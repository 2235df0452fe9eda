package blackboard.platform.validation.service;

import blackboard.platform.validation.service.impl.ValidatorImpl;

/**
 * Gives the constraint {@link Validator}.
 */
public class ValidatorFactory
{
  /**
   * One shared instance for all callers; ValidatorImpl holds no fields of its own.
   */
  private static final Validator INSTANCE = new ValidatorImpl();

  public static Validator getInstance()
  {
    return INSTANCE;
  }
}
