package blackboard.persist;

import blackboard.data.Identifiable;
import blackboard.platform.api.PublicAPI;

import java.sql.Connection;

/**
 * The Connection overload lets a load share an existing transaction.
 */
@PublicAPI
public interface IdentifiableDbLoader<T extends Identifiable> extends Loader
{
  /**
   * @param key the key of the {@link Identifiable} to load
   * @return The DbObject loaded.
   * @throws PersistenceException
   */
  T loadById(Id key) throws PersistenceException;
  
  /**
   * @param key the key of the {@link Identifiable} to load
   * @param connection the existing database connection to apply to the load.
   * @return the DbObject loaded.
   * @throws PersistenceException
   */
  T loadById(Id key, Connection connection)
    throws PersistenceException;
}
