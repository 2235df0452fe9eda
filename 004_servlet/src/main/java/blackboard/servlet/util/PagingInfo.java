package blackboard.servlet.util;

import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.helper.PagedListHelper;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is used to provide paging-support for servlets. All of the paging
 * parameters are accessible publicly.
 */
public class PagingInfo
{
  /** Default amount of results to display on a page. */
  public static final int DEFAULT_RESULTS_PER_PAGE = 25;

  /** Key used to identify the page index. */
  public static final String PAGE_INDEX_PARAM = "pageIndex";

  /** Key used to identify the number of results to display on a page. */
  public static final String RESULTS_PER_PARAM = "numResults";

  /** Key used to identify the state of the select all checkbox. */
  public static final String SELECT_ALL_PARAM = "selectAll";

  /** Key used to identify whether select all applies to the whole list or only the current page. */
  public static final String SELECT_ALL_MODE_PARAM = "selectAllMode";

  /** Key used to identify if the show all is selected */
  public static final String SHOW_ALL_PARAM = "showAll";

  /** Key used to identify the column to sort on. */
  public static final String SORT_COL_PARAM = "sortCol";

  /** Key used to identify the direction to sort in. */
  public static final String SORT_DIR_PARAM = "sortDir";

  /** Key used to identify the default column to sort on if no column has previously been selected. */
  public static final String DEF_SORT_COL_PARAM = "defSortCol";

  /** Request attribute set when the page size has been capped by the override maximum */
  public static final String LEAVE_PAGESIZE_IN_SESSION = "leavePagesizeInSession";

  /** Key used to identify the starting index of the results. */
  public static final String START_INDEX_PARAM = "startIndex";

  public static final String PAGE_RESULTS_SIZE_MAX_DEFAULT_VALUE = String.valueOf(Integer.MAX_VALUE);

  public static final String PAGE_RESULTS_SIZE_MAX_ENABLE_DEFAULT_VALUE = "false";

  /** Maximum page results size */
  private static int _pageResultsMaxSize = 0;

  /** Sort direction value for descending. */
  public static final String DESCENDING = "DESCENDING";

  /** Sort direction value for ascending. */
  public static final String ASCENDING = "ASCENDING";

  /** whether the UI is showing All page */
  private boolean _showAll = false;

  /** Indicates whether the number of results per page field has been modified */
  private boolean _resultsPerPageDelta = false;

  /** Indicates whether or not all search results are shown */
  private boolean _notAllShown = false;

  /** Whether or not the select all param was checked. */
  private boolean _isSelectAll = false;

  /** Whether or not the select all param is the mode of select all all records. */
  private boolean _selectAllFromList = false;

  /** The stored number of results to display per page. */
  private int _resultsPerPage = DEFAULT_RESULTS_PER_PAGE;

  /** was pageSize from request */
  private boolean _pagesizeFromRequest = false;

  /** The stored page index. */
  private int _pageIndex = 1;

  /** The stored start index. */
  private int _startIndex = 0;

  /** The column to sort the data by. */
  private String _sortCol;

  /** Direction in which to sort the column. */
  private String _sortDir;

  /** The aggregate record count for the paged list. */
  private int _recordCount;

  /** used to determine session keys */
  String _sessionKeyBase;

  /** request used to access the session */
  HttpServletRequest _request;

  /**
   * Constructor for PagingInfo (normal usecase).   
   * 
   * @param req
   * @param sessionKeyBase Session key (text appended to paging param for session support) 
   */
  public PagingInfo(HttpServletRequest req, String sessionKeyBase)
  {
    // A negative override means no page-size cap, so the paged path runs unless show-all is also
    // on.
    this(req, sessionKeyBase, -1);
  }

