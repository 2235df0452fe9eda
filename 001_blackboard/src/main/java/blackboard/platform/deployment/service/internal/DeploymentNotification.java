package blackboard.platform.deployment.service.internal;

import blackboard.platform.deployment.Deployment;

/**
 * A notification about a deployment, sent by {@link DeploymentMailUtil#sendNotification}.
 */
public abstract class DeploymentNotification
{
  private final Deployment _deployment;

  /**
   * The deployment is fixed here; subclasses read it through getDeployment when sending.
   */
  protected DeploymentNotification( Deployment deployment )
  {
    _deployment = deployment;
  }

  public Deployment getDeployment()
  {
    return _deployment;
  }

  /**
   * Sends the notification.
   */
  public abstract void send() throws Exception;
}
