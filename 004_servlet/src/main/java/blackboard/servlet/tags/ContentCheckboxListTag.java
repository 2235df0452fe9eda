/*
 * Renders a JSP form section of checkboxes for choosing which parts of a course or organization to
 * include in a copy or export. All output is produced in doEndTag through getHtml, which builds
 * the list in two parts. First come the content-area checkbox, one child per table-of-contents
 * entry and the availability rule, unsorted. Then comes a master list of tool checkboxes, each
 * filtered by isToolAvailable and sorted by label, with the settings sub-options and the
 * discussion board options spliced in after their parents. The attribute setters fill shared
 * instance state that getHtml reads, and reset clears part of it after a successful render so a
 * reused instance starts fresh. Whether a box starts checked comes from the configured component
 * list or from a request parameter equal to "on".
 */
package blackboard.servlet.tags;

import blackboard.data.course.Course;
import blackboard.data.course.CourseSettingCXHelper;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.data.navigation.ToolSettings;
import blackboard.data.navigation.ToolSettingsException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.cx.component.CxComponent;
import blackboard.platform.cx.component.CxComponentFactory;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.institutionalhierarchy.service.ObjectType;
import blackboard.platform.integration.CourseLmsIntegration;
import blackboard.platform.integration.service.CourseIntegrationManager;
import blackboard.platform.integration.service.CourseIntegrationManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.data.ContentCheckBox;
import blackboard.servlet.renderer.ngui.content.ContentCheckBoxListRenderer;
import blackboard.servlet.renderer.ngui.datacollection.DataElementRenderer;
import blackboard.util.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * ContentCheckboxListTag adds all possible content checkboxes on a webpage.
 */
public class ContentCheckboxListTag extends TagSupport
{
	private static final long serialVersionUID = 8670405005049668284L;
	public static final String REQUEST_ATTRIBUTE = ContentCheckboxListTag.class.getName(); 
	
	/**
	 * These P_ values are checkbox names, so each is also the request parameter that isChecked
	 * reads back and the entry matched against _checkedComponents.
	 */
	public static final String P_ALIGNMENTS = "alignments";
	public static final String P_ANNOUNCEMENT = "announcement";
	public static final String P_ASSESSMENTS_POOLS = "assessment";
	public static final String P_AVAILABILITY_RULE = "availabilityRule";
	public static final String P_BLOGS = "blog";
	public static final String P_CALENDAR = "calendar";
	public static final String P_COLLAB_SESSIONS = "collabSessions";
	public static final String P_CONTENT = "content";
	public static final String P_DISCUSSION = "discussionBoard";
	public static final String P_GLOSSARY = "glossary";
	public static final String P_GRADEBOOK = "gradebookItems";
	public static final String P_GROUPS = "groups";
	public static final String P_JOURNALS = "journal";
	public static final String P_SETTINGS = "settings";
	public static final String P_STAFF_INFO = "staffInformation";
	public static final String P_TASKS = "tasks";
	
	
	
	public static final String P_RUBRIC = "rubric";
	
	/**
	 * Custom area names are built as this prefix plus the component handle plus ")" by
	 * getCustomAreaRequestParameter, and are recognised by the prefix alone.
	 */
	private static final String P_CUSTOM_AREA_PREFIX = "customArea(";
	
	private boolean _isCourseCopy = false;
	/**
	 * Defaults to true. setCourseId with a valid id overwrites it from the loaded course, so
	 * whichever of setCourseId and setIsCourse runs last wins. reset does not restore it.
	 */
	private boolean _isCourse = true;
	private String _formName;
	/**
	 * Transient, so it is not kept if the tag is serialized. It is set through setCourseId and
	 * cleared by reset.
	 */
	private transient Id _courseId;
	/**
	 * Holds the course's primary hierarchy node, resolved in setCourseId. While it is a valid id,
	 * isToolAvailable reads that node's tool settings; otherwise it uses system-wide enablement.
	 */
	private transient Id _primaryNodeId;
	/**
	 * Adds the Alignments checkbox when true. reset restores it to true after each render.
	 */
	private boolean _isShowAlignmentCourseMaterial = true;
	