  /**
   * Constructor for PagingInfo.   
   * 
   * @param req
   * @param sessionKeyBase Session key (text appended to paging param for session support) 
   * @param overrideMaxPageSize Maximum page size override; values less than or equal to 0 disable it.
   */
  public PagingInfo(HttpServletRequest req, String sessionKeyBase, int overrideMaxPageSize)
  {

    this._sessionKeyBase = sessionKeyBase;
    this._request = req;
    // set the selectAllMode param
    initSelectAllMode(req);
    // An explicit isPaged=false forces show-all and skips every other initialization, so sort
    // column, direction and page size keep their field defaults and nothing is read from or
    // written to the session.
    if((req.getParameter("isPaged") != null) && (!Boolean.valueOf(req.getParameter("isPaged")).booleanValue())) {
      _showAll = true;
    }
    else {
      // Must run before initializeResultsPerPage, which reads _pagesizeFromRequest to decide
      // whether the session value may replace the request value.
      initializeResultsPerPageFromRequest(req, sessionKeyBase);
      initializeShowAll(req);

      // A positive override still runs the paged path in show-all mode, so the page size gets
      // capped even when everything is requested.
      if(_showAll && overrideMaxPageSize <= 0) {
        // for show all, only the sort column and direction are initialized; page index and page size keep
        // their default values
        initSortColAndDir(req, sessionKeyBase);
      }
      else {
        initPageIndexAndSize(req, sessionKeyBase, overrideMaxPageSize);
        initSortColAndDir(req, sessionKeyBase);
      }
    }
  }

  /**
   * Set two flags according to selectAllMode
   * @param req
   */
  private void initSelectAllMode(HttpServletRequest req)
  {
    if(req.getParameter(SELECT_ALL_PARAM) != null && Boolean.valueOf(req.getParameter(SELECT_ALL_PARAM)).booleanValue())
    {
      _isSelectAll = true;
    }
    // Any other value, or a missing parameter, leaves selection limited to the current page.
    if(req.getParameter(SELECT_ALL_MODE_PARAM) != null && req.getParameter(SELECT_ALL_MODE_PARAM).equalsIgnoreCase("fromAllList"))
    {
      _selectAllFromList = true;
    }
  }

  /**
   * init page index and size
   */
  private void initPageIndexAndSize(HttpServletRequest req, String sessionKeyBase, int overrideMaxPageSize)
  {
    initializeResultsPerPage(req, sessionKeyBase, overrideMaxPageSize);
    initializePageIndex(req);

  }

  /**
   * init sort column and direction
   */
  private void initSortColAndDir(HttpServletRequest req, String sessionKeyBase)
  {
    initializeSortCol(req, sessionKeyBase);
    initializeSortDir(req, sessionKeyBase);
  }

  /**
   * init sort column of primary browsing list
   * 
   * @param req
   * @param sessionKeyBase
   */
  private void initializeSortCol(HttpServletRequest req, String sessionKeyBase)
  {
    String sortCol = UrlUtil.getRequestParameter(req, SORT_COL_PARAM);
    String initialSortCol = UrlUtil.getRequestParameter(req, DEF_SORT_COL_PARAM);
    // The session key is the caller's base followed by the parameter name, so lists with different
    // bases keep separate sort state.
    String sessionKey = sessionKeyBase + SORT_COL_PARAM;
    if(StringUtil.notEmpty(sortCol)) {
      _sortCol = sortCol;
    }
    else if(req.getSession().getAttribute(sessionKey) != null) {
      _sortCol = (String) req.getSession().getAttribute(sessionKey);
    }
    else {
      _sortCol = initialSortCol;
    }
    // The chosen column is written back every time, so it persists for later requests; a null
    // default column is stored as null.
    req.getSession().setAttribute(sessionKey, _sortCol);
  }

  /**
   * init sort direction of primary browsing list
   * 
   * @param req
   * @param sessionKeyBase
   */
  private void initializeSortDir(HttpServletRequest req, String sessionKeyBase)
  {
    String sortDir = UrlUtil.getRequestParameter(req, SORT_DIR_PARAM);
    String sessionKey = sessionKeyBase + SORT_DIR_PARAM;
    if(StringUtil.notEmpty(sortDir)) {
      // Any value other than exactly DESCENDING, including lower case, becomes ASCENDING.
      _sortDir = sortDir.equals(DESCENDING) ? DESCENDING : ASCENDING;
    }
    else if(req.getSession().getAttribute(sessionKey) != null) {
      _sortDir = (String) req.getSession().getAttribute(sessionKey);
    }
    // With no parameter and nothing in session, _sortDir stays null and null is stored.
    req.getSession().setAttribute(sessionKey, _sortDir);
  }

