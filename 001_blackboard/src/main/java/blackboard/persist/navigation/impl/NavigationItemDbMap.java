package blackboard.persist.navigation.impl;

import blackboard.data.navigation.NavigationItem;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps NavigationItem fields to columns of navigation_item. Both enums are stored by field name.
 */
public class NavigationItemDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(NavigationItem.class, "navigation_item");

  static
  {
    // The key is OUTPUT on insert and NONE on update, so an update never takes pk1 from the
    // object.
    MAP.addMapping(new IdMapping("id", NavigationItem.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new StringMapping("InternalHandle", "internal_handle", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Application", "application", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Label", "label", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Description", "description", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Href", "href", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Src", "src", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Family", "family", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("SubGroup", "subgroup", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("EntitlementUid", "entitlement_uid", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("ExtRef", "ext_ref", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("ModuleTypeExtRef", "module_type_ext_ref", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsVisible", "visible_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("LaunchInd", "launch_ind", Use.INPUT, Use.INPUT, false));
    // Only the enabled mask is mapped here; navigation_application also maps guest and observer
    // masks.
    MAP.addMapping(new MaskMapping("IsEnabledMask", "enabled_mask", Use.INPUT, Use.INPUT));
    // The column name is passed in, so NavigationApplicationDbMap can build the same mapping for
    // its own table.
    MAP.addMapping(navigationTypeMapping("navigation_type"));
    MAP.addMapping(componentTypeMapping("component_type"));
  }

  /**
   * This method is package-visible so NavigationApplicationDbMap can call it. Each call builds a
   * new mapping, so the two maps never share a mapping object.
   */
  static BbEnumMapping navigationTypeMapping(String column)
  {
    BbEnumMapping m = new BbEnumMapping("NavigationType", column, Use.INPUT, Use.INPUT, false);
    for (NavigationItem.NavigationType type : NavigationItem.NavigationType.getValues())
    {
      // Each type is stored by toFieldName(). Changing a field name changes what is written, and
      // stored rows then no longer match it.
      m.bind(type, type.toFieldName());
    }
    // NavigationType.DEFAULT is set as the fallback value of this mapping.
    m.setDefault(NavigationItem.NavigationType.DEFAULT);
    return m;
  }

  /**
   * Follows the same pattern as navigationTypeMapping, here for ComponentType, with a new mapping
   * on every call.
   */
  static BbEnumMapping componentTypeMapping(String column)
  {
    BbEnumMapping m = new BbEnumMapping("ComponentType", column, Use.INPUT, Use.INPUT, false);
    for (NavigationItem.ComponentType type : NavigationItem.ComponentType.getValues())
    {
      // Each type is stored by toFieldName(). Changing a field name changes what is written and
      // how stored rows bind.
      m.bind(type, type.toFieldName());
    }
    m.setDefault(NavigationItem.ComponentType.DEFAULT);
    return m;
  }
}
