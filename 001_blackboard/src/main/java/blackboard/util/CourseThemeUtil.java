/*
 * Builds URL paths for course theme stylesheets and preview images, and reads or writes the
 * system-wide switch that enables course themes. It decides whether the theme picker may be shown,
 * and reads menu text colors out of theme CSS files on disk. It uses `CssUtil` to parse selectors
 * into property maps, and returns null when a file or color is missing.
 */
package blackboard.util;

import blackboard.data.course.CourseTheme;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.common.ThemeMenuColorBean;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.course.CourseEntitlement;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class CourseThemeUtil {
	
	public static final String COURSE_THEMES_FOLDER = "coursethemes";
	
	private static final String COURSE_THEMES_FILENAME="coursetheme.css";
	private static final String COURSE_THEMES_FILENAME_RTL="coursetheme_rtl.css";
	private static final String PREVIEW_IMG_EXT=".png";
	private static final String TRANSPARENT = "transparent";
	private static final String COLOR="color";
	private static final String COURSE_THEME_MENU_COLOR_SEL="a";
	private static final String SYSTEM_THEME_MENU_COLOR_SEL="a";

	private static final String COURSE_THEME_SYSTEM_ENABLE = "COURSE_THEME_SYSTEM_ENABLE";
	/**
	 * Resolved once, when the class loads, from the configured platform directory, so disk paths
	 * for menu colors are rooted under its "docs" folder.
	 */
	private static final String DOCS_DIR= ConfigurationServiceFactory.getInstance().getBlackboardDir().getAbsolutePath() + File.separatorChar + "docs";
	public static final String PREVIEW_IMG_SRC = "/themes/as_2012/images/as_2012.png";
	
	public static String getBaseLocation(CourseTheme theme){
		return "/" + COURSE_THEMES_FOLDER + "/" + theme.getCssPath();
	}
	
	public static String getCssFullPath(String theme){
		return "/" + COURSE_THEMES_FOLDER + "/" + theme + "/" + COURSE_THEMES_FILENAME;
	}
	
	public static String getCssFullPath_rtl(String theme){
		return "/" + COURSE_THEMES_FOLDER + "/" + theme + "/" + COURSE_THEMES_FILENAME_RTL;
	}
	
	public static String getThemePreviewImgSrc(CourseTheme theme){
		// A theme with CSS path "blue" gives "/coursethemes/blue/blue.png".
		return getBaseLocation(theme)+ "/" + theme.getCssPath()+PREVIEW_IMG_EXT;
	}
	
	public static boolean isCourseThemeSysEnabled() {
		// When the registry has no entry, course themes count as enabled.
		return SystemRegistryUtil.getBoolean(COURSE_THEME_SYSTEM_ENABLE, true);
	}
	
	public static void setCourseThemeSysEnabled(boolean e)
	{
		SystemRegistryUtil.setBoolean(COURSE_THEME_SYSTEM_ENABLE,e);
	}
	
	//True if 
	// 1) Course themes are enabled
	// 2) A systemTheme with a theme type is set
	// 3) The user is entitled to change the course theme
	public static boolean canShowThemePicker(HttpServletRequest request){
		// A theme already placed on the request takes precedence; only without one is the brand
		// theme looked up by server name.
		Theme systemTheme = (Theme)request.getAttribute("currentTheme");
		if (null == systemTheme) {
			systemTheme = BrandingUtil.getCurrentBrandTheme(request.getServerName());
		}		
		return (isCourseThemeSysEnabled() && null!=systemTheme && null!=systemTheme.getThemeTypeId() && CourseEntitlement.COURSE_CHANGE_THEME_EXECUTE.isEntitled());
	}
	
	public static ThemeMenuColorBean getMenuColors(CourseTheme theme){
		// The web path of the theme's stylesheet is appended to the docs directory to reach the
		// file on disk.
		return getMenuColors(DOCS_DIR + getCssFullPath(theme.getCssPath()));
	}
	
	public static ThemeMenuColorBean getMenuColors(String filePath)
	{
		return _getMenuColors(filePath,COURSE_THEME_MENU_COLOR_SEL);
	}
	
	public static ThemeMenuColorBean getSysThemeMenuColors(String filePath)
	{
		//try to get from theme.css.  If fail then theme1.css, theme2.css.. etc until a file is missing or colors are found
		ThemeMenuColorBean rv=null;
		// The given file is tried first; numbered variants are searched only if it yields no
		// color.
		rv=_getMenuColors(filePath,SYSTEM_THEME_MENU_COLOR_SEL);
		if(null==rv)
		{
			int counter=0;
			String currentFilePath=filePath;
			while(new File(currentFilePath).exists() && null==rv)
			{
				rv=_getMenuColors(currentFilePath,SYSTEM_THEME_MENU_COLOR_SEL);
				counter++;
				// Each pass tries the next numbered name, so "/x/theme.css" becomes
				// "/x/theme1.css", then "/x/theme2.css", until a file does not exist or colors are
				// found.
				currentFilePath=filePath.replace("theme.css", "theme"+counter+".css");
			}
		}
		return rv;
	}
	
	
	private static ThemeMenuColorBean _getMenuColors(String filePath,String colorSel){
		
		// A missing file gives null instead of a parse error, which ends the search loop in
		// `getSysThemeMenuColors`.
		if(!new File(filePath).exists())
		{
			return null;
		}
				
		try {
			Map<String, Map<String, String>> cssMap = CssUtil.parseCSSStyleDeclarations(filePath);
			
			// Only the rule for the plain "a" selector is read; without it the text color stays
			// null.
			Map<String, String> props = cssMap.get(colorSel);			
			String textColor = null;
			String bgColor = TRANSPARENT;//background color is always transparent; only the text color is read
			if (null!=props) {				
				textColor=props.get(COLOR);
			}
			
			if (!StringUtil.notEmpty(textColor) || !StringUtil.notEmpty(bgColor))
			{
				// No text color means no bean, so callers must handle null.
				return null;
			}
			
			return new ThemeMenuColorBean(null, textColor, bgColor);
		} catch (Exception e) {
			// Parse failures are rethrown unchecked, so callers see a `RuntimeException` rather
			// than null.
			throw new RuntimeException(e);
		}
	}
}
