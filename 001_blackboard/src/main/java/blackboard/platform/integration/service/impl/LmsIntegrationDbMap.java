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
  /**
   * First arguments name LmsIntegration's properties, which the query code uses (as
   * "LmsIntegrationId" is used for user links); the column names are those of lms_integration.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap( LmsIntegration.class, "lms_integration" );

  static
  {
    // The id mapping is OUTPUT for the first use and NONE for the second, unlike every other
    // column, which is INPUT for both; the key comes from the database.
    MAP.addMapping( new IdMapping( "id", LmsIntegration.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    MAP.addMapping( new StringMapping( "InstitutionGlcid", "institution_glcid", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "ShortName", "short_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "LongName", "long_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "ConnectorType", "connector_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IntegerMapping( "ConnectorVersion", "connector_version", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "TabId", Tab.DATA_TYPE, "tab_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    // getIntegrationByDelegationPriority on the loader looks integrations up by this column.
    MAP.addMapping( new IntegerMapping( "DelegationPriority", "delegation_priority", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "RoleId", PortalRole.DATA_TYPE, "role_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "HiddenIntegration", "hidden_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "DeletePending", "delete_pending_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "CanEditConverted", "can_edit_converted_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "AutoConvertUsers", "auto_convert_users_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    // The values this column can hold are fixed by the enum's constants at class load, so renaming
    // or removing one affects rows that already hold it.
    MAP.addMapping( new JavaEnumMapping( "ResolutionUseCase", "resolution_use_case", Mapping.Use.INPUT, Mapping.Use.INPUT,
                                         LmsIntegration.ResolutionUseCase.values() ) );
    // As for ResolutionUseCase, the enum's constants fix what the column can hold.
    MAP.addMapping( new JavaEnumMapping( "ResolutionStringType", "resolution_string_type", Mapping.Use.INPUT, Mapping.Use.INPUT,
                                         LmsIntegration.ResolutionStringType.values() ) );
    MAP.addMapping( new StringMapping( "ResolutionString", "resolution_string", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
  }
}
