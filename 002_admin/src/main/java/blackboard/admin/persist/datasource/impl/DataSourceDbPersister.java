/*
 * Stores data sources, the records that tie admin objects to a batch uid, and runs bulk operations
 * on the objects owned by one data source. create, modify and the remove methods write the
 * data_source table. Each keeps DataSourceCache in step, but only after its database write
 * succeeds. The disable methods mark an entity table's rows as disabled for one data source, and
 * the purge methods then delete them through a per-type delete-procedure query. Courses and
 * organizations are purged instead by removing each site through the course-site persister.
 * Snapshot sessions are opened and closed through the temporary snapshot session manager, and init
 * requires the integration-API license unless the import is offline.
 */
package blackboard.admin.persist.datasource.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.category.CourseCategory;
import blackboard.admin.data.category.CourseCategoryMembership;
import blackboard.admin.data.category.OrganizationCategory;
import blackboard.admin.data.category.OrganizationCategoryMembership;
import blackboard.admin.data.course.AdminCourseCourse;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.course.Enrollment;
import blackboard.admin.data.course.Organization;
import blackboard.admin.data.course.OrganizationMembership;
import blackboard.admin.data.course.StaffAssignment;
import blackboard.admin.data.datasource.DataSource;
import blackboard.admin.data.institutinalhierarchy.CourseAssociation;
import blackboard.admin.data.institutinalhierarchy.InstitutionalHierarchyNode;
import blackboard.admin.data.institutinalhierarchy.OrganizationAssociation;
import blackboard.admin.data.institutinalhierarchy.UserAssociation;
import blackboard.admin.data.role.PortalRoleMembership;
import blackboard.admin.data.user.ObserverAssociation;
import blackboard.admin.data.user.Person;
import blackboard.admin.integration.IntegrationImportContext;
import blackboard.admin.manager.impl.TemporarySnapshotSessionManagerFactory;
import blackboard.admin.persist.category.impl.mapping.CourseCategoryLoaderDbMap;
import blackboard.admin.persist.category.impl.mapping.CourseCategoryMembershipLoaderDbMap;
import blackboard.admin.persist.category.impl.mapping.OrganizationCategoryLoaderDbMap;
import blackboard.admin.persist.category.impl.mapping.OrganizationCategoryMembershipLoaderDbMap;
import blackboard.admin.persist.course.CourseSiteLoader;
import blackboard.admin.persist.course.CourseSitePersister;
import blackboard.admin.persist.course.impl.mapping.AdminCourseCourseLoaderDbMap;
import blackboard.admin.persist.course.impl.mapping.EnrollmentDbMap;
import blackboard.admin.persist.datasource.DataSourceLoader;
import blackboard.admin.persist.datasource.DataSourceManager;
import blackboard.admin.persist.datasource.DataSourceManagerFactory;
import blackboard.admin.persist.datasource.DataSourcePersister;
import blackboard.admin.persist.datasource.impl.mapping.DataSourceDbMap;
import blackboard.admin.persist.institutionalhierarchy.mapping.CourseAssociationLoaderDbMap;
import blackboard.admin.persist.institutionalhierarchy.mapping.OrganizationAssociationLoaderDbMap;
import blackboard.admin.persist.institutionalhierarchy.mapping.UserAssociationLoaderDbMap;
import blackboard.admin.persist.role.impl.mapping.PortalRoleMembershipLoaderDbMap;
import blackboard.admin.persist.user.impl.mapping.ObserverAssociationLoaderDbMap;
import blackboard.admin.persist.user.impl.mapping.PersonLoaderDbMap;
import blackboard.admin.snapshot.util.TimeFormat;
import blackboard.base.AppVersion;
import blackboard.data.RowStatus;
import blackboard.data.ValidationException;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.datasource.impl.DataSourceCache;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.dataintegration.impl.DataIntegrationDAO;
import blackboard.platform.institutionalhierarchy.service.impl.NodeDAO;
import blackboard.platform.term.Term;
import blackboard.platform.term.impl.TermDAO;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Saves <code>DataSource</code> objects.
 * 
 */