	// a set of content parameters (ie, CONTENT, ANNOUNCEMENTS, CALENDER, etc) that indicates 
	// what content should be initially checked when rendering content checkbox list
	private List<String> _checkedComponents;
	
	// indicates an org-originating import
	private boolean _isOrgContext = false;
	
	/**
	 * Content-area checkboxes are added first and the sorted master list after them. The list is
	 * only appended to, so entries accumulate across getHtml calls until reset replaces it.
	 */
	private List<ContentCheckBox> _contentCheckBoxList = new ArrayList<ContentCheckBox>();
	/**
	 * Holds the external ids of the TOC entries that got child checkboxes. getCourseToc fills it
	 * and it is passed to the renderer; it stays empty when no TOC is loaded.
	 */
	private List<String> _courseTocIdList = new ArrayList<String>();	

	
	/**
	 * Indicates whether to show the Settings rollup item or that actual tool-setting child options.
	 */
	private boolean _isShowGranularSettings = false;
	/**
	 * Both flags are written as literal booleans into the Settings onclick, for example
	 * "checkSettings(true,false)", and are also passed to the renderer. reset sets both back to
	 * false.
	 */
	private boolean _preselectHistoricImportSettings = false;
	private boolean _preselectHistoricCopySettings = false;
	
    public Id getCourseId() {
        return _courseId;
    }

    
    /**
     * Set course id in order to determine course tools.
     * @param courseId
     * @throws PersistenceException
     */
    public void setCourseId(String courseId) throws PersistenceException {
        // The string is turned into a course-typed Id before delegating; the declared
        // PersistenceException comes from that conversion.
        setCourseId(Id.generateId(Course.DATA_TYPE, courseId));
    }

    
    /**
     * Set course id in order to determine course tools.
     * @param courseId
     */
    public void setCourseId(Id courseId) {
        // The id is stored even when it is invalid. Only a valid primary key triggers the course
        // and node lookups below.
        _courseId = courseId;

        if(Id.isValidPkId(_courseId)) {
            try {                
                Course course = CourseDbLoader.Default.getInstance().loadById(_courseId);

                // An organization record makes this false. This overrides any earlier setIsCourse
                // value.
                _isCourse = !course.isOrganization();                
                // The association lookup is asked for the course or organization object type,
                // matching the flag just computed.
                _primaryNodeId = NodeManagerFactory.getAssociationManager().loadPrimaryNodeId(
                    _courseId, _isCourse ? ObjectType.Course : ObjectType.Organization);
            } catch(PersistenceException e) {
                // A load failure is logged, not rethrown. Any field not yet updated keeps its
                // previous value, so after a reset isToolAvailable falls back to system-level
                // checks.
                LogServiceFactory.getInstance().logError("Failed load primary node of specified course: " + _courseId, e);
            }  
        } else {
            // With no usable id there is no node, so tool availability is decided at system level.
            _primaryNodeId = null;
        }
    }
    
    public String getFormName() {
		return _formName;
	}

    /**
     * The form name to put the javascript that sets the request parameter.
     * @param formName
     */
	public void setFormName(String formName) {
		this._formName = formName;
	}


    /**
     * @return boolean True if course copy, false if an export.
     */
    public boolean isCourseCopy() {
        return _isCourseCopy;
    }

    /**
     * @param isCourseCopy
     */
    public void setIsCourseCopy(boolean isCourseCopy) {
        _isCourseCopy = isCourseCopy;
    }     
    
    
    /**
     * @param isShowAlignmentCourseMaterial
     */
    public void setIsShowAlignmentCourseMaterial(boolean isShowAlignmentCourseMaterial) {
        _isShowAlignmentCourseMaterial = isShowAlignmentCourseMaterial;
    }
        

    @Override
    public int doStartTag()
    {
        // The body is emitted unchanged; all checkbox markup is written later in doEndTag.
        return EVAL_BODY_INCLUDE;
    }
    

