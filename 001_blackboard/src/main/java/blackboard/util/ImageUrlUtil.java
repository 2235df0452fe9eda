package blackboard.util;

import blackboard.data.course.Course;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.resolver.Resolver;

/**
 * Building reliable, dynamic image URLs
 *
 */
public class ImageUrlUtil
{
  private static final String DEFAULT_TITLEBAR = "blackboard_on.gif";
  private static final String ICON_SET_STUB    = "/images/ci/sets/set";

  /** Relative location of generic NavigationItem icons */
  public static final String  ICON_STUB        = "/images/ci/icons/";

  /**
   * Return the generic icon URL
   *
   * @param iconName
   * @return the relative path of the icon
   */
  public static String getRelativeIconPath(String iconName)
  {
    return ICON_STUB + iconName;
  }

  /**
   * Obtain the directory path for images.
   *
   * @return Example: /images/ci/sets/set01/
   */
  public static String getIconSetStub(Course.ServiceLevel serviceLevelType)
  {
    // Icon set "01" gives "/images/ci/sets/set01/".
    return ICON_SET_STUB + getIconSet(serviceLevelType) + "/";
  }

  /**
   * Determines the largest image to use in the titlebar, checking the following order:
   *
   * <pre>
   *   1. Item
   *   2. Application
   * </pre>
   *
   * Relative icon names are placed in the icon set of the service level type.
   *
   * @param ni
   *          NavigationItem currently in use
   * @param na
   *          NavigationApplication for the NI, may be null.
   * @param serviceLevelType
   *          Course.ServiceLevel for the default set of icons.
   * @return The fully qualified path of the icon to use.
   */
  public static String getTitlebarIcon(NavigationItem ni, NavigationApplication na, Course.ServiceLevel serviceLevelType)
  {
    String icon = "";

    // ni must not be null. The application's large icon is used only when the item has no source.
    icon = ni.getSrc();

    if (StringUtil.isEmpty(icon) && na != null)
    {
      icon = na.getLargeIcon();
    }

    // Bare names are placed in the service level's icon set. Rooted paths, http(s) URLs and empty
    // values go to the resolver instead.
    if (StringUtil.notEmpty(icon) && (!icon.startsWith("/") && !icon.startsWith("http://") && !icon.startsWith("https://")))
    {
      icon = getIconSetStub(serviceLevelType) + icon;
    }
    else
    {
      icon = Resolver.getDefaultResolver().resolve(icon);
    }

    return icon;
  }

  /**
   * Any level other than FULL or COMMUNITY, including SYSTEM and null, reads the "S_" key.
   */
  public static String getIconSet(Course.ServiceLevel serviceLevelType)
  {
    String regKey = "S_icon_themes";
    if (serviceLevelType == Course.ServiceLevel.FULL)
    {
      regKey = "F_icon_themes";
    }
    else if (serviceLevelType == Course.ServiceLevel.COMMUNITY)
    {
      regKey = "C_icon_themes";
    }

    String strIconSet = SystemRegistryUtil.getString(regKey, "01");

    // A single character is zero-padded, so "3" becomes "03". Longer values and the empty string
    // are returned unchanged.
    if (strIconSet.length() == 1)
    {
      strIconSet = "0" + strIconSet;
    }

    return strIconSet;
  }

  /**
   * Get the path to the Title bar given the title bar icon and service level
   *
   * @param iconName
   * @param serviceLevel
   * @return the FQ path to the title bar.
   */
  public static String getTitlebarIcon(String iconName, Course.ServiceLevel serviceLevel)
  {
    if (StringUtil.isEmpty(iconName))
    {
      iconName = DEFAULT_TITLEBAR;
    }

    return getIconSetStub(serviceLevel) + iconName;
  }

  /**
   * Get the titlebar icon given the name, using the service level of the current course if any
   *
   * @param iconName
   * @return the FQ path to the title bar icon.
   */
  public static String getTitlebarIcon(String iconName)
  {
    Course.ServiceLevel sl = Course.ServiceLevel.SYSTEM;
    // Any failure while reading the context is swallowed, leaving the SYSTEM icon set in use.
    try
    {
     Context ctx = ContextManagerFactory.getInstance().getContext();
     if (null != ctx)
     {
       Course c = ctx.getCourse();
       if (null != c)
       {
         sl = c.getServiceLevelType();
       }
     }
    } 
    catch (Exception e)
    {
    }
    return ImageUrlUtil.getTitlebarIcon(iconName, sl);
  }
}
