package blackboard.platform.deployment.service;

import blackboard.persist.Id;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.Response;

/**
 * Builds the urls that deployment messages point their recipients to.
 */
public interface DeploymentUrlManager
{
  /**
   * @return the url given in the e-mail sent to the recipient of the response
   */
  String getEmailUrl( Deployment deployment, Response response );

  /**
   * @return the url given in the system announcement of the deployment
   */
  String getSystemAnnouncementUrl( Deployment deployment );

  /**
   * @param absolute true for a full url, false for one relative to the server
   * @return the url given in the announcement of the deployment in the course
   */
  String getCourseAnnouncementUrl( Deployment deployment, Id courseId, boolean absolute );
}