  /**
   * initialize page number and start index
   * match number of results per page so that page number stays constant
   * @param req
   */
  private void initializePageIndex(HttpServletRequest req)
  {
    String startIndexString = UrlUtil.getRequestParameter(req, START_INDEX_PARAM);
    String pageIndexString = req.getParameter(PAGE_INDEX_PARAM);

    if(StringUtil.notEmpty(pageIndexString)) {
      // An explicit page index takes precedence over startIndex; a malformed value such as "3abc"
      // parses to 3.
      _pageIndex = safeParseInt(pageIndexString, 1);
    }
    else if(StringUtil.notEmpty(startIndexString)) {
      _startIndex = safeParseInt(startIndexString, 0);
      // Example: startIndex 50 with 25 per page gives page 3, the page that holds record 50.
      _pageIndex = calculatePageIndex(_startIndex, _resultsPerPage); // Should use number of results per page in case that it has changed, and user would like to continue at page approximate to current location.
    }
    else {
      _pageIndex = 1;
    }

    // Any change in page size sends the user back to page 1, overriding the computed index.
    if(_pageIndex < 1 || _resultsPerPageDelta) {
      _pageIndex = 1;
    }
  }

  /**
   * initialize page size, if necessary, get value from request has higher priority over other sources
   * 
   * @param req
   * @param sessionKeyBase
   */
  private void initializeResultsPerPage(HttpServletRequest req, String sessionKeyBase,
      int overrideMaxPageSize)
  {
    String sessionKey = sessionKeyBase + RESULTS_PER_PARAM;
    String resultsPerPageFromSession = (String) req.getSession().getAttribute(sessionKey);

    // First check session, only if the page size was not already set from the request.
    if(resultsPerPageFromSession != null && !_pagesizeFromRequest) {
      _resultsPerPage = safeParseInt(resultsPerPageFromSession, DEFAULT_RESULTS_PER_PAGE);
    }

    // Compute whether the current page size differs from the one stored in session.
    try {

      // Comparing against the stored size drives _resultsPerPageDelta; when nothing is stored yet,
      // the first visit counts as a change.
      if(StringUtil.notEmpty(resultsPerPageFromSession)) {
        // Uses the plain parse so that a malformed session value throws into the catch below and
        // skips the cap and the session write.
        int oldResultsPerPage = Integer.parseInt(resultsPerPageFromSession);
        _resultsPerPageDelta = _resultsPerPage != oldResultsPerPage;
      }
      else {
        _resultsPerPageDelta = true;
      }

      // Cap the page size at the override maximum.
      if(overrideMaxPageSize > 0 && _resultsPerPage > overrideMaxPageSize) {
        // _notAllShown is set only when the caller explicitly asked for more rows than allowed,
        // not when the larger size came from session.
        if(_pagesizeFromRequest) {
          _notAllShown = true;
        }
        req.setAttribute(LEAVE_PAGESIZE_IN_SESSION, Boolean.TRUE);
        // Example: a request for 500 with an override of 100 stores and uses 100.
        _resultsPerPage = overrideMaxPageSize;
      }

      if(_resultsPerPage > 0) {
        req.getSession().setAttribute(sessionKey, String.valueOf(_resultsPerPage));
      }
    }
    catch(Exception e) {
      LogServiceFactory.getInstance().logDebug("Exception occured while parsing paging related param",
          e);
    }
    // Clamped after the session write, so a non-positive size is used as 1 but never stored.
    if(_resultsPerPage <= 0) {
      _resultsPerPage = 1;
    }

  }

