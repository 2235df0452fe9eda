/*
 * Maps SystemRole objects onto the system_roles table. The loader and persister build their
 * queries and writes from this one static MAP, which the static block fills once when the class
 * loads.
 */
package blackboard.platform.security.persist.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.security.SystemRole;

public class SystemRoleDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(SystemRole.class, "system_roles");
   static
   {
     MAP.addMapping(new IdMapping("id", SystemRole.DATA_TYPE, "pk1",
       Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // The property names given here, such as Identifier and IsRemovable, are the keys the loader
    // passes to addWhere and addNotEqualsWhere, so renaming one breaks those queries.
    MAP.addMapping(new StringMapping("Identifier", "system_role",
       Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Name", "name",
       Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Description", "description",
       Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("IsRemovable", "removable_ind",
       Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
