package blackboard.servlet.tags.ngui.list;

import blackboard.servlet.helper.InventoryListHelper;
import blackboard.servlet.helper.PagedListHelper;
import blackboard.servlet.renderer.ngui.PagedRendererDelegate;
import blackboard.servlet.renderer.ngui.list.ListOptionsRenderer;
import blackboard.util.UrlUtil;

import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * The listOptions tag sets up the paging and list options renderer of the enclosing
 * PagedRendererDelegate.
 */
public class ListOptionsTag extends SimpleTagSupport
{
  /**
   * true to add a refresh button to the view to be user-initiated refresh the list, false otherwise
   */
  private boolean _allowRefresh = false;

  /**
   * true to allow a user to "show all" results from a paged list, false otherwise
   */
  private boolean _allowShowAll = true; 

  /** Allow editing of paging **/
  private boolean _allowEditPaging = true;

  /** The maximum number of results to show when using "show all" **/
  private int _showAllMax = -1;

  /** The maximum number of results to show on a page. **/
  private int _pagingMax = -1;

  /**
   * The url to invoke when the refresh button is clicked.
   */
  private String _refreshUrl = null;
  
  /** True to display the count of all items at the top of the page and false
   * to not do so.
   */
  private boolean _displayCountAtTop = false;

  /** Constructor that does nothing. **/
  public ListOptionsTag()
  {

  }

  /**
   * Sets the list options renderer on the enclosing delegate, if not already set.
   */
  public void doTag()
  {
    // Any enclosing tag that implements PagedRendererDelegate counts, at any depth.
    PagedRendererDelegate delegate = (PagedRendererDelegate) findAncestorWithClass(this, PagedRendererDelegate.class);

    if (delegate == null)
    {
      throw new IllegalArgumentException("ListOptionsTag must be a child of a tag that can act as a PagedRendererDelegate");
    }

    // The first ListOptionsTag for a delegate sets the renderer; later ones leave it unchanged but
    // still reset their attributes.
    if (!delegate.isListOptionsRendererSet())
    {
      delegate.setListOptionsRenderer(getRenderer(delegate));
    }
    
    reset();
  }

  /**
   * @return the renderer for the previous, next and page links
   */
  public ListOptionsRenderer getRenderer(PagedRendererDelegate parent)
  {
    // Must run before the helper values are read, since it may change results per page and rebuild
    // the list URL.
    handlePagingMax(parent);
    
    PagedListHelper helper = parent.getPagedListHelper();

    String parentListId = parent.getListId();
    int startIndex = helper.getStartIndex();
    int resultsPerPage = helper.getResultsPerPage();
    int desiredResultsPerPage = helper.getDesiredResultsPerPage();
    int collectionSize = helper.getCollectionSize();
    boolean limitMaxNumOfItems = parent.isLimitMaxNumOfItems();
    boolean ifSelectAllFromList = helper.isSelectAllFromList();
    String listUrl = parent.getListUrl();

    // Select-all parameters are removed so paging links do not repeat a select all made on the
    // current page.
    if (helper.isSelectAllFromPage())
    {
      listUrl = InventoryListHelper.removeParametersFromUrl(listUrl, new String[] { "selectAll", "selectAllMode" });
    }

    String firstPageUrl = getPageUrl(listUrl, collectionSize, startIndex, resultsPerPage, "first");
    String prevPageUrl = getPageUrl(listUrl, collectionSize, startIndex, resultsPerPage, "prev");
    String nextPageUrl = getPageUrl(listUrl, collectionSize, startIndex, resultsPerPage, "next");
    String lastPageUrl = getPageUrl(listUrl, collectionSize, startIndex, resultsPerPage, "last");
    String showAllUrl = getShowAllUrl(listUrl);
    // Appends "&showAll=false" directly, so listUrl is expected to already contain a query string.
    StringBuffer returnUrl = new StringBuffer(listUrl);
    returnUrl.append("&");
    returnUrl.append("showAll");
    returnUrl.append("=");
    returnUrl.append("false");

    String selectAllActionUrl = getSelectAllActionUrl(listUrl, ifSelectAllFromList);

    String jumpPageUrl = InventoryListHelper.removeParametersFromUrl(listUrl, new String[] {
        "startIndex", "pageIndex" });

    String editPagingUrl = InventoryListHelper.removeParametersFromUrl(listUrl, new String[] { "numResults",
        "startIndex", "pageIndex" });

    return new ListOptionsRenderer(parentListId, _allowRefresh, _allowShowAll, _allowEditPaging, _displayCountAtTop, _refreshUrl, firstPageUrl, prevPageUrl, nextPageUrl,
        lastPageUrl, showAllUrl, jumpPageUrl, editPagingUrl, startIndex, resultsPerPage, collectionSize, desiredResultsPerPage, limitMaxNumOfItems, returnUrl.toString(),
        selectAllActionUrl, ifSelectAllFromList);
  }

