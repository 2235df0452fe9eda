package blackboard.persist.role.impl;

import blackboard.data.role.PortalRole;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps PortalRole fields to columns of institution_roles. A user's primary role is
 * users.institution_roles_pk1, the secondary ones are rows of user_roles.
 */
public class PortalRoleDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(PortalRole.class, "institution_roles");

  static
  {
    // pk1 is marked OUTPUT on insert and NONE on update, so it is never written from the object.
    MAP.addMapping(new IdMapping("id", PortalRole.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // loadByRoleId filters on this property. Its values are role ids such as the default
    // institution role's field name.
    MAP.addMapping(new StringMapping("RoleID", "role_id", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("RoleName", "role_name", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Description", "description", Use.INPUT, Use.INPUT, false));
    // Links the role to the data source it came from.
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsRemovable", "remove_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsSelfSelectable", "self_select_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsGuest", "guest_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Use.INPUT, Use.INPUT, false));
  }
}
