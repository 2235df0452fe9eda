/*
 * Links a deployment to an announcement id, with an optional external announcement id string and a
 * course id. The course id starts as Id.UNSET_ID rather than null, so a contact of the class that
 * never sets it reads back the unset marker, and callers must test for that value instead of null.
 */
package blackboard.platform.deployment;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.Identifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class DeploymentAnnouncement extends AbstractIdentifiable implements Identifiable
{
  public static final DataType DATA_TYPE = new DataType(Deployment.class);

  private Id _deploymentId;
  private Id _announcementId;
  private Id _courseId = Id.UNSET_ID;
  private String _extAnnouncementId;

  public Id getAnnouncementId()
  {
    return _announcementId;
  }

  public void setAnnouncementId(Id announcementId)
  {
    this._announcementId = announcementId;
  }

  public String getExtAnnouncementId()
  {
    return _extAnnouncementId;
  }

  public void setExtAnnouncementId(String extAnnouncementId)
  {
    this._extAnnouncementId = extAnnouncementId;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    this._courseId = courseId;
  }

  public Id getDeploymentId()
  {
    return _deploymentId;
  }

  public void setDeploymentId(Id deploymentId)
  {
    this._deploymentId = deploymentId;
  }
}
