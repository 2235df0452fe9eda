package blackboard.persist.impl.mapping.annotation;

import blackboard.persist.impl.mapping.Mapping;

/**
 * How a mapped value takes part in an insert or update (the annotation form of
 * {@link Mapping.Use}).
 */
public enum Use
{
  Input(Mapping.Use.INPUT), Output(Mapping.Use.OUTPUT), None(Mapping.Use.NONE);

  private final Mapping.Use _use;

  Use(Mapping.Use use)
  {
    _use = use;
  }

  /**
   * Each constant maps onto the Mapping.Use constant of the same meaning.
   */
  public Mapping.Use getMappingUse()
  {
    return _use;
  }
}
