package blackboard.platform.reporting.service.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.reporting.ReportBrand;

/**
 * Gives the database mapping of report brands.
 */
public final class ReportBrandMappingFactory
{
  /**
   * Not instantiable; the class offers only the static getMap.
   */
  private ReportBrandMappingFactory()
  {
  }

  public static DbObjectMap getMap()
  {
    // The mapping is built from the annotations on ReportBrand, so any change to those annotations
    // changes the columns used.
    return AnnotationMappingFactory.getMap( ReportBrand.class );
  }
}
