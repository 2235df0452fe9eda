package blackboard.servlet.helper;

import blackboard.platform.filesystem.MultipartRequest;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.NonceUtil;
import blackboard.servlet.util.PagingInfo;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Keeps paging state (start index, page size, show all, select all) for a
 * paged list, read from the request and the session.
 */

public class PagedListHelper
{
  public static final int DEFAULT_RESULTS_PER_PAGE = 25;
  public static final String START_INDEX_PARAM = "startIndex";
  public static final String SHOW_ALL_PARAM = "showAll";
  public static final String SHOW_ALL_MAX_PARAM = "showAllMax";
  public static final String RESULTS_PER_PARAM = "numResults";
  public static final String PAGING_MAX_PARAM = "pagingMax";
  public static final String PAGE_INDEX_PARAM = "pageIndex";
  public static final String SELECT_ALL_PARAM = "selectAll";
  public static final String SELECT_ALL_MODE_PARAM = "selectAllMode";
  public static final String SELECT_ALL_SEARCH_URL = "selectAllSearchUrl";
  public static final String SELECT_ALL_COUNT = "selectAllCount";

  private int _startIndex;
  private int _resultsPerPage;
  /**
   * the page size the user had before show all mode replaced _resultsPerPage
   * with the size of the whole collection
   */
  private int _desiredResultsPerPage = 0;
  private boolean _resultsPerPageDelta = false;
  private boolean _showAll = false;
  private int _showAllMax = -1;
  private int _recordCount = -1;
  private int _collectionSize = 0;
  private String _sessionKeyBase;
  private HttpServletRequest _request;

  /**
   * Whether not all records of the collection are shown
   */
  private boolean _notAllShown = false;

  /**
   * Whether user has chosen to select all items in the paged list
   */
  private boolean _selectAllFromList = false;

  /**
   * Whether user has chosen to select all items on the current page
   */
  private boolean _selectAllFromPage = false;

  /**
   * Start index corresponding to current page
   * User can switch start index after he has chosen "Select This page" option. In order to stay
   * on the current page user's choice must not be honored. this field stores the start index
   * it is compared against the current start index
   */
  private int _selectAllFromPageStartIndex;

  /**
   * Initialize paging mechanism for given parameters
   * 
   * @param pagingInfo PagingInfo that will be used to initialize paging
   *          parameters.
   * @param numberofRecordsDisplayed number of results displayed on a page
   * @param totalNumberOfRecords the size of the collection that will be paged
   *          (This is the total number of records found)
   * @param sessionKeyBase namespace prefix for the session keys
   * @param showAll whether user asked for all records
   * @param notAllShown whether not all records of the collection are shown
   * @param request current request
   */
  public PagedListHelper(PagingInfo pagingInfo,
                         int numberofRecordsDisplayed,
                         int totalNumberOfRecords,
                         String sessionKeyBase,
                         boolean showAll,
                         boolean notAllShown,
                         HttpServletRequest request) {

    // Holds the displayed count; getCollectionSize prefers _recordCount once it is not -1.
    _collectionSize = numberofRecordsDisplayed;

    // assign member variables
    this._request = request;
    this._sessionKeyBase = sessionKeyBase;
    this._notAllShown = notAllShown;

    if(pagingInfo == null) {
      // if paging has not been used to set start index and page size, then fall back to initalizing from
      // request and session
      this._recordCount = totalNumberOfRecords;

      initializeResultsPerPage(request);

      // If showAll hasn't been set by the request passed in then check the session.
      if(!showAll) {
        // Only a false argument falls back to request and session, so a caller passing true can
        // never be overridden to false here.
        initializeShowAll(request);
      }
      else {
        this._showAll = showAll;
      }
      // Runs after show all is settled, so show all can replace the page size read from session or
      // request; initializeStartIndex follows because it needs the final page size and delta flag.
      overwriteResultsPerPage(request);

      // Start index comes last: a changed page size (_resultsPerPageDelta) resets it to 0, and
      // pageIndex is turned into a start index with the final page size.
      initializeStartIndex(request);
    }
    else {
      // otherwise initialize paging parameters from specified paging info
      this._startIndex = pagingInfo.getStartIndex();
      this._resultsPerPage = pagingInfo.getResultsPerPage();
      this._showAll = pagingInfo.isShowAll();
      this._recordCount = pagingInfo.getRecordCount();
      // Only when a page cannot hold every record does the paging info's notAllShown flag apply;
      // otherwise the constructor argument stands.
      if(_resultsPerPage < _recordCount) {
        // use value from pagingInfo
        this._notAllShown = pagingInfo.isNotAllShown();
      }
    }

    // Runs for both branches after _startIndex is set, because "fromCurrentPage" records the start
    // index of the page being selected.
    initSelectAllMode(request);
  }

