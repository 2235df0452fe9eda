package blackboard.servlet.tags.ajax.facade.nautilus;

import blackboard.data.course.Course;
import blackboard.data.course.CourseManager;
import blackboard.data.course.CourseManagerFactory;
import blackboard.ls.ews.EwsRuleDisplay;
import blackboard.ls.ews.service.EwsService;
import blackboard.ls.ews.service.EwsServiceFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.nautilus.internal.NautilusAction;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/*
 * This class provides support and help for getting the nautilus EWS display data. 
 */
public class NautilusEwsRuleDisplayHelper
{
    /**
     * Shared for the class lifetime; the manager is fetched once when the class loads.
     */
    private static final CourseManager COURSE_MANAGER = CourseManagerFactory.getInstance();
    
    /**
     * Only the course id is substituted; any further format arguments are ignored by
     * String.format.
     */
    private static final String EWS_TEMPLATE = "dashboard?course_id=%s";

    // external actions
    private static final NautilusAction VIEW_EWS_ACTION = new NautilusAction("VEWS", "action.viewEWS", NautilusAction.ActionKind.NAVIGATE);

    // update actions
    private static final NautilusAction REFRESH_EWS_ACTION = new NautilusAction("REWS", "action.refreshEWS", NautilusAction.ActionKind.UPDATE);

    /**
     * Only the navigate action is listed, so getActions never offers the refresh action even
     * though handleUpdateAction accepts it.
     */
    private static final List<NautilusAction> ACTIONS = new ArrayList<NautilusAction>();
    static 
    {
        ACTIONS.add(VIEW_EWS_ACTION);
    }
    
    /**
     * Gets the EWS data as a NautilusEwsRuleDisplayInfo.
     * 
     * @param courseId the course id, or an unset/null id to use all courses the user is entitled to
     * @return a NautilusEwsRuleDisplayInfo with the ews data, or null if there is none
     */
    public static NautilusEwsRuleDisplayInfo getNautilusEwsRuleInfo(Id courseId)
    {
        // Stays null unless at least one EWS rule is found, so callers must handle a null result.
        NautilusEwsRuleDisplayInfo info = null;
        List<EwsRuleDisplay> ewsItems = null;
        Context ctx = ContextManagerFactory.getInstance().getContext();
        Id userId = ctx.getUserId();
        Entitlement entitlement = new Entitlement("course.ews.VIEW");
        // Filled in by whichever branch runs; it later decides whether course names are sorted.
        Set<Id> courseIdsSet = new HashSet<Id>(); // this is the list of enrolled course ids
        
        // A single set id takes the one-course path; a null or unset id falls through to every
        // entitled course.
        if ((courseId != null) && courseId.getIsSet())
        {
            // When EWS is disabled for this user and course, ewsItems stays null and the result is
            // null.
            if (ewsNotificationActive(userId, courseId))
            {
                ewsItems = getNotificationRuleDisplayForEnrolledCourse(userId, courseId);
                courseIdsSet.add(courseId);
            }
        }
        else
        {
            // The entitlement is only used on this path; the single-course path checks its own
            // view entitlement.
            ewsItems = getNotificationRuleDisplayForEnrolledCourses(userId, entitlement, courseIdsSet);
        }
        
        // An empty list is treated the same as null, so no info object is built for zero rules.
        if (ewsItems != null && ewsItems.size() > 0)
        {
            info = getNautilusEwsRuleDisplayInfo(ewsItems, courseIdsSet);
        }
        
        return info;
    }
    
    /**
     * Reads and returns a Course via the courseId
     * this method will return null if the course cannot be found or if an exception is thrown. If an exception is thrown,
     * then an error gets logged.
     * 
     * @param courseId
     * @return
     */
    private static Course getCourse(Id courseId)
    {
        // Any failure to load is logged and turned into a null return.
        Course course = null;
        
        try
        {
            // Catches every Exception, not just persistence errors, so callers only ever see null
            // on failure.
            course = COURSE_MANAGER.getCourse(courseId);
        }
        catch (Exception e)
        {
            NautilusToolbox.logError("Error in loading course for course id: " + courseId +
                        " during data setup for EWS dislay, and exception message: " + e.getMessage(), e);
        }
        
        return course;
    }
    
