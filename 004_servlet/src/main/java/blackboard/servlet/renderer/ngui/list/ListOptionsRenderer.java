package blackboard.servlet.renderer.ngui.list;

import blackboard.servlet.helper.PagedListHelper;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.util.PagingInfo;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of controls to page through or manage a list
 *
 */
public class ListOptionsRenderer extends BaseRenderer
{
	/**
	 * Initial buffer size for the string-returning render methods, not a limit on output length.
	 */
	public static final int STRING_WRITER_INIT_SIZE = 4096;

	/*
	 * Show the Refresh button
	 */
	private boolean _allowRefresh = false;

	/*
	 * Print the "Show All" control
	 */
	private boolean _allowShowAll = true;

	/* Print the "Edit Page" control */
	private boolean _allowEditPaging = true;

	/* URL for the Refresh button */
	private final String _refreshUrl;

	/*
	 * URLs for the paging controls
	 */
	private final String _firstPageUrl;
	private final String _prevPageUrl;
	private final String _nextPageUrl;
	private final String _lastPageUrl;
	private final String _showAllUrl;
	private final String _jumpPageUrl;
	private final String _editPagingUrl;

	/* Parent List ID */
	private final String _parentListId;

	/* Data to render */
	private final int _startIndex;
	private final int _resultsPerPage;
	private final int _desiredResultsPerPage;
	private final int _collectionSize;

	/*
	 * When rendering top or bottom -- do not use this field outside the renderTop or renderBot method because they reflect mutable state.
	 */
	private String _location = "top";

	/*
	 * Print paging options at all (supresses both top and bot location)?
	 */
	private boolean _showPaging = true;

	/**
	 * display result range, '1~20 of 50'
	 */
	private boolean _displayCountAtTop = false;

	/**
	 * the max number of results is limited
	 */
	private boolean _limitMaxNumOfItems = false;

	/**
	 * return URL
	 */
	private String _returnUrl;

	/**
	 * select all action url
	 */
	private String _selectAllActionUrl;

	/**
	 * Allow jump to specific page number
	 */
	private boolean _allowJumpToPage = true;

	/**
	 * whether the selectAllFromList should be enabled by default or not
	 */
	private boolean _isSelectAllFromList = false;

	/**
	 * Creates a ListOptionsRenderer with a "Refresh" button and paging navigation controls
	 *
	 * @param listId
	 *            the ID of the list these options apply to
	 * @param allowRefresh
	 *            whether to show the Refresh button
	 * @param allowShowAll
	 *            whether to show the "Show All" control
	 * @param allowEditPaging
	 *            whether to show the "Edit Paging" control
	 * @param refreshUrl
	 *            URL for the Refresh button
	 * @param firstPageUrl
	 *            URL for the first page navigation control
	 * @param prevPageUrl
	 *            URL for the previous page navigation control
	 * @param nextPageUrl
	 *            URL for the next page navigation control
	 * @param lastPageUrl
	 *            URL for the last page navigation control
	 * @param showAllUrl
	 *            URL for the "Show All" control
	 * @param editPagingUrl
	 *            URL for the "Edit Paging" control
	 * @param startIndex
	 *            the starting index used to request the current list
	 * @param resultsPerPage
	 *            the number of results per page used to request the current list
	 * @param collectionSize
	 *            the total size of the collection
	 * @param desiredResultsPerPage
	 *            the desired results per page shown in the "Edit Paging" control
	 * @param jumpPageUrl
	 *            the url template for jump to page number
	 * @param limitMaxNumOfResults
	 *            the maximum num of results limitation
	 * @param returnUrl
	 *            return url, for internal use
	 * @param selectAllActionUrl
	 *            the URL to select all the items in the list
	 * @param isSelectAllFromList
	 *            whether the selectAllFromList should be enabled by default or not
	 */
	public ListOptionsRenderer(String listId, boolean allowRefresh, boolean allowShowAll, boolean allowEditPaging,
			boolean displayCountAtTop, String refreshUrl, String firstPageUrl, String prevPageUrl,
			String nextPageUrl, String lastPageUrl, String showAllUrl, String jumpPageUrl, String editPagingUrl,
			int startIndex, int resultsPerPage, int collectionSize, int desiredResultsPerPage,
			boolean limitMaxNumOfResults, String returnUrl, String selectAllActionUrl, boolean isSelectAllFromList)
	{
		_parentListId = listId;
		_allowRefresh = allowRefresh;
		_allowShowAll = allowShowAll;
		_allowEditPaging = allowEditPaging;
		_refreshUrl = refreshUrl;
		_firstPageUrl = firstPageUrl;
		_prevPageUrl = prevPageUrl;
		_nextPageUrl = nextPageUrl;
		_lastPageUrl = lastPageUrl;
		_showAllUrl = showAllUrl;
		_jumpPageUrl = jumpPageUrl;
		_editPagingUrl = editPagingUrl;
		_displayCountAtTop = displayCountAtTop;
		_startIndex = startIndex;
		_resultsPerPage = resultsPerPage;
		_desiredResultsPerPage = desiredResultsPerPage;
		_collectionSize = collectionSize;
		_limitMaxNumOfItems = limitMaxNumOfResults;
		_returnUrl = returnUrl;
		_location = "top";
		_showPaging = true;
		_selectAllActionUrl = selectAllActionUrl;
		_isSelectAllFromList = isSelectAllFromList;
	}

