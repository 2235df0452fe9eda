package blackboard.db;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

/**
 * A unit of work executed by {@link ConnectionManager#performTransaction(DatabaseTransaction)}. The
 * connection handed to {@link #run(Connection)} is committed when run returns normally and rolled
 * back when it throws.
 */
public abstract class DatabaseTransaction
{
  private final String _name;

  /**
   * The name only labels the transaction; TransactionInterfaceFactory passes "<implementation
   * class>.<method>".
   */
  public DatabaseTransaction(String name)
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  /**
   * Only PersistenceException and ValidationException may leave as checked exceptions; other
   * checked failures must be wrapped, as TransactionInterfaceFactory does.
   */
  public abstract void run(Connection con) throws PersistenceException, ValidationException;

  @Override
  public String toString()
  {
    return "DatabaseTransaction[" + _name + "]";
  }
}