public class DataSourceDbPersister extends NewBaseDbPersister<DataSource> implements DataSourcePersister
{
  /**
   * Temporary tables emptied by purgeSnapshotSessions, in this order, with one delete statement
   * each; a table added here is cleared along with the rest.
   */
  public static final String[] SNAPSHOT_TABLE_NAMES = new String[] { "tmp_key_maps", "tmp_cc_keys",
        "tmp_course_keys", "tmp_cu_keys", "tmp_org_keys", "tmp_ou_keys", "tmp_ccc_key_mappings", "tmp_ccc_keys", "tmp_gc_keys",
        "tmp_obs_user_keys", "tmp_ss_session", "tmp_ccm_keys", "tmp_gcc_keys", "tmp_user_keys", "tmp_ccc_badpk1", "tmp_userrole_keys" };
  /**
   * Default constructor.
   */
  public DataSourceDbPersister()
  {
    super();
  }

  @Override
  public void init(BbPersistenceManager pm, AppVersion version)
  {
    // Base initialization runs first, so the persistence manager and database are set up even for
    // offline imports, which return before the license check.
    super.init(pm, version);

    if (IntegrationImportContext.getInstance().getIsOfflineImport())
    {
      // offline imports skip the license check
      return;
    }

    // Reached only for online imports.
    LicenseManagerFactory.getInstance().runtimeAssertIsLicensed(LicenseComponent.INTEGRATION_APIS);
  }

  /**
   * @see blackboard.admin.persist.datasource.DataSourcePersister#create(blackboard.admin.data.datasource.DataSource)
   */
  @Override
  public void create(DataSource dataSrc) throws PersistenceException, ValidationException
  {
    // A null connection is passed to the base persist call.
    super.doPersist(DataSourceDbMap.MAP, dataSrc, null);

    // The cache is filled only after the persist returns normally, so a failed insert leaves the
    // cache unchanged.
    DataSourceCache.getInstance().putDataSourceInCache(dataSrc);
  }

  /**
   * @see blackboard.admin.persist.datasource.DataSourcePersister#modify(blackboard.admin.data.datasource.DataSource)
   */
  @Override
  public void modify(DataSource dataSrc) throws PersistenceException, ValidationException, KeyNotFoundException
  {
    // Validation runs before any loading or SQL, so invalid input fails without touching the
    // database.
    dataSrc.validate();

    DataSourceLoader dLoader = (DataSourceLoader)_pm.getLoader("DataSourceLoader");
    // The stored copy supplies the values written back. If no row has the caller's batch uid, the
    // loader's exception propagates before any update.
    DataSource ds = dLoader.loadByBatchUid(dataSrc.getBatchUid());

    Connection con = null;
    PreparedStatement stmt = null;
    // The where clause uses the caller's current batch uid, bound as parameter 3, while parameter
    // 1 may carry a replacement uid.
    String query = "update data_source set batch_uid=?, description=? where batch_uid = ?";
    // Dirty flags decide which stored fields change. Example: a stored row with uid A and
    // description D, where only a replacement uid B is set, gives an update setting uid B and
    // description D where the uid is A.
    if (dataSrc.getBbAttributes().getBbAttribute("ReplacementBatchUid").getIsDirty())
    {
      ds.setBatchUid(dataSrc.getReplacementBatchUid());
    }

    if (dataSrc.getBbAttributes().getBbAttribute("Description").getIsDirty())
    {
      ds.setDescription(dataSrc.getDescription());
    }
    else
    {
      // When the description was not changed, the stored one is copied into the caller's object,
      // so the cached object does not carry an empty description.
      dataSrc.setDescription(ds.getDescription());
    }

    try
    {
      con = _bbDatabase.getConnectionManager().getConnection();
      stmt = con.prepareStatement(query);
      DbUtil.setNString(_bbDatabase, stmt, 1, ds.getBatchUid());
      DbUtil.setNString(_bbDatabase, stmt, 2, ds.getDescription());
      DbUtil.setNString(_bbDatabase, stmt, 3, dataSrc.getBatchUid());

      stmt.executeUpdate();

      DataSourceCache.getInstance().putDataSourceInCache(dataSrc);
    }
    catch (Exception sqe)
    {
      // Every failure, SQL or otherwise, is wrapped; the cache put comes after the update, so it
      // is skipped on failure.
      throw new PersistenceException(sqe);
    }
    finally
    {
      // Runs on every path so the statement is closed and the connection goes back to the manager.
      DbUtil.close(stmt);
      _bbDatabase.getConnectionManager().releaseConnection(con);
    }
  }

