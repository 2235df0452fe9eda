package blackboard.servlet.tags.ngui.contentlist;

import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.content.ContentHandlerWrapper;
import blackboard.data.course.CourseMembership;
import blackboard.data.coursemap.CourseNavigationUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.platform.content.ContentUserManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.servlet.JspResourceHelper;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.ngui.ContentListItem;
import blackboard.servlet.helper.BaseListHelper;
import blackboard.servlet.helper.PagedListHelper;
import blackboard.servlet.renderer.Renderer;
import blackboard.servlet.renderer.ngui.PagedRendererDelegate;
import blackboard.servlet.renderer.ngui.contentlist.ContentListItemRendererFactory;
import blackboard.servlet.renderer.ngui.contentlist.ContentListRendererFactory;
import blackboard.servlet.tags.ngui.container.BaseListContainerTag;
import blackboard.servlet.tags.ngui.list.ListOptionsTag;
import blackboard.servlet.util.ContentRendererUtil;
import blackboard.servlet.util.DisplayModeUtil;
import blackboard.servlet.util.IExternalTagAdaptor;
import blackboard.servlet.util.PagingInfo;
import blackboard.text.content.ContentUtil;
import blackboard.util.BundleUtil;
import blackboard.util.CollectionUtils;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.UrlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

/**
 * Handler for &lt;bbNG:contentList /&gt;.
 *
 */
