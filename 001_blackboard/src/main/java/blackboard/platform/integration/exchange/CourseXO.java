/*
 * Adapts a platform Course to the integration exchange interface and derives launch and display
 * values from it. For a course linked to an external LMS integration that has not been converted,
 * the institution name and tab come from that integration. Otherwise the local institution name
 * and the built-in courses or community tab are used. The tab group id for the built-in tabs is
 * looked up in ContextCachingLoader and saved back there, keyed by tab handle.
 */
package blackboard.platform.integration.exchange;

import blackboard.data.course.Course;
import blackboard.data.navigation.Tab;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.integration.CourseLmsIntegration;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.launch.InternalLaunchHelper;
import blackboard.platform.integration.service.CourseIntegrationManagerFactory;
import blackboard.platform.integration.service.LmsIntegrationManager;
import blackboard.platform.integration.service.LmsIntegrationManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.navigation.tab.TabManager;
import blackboard.platform.navigation.tab.TabManagerFactory;
import blackboard.util.ContextCachingLoader;
import blackboard.util.GeneralUtil;

/**
 * Encapsulates all of the information required to describe a course to Integrations
 * services
 *
 */
public class CourseXO implements ExchangeObject
{
  /**
   * the course
   */
  private Course _course = null;


  /**
   * Constructor
   * @param course
   */
  public CourseXO(Course course)
  {
    // Not checked for null; getId and both lookup methods call into it.
    _course = course;
  }

    /** 
     * @see blackboard.platform.integration.exchange.ExchangeObject#getId()
     */
    public Id getId()
    {
      return _course.getId();
    }


  /** 
   * @see blackboard.platform.integration.exchange.ExchangeObject#getLaunchUrl()
   */
  public  String getLaunchUrl() throws IntegrationException
  {
    // Passes this object to the launch helper, which builds the URL from it.
    return InternalLaunchHelper.getInstance().getUrl(this);
  }

  public String getInstitutionName()
  {
    CourseLmsIntegration cLmsInt = CourseIntegrationManagerFactory.getInstance()
        .getCourseIntegration(_course.getId());
    // An unconverted integrated course shows the short name of its LMS integration.
    if (null != cLmsInt && !cLmsInt.isConverted())
    {
      LmsIntegrationManager lmsIntegrationManager =
          LmsIntegrationManagerFactory.getInstance();
      return lmsIntegrationManager.getIntegrationById(cLmsInt.getLmsIntegrationId()).getShortName();
    }
    return GeneralUtil.getLocalInstitutionName();
  }

  public String getTabTabGroupStr()
  {
    try
    {
      LmsIntegrationManager mgr = LmsIntegrationManagerFactory.getInstance();
      TabManager tabMgr = TabManagerFactory.getInstance();
      Id tabId = null;
      String coursesHandle = null;

      CourseLmsIntegration cLmsInt = CourseIntegrationManagerFactory.getInstance()
          .getCourseIntegration(_course.getId());
      // Integrated courses take the tab configured on their LMS integration and skip both the
      // stored-id lookup and the save.
      if (cLmsInt != null && !cLmsInt.isConverted())
      {
        LmsIntegration lmsInt = mgr.getIntegrationById(cLmsInt.getLmsIntegrationId());
        tabId = lmsInt.getTabId();
      }
      else
      {
        // Example: a course with service level COMMUNITY resolves to the community tab handle, and
        // any other level resolves to the courses handle.
        if (_course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY)
        {
          coursesHandle = Tab.TabType.community.getHandle();
        }
        else
        {
          coursesHandle = Tab.TabType.courses.getHandle();
        }
        String tabTabGrpStr = ContextCachingLoader.getTabTabGroupId(coursesHandle);
        // A stored id for this handle is returned without loading the tab.
        if (tabTabGrpStr != null)
          return tabTabGrpStr;

        tabId = tabMgr.loadByNavigationItem(coursesHandle).getId();
      }
      String tabTabGrpStr = tabMgr.getTabTabGroupIdStr(null, tabId);

      // Only the built-in tab path sets coursesHandle, so only its result is saved for reuse.
      if (coursesHandle != null)
      {
        ContextCachingLoader.saveTabTabGroupId(coursesHandle, tabTabGrpStr);
      }
      return tabTabGrpStr;
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Unexpected exception", e);
      // Persistence failures are logged and answered with "0" instead of propagating.
      return "0";
    }
  }
  
 }