  /**
   * Limits the results per page to pagingMax (or showAllMax in show all mode)
   * and stores the new page size in the session.
   * 
   * @return whether the results per page were limited
   */
  public boolean updateResultsPerPage(int pagingMax, int showAllMax) {
    int oldResultsPerPage = _resultsPerPage;
    boolean changed = false;

    // This is for partial (default) results per page
    if(!_showAll && _resultsPerPage > pagingMax && pagingMax > 0) {
      // With pagingMax 20 and 50 displayed records, not all are shown; with 10 records the cap
      // hides nothing and the flag stays as it was.
      if(pagingMax < _collectionSize)
        _notAllShown = true;
      _resultsPerPage = pagingMax;
      _request.getSession().setAttribute(getPerPageSessionKey(), String.valueOf(_resultsPerPage));
      // Set the showAll to false as the paging max value was used.
      _request.getSession().setAttribute(getShowAllSessionKey(), null);
      changed = true;
    }
    else if(_showAll && _resultsPerPage > showAllMax && showAllMax > 0) {
      // Show all is turned off only when the cap actually hides records; the page size is capped
      // either way.
      if(showAllMax < _collectionSize) {
        // Set _notAllDisplayed
        _notAllShown = true;
        _showAll = false;
      }
      _resultsPerPage = showAllMax;
      _request.getSession().setAttribute(getPerPageSessionKey(), String.valueOf(_resultsPerPage));
      // Set the showAll to false as the showAll max value was used.
      _request.getSession().setAttribute(getShowAllSessionKey(), null);
      changed = true;
    }

    // Unlike overwriteResultsPerPage, this replaces the flag rather than ORing it, so an earlier
    // page size change is lost if this call leaves the size alone.
    _resultsPerPageDelta = oldResultsPerPage != _resultsPerPage;
    return changed;
  }

  /**
   * check request parameter (first) and then session
   * 
   * @param request current request
   * @return whether the user asked for all records
   */
  public boolean hasUserRequestedShowAll(HttpServletRequest request) {
    boolean userRequestedShowAll = false;

    String showAllParam = request.getParameter(SHOW_ALL_PARAM);
    // A request value wins over the session; an empty string counts as unset, and any value other
    // than "true" (ignoring case) gives false.
    if(StringUtil.notEmpty(showAllParam)) {
      userRequestedShowAll = Boolean.parseBoolean(showAllParam);
    }
    else {
      // If it is not set, check the session
      final String showAllFromSession = (String) request.getSession().getAttribute(getShowAllSessionKey());
      if(StringUtil.notEmpty(showAllFromSession)) {
        userRequestedShowAll = Boolean.parseBoolean(showAllFromSession);
      }
    }
    return userRequestedShowAll;
  }