  /**
   * Return the URL that's correctly formatted to be a page link for paging.
   * 
   * @param listUrl
   * @param collectionSize
   * @param startIndex
   * @param resultsPerPage
   * @param direction
   * @return the page URL, or null if there is no such page
   */
  private String getPageUrl(String listUrl, int collectionSize, int startIndex, int resultsPerPage, String direction)
  {
    int newStartIndex = 0;

    if ("first".equalsIgnoreCase(direction))
    {
      if (startIndex > 0)
      {
        newStartIndex = 0;
      }
      else
      {
        // -1 means there is no link, because the list is already on the first page.
        newStartIndex = -1;
      }
    }
    else if ("prev".equalsIgnoreCase(direction))
    {
      newStartIndex = startIndex - resultsPerPage;
    }
    else if ("next".equalsIgnoreCase(direction))
    {
      newStartIndex = startIndex + resultsPerPage;
    }
    else
    {
      // Last page start is rounded to a page boundary: 23 items at 10 per page gives
      // ceil(2.3)*10-10 = 20.
      if (startIndex < (collectionSize - resultsPerPage))
        newStartIndex = ((int) Math.ceil((double) collectionSize / (double) resultsPerPage) * resultsPerPage) - resultsPerPage;
      else
        newStartIndex = -1;
    }

    // Any start outside 0..collectionSize-1 gives null, so "prev" on page one or "next" on the
    // last page has no link.
    if (newStartIndex >= 0 && newStartIndex < collectionSize)
    {
      return InventoryListHelper.updateParameterInUrl(listUrl,
          "startIndex", String.valueOf(newStartIndex), true);
    }
    return null;

  }

  /**
   * Get the url for "Show All".
   * 
   * @param listUrl
   * @return
   */
  private String getShowAllUrl(String listUrl)
  {
    String showAllUrl = listUrl;
    // The first assignment is replaced here; showAll is added to the original listUrl.
    showAllUrl = UrlUtil.addParameterToUrl(listUrl, "showAll", String.valueOf(true), true);

    if (_showAllMax > 0)
    {
      showAllUrl = UrlUtil.addParameterToUrl(showAllUrl, "showAllMax", String.valueOf(_showAllMax), true);
    }

    // numResults is removed so the page size does not limit the show-all view.
    showAllUrl = InventoryListHelper.removeParametersFromUrl(showAllUrl, new String[] { "numResults" });
    return showAllUrl;
  }

  /**
   * Get the url to use when the "select all" link is clicked.
   * 
   * @param listUrl
   * @param ifSelectAllFromList
   * @return
   */
  private String getSelectAllActionUrl(String listUrl, boolean ifSelectAllFromList)
  {
    String selectAllActionUrl = listUrl;
    // selectAll is updated from the original listUrl, and earlier select-all search URL and count
    // are removed.
    selectAllActionUrl = InventoryListHelper.updateParameterInUrl(listUrl, "selectAll", String.valueOf(true), true);
    selectAllActionUrl = InventoryListHelper.removeParametersFromUrl(selectAllActionUrl, new String[] { "selectAllSearchUrl", "selectAllCount" });

    // From list selects the current page; otherwise the whole list is selected.
    if (ifSelectAllFromList)
    {
      selectAllActionUrl = InventoryListHelper.updateParameterInUrl(selectAllActionUrl, "selectAllMode", "fromCurrentPage", true);

    }
    else
    {
      selectAllActionUrl = InventoryListHelper.updateParameterInUrl(selectAllActionUrl, "selectAllMode", "fromAllList", true);
    }
    return selectAllActionUrl;
  }
  /**
   * @param refresh
   */
  public void setAllowRefresh(boolean refresh)
  {
    _allowRefresh = refresh;
  }

  /**
   * @param showAll
   */
  public void setAllowShowAll(boolean showAll)
  {
    _allowShowAll = showAll;
  }

  /** @param allowEditPaging */
  public void setAllowEditPaging(boolean allowEditPaging)
  {
    _allowEditPaging = allowEditPaging;
  }

  /**
   * The maximum number of items to show when "showAll" is triggered.
   * 
   * @param max
   */
  public void setShowAllMax(int max)
  {
    _showAllMax = max;
  }

  /**
   * The maximum number of items to show on a page.
   * 
   * @param max
   */
  public void setPagingMax(int max)
  {
    _pagingMax = max;
  }

  /**
   * The URL to call when the "refresh" button is clicked.
   * 
   * @param refreshUrl
   */
  public void setRefreshUrl(String refreshUrl)
  {
    _refreshUrl = refreshUrl;
  }
  
  /**
   * This setter will set whether the count will be rendered at the top of 
   * the page in addition to the old list location.
   * 
   * @param displayCountAtTop True if the count should be displayed at the top
   * of the page and false if it should not.
   */
  public void setDisplayCountAtTop(boolean displayCountAtTop)
  {
    _displayCountAtTop = displayCountAtTop;
  }

  /** Reset values to the defaults. **/
  private void reset()
  {
    _allowRefresh = false;
    _allowEditPaging = true;
    _allowShowAll = true;
    _displayCountAtTop = false;
    _showAllMax = -1;
    _pagingMax = -1;
    _refreshUrl = null;
  }
  
  /**
   * If the paging max or show all max has been set, we will modify the paging helper.
   * @param parent
   */
  private void handlePagingMax(PagedRendererDelegate parent)
  {
    // override if paging max is set.
    if(_pagingMax > 0  || _showAllMax > 0)
    {
      // The list URL is rebuilt only when the helper says the page size changed.
      if(parent.getPagedListHelper().updateResultsPerPage(_pagingMax, _showAllMax))
      {
        // our helper has changed, recalculate our list url
        parent.recalculateListUrl();
      }
    }
  }

}
