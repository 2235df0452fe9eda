package blackboard.persist.content.avlrule;

import blackboard.data.content.avlrule.ACLGroupPredicate;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * A {@link Loader} for loading {@link ACLGroupPredicate} DB data.
 *
 * @exclude
 */
public interface ACLGroupPredicateDbLoader extends Loader
{
  /**
   * Name passed with the interface class to DbLoaderFactory.newInstance when Default is built.
   * Each loader and persister in this package passes its own interface name, so the values stay
   * distinct.
   */
  public static final String TYPE = "ACLGroupPredicateDbLoader";
  /**
   * Created once, when the interface is initialized. Every lookup comes in two forms, one without
   * a Connection and one that runs on a connection the caller keeps managing. loadById and
   * loadByCriteriaIdAndGroupId declare KeyNotFoundException for a missing row. loadByCriteriaId
   * declares the same exception for a missing criteria, so callers of the list form must handle it
   * as well as an empty list.
   */
  public static final DbLoaderFactory<ACLGroupPredicateDbLoader> Default = DbLoaderFactory.newInstance(ACLGroupPredicateDbLoader.class, TYPE);

  /**
   * Loads the {@link ACLGroupPredicate} with the specified id.
   * 
   * @param id the Id of the {@link ACLGroupPredicate} to load.
   * @return the {@link ACLGroupPredicate#}
   * @throws KeyNotFoundException if the {@link ACLGroupPredicate} is not found.
   * @throws PersistenceException for DB errors.
   */
  public ACLGroupPredicate loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the  {@link ACLGroupPredicate#} with the specified id using a connection managed by the caller.
   * 
   * @param id the id of the {@link ACLGroupPredicate#} to load.
   * @param conn a {@link Connection} to use.
   * @return the {@link ACLGroupPredicate#}
   * @throws KeyNotFoundException if the {@link ACLGroupPredicate#} is not found.
   * @throws PersistenceException for DB errors.
   */
  public ACLGroupPredicate loadById(Id id, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads all {@link ACLGroupPredicate#}s associated with a particular criteriaId.
   * 
   * @param criteriaId the id of the criteria for which to load {@link ACLGroupPredicate#}s.
   * @return a {@link List} of {@link ACLGroupPredicate#}s.
   * @throws KeyNotFoundException if the criteria is not found.
   * @throws PersistenceException for DB errors.
   */
  public List<ACLGroupPredicate> loadByCriteriaId(Id criteriaId) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all {@link ACLGroupPredicate#}s associated with a particular criteriaId using a connection managed by the caller.
   * 
   * @param criteriaId the id of the criteria for which to load {@link ACLGroupPredicate#}s.
   * @param conn a {@link Connection} to use.
   * @return a {@link List} of {@link ACLGroupPredicate#}s.
   * @throws KeyNotFoundException if the criteria is not found.
   * @throws PersistenceException for DB errors.
   */
  public List<ACLGroupPredicate> loadByCriteriaId(Id criteriaId, Connection conn) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Loads a {@link ACLGroupPredicate#} for a particular criteriaId and groupId combination.
   * 
   * @param criteriaId the id of the criteria for which to load {@link ACLGroupPredicate#}.
   * @param groupId the id of the group for which to load the {@link ACLGroupPredicate#}.
   * @return a {@link ACLGroupPredicate#}.
   * @throws KeyNotFoundException if the  {@link ACLGroupPredicate#} is not found.
   * @throws PersistenceException for DB errors.
   */
  public ACLGroupPredicate loadByCriteriaIdAndGroupId(Id criteriaId, Id groupId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a {@link ACLGroupPredicate#} for a particular criteriaId and groupId combination using a connection managed by the caller.
   * 
   * @param criteriaId the id of the criteria for which to load {@link ACLGroupPredicate#}.
   * @param groupId the id of the group for which to load the {@link ACLGroupPredicate#}.
   * @param conn a {@link Connection} to use.
   * @return a {@link ACLGroupPredicate#}.
   * @throws KeyNotFoundException if the {@link ACLGroupPredicate#} is not found.
   * @throws PersistenceException for DB errors.
   */
  public ACLGroupPredicate loadByCriteriaIdAndGroupId(Id criteriaId, Id groupId, Connection conn)
      throws KeyNotFoundException, PersistenceException;
}