  public String getListUrl(String url, HttpServletRequest req, Map<String, String> replacementParams, boolean includePageParameters) {
    String rootSortUrl = getRootUrl(url, req);
    Map<String, List<String>> sortUrlParams = UrlUtil.getParameterMapping(url);
    // holds both String[] and List<String> values
    Map reqParams = new HashMap();

    if(includePageParameters) {
      MultipartRequest mReq = MultipartRequest.getRequestInstance(req);
      if(mReq != null) {
        for(String key : mReq.getParameters()) {
          reqParams.put(key, mReq.getParameterValues(key));
        }
      }
      // Request parameters are added after the multipart ones, so the same key takes the request's
      // value; the parameters from the url are added last and win over both.
      reqParams.putAll(req.getParameterMap());
    }
    reqParams.putAll(sortUrlParams);
    // List tag controls and the nonce are removed so the built link does not carry paging, jump or
    // nonce values from the current request.
    removeListTagParams((Map<String, ?>) reqParams);

    Map<String, String> localReplaceParams = new HashMap<String, String>();
    localReplaceParams.put(START_INDEX_PARAM, String.valueOf(this.getStartIndex()));
    // In show all mode the link keeps the user's own page size, not the size of the whole
    // collection.
    localReplaceParams.put(RESULTS_PER_PARAM, String.valueOf(this.getDesiredResultsPerPage() > 0 ? this.getDesiredResultsPerPage() : this.getResultsPerPage()));

    if(replacementParams != null) {
      // Caller replacements override the computed start index and page size.
      localReplaceParams.putAll(replacementParams);
    }

    for(Map.Entry<String, String> entry : localReplaceParams.entrySet()) {
      UrlUtil.replaceParameter(reqParams, entry.getKey(), entry.getValue());
    }

    url = UrlUtil.appendQueryParamStringToUrl(rootSortUrl, UrlUtil.getQueryString(reqParams));
    return url;
  }

  public int getStartIndex() {
    return _startIndex;
  }

  public int getResultsPerPage() {
    return _resultsPerPage;
  }

  public int getPageIndex() {
    return calculatePageIndex(_startIndex, _resultsPerPage);
  }

  public boolean isResultsPerPageDelta() {
    return _resultsPerPageDelta;
  }

  public int getShowAllMax() {
    return _showAllMax;
  }

  public int getRecordCount() {
    return _recordCount;
  }

  public boolean isNotAllShown() {
    return _notAllShown;
  }

  public boolean getShowAll() {
    return _showAll;
  }

  public int getDesiredResultsPerPage() {
    if(_desiredResultsPerPage > 0) {
      return _desiredResultsPerPage;
    }
    return _resultsPerPage;
  }

  public int getCollectionSize() {
    if(_recordCount == -1) {
      return _collectionSize;
    }
    else {
      return _recordCount;
    }
  }

  private static String getPerPageSessionKey(final String keyBase) {
    return keyBase + RESULTS_PER_PARAM;
  }

  private String getPerPageSessionKey() {
    return getPerPageSessionKey(this._sessionKeyBase);
  }

  private static String getShowAllSessionKey(final String keyBase) {
    return keyBase + SHOW_ALL_PARAM;
  }

  private String getShowAllSessionKey() {
    return getShowAllSessionKey(_sessionKeyBase);
  }

  private static String getShowAllMaxSessionKey(final String keyBase) {
    return keyBase + SHOW_ALL_MAX_PARAM;
  }

  private String getShowAllMaxSessionKey() {
    return getShowAllMaxSessionKey(_sessionKeyBase);
  }

  private String getStartIndexSessionKey() {
    return _sessionKeyBase + START_INDEX_PARAM;
  }

  public static int calculateTotalPage(int collectionSize, int resultsPerPage) {
    // Rounds up: 51 records at 25 per page give 2 full pages plus one more, so 3. resultsPerPage
    // must not be 0.
    int total = collectionSize / resultsPerPage;
    if(collectionSize % resultsPerPage != 0)
      total++;
    return total;
  }

