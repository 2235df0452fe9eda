package blackboard.platform.integration.service.impl;

import blackboard.data.datasource.BbDataSource;
import blackboard.data.navigation.Tab;
import blackboard.data.role.PortalRole;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.integration.LmsIntegration;

/**
 * Database mapping of LmsIntegration (the lms_integration table).
 */
public class LmsIntegrationDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap( LmsIntegration.class, "lms_integration" );

  static
  {
    MAP.addMapping( new IdMapping( "id", LmsIntegration.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    MAP.addMapping( new StringMapping( "institutionGlcid", "institution_glcid", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "shortName", "short_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "longName", "long_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "connectorType", "connector_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IntegerMapping( "connectorVersion", "connector_version", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "tabId", Tab.DATA_TYPE, "tab_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "dataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IntegerMapping( "delegationPriority", "delegation_priority", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "roleId", PortalRole.DATA_TYPE, "role_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "hiddenIntegration", "hidden_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "deletePending", "delete_pending_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "canEditConverted", "can_edit_converted_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "autoConvertUsers", "auto_convert_users_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "integrationActive", "integration_active_ind", Mapping.Use.NONE, Mapping.Use.NONE, false ) );
    MAP.addMapping( new JavaEnumMapping( "resolutionUseCase", "resolution_use_case", Mapping.Use.INPUT, Mapping.Use.INPUT,
                                         LmsIntegration.ResolutionUseCase.values() ) );
    MAP.addMapping( new JavaEnumMapping( "resolutionStringType", "resolution_string_type", Mapping.Use.INPUT, Mapping.Use.INPUT,
                                         LmsIntegration.ResolutionStringType.values() ) );
    MAP.addMapping( new StringMapping( "resolutionString", "resolution_string", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
  }
}
