package blackboard.persist.navigation.impl;

import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.proxytool.dao.ProxyTool;

/**
 * Maps NavigationApplication fields to columns of navigation_application, one row per tool.
 */
public class NavigationApplicationDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(NavigationApplication.class, "navigation_application");

  static
  {
    // The key is OUTPUT on insert and NONE on update, so an update never takes pk1 from the
    // object.
    MAP.addMapping(new IdMapping("id", NavigationApplication.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new StringMapping("Application", "application", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Label", "label", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("OrgLabel", "org_label", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Name", "name", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Description", "description", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("SmallIcon", "small_icon", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("LargeIcon", "large_icon", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("TreeIcon", "tree_icon", Use.INPUT, Use.INPUT, false));
    // PlugInId and ProxyToolId may be null. loadByFilter tells platform, plug-in and proxy tool
    // applications apart by which of them is set.
    MAP.addMapping(new IdMapping("PlugInId", PlugIn.DATA_TYPE, "plugins_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("ProxyToolId", ProxyTool.DATA_TYPE, "proxy_tools_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("BasicLTIPlacementId", BasicLTIPlacement.DATA_TYPE, "blti_placement_pk1", Use.INPUT, Use.INPUT, false));
    // The four tool flags are separate columns; nothing in this map keeps them exclusive.
    MAP.addMapping(new BooleanMapping("IsSystemTool", "system_tool_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsCourseTool", "course_tool_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsOrgTool", "org_tool_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsGroupTool", "group_tool_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("CanAllowGuest", "can_allow_guest_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("CanAllowObserver", "can_allow_observer_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("UseSsl", "use_ssl_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("ExtRef", "ext_ref", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("ModuleTypeExtRef", "module_type_ext_ref", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Family", "family", Use.INPUT, Use.INPUT, false));
    // These reuse NavigationItemDbMap's enum bindings, so both tables store NavigationType and
    // ComponentType as the same field names. Each call builds a new mapping object for this
    // column.
    MAP.addMapping(NavigationItemDbMap.navigationTypeMapping("navigation_type"));
    MAP.addMapping(NavigationItemDbMap.componentTypeMapping("component_type"));
    // Each mask is an integer column of bits read through MaskMapping, so a NULL column loads as
    // an empty mask.
    MAP.addMapping(new MaskMapping("IsEnabledMask", "enabled_mask", Use.INPUT, Use.INPUT));
    MAP.addMapping(new MaskMapping("AllowGuestMask", "allow_guest_mask", Use.INPUT, Use.INPUT));
    MAP.addMapping(new MaskMapping("AllowObserverMask", "allow_observer_mask", Use.INPUT, Use.INPUT));
    // CourseEnabledState and OrgEnabledState are separate columns mapped against the same
    // EnabledState values.
    MAP.addMapping(new JavaEnumMapping("CourseEnabledState", "course_enabled_state", Use.INPUT, Use.INPUT,
                                       NavigationApplication.EnabledState.values()));
    MAP.addMapping(new JavaEnumMapping("OrgEnabledState", "org_enabled_state", Use.INPUT, Use.INPUT,
                                       NavigationApplication.EnabledState.values()));
  }
}
