package blackboard.platform.branding;

import blackboard.base.NameValue;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseTheme;
import blackboard.data.course.Group;
import blackboard.data.role.PortalRole;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.common.ThemeType;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.branding.service.ColorPaletteManagerFactory;
import blackboard.platform.branding.service.ThemeManager;
import blackboard.platform.branding.service.ThemeManagerFactory;
import blackboard.platform.branding.service.ThemeTypeManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseThemeManager;
import blackboard.platform.filesystem.FileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.BrandingFileManager;
import blackboard.platform.group.impl.GroupSpaceUtil;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.portal.data.PortalBranding.CourseNameUsageType;
import blackboard.util.ContextCachingLoader;
import blackboard.util.CourseThemeUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * This class is used to hold various branding utilities.
 *
 */
public class BrandingUtil {

	public static final String BRANDING_UTIL_COURSE_THEME = "BrandingUtil.courseTheme"; 
	public static final String COMMON_SHARED_RTL_CSS = "/common/shared_rtl.css";
	public static final String COMMON_SHARED_CSS = "/common/shared.css";
	private static final String CSS_FILE_THEME = "theme.css";
	private static final String CSS_FILE_APP_NAV = "app_nav.css";
	private static String SYS_THEME_DIR;
	private static String USER_THEME_DIR;

    /**
     * Get the localized text for the specified key from the <code>branding</code> resource bundle.
     * @param key Bundle key of the value to retrieve.
     * @param args optional arguments embedded in the message.
     * @return String containing the specified resource bundle value.
     */
    public static String getLocalizedMessage(String key, String... args) {
    	return BundleManagerFactory.getInstance().getBundle("branding").getString(key, args);
    }

    public static String getCurrentBrandThemeName(ServletRequest request) {
    	return getCurrentBrandThemeName(request, null);
    }
    
    /**
     * finds the current brand theme name
     * @param request the request
     * @param userId the user whose primary role selects the branding; may be null
     * @return the theme name
     */
    public static String getCurrentBrandThemeName(ServletRequest request, Id userId)
    {
        // determine the role of the current user for the given request
        PortalRole userRole = null;
        // A null or unset user id leaves the role null, so branding is chosen by host name alone;
        // a failed role load does the same.
        if (userId != null && userId.isSet())
        {
            try
            {
                userRole = PortalRoleDbLoader.Default.getInstance().loadPrimaryRoleByUserId(userId);
            }
            catch (PersistenceException e)
            {
                //continue with null role
            }
        }
        
        // finds the current theme
        Theme currentTheme = getCurrentBrandTheme(request.getServerName(), userRole);
        // This initial value is always overwritten; a missing theme yields the localized
        // "theme.name.unknown" text instead.
        String themeName = "Unknown";
        if (currentTheme != null) {
            themeName = currentTheme.getName();
        } else {
            BundleManager bundleMgr = BundleManagerFactory.getInstance();
            BbResourceBundle _bundle = bundleMgr.getBundle("branding");
            themeName = _bundle.getString( "theme.name.unknown" );
        }
        return themeName;
    }

    public static Theme getCurrentBrandTheme( String serverName ) {
    	return getCurrentBrandTheme(serverName, null);
    }
      
    public static String getThemeCssFilePath(Theme theme) {
    	// The two theme directories are resolved once and cached in static fields; the check is
    	// not synchronized, so concurrent first calls may both resolve them, which is harmless as
    	// they compute the same paths.
    	if (StringUtil.isEmpty(SYS_THEME_DIR) || StringUtil.isEmpty(USER_THEME_DIR)) {
    		BrandingFileManager bMgr = (BrandingFileManager)
            FileSystemServiceFactory.getInstance().getFileManager(Branding.DATA_TYPE);
    		try {
    			SYS_THEME_DIR = bMgr.getThemesDirectory(true).getAbsolutePath()+File.separatorChar;
    			USER_THEME_DIR = bMgr.getThemesDirectory(false).getAbsolutePath()+File.separatorChar;
    		} catch (FileSystemException e) {
    			throw new RuntimeException(e);
    		}
    	}
    	
    	// Default (system) themes live under the system themes directory, all others under the
    	// user directory; the result is a file path, not a URL, ending in the theme's ext ref and
    	// "theme.css".
    	String filePath = theme.getIsDefault() ? SYS_THEME_DIR : USER_THEME_DIR;
    	
    	filePath += theme.getExtRef()+File.separatorChar+CSS_FILE_THEME;
    	
    	return filePath;
    }
    

