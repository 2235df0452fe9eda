package blackboard.platform.deployment;

import blackboard.persist.Id;

/**
 * The response of one recipient to a deployment.
 */
public interface Response
{
  /**
   * Where a response stands.
   */
  public static enum Status
  {
    /** Not started. */
    NotStarted,
    /** Started but not submitted. */
    InProgress,
    /** Submitted. */
    Received
  }

  /**
   * Each submission has its own id; repeated submissions of one recipient share getBaseId.
   */
  Id getId();

  /**
   * @return the id of the first response of the recipient, which repeated submissions share
   */
  Id getBaseId();

  Id getDeploymentId();

  /**
   * @return the course the recipient was reached through, null when not through a course
   */
  Id getCourseId();

  String getEmailAddress();

  String getPersonName();

  /**
   * @return the title of what the response is about (e.g. the course or the user it concerns)
   */
  String getOwnerTitle();

  /**
   * Only Received means submitted; InProgress means started but not submitted.
   */
  Status getStatus();
}
