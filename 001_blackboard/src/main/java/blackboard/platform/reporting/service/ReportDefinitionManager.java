package blackboard.platform.reporting.service;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportType;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.impl.ReportDefinitionSearch;
import blackboard.platform.security.CheckEntitlements;
import blackboard.platform.tagging.Tag;
import blackboard.platform.workctx.WorkContextInfo;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * This interface defines a means for loading all of the Report Definitions available for a specified
 * ReportType or work context in a system.
 *
 */
public interface ReportDefinitionManager
{

  /**
   * Loads a ReportDefinition object from the data store.
   *
   * @param id ID of the ReportDefinition
   * @return A ReportDefinition object which corresponds to the supplied ID.
   */
  public ReportDefinition loadById(Id id) throws ReportingException;

  /**
   * Loads all available ReportDefinition objects
   *
   * @return A List of all ReportDefinition objects
   */
  @CheckEntitlements("system.admin.report.definition.VIEW")
  public List<ReportDefinition> loadAll() throws ReportingException;

  /**
   * Loads all available ReportDefinition objects for the specified ReportType object.
   *
   * @param type ReportType object for which a list of ReportDefinition's is to be retrieved.
   * @return a List of ReportDefinition object
   */
  public List<ReportDefinition> loadAvailable(ReportType type, Id wcId) throws ReportingException;

  /**
   * Loads all ReportDefinition objects matching the specified search.
   *
   * @param search The ReportDefinitionSearch object
   * @return a List of ReportDefinition object
   */
  public List<ReportDefinition> loadByReportDefinitionSearch(ReportDefinitionSearch search) throws ReportingException;

  /**
   * Loads all available ReportDefinition objects for a specific plugin
   *
   * @param plugInId ID of the plugin
   * @param connection A valid SQL connection to use for loading all of the report definitions.
   * @return A List of ReportDefinition objects associated with the specified plug-in
   * @throws PersistenceException if a database error occurs when attempting to load the report definitions from the DB
   */
  public List<ReportDefinition> loadByPlugIn(Id plugInId, Connection connection)
        throws PersistenceException;

  /**
   * Loads all available ReportDefinition objects for the specified ReportType and work context.
   *
   * @param type ReportType object for which a list of ReportDefinitions is to be retrieved
   * @param wcId ID of the work context for which ReportDefinitions are desired
   * @return List list of ReportDefinition objects
   */
  public List<ReportDefinition> loadDefinitions(ReportType type, Id wcId);

  /**
   * Loads all ReportDefinitions for the Statistics Reporting tree (Course Reports).
   *
   * @param type ReportType object for which a list of ReportDefinitions is to be retrieved
   * @param courseId ID of the course for which ReportDefinitions are desired
   * @param orgId ID of the organization for which ReportDefinitions are desired
   * @return List list of instructor visible ReportDefinition objects
   * @throws PersistenceException if a database error occurs
   */
  public List<ReportDefinition> loadDefinitionsForCourseStatistics(ReportType type, Id courseId, Id orgId)
      throws PersistenceException;

  /**
   * Saves persistent ReportDefinition
   *
   * @param reportDef The ReportDefinition instance to save
   * @param tags The Tag instances to associate to the given ReportDefinition
   * @throws ReportingException if a reporting exception occurs
   */
  @CheckEntitlements("system.admin.report.definition.MODIFY")
  public void save(ReportDefinition reportDef, List<Tag> tags)
      throws ReportingException;

  /**
   * Removes persistent ReportDefinitions
   *
   * @param ids The Id instances that identify the ReportDefinition instances to remove
   * @throws ReportingException if a reporting exception occurs
   */
  public void remove(List<Id> ids)
      throws ReportingException;

  /**
   * Associates the specified ReportDefinition instance with the specified work context instances
   *
   * @param reportDefinitionId the Id instance used to identify the report definition object
   * @param workCtxtIds A collection of Id instances that indicate which work context objects
   *                    to associate to the given ReportDefinition
   * @throws ReportingException if a reporting exception occurs
   */
  public void associateWithContexts(Id reportDefinitionId, Collection<Id> workCtxtIds)
      throws ReportingException;

  /**
   * Dissociates the specified ReportDefinition instance from the specified work context instances
   *
   * @param reportDefinitionId the Id instance used to identify the report definition object
   * @param workCtxtIds A collection of Id instances that indicate which work context objects
   *                    to dis-associate to the given ReportDefinition
   * @throws ReportingException if a reporting exception occurs
   */
  public void dissociateFromContexts(Id reportDefinitionId, Collection<Id> workCtxtIds)
      throws ReportingException;

  /**
   * Associates the specified ReportDefinition instance from the specified work context instances
   *
   * @param rptDef the ReportDefinition object that is to be updated with the specified list of work contexts
   * @param contextsToAdd A collection of Id instances that identify work context instances to associate to the specified ReportDefinition instance
   * @param contextsToRemove A collection of Id instances that identify work context instances to dis-associate to the specified ReportDefinition instance
   * @throws ReportingException if a reporting exception occurs
   */
  public void updateAvailability(ReportDefinition rptDef, Collection<Id> contextsToAdd,
                                 Collection<Id> contextsToRemove)
      throws ReportingException;

  /**
   * Updates last run stats for a given report definition
   *
   * @param rptDefId The Id instance that identifies the report definition object
   * @param lastRunDate the last run date
   * @param lastRunDuration the last run duration
   * @throws ReportingException if a reporting exception occurs
   */
  public void updateLastRunStatistics(Id rptDefId, Calendar lastRunDate, Long lastRunDuration)
      throws ReportingException;

  /**
   * Retrieves a list of available work context objects for a given report definition
   *
   * @param rptDefId The report definition object id
   * @param loadAll Determines if all work contexts should be loaded or just available ones
   * @return
   */
  public List<WorkContextInfo> getAssociatedContexts(Id rptDefId, boolean loadAll)
      throws ReportingException;

  /**
   * Retrieves a list of tags associated to a specified ReportDefinition
   *
   * @param reportDefId the Id instance of the ReportDefinition object
   * @return a List of Tag instances associated with the specified report definition
   * @throws ReportingException if a database error occurs retrieving the tags
   */
  public List<Tag> loadTags(Id reportDefId)
      throws ReportingException;

  /**
   * Populate the list of report definitions with their associated tags
   *
   * @param reportDefs the list of report definition objects
   * @throws ReportingException if a database error occurs retrieving the tags
   */
  public void loadTagsInto(List<? extends ReportDefinition> reportDefs)
      throws ReportingException;

  /**
   * Get all tags referenced by report definitions.
   *
   * @return list of tags
   * @throws ReportingException if a database error occurs retrieving the tags
   */
  public List<Tag> loadAllReferencedTags()
      throws ReportingException;
}
