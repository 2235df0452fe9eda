package blackboard.persist.content.avlrule;

import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * A {@link Loader} for loading {@link AvailabilityRule} DB data.
 * 
 * @publish
 */

public interface AvailabilityRuleDbLoader extends Loader
{
  /**
   * Name passed with the interface class to DbLoaderFactory.newInstance. It matches the interface
   * name, as with the other loaders in this package.
   */
  public static final String TYPE = "AvailabilityRuleDbLoader";
  
  /**
   * Created once at interface initialization. Overload shapes differ. The includeDeleted-only
   * forms of loadById, loadByContentId and loadByCourseId exist only with a caller-managed
   * Connection. loadByContentId with includeDeleted and includeUnavailable, and
   * loadByContentIdAndType, come both with and without one. The plain loadByContentId forms are
   * documented as loading available rules, so use the includeUnavailable form when unavailable
   * rules are needed too. loadContentIdsWithRulesByParentId returns ids rather than rules. Every
   * lookup declares KeyNotFoundException, including the list forms, so callers must handle it even
   * where an empty list would otherwise be expected.
   */
  public static final DbLoaderFactory<AvailabilityRuleDbLoader> Default =
      DbLoaderFactory.newInstance(AvailabilityRuleDbLoader.class, TYPE);
  
  /**
   * Loads the {@link AvailabilityRule} with the specified id.
   * 
   * @param ruleId the Id of the {@link AvailabilityRule} to load.
   * @return the {@link AvailabilityRule}
   * @throws KeyNotFoundException if the {@link AvailabilityRule} is not found.
   * @throws PersistenceException for DB errors.
   */
  public AvailabilityRule loadById(Id ruleId) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the  {@link AvailabilityRule} with the specified id using a connection managed by the caller.
   * 
   * @param ruleId the id of the {@link AvailabilityRule} to load.
   * @param conn a {@link Connection} to use.
   * @return the {@link AvailabilityRule}
   * @throws KeyNotFoundException if the {@link AvailabilityRule} is not found.
   * @throws PersistenceException for DB errors.
   */
  public AvailabilityRule loadById(Id ruleId, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads an {@link AvailabilityRule} with the ruleId and whether or 
   * not deleted rules should be included
   * 
   * @param ruleId the ruleId
   * @param includeDeleted whether or not deleted rules should be included
   * @param conn a {@link Connection} to use.
   * @return the {@link AvailabilityRule}
   * @throws KeyNotFoundException if the {@link AvailabilityRule} is not found.
   * @throws PersistenceException for DB errors.
   */
  public AvailabilityRule loadById(Id ruleId, boolean includeDeleted, Connection conn) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all available {@link AvailabilityRule}s associated with a particular contentId. 
   * 
   * @param contentId the id of the content for which to load {@link AvailabilityRule}s.
   * @return a {@link List} of {@link AvailabilityRule}s.
   * @throws KeyNotFoundException if the content is not found.
   * @throws PersistenceException for DB errors.
   */
  public List<AvailabilityRule> loadByContentId(Id contentId) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Loads all available {@link AvailabilityRule}s associated with a particular contentId using a connection managed by the caller.
   * 
   * @param contentId the id of the content for which to load {@link AvailabilityRule}s.
   * @param conn a {@link Connection} to use.
   * @return a {@link List} of {@link AvailabilityRule}s.
   * @throws KeyNotFoundException if the content is not found.
   * @throws PersistenceException for DB errors.
   */
  public List<AvailabilityRule> loadByContentId(Id contentId, Connection conn) throws KeyNotFoundException,
      PersistenceException;
  
  /**
   * Loads the {@link AvailabilityRule}s of the specified content
   * 
   * @param contentId the Id of the content for which to load the rules
   * @param includeDeleted should the deleted rules be loaded as well
   * @param includeUnavailable should the unavailable rules (rules that are not visible as available) be loaded as well
   * @return the list of {@link AvailabilityRule}
   * @throws KeyNotFoundException if the {@link AvailabilityRule} is not found.
   * @throws PersistenceException for other DB errors.
   */
  public List<AvailabilityRule> loadByContentId(Id contentId, boolean includeDeleted, boolean includeUnavailable) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads the {@link AvailabilityRule}s of the specified content using a connection managed by the caller.
   * 
   * @param contentId the Id of the content for which to load the rules
   * @param includeDeleted should the deleted rules be loaded as well
   * @param includeUnavailable should the unavailable rules (rules that are not visible as available) be loaded as well
   * @param conn the {@link Connection} to use.
   * @return the list of {@link AvailabilityRule}
   * @throws KeyNotFoundException if the {@link AvailabilityRule} is not found.
   * @throws PersistenceException for other DB errors.
   */
  public List<AvailabilityRule> loadByContentId(Id contentId, boolean includeDeleted, boolean includeUnavailable, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads the {@link AvailabilityRule}s associated with a specific 
   * contentId and a {@link AvailabilityRule.Type}
   * 
   * @param contentId the contentId
   * @param type the {@link AvailabilityRule.Type}
   * @param includeDeleted include deleted rules or not
   * @return a {@link List} of {@link AvailabilityRule}
   * @throws KeyNotFoundException if the {@link AvailabilityRule} is not found
   * @throws PersistenceException for DB errors.
   */
  public List<AvailabilityRule> loadByContentIdAndType(Id contentId, AvailabilityRule.Type type, boolean includeDeleted) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads the {@link AvailabilityRule}s associated with a specific 
   * contentId and a {@link AvailabilityRule.Type} using a connection managed by the caller
   * 
   * @param contentId the contentId
   * @param type the {@link AvailabilityRule.Type}
   * @param includeDeleted include deleted rules or not
   * @param conn a {@link Connection} to use.
   * @return a {@link List} of {@link AvailabilityRule}
   * @throws KeyNotFoundException if the {@link AvailabilityRule} is not found
   * @throws PersistenceException for DB errors.
   */
  public List<AvailabilityRule> loadByContentIdAndType(Id contentId, AvailabilityRule.Type type, boolean includeDeleted, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads the {@link AvailabilityRule}s associated with a particular contentId using a connection managed by the caller.
   * 
   * @param contentId the id of the content for which to load {@link AvailabilityRule}s.
   * @param includeDeleted include deleted rules or not
   * @param conn a {@link Connection} to use.
   * @return a {@link List} of {@link AvailabilityRule}s
   * @throws KeyNotFoundException if the {@link AvailabilityRule} is not found
   * @throws PersistenceException for DB errors.
   */
  
  public List<AvailabilityRule> loadByContentId(Id contentId, boolean includeDeleted, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /** Loads all {@link AvailabilityRule}s with the specified courseId
   * 
   * @param courseId the id of the course for which to load the rules
   * @return a {@link List} of {@link AvailabilityRule}s
   */
  public List<AvailabilityRule> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;
  
  /** Loads all available {@link AvailabilityRule}s for a particular course using a connection managed by the caller.
   * 
   * @param courseId the id of the course for which to load the rules
   * @param conn a DB {@link Connection} to use
   * @return a {@link List} of {@link AvailabilityRule}s
   */
  public List<AvailabilityRule> loadByCourseId(Id courseId, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /** Loads all available {@link AvailabilityRule}s for a particular course
   * and whether or not deleted rules should be included.
   *
   * @param courseId the id of the course for which to load the rules
   * @param includeDeleted whether or not deleted rules should be included
   * @param conn a DB {@link Connection} to use
   * @return a {@link List} of {@link AvailabilityRule}s
   */
  public List<AvailabilityRule> loadByCourseId(Id courseId, boolean includeDeleted, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads the ids of the content items below a parent that have a rule.
   * 
   * @param parentId (either a course or gradebook category id)
   * 
   * @return list of content ids that have a rule
   * 
   * @throws KeyNotFoundException if the parent is not found.
   * @throws PersistenceException for DB errors.
   */
  public List<Id> loadContentIdsWithRulesByParentId( Id parentId ) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads the ids of the content items below a parent that have a rule using a connection managed by the caller.
   * 
   * @param parentId (either a course or gradebook category id)
   * @param conn a {@link Connection} to use.
   * 
   * @return list of content ids that have a rule
   * 
   * @throws KeyNotFoundException if the parent is not found.
   * @throws PersistenceException for DB errors.
   */
  public List<Id> loadContentIdsWithRulesByParentId( Id parentId, Connection conn ) throws KeyNotFoundException, PersistenceException;
}
