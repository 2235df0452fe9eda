package blackboard.persist.registry.impl;

import blackboard.data.registry.SystemRegistryEntry;
import blackboard.data.registry.SystemRegistryEntryDef;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps SystemRegistryEntry fields to columns of system_registry.
 */
public class SystemRegistryEntryDbMap
{

  /**
   * The property names used here ("Key", "id") are the names that queries pass to addWhere, for
   * example in loadByKeyFromDb.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(SystemRegistryEntry.class, "system_registry");

  static
  {
    // pk1 is only written back to the object after insert.
    MAP.addMapping(new IdMapping("id", SystemRegistryEntry.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Uses NONE in both directions, so this mapping never writes dtmodified from the object.
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
    // This is the column that loadByKeyFromDb filters on, and its value is the key under which
    // SystemRegistryCache stores the entry.
    MAP.addMapping(new StringMapping("Key", "registry_key", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Value", "registry_value", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // Unbounded values live in their own clob column; at most one of the two value columns is set.
    MAP.addMapping(new ClobMapping(SystemRegistryEntryDef.LONG_VALUE, "long_value", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping(SystemRegistryEntryDef.DESCRIPTION, "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // CAN_BE_MODIFIED is stored in the permission column.
    MAP.addMapping(new BooleanMapping(SystemRegistryEntryDef.CAN_BE_MODIFIED, "permission", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
