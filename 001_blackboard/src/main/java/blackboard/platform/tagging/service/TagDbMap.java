package blackboard.platform.tagging.service;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.platform.tagging.Tag;
import blackboard.platform.tagging.TagDef;
import blackboard.platform.tagging.service.impl.TagValueMapping;

/**
 * Utility to describe type and DB field mapping for tag
 *  
 */
public class TagDbMap
{

  /**
   * Map that contains addition information about tag, such as fieldmappings
   */
  public static final DbObjectMap MAP = new ReflectionObjectMap(Tag.class, "tag");
  
  static {
    // The id is written only on output (Use.OUTPUT), so it is read back from pk1 and never
    // supplied on insert.
    MAP.addMapping(new IdMapping("id", Tag.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // The tag value is used as input on both insert and update.
    MAP.addMapping(new TagValueMapping("value", TagDef.VALUE, Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
  }
}
