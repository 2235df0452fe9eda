package blackboard.platform.integration;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Maps the course roles a user has in an integrated learning system (a combination of role ids)
 * to the course role the user gets here.
 */
@Table("lms_course_role_mapping")
public class LmsCourseRoleMapping extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( LmsCourseRoleMapping.class );

  /**
   * Each mapping belongs to one integration. LmsCourseRoleMappingDAO.deleteByIntegrationId removes
   * all of them at once by this column.
   */
  @Column(value = "lms_integration_pk1")
  @RefersTo(LmsIntegration.class)
  private Id _lmsIntegrationId;
  /**
   * Several role ids of the integrated system are kept in one string. Its format is not parsed or
   * checked here.
   */
  @Column(value = "lms_role_ids")
  private String _lmsRoleIds;
  @Column(value = "course_roles_role")
  private String _courseRolesRole;

  public Id getLmsIntegrationId()
  {
    return _lmsIntegrationId;
  }

  public void setLmsIntegrationId( Id lmsIntegrationId )
  {
    _lmsIntegrationId = lmsIntegrationId;
  }

  public String getLmsRoleIds()
  {
    return _lmsRoleIds;
  }

  public void setLmsRoleIds( String lmsRoleIds )
  {
    _lmsRoleIds = lmsRoleIds;
  }

  public String getCourseRolesRole()
  {
    return _courseRolesRole;
  }

  public void setCourseRolesRole( String courseRolesRole )
  {
    _courseRolesRole = courseRolesRole;
  }
}
