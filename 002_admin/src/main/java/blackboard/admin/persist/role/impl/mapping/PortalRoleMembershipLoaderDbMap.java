package blackboard.admin.persist.role.impl.mapping;

import blackboard.admin.data.role.PortalRoleMembership;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.data.datasource.BbDataSource;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Map of user_roles for the portal role membership loader; the batch uids are resolved by the select query.
 */
public class PortalRoleMembershipLoaderDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(PortalRoleMembership.class, "user_roles", "userrole");

  static
  {
    // id is only read: its insert use is OUTPUT and its update use is NONE.
    MAP.addMapping(new IdMapping("id", PortalRoleMembership.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("PortalRoleId", PortalRole.DATA_TYPE, "institution_roles_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // Both uses are NONE, so dtmodified is never written through this map.
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
    // The table has no p_ columns. These are filled only when the select query returns columns
    // with these labels; otherwise the unmarshaller leaves them unset.
    MAP.addMapping(new StringMapping("PersonBatchUid", "p_person_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("PortalRoleBatchUid", "p_portal_role_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // LOADER_MAP is used rather than MAP, so a template's record status never becomes a condition
    // on a column the table lacks.
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.LOADER_MAP, MAP);
  }
}
