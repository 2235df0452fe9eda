package blackboard.cms.lrngobj.impl;

import blackboard.cms.lrngobj.LOItem;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;

/**
 * Database mapping of LOItem, from its annotations.
 */
public class LOItemDbMap
{
  /**
   * Built once from LOItem's annotations when this class loads; any change to those annotations
   * changes this map.
   */
  public static final DbObjectMap MAP = AnnotationMappingFactory.getMap(LOItem.class);
}
