package blackboard.platform.deployment.service.impl;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.Response;

/**
 * Maps the responses to a deployment (one per recipient) to rows of the response table
 * (response_criterion rows refer to them by response_pk1). The base id names the object the
 * response is about, of whatever type the instrument uses.
 */
public class ResponseDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap( ResponseImpl.class, "response" );

  /**
   * Mappings are added once, when the class loads. The attribute names must match those
   * ResponseImpl reads and writes. The column names must match the SQL in ResponseManagerImpl.
   */
  static
  {
    MAP.addMapping( new IdMapping( "id", ResponseImpl.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    // NULL_DATA_TYPE leaves the base id untyped.
    MAP.addMapping( new IdMapping( "BaseId", DataType.NULL_DATA_TYPE, "base_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "DeploymentId", Deployment.DATA_TYPE, "deployment_pk1", Mapping.Use.INPUT,
                                   Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "CourseId", Course.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "UserId", User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "EmailAddress", "email_address", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "PersonName", "person_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "OwnerTitle", "owner_title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    // Status is stored as the enum's mapped value. ResponseManagerImpl binds its filter with
    // EnumValueMappingHelper, so the two must agree.
    MAP.addMapping( new JavaEnumMapping( "Status", "status", Mapping.Use.INPUT, Mapping.Use.INPUT,
                                         Response.Status.values() ) );
  }
}