    @Override
    public int doEndTag()
        throws JspTagException
    {
        try {
            // Any exception from building or writing the HTML is logged and rethrown as a
            // JspTagException.
            String theCheckBoxHtml = getHtml();
            // The generated checkbox HTML is passed as the element content, and every other
            // renderer argument is null or false.
            DataElementRenderer dataElementRenderer = new DataElementRenderer(null, null, false, false, theCheckBoxHtml, null, false);
            dataElementRenderer.render(pageContext.getOut());
        } catch(Exception e) {
            LogServiceFactory.getInstance().logError("Exception: ", e);
            
            // Throwing here skips reset, so the accumulated lists and options stay on this
            // instance.
            throw getJspTagException(e);
        }
        
        // reset runs only after a successful render, clearing the per-use lists and display
        // options.
        reset();
        
        return EVAL_PAGE;
    }
    
    
    /**
     * Builds the full checkbox list in display order and returns the renderer's HTML. The content
     * section always comes first in TOC order, followed by the availability rule, which is
     * disabled and carries a warning only for a course copy. Then come the tool checkboxes sorted
     * by label. Each call appends to _contentCheckBoxList.
     */
    public String getHtml() throws PersistenceException, JspTagException {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

        // Get required i18n labels
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("copy");
        // One reference label is shared by every checkbox created in this call.
        String refLabel = bundle.getString("jsp.generic.coursecontent.title");
        
        // Content / Availibility Rules
        if(isToolAvailable(CourseNavigationApplicationType.CONTENT_AREA.getApplicationString())) {        
            // Content checkbox             
            _contentCheckBoxList.add(createCheckbox(request, bundle, "content", "jsp.contentarea.content", "checkContent()", refLabel, true, true));
            
            // Child checkboxes
            for(CourseToc toc : getCourseToc()) {
                // These are reset for each TOC entry; only entries that match the target filter
                // below use them.
                String elementName = "";
                String tocLabel = "";
                
                // This filter matches getTocIdList, so the ids handed to the renderer correspond
                // exactly to the child checkboxes. Each name is "toc" plus the entry's external
                // id.
                if(CourseToc.Target.CONTENT == toc.getTargetType() || CourseToc.Target.CONTENT_ITEM == toc.getTargetType() || CourseToc.Target.MODULE == toc.getTargetType()) {
                    elementName = "toc" + toc.getId().toExternalString();
                    tocLabel = toc.getLabel();
                    
                    // Child boxes are indented with a spacer and clear the parent through
                    // uncheckContent(). They are included in select-all and marked compatible with
                    // the common cartridge format.
                    _contentCheckBoxList.add(createCheckbox(request, elementName, tocLabel, "uncheckContent()", refLabel, true, false, true));
                }
            }
            
            //Availability rule checkbox             
            _contentCheckBoxList.add(createCheckbox(request, "availabilityRule", bundle.getString("jsp.contentarea.availabilityrule"), "", refLabel, false, 
                    isCourseCopy() ?  bundle.getString("jsp.contentarea.availabilityrule.warning") : null, true, true, false));
        }
        
        
        //build master list of checkboxes so that they can be sorted prior to rendering
        List<ContentCheckBox> checkboxes = new ArrayList<ContentCheckBox>();
        
        // Course Alignments
        if(_isShowAlignmentCourseMaterial) {            
            // The insertion order in this list does not matter, because it is sorted by label
            // before rendering. The last argument marks common cartridge compatibility, which is
            // true for alignments, assessments, discussions and content and false for most other
            // tools.
            checkboxes.add(createCheckbox(request, bundle, P_ALIGNMENTS, "jsp.contentarea.alignments", "", refLabel, true, true));
        }
        
        
        // Announcements
        if(isToolAvailable(CourseNavigationApplicationType.ANNNOUNCEMENTS.getApplicationString())) {        
            // Each optional tool adds its checkbox only when isToolAvailable approves its
            // application string.
            checkboxes.add(createCheckbox(request, bundle, P_ANNOUNCEMENT, "jsp.contentarea.announcement", "", refLabel, true, false));
        }
        
        // Assessments
        checkboxes.add(createCheckbox(request, bundle, P_ASSESSMENTS_POOLS, "jsp.contentarea.assessment", "", refLabel, true, true));
        
        // Blogs
        if(isToolAvailable(CourseNavigationApplicationType.BLOGS.getApplicationString())) {        
            checkboxes.add(createCheckbox(request, bundle, P_BLOGS, "jsp.contentarea.blogs", "", refLabel, true, false));            
        }
        
        // Calendar
        if(isToolAvailable(CourseNavigationApplicationType.CALENDAR.getApplicationString())) {        
            checkboxes.add(createCheckbox(request, bundle, P_CALENDAR, "jsp.contentarea.calendar", "", refLabel, true, false));
        }
        
        // Collaboration
        if(isToolAvailable(CourseNavigationApplicationType.COLLAB.getApplicationString())) {        
            checkboxes.add(createCheckbox(request, bundle, P_COLLAB_SESSIONS, "jsp.contentarea.collabsessions", "", refLabel, true, false));            
        }
        
        
        //setup for discussionboard and the options
        ContentCheckBox discussionBoardCheckbox = null;
        // This list stays empty unless the discussion board checkbox is added. The checkbox
        // reference is kept so its options can be placed after it once sorting has moved it.
        List<ContentCheckBox> discussionBoardOptions = new ArrayList<ContentCheckBox>();
        
        // Discussions
        if(isToolAvailable(CourseNavigationApplicationType.DISCUSSION_BOARD.getApplicationString())) {        
            // The discussion checkbox is compatible with the common cartridge format, unlike most
            // other tool boxes.
            discussionBoardCheckbox = createCheckbox(request, bundle, P_DISCUSSION, "jsp.contentarea.discussionboard", "", refLabel, true, true);
            checkboxes.add(discussionBoardCheckbox);
            // The options are collected separately rather than added to the master list, so
            // sorting cannot separate them from their parent.
            addDiscussionBoardOptions(request, refLabel, discussionBoardOptions);
        }
        
        // Glossary
        if(isToolAvailable(CourseNavigationApplicationType.GLOSSARY.getApplicationString())) {        
            checkboxes.add(createCheckbox(request, bundle, P_GLOSSARY, "jsp.contentarea.glossary", "", refLabel, true, false));
        }
        
        // Grade Center
        if(isToolAvailable(CourseNavigationApplicationType.GRADE_CENTER.getApplicationString())) {        
            checkboxes.add(createCheckbox(request, bundle, P_GRADEBOOK, "jsp.contentarea.gradebookitems", "", refLabel, true, false));
        }
        
        // Groups
        if(isToolAvailable(CourseNavigationApplicationType.GROUPS.getApplicationString())) {        
            checkboxes.add(createCheckbox(request, bundle, P_GROUPS, "jsp.contentarea.groups", "", refLabel, true, false));
        }
        
        // Journals
        if(isToolAvailable(CourseNavigationApplicationType.JOURNAL.getApplicationString())) {        
            checkboxes.add(createCheckbox(request, bundle, P_JOURNALS, "jsp.contentarea.journals", "", refLabel, true, false));
        }
        
        // Learn Rubrics
        // There is no system preference to enable for learn rubics.
        checkboxes.add(createCheckbox(request, bundle, P_RUBRIC, "jsp.contentarea.learnrubrics", "", refLabel, true, false));
        
        
        //setup for main Settings rollup checkbox and optional list of granular checkboxes
        String settingsWarningLbl = null;
        
        // The warning appears on the rollup checkbox only when the individual settings are not
        // listed. It uses organization wording when _isOrgContext is set.
        if(!_isShowGranularSettings) {
            if(_isOrgContext) {
                settingsWarningLbl = bundle.getString("jsp.contentarea.settings.warning.org");
            } else {
                settingsWarningLbl = bundle.getString("jsp.contentarea.settings.warning");
            }
        }
        
        //Settings may be a javascript-based bucket that exposes the granular settings or a hidden field 
        // that is invisibly toggled when excluding the content as a whole.
        ContentCheckBox settingCheckbox = createCheckbox(request, P_SETTINGS, bundle.getString("jsp.contentarea.settings"), 
            "checkSettings(" + _preselectHistoricImportSettings + "," + _preselectHistoricCopySettings + ")", refLabel, false, settingsWarningLbl, false, true, false);
        // The Settings rollup is not in select-all. Its reference is kept so the granular children
        // can be inserted right after it after sorting.
        checkboxes.add(settingCheckbox);
        // This stays null unless granular settings are shown and the helper returns a list. The
        // null is what skips the later splice.
        List<ContentCheckBox> settingsCheckboxList = null;
        
        //prepare for rendering drop-down and ability to exclude 
        List<CourseSettingCXHelper.DisplayVO> subSettings = null;
        
        //settings list may need to be sorted as well and does not necessarily reside directly adjecent to the rollup item
        if(_isShowGranularSettings) {
            // The list of possible inclusions is also passed to the renderer, even when it is
            // null.
            subSettings = CourseSettingCXHelper.getPossibleInclusions(_isOrgContext);
            
            if(subSettings != null) {
                settingsCheckboxList = new ArrayList<ContentCheckBox>();
                // Entitlements are checked against the current request context's user and course,
                // not against _courseId.
                Context ctx = ContextManagerFactory.getInstance().getContext();                
                
                for(CourseSettingCXHelper.DisplayVO setting: subSettings) {
                    if(setting.checkEntitlements(ctx.getUserId(), ctx.getCourseId())) {
                        // The setting key becomes the checkbox name and request parameter. The
                        // children use a spacer, clear the rollup through uncheckSettings(), and
                        // are not in select-all.
                        settingsCheckboxList.add(createCheckbox(request, setting.getSetting(), setting.getDisplayName(), 
                            "uncheckSettings()",  refLabel, true, null, false, false, false));
                    }
                }
            }
        }
        
        
        // Staff Information
        if(isToolAvailable(CourseNavigationApplicationType.STAFF_INFO.getApplicationString())) {        
            checkboxes.add(createCheckbox(request, bundle, P_STAFF_INFO, "jsp.contentarea.staffinformation", "", refLabel, true, false));
        }
        
        // Tasks is added under the same availability rule as the other tools.
        if(isToolAvailable(CourseNavigationApplicationType.TASKS.getApplicationString())) {        
            checkboxes.add(createCheckbox(request, bundle, P_TASKS, "jsp.contentarea.tasks", "", refLabel, true, false));
        }
        
        // Each configurable component whose application handle is available gets a box named from
        // its component handle; for example, handle "x" becomes "customArea(x)".
        Collection<CxComponent> components = CxComponentFactory.getConfigurableCxComponents();
        
        for(CxComponent cxComponent : components) {
            if(isToolAvailable(cxComponent.getApplicationHandle())) {
                String name = getCustomAreaRequestParameter(cxComponent.getComponentHandle());
                String label = cxComponent.getName();
                
                // Custom area boxes are labelled with the component name, included in select-all,
                // and not marked compatible with the common cartridge format.
                ContentCheckBox checkbox = createCheckbox(request, name, label, "", refLabel, false, true, false);
                checkboxes.add(checkbox);
            }
        }
        

        //resort master checkbox list including any previously excluded collection of checkboxes.
        Collections.sort(checkboxes, new ContentCheckBoxComparator());
        
        // The settings children are sorted among themselves and inserted starting one past the
        // rollup's current index; for example, Settings at index 7 puts the first child at 8.
        if(settingsCheckboxList != null) {
            Collections.sort(settingsCheckboxList, new ContentCheckBoxComparator());
            
            //add child items that directly follow the Settings parent checkbox within the presentation.
            checkboxes.addAll(checkboxes.indexOf(settingCheckbox) + 1, settingsCheckboxList);
        }
        
        // The discussion index is looked up after the settings insertion, so it reflects the
        // shifted positions. The options list is non-empty only when the discussion checkbox was
        // added, so the lookup finds it. The options keep their fixed order and are not sorted.
        if(CollectionUtils.notEmpty(discussionBoardOptions)) {
            checkboxes.addAll(checkboxes.indexOf(discussionBoardCheckbox) + 1, discussionBoardOptions);
        }
        
        //finally add master checkbox list to the content checkbox list
        _contentCheckBoxList.addAll(checkboxes);        
        // The renderer also receives the availability-rule name and the TOC ids collected by
        // getCourseToc.
        ContentCheckBoxListRenderer renderer = new ContentCheckBoxListRenderer(_contentCheckBoxList, _formName, P_AVAILABILITY_RULE, _courseTocIdList, 
            subSettings, isPreselectHistoricImportSettings(), isPreselectHistoricCopySettings());
        
        try {
        	return renderer.render();
        } catch (Exception e) {
        	// Renderer failures are wrapped as JspTagException, the only checked exception type
        	// this method throws apart from PersistenceException.
        	throw getJspTagException(e);
        }
    }


