package blackboard.platform.deployment.service.internal;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.announcement.service.AnnouncementManagerExFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.Response;
import blackboard.platform.deployment.service.DeploymentUrlManager;
import blackboard.platform.deployment.service.DeploymentUrlManagerFactory;
import blackboard.platform.deployment.service.ResponseManagerFactory;
import blackboard.platform.deployment.util.MessageDisplayUtil;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.announcement.DeploymentAnnouncementHandler;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Utility class for deployment announcements. 
 */
public class DeploymentAnnouncementUtil
{
  /**
   * <p>Deploys the passed in deployment to a system announcement and/or
   *    course announcements.</p>
   * 
   * <p>The creator of the announcement is the current context user; if there is none,
   *    the user with user name "administrator" is used.
   *    The deployment start date is the restriction start date of the announcement.</p>
   *    
   * @param deployment
   * @param courses
   * @param con
   */
  public static void deployToAnnouncements(Deployment deployment, List<Course> courses, Connection con)
    throws IntegrationException
  {
    //the deployment errors object collects the course/org names
    //that received an announcement successfully.
    DeploymentReport errors = deployment.getErrors();
    
    // The system announcement goes out before any course announcements; either flag may be set
    // alone or both together.
    if (deployment.getIsSystemAnnouncement()) {
      //create a system wide announcement
      createSystemAnnouncement(deployment, con);
    }
    
    // Course announcements run only when the flag is set; a null course list is ignored further
    // down.
    if (deployment.getIsCourseAnnouncement())
      createCourseAnnouncements(deployment, courses, con, errors);
  }
  
  /**
   * Loads the single course row whose service level is SYSTEM and attaches the system announcement
   * to it. Any failure is logged and swallowed, so course announcements still run.
   */
  private static void createSystemAnnouncement(Deployment deployment, Connection con)
  {
    try {
      String fields[] = {"id", "ServiceLevelType"};
      // Only the id and service level columns are mapped, so the loaded Course carries no other
      // fields.
      SimpleSelectQuery query = new SimpleSelectQuery(
          new FilteredDbObjectMap(CourseDbMap.MAP, fields));
      query.addWhere("ServiceLevelType", Course.ServiceLevel.SYSTEM);
      query.run(con);
      Course crs = (Course)query.getResult();
      deployAnnouncement(Deployment.DeploymentMethod.SystemAnnouncement, deployment, crs, con);
    }
    catch (Exception e) {
      //Should not throw an exception
      //make sure the deployment is not affected even if this unexpected exception occurs
      LogServiceFactory.getInstance().logError("Unexpected exception", e);
    }
  }

  /**
   * Posts one announcement per distinct course and records each course title that succeeded. A
   * failure on one course is logged and the loop moves on to the next.
   */
  private static void createCourseAnnouncements(Deployment deployment, List<Course> courses,
      Connection con, DeploymentReport errors)
  {
    //guard against null courses
    if (null == courses) 
      return;
        
    //remove duplicate courses
    TreeSet<Course> courseSet = new TreeSet<Course>(new CourseComparator());
        
    //add courses to the TreeSet
    courseSet.addAll(courses);

    Iterator<Course> iter = courseSet.iterator();
    while (iter.hasNext()) {
      try {
        Course course = iter.next();
        deployAnnouncement(Deployment.DeploymentMethod.CourseAnnouncement,
            deployment, course, con);
        errors.getSuccessfulCourseOrgNames().add(course.getTitle());
      }
      catch (Exception e) {
        //Should not throw an exception
        //make sure the deployment is not affected even if this unexpected exception occurs
        LogServiceFactory.getInstance().logError("Unexpected exception", e);
      }
    }
  }