    /*
     * Returns whether the EWS notification method is enabled for the given user in the given course
     * (or organization). False is returned if the course cannot be loaded.
     */
    private static boolean ewsNotificationActive(Id userId, Id courseId)
    {
        try
        {
            // Only PersistenceException is caught here; anything else, including a null course,
            // propagates to the caller.
            Course course = CourseManagerFactory.getInstance().getCourse(courseId);
            InternalNotificationStoreManager mgr = InternalNotificationStoreManagerFactory.getInstance();
            NotificationMethodSetting.NonEventMethodSetting ewsSetting = NotificationMethodSetting.NonEventMethodSetting.EWS;
            
            // Community courses are checked against the organization setting, all others against
            // the course setting.
            return mgr.isNotificationMethodEnabledForCourseUser(ewsSetting.getSourceType(), ewsSetting.getEventType(),
                    ((course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY) ? NotificationMethodSetting.ContextType.ORG : NotificationMethodSetting.ContextType.COURSE),
                    "DA", userId, courseId).enabled;
        }
        catch (PersistenceException e)
        {
            NautilusToolbox.logError("Error loading course to determine whether EWS is active for user", e);
            return false;
        }
    }
    
    /**
     * Returns the course name via the courseId
     * If the course cannot be found or there's an exception, an empty string is returned;
     */
    private static String getCourseName(Id courseId)
    {
        Course course = getCourse(courseId);
        if (course != null)
        {
            return course.getTitle();
        }
        
        // An empty title stands in for a course that could not be loaded, so the view still gets a
        // map entry.
        return "";
    }
    
    /*
     * Returns a list of the EWS data for a single course.
     * null is returned if there was an error, the user lacks the view entitlement or no data could be found.
     * 
     * @param userId the user id
     * @param courseId the course id
     * @return a list of EwsRuleDisplay items
     */
    private static List<EwsRuleDisplay> getNotificationRuleDisplayForEnrolledCourse(Id userId, Id courseId)
    {
        // Stays null when the user lacks the entitlement or the load fails.
        List<EwsRuleDisplay> ewsItemsList = null;
        
        try
        {
            // The service is fetched from the factory on each call rather than held.
            if (EwsServiceFactory.getEwsService().hasViewEntitlementForEwsNotification(userId, courseId))
            {
                ewsItemsList = EwsServiceFactory.getEwsService().loadRulesByCourseId(courseId, false);
            }
        }
        catch (Exception e)
        {
            NautilusToolbox.logError("Exception occurred while getting EWS rules for display in " +
                "NautilusEwsRuleDisplayHelper.getNotificationRuleDisplayForEnrolledCourse() for course id: " + courseId.toExternalString() +
                ", userId: " + userId.toExternalString() + ", exception: " + e.getMessage(), e);
        }
        
        return ewsItemsList;
    }
    
    /**
     * Returns a list of the EWS data for the given user and entitlement
     * A list is returned as an EwsRuleDisplay for each rule that the user has access to.
     * The passed in set of courseIds is updated with the course ids that were queried.
     * null is returned if there was an error or no data could be found.
     */
    private static List<EwsRuleDisplay> getNotificationRuleDisplayForEnrolledCourses(Id userId, 
                    Entitlement entitlement, Set<Id> courseIdsSet)
    {
        // Stays null on bad parameters, on error, or when the user has no entitled courses.
        List<EwsRuleDisplay> ewsItemsList = null;
        Set<Id> courseIds = null;
        
        if ((userId != null) && (entitlement != null))
        {
            try
            {
                courseIds = SecurityUtil.getCourseIdsWithEntitlement(userId, entitlement);
    
                // Skips the service call entirely when there are no entitled courses.
                if ((courseIds != null) && (courseIds.size() > 0))
                {
                    // Removal goes through the iterator, which assumes the set returned by
                    // SecurityUtil is modifiable.
                    Iterator<Id> iter = courseIds.iterator();
                  
                    // first strip out course ids where notification isn't active
                    while (iter.hasNext())
                    {
                        Id courseId = iter.next();
                        
                        // Each check loads the course, so this loop costs one course read per
                        // entitled course.
                        if (!ewsNotificationActive(userId, courseId))
                            iter.remove();
                    }
                    
                    // Called even if every course was stripped, with an empty set.
                    ewsItemsList = EwsServiceFactory.getEwsService().getNotificationRuleDisplayByCourseIds(courseIds, false);
                    // The caller's set only gains ids that passed the notification check; on an
                    // exception before this line it stays empty.
                    courseIdsSet.addAll(courseIds);
                }
            }
            catch (Exception e)
            {
                NautilusToolbox.logError("Exception occurred while getting EWS rules for display in " +
                    "NautilusEwsRuleDisplayHelper.getNotificationRuleDisplayForEnrolledCourse() for userId: " +
                    userId.toExternalString() + ", exception: " + e.getMessage(), e);
            }
        }
        else
        {
            NautilusToolbox.logError("Invalid parameters passed in to get EWS rules for display in " +
                    "NautilusEwsRuleDisplayHelper.getNotificationRuleDisplayForEnrolledCourses()", null);
        }
        
        return ewsItemsList;
    }
    
