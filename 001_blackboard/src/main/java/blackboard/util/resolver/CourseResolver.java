/*
 * Resolves "course" and "membership" placeholders to strings: ids, titles, service-level labels,
 * the course web root and the member's role. Name-related methods go through setCourseForName. It
 * picks, once per resolver, either the membership's child course or the given course. Any
 * exception during resolution is rethrown wrapped in NestedRuntimeException, and a null course
 * gives null for every method.
 */
package blackboard.util.resolver;

import blackboard.base.NestedRuntimeException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

public class CourseResolver implements ResolverComponent
{
  private Course _course = null;
  /**
   * Course whose id and title are shown. setCourseForName fills it on first use and it is then
   * reused for the life of this resolver.
   */
  private Course _courseForName = null;
  private CourseMembership _courseMembership = null;

  public CourseResolver(Course course)
  {
    _course = course;
  }

  public CourseResolver(Course course, CourseMembership courseMembership)
  {
    _course = course;
    _courseMembership = courseMembership;
  }

  public String[] getKeys()
  {
    return new String[]{"course", "membership"};
  }

  /**
   * Chooses _courseForName once. For example, a member whose role should see the actual enrolled
   * course name, and who has a valid child course id, gets that child course. A load failure is
   * logged and falls through to _course, as does having no membership.
   */
  private void setCourseForName() {
    if (_courseForName == null) {
      if (_courseMembership != null) {
        if (RoleUtil.shouldSeeActualEnrolledCourseName(_courseMembership.getRole())) {
          Id childId = _courseMembership.getChildCourseId();
          
          if (Id.isValid(childId)) {
            try {
              _courseForName = CourseDbLoader.Default.getInstance().loadById(childId);
              // Returning here skips the fallback below, so the loaded child course is kept.
              return;
            }
            catch (KeyNotFoundException ex) {
              LogServiceFactory.getInstance().logError("Failed to load course id " + childId.toExternalString(), ex);
            }
            catch (PersistenceException ex) {
              LogServiceFactory.getInstance().logError("Failed to load course id " + childId.toExternalString(), ex);
            }
          }
        }   
      }
      
      //Fallback to default
      _courseForName = _course;
    }
  }
  
  public String resolve(String method, String[] attributes)
  {
    String returnValue = null;

    if (_course != null)
    {
      try
      {
        BundleManager bundleMgr = BundleManagerFactory.getInstance();
        // The bundle is fetched on every call, though only the two label methods read it.
        BbResourceBundle bundle = bundleMgr.getBundle("common");

        // Method names match ignoring case, and an unknown method leaves returnValue null. A null
        // method throws here and is wrapped below.
        if (method.equalsIgnoreCase("pk_string"))
        {
          // pk_string uses the given course's own id, not the course chosen for names; batch_uid
          // and url do the same.
          returnValue = _course.getId().toExternalString();
        }
        else if(method.equalsIgnoreCase("course_id") || method.equalsIgnoreCase("id"))
        {
          setCourseForName();
          
          returnValue = _courseForName.getCourseId();
        }
        else if(method.equalsIgnoreCase("batch_uid"))
        {
          returnValue = _course.getBatchUid();
        }
        else if(method.equalsIgnoreCase("crumb_id"))
        {
          setCourseForName();
          String title = _courseForName.getTitle();
          if(StringUtil.notEmpty(title))
          {
            // For example, title "Biology" and course id "BIO101" give "Biology (BIO101)". An
            // empty title gives just the id.
            returnValue = title + " (" + _courseForName.getCourseId() + ")" ;
          }
          else
          {
            returnValue = _courseForName.getCourseId();
          }
        }
        else if(method.equalsIgnoreCase("service_level_label"))
        {
          // Community-level courses get the organization label. Any other service level, including
          // null, gets the course label.
          if (_course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY)
          {
            returnValue = bundle.getString("common.service_level_label.organization");
          }
          else
          {
            returnValue = bundle.getString("common.service_level_label.course");
          }
        }
        else if(method.equalsIgnoreCase("service_level_label_lc"))
        {
          if (_course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY)
          {
            returnValue = bundle.getString("common.service_level_label_lc.organization");
          }
          else
          {
            returnValue = bundle.getString("common.service_level_label_lc.course");
          }
        }
        else if(method.equalsIgnoreCase("course_name"))
        {
          setCourseForName();
          
          returnValue = _courseForName.getTitle();
        }
        else if(method.equalsIgnoreCase("url"))
        {
          // The cast expects the manager for Course.DATA_TYPE to be a CourseFileManager. Otherwise
          // a ClassCastException is thrown and wrapped below.
          CourseFileManager cMgr = (CourseFileManager)FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
          returnValue = cMgr.getWebRootDirectory(_course);
        }
        else if(method.equalsIgnoreCase("role"))
        {
          // role needs a membership. Without one, or with a null role, the result stays null.
          if(_courseMembership != null)
          {
            CourseMembership.Role r = _courseMembership.getRole();
            if (r != null)
            {
              returnValue = r.getIdentifier();
            }
          }
        }
      }
      catch (Exception e)
      {
        // Checked persistence and lookup failures surface unchecked, so callers need no throws
        // clause.
        throw new NestedRuntimeException(e);
      }
    }
    
    return returnValue;
  }
}
