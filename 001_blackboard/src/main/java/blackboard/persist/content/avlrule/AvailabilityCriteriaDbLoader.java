package blackboard.persist.content.avlrule;

import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * A {@link Loader} for loading {@link AvailabilityCriteria} DB data.
 *
 * @exclude
 */
public interface AvailabilityCriteriaDbLoader extends Loader
{
  /**
   * Name passed with the interface class to DbLoaderFactory.newInstance. It matches the interface
   * name.
   */
  public static final String TYPE = "AvailabilityCriteriaDbLoader";
  /**
   * Created once at interface initialization. Checked exceptions differ between overloads.
   * loadByRuleId, loadCountByReviewedContentId and loadCountByContentIdAndType declare
   * KeyNotFoundException only in their forms without a Connection; their Connection forms declare
   * PersistenceException alone. Moving a call from one form to the other therefore changes what
   * the caller must catch. The includeDeleted variants of loadById and loadByRuleId exist only
   * with a caller-managed Connection. Both count methods return an int instead of loading the
   * criteria themselves.
   */
  public static final DbLoaderFactory<AvailabilityCriteriaDbLoader> Default = DbLoaderFactory.newInstance(AvailabilityCriteriaDbLoader.class, TYPE);

  /**
   * Loads the {@link AvailabilityCriteria} with the specified id.
   * 
   * @param criteriaId the Id of the {@link AvailabilityCriteria} to load.
   * @return the {@link AvailabilityCriteria}
   * @throws KeyNotFoundException if the {@link AvailabilityCriteria} is not found.
   * @throws PersistenceException for DB errors.
   */
  public AvailabilityCriteria loadById(Id criteriaId) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the  {@link AvailabilityCriteria} with the specified id using a connection managed by the caller.
   * 
   * @param criteriaId the id of the {@link AvailabilityCriteria} to load.
   * @param conn a {@link Connection} to use.
   * @return the {@link AvailabilityCriteria}
   * @throws KeyNotFoundException if the {@link AvailabilityCriteria} is not found.
   * @throws PersistenceException for DB errors.
   */
  public AvailabilityCriteria loadById(Id criteriaId, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads the {@link AvailabilityCriteria} with the specified id.
   * 
   * @param criteriaId the Id of the {@link AvailabilityCriteria} to load.
   * @param includeDeleted whether or not deleted criteria should be included.
   * @param conn a {@link Connection} to use.
   * @return the {@link AvailabilityCriteria}
   * @throws KeyNotFoundException if the {@link AvailabilityCriteria} is not found.
   * @throws PersistenceException for DB errors.
   */
  public AvailabilityCriteria loadById(Id criteriaId, boolean includeDeleted, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads all {@link AvailabilityCriteria} associated with
   * a particular ruleId.
   * 
   * @param ruleId the id of the rule for which to load {@link AvailabilityCriteria}.
   * @return a {@link List} of {@link AvailabilityCriteria}.
   * @throws KeyNotFoundException if the {@link AvailabilityCriteria} are not found.
   * @throws PersistenceException for DB errors.
   */
  public List<AvailabilityCriteria> loadByRuleId(Id ruleId) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all {@link AvailabilityCriteria} associated with
   * a particular ruleId using a connection managed by the caller.
   * 
   * @param ruleId the id of the rule for which to load {@link AvailabilityCriteria}.
   * @param conn a {@link Connection} to use. 
   * @return a {@link List} of {@link AvailabilityCriteria}.
   * @throws PersistenceException for DB errors.
   */
  public List<AvailabilityCriteria> loadByRuleId(Id ruleId, Connection conn) throws PersistenceException;
 
  /**
   * Loads all {@link AvailabilityCriteria} associated with 
   * a particular ruleId. If saved as a tree, returns the top 
   * level criteria.  The criteria can be filtered by passing in 
   * a parameter.
   * 
   * @param ruleId the id of the rule for which to load {@link AvailabilityCriteria}
   * @param includeDeleted whether or not deleted criteria should be included.
   * @param conn a {@link Connection} to use.
   * @return a list of {@link AvailabilityCriteria}
   * @throws PersistenceException for DB errors.
   */
  public List<AvailabilityCriteria> loadByRuleId(Id ruleId, boolean includeDeleted, Connection conn) throws PersistenceException;
  
  /**
   * Loads a count of {@link AvailabilityCriteria} that reference a particular reviewed content
   * 
   * @param reviewedContentId the reviewed id of the {@link AvailabilityCriteria} for which to load
   * @return the number of {@link AvailabilityCriteria}.
   * @throws KeyNotFoundException if the {@link AvailabilityCriteria} are not found.
   * @throws PersistenceException for DB errors.
   */
  public int loadCountByReviewedContentId(Id reviewedContentId) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a count of {@link AvailabilityCriteria} that reference a particular reviewed content 
   * using a connection managed by the caller.
   *  
   * @param reviewedContentId the reviewed id of the {@link AvailabilityCriteria} for which to load.
   * @param conn a {@link Connection} to use.
   * @return the number of {@link AvailabilityCriteria}.
   * @throws PersistenceException for DB errors.
   */
  public int loadCountByReviewedContentId(Id reviewedContentId, Connection conn) throws PersistenceException;

  /**
   * Loads the count of {@link AvailabilityCriteria} associated with a particular contentId and 
   * {@link AvailabilityCriteria.RuleType}.
   * 
   * @param contentId the contentId for which to load the count of {@link AvailabilityCriteria}
   * @param type a {@link AvailabilityCriteria.RuleType}
   * @return an int
   * @throws KeyNotFoundException if the {@link AvailabilityCriteria} are not found.
   * @throws PersistenceException for DB errors
   */
  public int loadCountByContentIdAndType(Id contentId, AvailabilityCriteria.RuleType type) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the count of {@link AvailabilityCriteria} associated with a particular contentId and 
   * {@link AvailabilityCriteria.RuleType} using a connection managed by the caller.
   * 
   * @param contentId the contentId for which to load the count of {@link AvailabilityCriteria}
   * @param type a {@link AvailabilityCriteria.RuleType}
   * @param conn a {@link Connection} to use.
   * @return an int
   * @throws PersistenceException for DB errors
   */
  public int loadCountByContentIdAndType(Id contentId, AvailabilityCriteria.RuleType type, Connection conn) throws PersistenceException;
}
