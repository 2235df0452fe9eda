/*
 * Declares how AdminSystemRegistryEntry fields map to columns of system_info_registry. The static
 * block fills the shared MAP once, on class initialisation, before any loader query built on MAP
 * can run.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.AdminSystemRegistryEntry;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class AdminSystemRegistryEntryDbMap
{

  public static final DbObjectMap MAP = new DbBbObjectMap(AdminSystemRegistryEntry.class,
    "system_info_registry");

  static
  {
    MAP.addMapping(new IdMapping("id", AdminSystemRegistryEntry.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // modifiedDate is NONE for both uses, while key, value and permission are INPUT for both.
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new StringMapping("Key", "registry_key", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Value", "registry_value", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // The CanBeModified field is stored in the permission column, whose name does not match the
    // field name.
    MAP.addMapping(new BooleanMapping("CanBeModified", "permission", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
