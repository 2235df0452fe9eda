package blackboard.platform.security.persist;

import blackboard.data.course.CourseMembership;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.security.CourseRole;
import java.sql.Connection;
import java.util.List;

/**
 * Loads course roles.
 */
public interface CourseRoleDbLoader extends Loader
{
  /**
   * TYPE is the key passed along with the interface to DbLoaderFactory to build Default. Both must
   * name the same loader.
   */
  public static final String TYPE = "CourseRoleDbLoader";
  public static final DbLoaderFactory<CourseRoleDbLoader> Default = DbLoaderFactory.newInstance(CourseRoleDbLoader.class, TYPE);

  public CourseRole loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public CourseRole loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Besides the single-role lookups, loadByIds and the two custom role lists also declare
   * KeyNotFoundException. The other list loaders declare only PersistenceException.
   */
  public List<CourseRole> loadByIds(List<Id> ids) throws KeyNotFoundException, PersistenceException;

  public List<CourseRole> loadAllInstructorRoles() throws PersistenceException;

  public CourseRole loadByIdentifier(String strIdentifier) throws KeyNotFoundException, PersistenceException;

  public CourseRole loadByIdentifier(String strIdentifier, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * This lookup takes the course membership role enum rather than an identifier string.
   */
  public CourseRole loadByCourseRole(CourseMembership.Role crsRole) throws KeyNotFoundException, PersistenceException;

  public CourseRole loadByCourseRole(CourseMembership.Role crsRole, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<CourseRole> loadWithEntitlement(String uid) throws PersistenceException;

  public List<CourseRole> loadWithEntitlement(String uid, Connection con) throws PersistenceException;

  public List<CourseRole> loadAll() throws PersistenceException;

  public List<CourseRole> loadAll(Connection con) throws PersistenceException;

  public List<CourseRole> loadAllCourses() throws PersistenceException;

  public List<CourseRole> loadAllOrgs() throws PersistenceException;

  public List<CourseRole> loadRemovable() throws PersistenceException;

  public List<CourseRole> loadAllCustomCourseRoles() throws KeyNotFoundException, PersistenceException;

  public List<CourseRole> loadAllCustomOrgRoles() throws KeyNotFoundException, PersistenceException;

  /**
   * refreshCache declares no checked exception, so callers do not handle PersistenceException
   * around it.
   */
  public void refreshCache();

  public String getCacheFileName();
}
