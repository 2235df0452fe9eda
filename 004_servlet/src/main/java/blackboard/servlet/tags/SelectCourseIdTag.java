package blackboard.servlet.tags;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.impl.CrossListFilterMode;
import blackboard.platform.intl.JsResource;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.intl.MessageArgList;
import blackboard.platform.intl.MessageArgument;
import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.renderer.ngui.content.ButtonBrowseRenderer;
import blackboard.servlet.renderer.ngui.content.SelectCourseIdRenderer;
import blackboard.servlet.renderer.ngui.datacollection.DataElementRenderer;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.XSSUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This class is used in jsp pages to render the "select course" tag.
 *  
 */
public class SelectCourseIdTag extends TagSupport {
    /**
     * Name under which this tag is looked up as a request attribute; changing it breaks any code
     * that reads or writes that key.
     */
    public static final String REQUEST_ATTRIBUTE = "blackboard.webapps.blackboard.tags.SelectCourseIdTag";

    private static final String TAG_NAME = "SelectCourseIdTag";

    // short unique name of form
    private String _formName = "";

    // name, value and id for the text field control
    private String _tfName = "";

    // label on the control
    private String _label = "";

    // defines set of courses table rows.
    private String _selectionType = "";

    /**
     * When true the browse and clear links are not shown, because only a course id not already in
     * use is wanted.
     */
    private boolean _isNewCourseIdsOnly = false;

    // requesting user
    private String _userId = "";

    // if set, then its the default value, otherwise its set off request
    // parameter for _tfName
    private String _tfValue = "";

    // renders as hidden field
    private boolean _isReadOnly = false;

    // defines whether the field is required
    private boolean _isRequired = true;

    // defines whether to filter based on a supplied user
    private boolean _fromControlPanel = false;

    // defines the course types to return
    private String _courseType = "course";

    // defines whether to allow the selection of multiple agents to process
    private boolean _selectMultiple = false;

    // true if to scrub the text field upon initialization
    private boolean _bCleared = false;

    // true if the browse is to be rendered as a button rather than an ahref.
    private boolean _bIsButton = true;

    // This is passed through to SelectCourseIdRenderer
    private boolean _bUseDomains = true;

    // cross-list filtering for SelectAgent queries
    private CrossListFilterMode _crossListFilterMode = CrossListFilterMode.SHOW_ALL;

    /**
     * Course left out of the search results; stays null unless a non-empty id is supplied.
     */
    private Id _excludeCourseId = null;

    private boolean _useLineItem = true;

    /**
     * Sets the cross-list filter mode used to filter the search results.
     * 
     * @param crossListFilterMode name of a {@link CrossListFilterMode} constant
     */
    public void setCrossListFilterMode(String crossListFilterMode) {
        // valueOf needs the exact constant name; any other string, including case variants, throws
        // IllegalArgumentException at tag attribute time.
        this._crossListFilterMode = CrossListFilterMode.valueOf(crossListFilterMode);
    }

    /**
     * Ensures that the text field gets set empty.
     * 
     */
    public void setIsCleared(boolean val) {
        _bCleared = val;
    }

    /**
     * Set this to false to render the browse link as a link rather than as a button.
     * 
     */
    public void setIsButton(boolean val) {
        this._bIsButton = val;
    }

    /**
     * Sets if the find course page should allow domains to be used to filter the search results.
     * 
     * @param bUseDomains
     */
    public void setIsDomainInUse(boolean bUseDomains) {
        this._bUseDomains = bUseDomains;
    }

    /**
     * An empty or null id leaves the exclusion unset, so the renderer receives an empty string
     * rather than an id.
     */
    public void setExcludeCourseId(String courseId) throws PersistenceException {
        if (StringUtil.notEmpty(courseId)) {
            // Turns the external course id string into an Id of the course data type; a badly
            // formed id surfaces as PersistenceException here.
            _excludeCourseId = Id.generateId(Course.DATA_TYPE, courseId);
        }
    }

    /**
     * Returns the form name of the course search page
     * 
     * @return Returns the _formName.
     */
    public String getFormName() {
        return _formName;
    }

    /**
     * Returns the value for the tag
     * 
     * @return Returns the _tfValue.
     */
    public String getTfValue() {
        return _tfValue;
    }

    /**
     * Sets the _formName.
     * 
     * @param _formName The _formName to set.
     */
    public void setFormName(String _formName) {
        this._formName = _formName;
    }

    /**
     * Sets the _tfValue.
     * 
     * @param tfValue The _tfValue to set.
     */
    public void setTfValue(String tfValue) {
        _tfValue = tfValue;
    }

    /**
     * Returns the name of the tag as stored in the form and on the query string
     * 
     * @return Returns the _tfName.
     */
    public String getTfName() {
        return _tfName;
    }

    /**
     * Sets the _tfName.
     * 
     * @param _tfName The _tfName to set.
     */
    public void setTfName(String _tfName) {
        this._tfName = _tfName;
    }