	/**
	 * Adds two options that share the name excludeStarterPosts and have distinct element ids and
	 * the values "false" and "true". The first is forced to checked, so copying forums together
	 * with starter posts is preselected.
	 */
	private void addDiscussionBoardOptions(HttpServletRequest request,
			String refLabel,
			List<ContentCheckBox> discussionBoardOptions) {
		// Get required i18n labels for the options
		BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("copy");

		ContentCheckBox includeStarterPostsRadioButton= createCheckbox(request, "excludeStarterPosts", bundle.getString("jsp.copy.discussionboard.copy_starter_posts"), "", refLabel, true, null, false, false, false);
		// Marks the option as not a checkbox. The checked state computed from the request in
		// createCheckbox is then overridden to true.
		includeStarterPostsRadioButton.setIsCheckbox(false);
		includeStarterPostsRadioButton.setIsChecked(true);
		includeStarterPostsRadioButton.setElementId("excludeStarterPostsFalseId");
		includeStarterPostsRadioButton.setValue(Boolean.FALSE.toString());
		discussionBoardOptions.add(includeStarterPostsRadioButton);

		// This option keeps the checked state computed from the request, since only the first
		// option is forced on.
		ContentCheckBox excludeStarterPostsRadioButton = createCheckbox(request, "excludeStarterPosts", bundle.getString("jsp.copy.discussionboard.copy_forums_only"), "", refLabel, true, null, false, false, false);
		excludeStarterPostsRadioButton.setIsCheckbox(false);
		excludeStarterPostsRadioButton.setElementId("excludeStarterPostsTrueId");
		excludeStarterPostsRadioButton.setValue(Boolean.TRUE.toString());
		discussionBoardOptions.add(excludeStarterPostsRadioButton);
	}


