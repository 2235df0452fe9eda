package blackboard.platform.plugin.impl;

import blackboard.data.blti.BasicLTIPlacement;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.PlugIn;

/**
 * Maps ContentHandler onto content_handlers.
 */
public class ContentHandlerDbMap
{
  /**
   * Left-hand names are ContentHandler properties. Other code selects by these names ("handle" in
   * the loader, "plugInId" when a Building Block is deleted), so renames must follow there.
   */
  public static final DbObjectMap MAP = new ReflectionObjectMap(ContentHandler.class, "content_handlers");

  /**
   * All mappings are added once at class initialisation, before MAP can be used.
   */
  static
  {
    MAP.addMapping(new IdMapping("id", ContentHandler.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new StringMapping("handle", "handle", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("name", "name", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("application", "application", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("available", "available_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("copyable", "copyable_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("alignable", "alignable_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("httpActionCreate", "http_action_create", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("httpActionModify", "http_action_modify", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("httpActionRemove", "http_action_remove", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("httpActionView", "http_action_view", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("httpActionCpView", "http_action_cpview", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("iconList", "icon_list", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("iconToolbar", "icon_toolbar", Use.INPUT, Use.INPUT, false));
    // Ties each handler to its Building Block; deleting a Building Block removes its handlers
    // through this mapping.
    MAP.addMapping(new IdMapping("plugInId", PlugIn.DATA_TYPE, "plugins_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("basicLTIPlacementId", BasicLTIPlacement.DATA_TYPE, "blti_placement_pk1", Use.INPUT,
                                 Use.INPUT, false));
  }
}
