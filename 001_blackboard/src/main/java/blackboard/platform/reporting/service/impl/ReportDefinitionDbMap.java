package blackboard.platform.reporting.service.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.reporting.ReportDefinition;

/**
 * Maps report definitions to rows of report_def (one per report a plug-in installs) and their
 * report types to rows of report_def_type.
 */
public class ReportDefinitionDbMap
{
  public static final DbObjectMap MAP = new ReflectionObjectMap( ReportDefinition.class, "report_def" );
  public static final DbObjectMap TYPE_MAP = new ReflectionObjectMap( ReportDefinitionType.class, "report_def_type" );

  /**
   * Runs when the class is initialized, so both maps are complete before MAP or TYPE_MAP is first
   * used.
   */
  static
  {
    // pk1 is only read back and is never written from the object; every other column is written on
    // both uses.
    MAP.addMapping( new IdMapping( "id", ReportDefinition.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    MAP.addMapping( new StringMapping( "name", "name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "provider", "provider", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "plugInId", PlugIn.DATA_TYPE, "plugins_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );

    // A type row holds only the definition's key and the type name.
    TYPE_MAP.addMapping( new IdMapping( "reportDefinitionId", ReportDefinition.DATA_TYPE, "report_def_pk1",
                                        Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    TYPE_MAP.addMapping( new StringMapping( "name", "name", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
  }
}