  /**
   * Builds one announcement for either the system course or a regular course and hands it to the
   * integration handler. The method decides the type, permanence, body template, subject, link
   * text and URL.
   */
  private static void deployAnnouncement(Deployment.DeploymentMethod method,
      Deployment deployment, Course course, Connection con)
    throws PersistenceException, ValidationException
  {
    BbResourceBundle b = BundleManagerFactory.getInstance().getBundle("clp_instrument_core");
    String url = null;
    
    Announcement announcement = new Announcement();
    DeploymentAnnouncementHandler annHandler = new DeploymentAnnouncementHandler();
    FormattedText ann = null;
    String announcementSubject = null;
    String instrumentLink = null;
    // This bundle title is a default only; both branches below overwrite it with the resolved
    // subject.
    String title = b.getString("deployment.announce.title");
    
    DeploymentUrlManager depUrlMgr = DeploymentUrlManagerFactory.getInstance();
		
    //settings for system announcement and course announcement.
    if(method == Deployment.DeploymentMethod.SystemAnnouncement) {
      url = depUrlMgr.getSystemAnnouncementUrl(deployment);
      announcement.setType(Announcement.Type.SYSTEM);
      announcement.setIsPermanent(deployment.getIsPermanentSystemAnnouncement());
      ann = deployment.getSystemAnnouncement();
      
      //settings for additional data to support deployment announcement.
      announcementSubject = deployment.getSystemAnnouncementSubject();
      instrumentLink = deployment.getSystemAnnInstLinkMessage();
    }
		else {
      // The course URL is built per course id, so each course announcement links to its own
      // course.
      url = depUrlMgr.getCourseAnnouncementUrl(deployment, course.getId(), true);
      announcement.setType(Announcement.Type.COURSE);
      announcement.setIsPermanent(deployment.getIsPermanentCourseAnnouncement());
      ann = deployment.getCourseAnnouncement();
      
      //settings for additional data to support deployment announcement.
      announcementSubject = deployment.getCourseAnnouncementSubject();
      instrumentLink = deployment.getCourseAnnInstLinkMessage();
		}
    
    //Settings to support deployment announcement. 
    //get the responses for the deployment.
    List<Response> res = ResponseManagerFactory.getInstance("Caliper")
    .getResponses(deployment.getId(), null, course.getId(), null);
   
    //ann holds the display message which span multiple lines.
    if (res.size() > 0) {
      //only the first response is used for substitution
      ann = MessageDisplayUtil.displayMessage(ann, instrumentLink, url, deployment, res.get(0));
      title = MessageDisplayUtil.displayTitle(announcementSubject, deployment, res.get(0));
    }
    else {
      // With no response the placeholders are resolved without response data.
      ann = MessageDisplayUtil.displayMessage(ann, instrumentLink, url, deployment, null);
      title = MessageDisplayUtil.displayTitle(announcementSubject, deployment, null);
    }
		
  	announcement.setTitle(title);
  	announcement.setCourseId(course.getId());
    announcement.setBody(ann);
    // The announcement is restricted to start at the deployment start date.
    announcement.setRestrictionStartDate(deployment.getStartDate());
    announcement.setCreatorUserId(getDeployerId());
    // The position is the next order number within this course, so the new announcement sorts
    // after the existing ones.
    announcement.setPosition(AnnouncementManagerExFactory.getInstance().getNextOrderNum(course.getId()));
    
    annHandler.createCourseAnnouncement(course, announcement, method, deployment, con);
		
	}

	/**
	 * util method to get the deployer (announcement creator).
	 * 
	 * @return UserId the deployer of the announcement.
	 * @throws PersistenceException 
	 */
	private static Id getDeployerId() throws PersistenceException
	{
		// A context user id that is null or UNSET counts as having no user, and the code falls
		// back to the "administrator" account.
		Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
	  if(null != userId && Id.UNSET_ID != userId){
	  	return userId;
	  } else {
	  	UserDbLoader ldr = UserDbLoader.Default.getInstance();
	  	User admin = ldr.loadByUserName("administrator");
	  	if (admin != null) {
	  	  // If no "administrator" account exists, null is returned and the announcement gets no
	  	  // creator id.
	  	  return admin.getId();
	    }
	    else
	      return null;
	  }
		
	}
  
  /**
   * util class for comparison of courses.
   *
   */
  private static class CourseComparator implements Comparator<Course>, Serializable
  {
    private static final long serialVersionUID=-583549882624839203L;

    public int compare(Course o1, Course o2)
    {
      // Ordering by id alone gives the duplicate removal used in createCourseAnnouncements; a null
      // id would fail here.
      return o1.getId().compareTo(o2.getId());
    }
  }
}
