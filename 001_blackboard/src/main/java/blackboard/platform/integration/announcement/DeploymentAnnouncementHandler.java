package blackboard.platform.integration.announcement;

import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.platform.deployment.Deployment;

import java.sql.Connection;

/**
 * Creates the announcements of deployments in courses.
 */
public class DeploymentAnnouncementHandler
{
  /**
   * Stores the announcement built for the deployment in the course.
   */
  public void createCourseAnnouncement( Course course, Announcement announcement, Deployment.DeploymentMethod method,
                                        Deployment deployment, Connection con )
    throws PersistenceException, ValidationException
  {
    // The announcement is written through the caller's connection, so it commits or rolls back
    // with the caller's other work on that connection. It is stored exactly as the caller built
    // it.
    AnnouncementDbPersister.Default.getInstance().persistSimple( announcement, con );
  }
}
