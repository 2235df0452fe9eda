package blackboard.platform.deployment.service;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.deployment.Deployment;

/**
 * One criterion choosing the recipients of a deployment: the members with a course role, an
 * organization role or a portal role. The label (e.g. the portal role name) is filled in on loading.
 */
@Table("deployment_criterion")
public class DeploymentCriterion extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( DeploymentCriterion.class );

  @Column(value = "deployment_pk1")
  @RefersTo(Deployment.class)
  private Id _deploymentId;
  /**
   * Decides which field holds the role. DeploymentCriterionDAO reads referenceId for PortalRole
   * and courseRole for the other types.
   */
  @Column(value = "reference_type")
  private DeploymentCriterionType _referenceType;
  /**
   * A portal role id for PortalRole criteria; the DAO looks it up only when Id.isValid holds.
   */
  @Column(value = "reference_pk1")
  private Id _referenceId;
  @Column(value = "course_role")
  private String _courseRole;
  /**
   * Has no column, so it is never stored. It stays null unless
   * loadByDeploymentIdWithTransientFields fills it.
   */
  private String _label;

  public Id getDeploymentId()
  {
    return _deploymentId;
  }

  public void setDeploymentId( Id deploymentId )
  {
    _deploymentId = deploymentId;
  }

  public DeploymentCriterionType getReferenceType()
  {
    return _referenceType;
  }

  public void setReferenceType( DeploymentCriterionType referenceType )
  {
    _referenceType = referenceType;
  }

  public Id getReferenceId()
  {
    return _referenceId;
  }

  public void setReferenceId( Id referenceId )
  {
    _referenceId = referenceId;
  }

  public String getCourseRole()
  {
    return _courseRole;
  }

  public void setCourseRole( String courseRole )
  {
    _courseRole = courseRole;
  }

  public String getLabel()
  {
    return _label;
  }

  public void setLabel( String label )
  {
    _label = label;
  }
}
