package blackboard.platform.blti;

import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.course.Course;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;

import java.util.List;

/**
 * Business layer for the persistence of BasicLTIDomainConfig objects.
 * 
 * @see {@link BasicLTIDomainConfig}
 * 
 */
public interface BasicLTIDomainConfigManager
{

  /**
   * Load the requested BasicLTIDomainConfig
   * 
   * @param id
   * @return the {@link BasicLTIDomainConfig}
   * @throws KeyNotFoundException
   */
  public BasicLTIDomainConfig loadById(Id id) throws KeyNotFoundException;

  /**
   * Load a BasicLTIDomainConfig by its domain.
   * 
   * @param domain
   * @return the {@link BasicLTIDomainConfig}
   * @throws KeyNotFoundException
   */
  public BasicLTIDomainConfig loadByDomain(String domain) throws KeyNotFoundException;

  /**
   * Load all the BasicLTIDomainConfigs in the system and return as a java List
   * <code>ORDER BY DOMAIN</code>
   * 
   * @return a list of {@link BasicLTIDomainConfig}
   */
  public List<BasicLTIDomainConfig> loadAll();

  /**
   * Load all the BasicLTIDomainConfigs in the system and return as a java List
   * <code>ORDER BY DOMAIN</code>
   * 
   * Additionally includes, for each config, its associated counts.
   * 
   * @return a list of {@link BasicLTIDomainConfig}
   */
  public List<BasicLTIDomainConfig> loadAllWithCounts();

  /**
   * Load all the courses associated with this BasicLTIDomainConfigs
   * <code>ORDER BY COURSEID</code>
   * 
   * 
   * @param dcId
   *          the ID of the config
   * @return a list of {@link Course}
   */
  public List<Course> loadAssociatedCoursesById(Id dcId);

  /**
   * Delete the config with the given id
   * 
   * @param id
   */
  public void deleteById(Id id);

  /**
   * Delete the configs with the given ids
   * 
   * @param ids
   */
  @Transaction
  public void deleteByIds(List<Id> ids);

  /**
   * Save the config
   * 
   * @param basicltiDomainConfig
   */
  @Transaction
  public void save(BasicLTIDomainConfig basicltiDomainConfig);

  /**
   * Set the status of a Tool Config
   * 
   * @param ids
   * @param status
   */
  public void setStatus(List<Id> ids, BasicLTIDomainConfig.Status status);

  /**
   * Generate a new {@link BasicLTIDomainConfig} filled with default values.
   * 
   * @return a default filled {@link BasicLTIDomainConfig}
   */
  public BasicLTIDomainConfig generateNewDefaultConfig();

  /**
   * Ensure the existence and return of a domain config. If there is a domain
   * config for the given domain (missing subdomains are ignored), return it;
   * otherwise,
   * <ul>
   * <li>generate a new default BasicLTIDomainConfig with
   * {@link #generateNewDefaultConfig()}
   * <li>set the domain</li>
   * <li>persist it</li>
   * </ul>
   * and return the new config
   * 
   * @param domain
   * @return the domain config for the given domain
   */
  public BasicLTIDomainConfig ensureDomainConfig(String domain);

}
