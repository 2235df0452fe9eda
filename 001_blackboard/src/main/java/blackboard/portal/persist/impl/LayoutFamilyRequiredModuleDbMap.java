/*
 * Builds, once at class load, the mapping that ties layout family required module objects to the
 * layout_family_req_module table. pk1 serves as the id, and layout_family_pk1 and module_pk1 hold
 * the ids of a layout family and a module.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.portal.data.LayoutFamily;
import blackboard.portal.data.LayoutFamilyRequiredModule;
import blackboard.portal.data.Module;

/**
 * This class describes the mapping between the required module for a layout family to the DB.
 */
public class LayoutFamilyRequiredModuleDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    MAP = new DbBbObjectMap(LayoutFamilyRequiredModule.class, "layout_family_req_module");
    // Only the id mapping uses OUTPUT and NONE and passes true as the last flag; the two
    // foreign-key columns use INPUT twice and pass false.
    MAP.addMapping(new IdMapping("id", LayoutFamilyRequiredModule.DATA_TYPE, "pk1", Mapping.Use.OUTPUT,
        Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("LayoutFamilyId", LayoutFamily.DATA_TYPE, "layout_family_pk1",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("ModuleId", Module.DATA_TYPE, "module_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));
  }
}