  public static int safeParseInt(String string, int defaultValue) {
    int retVal = defaultValue;
    try {
      retVal = Integer.parseInt(string);
    }
    catch(NumberFormatException e) {
      // first try to find a substring that will convert without errors
      if(null == string) {
        return defaultValue;
      }
      // Takes the leading digits before the first non-digit: "40abc" gives 40. A leading sign or
      // non-digit gives an empty first piece, so the default is returned.
      String[] parsedIndexStrings = string.split("\\D");

      if(parsedIndexStrings.length > 0) {
        try {
          string = parsedIndexStrings[0];
          retVal = Integer.parseInt(string);
        }
        catch(NumberFormatException nfe) {
          retVal = defaultValue;
        }
      }
      else {
        retVal = defaultValue;
      }
    }
    return retVal;
  }

  public static int calculateStartIndex(int pageIndex, int resultsPerPage) {
    if(pageIndex > 0)
      return (pageIndex - 1) * resultsPerPage;
    return 0;
  }

  public static int calculatePageIndex(int startIndex, int resultsPerPage) {
    // Inverse of calculateStartIndex: start 50 at 25 per page is page 3. resultsPerPage must not
    // be 0.
    return startIndex / resultsPerPage + 1;
  }

  /**
   * Initialize show all mode
   */
  private boolean initializeShowAll(HttpServletRequest req) {
    String sessionMaxKey = getShowAllMaxSessionKey();
    _showAll = getShowAllFromRequestOrSession(req, this._sessionKeyBase);

    final String showAllMaxStr = req.getParameter(SHOW_ALL_MAX_PARAM);
    // If we got the showAllMax from the request, use it
    if(StringUtil.notEmpty(showAllMaxStr)) {
      _showAllMax = safeParseInt(showAllMaxStr, _showAllMax);
    }
    else {
      // If it is not set, check the session
      final String showAllMaxFromSession = (String) req.getSession().getAttribute(sessionMaxKey);
      if(StringUtil.notEmpty(showAllMaxFromSession)) {
        // Unlike the request value, the session value is parsed strictly, so a non-numeric value
        // throws.
        _showAllMax = Integer.parseInt(showAllMaxFromSession);
      }
    }
    return _showAll;
  }

  /**
   * Reads the show all flag from the request, or from the session when the
   * request does not page the list.
   * 
   * @param request current request
   * @param sessionBaseKey the prefix of the session keys
   * @return whether all records should be shown
   */
  public static boolean getShowAllFromRequestOrSession(HttpServletRequest request, final String sessionBaseKey) {
    boolean showAll = false;
    final String showAllStr = request.getParameter(SHOW_ALL_PARAM);
    final Object leavePerPageAlone = request.getAttribute("leavePagesizeInSession");

    if(StringUtil.notEmpty(showAllStr)) {
      showAll = Boolean.parseBoolean(showAllStr);

      // The request attribute lets a caller keep the page size in the session while switching to
      // show all.
      if(showAll && leavePerPageAlone == null) {
        // clear the old page size, user selected show all so make it
        // show all in both places.
        request.getSession().setAttribute(getPerPageSessionKey(sessionBaseKey), null);
      }
    }
    else {
      // for getting list from session, make sure the request isnt fooling with listtaglib. if it is, ONLY listtaglib
      // should manage
      // session object, this code chooses NOT TO TOUCH IT
      if(UrlUtil.getRequestParameter(request, PAGE_INDEX_PARAM) == null && UrlUtil.getRequestParameter(request, START_INDEX_PARAM) == null) {
        HttpSession session = request.getSession(false);
        final String showAllFromSession = (String) (session == null ? null : session.getAttribute(getShowAllSessionKey(sessionBaseKey)));

        // If the value of session is null, this function returns false.
        showAll = Boolean.parseBoolean(showAllFromSession);
      }
    }
    return showAll;
  }

