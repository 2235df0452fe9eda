/*
 * Static helpers that decide whether course navigation tools and content links are open to a user,
 * and that pick tree icons. Availability runs through isNavigationItemAvailableInCourse, which
 * checks user access, the course's own navigation item record and tool availability.
 * isAssociatedToolAvailable builds on it for content that links to a forum or a tool. Icon lookup
 * goes from a link to its tool or mapped application, then to the application's tree, large or
 * small icon, and ends in URL resolution.
 */
package blackboard.data.coursemap;

import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseToolUtil;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.CourseNavigationItem;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.navigation.CourseNavigationItemDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.user.impl.GuestUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.ImageUrlUtil;
import blackboard.util.StringUtil;
import blackboard.util.resolver.Resolver;

public class CourseNavigationUtil
{
  public static boolean isNavigationItemAvailableInCourse(NavigationItemControl nic, User user, Course course, CourseMembership membership, Boolean bypassguest, boolean considerVisible)
    throws PersistenceException
  {
    // A null bypassguest means guest status is computed with GuestUtil.isGuest; otherwise the
    // given value is used as is.
    return isNavigationItemAvailableInCourse(nic, user, course, membership, bypassguest == null ? GuestUtil.isGuest(user, membership) : bypassguest.booleanValue(), considerVisible);
  }

  public static boolean isNavigationItemAvailableInCourse(NavigationItemControl nic, User user, Course course, CourseMembership membership, boolean byPassGuestUsers)
    throws PersistenceException
  {
    return isNavigationItemAvailableInCourse(nic, user, course, membership, byPassGuestUsers, false);
  }

  public static boolean isNavigationItemAvailableInCourse(NavigationItemControl nic, User user, Course course, CourseMembership membership, boolean byPassGuestUsers, boolean considerVisibleFlag)
    throws PersistenceException
  {
    boolean result = true;

    // Unless guests are bypassed, the user must pass the control's own access check before
    // anything is loaded.
    if ((!(byPassGuestUsers)) && (!(nic.userHasAccess(user, course, membership)))) {
      result = false;
    }
    else {
      // The course must have a navigation item for the control's handle; without one the item is
      // unavailable.
      CourseNavigationItem cni = CourseNavigationItemDbLoader.Default_2.getInstance().loadByCourseIdAndInternalHandle(course.getId(), nic.getHandle()); if (cni == null)
        result = false;
      else {
        // Both checks run, and either can clear the result: the tool must be available to this
        // user (honouring considerVisibleFlag), and the course's item must be enabled.
        if (!(CourseToolUtil.isToolAvailableForCourseUser(nic.getNavigationItem().getApplication(), user, course, membership, considerVisibleFlag)))
          result = false;
        if (!(cni.getIsEnabled())) {
          result = false;
        }
      }
    }
    return result;
  }

  /**
   * True only when the application record loads and has a plug-in id set; a PersistenceException
   * is treated as no record and gives false.
   */
  public static boolean isNavigationItemFromPlugin(NavigationItem ni)
  {
    NavigationApplication na;
    try
    {
      na = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(ni.getApplication()); } catch (PersistenceException pe) {
      na = null;
    }
    if (na != null) {
      return na.getPlugInId().getIsSet();
    }
    return false;
  }

  public static String getTreeIconForNavigationItem(NavigationItemControl nic)
  {
    // The application's icon wins; the control's large icon is used only when the application
    // yields an empty value.
    String result = getTreeIconForApplication(nic.getNavigationItem().getApplication());
    if (StringUtil.isEmpty(result)) {
      String navIcon = nic.getLargeIcon();
      if (StringUtil.notEmpty(navIcon)) {
        result = navIcon;
      }
    }
    return result;
  }

  public static String getTreeIconForApplication(String application)
  {
    String result = null;

    // An empty application name returns null with no lookup; any failure while loading or
    // resolving is logged as a warning and also gives null.
    if (StringUtil.notEmpty(application)) {
      try {
        NavigationApplication app = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(application);
        result = getTreeIconForApplication(app); } catch (Exception e) {
        LogServiceFactory.getInstance().logWarning("Application does not exist: " + application, e);
      }
    }
    return result;
  }

  public static String getTreeIconForApplication(NavigationApplication application)
  {
    String result = null;
    if (StringUtil.notEmpty(application.getTreeIcon()))
      result = application.getTreeIcon();
    else if (StringUtil.notEmpty(application.getLargeIcon()))
      result = application.getLargeIcon();
    else if (StringUtil.notEmpty(application.getSmallIcon())) {
      result = application.getSmallIcon();
    }
    if ((StringUtil.notEmpty(result)) && (!(result.startsWith("/"))) && (!(result.startsWith("http://"))) && (!(result.startsWith("https://"))))
    {
      result = ImageUrlUtil.getTitlebarIcon(result);
    }
    else result = Resolver.getDefaultResolver().resolve(result);
    return result;
  }

