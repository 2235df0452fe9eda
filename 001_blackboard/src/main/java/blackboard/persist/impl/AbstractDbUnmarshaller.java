package blackboard.persist.impl;

import blackboard.persist.Container;

import java.sql.ResultSet;

/**
 * Keeps the container and result set an unmarshaller was initialized with.
 */
public abstract class AbstractDbUnmarshaller implements DbUnmarshaller
{
  private Container _container;
  private ResultSet _rst;

  /**
   * Both getters return null until this is called, so subclasses may read the row only after init.
   */
  public void init(Container container, ResultSet rst)
  {
    _container = container;
    _rst = rst;
  }

  protected Container getContainer()
  {
    return _container;
  }

  protected ResultSet getResultSet()
  {
    return _rst;
  }
}
