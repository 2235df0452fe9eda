package blackboard.admin.persist.role;

import blackboard.admin.data.role.PortalRoleMembership;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.util.List;

/*
 * The loader for portal role membership objects
 * 
 */
public interface PortalRoleMembershipLoader extends Loader
{

  /**
   * TYPE is the key the factory uses to look up the loader implementation; the db persister
   * fetches the loader by this same key, so changing it breaks that lookup.
   */
  public static final String TYPE = "PortalRoleMembershipLoader";
  /**
   * Shared factory used to obtain the configured loader instance instead of constructing an
   * implementation directly.
   */
  public static final DbLoaderFactory<PortalRoleMembershipLoader> Default = DbLoaderFactory.newInstance(PortalRoleMembershipLoader.class, TYPE);

  /**
   * Loads a portal role membership by the person and role batch uids.
   * @param personBatchUid The batch uid of the person
   * @param roleBatchUid  The batch uid of the portal role
   * @return The portal role membership
   * @throws KeyNotFoundException  Thrown if the specified membership doesn't exist
   * @throws PersistenceException Thrown if an unexpected error occurs.
   */
  public PortalRoleMembership load(String personBatchUid, String roleBatchUid) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads a list of portal role memberships by a specified template object.
   * @param template A PortalRoleMembership object.
   * @return  A List of portal role memberships.
   * @throws PersistenceException Thrown if an unexpected error occurs
   */
  public List<PortalRoleMembership> load(PortalRoleMembership template) throws PersistenceException;
}