  public static String getTreeIconForLink(Link link)
  {
    String result = null;
    try {
      Link.ReferredToType type = link.getReferredToType();

      String application = null;
      // Each link type below maps to a course navigation application whose icon is used; types not
      // listed leave application null, so the result stays null.
      if (type == Link.ReferredToType.BLOG_JOURNAL)
        application = CourseNavigationApplicationType.BLOGS.getApplicationString();
      else if (type == Link.ReferredToType.COLLAB_SESSION)
        application = CourseNavigationApplicationType.COLLAB.getApplicationString();
      else if (type == Link.ReferredToType.CONTENT)
        application = CourseNavigationApplicationType.CONTENT_AREA.getApplicationString();
      else if (type == Link.ReferredToType.FORUM)
        application = CourseNavigationApplicationType.DISCUSSION_BOARD.getApplicationString();
      else if (type == Link.ReferredToType.GROUP)
        application = CourseNavigationApplicationType.GROUPS.getApplicationString();
      else if (type == Link.ReferredToType.STAFF_INFO)
        application = CourseNavigationApplicationType.STAFF_INFO.getApplicationString();
      else if (type == Link.ReferredToType.TOOL)
      {
        // Tool links load the referred navigation item and use its icon directly, skipping the
        // application mapping.
        NavigationItem ni = NavigationItemDbLoader.Default.getInstance().loadById(link.getReferredToId()); 
        NavigationItemControl nic = NavigationItemControl.createInstance(ni);
        String navIcon = getTreeIconForNavigationItem(nic);
        if (StringUtil.notEmpty(navIcon))
        {
          result = navIcon;
        }
      }

      if ((StringUtil.isEmpty(result)) && (StringUtil.notEmpty(application)))
        result = getTreeIconForApplication(application);
    }
    catch (Exception e) {
      // A failure keeps whatever result was set so far, usually null, and the caller then falls
      // back to a default.
      LogServiceFactory.getInstance().logWarning("Problem getting icon for Link - using default", e);
    }
    return result;
  }

  public static boolean isAssociatedToolAvailable(Course course, User user, CourseMembership membership, Content contentItem, boolean isGuest, boolean isObserver) {
    // True when a guest views content that disallows guests, or an observer views content that
    // disallows observers.
    boolean notAvailForGuestOrObserver = ((isGuest) && (!(contentItem.getAllowGuests()))) || ((isObserver) && (!(contentItem.getAllowObservers())));

    // Non-link content is decided by the guest and observer flags alone.
    if (contentItem.getRenderType() != Content.RenderType.LINK)
      return (!(notAvailForGuestOrObserver));
    try
    {
      LinkDbLoader linkLoader = LinkDbLoader.Default.getInstance();
      Link link = linkLoader.loadByReferrerIdAndType(contentItem.getId(), Link.ReferrerType.CONTENT);
      Link.ReferredToType type = link.getReferredToType();

      NavigationItemControl nic = null;
      // Forum links are judged by the discussion board tool and tool links by the referred
      // navigation item. In both cases the content's guest and observer flags are not consulted,
      // and guest bypass is worked out from the membership.
      if (type == Link.ReferredToType.FORUM) {
        nic = NavigationItemControl.createInstance(CourseNavigationApplicationType.DISCUSSION_BOARD.getApplicationString());
        return isNavigationItemAvailableInCourse(nic, user, course, membership, null, false);
      }if (type == Link.ReferredToType.TOOL) {
        NavigationItem ni = NavigationItemDbLoader.Default.getInstance().loadById(link.getReferredToId()); 
        nic = NavigationItemControl.createInstance(ni);
        return isNavigationItemAvailableInCourse(nic, user, course, membership, null, false);
      }
    }
    catch (Exception e)
    {
      // Any failure while loading the link or its tool makes the content unavailable.
      LogServiceFactory.getInstance().logError("Error loading associated tool for content link.", e);
      return false;
    }

    // Links to anything other than a forum or a tool fall back to the guest and observer check.
    return (!(notAvailForGuestOrObserver));
  }

  public static boolean isAssociatedToolAvailable(Content contentItem)
  {
    // Reads course, membership and user from the current context; a user must be present, since
    // its system role is read.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    CourseMembership cm = ctx.getCourseMembership();
    Course course = ctx.getCourse();
    User user = ctx.getUser();

    User.SystemRole userSystemRole = user.getSystemRole();
    // The user counts as a guest if the system role is guest, if the course role is a guest role,
    // or if there is no membership and the user lacks the view-course-content entitlement.
    boolean isGuest = (userSystemRole == User.SystemRole.GUEST) || ((cm != null) && (RoleUtil.isGuestRole(cm.getRole()))) || ((null == cm) && (!(SecurityUtil.userHasEntitlement(CourseEntitlement.VIEW_COURSE_CONTENT.getEntitlementUid()))));

    // Observer status applies only to users with no course membership and the observer system
    // role.
    boolean isObserver = (cm == null) && (userSystemRole == User.SystemRole.OBSERVER);

    return isAssociatedToolAvailable(course, user, cm, contentItem, isGuest, isObserver);
  }
}