    /**
     * When a valid primary node is known, this answers with the node's tool-enabled setting for
     * the course or organization type. Otherwise it asks system-level enablement. A
     * ToolSettingsException hides the tool by returning false, and any other exception becomes a
     * JspTagException.
     */
    private boolean isToolAvailable(String application) throws JspTagException {
        try {
            if(Id.isValidPkId(_primaryNodeId)) {  
                ToolSettings nodeSettings = ToolSettingsManagerFactory.getInstance().loadToolSettings(_primaryNodeId,
                    _isCourse ? ToolSettings.Type.Course : ToolSettings.Type.Organization,
                    application);
                
                return nodeSettings.getToolEnabledSetting().isAvailable();
            } else {
                return _isCourse
                    ? NavigationApplicationUtil.isCourseAppSystemEnabled(application)
                    : NavigationApplicationUtil.isOrgAppSystemEnabled(application);
            }
        } catch(ToolSettingsException e) {
            return false;
        } catch (Exception e) {
            throw getJspTagException(e);
        }
    }
    
    /**
     * Resolves the label key through the bundle, then uses no spacer.
     */
    private ContentCheckBox createCheckbox(HttpServletRequest request, BbResourceBundle bundle, String contentName, 
            String contentLabel, String onClick, String refLabel, boolean includeInSelectAll, boolean commonCartridgeCompatible) {
        return createCheckbox(request, contentName, bundle.getString(contentLabel), onClick, refLabel, false, includeInSelectAll, commonCartridgeCompatible);
    }