    /**
     * Never throws: any failure, including no branding for the host and role, is logged and
     * returns null, which callers must handle.
     */
    public static Theme getCurrentBrandTheme( String serverName, PortalRole userRole ) {
        String methodSignature = "getCurrentBrandTheme( String serverName )";
        try {

            BrandingManager brandingManager = BrandingManager.Factory.getInstance();
            Branding branding=brandingManager.getBrandingByHostNameAndRole(serverName,userRole);

            ThemeManager themeManager = ThemeManagerFactory.getInstance();
            return  themeManager.getThemebyBrandingId(branding.getId());

        } catch (Exception e) {
            LogServiceFactory.getInstance().logError(methodSignature + ": Cannot get Current Brand Theme " , e);
        }

        return null;
    }

    public static Id returnSafeRoleId(String strId) throws PersistenceException{
        // The literal "NULL" marks the absence of a role, so it and an empty string both map to a
        // null id rather than an id built from that text.
        if(StringUtil.notEmpty(strId)&&(!NULL_ROLE.equals(strId))){
            Id roleId= Id.generateId(PortalRole.DATA_TYPE, strId);
            return roleId;
        }
        return null;
    }
    
    /**
     * Get the course name or id to show to user based on the value of PortalBranding.coursenameusage.
     * False is pass in for preferCourseId arugment
     * 
     * @param userId The user id of the member.
     * @param courseId The course id of the section card being displayed.
     * @param hostName the host name used for getting the branding
     * @param membership The user's CourseMembership, used to determine whether the child course is shown
     * @return course name or id based on the value of PortalBranding.coursenameusage
     * 
     */
    public static String getCourseOrgNameByBrandingCourseNameType(Id userId, Id courseId, String hostName, CourseMembership membership) {
      return getCourseOrgNameByBrandingCourseNameType(userId, courseId, hostName, membership, false);
    }

