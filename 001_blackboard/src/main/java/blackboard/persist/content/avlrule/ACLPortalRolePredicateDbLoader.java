package blackboard.persist.content.avlrule;

import blackboard.data.content.avlrule.ACLPortalRolePredicate;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * A {@link Loader} for loading {@link ACLPortalRolePredicate} DB data.
 *
 * @exclude
 */
public interface ACLPortalRolePredicateDbLoader extends Loader
{
  /**
   * Name passed with the interface class to DbLoaderFactory.newInstance. It matches the interface
   * name, which keeps it distinct from the other loaders in this package.
   */
  public static final String TYPE = "ACLPortalRolePredicateDbLoader";
  /**
   * Created once, when the interface is initialized, from this class and TYPE.
   */
  public static final DbLoaderFactory<ACLPortalRolePredicateDbLoader> Default = DbLoaderFactory.newInstance(ACLPortalRolePredicateDbLoader.class, TYPE);

  /**
   * Loads the {@link ACLPortalRolePredicate} with the specified id.
   * 
   * @param id the Id of the {@link ACLPortalRolePredicate} to load.
   * @return the {@link ACLPortalRolePredicate#}
   * @throws KeyNotFoundException if the {@link ACLPortalRolePredicate} is not found.
   * @throws PersistenceException for DB errors.
   */
  public ACLPortalRolePredicate loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the  {@link ACLPortalRolePredicate#} with the specified id using a connection managed by the caller.
   * 
   * @param id the id of the {@link ACLPortalRolePredicate#} to load.
   * @param conn a {@link Connection} to use.
   * @return the {@link ACLPortalRolePredicate#}
   * @throws KeyNotFoundException if the {@link ACLPortalRolePredicate#} is not found.
   * @throws PersistenceException for DB errors.
   */
  public ACLPortalRolePredicate loadById(Id id, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads all {@link ACLPortalRolePredicate#}s associated with a particular criteriaId.
   * 
   * @param criteriaId the id of the criteria for which to load {@link ACLPortalRolePredicate#}s.
   * @return a {@link List} of {@link ACLPortalRolePredicate#}s.
   * @throws KeyNotFoundException if the criteria is not found.
   * @throws PersistenceException for DB errors.
   */
  public List<ACLPortalRolePredicate> loadByCriteriaId(Id criteriaId) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Loads a {@link ACLPortalRolePredicate#} for a particular criteriaId and portalRoleId combination.
   * 
   * @param criteriaId the id of the criteria for which to load {@link ACLPortalRolePredicate#}.
   * @param portalRoleId the id of the portal role for which to load the {@link ACLPortalRolePredicate#}.
   * @return a {@link ACLPortalRolePredicate#}.
   * @throws KeyNotFoundException if the  {@link ACLPortalRolePredicate#} is not found.
   * @throws PersistenceException for DB errors.
   */
  public ACLPortalRolePredicate loadByCriteriaIdAndPortalRoleId(Id criteriaId, Id portalRoleId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Connection form of the criteria-and-portal-role lookup. The caller owns conn, and a missing
   * combination is declared as KeyNotFoundException, as in the two-argument form.
   */
  public ACLPortalRolePredicate loadByCriteriaIdAndPortalRoleId(Id criteriaId, Id portalRoleId, Connection conn)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Connection form of loadByCriteriaId(Id). It declares the same KeyNotFoundException and
   * PersistenceException, so switching between the two forms needs no change in exception
   * handling.
   */
  public List<ACLPortalRolePredicate> loadByCriteriaId(Id criteriaId, Connection conn) throws KeyNotFoundException,
      PersistenceException;
}