  /**
   * Initialize the results per page based on request parameter. It is used by PagingInfo.
   * 
   * @param req HttpServletRequest
   * @param sessionKeyBase Session key
   */
  public void initializeResultsPerPageFromRequest(HttpServletRequest req, String sessionKeyBase)
  {
    // Set default resultsPerPage in case not provided by request parameter
    _resultsPerPage = DEFAULT_RESULTS_PER_PAGE;

    // Set pagesize from request parameter
    String resultsPerPageParam = req.getParameter(RESULTS_PER_PARAM);

    if(StringUtil.notEmpty(resultsPerPageParam)) {
      int requestResultsPerPage = safeParseInt(resultsPerPageParam, DEFAULT_RESULTS_PER_PAGE);

      // Clamp zero or negative values to 1.
      if(requestResultsPerPage <= 0) {
        requestResultsPerPage = 1;

      }
      // Always true after the clamp above, so any non-empty parameter counts as a size from the
      // request.
      if(requestResultsPerPage > 0) {
        _pagesizeFromRequest = true;
        _resultsPerPage = requestResultsPerPage;
        // Clear the show-all flag in session when a page size is requested.
        String showAllSessionKey = sessionKeyBase + SHOW_ALL_PARAM;
        // Clearing the stored show-all flag lets the requested page size take effect instead of a
        // remembered show-all.
        req.getSession().setAttribute(showAllSessionKey, null);

      }
    }
  }

  /**
   * Public accessor method, this will be used by functional unit to get max limit
   * for pagesize.
   * @return Max size for pagesize, always Integer.MAX_VALUE.
   */
  public static int getPageResultsMaxSize()
  {
    // The static field is overwritten on every call, so the assignment in
    // isResultsPerPageExceedLimit does not survive the next call.
    _pageResultsMaxSize = Integer.MAX_VALUE;
    return _pageResultsMaxSize;

  }

  /**
   * Public accessor method, this will decide if the new show all feature is enabled.
   * @return always true.
   */

  public static boolean isShowAllnewFeatureEnabled()
  {
    boolean newfeatureState = true;

    return newfeatureState;

  }

  /**
   * Check for maximum pagesize limit.
   * 
   * @return Boolean is results per page exceeds limit
   */
  public boolean isResultsPerPageExceedLimit()
  {
    if(_resultsPerPage == DEFAULT_RESULTS_PER_PAGE && getPageResultsMaxSize() > 0
        && _resultsPerPage > getPageResultsMaxSize()) {

      _pageResultsMaxSize = _resultsPerPage;
    }
    // With the maximum fixed at Integer.MAX_VALUE, this returns false for any int page size.
    return (!_showAll && getPageResultsMaxSize() > 0 && _resultsPerPage > getPageResultsMaxSize()) ? true
        : false;

  }

  /**
   * This method sets the result per page to default value.
   * This require when number of result exceeds the limit enforced by getPageResultsMaxSize()
   */
  public void setDefaultResultsPerPage()
  {
    _resultsPerPage = DEFAULT_RESULTS_PER_PAGE;
    String perPageSessionKey = _sessionKeyBase + PagingInfo.RESULTS_PER_PARAM;
    // store the number of results per page on the session
    _request.getSession().setAttribute(perPageSessionKey, String.valueOf(_resultsPerPage));

  }

  /**
   * Parse an integer safely. No exceptions, ever!<br>
   * If a pure parse fails, the leading digits of the string are parsed instead. If that still fails, use the given default.
   * 
   * @param string String representing an integer (possibly malformed)
   * @param defaultValue If the transformed string is unparsable, use this default instead.
   * @return valid int
   */
  private int safeParseInt(String string, int defaultValue)
  {
    try {
      return Integer.parseInt(string);
    }
    catch(NumberFormatException e) {
      if(null == string) {
        return defaultValue;
      }
      // Splits on non-digits and keeps the leading run: "12x4" gives 12, while "-5" gives an empty
      // first piece and falls back to the default.
      String[] parsedIndexStrings = string.split("\\D");
      if(parsedIndexStrings.length > 0) {
        try {
          string = parsedIndexStrings[0];
          return Integer.parseInt(string);
        }
        catch(NumberFormatException nfe) {
          // fall through to default
        }
      }
    }
    return defaultValue;
  }

  /**
   * initialize showALL param from request or session.
   * 
   * @param req
   */
  private void initializeShowAll(HttpServletRequest req)
  {
    _showAll = PagedListHelper.getShowAllFromRequestOrSession(req, _sessionKeyBase);
  }

