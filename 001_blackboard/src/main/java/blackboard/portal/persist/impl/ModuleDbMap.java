/*
 * Builds the static mapping between Module objects and the module table, registering one mapping
 * per persisted property in a class initializer. ModuleDbPersisterImpl passes MAP to its writes
 * and deletes, so the property names here are the ones those queries refer to. The id is
 * registered differently from the data columns, which all use INPUT for both uses. The text format
 * enum is bound to single-letter codes.
 */
package blackboard.portal.persist.impl;

import blackboard.base.FormattedText;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.plugin.PlugIn;
import blackboard.portal.data.Module;

public class ModuleDbMap
{
  /**
   * Shared final reference to the table mapping, filled once by the static block below.
   */
  public static final DbObjectMap MAP;

  static
  {
    MAP = new DbBbObjectMap(Module.class, "module");
    // The id maps to pk1 with OUTPUT and NONE uses and a true flag, unlike the data columns, which
    // use INPUT for both.
    MAP.addMapping(new IdMapping("id", Module.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Stores the related PlugIn id in the plugins_pk1 column.
    MAP.addMapping(new IdMapping("PlugInId", PlugIn.DATA_TYPE, "plugins_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // Title, Description and ShortName pass an extra true argument that the other string mappings
    // leave out.
    MAP.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("ExtRef", "ext_ref", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("ModuleTypeExtRef", "module_type_ext_ref", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("EnabledInd", "enabled_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("UserAddableInd", "user_addable_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("DeletableInd", "deletable_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("DetachableInd", "detachable_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("DisplayTitleInd", "hide_title_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AdminInd", "admin_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AllowPersonalization", "allow_personalize", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("InstallAvailable", "install_available", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // SortPriority and AvailabilityMask are stored as plain integers, and no meaning is given to
    // the mask's bits here.
    MAP.addMapping(new IntegerMapping("SortPriority", "sort_priority", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("ShortName", "short_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("ManageableInd", "manageable_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AsyncInd", "async_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AllowAsyncInd", "allow_async_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("AvailabilityMask", "availability_mask", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // TextFormat is stored in text_format_type as a one-letter code. For example, a Module whose
    // format is SMART_TEXT is written as S, and a stored P reads back as PLAIN_TEXT.
    BbEnumMapping mapping = new BbEnumMapping("TextFormat", "text_format_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false);

    mapping.bind(FormattedText.Type.HTML, "H");
    mapping.bind(FormattedText.Type.SMART_TEXT, "S");
    mapping.bind(FormattedText.Type.PLAIN_TEXT, "P");
    // HTML is registered as the mapping's default value, in addition to its explicit H binding.
    mapping.setDefault(FormattedText.Type.HTML);
    MAP.addMapping(mapping);
  }
}
