package blackboard.admin.persist.role.impl.mapping;

import blackboard.admin.data.role.PortalRoleMembership;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Map of the save, insert, update and snapshot procedures of portal role memberships, keyed by the person and role batch uids
 * or, for a loaded membership, which has no batch uids, by their keys.
 */
public class PortalRoleMembershipPersisterDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(PortalRoleMembership.class, "user_roles", "userrole");

  static
  {
    // For a membership given by the feed, these batch uids identify the person and the role.
    MAP.addMapping(new StringMapping("PersonBatchUid", "p_person_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("PortalRoleBatchUid", "p_portal_role_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // The keys are sent as well, because a loaded membership has no batch uids for the procedures
    // to use.
    MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "p_users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("PortalRoleId", PortalRole.DATA_TYPE, "p_institution_roles_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The shared mappings go last, so a same-named mapping added above would be replaced.
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.MAP, MAP);
  }
}
