/*
 * Defines how ModuleAdmin objects map to the module_admin table, pairing each admin record's id
 * with a user id and a module id.
 */
package blackboard.portal.persist.impl;

import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleAdmin;

public class ModuleAdminDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    // The persister uses the property names registered here ("id", "UserId", "ModuleId") as delete
    // parameters, so renaming a mapping must be matched there.
    MAP = new DbBbObjectMap(ModuleAdmin.class, "module_admin");
    MAP.addMapping(new IdMapping("id", ModuleAdmin.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("ModuleId", Module.DATA_TYPE, "module_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
