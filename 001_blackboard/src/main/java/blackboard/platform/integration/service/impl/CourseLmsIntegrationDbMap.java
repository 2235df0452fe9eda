package blackboard.platform.integration.service.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.integration.CourseLmsIntegration;

/**
 * Database mapping of CourseLmsIntegration, from its annotations.
 */
public class CourseLmsIntegrationDbMap
{
  /**
   * Built once, when the class loads, from the mapping annotations on CourseLmsIntegration; column
   * changes belong there.
   */
  public static final DbObjectMap MAP = AnnotationMappingFactory.getMap( CourseLmsIntegration.class );
}
