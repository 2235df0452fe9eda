package blackboard.collab.persist.impl;

import blackboard.collab.data.CollabTool;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Defines the JDBC map used to persist and load CollabTool objects to and from the DB.
 * 
 * @see DbBbObjectMap
 */
public class CollabToolDbMap
{
  /*
   * Maps the CollabTool object to the collab_tool table.
   */
  public static final DbObjectMap MAP;

  // The Map is static
  static
  {
    // Instantiate the map
    MAP = new DbBbObjectMap(CollabTool.class, "collab_tool");

    // Add id mapping
    MAP.addMapping(new IdMapping("id", CollabTool.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));

    // Add title mapping
    MAP.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    // Add iconUrl mapping
    MAP.addMapping(new StringMapping("IconUrl", "icon_url", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // Add webappContextPath mapping
    MAP.addMapping(new StringMapping("WebappContextPath", "webapp_context_path", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
  }

}
