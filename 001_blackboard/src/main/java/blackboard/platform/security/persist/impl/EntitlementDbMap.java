package blackboard.platform.security.persist.impl;

import blackboard.platform.plugin.PlugIn;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.security.Entitlement;

/**
 * Maps Entitlement onto the entitlement table.
 */
public class EntitlementDbMap
{
  public static final DbObjectMap MAP = new ReflectionObjectMap(Entitlement.class, "entitlement");
  /**
   * The mappings are added once, when the class is loaded.
   */
  static
  {
    // The property names here ("id", "entitlementUid", "plugInId") are the names that the loader's
    // addWhere calls refer to.
    MAP.addMapping(new IdMapping("id", Entitlement.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new StringMapping("entitlementUid", "entitlement_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("label", "label", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // Entitlement.Type.values() lists the constants that the type column may hold.
    MAP.addMapping(new JavaEnumMapping("type", "type", Mapping.Use.INPUT, Mapping.Use.INPUT, Entitlement.Type.values()));
    MAP.addMapping(new IdMapping("plugInId", PlugIn.DATA_TYPE, "plugins_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
