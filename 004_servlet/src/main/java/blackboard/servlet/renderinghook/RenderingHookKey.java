package blackboard.servlet.renderinghook;

import blackboard.platform.api.PublicAPI;

/**
 * List of keys marking the locations where new markup can be injected
 */
@PublicAPI
public enum RenderingHookKey {

	/**
	 * Injects markup into the edit mode view toggle button.
	 * <p/>
	 * <b>NOTE</b>: This is for the *new* edit mode widget found on top level panels only.
	 * The old edit mode option in the administrator course panel overlay is considered
	 * deprecated and is not supported.
	 */
	EditModeViewToggle				("tag.editModeViewToggle.start"),
	
	/**
	 * Injects markup right after the HTML BODY start tag of the learning system portal (Page.jpf):
	 * If this is within a course context then the injected content is rendered only in course, and so forth.
	 */
    LearningSystemPage              ("tag.learningSystemPage.start"),
	
	/**
	 * Injects markup right after the HTML BODY start tag in the bbframeset.jsp page (only used in the main portal frame).
	 * <p>
	 * <b>NOTE:</b> To place a rendering hook to something other than the main portal frame, define your own renderer in the Navigation Item
	 * and use the LearningSystemPage key.
	 */
    Frameset                    	("jsp.frameset.start"),

	/**
	 * Injects markup right after the HTML BODY start tag in the topFrame.jsp page.
	 */
	TopFrame                    	("jsp.topFrame.start"),

	/**
	 * Injects markup right after the HTML BODY start tag of the global portal (GlobalPage.jpf) and organization portal.
	 * If this is within an organization context then the injected content is rendered only in that org, and so forth.
	 */
    GlobalNavPage                   ("tags.globalNavPage.start"),
	
	/**
	 * Injects markup into the breadcrumb control in courses. Look at the Breadcrumb control (breadcrumb.css)
	 * for suggested structure styling and additional information on adding CSS to the suggested breadcrumb structure.  
	 */
    CourseBreadcrumbControl         ("tag.course.breadcrumb.control");
	
    
    /**
     * Location string a hook must return from getKey to be placed at this spot. Callers match it
     * exactly, so changing a value moves or drops every hook that uses it.
     */
    private String _key;
    
	/**
	 * Each constant pairs an enum name with the string hooks declare. The two are matched only
	 * through this string, never through the enum name.
	 */
	private RenderingHookKey(String key)
	{
		_key = key;
	}
	
	/**
	 * Gets the unique key for this rendering hook key option.
	 * This key defines where content will be injected.
	 * 
	 * @return The the unique key for this rendering key option.
	 */
	public String getKey()
	{
		return _key;
	}
}
