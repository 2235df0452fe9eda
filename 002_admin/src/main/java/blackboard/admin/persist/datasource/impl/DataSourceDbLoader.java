/*
 * Loads data source records by batch uid and counts the admin objects that belong to a data
 * source. Record loads run a SimpleSelectQuery over DataSourceDbMap, and every loaded DataSource
 * is put into DataSourceCache. Each count maps a DataType to a table name, then runs a count query
 * on that table filtered by the data source's id and, where the type has a row status, by row
 * status. The list variants walk DataSourceManager.EntityType values and call the single count
 * once per type, so each count reloads the data source by batch uid and refreshes its cache entry.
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
import blackboard.admin.data.datasource.DataSourceObjectCount;
import blackboard.admin.data.institutinalhierarchy.CourseAssociation;
import blackboard.admin.data.institutinalhierarchy.InstitutionalHierarchyNode;
import blackboard.admin.data.institutinalhierarchy.OrganizationAssociation;
import blackboard.admin.data.institutinalhierarchy.UserAssociation;
import blackboard.admin.data.role.PortalRoleMembership;
import blackboard.admin.data.user.ObserverAssociation;
import blackboard.admin.data.user.Person;
import blackboard.admin.persist.datasource.DataSourceLoader;
import blackboard.admin.persist.datasource.DataSourceManager;
import blackboard.admin.persist.datasource.impl.mapping.DataSourceDbMap;
import blackboard.admin.persist.impl.AdminNewBaseDbLoader;
import blackboard.base.BbList;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbUtil;
import blackboard.persist.DataType;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.datasource.impl.DataSourceCache;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.term.Term;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class DataSourceDbLoader extends AdminNewBaseDbLoader<DataSource> implements DataSourceLoader
{
  /**
   * Several data types share one table, and the count query filters only on data source and row
   * status. So a course site count also includes organization rows from the same data source, and
   * the membership types likewise count each other's rows.
   */
  private static final String GROUP              = "course_main";
  private static final String MEMBERSHIP         = "course_users";
  private static final String PERSON             = "users";
  private static final String COURSE_CATEGORIES  = "gateway_categories";
  private static final String ORGANIZATION_CATEGORIES  = "community_categories";
  private static final String COURSE_CATEGORY_MEMBERSHIP  = "gateway_course_categories";
  private static final String ORGANIZATION_CATEGORY_MEMBERSHIP  = "community_course_categories";
  private static final String PORTAL_ROLE_MEMBERSHIP  = "user_roles";
  private static final String OBSERVER_ASSOCIATION = "observer_user";
  private static final String COURSE_COURSE = "course_course";
  private static final String TERM = "term";
  private static final String NODE = "mi_node";
  private static final String USER_ASSOCIATION = "domain_user_coll";
  private static final String COURSE_ASSOCIATION = "domain_course_coll";
  private static final String ORGANIZATION_ASSOCIATION = "domain_organization_coll";

  @Override
  public DataSource loadByBatchUid(String batchUid) throws PersistenceException
  {
	// Filters on the mapped BatchUid property. This path skips the licensing check that the other
	// public methods perform.
	SimpleSelectQuery query = new SimpleSelectQuery(DataSourceDbMap.MAP);
    query.addWhere("BatchUid", batchUid);
    DataSource ds = super.loadObject(query, null);
    // The cache is refreshed on every load, so any count call also re-caches the data source it
    // counts for.
    DataSourceCache.getInstance().putDataSourceInCache(ds);

    return ds;
  }

  @Override
  public DataSource loadDefault() throws PersistenceException, KeyNotFoundException
  {
    // The default data source is simply the one whose batch uid is "SYSTEM".
    return loadByBatchUid("SYSTEM");
  }

  @Override
  public BbList<DataSource> loadAll() throws PersistenceException
  {
    // The licensing check runs before any query; each loaded record then replaces its cache entry.
    super.checkApiLicensing();
    SimpleSelectQuery query = new SimpleSelectQuery(DataSourceDbMap.MAP);
    BbList<DataSource> dsList = super.loadList(query,null);

    for (final DataSource ds : dsList) 
    {
    	DataSourceCache.getInstance().putDataSourceInCache(ds);
	}

    return dsList;
  }

  @Override
  public DataSourceObjectCount loadAdminObjectCount(String dataSourceBatchUid, DataType dataType, IAdminObject.RowStatus status) throws PersistenceException, KeyNotFoundException
  {
    super.checkApiLicensing();
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rst = null;
    // Resolving the table first means an unrecognized type throws KeyNotFoundException before the
    // data source is loaded or a connection is taken.
    String tableName = getDbTableName(dataType);
    // The data source's id, not the batch uid, is bound as the first query parameter.
    final DataSource ds = loadByBatchUid(dataSourceBatchUid);
    
    //check whether tables are non-rowstatus table
    final List<DataType> nonRowStatusEntityDataTypes = Arrays.asList(DataSourceManager.NON_ROW_STATUS_ENTITY_DATA_TYPES);
    
    StringBuilder query = new StringBuilder();
    // Types in NON_ROW_STATUS_ENTITY_DATA_TYPES never get the row_status clause, so any status
    // passed for them is ignored and all their rows are counted. A null status also counts every
    // row.
    boolean isNonRowStatusDataType = nonRowStatusEntityDataTypes.contains(dataType);
  
    query.append("select count(*) from ");
    query.append(tableName);
    // The trailing space lets the optional clause be appended directly.
    query.append(" where data_src_pk1 = ? ");
        if (!isNonRowStatusDataType && status != null)
    {
      query.append("and row_status = ?");
    }

    DataSourceObjectCount dCount;
    try
    {
      con = _bbDatabase.getConnectionManager().getConnection();
      stmt = con.prepareStatement(query.toString());

      Bb5Util.setId(stmt, 1, ds.getId());
        // This condition must match the one that appended the clause, or the parameter count will
        // not match the SQL. Example: Person with ENABLED gives "select count(*) from users where
        // data_src_pk1 = ? and row_status = ?" with two bound values.
        if (!isNonRowStatusDataType)
        { if (status != null)
            {
                Mapping map = DataSourceDbMap.MAP.getMapping("RowStatus");
                // The RowStatus mapping converts the enum into its stored column value at
                // parameter index 2.
                map.marshall(_pm.getContainer(), stmt, 2, status);
            }

        }

      rst = stmt.executeQuery();
      dCount = unmarshall(rst, tableName);
    }
    catch (SQLException sqe)
    {
      throw new PersistenceException(sqe);
    }
    catch (ConnectionNotAvailableException cna)
    {
      throw new PersistenceException(cna);
    }
    finally
    {
      // The result set and statement are closed before the connection is released, and this also
      // runs when the query fails. The connection is still null here if getConnection threw.
      DbUtil.close(rst);
      DbUtil.close(stmt);
      _bbDatabase.getConnectionManager().releaseConnection(con);
    }

    return dCount;
  }

  /**
   * The first matching type wins, and several types return the same table. A type outside this
   * chain, including one from EntityType, makes the single count throw.
   */
  protected static String getDbTableName(DataType dataType) throws KeyNotFoundException
  {
    if (dataType.equals(CourseSite.DATA_TYPE))
    {
      return GROUP;
    }

    if (dataType.equals(Organization.DATA_TYPE))
    {
      return GROUP;
    }

    if (dataType.equals(OrganizationMembership.DATA_TYPE))
    {
      return MEMBERSHIP;
    }

    if (dataType.equals(Enrollment.DATA_TYPE))
    {
      return MEMBERSHIP;
    }

    if (dataType.equals(StaffAssignment.DATA_TYPE))
    {
      return MEMBERSHIP;
    }

    if (dataType.equals(Person.DATA_TYPE))
    {
      return PERSON;
    }
       
    if (dataType.equals(CourseCategory.DATA_TYPE))
    {
    	return COURSE_CATEGORIES;
    }
    
    if (dataType.equals(OrganizationCategory.DATA_TYPE))
    {
    	return ORGANIZATION_CATEGORIES;
    }
    
    if (dataType.equals(CourseCategoryMembership.DATA_TYPE))
    {
    	return COURSE_CATEGORY_MEMBERSHIP;
    }
    if (dataType.equals(OrganizationCategoryMembership.DATA_TYPE))
    {
    	return ORGANIZATION_CATEGORY_MEMBERSHIP;
    }
    if (dataType.equals(PortalRoleMembership.DATA_TYPE))
    {
    	return PORTAL_ROLE_MEMBERSHIP;
    }
    if (dataType.equals(ObserverAssociation.DATA_TYPE))
    {
    	return OBSERVER_ASSOCIATION;
    }
    if (dataType.equals(AdminCourseCourse.DATA_TYPE))
    {
        return COURSE_COURSE;
    }
    if (dataType.equals(Term.DATA_TYPE))
    {
        return TERM;
    }
    if (dataType.equals(InstitutionalHierarchyNode.DATA_TYPE))
    {
        return NODE;
    }
    if (dataType.equals(UserAssociation.DATA_TYPE))
    {
        return USER_ASSOCIATION;
    }
    if (dataType.equals(CourseAssociation.DATA_TYPE))
    {
        return COURSE_ASSOCIATION;
    }
    if (dataType.equals(OrganizationAssociation.DATA_TYPE))
    {
        return ORGANIZATION_ASSOCIATION;
    }
    
    // Unknown types fail here, so adding an entity type needs a branch above.
    throw new KeyNotFoundException("Data type not recognized: " + dataType);
  }

  @Override
  public BbList<DataSourceObjectCount> loadAllAdminObjectCounts(String dataSourceBatchUid, IAdminObject.RowStatus status) throws PersistenceException, KeyNotFoundException
  {
    super.checkApiLicensing();
    BbList<DataSourceObjectCount> list = new BbList<DataSourceObjectCount>();

    final List<DataType> nonRowStatusEntityDataTypes = Arrays.asList(DataSourceManager.NON_ROW_STATUS_ENTITY_DATA_TYPES);
    for( DataSourceManager.EntityType element : DataSourceManager.EntityType.values())
    {
        // A query runs when the status is ENABLED or null, or when the type has a row status.
        // Example: DISABLED on a non-row-status type yields a zero count with no query. ENABLED on
        // that same type counts all of its rows, because the row_status clause is dropped.
        if(IAdminObject.RowStatus.ENABLED == status || null == status || !nonRowStatusEntityDataTypes.contains( element.getDataType()))
        list.add(loadAdminObjectCount(dataSourceBatchUid, element.getDataType(), status));
        else {
            // non-row-status types are reported as empty for any status other than enabled
            DataSourceObjectCount dsoc = new DataSourceObjectCount();
            dsoc.setObjectCount(0l);
            // This branch takes the table name from the enum, not from getDbTableName, so both
            // sources must stay consistent.
            dsoc.setObjectDataTable(element.getTableName());
            list.add( dsoc);
        }
    }
    return list;
  }

  /**
   * A count(*) query returns one row. If no row came back, the returned object keeps its default
   * count and has no table name set.
   */
  private DataSourceObjectCount unmarshall(ResultSet rst, String tableName) throws SQLException
  {
    DataSourceObjectCount dCount = new DataSourceObjectCount();

    if (rst.next())
    {
      dCount.setObjectCount(rst.getLong(1));
      dCount.setObjectDataTable(tableName);
    }

    return dCount;
  }
  
  /**
   * Counts the enabled objects of each row-status entity type belonging to the data source.
   *
   * @return The BbList<DataSourceObjectCount> object from the database.
   */
  @Override
  public BbList<DataSourceObjectCount> loadAllAdminObjectCountsForDisable(String dataSourceBatchUid) throws PersistenceException, KeyNotFoundException
  {
    super.checkApiLicensing();
    
    BbList<DataSourceObjectCount> list = new BbList<DataSourceObjectCount>();
        
    
      //check whether tables are non-rowstatus table
      final List<DataType> nonRowStatusEntityDataTypes = Arrays.asList(DataSourceManager.NON_ROW_STATUS_ENTITY_DATA_TYPES);
      
      
      // Non-row-status types are left out of this list entirely, unlike loadAllAdminObjectCounts,
      // which reports them as zero. The list therefore holds fewer entries than there are
      // EntityType values whenever any such type exists.
      for( DataSourceManager.EntityType element : DataSourceManager.EntityType.values())
      {
        if (!nonRowStatusEntityDataTypes.contains(element.getDataType()))
        {
            list.add(loadAdminObjectCount(dataSourceBatchUid, element.getDataType(), IAdminObject.RowStatus.ENABLED));
        }
      }
    
    
    return list;
  }

  /**
   * Counts the objects of each entity type belonging to the data source that a purge would remove:
   * disabled objects for row-status types, all objects otherwise.
   *
   * @return The BbList<DataSourceObjectCount> object from the database.
   */
  @Override
  public BbList<DataSourceObjectCount> loadAllAdminObjectCountsForPurge(String dataSourceBatchUid) throws PersistenceException, KeyNotFoundException
  {
    super.checkApiLicensing();
    
    BbList<DataSourceObjectCount> list = new BbList<DataSourceObjectCount>();
      
    
    //check whether tables are non-rowstatus table
      final List<DataType> nonRowStatusEntityDataTypes = Arrays.asList(DataSourceManager.NON_ROW_STATUS_ENTITY_DATA_TYPES);
      
    // The result holds one entry per EntityType value, in enum order.
    for( DataSourceManager.EntityType element : DataSourceManager.EntityType.values())
    {
      if (!nonRowStatusEntityDataTypes.contains(element.getDataType()))
      {
        // Row-status types count only their disabled rows.
        list.add(loadAdminObjectCount(dataSourceBatchUid, element.getDataType(), IAdminObject.RowStatus.DISABLED));
      }
      else {
          // A null status counts every row of the type in this data source, since these tables
          // have no row status to select on.
          list.add(loadAdminObjectCount(dataSourceBatchUid, element.getDataType(), null));
      }
    }
   
    return list;
  }
}
