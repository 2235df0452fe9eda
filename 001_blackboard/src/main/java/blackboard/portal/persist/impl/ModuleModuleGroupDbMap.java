package blackboard.portal.persist.impl;

import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleGroup;
import blackboard.portal.data.ModuleModuleGroup;

/**
 * Maps ModuleModuleGroup objects to rows of the module_module_group table, one row per module in a
 * module group.
 */
public class ModuleModuleGroupDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    MAP = new DbBbObjectMap( ModuleModuleGroup.class, "module_module_group" );
    // pk1 is only read back from the database and never written.
    MAP.addMapping( new IdMapping( "id", ModuleModuleGroup.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    // These mapping names are the keys that the loader passes to addWhere and the persister passes
    // to addParameter.
    MAP.addMapping( new IdMapping( "ModuleId", Module.DATA_TYPE, "module_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "ModuleGroupId", ModuleGroup.DATA_TYPE, "module_group_pk1", Mapping.Use.INPUT,
                                   Mapping.Use.INPUT, false ) );
  }
}
