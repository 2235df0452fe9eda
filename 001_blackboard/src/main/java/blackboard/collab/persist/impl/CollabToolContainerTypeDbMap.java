package blackboard.collab.persist.impl;

import blackboard.collab.data.CollabToolContainerType;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Defines the JDBC map used to persist and load CollabToolContainerType objects to and from the DB.
 * 
 * @see DbBbObjectMap
 */
public class CollabToolContainerTypeDbMap
{
  /*
   * Maps the CollabToolContainerType object to the collab_tool_ctr_type table.
   */
  public static final DbObjectMap MAP;

  // The Map is static
  static
  {
    // Instantiate the map
    MAP = new DbBbObjectMap(CollabToolContainerType.class,
        "collab_tool_ctr_type");

    // Add id mapping
    MAP.addMapping(new IdMapping("id", CollabToolContainerType.DATA_TYPE,
        "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));

    // Add name mapping
    MAP.addMapping(new StringMapping("Name", "name", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));
  }

}
