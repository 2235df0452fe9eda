package blackboard.platform.gradebook2;

import blackboard.persist.Id;

/**
 * Limited information on an attempt: its id, the course user it belongs to and its status.
 */
public class AttemptInfo
{
  /**
   * All fields are final and set only by the constructor, none of them checked for null.
   */
  private final Id _attemptId;
  private final Id _courseUserId;
  private final AttemptStatus _status;

  public AttemptInfo( Id attemptId, Id courseUserId, AttemptStatus status )
  {
    _attemptId = attemptId;
    _courseUserId = courseUserId;
    _status = status;
  }

  public Id getAttemptId()
  {
    return _attemptId;
  }

  public Id getCourseUserId()
  {
    return _courseUserId;
  }

  public AttemptStatus getStatus()
  {
    return _status;
  }
}