  private void initSelectAllMode(HttpServletRequest req) {
    // check if selectAll param is set on the request
    if(req.getParameter(SELECT_ALL_PARAM) != null) {
      if(Boolean.valueOf(req.getParameter(SELECT_ALL_PARAM))) {
        if(req.getParameter(SELECT_ALL_MODE_PARAM) != null && req.getParameter(SELECT_ALL_MODE_PARAM).equalsIgnoreCase("fromAllList")) {
          _selectAllFromList = true;
        }
        else if(req.getParameter(SELECT_ALL_MODE_PARAM) != null && req.getParameter(SELECT_ALL_MODE_PARAM).equalsIgnoreCase("fromCurrentPage")) {
          _selectAllFromPage = true;
          // Remembers the selected page; isSelectAll is true for it only while the start index
          // stays the same.
          _selectAllFromPageStartIndex = _startIndex;
        }
      }
    }
  }

  /**
   * When show all each time the page is displayed. It overrides the user
   * resultsPerPage to show all results
   * 
   * @param request
   */
  private void overwriteResultsPerPage(HttpServletRequest request) {
    int oldResultsPerPage = _resultsPerPage;
    if(_showAll) {
      // This is a show max or all. Calculate the showAllMax if it exists.
      if(_showAllMax > 0) {
        // show the max allowed size.
        _resultsPerPage = _showAllMax;
        if(_resultsPerPage < _collectionSize) {
          // Set _notAllDisplayed
          _notAllShown = true;
          _showAll = false;

          String sessionKey = getShowAllSessionKey();
          request.getSession().setAttribute(sessionKey, null);
        }
      }
      else {
        // in show all mode, remember the user's page size and
        // use the whole collection as one page
        _desiredResultsPerPage = _resultsPerPage;
        // Without a limit the whole collection is one page; the user's size is kept for links and
        // getDesiredResultsPerPage.
        _resultsPerPage = _collectionSize;
      }
    }

    // An empty collection in show all mode would give 0 per page, which would divide by zero in
    // page calculations, so the default is used.
    if(_resultsPerPage <= 0) {
      _resultsPerPage = DEFAULT_RESULTS_PER_PAGE;
    }

    // ORed so a change found while reading the request is not lost.
    _resultsPerPageDelta = _resultsPerPageDelta || (oldResultsPerPage != _resultsPerPage);
  }

  private int initializeResultsPerPage(HttpServletRequest req) {
    // start from the default page size
    _resultsPerPage = DEFAULT_RESULTS_PER_PAGE;
    String perPageSessionKey = getPerPageSessionKey();
    String resultsPerPageFromSession = (String) req.getSession().getAttribute(perPageSessionKey);
    if(resultsPerPageFromSession != null) {
      _resultsPerPage = safeParseInt(resultsPerPageFromSession, DEFAULT_RESULTS_PER_PAGE);
    }

    try {
      String resultsPerPageParam = req.getParameter(RESULTS_PER_PARAM);
      if(StringUtil.notEmpty(resultsPerPageParam)) {
        int requestResultsPerPage = safeParseInt(resultsPerPageParam, DEFAULT_RESULTS_PER_PAGE);
        // Zero or negative request values become 1; a non-numeric value gives the default 25.
        if(requestResultsPerPage <= 0) {
          requestResultsPerPage = 1;
        }

        if(requestResultsPerPage > 0) {
          _resultsPerPage = requestResultsPerPage;
          // Clear the old show all, sicne user changed the results per page.
          req.getSession().setAttribute(getShowAllSessionKey(), null);
        }
      }

      if(StringUtil.notEmpty(resultsPerPageFromSession)) {
        // Strict parse; a non-numeric session value throws, is logged below, and leaves the delta
        // flag unchanged.
        int oldResultsPerPage = Integer.parseInt(resultsPerPageFromSession);
        _resultsPerPageDelta = _resultsPerPage != oldResultsPerPage;
      }
      else {
        // No stored size counts as a change, so the first visit starts at index 0.
        _resultsPerPageDelta = true;
      }

      String pagingMaxStr = (String) req.getSession().getAttribute(PAGING_MAX_PARAM);
      if(StringUtil.notEmpty(pagingMaxStr)) {
        int pagingMax = Integer.parseInt(pagingMaxStr);
        // The session paging maximum caps the size before it is stored, so the stored value never
        // exceeds it.
        if(pagingMax > 0 && _resultsPerPage > pagingMax) {
          // reset default value to the max size.
          _resultsPerPage = pagingMax;
        }
      }

      if(_resultsPerPage > 0) {
        // now that we've got the correct value for # per page, put it in the
        // session
        req.getSession().setAttribute(perPageSessionKey, String.valueOf(_resultsPerPage));
      }
    }
    catch(Exception e) {
      // Errors are only logged at debug level; the page size read so far is kept and forced to at
      // least 1 below.
      LogServiceFactory.getInstance().logDebug("Exception occured while parsing paging related param", e);
    }

    // Default in case of error: have 1 result per page
    if(_resultsPerPage <= 0) {
      _resultsPerPage = 1;
    }

    return _resultsPerPage;
  }