    /*
     * Gets and returns a NautilusEwsRuleDisplayInfo for the given List of EwsRuleDisplay items.
     * It holds the course ids, a map of course ids to course names, a map of course ids to the view items
     * and a map of rule ids to the view items.
     * 
     * When more than one course is involved, the courses are collected in course name order.
     */
    private static NautilusEwsRuleDisplayInfo getNautilusEwsRuleDisplayInfo(List<EwsRuleDisplay> ewsItems, Set<Id> inCourseIdsSet)
    {
        NautilusEwsRuleDisplayInfo info = null;
        
        if (ewsItems != null && ewsItems.size() > 0)
        {
            // Insertion order matters here, because the caller reads it as the display order of
            // courses.
            Set<Long> courseIdsSet = new LinkedHashSet<Long>();
            Map<Long, String> courseIdToCourseNameMap = new HashMap<Long, String>();
            Map<Long, List<NautilusEwsRuleDisplayItem>> courseIdToEwsDisplayMap = new HashMap<Long, List<NautilusEwsRuleDisplayItem>>();
            Map<String, NautilusEwsRuleDisplayItem> ewdIdToEwsDisplayMap = new HashMap<String, NautilusEwsRuleDisplayItem>();
            
            // bypass the sort course name to course map stuff if there is only one course id in the incoming course id set
            boolean sortCourseList = true;
            
            // Exactly one incoming course means no sorting; the name is read once up front.
            if ((inCourseIdsSet != null) && (inCourseIdsSet.size() == 1))
            {
                // add the course id to the course id set for EWS
                Id courseId = inCourseIdsSet.iterator().next();
                // Assumes the id is a PkId; any other Id type throws ClassCastException.
                long courseIdLong = ((PkId)courseId).getKey();
                
                courseIdsSet.add(courseIdLong);
                
                // add the course id mapped to the course name to the map
                courseIdToCourseNameMap.put(courseIdLong, getCourseName(courseId));
                
                sortCourseList = false;
            }
            
            // Stays null on the single-course path, so every later use is guarded by
            // sortCourseList.
            Map<String, List<Course>> sortCourseNameToCourseMap = null;
            
            if (sortCourseList)
                sortCourseNameToCourseMap = new TreeMap<String, List<Course>>(); // named map for sort of course names
            
            // iterate and process the EwsDisplayItems as view model type's (the NautilusEwsRuleDisplayItem's)
            for (EwsRuleDisplay ewdItem: ewsItems)
            {
                // Rules are grouped by the numeric key, not the Id object.
                long courseIdLong = ((PkId)ewdItem.getCourseId()).getKey();
                NautilusEwsRuleDisplayItem viewItem = new NautilusEwsRuleDisplayItem(ewdItem);

                // add into courseId to Nautilus EWS items map
                List<NautilusEwsRuleDisplayItem> viewItemList = courseIdToEwsDisplayMap.get(courseIdLong);
                
                if (viewItemList == null)
                {
                    viewItemList = new ArrayList<NautilusEwsRuleDisplayItem>();
                    courseIdToEwsDisplayMap.put(courseIdLong, viewItemList);
                }
                
                viewItemList.add(viewItem);
                
                // add into a map so that this can be looked up via id later
                ewdIdToEwsDisplayMap.put(viewItem.getRuleId(), viewItem);
                
                // add into the named map for sorting of course names if we have to sort
                if (sortCourseList)
                {
                    // add the course to the named map with the course name as the key for sorting
                    Course course  = getCourse(ewdItem.getCourseId());
                    
                    // A course that fails to load is left out of the sorted id set and name map,
                    // but its rules stay in the course-to-rules map.
                    if (course != null)
                    {
                        // A list per title keeps two courses with the same name from overwriting
                        // each other.
                        List<Course> coursesWithSameName = sortCourseNameToCourseMap.get(course.getTitle());
                        if (coursesWithSameName == null)
                        {
                            coursesWithSameName = new ArrayList<Course>();
                            sortCourseNameToCourseMap.put(course.getTitle(), coursesWithSameName);
                        }
                        
                        // The course is added once for every rule, so a course with three rules
                        // appears three times here; the set and map below absorb the repeats.
                        coursesWithSameName.add(course);
                    }
                }
            }
            
            // get the ordered list of courses by sorted course names and put the course ids and course names in the appropriate maps & lists
            if (sortCourseList && sortCourseNameToCourseMap.size() > 0)
            {
                // TreeMap values iterate in ascending title order, which is the course order shown
                // to the user.
                for (List<Course> courseList : sortCourseNameToCourseMap.values())
                {
                    for (Course course : courseList)
                    {
                        long courseIdLong = ((PkId)course.getId()).getKey();
                        
                        // add course id to the course id set for EWS
                        courseIdsSet.add(courseIdLong);
                        
                        // add the course id mapped to the course name to the map
                        courseIdToCourseNameMap.put(courseIdLong, course.getTitle());
                    }
                }
            }
            
            // Actions are built fresh for each info object, with their labels resolved at call
            // time.
            List<NautilusActionView> actions = getActions();
            
            info = new NautilusEwsRuleDisplayInfo(courseIdsSet, courseIdToCourseNameMap, courseIdToEwsDisplayMap,
                                                 ewdIdToEwsDisplayMap, actions);
        }
        
        return info;
    }
    
