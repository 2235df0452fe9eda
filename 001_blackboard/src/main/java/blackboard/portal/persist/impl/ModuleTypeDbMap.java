package blackboard.portal.persist.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.plugin.PlugIn;
import blackboard.portal.data.ModuleType;

/**
 * Maps ModuleType objects to rows of the module_type table, one row per module type a plug-in
 * registers; ext_ref names the type.
 */
public class ModuleTypeDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    MAP = new DbBbObjectMap( ModuleType.class, "module_type" );
    // pk1 is only read back from the database and never written.
    MAP.addMapping( new IdMapping( "id", ModuleType.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    // Ties each type to the plug-in that registers it; loadByPluginId filters on this mapping.
    MAP.addMapping( new IdMapping( "PlugInId", PlugIn.DATA_TYPE, "plugins_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    // loadByExtRef filters on this mapping name, "ExtRef", so renaming it breaks that lookup.
    MAP.addMapping( new StringMapping( "ExtRef", "ext_ref", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "ViewJsp", "view_jsp", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "EditJsp", "edit_jsp", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "AdminJsp", "admin_jsp", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "JspDir", "jsp_dir", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "EnabledInd", "enabled_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "UICreatableInd", "ui_creatable_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
  }
}
