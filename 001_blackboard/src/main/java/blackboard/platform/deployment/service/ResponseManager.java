package blackboard.platform.deployment.service;

import blackboard.persist.Id;
import blackboard.platform.deployment.Response;

import java.util.List;

/**
 * Gives access to the responses of the deployments of one instrument type.
 */
public interface ResponseManager
{
  /**
   * @return the instrument type whose responses this manager serves
   */
  String getInstrumentType();

  /**
   * Loads the responses of a deployment; each criterion left null is not applied.
   */
  List<Response> getResponses( Id deploymentId, Id userId, Id courseId, Response.Status status );
}
