package blackboard.persist.content.avlrule;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.ACLGroupPredicate;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Saves {@link ACLGroupPredicate} data to the database.
 *
 * @exclude
 */
public interface ACLGroupPredicateDbPersister extends Persister
{
  /**
   * Name handed to DbPersisterFactory.newInstance together with the interface class. It matches
   * the interface name, like every loader and persister in this package.
   */
  public static final String TYPE = "ACLGroupPredicateDbPersister";
  /**
   * Created once at interface initialization. persist and deleteById each come with and without a
   * Connection, and the Connection forms leave that connection under the caller's control.
   * deleteById declares KeyNotFoundException when no predicate has the id.
   */
  public static final DbPersisterFactory<ACLGroupPredicateDbPersister> Default =
    DbPersisterFactory.newInstance(ACLGroupPredicateDbPersister.class, TYPE);

  /**
   * Saves a {@link ACLGroupPredicate#}.
   * 
   * @param predicate the {@link ACLGroupPredicate#} to persist.
   * @throws ValidationException if the predicate is invalid.
   * @throws PersistenceException for DB errors.
   */
  public void persist(ACLGroupPredicate predicate) throws ValidationException, PersistenceException;

  /**
   * Saves a {@link ACLGroupPredicate#} using a connection managed by the caller.
   * 
   * @param predicate the {@link ACLGroupPredicate#} to persist.
   * @param conn a DB connection.
   * @throws ValidationException if the predicate is invalid.
   * @throws PersistenceException for DB errors.
   */
  public void persist(ACLGroupPredicate predicate, Connection conn) throws ValidationException, PersistenceException;

  /**
   * Deletes the {@link ACLGroupPredicate#} with the specified id.
   * 
   * @param predId the id of the {@link ACLGroupPredicate#} to delete.
   * @throws KeyNotFoundException if the {@link ACLGroupPredicate#} is not found.
   * @throws PersistenceException for DB errors.
   */
  public void deleteById(Id predId) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Deletes the {@link ACLGroupPredicate#} with the specified id using a connection managed by the caller.
   * 
   * @param predId the id of the {@link ACLGroupPredicate#} to delete.
   * @param conn a DB connection.
   * @throws KeyNotFoundException if the {@link ACLGroupPredicate#} is not found.
   * @throws PersistenceException for DB errors.
   */
  public void deleteById(Id predId, Connection conn) throws KeyNotFoundException, PersistenceException;
}