@SuppressWarnings("serial")
public class ContentListTag extends BaseListContainerTag implements
		PagedRendererDelegate {
	/**
	 * The display mode
	 */
	public enum DisplayMode {
		/**
		 * Icon And Text
		 */
		iconAndText,
		/**
		 * Text only
		 */
		text,
		/**
		 * Icon only
		 */
		icon
	};

	/**
	 * The list type
	 */
	public enum Type {
		/**
		 * A content list
		 */
		Content,
		/**
		 * A staff information list
		 */
		StaffInfo
	};

	/**
	 * The list id used when none was set
	 */
	public static final String CONTENT_LIST_DEFAULT_NAME = "content_listContainer";

	/**
	 * Returns the session key to use for a list with the given id.
	 * @param listId the list id
	 * @return the session key to use
	 */
	public static final String getSessionKey(String listId) {
		// Keys are namespaced per list id, e.g. "content_listContainer" gives
		// "contentList::content_listContainer".
		return "contentList::" + listId;
	}

	/**
	 * The drag and drop init js template for the icon view
	 */
	private static final String ICON_DRAG_DROP_INIT_JS_TEMPLATE = "new dragdrop.MultiColumnReordering('{0}', "
		+ "'{1}', {2}, '{3}', '{4}', '{5}', '{6}', '{7}', {8});";

	/**
	 * The Content List Init Js template
	 */
	private static final String CONTENT_LIST_INIT_JS_TEMPLATE =
		"contentList.courseId = '{0}';";

	/**
	 * True if this list is designer, false otherwise
	 */
	private boolean _designer = false;

	/**
	 * The display mode property
	 */
	private DisplayMode _displayMode = DisplayMode.iconAndText;

	/**
	 * List of content items
	 */
	private List<Content> _contentItems = null;

	/**
	 * List of content ids that have rules
	 */
	private List<Id> _contentIdsWithRules = null;

	/**
	 * List of contentListtItems
	 */
	private List<ContentListItem> _contentListItems = null;

	/**
	 * display individual content property
	 */
	private boolean _displayIndividualContent = false;

	/**
	 * The type of content list
	 */
	private Type _type = Type.Content;
	
	/**
	 * If not null, show collapse/expand controls for direct sub-items of this folder.
	 */
	private Id _collapseExpandFolderId = null;
	
	/**
	 * List Url
	 */
	private String _listUrl = null;

	/**
	 * Whether enable paging scheme or not
	 */
	private boolean _enablePaging = false;

	/**
	 * Number of records which are currently displayed
	 */
	private int _pagedRecordCount = -1;

	/**
	 * Whole record count of items which may be displayed when paging scheme is used
	 */
	private int _fullRecordCount = -1;

	/**
	 * Whether the display paging controls or not
	 */
	private boolean _displayPagingControls = true;

	/**
	 * Base url of the paged list
	 */
	private String _url = null;

	/**
	 * Paging helper, created in init() when paging is enabled
	 */
	private PagedListHelper _pagedListHelper = null;

	/**
	 * Paging information passed to the paging helper
	 */
	private PagingInfo _pagingInfo = null;

	/**
	 * The base session key for this list.
	 */
	private String _sessionKeyBase;

	private String _cssClass;

	/**
	 * @see blackboard.servlet.tags.BaseTag#init()
	 */
	@Override
	public void init(){
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

		// Uses whatever _listId holds at this point; doStartTag assigns the default id when none
		// was set.
		_sessionKeyBase = getSessionKey(_listId);

		if (_enablePaging){
			// The helper, and with it the list url, exists only when paging is enabled; the paging
			// code in doEndTag and recalculateListUrl depends on it.
			_pagedListHelper = new PagedListHelper(
				_pagingInfo,
				_pagedRecordCount,
				_fullRecordCount,
				_sessionKeyBase,
				false,
				false,
				request);

			// Unlike recalculateListUrl, this passes true for the last argument.
			_listUrl = _pagedListHelper.getListUrl(_url, request, null, true);
		}
		super.init();
	}

	/**
	 * @see blackboard.servlet.tags.ngui.container.BaseListContainerTag#doStartTag()
	 */
	@Override
	public int doStartTag() throws JspException {
		try {
			//Default the listId to 'content_listContainer' if it was not set
			if (StringUtil.isEmpty(_listId)) {
				_listId = CONTENT_LIST_DEFAULT_NAME;
			}

			super.doStartTag();

			// A designer list that reorders whole items needs a label for what is moved; an
			// individual-content view has no reordering, so the label is only demanded otherwise.
			if (_designer && !_displayIndividualContent && StringUtil.isEmpty(_reorderType)) {
				throw new IllegalArgumentException("Must specify a label for the type of "
						+ "item being reordered (reorderType).");
			}

			if (this._enablePaging){
				// Both counts start at -1 and -1 means "not set", so a caller that passes -1 on
				// purpose is rejected here as well.
				if (_pagedRecordCount == -1 || _fullRecordCount == -1){
					throw new IllegalArgumentException("If paging is enabled, "
						+ "you must specify both of the paging parameters: "
						+ "pagedRecordCount and fullRecordCount");
				}

				if (StringUtil.isEmpty(_url)){
					throw new IllegalArgumentException("If paging is enabled, "
						+ "you must specify the url parameter");
				}

				// With paging on, rows must arrive through addContentListItem; a contentItems list
				// would bypass the paging helper, so it is refused rather than ignored.
				if (CollectionUtils.notEmpty(_contentItems)) {
					throw new IllegalArgumentException(
							"You can't use the 'contentItems' parameter if paging is enabled");
				}
			}
			else {
				// Process the content items given to this tag and create the associated ContentListItems
				processContentItems();
			}

			// Evaluate the body
			return 2;
		}
		catch(Exception e) {
			// Validation failures from IllegalArgumentException reach the page as JspException.
			throw new JspException(e);
		}
	}

	/**
	 * @see blackboard.servlet.tags.BodyTagSupport#doEndTag()
	 */
	@Override
	public int doEndTag() throws JspException {
		try {
			JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
			BbResourceBundle ngTagsBundle = BundleManagerFactory.getInstance().getBundle("ng_tags");

			// Add inventoryList.js file
			addJsFile("/javascript/ngui/inventoryList.js");

			boolean isEmpty = false;

			// Emptiness is decided before the parent end tag runs and before rendering, and it
			// suppresses both paging controls and drag and drop.
			if (_contentListItems == null || _contentListItems.isEmpty()) {
				isEmpty = true;
			}

			// The user's current content view mode overrides any displayMode attribute, but only
			// for lists built from contentItems; lists filled through addContentListItem keep the
			// attribute value.
			if (_contentItems != null) {
				String contentViewMode = DisplayModeUtil.getCurrentContentViewMode();
				if (contentViewMode.equals(Content.ContentView.ICON_ONLY.toFieldName())) {
					_displayMode = DisplayMode.icon;
				}
				else if (contentViewMode.equals(Content.ContentView.TEXT_ONLY.toFieldName())) {
					_displayMode = DisplayMode.text;
				}
				else {
					_displayMode = DisplayMode.iconAndText;
				}
			}

			// Render the parent bbNG:listContainer end tag
			super.doEndTag();

			// Initialize an empty renderer
			Renderer renderer = null;

			boolean showPaging = _displayPagingControls && !isEmpty;

			boolean showEditPaging = _displayPagingControls && !isEmpty;

			String editPaging = "";

			String editPagingTop = "";

			String top = "";

			String bottom = "";

			if (this._enablePaging){
				String pagingControlSnippet = "new inventoryList.PagingController(\"" +
					_listId + "\"," +
					_pagedListHelper.getResultsPerPage() + "," +
					_pagedListHelper.getPageIndex() + ", false);";

				addOnLoadJsSnippet(pagingControlSnippet);

				// Paging controls are hidden when every row fits on one page or results per page
				// is negative, e.g. 20 rows at 25 per page shows no controls, 30 rows at 25 per
				// page shows them.
				if (_pagedListHelper.getResultsPerPage() < 0
						|| _pagedListHelper.getCollectionSize() <= _pagedListHelper.getResultsPerPage()) {
					showPaging = false;
				}

				//Use a default empty options tag if it wasn't set.
				if (_listOptionsRenderer == null) {
					ListOptionsTag emptyOptionsTag = new ListOptionsTag();
					setListOptionsRenderer(emptyOptionsTag.getRenderer(this));
				}

				top = _listOptionsRenderer.renderTop(showPaging);

				bottom = _listOptionsRenderer.renderBot(showPaging);

				if(showEditPaging) {
					editPaging = _listOptionsRenderer.renderEditPaging();
					editPagingTop = _listOptionsRenderer.renderEditPagingTop();
				}
			}

			if (!isEmpty) {
				if (_designer) {
					// Initialize drag and drop if we are an editable list but don't show detailed
					// content items
					if (!_displayIndividualContent) {
						// Checked only here, and only for a non-empty designer list that reorders,
						// because that is the only path that emits the reordering script.
						if (StringUtil.isEmpty(_reorderingUrl)) {
							throw new IllegalArgumentException(
								"reorderingAction must be specified for a reorderable list");
						}

						// Add Javascript
						resourceIncludeUtil.addJsFile("/javascript/scriptaculous/version_pinned_scriptaculous.js");
						resourceIncludeUtil.addJsFile("/javascript/ngui/dragdrop.js");
						resourceIncludeUtil.addJsFile("/javascript/cookie.js");

						// The text and icon-and-text layouts reorder a single column of li rows by
						// their div handle with 11 arguments; the icon layout uses the
						// multi-column template with 9 arguments and a span handle. The argument
						// arrays must stay in step with the {n} placeholders of each template.
						if (_displayMode == DisplayMode.text || _displayMode == DisplayMode.iconAndText) {
							resourceIncludeUtil.addOnLoadJsSnippet(
								"new dragdrop.ListReordering('{0}', '{1}', {2}, '{3}', '{4}', '{5}', '{6}', '{7}', {8}, '{9}', {10});",
								new String[] { _listId,
										"pageListReorderControls",
										"true",
										"li",
										"item",
										"div",
										_reorderingUrl,
										_contextParameters,
										String.valueOf(System.currentTimeMillis()),
										"",
										String.valueOf(_mayBeNested) });
						} else {
							resourceIncludeUtil.addOnLoadJsSnippet(
								ContentListTag.ICON_DRAG_DROP_INIT_JS_TEMPLATE,
								new String[] { _listId,
										"pageListReorderControls",
										"true",
										"li",
										"reorder",
										"span",
										_reorderingUrl,
										_contextParameters,
										String.valueOf(System.currentTimeMillis()) });
						}

						// Add reorder messages
						JspResourceHelper.addDragDropMessages(resourceIncludeUtil, ngTagsBundle);

						// The course id is written into the page script, so this path needs a
						// course context.
						Context ctx = ContextManagerFactory.getInstance().getContext();

						// Add Collapse/expand details scripts to make DWR calls.
						resourceIncludeUtil.addJsFile("dwr_open/interface/ContentListDWRFacade.js");
						resourceIncludeUtil.addJsFile("/javascript/ngui/contentList.js");

						resourceIncludeUtil.addOnLoadJsSnippet(CONTENT_LIST_INIT_JS_TEMPLATE,
							new String[] { ctx.getCourseId().toExternalString() });

						resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "contentlist.hide.details");
						resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "contentlist.show.details");
					}
				}

				// LinkedHashMap keeps the rendered order of items; a repeated id overwrites the
				// earlier title but keeps its first position.
				Map<String, String> listItemsMap = new LinkedHashMap<String, String>();
				for (ContentListItem i : _contentListItems) {
					listItemsMap.put(i.getId(), i.getTitle());
				}

				// For each content item we create a renderer
				List<Renderer> contentListItemRenderers = new ArrayList<Renderer>();
				for (ContentListItem i : _contentListItems) {
					contentListItemRenderers.add(
						ContentListItemRendererFactory.getContentListItemRenderer(
								_displayMode, _type, i, _designer, _displayIndividualContent));
				}
				//Render the content list
				renderer = ContentListRendererFactory.getContentListRenderer(
					_listId,
					_displayMode,
					_type,
					contentListItemRenderers,
					_designer,
					_reorderType,
					getEmptyMsg(),
					listItemsMap,
					_displayIndividualContent,
					_listOptionHeaderTopHtml,
					_listOptionHeaderBotHtml,
					_listActionBarTopHtml,
					_listActionBarBottomHtml,
					_enablePaging,
					top,
					bottom,
					editPaging,
					editPagingTop,
					_cssClass);
			}
			else {
				renderer = ContentListRendererFactory.getContentListRenderer(_listId,
						_displayMode,
						_type,
						null,
						_designer,
						_reorderType,
						getEmptyMsg(),
						null,
						_displayIndividualContent,
						_listOptionHeaderTopHtml,
						_listOptionHeaderBotHtml,
						_listActionBarTopHtml,
						_listActionBarBottomHtml,
						_enablePaging,
						top,
						bottom,
						editPaging,
						editPagingTop,
						_cssClass);
			}

			// reset() runs only after a successful render; any failure is rethrown as JspException
			// before it is reached.
			renderer.render(pageContext.getOut());
			reset();
			return EVAL_PAGE;
		}
		catch(Exception e)
		{
			throw new JspException(e);
		}
	}

	/**
	 * @see blackboard.servlet.tags.ngui.container.BaseListContainerTag#reset()
	 */
	@Override
	protected void reset() {
		// Returns the per-use attributes to their declared defaults so a reused handler instance
		// does not carry items, paging or designer state into the next tag.
		super.reset();
		_contentListItems = null;
		_designer = false;
		_displayMode = DisplayMode.iconAndText;
		_contentItems = null;
		_contentIdsWithRules = null;
		_displayIndividualContent = false;
		_type = Type.Content;
		_collapseExpandFolderId = null;
		_pagedRecordCount = -1;
		_listUrl = null;
		_fullRecordCount = -1;
		_enablePaging = false;
		_displayPagingControls = true;
		_url = null;
	}

	/**
	 * Creates a ContentListItem for each of the content items given to this tag.
	 * @throws Exception
	 */
	public void processContentItems() throws Exception {

		// A null or empty contentItems list adds no items, so the list renders its empty message.
		if (null == _contentItems || _contentItems.isEmpty()) return;
		
		Context ctx = ContextManagerFactory.getInstance().getContext();
		CourseMembership cm = ctx.getCourseMembership();
		ContentHandlerWrapper contentHandlerWrapper = ContentHandlerWrapper.getDefaultInstance();
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		
		String strArea = request.getParameter("area"),
			   strTabId = request.getParameter("tab_id"),
			   strCourseId = ctx.getCourseId().getExternalString();
		// Tab content is recognised only when both the area and tab_id request parameters are
		// present; both are passed on to the designer context menu.
		boolean isTabContent = RequestUtil.isNotNull(strArea) && RequestUtil.isNotNull(strTabId);
		Set<Id> hiddenItems = getHiddenContentItems(cm);

		// strip html from content title if necessary
		for (Content content : _contentItems) {
			String contentIdStr = content.getId().getExternalString();
			// The title is escaped when it is not valid HTML before it is wrapped in the coloured
			// span, since the span markup itself is raw HTML.
			String contentTitleStr = TextFormat.escapeIfInvalidHTML(content.getTitle());
			ContentListItem item = new ContentListItem();

			item.setId(contentIdStr);
			if (ContentRendererUtil.hasValidLink(content)) {
			    item.setTitle("<span style=\"color:" + content.getTitleColor() + ";\">" + contentTitleStr + "</span>");
			    if(ContentHandlerInfo.ContentFile.getHandle().equals(content.getContentHandler())) {
					//if the content is file type, get the file url and set to ContentListItem
					try {
						List<ContentFile> contentFileList =
							ContentFileDbLoader.Default.getInstance().loadByContentId(content.getId());
						// Only the first file loaded for the content is used for the link.
						ContentFile contentFile = contentFileList.get(0);
						//Get the href url.
						String srcUrl = ContentUtil.getContentFileUrl(request, content, contentFile);
						//Set the href url
						item.setUrl(srcUrl);
					} catch (KeyNotFoundException e) {
						// A missing file record is wrapped as JspTagException, which doStartTag
						// wraps again as JspException.
						throw new JspTagException(e);
					}
					//set the href onclick
					item.setOnClick("this.href='" + ContentRendererUtil.renderContentTitle(
							request, ctx, content, _designer, _displayIndividualContent).toString() + "'");
			    }
			    else {
			    	//set the content's url
			    	item.setUrl(ContentRendererUtil.renderContentTitle(
						request, ctx, content, _designer, _displayIndividualContent).toString());
			    }
			}
			else {
				// set the message for either a disabled tool or an invalid file before updating the title and url
				String strMessage;
				// An unusable chat link shows the disabled-tool message; every other unusable item
				// is reported as an invalid file, and its url is left empty so no link is
				// rendered.
				if(content.getContentHandler().equals(ContentHandlerInfo.Chat.getHandle())) {
					strMessage = BundleUtil.getMessage("common", "common.link.disabled.tool");
				}
				else {
					strMessage = BundleUtil.getMessage("common", "common.file.invalid.file");
				}

				item.setTitle("<span style=\"color:" + content.getTitleColor() + ";\">" + contentTitleStr + strMessage + "</span>");
				item.setUrl("");
			}
			//set title color
			item.setTitleColor(content.getTitleColor());

			//open in new window
			boolean newWindow =
					_designer && content.getIsFolder() ? false :
						content.getLaunchInNewWindow();
			item.setIsNewWindow(newWindow);
			// update relative url to UI Tabs
			if (newWindow && StringUtil.notEmpty(item.getUrl()) 
					&& UrlUtil.isLocal(request.getServerName() , item.getUrl()))
				item.setUrl(UrlUtil.appendQueryParamStringToUrl(item.getUrl() , "target=blank"));

			item.setIsSampleContent(content.getIsSampleContent());

			//designer header
			if (_designer) {
				String contentContextMenuHtml = ContentRendererUtil.renderContentContextMenu(request, content, strCourseId, isTabContent, strArea, strTabId);
				item.setContextMenuHtml(contentContextMenuHtml);
			}
			//render headers html
			String headerHtml = ContentRendererUtil.renderHeaders(request, (HttpServletResponse) pageContext.getResponse(), ctx, content, _contentIdsWithRules, _designer);
			item.setHeaderHtml(headerHtml);

			//main content block
			StringBuilder bodyContents = new StringBuilder(ContentRendererUtil.renderMainContentBlock(request, (HttpServletResponse) pageContext.getResponse(), ctx, content,_designer));

			// This mode comes from ContentRendererUtil, not from _displayMode, and is what the
			// syllabus rule and the alignment adaptor see.
			DisplayMode displayMode = ContentRendererUtil.getDisplayMode();

			if (!_designer){
				// reset title for syllabus item
				if (content.getContentHandler().equals("resource/x-bb-syllabus") && !displayMode.equals(DisplayMode.icon)) {
					item.setTitle("");
				}
				// The reviewed toggle is only offered to users with a course membership and only
				// for viewers.
				if (content.getIsReviewable() && (cm != null)) {
					bodyContents.append(ContentRendererUtil.renderContentToggleReviewedLink(content));
				}
			}
			//set body content
			item.setBodyContents(bodyContents.toString());
			//set Icon_Url
			item.setIconUrl(contentHandlerWrapper.getIconListUrl(content));
			if (content.getContentHandler().equals("resource/x-bb-courselink")) {
				String strLinkIconText = BundleUtil.getMessage("common", "common.link.icon.text");
				String imgClass = "";
				// The item_icon class is added only in the text-and-icon view mode.
				if (DisplayModeUtil.getCurrentContentViewMode().equals(Content.ContentView.TEXT_ICON_ONLY.toFieldName())) {
					imgClass = " class='item_icon'";
				}
				item.setCourseLinkIcon(
						"<img title='" + strLinkIconText + "' " +
						"alt='" + strLinkIconText + "' " +
						"src='/images/ci/icons/file_link_ti.png'" +
						imgClass +
						"/>");
			}

			item.setAssociatedToolAvailable(CourseNavigationUtil.isAssociatedToolAvailable(content));

			// For the content item, render goal plugin alignments through the external tag adaptor
			Map<String, Object> attributeMap = new HashMap<String, Object>();
			attributeMap.put("content", content);
			attributeMap.put("displayMode", displayMode);
			attributeMap.put("displayIndividualContent", _displayIndividualContent);
			attributeMap.put("contentListItem", item);

			// Each item is passed to the goal alignment adaptor with its content, display mode and
			// the item itself, so the adaptor can change the item before it is added to the list.
			IExternalTagAdaptor adaptor = IExternalTagAdaptor.Factory
					.getInstance("blackboard.plugin.goal.tag.AlignmentPanelExternalTagAdaptor");
			adaptor.setAttributeMap(attributeMap);
			adaptor.setPageContext(pageContext);
			adaptor.render();

			// Configure collapse/expand fields
			configureCollapseExpandParameters(item, content, hiddenItems);

			//add content list item
			addContentListItem(item);
		}

	}
	
	/**
	 * @param cm
	 * @return the set of hidden content items for this user, if collapse/expand is configured for this list
	 */
	private Set<Id> getHiddenContentItems(CourseMembership cm) {
		// Without a collapse folder, a membership, or a valid membership id, nothing is hidden and
		// every item renders expanded.
		if (null == _collapseExpandFolderId || null == cm || !Id.isValid(cm.getId()))
			return Collections.emptySet();
		return ContentUserManagerFactory.getInstance().getHiddenContentItems(cm.getId(), _collapseExpandFolderId);
	}

	/**
	 * Configures the details defaults for the given item.
	 * @param item
	 * @param content
	 * @param hiddenItems
	 */
	private void configureCollapseExpandParameters(ContentListItem item, Content content, Set<Id> hiddenItems) {

		// Collapse controls appear on every item once a folder id is set; an item is collapsed
		// only when the user has hidden it.
		item.setShowCollapseExpand(null != _collapseExpandFolderId);
		if (!item.isShowCollapseExpand()) return;
		
		item.setCollapsed(hiddenItems.contains(content.getId()));
		if (item.isCollapsed()) {
			// Collapsed items keep their details in the page but hidden, so they can be shown
			// again on the client.
			item.setDetailsExtraStyle("display:none");
		}
	}
	
	/**
	 * Adds a contentListItem to the _contentListItems (if none exist it creates one)
	 * @param contentListItem the ContentListItem to add
	 */
	public void addContentListItem(ContentListItem contentListItem) {
		if (_contentListItems == null) {
			_contentListItems = new ArrayList<ContentListItem>();
		}
		_contentListItems.add(contentListItem);
	}

	/**
	 * Sets the passed in list of Content to be rendered
	 * @param contentItems the list to render
	 */
	public void setContentItems(List<Content> contentItems) {
		_contentItems = contentItems;
	}

	/**
	 * Sets the list of content ids which have rules
	 * @param contentIdsWithRules the list of content ids which have rules
	 */
	public void setContentIdsWithRules(List<Id> contentIdsWithRules) {
		_contentIdsWithRules = contentIdsWithRules;
	}

	/**
	 * Sets a display mode for the contentlist. Possible values match the ContentListTag.DisplayMode enum.
	 * @param displayMode the displayMode to set
	 */
	public void setDisplayMode(String displayMode) {
		// Enum.valueOf is case-sensitive and throws IllegalArgumentException for a name other than
		// iconAndText, text or icon.
		_displayMode = DisplayMode.valueOf(displayMode);
	}

	/**
	 * If set to true, then an individual content item is rendered,
	 * but it is not rendered as a list.
	 * @param displayIndividualContentItem
	 */
	public void setDisplayIndividualContentItem(boolean displayIndividualContentItem) {
		_displayIndividualContent = displayIndividualContentItem;
	}

	/**
	 * Sets whether the list is an editable designer list or not
	 * @param designer false if it is a viewer list, true if it is a designer list
	 */
	public void setDesigner(String designer) {
		// Only "true", ignoring case, turns designer mode on; any other value, including null,
		// leaves it off.
		_designer = Boolean.parseBoolean(designer);
	}

	/**
	 * Returns the number of records which are currently displayed
	 * @return int the number of records which are currently displayed
	 */
	public int getPagedRecordCount() {
		return _pagedRecordCount;
	}

	/**
	 * Sets the number of records which are currently displayed
	 * @param recordCount
	 */
	public void setPagedRecordCount(int recordCount) {
		this._pagedRecordCount = recordCount;
	}

	/**
	 * Returns the whole record count of items which may be displayed when paging scheme is used
	 * @return int the whole record count of items which may be displayed when paging scheme is used
	 */
	public int getRecordCount() {
		return _fullRecordCount;
	}

	/**
	 * Sets the whole record count of items which may be displayed when paging scheme is used
	 * @param recordCount
	 */
	public void setRecordCount(int recordCount) {
		this._fullRecordCount = recordCount;
	}

	public boolean isEnablePaging() {
		return _enablePaging;
	}

	public void setEnablePaging(boolean enablePaging) {
		this._enablePaging = enablePaging;
	}

	/**
	 * Returns url
	 * @return url
	 */
	public String getUrl() {
		return _url;
	}

	/**
	 * Sets the base url of the paged list
	 * @param url
	 */
	public void setUrl(String url) {
		this._url = url;
	}

	/**
	 * Sets whether the list should display paging controls
	 * @param val
	 */
	public void setDisplayPagingControls(boolean val) {
		_displayPagingControls = val;
	}

	/**
	 * Gets whether the list should display paging controls
	 * @return _displayPagingControls
	 */
	public boolean getDisplayPagingControls() {
		return _displayPagingControls;
	}

	/**
	 * Sets the type of list to display.
	 * Valid values are StaffInfo and Content.
	 * @param type the type of list to display
	 */
	public void setType(String type) {
		// An empty type keeps the current type, Content by default; an unknown name throws
		// IllegalArgumentException.
		if (StringUtil.notEmpty(type)) {
			_type = Type.valueOf(type);
		}
	}
	
	/**
	 * Sets the id for which collapse/expand is configured.  This identifies the folder for which the direct sub-items
	 * should be displayed in expanded or collapsed mode.
	 * @param collapseExpandFolderId the collapseExpandFolderId to set
	 */
	public void setCollapseExpandFolderId(Id collapseExpandFolderId) {
		_collapseExpandFolderId = collapseExpandFolderId;
	}
	
	/**
	 * @see blackboard.servlet.tags.ngui.container.BaseListContainerTag#getListHelper()
	 */
	@Override
	public BaseListHelper getListHelper() {
		// This list reports no BaseListHelper; paging goes through getPagedListHelper instead.
		return null;
	}

	/**
	 * @see blackboard.servlet.tags.ngui.container.BaseListContainerTag#getDefaultEmptyMessage()
	 */
	@Override
	protected String getDefaultEmptyMessage() {
		return BundleManagerFactory.getInstance().getBundle("ng_tags")
		.getString("contentList.emptyMsg.default");
	} 


	/**
	 * Returns the list url, which is computed in the init() method when paging is enabled.
	 *
	 * @return the _listUrl
	 */
	@Override
	public String getListUrl() {
		return _listUrl;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isLimitMaxNumOfItems() {
		return false;
	}

	/**
	 * Sets the PagingInfo object for this tag
	 *
	 * @param pagingInfo The object containing all information about Paging
	 */
	public void setPagingInfo(PagingInfo pagingInfo) {
		_pagingInfo = pagingInfo;
	}

	@Override
	public PagedListHelper getPagedListHelper() {
		return _pagedListHelper;
	}

	@Override
	public void recalculateListUrl() {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		// Rebuilds the url with the same base url as init but passes false for the last argument.
		_listUrl = _pagedListHelper.getListUrl(_url, request, null, false);
	}

	public void setCssClass(String cssClass) {
		_cssClass = cssClass;
	}

	public String getCssClass() {
		return _cssClass;
	}
}
