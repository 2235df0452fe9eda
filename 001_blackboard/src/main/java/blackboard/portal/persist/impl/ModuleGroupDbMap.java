/*
 * Defines how ModuleGroup objects map to the module_group table, including the link to a portal
 * role and the group type code.
 */
package blackboard.portal.persist.impl;

import blackboard.data.role.PortalRole;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.portal.data.ModuleGroup;

public class ModuleGroupDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    MAP = new DbBbObjectMap(ModuleGroup.class, "module_group");
    MAP.addMapping(new IdMapping("id", ModuleGroup.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // The portal role id is stored in institution_roles_pk1. Loaders filter on the PortalRoleId
    // property name, not on the column name.
    MAP.addMapping(new IdMapping("PortalRoleId", PortalRole.DATA_TYPE, "institution_roles_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // Group type is stored as a letter, EVERYONE as E and INST_ROLE as R. DEFAULT has no letter of
    // its own and is set as the mapping's default.
    BbEnumMapping mgtMap = new BbEnumMapping("ModuleGroupType", "module_group_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    mgtMap.bind(ModuleGroup.Type.EVERYONE, "E");
    mgtMap.bind(ModuleGroup.Type.INST_ROLE, "R");
    mgtMap.setDefault(ModuleGroup.Type.DEFAULT);

    MAP.addMapping(mgtMap);
  }
}
