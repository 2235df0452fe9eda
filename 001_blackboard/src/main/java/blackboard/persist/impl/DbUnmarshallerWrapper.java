package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An unmarshaller passing its calls on to another one; subclasses post-process the results.
 */
public class DbUnmarshallerWrapper implements DbUnmarshaller
{
  private final DbUnmarshaller _delegate;

  public DbUnmarshallerWrapper(DbUnmarshaller delegate)
  {
    _delegate = delegate;
  }

  public DbUnmarshaller getDelegate()
  {
    return _delegate;
  }

  public void init(Container container, ResultSet rst)
  {
    // The delegate reads the rows, so init must reach it; a subclass that overrides init must
    // still call this.
    _delegate.init(container, rst);
  }

  public Object unmarshall() throws SQLException, PersistenceException
  {
    // Returns the delegate's result unchanged; subclasses override this to post-process it.
    return _delegate.unmarshall();
  }
}
