package blackboard.persist.content.avlrule;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.ACLPortalRolePredicate;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Saves {@link ACLPortalRolePredicate} data to the database.
 *
 * @exclude
 */
public interface ACLPortalRolePredicateDbPersister extends Persister
{
  /**
   * Name handed to DbPersisterFactory.newInstance with the interface class. It matches the
   * interface name.
   */
  public static final String TYPE = "ACLPortalRolePredicateDbPersister";
  /**
   * Created once at interface initialization.
   */
  public static final DbPersisterFactory<ACLPortalRolePredicateDbPersister> Default =
    DbPersisterFactory.newInstance(ACLPortalRolePredicateDbPersister.class, TYPE);

  /**
   * Saves a {@link ACLPortalRolePredicate#}.
   * 
   * @param predicate the {@link ACLPortalRolePredicate#} to persist.
   * @throws ValidationException if the predicate is invalid.
   * @throws PersistenceException for DB errors.
   */
  public void persist(ACLPortalRolePredicate predicate) throws ValidationException, PersistenceException;

  /**
   * Same save as persist(ACLPortalRolePredicate), run on a connection the caller keeps managing.
   * It declares the same ValidationException for an invalid predicate.
   */
  public void persist(ACLPortalRolePredicate predicate, Connection conn) throws ValidationException, PersistenceException;

  /**
   * Deletes the {@link ACLPortalRolePredicate#} with the specified id.
   * 
   * @param predId the id of the {@link ACLPortalRolePredicate#} to delete.
   * @throws KeyNotFoundException if the {@link ACLPortalRolePredicate#} is not found.
   * @throws PersistenceException for DB errors.
   */
  public void deleteById(Id predId) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Connection form of deleteById(Id). Like the one-argument form, it declares
   * KeyNotFoundException when nothing matches.
   */
  public void deleteById(Id criteriaId, Connection conn) throws KeyNotFoundException, PersistenceException;
}
