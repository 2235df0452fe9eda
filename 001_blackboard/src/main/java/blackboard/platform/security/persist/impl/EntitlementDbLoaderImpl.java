package blackboard.platform.security.persist.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.EntitlementList;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.RoleEntitlement;
import blackboard.platform.security.persist.CourseRoleEntitlementDbLoader;
import blackboard.platform.security.persist.EntitlementDbLoader;

/**
 * Loads entitlements from the entitlement table.
 */
public class EntitlementDbLoaderImpl extends NewBaseDbLoader<Entitlement> implements EntitlementDbLoader
{
  @Override
  public Entitlements loadByPlugInId(Id plugInId) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(EntitlementDbMap.MAP);
    // Only rows whose plug-in id equals plugInId are loaded.
    query.addWhere("plugInId", plugInId);
    EntitlementList list = new EntitlementList();
    // No matching rows gives an empty list, never null.
    for (Entitlement e : super.loadList(query, null))
    {
      list.add(e);
    }
    return list;
  }

  @Override
  public Entitlement loadByEntitlementUid(String uid) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(EntitlementDbMap.MAP);
    query.addWhere("entitlementUid", uid);
    // Unlike the list loaders, an unknown uid returns null instead of throwing
    // KeyNotFoundException.
    try
    {
      return super.loadObject(query, null);
    }
    catch (KeyNotFoundException e)
    {
      return null; // not defined yet
    }
  }

  @Override
  public Entitlements loadByCourseRole(CourseMembership.Role role)
  {
    EntitlementList list = new EntitlementList();
    // Load failures are logged, not thrown. If the role's entitlements cannot be loaded, the
    // result is an empty list, indistinguishable from a role with no entitlements.
    try
    {
      for (RoleEntitlement re : CourseRoleEntitlementDbLoader.Default.getInstance().loadByRoleIdentifier(role.getIdentifier()))
      {
        // Each Entitlement carries only the uid; label, type and plug-in id are not filled in.
        list.add(new Entitlement(re.getEntitlementUid()));
      }
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Could not load entitlements of course role " + role.getIdentifier(), e);
    }
    return list;
  }
}