  /**
   * @see blackboard.admin.persist.datasource.DataSourcePersister#removeByBatchUid(java.lang.String)
   */
  @Override
  public void removeByBatchUid(String dataSourceBatchUid) throws PersistenceException, KeyNotFoundException
  {
    // delete the data source
    Connection con = null;
    PreparedStatement stmt = null;
    String query = "delete from data_source where batch_uid = ?";
    try
    {
      con = _bbDatabase.getConnectionManager().getConnection();
      stmt = con.prepareStatement(query);
      DbUtil.setNString(_bbDatabase, stmt, 1, dataSourceBatchUid);
      // A count of zero means no data source had this batch uid, which is reported as a missing
      // key rather than treated as success.
      int rowsDeleted = stmt.executeUpdate();
      if (rowsDeleted == 0)
      {
        throw new KeyNotFoundException("Data source not found for : " + dataSourceBatchUid);
      }
      // The cache flush and the unslaving of integrations happen only after a row was actually
      // deleted.
      DataSourceCache.getInstance().flushDataSourceByBatchUid(dataSourceBatchUid);
      // A null or empty batch uid skips the unslaving step.
      if (StringUtil.notEmpty(dataSourceBatchUid))
      {
        new DataIntegrationDAO().unslaveIntegrationsByBatchUid(dataSourceBatchUid);
      }
    }
    catch (KeyNotFoundException knf)
    {
      // Rethrown as is, so the generic handler below does not wrap it in a PersistenceException.
      throw knf;
    }
    catch (Exception sqe)
    {
      throw new PersistenceException(sqe);
    }
    finally
    {
      DbUtil.close(stmt);
      _bbDatabase.getConnectionManager().releaseConnection(con);
    }
  }

  /**
   * @see blackboard.admin.persist.datasource.DataSourcePersister#removeById(blackboard.persist.Id)
   */
  @Override
  public void removeById(Id id) throws PersistenceException, KeyNotFoundException
  {
    Connection con = null;
    PreparedStatement stmt = null;
    // Computed before the try block so the not-found message can name the id.
    String strId = id.toExternalString();
    String query = "delete from data_source where pk1 = ?";
    try
    {
      con = _bbDatabase.getConnectionManager().getConnection();
      stmt = con.prepareStatement(query);
      Bb5Util.setId(stmt, 1, id);
      // Unlike removeByBatchUid, integrations are unslaved before the delete runs, and only for a
      // valid id. This call has already happened when the delete then reports no matching row.
      if (Id.isValid(id))
      {
        new DataIntegrationDAO().unslaveIntegrationsById(id);
      }

      int rowsDeleted = stmt.executeUpdate();
      if (rowsDeleted == 0)
      {
        throw new KeyNotFoundException("Data source not found for : " + strId);
      }
      // The cache is flushed by id only after a row was deleted.
      DataSourceCache.getInstance().flushDataSourceById(id);
    }
    catch (KeyNotFoundException knf)
    {
      throw knf;
    }
    catch (Exception sqe)
    {
      throw new PersistenceException(sqe);
    }
    finally
    {
      DbUtil.close(stmt);
      _bbDatabase.getConnectionManager().releaseConnection(con);
    }
  }

  @Override
  public void disableAllAdminObjects(String dataSrcBatchUid, Calendar cal) throws PersistenceException, KeyNotFoundException
  {
    // Each entity type gets its own call, with its own lookup and connection. A failure stops the
    // loop, and tables already updated stay disabled.
    for (DataSourceManager.EntityType element : DataSourceManager.EntityType.values())
    {
      disableAdminObjectsByDataType(dataSrcBatchUid, element.getDataType(), cal);
    }
  }