    /**
     * Returns the label displayed on the UI
     * 
     * @return Returns the _label.
     */
    public String getLabel() {
        return _label;
    }

    /**
     * Sets the _label.
     * 
     * @param label The _label to set.
     */
    public void setLabel(String label) {
        _label = label;
    }

    /**
     * @return Returns the _isNewCourseIdsOnly.
     */
    public boolean getIsNewCourseIdsOnly() {
        return _isNewCourseIdsOnly;
    }

    /**
     * Returns the _selectionType
     * 
     * @return Returns the _selectionType.
     */
    public String getSelectionType() {
        return _selectionType;
    }

    /**
     * Returns the userId of the requesting user.
     * 
     * @return Returns the _userId.
     */
    public String getUserId() {
        return _userId;
    }

    /**
     * True if the contents of this tag should be only a course id that is not in use.
     * 
     * @param isNewCourseIdsOnly The _isNewCourseIdsOnly to set.
     */
    public void setIsNewCourseIdsOnly(boolean isNewCourseIdsOnly) {
        this._isNewCourseIdsOnly = isNewCourseIdsOnly;
    }

    /**
     * Sets the _selectionType.
     * 
     * @param selectionType The _selectionType to set.
     */
    public void setSelectionType(String selectionType) {
        this._selectionType = selectionType;
    }

    /**
     * Sets the _userId.
     * 
     * @param userId The _userId to set.
     */
    public void setUserId(String userId) {
        _userId = userId;
    }

    /**
     * @return this is readonly, aka hidden field
     */
    public boolean getIsReadOnly() {
        return _isReadOnly;
    }

    /**
     * True if the contents of this tag should be a hidden field.
     * 
     * @param isReadOnly The _isReadOnly to set.
     */
    public void setIsReadOnly(boolean isReadOnly) {
        this._isReadOnly = isReadOnly;
    }

    /**
     * @return this is mandatory
     */
    public boolean getIsRequired() {
        return _isRequired;
    }

    /**
     * True if the contents of this tag is a required field.
     * 
     * @param isRequired The _isRequired to set.
     */
    public void setIsRequired(boolean isRequired) {
        this._isRequired = isRequired;
    }

    /**
     * @return _fromControlPanel
     */
    public boolean getFromControlPanel() {
        return _fromControlPanel;
    }

    /**
     * Sets the _fromControlPanel.
     * 
     * @param fromControlPanel The _fromControlPanel to set.
     */
    public void setFromControlPanel(boolean fromControlPanel) {
        this._fromControlPanel = fromControlPanel;
    }

    /**
     * @return String
     */
    public String getCourseType() {
        return _courseType;
    }

    /**
     * Sets the _courseType.
     * 
     * @param courseType The _courseType to set.
     */
    public void setCourseType(String courseType) {
        this._courseType = courseType;
    }

    /**
     * @return _selectMultiple
     */
    public boolean isSelectMultiple() {
        return _selectMultiple;
    }

    /**
     * Sets the _selectMultiple.
     * 
     * @param selectMultiple The _selectMultiple to set.
     */
    public void setSelectMultiple(boolean selectMultiple) {
        this._selectMultiple = selectMultiple;
    }

    public void setUseLineItem(boolean useLineItem) {
        _useLineItem = useLineItem;
    }