    /**
     * Handles an update action from the EWS controller.  If an invalid action was given or an error occurred then null is
     * returned.  Handles the refresh EWS rule action and if the rule cannot be found, then a
     * NautilusEwsRuleDisplayItem is returned with the ruleFound flag set to false.
     * 
     * @param ruleIdStr
     * @param action
     * @return
     */
    public static NautilusEwsRuleDisplayItem handleUpdateAction(Id courseId, String ruleIdStr, String action, String viewId)
    {
        NautilusEwsRuleDisplayItem updatedRuleDisplay = null;
        
        // Any action other than refresh returns null; a null action throws NullPointerException.
        if (action.equals(REFRESH_EWS_ACTION.getActionKey()))
        {
            try
            {
                EwsService ewsService = EwsServiceFactory.getEwsService();
            
                // The refresh must run before the reload so the returned item reflects the
                // refreshed counts.
                ewsService.refreshSingleRule(ruleIdStr);
            
                EwsRuleDisplay updatedRule = ewsService.getNotificationRuleDisplayByRuleId(ruleIdStr, true);
                
                // A rule missing after the refresh comes back as a view item flagged not found,
                // rather than as null.
                updatedRuleDisplay = convertToViewItem(updatedRule, courseId, ruleIdStr, viewId);
            }
            catch (Exception e)
            {
                // Failures are logged as warnings and the method returns null.
                String msg = "Error looking up EWS rule id: " + ruleIdStr + " for refreshing EWS Nautilus view";
                NautilusToolbox.logWarning(msg, e);
            }
        }
        
        return updatedRuleDisplay;
    }
    
    /**
     * Converts the passed in EwsRuleDisplay item to a NautilusEwsRuleDisplayItem.
     * 
     * @param updatedRule an EwsRuleDisplay item to convert
     * 
     * @return a NautilusEwsRuleDisplayItem.
     */
    public static NautilusEwsRuleDisplayItem convertToViewItem(EwsRuleDisplay updatedRule, Id courseId, String ruleIdStr, String viewId)
    {
        NautilusEwsRuleDisplayItem ruleDisplay = null;
        
        if (updatedRule != null)
        {
            ruleDisplay = new NautilusEwsRuleDisplayItem(updatedRule);  
        }
        else
        { // rule couldn't be found in the database anymore, so we have to create it with the rule id passed into this method
            // Needs a non-null PkId course id here, because no rule data is left to read it from.
            long courseIdLong = ((PkId)courseId).getKey();
            ruleDisplay = new NautilusEwsRuleDisplayItem(courseIdLong, ruleIdStr);
            // Name, title and refresh text stay null on this path; only the ids are set.
            ruleDisplay.setRuleFound(false);
        }
        
        // pass through the viewId to the view model
        ruleDisplay.setViewId(viewId);
        
        return ruleDisplay;
    }

    /**
     * Validates whether the provided action is a valid EWS action and will
     * return null if it is not.  If it is valid, it returns the valid full URL to
     * use for navigation from the EwsService.
     * 
     * @param courseId
     * @param ruleId
     * @param action
     */
    public static String handleNavigateAction(Id courseId, String ruleId, String action)
    {
        // Any other action returns null; courseId must be non-null here.
        if (action.equals(VIEW_EWS_ACTION.getActionKey()))
        {
           // ruleId is passed to format but the template uses only the course id, so the URL
           // carries no rule.
           return EwsServiceFactory.getEwsService().generateActionUrl(String.format(EWS_TEMPLATE, courseId.getExternalString(), ruleId));
        }
        
        return null;
    }
    
    /**
     * Gets the EWS actions that are available.
     */
    public static List<NautilusActionView> getActions()
    {
        List<NautilusActionView> actionViewList = new ArrayList<NautilusActionView>();
        for (NautilusAction action : ACTIONS)
        {
            // Labels come from the EWS bundle with no arguments.
            actionViewList.add(new NautilusActionView(action, EwsServiceFactory.getEwsService().generateBundleMessage(action.getActionNameKey(), new String[0])));
        }
        
        return actionViewList;
    }
}