  @Override
  public void disableAdminObjectsByDataType(String dataSrcBatchUid, DataType dataType, Calendar cal) throws PersistenceException,
      KeyNotFoundException
  {
    List<DataType> nonRowStatusEntityDataTypes = Arrays.asList(DataSourceManager.NON_ROW_STATUS_ENTITY_DATA_TYPES);
    // Types whose tables carry no row status are skipped silently rather than rejected.
    if (nonRowStatusEntityDataTypes.contains(dataType))
    {
      return;
    }

    Connection con = null;
    PreparedStatement stmt = null;
    // A table name cannot be a bind parameter, so it is concatenated into the SQL text.
    String tableName = DataSourceDbLoader.getDbTableName(dataType);

    DataSourceLoader dLoader = (DataSourceLoader)_pm.getLoader("DataSourceLoader");
    // Loaded only for its primary key. An unknown batch uid fails here, before any table is
    // touched.
    DataSource ds = dLoader.loadByBatchUid(dataSrcBatchUid);

    String query = "update " + tableName + " set row_status = ? where data_src_pk1 = ? ";
    // With a cutoff, only rows last modified before it are disabled, so rows touched after the
    // cutoff keep their status. With a null cutoff, every row of the data source in the table is
    // disabled.
    if (cal != null)
    {
      query += "and dtmodified < ?";
    }

    try
    {
      con = _bbDatabase.getConnectionManager().getConnection();
      stmt = con.prepareStatement(query);

      // The data source map's RowStatus mapping encodes DISABLED the same way other code writes
      // the column.
      Mapping map = DataSourceDbMap.MAP.getMapping("RowStatus");
      map.marshall(_pm.getContainer(), stmt, 1, IAdminObject.RowStatus.DISABLED);
      Bb5Util.setId(stmt, 2, ds.getId());

      if (cal != null)
      {
        // Parameter 3 exists only when the date clause was appended, so this check must match the
        // one that built the query.
        stmt.setTimestamp(3, TimeFormat.calendarToTimestamp(cal));
      }

      stmt.executeUpdate();
    }
    catch (Exception sqe)
    {
      throw new PersistenceException(sqe);
    }
    finally
    {
      DbUtil.close(stmt);
      _bbDatabase.getConnectionManager().releaseConnection(con);
    }
  }

  @Override
  public void purgeAllAdminObjects(String dataSrcBatchUid, Calendar cal) throws PersistenceException, KeyNotFoundException
  {
    for (DataSourceManager.EntityType element : DataSourceManager.EntityType.values())
    {
      // Each type is purged in enum order. An unrecognized type throws and stops the remaining
      // purges.
      purgeAdminObjectsByDataType(dataSrcBatchUid, element.getDataType(), cal);
    }
  }

