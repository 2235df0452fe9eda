package blackboard.persist.content.avlrule;

import blackboard.data.content.avlrule.ACLUserPredicate;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * A {@link Loader} for loading {@link ACLUserPredicate} DB data.
 *
 * @exclude
 */
public interface ACLUserPredicateDbLoader extends Loader
{
  /**
   * Name passed with the interface class to DbLoaderFactory.newInstance when Default is built. It
   * matches the interface name, as with the other loaders in this package.
   */
  public static final String TYPE = "ACLUserPredicateDbLoader";
  /**
   * Created once, when the interface is initialized. Each lookup has a form without a Connection
   * and a form that runs on a connection the caller keeps managing. loadById and
   * loadByCriteriaIdAndUserId declare KeyNotFoundException for a missing row. loadByCriteriaId
   * declares it for a missing criteria, so callers of the list form must handle it as well as an
   * empty list.
   */
  public static final DbLoaderFactory<ACLUserPredicateDbLoader> Default = DbLoaderFactory.newInstance(ACLUserPredicateDbLoader.class, TYPE);

  /**
   * Loads the {@link ACLUserPredicate} with the specified id.
   * 
   * @param id the Id of the {@link ACLUserPredicate} to load.
   * @return the {@link ACLUserPredicate#}
   * @throws KeyNotFoundException if the {@link ACLUserPredicate} is not found.
   * @throws PersistenceException for DB errors.
   */
  public ACLUserPredicate loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the  {@link ACLUserPredicate#} with the specified id using a connection managed by the caller.
   * 
   * @param id the id of the {@link ACLUserPredicate#} to load.
   * @param conn a {@link Connection} to use.
   * @return the {@link ACLUserPredicate#}
   * @throws KeyNotFoundException if the {@link ACLUserPredicate#} is not found.
   * @throws PersistenceException for DB errors.
   */
  public ACLUserPredicate loadById(Id id, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads all {@link ACLUserPredicate#}s associated with a particular criteriaId.
   * 
   * @param criteriaId the id of the criteria for which to load {@link ACLUserPredicate#}s.
   * @return a {@link List} of {@link ACLUserPredicate#}s.
   * @throws KeyNotFoundException if the criteria is not found.
   * @throws PersistenceException for DB errors.
   */
  public List<ACLUserPredicate> loadByCriteriaId(Id criteriaId) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Loads all {@link ACLUserPredicate#}s associated with a particular criteriaId using a connection managed by the caller.
   * 
   * @param criteriaId the id of the criteria for which to load {@link ACLUserPredicate#}s.
   * @param conn a {@link Connection} to use.
   * @return a {@link List} of {@link ACLUserPredicate#}s.
   * @throws KeyNotFoundException if the criteria is not found.
   * @throws PersistenceException for DB errors.
   */
  public List<ACLUserPredicate> loadByCriteriaId(Id criteriaId, Connection conn) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Loads a {@link ACLUserPredicate#} for a particular criteriaId and userId combination.
   * 
   * @param criteriaId the id of the criteria for which to load {@link ACLUserPredicate#}.
   * @param userId the id of the user for which to load the {@link ACLUserPredicate#}.
   * @return a {@link ACLUserPredicate#}.
   * @throws KeyNotFoundException if the  {@link ACLUserPredicate#} is not found.
   * @throws PersistenceException for DB errors.
   */
  public ACLUserPredicate loadByCriteriaIdAndUserId(Id criteriaId, Id userId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a {@link ACLUserPredicate#} for a particular criteriaId and userId combination using a connection managed by the caller.
   * 
   * @param criteriaId the id of the criteria for which to load {@link ACLUserPredicate#}.
   * @param userId the id of the user for which to load the {@link ACLUserPredicate#}.
   * @param conn a {@link Connection} to use.
   * @return a {@link ACLUserPredicate#}.
   * @throws KeyNotFoundException if the {@link ACLUserPredicate#} is not found.
   * @throws PersistenceException for DB errors.
   */
  public ACLUserPredicate loadByCriteriaIdAndUserId(Id criteriaId, Id userId, Connection conn)
      throws KeyNotFoundException, PersistenceException;
}
