package blackboard.persist;

import blackboard.data.Identifiable;
import blackboard.platform.api.PublicAPI;

import java.sql.Connection;
import java.util.List;

@PublicAPI
public interface LoadAllIdentifiableDbLoader<T extends Identifiable> extends IdentifiableDbLoader<T>
{
  /**
   * Loads all DbObjects supported by a loader.
   * <p/>
   * @return a list of all DbObjects supported by a loader.
   * @throws PersistenceException
   */
  List<T> loadAll() throws PersistenceException;

  /**
   * Same as loadAll() but on the given connection.
   */
  List<T> loadAll(Connection connection)
    throws PersistenceException;
}
