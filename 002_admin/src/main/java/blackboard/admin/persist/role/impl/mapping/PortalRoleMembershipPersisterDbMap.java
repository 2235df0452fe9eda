package blackboard.admin.persist.role.impl.mapping;

import blackboard.admin.data.role.PortalRoleMembership;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Map of the save, insert, update and snapshot procedures of portal role memberships, keyed by the person and role batch uids.
 */
public class PortalRoleMembershipPersisterDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(PortalRoleMembership.class, "user_roles", "userrole");

  static
  {
    MAP.addMapping(new StringMapping("PersonBatchUid", "p_person_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("PortalRoleBatchUid", "p_portal_role_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.MAP, MAP);
  }
}