  /**
   * Determines the start index from the request or the session and stores
   * it in the session.
   * 
   * @param request
   */
  private int initializeStartIndex(HttpServletRequest request) {
    // Show all always starts at 0 and also stores 0 in the session.
    if(_showAll) {
      _startIndex = 0;
    }
    else {
      String startIndexString = UrlUtil.getRequestParameter(request, START_INDEX_PARAM);
      if(StringUtil.isEmpty(startIndexString)) {
        startIndexString = (String) request.getSession().getAttribute(getStartIndexSessionKey());
      }

      String pageIndexString = request.getParameter(PAGE_INDEX_PARAM);
      // pageIndex wins over startIndex from request or session.
      if(StringUtil.notEmpty(pageIndexString)) {
        int pageIndex = safeParseInt(pageIndexString, 0);
        _startIndex = calculateStartIndex(pageIndex, _resultsPerPage);
      }
      else if(StringUtil.notEmpty(startIndexString)) {
        _startIndex = safeParseInt(startIndexString, 0);
      }
      else {
        _startIndex = 0;
      }

      // correct startIndex for per page change
      if(_startIndex < 0 || _resultsPerPageDelta)
        _startIndex = 0;

      // special case: current startIndex is numMembers + some delta, then use
      // the last page
      if(_recordCount <= -1 && _startIndex > _collectionSize - 1) {
        _startIndex = calculateStartIndex(calculateTotalPage(getCollectionSize(), _resultsPerPage), _resultsPerPage);
      }
    }
    request.getSession().setAttribute(getStartIndexSessionKey(), String.valueOf(_startIndex));
    return _startIndex;
  }

  private static void removeListTagParams(Map<String, ?> existingParams) {
    String[] listTagParams = {
        "ajaxMode",
        "pageIndex",
        "showAll",
        "showAllMax",
        "pagingMax",
        "closejump_top",
        "closejump_bot",
        "closepaging",
        "searchCriterion",
        NonceUtil.NONCE_KEY };

    for(String param : listTagParams) {
      existingParams.remove(param);
    }
  }

  private static String getRootUrl(String url, HttpServletRequest req) {
    if(StringUtil.notEmpty(url)) {
      int quest = url.indexOf("?");
      // A "?" at position 0 is not cut off, so the whole url is returned.
      return quest > 0 ? url.substring(0, quest) : url;
    }
    else if(req.getAttribute("javax.servlet.forward.request_uri") != null) {
      return (String) req.getAttribute("javax.servlet.forward.request_uri");
    }
    else {
      return req.getRequestURI();
    }

  }

  public boolean isSelectAllFromList() {
    return _selectAllFromList;
  }

  public boolean isSelectAllFromPage() {
    return _selectAllFromPage;
  }

  public boolean isSelectAll() {
    // Page selection counts only while the start index it was made on is still current.
    return isSelectAllFromList() || (_selectAllFromPage && _selectAllFromPageStartIndex == _startIndex);
  }
}