  /**
   * Get the course name or id based on the value of PortalBranding.coursenameusage.
   * 
   * @param userId The user id of the member.
   * @param courseId The course id of the section card being displayed
   * @param hostName the host name used for getting the branding
   * @param preferCourseId Enforces the use of the course id rather than course name if set to true.
   *                       It does not make sense to show CourseName or ID when this is true.
   * @param membership The user's CourseMembership, used to determine if we should show the Child course details
   * @return course name or id based on the value of PortalBranding.coursenameusage.
   */
    public static String getCourseOrgNameByBrandingCourseNameType(Id userId, Id courseId, String hostName, CourseMembership membership, boolean preferCourseId) {
        Course course = null;
        try {
            // Load the child course if one exists (merged course) and the role should see it, otherwise the given course
            Id childCourseId = membership == null ? null : membership.getChildCourseId();
            
            // A child course (merged course) replaces the given course only when the membership
            // has a valid child id and its role may see the actual enrolled course name; with a
            // null membership the given course is always loaded.
            if (Id.isValid(childCourseId) && RoleUtil.shouldSeeActualEnrolledCourseName(membership.getRole())) {
              courseId = childCourseId;
            }

            course = CourseDbLoader.Default.getInstance().loadById(courseId);
        } catch (Exception e) {
            // Any load failure is rethrown unchecked with the original cause, so callers never
            // receive a null course; a course id with no row surfaces here rather than as a null
            // title later.
            throw new RuntimeException(e.getMessage(),e.getCause());
        }

        String courseName = course.getTitle();
        String courseIdStr = course.getCourseId();

        // An unset user or an empty host name skips the branding lookup and always yields the
        // plain, unescaped course title.
        if (Id.UNSET_ID.equals(userId) || StringUtil.isEmpty(hostName)) {
            return courseName;
        } else {
            Branding currentBrand = ContextCachingLoader.loadBrandingByHostAndUserId(hostName, userId);
           
            // determine wether the course id or course name should be displayed first
            CourseNameUsageType courseNameType = currentBrand.getCourseNameUsage();
            if (courseNameType == CourseNameUsageType.COURSEID) {
                return courseIdStr;
            } else if (courseNameType == CourseNameUsageType.COURSENAME) {
                return courseName;
            } else if (courseNameType == CourseNameUsageType.COURSENAMEANDID || courseNameType == CourseNameUsageType.COURSEIDANDNAME) {
                
                // allow preference of CourseId even when courseNameType is either COURSENAMEANDID or COURSEIDANDNAME
                if (preferCourseId) {
                    return courseIdStr;
                } else {
                    if(courseNameType == CourseNameUsageType.COURSENAMEANDID) {
                        // Both parts are HTML-escaped because they are embedded in markup; for
                        // example a title "R&D" with id "X1" gives a courseName span holding
                        // "R&amp;D", a space, then a courseId span holding "X1".
                        return "<span class=\"courseName\">" + escapeHtml(courseName) + "</span>" +  " " + "<span class=\"courseId\">" + escapeHtml(courseIdStr) + "</span>";
                    } else {
                        // return in Course Id and then Course Name order
                        return "<span class=\"courseId\">" + escapeHtml(courseIdStr) + "</span>" + " " + "<span class=\"courseName\">" + escapeHtml(courseName) + "</span>";
                    }
                }
                
            }
            // Reached for any usage type not handled above, including null, so a new enum value
            // must be added here or every call for that branding fails.
            throw new RuntimeException("Unsupported CourseNameUsageType: " + courseNameType);
        }

    }
    public static List<String> getCssUrls(final HttpServletRequest request, final User user, final Course course, final Group group, final boolean isHighContrast, final boolean isR2L) {
      try {
        // Runs with this class's privileges so the branding file checks below are allowed
        // regardless of the caller's permissions; a checked FileSystemException comes back wrapped
        // and is rethrown unchecked.
        return AccessController.doPrivileged(new PrivilegedExceptionAction<List<String>>() {
          public List<String> run() throws FileSystemException {
            List<String> cssFiles = new ArrayList<String>();
            
            // put the common css first
            cssFiles.add(COMMON_SHARED_CSS);

            if (isR2L) {
              cssFiles.add(COMMON_SHARED_RTL_CSS);
            }

            String hostName = request.getServerName();

            Branding brand = ContextCachingLoader.loadBrandingByHostAndUserId(hostName, user != null ? user.getId() : Id.UNSET_ID);
            Theme theme = ThemeManagerFactory.getInstance().getThemeByThemeId(brand.getThemeId());
            ThemeType themeType = null;
            if(Id.isValidPkId(theme.getThemeTypeId())){
              themeType = ThemeTypeManagerFactory.getInstance().getThemeTypeById(theme.getThemeTypeId());
            }
            // Exposes the resolved theme to later request processing such as page rendering.
            request.setAttribute("currentTheme", theme);

            ColorPalette palette = null;

            // A group's own UI style takes precedence over the branding's palette; the branding
            // palette is used only when the group has none or its style resolves to no palette.
            if (group != null) {
                String groupStyle = GroupSpaceUtil.getUIStyle(group);
                if (StringUtil.notEmpty(groupStyle)) {
                    palette = ColorPaletteManagerFactory.getInstance().getColorPaletteByExtRef(groupStyle);
                }
            }

            if (palette == null && brand.getColorPaletteId() != null) {
                palette = ColorPaletteManagerFactory.getInstance().getColorPaletteByColorPaletteId(brand.getColorPaletteId());
            }
            FileManager bMgr = FileSystemServiceFactory.getInstance().getFileManager(Branding.DATA_TYPE);
      
            File brandDirectory = bMgr.getRootDirectory(brand.getId());
            // The last-updated timestamp is appended as a query string so browsers fetch the
            // stylesheet again after the brand changes.
            String customBrandCssLocation = bMgr.getWebRootDirectory(brand.getId()) + "brand.css?ts=" + brand.getLastUpdated().getTimeInMillis();
            boolean brandCustomizationsExist = new File(brandDirectory, "brand.css").exists();

            //get course theme for a course
            CourseTheme courseTheme = null;
            // Course themes apply only when a course is given, they are enabled system-wide, and
            // the theme has a valid theme type.
            if (null != course && CourseThemeUtil.isCourseThemeSysEnabled() && themeType != null) {
              courseTheme = CourseThemeManager.Factory.getInstance().getThemeForCourse(course);
            }

            //always add the theme css

            cssFiles.add(theme.getCssLocation());

            if (isR2L) {
              cssFiles.add(theme.getRtlCssLocation());
            }
            //If the high contrast is enabled then it should get added.
            if(isHighContrast) {
              // A transient default palette with ext ref "highContrast" is built only to compute
              // its CSS location for the current theme type.
              ColorPalette highContrastPalette = new ColorPalette();
              highContrastPalette.setIsDefault(true);
              highContrastPalette.setExtRef("highContrast");
              cssFiles.add(ColorPaletteManagerFactory.getInstance().getCssLocation(highContrastPalette, themeType));
              
            }
            
            //check for color palette; only enable if neither high contrast nor a course theme is in effect
            //the high contrast has priority over the skin from the user or course theme
            if (!isHighContrast && null == courseTheme && palette != null){
              cssFiles.add(ColorPaletteManagerFactory.getInstance().getCssLocation(palette, themeType));

            }

            //check for custom brand; enable only if one exists
            if (brandCustomizationsExist) {
              cssFiles.add(customBrandCssLocation);
            }

            // The course theme is also stored in the context so later code in the same request can
            // read it without looking it up again.
            if (!isHighContrast && null != courseTheme) {
              ContextManagerFactory.getInstance().getContext().setAttribute(BRANDING_UTIL_COURSE_THEME, courseTheme);
              cssFiles.add(CourseThemeUtil.getCssFullPath(courseTheme.getCssPath()));
              if (isR2L) {
                cssFiles.add(CourseThemeUtil.getCssFullPath_rtl(courseTheme.getCssPath()));
              }
            }
            return cssFiles;
          }
        });
      }
      catch(PrivilegedActionException e) {
        throw new RuntimeException(e.getException());
      }
    }