	/**
	 * Creates a ListOptionsRenderer with a "Refresh" button and paging navigation controls
	 *
	 * @param listId
	 *            the ID of the list these options apply to
	 * @param allowRefresh
	 *            whether to show the Refresh button
	 * @param allowShowAll
	 *            whether to show the "Show All" control
	 * @param allowEditPaging
	 *            whether to show the "Edit Paging" control
	 * @param refreshUrl
	 *            URL for the Refresh button
	 * @param firstPageUrl
	 *            URL for the first page navigation control
	 * @param prevPageUrl
	 *            URL for the previous page navigation control
	 * @param nextPageUrl
	 *            URL for the next page navigation control
	 * @param lastPageUrl
	 *            URL for the last page navigation control
	 * @param showAllUrl
	 *            URL for the "Show All" control
	 * @param startIndex
	 *            the starting index used to request the current list
	 * @param resultsPerPage
	 *            the number of results per page used to request the current list
	 * @param collectionSize
	 *            the total size of the collection
	 * @param allowJumpToPage
	 *            whether to allow jump to page #
	 * @param selectAllActionUrl
	 *            the url to 'Select All' all the items in the list
	 * @param isSelectAllFromList
	 *            whether the selectAllFromList should be enabled by default or not
	 */
	public ListOptionsRenderer(String listId, boolean allowRefresh, boolean allowShowAll, boolean allowEditPaging,
			boolean displayCountAtTop, String refreshUrl, String firstPageUrl, String prevPageUrl,
			String nextPageUrl, String lastPageUrl, String showAllUrl, int startIndex, int resultsPerPage,
			int collectionSize, boolean allowJumpToPage, String selectAllActionUrl, boolean isSelectAllFromList)
	{
		// Jump and edit-paging URLs, limit and return URL are nulled, and desired results per page
		// defaults to resultsPerPage.
		this(listId, allowRefresh, allowShowAll, allowEditPaging, displayCountAtTop, refreshUrl, firstPageUrl,
				prevPageUrl, nextPageUrl, lastPageUrl, showAllUrl, null, null, startIndex, resultsPerPage,
				collectionSize, resultsPerPage, false, null, selectAllActionUrl, isSelectAllFromList);

		// set up the overwrite flag at the end
		_allowJumpToPage = allowJumpToPage;
	}

	@Override
	public void render(Writer w)
	{
		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/list/listOptions.vm");
		template.setParameter("allowRefresh", _allowRefresh);
		template.setParameter("refreshUrl", _refreshUrl);
		template.setParameter("loc", _location);
		// Page index and total page count are derived from start index, page size and collection
		// size through PagedListHelper.
		template.setParameter("pageIndex", PagedListHelper.calculatePageIndex(_startIndex, _resultsPerPage));
		template.setParameter("totalPage", PagedListHelper.calculateTotalPage(_collectionSize, _resultsPerPage));
		template.setParameter("firstPageUrl", _firstPageUrl);
		template.setParameter("prevPageUrl", _prevPageUrl);
		template.setParameter("nextPageUrl", _nextPageUrl);
		template.setParameter("lastPageUrl", _lastPageUrl);
		template.setParameter("jumpPageUrl", _jumpPageUrl);
		template.setParameter("allowJumpToPage", _allowJumpToPage);
		template.setParameter("showPaging", _showPaging);
		template.setParameter("id", _parentListId);
		template.evaluate(w);
	}