    /**
     * Set default parameters
     */
    public void init() {

        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

        // If no value was supplied, take it from the request parameter
        // and filter it
        if (StringUtil.isEmpty(_tfValue)) {
            // getParameter is read twice; a missing parameter becomes an empty string, so the
            // field never renders "null".
            _tfValue = (request.getParameter(_tfName) == null) ? "" : request.getParameter(_tfName);

            if (StringUtil.notEmpty(_tfValue)) {
                // The XSS filter runs before the text escape; swapping them would have the filter
                // see already escaped text. Only request-sourced values are filtered, while a
                // value set by the page is used as given.
                _tfValue = XSSUtil.filter(_tfValue);
                _tfValue = TextFormat.escape(_tfValue);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
     */
    @Override
    public int doStartTag() {

        // Pulls the default value off the request before the body is evaluated.
        init();

        return EVAL_BODY_INCLUDE;

    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
     */
    @Override
    public int doEndTag() throws JspTagException {

        try {
            StringBuilder html = new StringBuilder();
            // Writes the whole fragment at once, so a rendering failure leaves nothing partial in
            // the output.
            html.append(getHtml());
            String theSelectCourseIdHtml = html.toString();
            pageContext.getOut().write(theSelectCourseIdHtml);
        } catch (Exception exp) {
            LogServiceFactory.getInstance().logError("Exception: ", exp);
            // The tag name in the message identifies which tag failed in the page error.
            throw new JspTagException("Exception in " + TAG_NAME + ": " + exp);
        }

        // Reset runs only after a successful write; when an exception is thrown the fields keep
        // their values until the next setters overwrite them.
        reset();

        return EVAL_PAGE;
    }

    /**
     * Builds the browse and clear links, the course id field and the surrounding labelled row,
     * returning the row's HTML.
     */
    public String getHtml() throws Exception {
        MessageArgList msgList = new MessageArgList();
        msgList.put("text", new MessageArgument(_label, MessageArgument.Type.STRING));

        // SupportedTypes:
        // 1. ALL (default)
        // 2. COURSES
        // 3. CLUBS
        String sourceType = "ALL";
        // Any courseType other than "org" or "course" falls back to searching ALL sources.
        if ("org".equals(_courseType)) {
            sourceType = "CLUBS";
        } else if ("course".equals(_courseType)) {
            sourceType = "COURSES";
        }

        // Set courseId field as readonly (Hidden field) or text field
        String fieldType = "text";
        // A read-only field is emitted as a hidden input, so its value still posts with the form.
        if (_isReadOnly) {
            fieldType = "hidden";
        }

        // Setup the "Browse" link
        String url = "javascript:findCourse" + _tfName + "(&quot;" + _userId + "&quot;,&quot;" + _formName + "&quot;,&quot;"
                + JsResource.encode(_tfName) + "&quot;);";

        // Setup the browseHtml
        String _buttonBrowseHtml = this.getButtonBrowseHtml(url);
        // Button within "Clear" javascript 
        String _clearButtonBrowseHtml = this.getClearButtonBrowseHtml();
        boolean _displayBrowseHtml = false;
        // Browse is offered only when picking an existing course is possible: not for new ids and
        // not for a hidden field.
        if (!_isNewCourseIdsOnly && !_isReadOnly) {
            _displayBrowseHtml = true;
        }
        // Generate the <Browse> link within the "Course ID" column
        ButtonBrowseRenderer browseRenderer = new ButtonBrowseRenderer(_displayBrowseHtml, _tfName, _userId, _formName,
                _bIsButton, url, _buttonBrowseHtml, _bCleared, _clearButtonBrowseHtml);
        String browseHtml = browseRenderer.render();
       
        // Generate the field within the "Course ID" column
        SelectCourseIdRenderer renderer = new SelectCourseIdRenderer(_tfName, _label, _bUseDomains, _selectMultiple,
                sourceType, _courseType, _fromControlPanel, _isRequired, _isReadOnly, _tfValue, fieldType, browseHtml);

        // Filter the search results based on the provided crossListFilterMode value.
        renderer.setCrossListFilterMode(_crossListFilterMode.name());

        // Filtering of search results based on the ID of the course being excluded.
        renderer.setExcludeCourseId((_excludeCourseId == null) ? "" : _excludeCourseId.toExternalString());

        // Generate the "Course Id" label with enclosing differentiators depending on if it is a required field. 
        // Also, generate the column divisions.
        DataElementRenderer dataElementRenderer = new DataElementRenderer(_label, _tfName, _isRequired, false,
                renderer.render(), "", false);

        // A line item is the default; only an explicit false changes the renderer.
        if (!_useLineItem) {
            dataElementRenderer.setIsLineItem(false);
        }

        return dataElementRenderer.render();
    }

    /*
     * Creates an inline ButtonTag to be used as the "Browse" link.
     */
    private String getButtonBrowseHtml(String url) throws Exception {

        ButtonTag button = new ButtonTag();
        button.setAction("LINK");
        button.setType("INLINE");
        // The same localized label is used for both the visible name and the alt text.
        button.setName(LocalizationUtil.getBundleString("tags", "button.label.browse"));        
        button.setAlt(LocalizationUtil.getBundleString("tags", "button.label.browse"));
        button.setTargetUrl(url);
        return button.getHtml().toString();

    }
    
    
    /*
     * Creates an inline ButtonTag to be used as the "Clear" link.
     */
    private String getClearButtonBrowseHtml() throws Exception {

    	// Setup the href link
        String url = "javascript:clear('" + JsResource.encode(_tfName) + "');";
        ButtonTag button = new ButtonTag();
        button.setAction("LINK");
        button.setType("INLINE");
        button.setName(LocalizationUtil.getBundleString("tags", "button.label.clear"));        
        button.setAlt(LocalizationUtil.getBundleString("tags", "button.label.clear"));
        button.setTargetUrl(url);
        return button.getHtml().toString();

    }    

    /**
     * Resets all the default object variables.
     *  
     */
    private void reset() {
        // the tag object isn't destroyed, it is simply reused,
        // so its state has to be cleared after each use.
        _formName = "";
        _tfName = "";
        _label = "";
        _selectionType = "";
        _isNewCourseIdsOnly = false;
        _userId = "";
        _tfValue = "";
        _isReadOnly = false;
        _isRequired = true;
        _fromControlPanel = false;
        _courseType = "course";
        _selectMultiple = false;

        _bCleared = false;
        _bIsButton = true;
        _bUseDomains = true;
        _excludeCourseId = null;
        _crossListFilterMode = CrossListFilterMode.SHOW_ALL;
        _useLineItem = true;
    }

}