  /**
   * Using the start index and page size, determine the page index.
   * 
   * @param startIndex The requested start index.
   * @param resultsPerPage The amount of records to be placed on one page.
   * @return The page index.
   */
  public int calculatePageIndex(int startIndex, int resultsPerPage)
  {
    if(resultsPerPage > 0) {
      // Integer division maps a zero-based start index to a one-based page: indexes 0 to 24 give
      // page 1 at 25 per page.
      return startIndex / resultsPerPage + 1;
    }
    else {
      // A non-positive page size yields 0, which initializePageIndex then raises to 1.
      return 0;
    }
  }

  /**
   * Get the sort direction to be sorted by (could be ascending or descending).
   * 
   * @return Sort direction.
   */
  public String getSortDir()
  {
    return _sortDir;
  }

  /**
   * Get the column to sort in.
   * 
   * @return Column to sort in.
   */
  public String getSortCol()
  {
    return _sortCol;
  }

  /**
   * Whether all results is shown on one page.
   * 
   * @return Boolean indicating if show all is set as true.
   */
  public boolean isShowAll()
  {
    return _showAll;
  }

  /**
   * Set the flag which indicates if show all is requested.
   * 
   * @param showAll Set this to true if all results are to be shown on one page.
   */
  public void setShowAll(boolean showAll)
  {
    _showAll = showAll;
  }

  /**
   * Get the number of results per page.
   * 
   * @return The number of results per page.
   */
  public int getResultsPerPage()
  {
    return _resultsPerPage;
  }

  /**
   * Returns the page index of the page of result. This reflects what is requested in the URL. It may not match the true calculated page index if records get deleted or inserted.
   * 
   * @return The page index of the page of result.
   */
  public int getPageIndex()
  {
    return _pageIndex;
  }

  /**
   * Get the aggregate record count of the paged list.
   * 
   * @return The aggregate number of records.
   */
  public int getRecordCount()
  {
    return _recordCount;
  }

  /**
   * Get the starting index of records returned.
   * 
   * @return The start index of the result set.
   */
  public int getStartIndex()
  {
    return _startIndex;
  }

  /**
   * Whether the 'select all' param was set to true.
   * 
   * @return The 'select all' param.
   */
  public boolean isSelectAll()
  {
    return _isSelectAll;
  }

  /**
   * Whether the select all mode is from all list instead of current page.
   * 
   * @return The 'select all from list' param.
   */
  public boolean isSelectAllFromList()
  {
    return _selectAllFromList;
  }

  /**
   * Set the aggregate record count of the paged list. This can be used to determine if all results fit on the previous page (when you have deleted all or most of the data on the page). The page index and start index are recalculated accordingly.
   * 
   * @param recordCount The aggregate record count.
   */
  public void setRecordCount(int recordCount)
  {
    _recordCount = recordCount;
    // If the current page lies beyond the last record, move to the last page.
    if(_pageIndex > 1 && _recordCount <= (_pageIndex - 1) * _resultsPerPage) {
      // Example: 50 records at 25 per page from page 4 gives page 2; 51 records gives page 3. A
      // count of 0 gives page 0, which resets the start to 0 below.
      if(_recordCount % _resultsPerPage == 0)
        _pageIndex = _recordCount / _resultsPerPage;
      else
        _pageIndex = _recordCount / _resultsPerPage + 1;
    }
    // Page size becomes the record count, so it can be 0 when the list is empty; later calls to
    // this method would then divide by zero.
    if(_showAll) {
      // In show-all mode a single page holds all records.
      _resultsPerPage = recordCount;
    }
    // A changed page size restarts at the first record, matching the page reset in
    // initializePageIndex.
    if(_showAll || _pageIndex <= 0 || _startIndex < 0 || _resultsPerPageDelta) {
      _startIndex = 0;
    }
    else if(_pageIndex > 0) {
      // Example: page 3 at 25 per page starts at record 50.
      _startIndex = (_pageIndex - 1) * _resultsPerPage;
    }

  }

  /**
   * 
   * @return true or false
   */
  public boolean isNotAllShown()
  {
    return _notAllShown;
  }

  /**
   * Set notallshown
   * 
   * @param notAllShown
   */
  public void setNotAllShown(boolean notAllShown)
  {
    this._notAllShown = notAllShown;
  }

}
