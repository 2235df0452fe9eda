package blackboard.platform.integration.service.impl;

import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.UserLmsIntegration;

/**
 * Database mapping of UserLmsIntegration (the user_lms_integration table).
 */
public class UserLmsIntegrationDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap( UserLmsIntegration.class, "user_lms_integration" );

  static
  {
    MAP.addMapping( new IdMapping( "id", UserLmsIntegration.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    MAP.addMapping( new IdMapping( "userId", User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "lmsIntegrationId", LmsIntegration.DATA_TYPE, "lms_integration_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "lmsUsername", "lms_username", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "sourcedidSource", "sourcedid_source", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "sourcedidId", "sourcedid_id", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
  }
}
