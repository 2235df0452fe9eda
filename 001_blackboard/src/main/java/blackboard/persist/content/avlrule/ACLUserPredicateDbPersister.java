package blackboard.persist.content.avlrule;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.ACLUserPredicate;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Saves {@link ACLUserPredicate} data to the database.
 *
 * @exclude
 */
public interface ACLUserPredicateDbPersister extends Persister
{
  /**
   * Name handed to DbPersisterFactory.newInstance together with the interface class. It matches
   * the interface name, like every persister in this package.
   */
  public static final String TYPE = "ACLUserPredicateDbPersister";
  /**
   * Created once at interface initialization. persist and deleteById each come with and without a
   * Connection, and the Connection forms leave that connection with the caller. deleteById
   * declares KeyNotFoundException when no predicate has the id.
   */
  public static final DbPersisterFactory<ACLUserPredicateDbPersister> Default =
    DbPersisterFactory.newInstance(ACLUserPredicateDbPersister.class, TYPE);

  /**
   * Saves a {@link ACLUserPredicate#}.
   * 
   * @param predicate the {@link ACLUserPredicate#} to persist.
   * @throws ValidationException if the predicate is invalid.
   * @throws PersistenceException for DB errors.
   */
  public void persist(ACLUserPredicate predicate) throws ValidationException, PersistenceException;

  /**
   * Saves a {@link ACLUserPredicate#} using a connection managed by the caller.
   * 
   * @param predicate the {@link ACLUserPredicate#} to persist.
   * @param conn a DB connection.
   * @throws ValidationException if the predicate is invalid.
   * @throws PersistenceException for DB errors.
   */
  public void persist(ACLUserPredicate predicate, Connection conn) throws ValidationException, PersistenceException;

  /**
   * Deletes the {@link ACLUserPredicate#} with the specified id.
   * 
   * @param predId the id of the {@link ACLUserPredicate#} to delete.
   * @throws KeyNotFoundException if the {@link ACLUserPredicate#} is not found.
   * @throws PersistenceException for DB errors.
   */
  public void deleteById(Id predId) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Deletes the {@link ACLUserPredicate#} with the specified id using a connection managed by the caller.
   * 
   * @param predId the id of the {@link ACLUserPredicate#} to delete.
   * @param conn a DB connection.
   * @throws KeyNotFoundException if the {@link ACLUserPredicate#} is not found.
   * @throws PersistenceException for DB errors.
   */
  public void deleteById(Id predId, Connection conn) throws KeyNotFoundException, PersistenceException;
}
