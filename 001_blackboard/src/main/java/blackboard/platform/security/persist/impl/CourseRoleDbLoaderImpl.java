/*
 * Reads course role rows from the database through the shared CourseRoleDbMap, turning each
 * request into a select query that the NewBaseDbLoader base runs and unmarshals. Most lookups
 * build a SimpleSelectQuery with property-name filters, while the entitlement lookup uses a
 * hand-written join in a nested query class. Two lookups, by identifier and of removable roles,
 * keep their results in CoreCache under keys whose first part is "CourseRoleDbLoader", and
 * refreshCache clears entries by that same loader name. Overloads without a connection pass null,
 * either to the connection-taking version or straight to the base loader.
 */
package blackboard.platform.security.persist.impl;

import blackboard.data.course.CourseMembership;
import blackboard.db.DbUtil;
import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.CourseRoleDbLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class CourseRoleDbLoaderImpl extends NewBaseDbLoader<CourseRole> implements CourseRoleDbLoader
{
  @Override
  public CourseRole loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, (Connection)null);
  }

  @Override
  public CourseRole loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Filters on the mapped "id" property, which CourseRoleDbMap binds to the pk1 column;
    // loadObject expects a single row and declares KeyNotFoundException for a missing key.
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRoleDbMap.MAP);
    query.addWhere("id", id);

    return super.loadObject(query, con);
  }

  @Override
  public List<CourseRole> loadByIds(List<Id> ids) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(CourseRoleDbMap.MAP);
    // Builds one IN criterion from every id in the list; a null list fails with
    // NullPointerException at toArray before any query runs.
    q.getCriteria().add(q.getCriteria().in("id", ids.toArray()));

    return super.loadList(q, (Connection)null);
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.security.persist.CourseRoleDbLoader#loadAllInstructorRoles()
   */
  @Override
  public List<CourseRole> loadAllInstructorRoles() throws PersistenceException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(CourseRoleDbMap.MAP);
    // Keeps roles whose act_as_instructor_ind column maps to true, whatever their course or
    // organization availability.
    q.getCriteria().add(q.getCriteria().equal("IsActAsInstructor", true));

    return super.loadList(q, (Connection)null);
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.security.persist.CourseRoleDbLoader#loadByIdentifier(java.lang.String)
   */
  @Override
  public CourseRole loadByIdentifier(String strIdentifier) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByIdentifier(strIdentifier, (Connection)null);
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.security.persist.CourseRoleDbLoader#loadByIdentifier(java.lang.String,
   * java.sql.Connection)
   */
  @Override
  public CourseRole loadByIdentifier(String strIdentifier, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    CoreCache cache = CoreCache.getInstance();
    // The key combines the loader name, the method name and the identifier, so each identifier
    // gets its own entry, and refreshCache filters on the same loader name.
    CacheKey ck = new CacheKey("CourseRoleDbLoader", "loadByIdentifier");
    ck.addParameter(strIdentifier);

    // get cache value if exists
    CourseRole value = (CourseRole)cache.getValue(ck);
    // A cache hit returns without touching the database or the passed connection.
    if (value != null)
    {
      return value;
    }

    SimpleSelectQuery query = new SimpleSelectQuery(CourseRoleDbMap.MAP);
    query.addWhere("Identifier", strIdentifier);

    // If loadObject throws, the cache write below is skipped, so a failed lookup is tried against
    // the database again on the next call.
    value = super.loadObject(query, con);

    // add to cache if not in cache
    cache.addEntry(ck, value);

    return value;
  }

  @Override
  public final CourseRole loadByCourseRole(CourseMembership.Role crsRole) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByCourseRole(crsRole, null);
  }

  @Override
  public final CourseRole loadByCourseRole(CourseMembership.Role crsRole, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // The membership role is reduced to its identifier string, so these overloads share
    // loadByIdentifier's cache entries; a null crsRole fails here with NullPointerException.
    String strIdentifier = crsRole.getIdentifier();
    return loadByIdentifier(strIdentifier, con);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * blackboard.platform.security.persist.CourseRoleDbLoader#loadWithEntitlement(java.lang.String)
   */
  @Override
  public List<CourseRole> loadWithEntitlement(String uid) throws PersistenceException
  {
    return loadWithEntitlement(uid, null);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * blackboard.platform.security.persist.CourseRoleDbLoader#loadWithEntitlement(java.lang.String,
   * java.sql.Connection)
   */
  @Override
  public List<CourseRole> loadWithEntitlement(String uid, Connection con) throws PersistenceException
  {
    // The uid is bound as a statement parameter inside LoadWithEntitlementQuery rather than
    // concatenated into the SQL text.
    LoadWithEntitlementQuery query = new LoadWithEntitlementQuery(uid);

    return super.loadList(query, con);
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.security.persist.CourseRoleDbLoader#loadAll()
   */
  @Override
  public List<CourseRole> loadAll() throws PersistenceException
  {
    return loadAll((Connection)null);
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.security.persist.CourseRoleDbLoader#loadAll(java.sql.Connection)
   */
  @Override
  public List<CourseRole> loadAll(Connection con) throws PersistenceException
  {
    // No filter is added, so every course_roles row is returned.
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRoleDbMap.MAP);

    return super.loadList(query, con);
  }

  /*
   * 
   * @see blackboard.platform.security.persist.CourseRoleDbLoader#loadAllCourses()
   */
  @Override
  public List<CourseRole> loadAllCourses() throws PersistenceException
  {
    // Both is included so that roles usable in courses and organizations appear along with
    // course-only roles; loadAllOrgs mirrors this with Organization.
    Object[] types = { CourseRole.RoleAvailability.Both,
      CourseRole.RoleAvailability.Course};
    SimpleSelectQuery q = new SimpleSelectQuery(CourseRoleDbMap.MAP);
    q.getCriteria().add(q.getCriteria().in("CourseOrgFlag", types));

    return super.loadList(q, (Connection)null);
  }

  @Override
  public List<CourseRole> loadAllOrgs() throws PersistenceException
  {
    Object[] types = { CourseRole.RoleAvailability.Both,
        CourseRole.RoleAvailability.Organization };
    SimpleSelectQuery q = new SimpleSelectQuery(CourseRoleDbMap.MAP);
    q.getCriteria().add(q.getCriteria().in("CourseOrgFlag", types));

    return super.loadList(q, (Connection)null);
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.security.persist.CourseRoleDbLoader#loadRemovable()
   */
  @Override
  public List<CourseRole> loadRemovable() throws PersistenceException
  { 
    CoreCache cache = CoreCache.getInstance();
    CacheKey ck = new CacheKey("CourseRoleDbLoader", "loadRemovable");
    // The fixed parameter makes the key constant, so one cached list serves every caller until
    // refreshCache clears it.
    ck.addParameter("loadRemovable");

    // get cache values if present
    List<CourseRole> courseRoles = (List<CourseRole>)cache.getValue(ck);

    if (courseRoles != null)
    {
      return courseRoles;
    }

    SimpleSelectQuery q = new SimpleSelectQuery(CourseRoleDbMap.MAP);
    q.addWhere("IsRemovable", true);
    // Only the query result is cached; an empty list is still non-null, so it too is served from
    // the cache on later calls.
    courseRoles = super.loadList(q, (Connection)null);

    // populate cache
    cache.addEntry(ck, courseRoles);

    return courseRoles;
  }

  /*
   * 
   * @see
   * blackboard.platform.security.persist.CourseRoleDbLoader#loadAllCustomCourseRoles() (non-Javadoc)
   */
  @Override
  public List<CourseRole> loadAllCustomCourseRoles() throws KeyNotFoundException, PersistenceException
  {
    Object[] types = { CourseRole.RoleAvailability.Both,
        CourseRole.RoleAvailability.Course };
    SimpleSelectQuery q = new SimpleSelectQuery(CourseRoleDbMap.MAP);
    // Combines the removable flag with the course availability filter, giving the custom roles
    // usable in courses, including those flagged for both.
    q.getCriteria().add(q.getCriteria().equal("IsRemovable", true));
    q.getCriteria().add(q.getCriteria().in("CourseOrgFlag", types));

    return super.loadList(q, (Connection)null);
  }

  /*
   * 
   * @see
   * blackboard.platform.security.persist.CourseRoleDbLoader#loadAllCustomOrgRoles() (non-Javadoc)
   */
  @Override
  public List<CourseRole> loadAllCustomOrgRoles() throws KeyNotFoundException, PersistenceException
  {
    Object[] types = { CourseRole.RoleAvailability.Both,
        CourseRole.RoleAvailability.Organization };
    SimpleSelectQuery q = new SimpleSelectQuery(CourseRoleDbMap.MAP);
    q.getCriteria().add(q.getCriteria().in("CourseOrgFlag", types));
    // Restricts to removable roles whose availability is Both or Organization, the organization
    // counterpart of loadAllCustomCourseRoles.
    q.addWhere("IsRemovable", true);

    return super.loadList(q, (Connection)null);
  }

  /**
   * an inner class for loading a UnmarshallSelectQuery instance by DbLoader's loadWithEntitlement
   * method
   */
  private static class LoadWithEntitlementQuery extends UnmarshallSelectQuery
  {
    /**
     * Held for prepareStatement, which binds it to the single placeholder.
     */
    final String _uid;

    protected LoadWithEntitlementQuery(String uid)
    {
      _uid = uid;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      // The "cr" alias must match the alias used for the select column list and the course_roles
      // table in prepareStatement, so the unmarshaller reads exactly the columns that were
      // selected.
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CourseRoleDbMap.MAP, "cr");
      return um;
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "Strings come from our internal framework")
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      // Joins course_roles to the course role entitlement table on the course_role column, the one
      // mapped to Identifier, keeps rows whose entitlement_uid equals the bound uid, and orders by
      // role identifier so the list comes back in a stable order.
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CourseRoleDbMap.MAP.getSelectColumnListSql("cr"));
      sql.append(" FROM " + CourseRoleDbMap.MAP.getTableName() + " cr,");
      sql.append("      " + CourseRoleEntitlementDbMap.MAP.getTableName() + " cre");
      sql.append(" WHERE cr.course_role = cre.course_role");
      sql.append("   AND cre.entitlement_uid = ?");
      sql.append(" ORDER BY cr.course_role");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // DbUtil.setString fills placeholder 1, the only one in the statement, with _uid.
      DbUtil.setString(stmt, 1, _uid);

      return stmt;
    }
  }

  @Override
  public void refreshCache()
  {
    // Clears CoreCache entries tagged with this loader's name, the first part of both cache keys
    // above; CourseRoleDbPersisterImpl asks for a refresh under the same name after each write.
    FilterCacheByLoader filter = new FilterCacheByLoader("CourseRoleDbLoader");
    CoreCache.getInstance().clear(filter);
  }

  @Override
  public String getCacheFileName()
  {
    return "course_roles_hashref.db";
  }

}
