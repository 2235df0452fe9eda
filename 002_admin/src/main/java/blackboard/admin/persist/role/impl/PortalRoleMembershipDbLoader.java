/*
 * Loads memberships from the user_roles table through AdminUserRoleSelectQuery, either a single
 * row chosen by person and portal role batch uids or a list matching a template.
 * PortalRoleMembershipDbPersister uses both forms, to fill in batch uids and to tell updates from
 * new records.
 */
package blackboard.admin.persist.role.impl;

import blackboard.admin.data.role.PortalRoleMembership;
import blackboard.admin.persist.impl.AdminNewBaseDbLoader;
import blackboard.admin.persist.role.PortalRoleMembershipLoader;
import blackboard.admin.persist.role.impl.mapping.PortalRoleMembershipLoaderDbMap;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.List;

public class PortalRoleMembershipDbLoader extends AdminNewBaseDbLoader<PortalRoleMembership> implements PortalRoleMembershipLoader
{

  private static final String TABLE_NAME = "user_roles";

  public PortalRoleMembership load(String personBatchUid, String roleBatchUid) throws KeyNotFoundException, PersistenceException
  {
    AdminUserRoleSelectQuery query = new AdminUserRoleSelectQuery(PortalRoleMembershipLoaderDbMap.MAP, TABLE_NAME);
    query.addWhere("PersonBatchUid", personBatchUid);
    query.addWhere("PortalRoleBatchUid", roleBatchUid);
    return super.loadObject(query, null);
  }
  
  /**
   * initQuery prepares the query before generateWhereClause adds conditions taken from the
   * template; the persister passes a template holding only an id to find a stored membership.
   */
  public List<PortalRoleMembership> load(PortalRoleMembership template) throws PersistenceException
  {
	  AdminUserRoleSelectQuery query = new AdminUserRoleSelectQuery(PortalRoleMembershipLoaderDbMap.MAP, TABLE_NAME);
	  initQuery(query);
	    
	  generateWhereClause(template, query);
	    
	  return super.loadList(query, null);
  }
}