  public static NameValue getAppNavCssUrl()
  {
    try
    {
      return AccessController.doPrivileged(new PrivilegedExceptionAction<NameValue>()
      {
        public NameValue run()
        {
          Context ctx = ContextManagerFactory.getInstance().getContext();
          User user = ctx.getUser();
          Branding brand = ContextCachingLoader.loadBrandingByHostAndUserId(ctx.getHostName(), user != null ? user.getId() : Id.UNSET_ID);
          Theme theme = ThemeManagerFactory.getInstance().getThemeByThemeId(brand.getThemeId());
          String themeCssLocation = theme.getCssLocation();
          // For example a base location "/themes/t1" yields "/themes/t1/app_nav.css".
          String appNavCssLocation = String.format("%s/%s", theme.getBaseLocation(), CSS_FILE_APP_NAV);
          // The name holds the theme CSS location and the value holds the app navigation CSS
          // location.
          return new NameValue(themeCssLocation, appNavCssLocation);
        }
      });
    }
    catch(PrivilegedActionException e)
    {
        throw new RuntimeException(e.getException());
    }

  }

  /**
   * Null becomes an empty string; the five characters significant in HTML text and quoted
   * attributes are replaced with entities.
   */
  private static String escapeHtml(String value) {
    if (value == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public static final String NULL_ROLE = "NULL";
}
