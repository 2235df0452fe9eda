package blackboard.servlet.util;

import blackboard.data.course.Course;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.navigation.NavigationItemSubgroup;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.servlet.data.ngui.ContextMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to provide the mashups available for textbox.
 */
public class TextboxMashupUtil
{
    /**
     * Return the list of textbox mashups available in the current context.  These
     * are mashups as per registered in the administrative console system
     * configuration as type VTBE mashup.
     * @return List<ContextMenuItem> or null if no mashups are available.
     */
    public static List<ContextMenuItem> getAvailableTextboxMashups() throws PersistenceException
    {
        // Course versus system type is decided once from the current context; every item must
        // match that single type to be listed.
        Context ctx = ContextManagerFactory.getInstance().getContext();
        List<ContextMenuItem> result = new ArrayList<ContextMenuItem>();
        NavigationItem.NavigationType navType = isInCourse(ctx) ? NavigationItem.NavigationType.COURSE :
            NavigationItem.NavigationType.SYSTEM;

        List<NavigationItem> navItems = NavigationItemDbLoader.Default.getInstance()
                .loadBySubgroup(NavigationItemSubgroup.VtbeMashup.getSubgroup());

        for (NavigationItem ni : navItems)
        {
            // Hidden items and items of the other navigation type are skipped before any control
            // is built for them.
            if (ni.getIsVisible() && ni.getNavigationType() == navType)
            {
                NavigationItemControl nic = NavigationItemControl.createInstance(ni);

                // Both the availability and the current user's access must hold; either failing
                // drops the item silently.
                if (nic.isAvailable() && nic.userHasAccess())
                {
                    ContextMenuItem menuItem = new ContextMenuItem();
                    menuItem.setId(ni.getInternalHandle());
                    menuItem.setTitle(nic.getLabel());
                    menuItem.setToolTip(nic.getDescription());
                    menuItem.setUrl(nic.getUrl());
                    result.add(menuItem);
                }
            }
        }

        // Callers get null, never an empty list, when nothing passes the filters, so they must
        // null-check before iterating.
        return result.isEmpty() ? null : result;
    }

    private static boolean isInCourse(Context ctx)
    {
        // A valid course id alone is not enough: a course whose service level is SYSTEM counts as
        // system context, not course context.
        return Id.isValid(ctx.getCourseId()) && ctx.getCourse().getServiceLevelType() != Course.ServiceLevel.SYSTEM;
    }
}
