package blackboard.platform.reporting.service;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.LoadAllIdentifiableDbLoader;
import blackboard.persist.PersistenceException;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.service.impl.ReportSearch;

import java.sql.Connection;
import java.util.List;

/**
 * The ReportDbLoader interface defines the standardized methods for loading
 * Report objects from the database.
 */
public interface ReportDbLoader extends LoadAllIdentifiableDbLoader<Report>
{
  /**
   * Unique type identifier for ReportDbLoader instances.
   */
  public static final String TYPE = "blackboard.platform.reporting.service.ReportDbLoader";

  /**
   * An instance of the default factory for creating instances of the ReportDbLoader interface
   */
  public static final DbLoaderFactory<ReportDbLoader> Default = DbLoaderFactory.newInstance(ReportDbLoader.class, TYPE);

  /**
   * Loads a Report instance from the DB
   *
   * @param id the primary key of the Report row
   * @param conn A valid SQL connection to use for loading the Report
   * @param prePersist Would pre-persist if the report exists.
   * @param outputParams Will load output params if set to true. Output params are not loaded for dynamic reports
   * @return A Report instance of the specified ID
   * @throws KeyNotFoundException if a Report does not exist with the specified ID
   * @throws PersistenceException if a database error occurs
   */
  public Report loadById(Id id, Connection conn, boolean prePersist, boolean outputParams)
        throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all of the Report instances associated to the specified work context from the DB.
   *
   * @param workCtxId The ID of the work context used to identify Report instances
   * @param loadTags <tt>true</tt> if tags should be loaded, <tt>false</tt> otherwise
   * @param loadDefs <tt>true</tt> if reportDefs should be loaded, <tt>false</tt> otherwise
   * @param loadResults <tt>true</tt> if result files should be loaded, <tt>false</tt> otherwise
   * @param search A search instance used to further refine the search criteria().  This may be null.
   * @return A List of Report instances for the specified work context ID.  If no reports are found,
   *         then an empty List will be returned from this method.
   * @throws KeyNotFoundException if a Report does not exist with the specified work context ID
   * @throws PersistenceException if a database error occurs
   */
  public List<Report> loadWithTagsByWorkContextId(Id workCtxId,
                                                  boolean loadTags, boolean loadDefs, boolean loadResults,
                                                  ReportSearch search)
        throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all of the Report instances associated to the specified work context from the DB.
   *
   * @param workCtxId The ID of the work context used to identify Report instances
   * @param loadTags <tt>true</tt> if tags should be loaded, <tt>false</tt> otherwise
   * @param loadDefs <tt>true</tt> if reportDefs should be loaded, <tt>false</tt> otherwise
   * @param loadResults <tt>true</tt> if result files should be loaded, <tt>false</tt> otherwise
   * @param search A search instance used to further refine the search criteria().  This may be null.
   * @param conn A valid SQL connection to use for loading all of the Report instances.
   * @return A List of Report instances for the specified work context ID.  If no reports are found,
   *         then an empty List will be returned from this method.
   * @throws KeyNotFoundException if a Report does not exist with the specified work context ID
   * @throws PersistenceException if a database error occurs
   */
  public List<Report> loadWithTagsByWorkContextId(Id workCtxId,
                                                  boolean loadTags, boolean loadDefs, boolean loadResults,
                                                  ReportSearch search,
                                                  Connection conn)
        throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all Report instances for the specified user.
   *
   * @param userId The ID of the user who requested the report
   * @param loadDefs <tt>true</tt> if reportDefs should be loaded, <tt>false</tt> otherwise
   * @param search A search instance used to further refine the search criteria().  This may be null.
   */
  public List<Report> loadAllForUser(Id userId, boolean loadDefs, ReportSearch search)
        throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all Report instances for the specified user.
   *
   * @param userId The ID of the user who requested the report
   * @param loadDefs <tt>true</tt> if reportDefs should be loaded, <tt>false</tt> otherwise
   * @param search A search instance used to further refine the search criteria().  This may be null.
   * @param conn A valid SQL connection to use for loading all of the Report instances.
   */
  public List<Report> loadAllForUser(Id userId, boolean loadDefs, ReportSearch search, Connection conn)
        throws KeyNotFoundException, PersistenceException;

  /**
   * Loads Report instances with the specified status.
   *
   * @param status the Status instance used to identify the Report status
   * @param loadDefs <tt>true</tt> if reportDefs should be loaded, <tt>false</tt> otherwise
   * @param loadResults <tt>true</tt> if result files should be loaded, <tt>false</tt> otherwise
   */
  public List<Report> loadByStatus(ReportSearch.Status status, boolean loadDefs, boolean loadResults)
        throws KeyNotFoundException, PersistenceException;

  /**
   * Loads Report instances with the specified status.
   *
   * @param status the Status instance used to identify the Report status
   * @param loadDefs <tt>true</tt> if reportDefs should be loaded, <tt>false</tt> otherwise
   * @param loadResults <tt>true</tt> if result files should be loaded, <tt>false</tt> otherwise
   * @param conn A valid SQL connection to use for loading all of the Report instances.
   */
  public List<Report> loadByStatus(ReportSearch.Status status, boolean loadDefs, boolean loadResults, Connection conn)
        throws KeyNotFoundException, PersistenceException;

  /**
   * Loads Report instances from the DB for the specified work context ID.
   *
   * @param workCtxId The work context ID that is used to install object(s)
   * @param loadTags <tt>true</tt> if tags should be loaded, <tt>false</tt> otherwise
   * @param loadDefs <tt>true</tt> if reportDefs should be loaded, <tt>false</tt> otherwise
   * @param conn A valid SQL connection to use for loading all of the Report instances.
   * @return A List of Report instances loaded for the specified work context ID
   * @throws KeyNotFoundException if a Report does not exist with the specified work context ID
   * @throws PersistenceException if a database error occurs
   */
  public List<Report> loadByWorkContextId(Id workCtxId, boolean loadTags, boolean loadDefs,
                                          Connection conn)
        throws KeyNotFoundException, PersistenceException;


  /**
   * Loads Report instances from the DB for the specified work context ID.
   *
   * @param workCtxId The work context ID that is used to install object(s)
   * @param loadTags <tt>true</tt> if tags should be loaded, <tt>false</tt> otherwise
   * @param loadDefs <tt>true</tt> if reportDefs should be loaded, <tt>false</tt> otherwise
   * @return A List of Report instances loaded for the specified work context ID
   * @throws KeyNotFoundException if a Report does not exist with the specified work context ID
   * @throws PersistenceException if a database error occurs
   */
  public List<Report> loadByWorkContextId(Id workCtxId, boolean loadTags, boolean loadDefs)
        throws KeyNotFoundException, PersistenceException;


}
