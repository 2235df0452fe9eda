/*
 * Declares saving and deleting of Identifiable objects, each in two overloads: one that takes only
 * the object or key, and one that also takes a caller-supplied JDBC Connection to run on.
 */
package blackboard.persist;

import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.platform.api.PublicAPI;

import java.sql.Connection;

@PublicAPI
public interface IdentifiableDbPersister<T extends Identifiable> extends Persister
{

    void persist(T identifiable) throws ValidationException, PersistenceException;

    void persist(T identifiable, Connection connection)
      throws ValidationException, PersistenceException;

    void deleteById(Id key) throws PersistenceException;

    void deleteById(Id key, Connection connection)
      throws PersistenceException;

}
