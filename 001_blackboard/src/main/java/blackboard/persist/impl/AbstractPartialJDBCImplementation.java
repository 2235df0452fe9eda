package blackboard.persist.impl;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Base of JDBC objects that support only part of their interface (capturing statements and
 * in-memory result sets); the rest reports itself unsupported.
 */
public abstract class AbstractPartialJDBCImplementation
{
  /** @return the exception for an operation this object does not support. */
  protected UnsupportedOperationException unsupportedOperation()
  {
    return new UnsupportedOperationException(getClass().getSimpleName() + " does not support this operation");
  }

  /** @return the exception for statements without bound parameters, which cannot be captured. */
  protected SQLFeatureNotSupportedException unsupportedPrepareWithSqlOnly()
  {
    return new SQLFeatureNotSupportedException(getClass().getSimpleName()
                                               + " supports only prepared statements with bound parameters");
  }

  /**
   * Only this object itself can be unwrapped. Any other interface fails with an unchecked
   * exception, not a SQLException.
   */
  @SuppressWarnings("unchecked")
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    if (iface.isInstance(this))
    {
      return (T) this;
    }
    throw unsupportedOperation();
  }

  /**
   * True exactly when unwrap would return this object.
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    return iface.isInstance(this);
  }
}
