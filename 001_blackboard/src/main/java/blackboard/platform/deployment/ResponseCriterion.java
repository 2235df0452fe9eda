package blackboard.platform.deployment;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.deployment.service.DeploymentCriterion;
import blackboard.platform.deployment.service.impl.ResponseImpl;

/**
 * Records which criterion of a deployment made a response recipient receive it.
 */
@Table("response_criterion")
public class ResponseCriterion extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( ResponseCriterion.class );

  /**
   * Refers to one response. A response reached through several criteria can have one row per
   * criterion.
   */
  @Column(value = "response_pk1")
  @RefersTo(ResponseImpl.class)
  private Id _responseId;
  /**
   * The criterion that selected the recipient. It belongs to the same deployment as the response.
   */
  @Column(value = "deployment_criterion_pk1")
  @RefersTo(DeploymentCriterion.class)
  private Id _deploymentCriterionId;

  public Id getResponseId()
  {
    return _responseId;
  }

  public void setResponseId( Id responseId )
  {
    _responseId = responseId;
  }

  public Id getDeploymentCriterionId()
  {
    return _deploymentCriterionId;
  }

  public void setDeploymentCriterionId( Id deploymentCriterionId )
  {
    _deploymentCriterionId = deploymentCriterionId;
  }
}
