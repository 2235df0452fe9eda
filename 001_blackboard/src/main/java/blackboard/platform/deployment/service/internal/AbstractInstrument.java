package blackboard.platform.deployment.service.internal;

import blackboard.persist.Id;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.Response;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;

/**
 * Base of deployable instruments: instruments without child instruments, with nothing to do when
 * a deployment ends or is removed, and without alerts of their own.
 */
public abstract class AbstractInstrument implements DeployableInstrument
{
  /**
   * Both hooks ignore the deployment and the connection here. Instruments with data per deployment
   * override them.
   */
  public void handleDeploymentEnd( Deployment deployment, Connection c )
  {
    // nothing to do by default
  }

  public void handleDeploymentRemove( Deployment deployment, Connection c )
  {
    // nothing to do by default
  }

  /**
   * @return the instrument's name
   */
  public String getLinkLabel()
  {
    return getName();
  }

  /**
   * @return the alert shown in courses: the course announcement subject
   */
  public String getCourseAlert( Deployment deployment )
  {
    return getCourseAnnouncementSubject();
  }

  /**
   * The response is ignored by default, so every recipient sees the same alert.
   */
  public String getCourseAlert( Deployment deployment, Response userResponse )
  {
    return getCourseAlert( deployment );
  }

  /**
   * @return the alert shown on the user's own pages: the system announcement subject
   */
  public String getMyBlackboardAlert( Deployment deployment )
  {
    return getSystemAnnouncementSubject();
  }

  /**
   * The response is ignored by default, so every recipient sees the same alert.
   */
  public String getMyBlackboardAlert( Deployment deployment, Response userResponse )
  {
    return getMyBlackboardAlert( deployment );
  }

  /**
   * @return the instrument's name followed by the number of deployments being distributed
   */
  public String getReportDistributionAlert( Id contextId, List<Deployment> currentDeployments )
  {
    // currentDeployments must not be null. For example, an instrument named Survey with 3
    // deployments gives "Survey (3)".
    return getName() + " (" + currentDeployments.size() + ")";
  }

  public List<DeployableInstrument> getChildInstruments()
  {
    // The empty list is immutable, so callers must not add to it.
    return Collections.emptyList();
  }

  /**
   * @return the instrument type's key, which names the deployments navigation entry of the type
   */
  public String getDeploymentsNavigationHandle()
  {
    // getInstrumentType() must not be null.
    return getInstrumentType().getKey();
  }
}
