package blackboard.platform.security.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.security.RoleEntitlement;
import blackboard.platform.security.persist.SystemRoleEntitlementDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Loader for role to entitlement links. It uses no caching, so every call queries the database.
 */
public class SystemRoleEntitlementDbLoaderImpl extends NewBaseDbLoader<RoleEntitlement>
         implements SystemRoleEntitlementDbLoader
{
  /**
   * Loads a RoleEntitlement by its internal id.
   * 
   * @param id
   * @return RoleEntitlement object.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * 
   */
  public RoleEntitlement loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  /**
   * Loads a RoleEntitlement by its internal id.
   * 
   * @param id
   * @param  con - a db connection
   * @return RoleEntitlement object.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * 
   */
  public RoleEntitlement loadById(Id id, Connection con)
               throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( SystemRoleEntitlementDbMap.MAP);
    query.addWhere("id",id);
    return super.loadObject( query, con);
  }

  /**
   * Loads the RoleEntitlements of a role by the role's string identifier.
   * 
   * @param  strRoleIdentifier - the String identifier of the role
   * @return List of RoleEntitlement objects.
   * @throws PersistenceException
   * 
   */
  public List<RoleEntitlement> loadByRoleIdentifier(String strRoleIdentifier)
               throws PersistenceException
  {
    return loadByRoleIdentifier(strRoleIdentifier, null);
  }

  /**
   * Loads the RoleEntitlements of a role by the role's string identifier.
   * 
   * @param  strRoleIdentifier - the String identifier of the role
   * @param  con - a db connection
   * @return List of RoleEntitlement objects.
   * @throws PersistenceException
   * 
   */
  public List<RoleEntitlement> loadByRoleIdentifier(String strRoleIdentifier, Connection con)
               throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( SystemRoleEntitlementDbMap.MAP);
    // "roleIdentifier" maps to the system_role column. An unknown role returns an empty list
    // rather than throwing.
    query.addWhere("roleIdentifier", strRoleIdentifier);
    return super.loadList( query, con);
  }

  /**
   * Loads the RoleEntitlements for an entitlement uid.
   * 
   * @param  uid - the entitlement uid
   * @return List of RoleEntitlement objects.
   * @throws PersistenceException
   * 
   */
  public List<RoleEntitlement> loadByEntitlementId(String uid)
               throws PersistenceException
  {
    return loadByEntitlementId(uid, null);
  }

  /**
   * Loads the RoleEntitlements for an entitlement uid.
   * 
   * @param  uid - the entitlement uid
   * @param  con - a db connection
   * @return List of RoleEntitlement objects.
   * @throws PersistenceException
   * 
   */
  public List<RoleEntitlement> loadByEntitlementId(String uid, Connection con)
               throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( SystemRoleEntitlementDbMap.MAP);
    // "entitlementUid" maps to the entitlement_uid column. A uid with no matches returns an empty
    // list.
    query.addWhere("entitlementUid", uid);
    return super.loadList( query, con);
  }

}
