package blackboard.platform.reporting.service;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterValue;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.impl.ReportSearch;
import blackboard.platform.tagging.Tag;

import java.util.List;

/**
 * The ReportManager interface provides the standardized methods for loading, saving,
 * and removing Report objects from the database.
 */
public interface ReportManager
{
  /**
   * Loads a Report instance from the database
   *
   * @param id the unique identifier for the report
   * @return A Report instance with the report definition information included
   */
  public Report loadById(Id id) throws ReportingException;

  /**
   * Loads a Report instance from the database
   *
   * @param id the unique identifier for the report
   * @param loadTags <tt>true</tt> if tags should be loaded, <tt>false</tt> otherwise
   * @param loadDef <tt>true</tt> if reportDefs should be loaded, <tt>false</tt> otherwise
   * @return
   * @throws ReportingException
   */
  public Report loadById(Id id, boolean loadTags, boolean loadDef) throws ReportingException;

  /**
   * Loads Report instances with the specified status.
   *
   * @param status the Status instance used to identify the Report status
   * @param loadDef <tt>true</tt> if reportDefs should be loaded, <tt>false</tt> otherwise
   */
  public List<Report> loadWithTagsByStatus(ReportSearch.Status status, boolean loadDef) throws ReportingException;

  /**
   * Loads Report instances that are in a pending state.
   *
   * @return A List of Report instances whos status is pending
   */
  public List<Report> loadPendingReports() throws ReportingException;

  /**
   * Loads all of the Report instances associated to the specified work context from the DB
   *
   * @param workCtxId The ID of the work context used to identify Report instances
   * @param search A search instance used to further refine the search criteria().  This may be null.
   * @return A List of Report instances for the specified work context ID.  If no reports are found,
   *         then an empty List will be returned from this method.
   */
  public List<Report> loadWithTagsByWorkContextId(Id workCtxId, ReportSearch search) throws ReportingException;

  /**
   * Loads all Report instances for the specified user.
   *
   * @param search A Search instance used to pass search criteria
   */
  public List<Report> loadAllForUser(ReportSearch search) throws ReportingException;

  /**
   * Saves persistent Report without associated tags
   *
   * @param report the report to save
   * @throws ReportingException if a reporting exception occurs
   */
  public void save(Report report) throws ReportingException;

  /**
   * Saves persistent Report instance along with the list of Tag instances
   *
   * @param report the Report instance to save
   * @param tags A List of Tag instances to associate with the given Report
   */
  public void save(Report report, List<Tag> tags) throws ReportingException;

  /**
   * This method saves a transient Report object as a persisted object.  If the Report
   * object is already persisted, this save will update the persisted instance.
   *
   * @param report the Report object that this helper is to use to populate the database.
   * @param tags A List of Tag instances to associate with the given Report
   * @param parameterValues ParameterValue's to save with the report
   */
  public void save(Report report, List<Tag> tags, List<ParameterValue> parameterValues) throws ReportingException;

  /**
   * Removes persistent Report instances from the database.  Any references to these
   * Reports should be removed from the system.
   *
   * @param reportIds The list of persistent identifiers that identifies the Reports to remove
   * @throws ReportingException if a reporting exception occurs
   */
  public void removeReports(List<Id> reportIds) throws ReportingException;

  /**
   * Retrieves a list of tags associated to a specified Report
   *
   * @param reportId the Id instance of the Report object
   * @return a List of Tag instances associated with the specified report
   * @throws ReportingException if a database error occurs retrieving the tags
   */
  public List<Tag> loadTags(Id reportId) throws ReportingException;

  /**
   * Get all tags referenced by reports.
   *
   * @return list of tags
   * @throws ReportingException if a database error occurs retrieving the tags
   */
  public List<Tag> loadAllReferencedTags() throws ReportingException;
}