    /**
     * Fills in no extra description and leaves the box enabled.
     */
    private ContentCheckBox createCheckbox(HttpServletRequest request, String contentName, String contentLabel, 
            String onClick, String refLabel, boolean useSpacer, boolean includeInSelectAll, boolean commonCartridgeCompatible) {
        return createCheckbox(request, contentName, contentLabel, onClick, refLabel, useSpacer, null, false, includeInSelectAll, commonCartridgeCompatible);
    }

    /**
     * Common constructor for major creation paths for a checkbox.
     * 
     * @param request
     * @param contentName
     * @param contentLabel
     * @param onClick
     * @param refLabel
     * @param useSpacer
     * @param additionalDescription
     * @param isDisabled
     * @param includeInSelectAll
     * @param commonCartridgeCompatible
     */
    private ContentCheckBox createCheckbox(HttpServletRequest request, String contentName, String contentLabel, 
            String onClick, String refLabel, boolean useSpacer, String additionalDescription, boolean isDisabled, 
            boolean includeInSelectAll, boolean commonCartridgeCompatible) {
        // The initial checked state is computed here from the checkbox name, so callers only
        // override it explicitly.
        return new ContentCheckBox(contentName, contentLabel, onClick, isChecked(request, contentName), 
                refLabel, useSpacer, additionalDescription, isDisabled, includeInSelectAll, commonCartridgeCompatible);
    }

    
    /**
     * Configured components take priority. Otherwise the request parameter must equal "on", the
     * value a browser submits for a checked box without its own value; for example, content=on
     * gives true and content=true gives false.
     */
    public boolean isChecked(HttpServletRequest request, String name) {
    	if (isChecked(name)) {
    		return true;
    	} else {
    		String value = request.getParameter(name);
    		return (value != null && value.equals("on"));
    	}
    }
    
    
    
