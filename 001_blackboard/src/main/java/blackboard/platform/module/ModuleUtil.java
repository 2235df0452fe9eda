package blackboard.platform.module;

import blackboard.data.course.Course;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.context.Context;
import blackboard.portal.servlet.CMSCourseUtil;

import javax.servlet.http.HttpServletRequest;

public class ModuleUtil {

    /**
     * Checks to see if the user currently has more enrollments than
     * can be shown on the current page.
     * @param userId
     * @throws PersistenceException
     */
    public static boolean userHasTooManyEnrollments(Id userId, Course.ServiceLevel serviceLevel) throws PersistenceException
    {
        // Comparison is strictly greater than, so exactly the maximum count, such as 100 of 100,
        // is not too many.
        int nCourses = CMSCourseUtil.getCourseOrgCount(userId, serviceLevel);  
        int maxDisplay = getMaxNumberOfEnrollmentsToDisplay();
        return (nCourses > maxDisplay);
    }

    /**
     * @return the maximum number of enrollments to display, from the system registry
     */
    public static int getMaxNumberOfEnrollmentsToDisplay()
    {
        // Defaults to 100 when the registry entry is absent; a non-numeric entry throws
        // NumberFormatException.
        return Integer.parseInt(SystemRegistryUtil.getString("portal_max_course_enrollments_to_display", "100"));
    }

    /**
     * @return the maximum number of notifications to display, from the system registry
     */
    public static int getMaxNumberOfNotificationsToDisplay()
    {
        // Defaults to 500 when the registry entry is absent; a non-numeric entry throws
        // NumberFormatException.
        return Integer.parseInt(SystemRegistryUtil.getString("portal_max_notifications_to_display", "500"));
    }

    /**
     * Returns URL for course catalog
     * @return url
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public static String getCourseCatalogUrl()
       throws KeyNotFoundException, PersistenceException  {
        // A missing navigation item with this handle surfaces as KeyNotFoundException instead of a
        // null URL.
        NavigationItemDbLoader navItemLoader = NavigationItemDbLoader.Default.getInstance();
        NavigationItem navItem = navItemLoader.loadByInternalHandle("classic_course_catalog");
        return navItem.getHref();
    }
    
    /**
     * Returns URL for my course catalog
     * @return url
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public static String getMyCoursesCatalogUrl()
       throws KeyNotFoundException, PersistenceException  {
        NavigationItemDbLoader navItemLoader = NavigationItemDbLoader.Default.getInstance();
        NavigationItem navItem = navItemLoader.loadByInternalHandle("my_course_catalog");
        return navItem.getHref();
    }
    
    /**
     * Returns URL for org catalog
     * @return url
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public static String getOrgCatalogUrl()
       throws KeyNotFoundException, PersistenceException  {
        NavigationItemDbLoader navItemLoader = NavigationItemDbLoader.Default.getInstance();
        NavigationItem navItem = navItemLoader.loadByInternalHandle("classic_club_catalog");
        return navItem.getHref();
    }

    /**
     * Returns URL for my org catalog
     * @return url
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public static String getMyOrgsCatalogUrl()
       throws KeyNotFoundException, PersistenceException  {
        NavigationItemDbLoader navItemLoader = NavigationItemDbLoader.Default.getInstance();
        NavigationItem navItem = navItemLoader.loadByInternalHandle("my_club_catalog");
        return navItem.getHref();
    }

    /**
     * Sets request attributes telling whether the user has more enrollments
     * than can be displayed; course and group contexts are never over-enrolled.
     * @param request
     * @param context
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
     public static void checkForOverEnrollment( HttpServletRequest request,
                                                Context context )
        throws KeyNotFoundException, PersistenceException
    {
        // The result is cached per user in the request so later calls in the same request skip the
        // count query.
        String key = "overEnroll__" + context.getUserId().getExternalString();
        Boolean flag = (Boolean)request.getAttribute( key );
        if( flag == null )
        {
            // Course and group contexts report false without caching, so they recompute each call.
            if (context.hasCourseContext() || context.hasGroupContext())
            {   // Special log in context.
                flag = new Boolean( false );
            }
            else
            {   // Normal log in
                flag = new Boolean( ModuleUtil.userHasTooManyEnrollments(context.getUserId(), Course.ServiceLevel.FULL) );
                request.setAttribute(key, flag);
            }
        }

        // The flag is written on every call, cached or not, so each caller sees the attributes
        // set.
        request.setAttribute("overEnrolled", flag.booleanValue());
        if (flag.booleanValue())
        {
            // Limit and catalog link are added only when over-enrolled, for the page to explain
            // the cut-off.
            request.setAttribute("maxCourses",getMaxNumberOfEnrollmentsToDisplay());
            request.setAttribute("catalogUrl", getMyCoursesCatalogUrl());
        }
    }
}