	/**
	 * Renders the "Show All" control.
	 * 
	 * @return HTML
	 */
	public String renderShowAll()
	{
		StringWriter sw = new StringWriter(STRING_WRITER_INIT_SIZE);
		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/list/listOptionsShowAll.vm");
		template.setParameter("id", _parentListId);
		template.setParameter("returnUrl", _returnUrl);
		addDisplayOutOfArgument(template, true);
		template.evaluate(sw);
		return sw.toString();
	}

	public String renderEditPaging()
	{
		StringWriter sw = new StringWriter(STRING_WRITER_INIT_SIZE);
		RendererTemplate template = RendererTemplateFactory.getInstance()
				.loadTemplate("/list/listOptionsEditPaging.vm");
		template.setParameter("allowShowAll", _allowShowAll);
		template.setParameter("allowEditPaging", _allowEditPaging);

		template.setParameter("collectionSize", _collectionSize);
		// The edit-paging control shows the desired size, not the size used for the current
		// request.
		template.setParameter("resultsPerPage", _desiredResultsPerPage);
		template.setParameter("showAllUrl", _showAllUrl);
		template.setParameter("editPagingUrl", _editPagingUrl);
		template.setParameter("showPaging", _showPaging);
		template.setParameter("id", _parentListId);
		template.setParameter("pageResultsMaxSize", PagingInfo.getPageResultsMaxSize());
		template.setParameter("limitMaxNumOfItems", _limitMaxNumOfItems);
		addDisplayOutOfArgument(template, true);

		template.evaluate(sw);
		return sw.toString();
	}

	public String renderSelectAllOption()
	{
		StringWriter sw = new StringWriter(STRING_WRITER_INIT_SIZE);
		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/list/listSelectAllOption.vm");
		template.setParameter("selectAllActionUrl", _selectAllActionUrl);
		template.setParameter("id", _parentListId);
		template.setParameter("isSelectAllFromList", _isSelectAllFromList);
		template.setParameter("currentPageSize", _resultsPerPage);
		template.setParameter("collectionSize", _collectionSize);
		template.evaluate(sw);
		return sw.toString();
	}

	/**
	 * Display status message, like 'displaying 1-30 out of 70'
	 * 
	 * @param template
	 */
	private void addDisplayOutOfArgument(RendererTemplate template, boolean strong)
	{
		List<String> arguments = new ArrayList<String>();
		// The start index is zero-based, so it is shifted by one for display; index 0 shows as 1.
		arguments.add((_startIndex + 1) + ""); // display 1 for first
		int end = _startIndex + _resultsPerPage;
		// Clamps the last page: start 40, 20 per page, 50 items gives end 60 clamped to 50, so
		// "41-50 of 50".
		if (end > _collectionSize)
			end = _collectionSize;
		arguments.add(end + "");
		arguments.add(_collectionSize + "");
		// The last two arguments are opening and closing emphasis tags, or empty strings when
		// strong is false.
		arguments.add(strong ? "<strong>" : "");
		arguments.add(strong ? "</strong>" : "");

		template.setParameter("displayOutOfArgs", arguments);
	}

	public String renderEditPagingTop()
	{
		StringWriter sw = new StringWriter(STRING_WRITER_INIT_SIZE);
		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(
				"/list/listOptionsEditPagingTop.vm");
		template.setParameter("id", _parentListId);
		template.setParameter("displayCountAtTop", _displayCountAtTop);
		addDisplayOutOfArgument(template, false);
		template.evaluate(sw);
		return sw.toString();
	}

	public String renderTop(boolean showPaging) throws IOException
	{
		// Location and paging flag stay set after rendering, so render() alone reuses the last
		// call's values.
		_location = "top";
		_showPaging = showPaging;
		return render();
	}

	public String renderBot(boolean showPaging) throws IOException
	{
		// Bottom uses "bot"; these two strings are the only values render() passes as "loc".
		_location = "bot";
		_showPaging = showPaging;
		return render();
	}
}