    private boolean isChecked(String componentName) {
        // A null list means nothing is preselected from configuration.
        return (_checkedComponents != null) ? _checkedComponents.contains(componentName) : false;
    }
    
    
    /**
     * Save a list of toc ids
     * @param tocList
     * @return list of toc ids
     */
    public List<String> getTocIdList(List<CourseToc>tocList) {
        // Returns a new list each time; null input gives an empty list. It uses the same target
        // filter as getHtml's child checkboxes.
        ArrayList<String> tocIdList = new ArrayList<String>();
        if (null != tocList) {
            for (CourseToc ct : tocList) {
                if(ct.getTargetType() == CourseToc.Target.CONTENT || ct.getTargetType() == CourseToc.Target.CONTENT_ITEM || ct.getTargetType() == CourseToc.Target.MODULE)
                    tocIdList.add(ct.getId().toExternalString());
            }
        }
        return tocIdList;
    }
    
    /**
     * Only per-render data and display options are cleared. _isCourse, _isCourseCopy, _formName,
     * _checkedComponents and _isOrgContext persist across uses unless set again.
     */
    private void reset() 
    {
        _courseId = null;
        _primaryNodeId = null;
        _courseTocIdList = new ArrayList<String>();
        _contentCheckBoxList = new ArrayList<ContentCheckBox>();
        
        //reset visibility/availability configuration options
        _isShowAlignmentCourseMaterial = true;
        _isShowGranularSettings = false;
        
        _preselectHistoricImportSettings = false;
        _preselectHistoricCopySettings = false;
    }
    