  @Override
  public void purgeAdminObjectsByDataType(String dataSrcBatchUid, DataType dataType, Calendar cal) throws PersistenceException, KeyNotFoundException
  {
    // Most branches pass the batch uid, the cutoff date and the DISABLED status as procedure
    // parameters, under names taken from the type's own db map.
    AdminDeleteProcedureQuery query = null;

    if (dataType.equals(Person.DATA_TYPE))
    {
      query = new AdminDeleteProcedureQuery(PersonLoaderDbMap.MAP, DataSourceDbLoader.getDbTableName(dataType));
      query.addParameter("DataSourceBatchUid", dataSrcBatchUid);
      query.addParameter("modifiedDate", cal);
      query.addParameter("RowStatus", IAdminObject.RowStatus.DISABLED);
    }
    else if (dataType.equals(CourseSite.DATA_TYPE) || dataType.equals(Organization.DATA_TYPE))
    {
      // Courses and organizations are removed site by site through the course-site persister
      // instead of a procedure. The return skips runQuery, since no query was built.
      purgeCoursesByDataSourceBatchUid(dataSrcBatchUid, cal);
      return;
    }
    else if (dataType.equals(Enrollment.DATA_TYPE))
    {
      query = new AdminDeleteProcedureQuery(EnrollmentDbMap.MAP, DataSourceDbLoader.getDbTableName(dataType));
      query.addParameter("DataSourceBatchUid", dataSrcBatchUid);
      query.addParameter("modifiedDate", cal);
      query.addParameter("RowStatus", IAdminObject.RowStatus.DISABLED);
    }
    else if (dataType.equals(StaffAssignment.DATA_TYPE))
    {
      // Staff assignments, and organization memberships below, reuse the enrollment map's
      // parameter mappings, but each uses its own table name.
      query = new AdminDeleteProcedureQuery(EnrollmentDbMap.MAP, DataSourceDbLoader.getDbTableName(dataType));
      query.addParameter("DataSourceBatchUid", dataSrcBatchUid);
      query.addParameter("modifiedDate", cal);
      query.addParameter("RowStatus", IAdminObject.RowStatus.DISABLED);
    }
    else if (dataType.equals(OrganizationMembership.DATA_TYPE))
    {
      query = new AdminDeleteProcedureQuery(EnrollmentDbMap.MAP, DataSourceDbLoader.getDbTableName(dataType));
      query.addParameter("DataSourceBatchUid", dataSrcBatchUid);
      query.addParameter("modifiedDate", cal);
      query.addParameter("RowStatus", IAdminObject.RowStatus.DISABLED);
    }
    else if (dataType.equals(CourseCategory.DATA_TYPE))
    {
      query = new AdminDeleteProcedureQuery(CourseCategoryLoaderDbMap.MAP, DataSourceDbLoader.getDbTableName(dataType));
      query.addParameter("DataSourceBatchUid", dataSrcBatchUid);
      query.addParameter("modifiedDate", cal);
      query.addParameter("RowStatus", IAdminObject.RowStatus.DISABLED);
    }
    else if (dataType.equals(OrganizationCategory.DATA_TYPE))
    {
      query = new AdminDeleteProcedureQuery(OrganizationCategoryLoaderDbMap.MAP, DataSourceDbLoader.getDbTableName(dataType));
      query.addParameter("DataSourceBatchUid", dataSrcBatchUid);
      query.addParameter("modifiedDate", cal);
      query.addParameter("RowStatus", IAdminObject.RowStatus.DISABLED);
    }
    else if (dataType.equals(CourseCategoryMembership.DATA_TYPE))
    {
      query = new AdminDeleteProcedureQuery(CourseCategoryMembershipLoaderDbMap.MAP, DataSourceDbLoader.getDbTableName(dataType));
      query.addParameter("DataSourceBatchUid", dataSrcBatchUid);
      query.addParameter("modifiedDate", cal);
      query.addParameter("RowStatus", IAdminObject.RowStatus.DISABLED);
    }
    else if (dataType.equals(OrganizationCategoryMembership.DATA_TYPE))
    {
      query = new AdminDeleteProcedureQuery(OrganizationCategoryMembershipLoaderDbMap.MAP, DataSourceDbLoader.getDbTableName(dataType));
      query.addParameter("DataSourceBatchUid", dataSrcBatchUid);
      query.addParameter("modifiedDate", cal);
      query.addParameter("RowStatus", IAdminObject.RowStatus.DISABLED);
    }
    else if (dataType.equals(PortalRoleMembership.DATA_TYPE))
    {
      query = new AdminDeleteProcedureQuery(PortalRoleMembershipLoaderDbMap.MAP, DataSourceDbLoader.getDbTableName(dataType));
      query.addParameter("DataSourceBatchUid", dataSrcBatchUid);
      query.addParameter("modifiedDate", cal);
      query.addParameter("RowStatus", IAdminObject.RowStatus.DISABLED);
    }
    else if (dataType.equals(ObserverAssociation.DATA_TYPE))
    {
      query = new AdminDeleteProcedureQuery(ObserverAssociationLoaderDbMap.MAP, DataSourceDbLoader.getDbTableName(dataType));
      query.addParameter("DataSourceBatchUid", dataSrcBatchUid);
      query.addParameter("modifiedDate", cal);
      query.addParameter("RowStatus", IAdminObject.RowStatus.DISABLED);
    }
    else if (dataType.equals(AdminCourseCourse.DATA_TYPE))
    {
      query = new AdminDeleteProcedureQuery(AdminCourseCourseLoaderDbMap.MAP, DataSourceDbLoader.getDbTableName(dataType));
      query.addParameter("DataSourceBatchUid", dataSrcBatchUid);
      query.addParameter("modifiedDate", cal);
      query.addParameter("RowStatus", IAdminObject.RowStatus.DISABLED);
    }
    else if (dataType.equals(Term.DATA_TYPE))
    {
      // Terms are matched by data source id rather than batch uid, so the data source is loaded
      // through the manager. Parameter names follow the term map, and the status is the integer
      // parsed from RowStatus.Disabled's string value.
      query = new AdminDeleteProcedureQuery(TermDAO.get().getMap(), DataSourceDbLoader.getDbTableName(dataType));
      Id dataSourceId = DataSourceManagerFactory.getInstance().loadByBatchUid(dataSrcBatchUid).getId();
      query.addParameter("dataSourceId", dataSourceId);
      query.addParameter("dtmodified", cal);
      query.addParameter("rowStatus", Integer.valueOf(Integer.parseInt(RowStatus.Disabled.getValue())));
    }
    else if (dataType.equals(InstitutionalHierarchyNode.DATA_TYPE))
    {
      DbObjectMap nodeMap = NodeDAO.getMap();
      // A batch-uid input mapping is added so the parameter below can be bound on the node map. No
      // row-status parameter is passed for nodes.
      nodeMap.addMapping(new StringMapping("DataSourceBatchUid", "data_src_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
      query = new AdminDeleteProcedureQuery(nodeMap, DataSourceDbLoader.getDbTableName(dataType));
      query.addParameter("DataSourceBatchUid", dataSrcBatchUid);
      query.addParameter("dtmodified", cal);
    }
    else if (dataType.equals(UserAssociation.DATA_TYPE))
    {
      // Association types pass only the batch uid, with no cutoff date or status.
      query = new AdminDeleteProcedureQuery(UserAssociationLoaderDbMap.MAP, DataSourceDbLoader.getDbTableName(dataType));
      query.addParameter("DataSourceBatchUid", dataSrcBatchUid);
    }
    else if (dataType.equals(CourseAssociation.DATA_TYPE))
    {
      query = new AdminDeleteProcedureQuery(CourseAssociationLoaderDbMap.MAP, DataSourceDbLoader.getDbTableName(dataType));
      query.addParameter("DataSourceBatchUid", dataSrcBatchUid);
    }
    else if (dataType.equals(OrganizationAssociation.DATA_TYPE))
    {
      query = new AdminDeleteProcedureQuery(OrganizationAssociationLoaderDbMap.MAP, DataSourceDbLoader.getDbTableName(dataType));
      query.addParameter("DataSourceBatchUid", dataSrcBatchUid);
    }
    else
    {
      // Unsupported types are reported as a missing key.
      throw new KeyNotFoundException("Data type not recognized: " + dataType);
    }

    // Runs the chosen procedure through the base persister with a null connection.
    super.runQuery(query, null);
  }

  @Override
  public void purgeSnapshotSessions() throws PersistenceException
  {
    Connection con = null;
    Statement stmt = null;
 
    try
    {
      con = _bbDatabase.getConnectionManager().getConnection();
      stmt = con.createStatement();
      
      // Every row of each table is deleted, not just one session's rows. The first SQL failure
      // skips the remaining tables.
      for (String tableName : SNAPSHOT_TABLE_NAMES)
      {
        stmt.executeUpdate("delete from " + tableName);
      }
    }
    catch (ConnectionNotAvailableException cna)
    {
      throw new PersistenceException(cna);
    }
    catch (SQLException sqe)
    {
      throw new PersistenceException(sqe);
    }
    finally
    {
      DbUtil.close(stmt);
      _bbDatabase.getConnectionManager().releaseConnection(con);
    }
  }
  
  private void purgeCoursesByDataSourceBatchUid(String dataSrcBatchUid, Calendar cal) throws PersistenceException
  {
    CourseSiteLoader loader = (CourseSiteLoader)_pm.getLoader("CourseSiteLoader");
    CourseSitePersister persister = (CourseSitePersister)_pm.getPersister("CourseSitePersister");

    // The template's data source batch uid and DISABLED row status are the criteria handed to the
    // loader.
    CourseSite crs = new CourseSite();
    crs.setDataSourceBatchUid(dataSrcBatchUid);
    crs.setRowStatus(IAdminObject.RowStatus.DISABLED);

    List<CourseSite> list = loader.load(crs);
    Iterator<CourseSite> iter = list.iterator();

    while (iter.hasNext())
    {
      CourseSite course = iter.next();

      // Sites modified after the cutoff are kept, while a site with no modified date is removed.
      // Calendar.after returns false for a null argument, so a null cutoff removes every loaded
      // site.
      if (course.getModifiedDate() != null && course.getModifiedDate().after(cal))
      {
        continue;
      }

      // Each site is removed separately, so a failure partway leaves earlier sites removed and
      // later ones still in place.
      persister.remove(course);
    }
  }

  @Override
  public String beginSnapshotSession() throws PersistenceException
  {
    // The returned session id comes from the snapshot session manager, and endSnapshotSession
    // later takes it back.
    return TemporarySnapshotSessionManagerFactory.getInstance().createSnapshotSession();
  }

  @Override
  public void beginSnapshotSession(String sessionId) throws PersistenceException
  {
    // Same as above, but the caller chooses the session id.
    TemporarySnapshotSessionManagerFactory.getInstance().createSnapshotSession(sessionId);    
  }

  @Override
  public void endSnapshotSession(String sessionId) throws PersistenceException
  {
    // Deletes only this session's data, unlike purgeSnapshotSessions, which clears all the
    // temporary tables.
    TemporarySnapshotSessionManagerFactory.getInstance().deleteBySessionId(sessionId);    
  }

}
