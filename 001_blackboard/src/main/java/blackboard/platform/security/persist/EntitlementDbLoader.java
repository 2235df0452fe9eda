package blackboard.platform.security.persist;

import blackboard.data.course.CourseMembership;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.Entitlements;

/**
 * Loads entitlement definitions.
 */
public interface EntitlementDbLoader extends Loader
{
  /**
   * TYPE is the key passed along with the interface to DbLoaderFactory to build Default.
   */
  public static final String TYPE = "EntitlementDbLoader";
  public static final DbLoaderFactory<EntitlementDbLoader> Default =
      DbLoaderFactory.newInstance(EntitlementDbLoader.class, TYPE);

  /** @return the entitlements a Building Block defines */
  public Entitlements loadByPlugInId(Id plugInId) throws PersistenceException;

  /** @return the entitlement with the uid, or null if none is defined */
  /** @return the entitlements granted to the course role (empty if they cannot be loaded) */
  public Entitlements loadByCourseRole(CourseMembership.Role role);

  /**
   * Only PersistenceException is declared here. KeyNotFoundException is not declared for a uid
   * lookup.
   */
  public Entitlement loadByEntitlementUid(String uid) throws PersistenceException;
}