    /**
     * Loads the TOC only when the course has no integration record or its integration is
     * converted, and records the filtered ids as a side effect. A null course or an unconverted
     * integration yields an empty list and leaves _courseTocIdList unchanged.
     */
    private List<CourseToc> getCourseToc() throws PersistenceException {   
        if(null != _courseId) {   
            // We need to see if the source course has been converted. If not, then we have nothing to provide for the Course TOC 
            CourseIntegrationManager crsIntMgr = CourseIntegrationManagerFactory.getInstance();
            CourseLmsIntegration srcCrsLmsInt = crsIntMgr.getCourseIntegration(_courseId);
                        
            if(null == srcCrsLmsInt || srcCrsLmsInt.isConverted()) {
                CourseTocDbLoader tocLoader = CourseTocDbLoader.Default.getInstance();
                List<CourseToc> courseToc = tocLoader.loadByCourseId(_courseId);
                
                _courseTocIdList = getTocIdList(courseToc);
                return courseToc; 
            }            
        }
            
        return new ArrayList<CourseToc>();    
    }
    
    private static JspTagException getJspTagException(Exception e) {
        // The message embeds the exception's string form, and the exception is also kept as the
        // cause.
        return new JspTagException("Exception in ContentCheckboxListTag: " + e, e);
    }
    
    /**
     * Orders by label with String.compareTo, which is case-sensitive, so uppercase initials sort
     * before lowercase ones.
     */
    private static class ContentCheckBoxComparator implements Comparator<ContentCheckBox>, Serializable {
        private static final long serialVersionUID = 3229379544513920456L;

        @Override
        public int compare(ContentCheckBox o1, ContentCheckBox o2) {
            return o1.getLabel().compareTo(o2.getLabel());
        }
    }
    
    /**
     * Builds a custom area request parameter.
     * @param name
     * @return String
     */
    public static String getCustomAreaRequestParameter(String name) {
        // For example, "abc" becomes "customArea(abc)".
        return P_CUSTOM_AREA_PREFIX + name + ")";
    }
    
    /**
     * Passed in string is a custom area request parameter.
     * @param name
     * @return boolean
     */
    public static boolean isCustomAreaRequestParameter(String name) {
        // Only the prefix is checked; the closing parenthesis is not required.
        return name.startsWith(P_CUSTOM_AREA_PREFIX);
    }
    
    /**
     * Override the default behavior for determining whether the Course Id specified is a Course or Organization.
     * @param isCourse Boolean indicating whether the Course ID passed in is a Course or Organization
     */
    public void setIsCourse(boolean isCourse) {
    	// A later setCourseId with a valid id replaces this value, so for it to hold it must be
    	// set after the course id.
    	_isCourse = isCourse;
    }


    /**
     * Determine which components should be shown as checked.
     * @param checkedComponents
     */
	public void setCheckedComponents(List<String> checkedComponents) {
		// The list is kept as passed. Its entries are matched against checkbox names such as
		// "content", a "toc" element name or a custom area name.
		this._checkedComponents = checkedComponents;
	}
	
	
	public List<String> getCheckedComponents() {
		return this._checkedComponents;
	}


	/**
	 * @param isOrgContext the _isOrgContext to set
	 */
	public void setIsOrgContext(boolean isOrgContext) {
		// Only selects the organization variant of the settings warning and of the possible
		// granular inclusions; reset leaves it unchanged.
		this._isOrgContext = isOrgContext;
	}

    public boolean isShowGranularSettings() {
        return _isShowGranularSettings;
    }


    public void setIsShowGranularSettings(boolean isShowGranularSettings) {
        // When true, the rollup gets no warning and the entitled individual settings are listed
        // after it. reset sets it back to false.
        this._isShowGranularSettings = isShowGranularSettings;
    }


	public boolean isPreselectHistoricImportSettings() {
		return _preselectHistoricImportSettings;
	}


	public void setPreselectHistoricImportSettings(
			boolean _preselectHistoricImportSettings) {
		// Read by getHtml for the Settings onclick and the renderer; reset sets it back to false.
		this._preselectHistoricImportSettings = _preselectHistoricImportSettings;
	}


	public boolean isPreselectHistoricCopySettings() {
		return _preselectHistoricCopySettings;
	}


	public void setPreselectHistoricCopySettings(
			boolean _preselectHistoricCopySettings) {
		// Read by getHtml for the Settings onclick and the renderer; reset sets it back to false.
		this._preselectHistoricCopySettings = _preselectHistoricCopySettings;
	}    
}
