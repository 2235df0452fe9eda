package blackboard.servlet.tags;

import blackboard.platform.filesystem.MultipartRequest;
import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.data.ListElementBean;
import blackboard.servlet.data.ListRenderer;
import blackboard.servlet.util.ListTagUtil;
import blackboard.util.BbSystemWrapper;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Tag library to display tables related to a collection in a set size, sort-able, pageable format
 */
public class ListTag extends BodyTagSupport
{
  private static final long serialVersionUID = -4334999248310432073L;

  // PUBLIC CONSTANTS
  /**
   * Parameter name that holds the sort parameter for the collection
   */
  public static final String SORT_PARAM = "sortBy";
  /**
   * Parameter name that holds the paging parameter for the collection (for paging)
   */
  public static final String START_IND_PARAM = "startIndex";
  /**
   * Parameter name for the index
   */
  public static final String INDEX = "index";

  /**
   * Logging Tag
   */
  private static final String TAG_NAME = "ListTag";

  // CONSTANTS
  protected static final String DEFAULT_COLLECTION_LABEL = "Objects";
  protected static final boolean DEFAULT_ENCODE_PARAMETERS = true;
  protected static final String UTF_8 = "UTF-8";
  protected static final String ISO_8859_1 = "ISO-8859-1";

  // ATTRIBUTES
  /**
   * A collection of objects that will be displayed in this table.
   * <br>
   * If a collection is not set, the collection will be automatically pulled from a request parameter
   * (if available) or from session.
   */
  protected Collection<?> _collection;
  /**
   * The identifier that will be used to store the object in the PageContext for each row iteration.
   *
   * This value will be used in the TEI associated with this tag.
   */
  private String _objectId;
  /**
   * FQN of the JavaType associated with the objects stored in the _collection.
   *
   * This value will be used in the TEI associated with this tag.
   */
  private String _className;

  protected String _type;
  /**
   * Width of the list table, which can set in px (pixels) or % (percent).
   */
  protected String _width = "100%";
  protected String _description;
  protected String _sortUrl;

  /**
   * Default # of results to display per page (if not specified)
   */
  protected int _resultsPerPage;
  /**
   * Whether the resultsPerPage value has changed, in which case paging restarts at the first page.
   */
  protected boolean _resultsPerPageDelta = false;
  /**
   * Descriptor for the Collection -- will by default be displayed as "Objects"
   */
  protected String _collectionLabel;
  /**
   * Boolean property that determines if the parameters to the URL should be encoded.
   */
  protected boolean _encodeParameters = DEFAULT_ENCODE_PARAMETERS;
  /**
   * The initial page number that should be displayed
   */
  protected int _startPageIndex = 0;
  /**
   * String representation of the Java field name of the object that is to be used as the initial sort column
   */
  protected String _initialSortCol;
  /**
   * ListRenderer object that will generate the display code
   */
  protected transient ListRenderer _list;

  // SWITCHES
  /**
   * Controls the display of column toggling
   */
  protected boolean bToggleRows = true;
  /**
   * Controls whether page load will retrieve data
   */
  protected boolean bHideData = false;
  /**
   * Controls the display of page parameters aside from those needed for sorting and paging
   */
  protected boolean bIncludePageParameters = true;
  /**
   * flag 'hide paging'
   */
  protected boolean _hidePaging = false;
  /**
   * Inline mode, will remove TABLE tags from the HTML so
   * that no TABLE tags are in the HTML. I.E. StepTag
   */
  private boolean _inline = true;
  /**
   * Used for Focus page components. The page will jump to this HTML element
   * on page load.
   */
  protected String _elementId;

  /**
   * Used for AJAX. The JavaScript callback
   */
  protected String _jsMethod;

  /**
   * Set the collection of objects for this tag.
   *
   * @param col
   */
  public void setCollection(Collection<?> col)
  {
    _collection = col;
  }

  /**
   * Retrieve the object identifier for this ListTag bean
   *
   * @return String identifier
   */
  public String getObjectId()
  {
    return _objectId;
  }

  /**
   * Set the object identified that contains the # of objects displayed per page and an index that can switch pages
   *
   * @param objectId objectId in the PageContext to store the object for the current row iteration
   */
  public void setObjectId(String objectId)
  {
    _objectId = objectId;
  }

  /**
   * Set the attribute for the width the table drawn.
   *
   * @param val String of the width that the table is to be displayed. IF % (percentage) IS NOT SPECIFIED, then the width will be pixel dependent
   */
  public void setWidth(String val)
  {
    _width = val;
  }

  /**
   * Set whether or not to toggle the odd/even rows automatically for display effect
   *
   * @param val whether or not to toggle each row
   */
  public void setToggleRows(boolean val)
  {
    bToggleRows = val;
  }

  /**
   * Set whether to hide the Collection on page before load
   *
   * @param val
   */
  public void setHideData(boolean val)
  {
    bHideData = val;
  }

  /**
   * Set whether or not to include any other page parameters (other than the sort, paging parameters)
   *
   * @param val whether to include page parameters or not.
   */
  public void setIncludePageParameters(boolean val)
  {
    bIncludePageParameters = val;
  }

  /**
   * This value is used for the 'id' attribute of the tag.
   * <p>
   * The value is optional.
   *
   * @param val String
   */
  public void setElementId(String val)
  {
    _elementId = val;
  }

  /**
   * Retrieve the className of the class associated with objects stored within this ListTag bean
   *
   * @return fully qualified name of the class.
   */
  public String getClassName()
  {
    return _className;
  }

  /**
   * Set the fully qualified name of the class that is to be associated with the objects stored within this ListTag bean.
   *
   * @param className
   */
  public void setClassName(String className)
  {
    _className = className;
  }

  /**
   * @param encodeParameters
   */
  public void setEncodeParameters(boolean encodeParameters)
  {
    _encodeParameters = encodeParameters;
  }

  /**
   * @return
   */
  public boolean getEncodeParameters()
  {
    return _encodeParameters;
  }

  /**
   * @return String
   */
  public String getType()
  {
    return _type;
  }

  /**
   * @param type
   */
  public void setType(String type)
  {
    _type = type;
  }

  /**
   * @return String
   */
  public String getDescription()
  {
    return _description;
  }

  /**
   * @param description
   */
  public void setDescription(String description)
  {
    _description = description;
  }

  /**
   * @param sortUrl
   */
  public void setSortUrl(String sortUrl)
  {
    _sortUrl = sortUrl;
  }

  /**
   * A change is only flagged when a previous non-zero value existed, so the first assignment after
   * construction never counts as a change. For example, 25 then 50 sets the flag, while 0 then 50
   * clears it.
   */
  public void setResultsPerPage(int resultsPerPage)
  {
    if (resultsPerPage != _resultsPerPage && _resultsPerPage != 0)
    {
      _resultsPerPageDelta = true;
    }
    else
    {
      _resultsPerPageDelta = false;
    }
    _resultsPerPage = resultsPerPage;
  }

  /**
   * @param collectionLabel
   */
  public void setCollectionLabel(String collectionLabel)
  {
    _collectionLabel = collectionLabel;
  }

  /**
   * Retrieve the initial sort column attribute from the tag
   *
   * @return attribute String of the initial sort column, null if not set
   */
  public String getInitialSortCol()
  {
    return _initialSortCol;
  }

  /**
   * Set the initial value for the sorting column
   *
   * @param initialSortCol String name of the variable (object field) that the list is to be sorted on
   */
  public void setInitialSortCol(String initialSortCol)
  {
    _initialSortCol = initialSortCol;
  }

  /**
   * @param jsMethod
   */
  public void setJavascriptCallback(String jsMethod)
  {
    _jsMethod = jsMethod;
  }

  public int getStartPageIndex()
  {
    return _startPageIndex;
  }

  /**
   * @param startPageIndex
   */
  public void setStartPageIndex(int startPageIndex)
  {
    _startPageIndex = startPageIndex;
  }

  /**
   * This changes the ListRenderer to NOT render TABLE tags in HTML
   *
   * @param inline
   */
  public void setInline(boolean inline)
  {
    _inline = inline;
  }

  /**
   * Controls the pagination row. By default it is shown.
   *
   * @param hidePaging
   */
  public void setHidePaging(boolean hidePaging)
  {
    _hidePaging = hidePaging;
  }

  /**
   * Iterrates the collection and returns if corresponding data is there or not.
   */
  public int doStartTag()
  {
    // init must run before anything else because it builds the renderer used below. The first
    // object goes into the page context before the body is first evaluated.
    init();
    pageContext.setAttribute(INDEX, Integer.valueOf(_list.getCurrentIndex()));

    if (!_list.getList().isEmpty())
    {
      Object object = _list.getList().get(0);
      pageContext.setAttribute(_objectId, object);
      _list.addNewRow();
      return EVAL_BODY_BUFFERED;
    }
    return SKIP_BODY;
  }

  /**
   * Repeatedly called process method that basically waits for processing from the JSP file that is generating the list (table)
   *
   * @return javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_BUFFERED or javax.servlet.jsp.tagext.Tag.SKIP_BODY depending on the results of the body of the tag
   */
  public int doAfterBody()
  {
    // Check if we need header row on each page so each column is together
    boolean displaySortRow = _isDisplaySortRow;

    // Check page label and set index
    _list.incrementIndex();
    // The index attribute is refreshed after every row so the body sees the position of the next
    // object, matching the Integer variable that ListTei declares.
    pageContext.setAttribute(INDEX, Integer.valueOf(_list.getCurrentIndex()));
    _list.ensureSorted(displaySortRow);
    _list.addLastRowToList();

    if (_list.hasNext())
    {
      Object object = _list.getNextObject();
      _list.addNewRow();
      pageContext.setAttribute(getObjectId(), object);
      return EVAL_BODY_BUFFERED;
    }
    else
    {
      return SKIP_BODY;
    }
  }

  /**
   * Tell tag library to use the ListRenderer object to render itself
   */
  public int doEndTag() throws JspException
  {
    try
    {
      _list.render(pageContext.getOut(), _isDisplayHeaderRow, _elementId);
    }
    catch (IOException e)
    {
      LogServiceFactory.getInstance().logError("IOException in ListTag: ", e);
      throw new JspTagException("IOException in ListTag: ", e);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Exception: ", e);
      throw new JspTagException("Exception in ListTag: ", e);
    }
    // The index attribute is removed only after a successful render. If rendering throws, the
    // attribute stays in the page context.
    pageContext.removeAttribute(INDEX);
    return (EVAL_PAGE);
  }

  /**
   * Grab the current row of List Elements and pass to the rendering engine
   *
   * @return List of ListElementBean objects
   */
  public List<ListElementBean> getCurrentRow()
  {
    return _list.getCurrentRow();
  }

  /*
   * Initialize and clean up from previous runs
   */
  protected void init()
  {
    // Get what we will need for the rest of the run
    HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
    HttpSession ses = req.getSession();
    // Get the collection from request
    // Key used to user cache
    Collection<?> collection = _collection;
    String collectionKey = null;

    // If we don't have a collection, then check the request and/or session for a list
    if (collection == null)
    {
      // Get collection key
      collectionKey = ListTagUtil.getCollectionKey(req);
      // and get the collection if it exists
      collection = ListTagUtil.getCollection(req);
    }
    // Fall back to the default label if none was given
    String collectionLabel = _collectionLabel;
    if (StringUtil.isEmpty(collectionLabel))
    {
      collectionLabel = DEFAULT_COLLECTION_LABEL;
    }
    String resultsPerPageParam = pageContext.getRequest().getParameter("numResults");
    int resultsPerPage;
    // Retrieve parameter specified as result per page
    if (StringUtil.notEmpty(resultsPerPageParam))
    {
      try
      {
        resultsPerPage = Integer.parseInt(resultsPerPageParam);
        // The previous page size is compared with the session attribute "numResults". This method
        // only reads that attribute and never writes it.
        String oldResultsPerPageStr = (String) req.getSession().getAttribute("numResults");
        // check to see if _resultsPerPage has changed
        if (StringUtil.notEmpty(oldResultsPerPageStr))
        {
          int oldResultsPerPage = Integer.parseInt(oldResultsPerPageStr);
          if (resultsPerPage != oldResultsPerPage)
          {
            _resultsPerPageDelta = true;
          }
          else
          {
            _resultsPerPageDelta = false;
          }
        }
        else
        {
          _resultsPerPageDelta = true;
        }
      }
      catch (Exception e)
      {
        // A non-numeric "numResults" parameter falls back to the default of 25 and leaves the
        // delta flag as it was.
        resultsPerPage = ListTagConstants.DEFAULT_RESULTS_PER_PAGE;
      }
    }
    else
    {
      // Otherwise use the session value or the tag attribute
      String resultsPerPageFromSession = (String) ses.getAttribute("numResults");

      // The session value is used only when the tag gives no page size of its own. A non-numeric
      // session value throws NumberFormatException here, because this branch is not inside a try
      // block.
      if (resultsPerPageFromSession != null && _resultsPerPage == 0)
      {
        resultsPerPage = Integer.parseInt(resultsPerPageFromSession);
      }
      else
      {
        resultsPerPage = _resultsPerPage;
      }
    }

    // A negative page size means show everything on one page, so it becomes the collection size. A
    // collection size of zero then falls through to the default below.
    if (resultsPerPage < 0)
    {
      resultsPerPage = collection.size();
    }
    if (resultsPerPage == 0)
    {
      resultsPerPage = ListTagConstants.DEFAULT_RESULTS_PER_PAGE;
    }
    boolean encodeParameters = _encodeParameters;
    String rootSortUrl = getRootUrl(_sortUrl, req);
    Map<String, String[]> sortUrlParams = getParameterMap(_sortUrl);

    // Take into account other page parameters that may be passed in
    Map<?, ?> reqParams2 = req.getParameterMap();
    // Keep track of the parameters we added
    Map<String, String[]> reqParams3 = new HashMap<String, String[]>();
    if (bIncludePageParameters)
    {
      final MultipartRequest mReq = MultipartRequest.getRequestInstance(req);
      if (mReq != null)
      {
        // For a multipart request, only the first non-empty value of each parameter is kept.
        // Parameters that have only empty values are left out entirely.
        for (String key : mReq.getParameters())
        {
          for (String value : mReq.getParameterValues(key))
          {
            if (!StringUtil.isEmpty(value))
            {
              // Its possible there can be more than one non-empty parameter value,
              // but we only want to use the first value.
              String[] array = { value };
              reqParams3.put(key, array);
              break;
            }
          }
        }
      }
    }

    // Request parameters are copied while skipping empty String values. After that, multipart
    // values and then sortUrl values are laid over them, so on a key clash the sortUrl wins.
    Map reqParams = new HashMap();
    for (Map.Entry<?, ?> entry : reqParams2.entrySet())
    {
      Object value = entry.getValue();
      if (value instanceof String && StringUtil.isEmpty((String) value))
        continue;

      reqParams.put(entry.getKey(), value);
    }

    // If this happens to be a multipart request, we need to add these parameters here
    reqParams.putAll(reqParams3);
    // Parameters in the sortUrl need to be added to the request parameters
    reqParams.putAll(sortUrlParams);
    // From here on, the merged request parameters become the parameter set that is handed to the
    // renderer.
    sortUrlParams = reqParams;

    int startIndex;
    // Get the parameter for start page
    try
    {
      String startIndexString = getParameter(reqParams, START_IND_PARAM);
      if (StringUtil.notEmpty(startIndexString))
      {
        startIndex = Integer.parseInt(startIndexString);
      }
      else if (req.getSession().getAttribute(_collectionLabel + START_IND_PARAM) != null)
      {
        Integer sessionStartIndex = (Integer) req.getSession().getAttribute(_collectionLabel + START_IND_PARAM);
        startIndex = sessionStartIndex.intValue();
      }
      else
      {
        startIndex = _startPageIndex;
      }

      // A changed page size always restarts at the first row, because the old start index was
      // measured in rows of the previous page size. A start index past the end of the collection
      // is reset the same way.
      if (startIndex > collection.size() || _resultsPerPageDelta)
      {
        startIndex = 0;
      }
    }
    catch (NumberFormatException e)
    {
      // If we can't specify an index, then default will be 0
      startIndex = 0;
    }
    // The start index is kept per collection label, so several lists in one session page
    // independently. The same holds for the sort column below. A null label shares the key
    // "nullstartIndex".
    req.getSession().setAttribute(_collectionLabel + START_IND_PARAM, Integer.valueOf(startIndex));

    String sortCol = getParameter(reqParams, SORT_PARAM);

    // The sort column is chosen in this order: the request parameter, then the value last stored
    // in the session for this label, then the tag's initial sort column. The result can still be
    // null.
    if (StringUtil.isEmpty(sortCol))
    {
      String sessionSortCol = (String) req.getSession().getAttribute(_collectionLabel + SORT_PARAM);
      if (sessionSortCol != null)
      {
        sortCol = sessionSortCol;
      }
      else
      {
        sortCol = _initialSortCol;
      }
    }
    req.getSession().setAttribute(_collectionLabel + SORT_PARAM, sortCol);

    _list = new ListRenderer(collection, startIndex, resultsPerPage, sortCol, rootSortUrl, sortUrlParams, encodeParameters, bHideData, _description, collectionKey,
        _hidePaging);
    _list.setJavascriptCallback(_jsMethod);
  }

  protected boolean _isDisplayHeaderRow = false;
  protected boolean _isDisplaySortRow = false;

  /**
   * Retrieve the flag for whether or not to display header rows every (x)th row of the table.
   *
   * @return flag that indicates whether we should add header rows at regular intervals
   */
  protected boolean getIsDisplayHeaderRow()
  {
    return _isDisplayHeaderRow;
  }

  /**
   * Set the flag for whether or not to display header rows every (x)th row of the table.
   *
   * @param isDisplayHeaderRow the new value for whether or not to display header rows every (x)th row of the table.
   */
  public void setIsDisplayHeaderRow(boolean isDisplayHeaderRow)
  {
    _isDisplayHeaderRow = isDisplayHeaderRow;
  }

  /**
   * Retrieve the flag for whether or not to display sorting header rows every (x)th row of the table.
   * Manage if we need header row on each page so each column is together
   *
   * @return flag that indicates whether we should add sort header rows at regular intervals
   */
  protected boolean getIsDisplaySortRow()
  {
    return _isDisplaySortRow;
  }

  /**
   * Set the flag for whether or not to display sorting header rows every (x)th row of the table.
   * Manage if we need header row on each page so each column is together
   *
   * @param isDisplaySortRow the new value for whether or not to display sorting header rows every (x)th row of the table.
   */
  protected void setIsDisplaySortRow(boolean isDisplaySortRow)
  {
    _isDisplaySortRow = isDisplaySortRow;
  }

  /*
   * Get the root url of the sort url
   */
  protected String getRootUrl(String sortUrl, HttpServletRequest req)
  {
    if (StringUtil.notEmpty(sortUrl))
      return getRootUrl(sortUrl);
    String UTF8Url = null;
    try
    {
      UTF8Url = latin1ToUTF8(req.getRequestURI());
    }
    catch (UnsupportedEncodingException uee)
    {
      BbSystemWrapper.logError(uee.toString());
    }
    return UTF8Url;
  }

  /*
   * get the root Url of the inputted Url
   */
  protected String getRootUrl(String url)
  {
    // A '?' at position 0 is not treated as a separator, so "?x=1" is returned unchanged and its
    // query is ignored.
    int quest = url.indexOf("?");
    if (quest > 0)
      return url.substring(0, quest);
    return url;
  }

  /*
   * Get the parameter map
   */
  protected Map<String, String[]> getParameterMap(String url)
  {
    // Parses "a=1&b=2&a=3" into a={"1","3"}, b={"2"}. Values are not URL-decoded. Parsing stops at
    // the first segment that has no '='.
    Map<String, String[]> params = new HashMap<String, String[]>();
    if (StringUtil.isEmpty(url))
      return params;
    int index = 0;
    String query = getQuery(url);
    while (true)
    {
      index = query.indexOf("&");
      if (index < 0)
        index = query.length();
      int indexAmp = query.indexOf("=");
      if (indexAmp < 0 || indexAmp > index)
        break;
      String key = query.substring(0, indexAmp);
      String val = query.substring(indexAmp + 1, index);
      if (params.containsKey(key))
      {
        String[] oldValues = params.get(key);
        int oldValuesLength = oldValues.length;
        String newValues[] = new String[oldValuesLength + 1];
        System.arraycopy(oldValues, 0, newValues, 0, oldValuesLength);
        newValues[oldValuesLength] = val;
        params.put(key, newValues);
      }
      else
      {
        params.put(key, new String[]
        { val });
      }
      if (index >= query.length())
        break;
      query = query.substring(index + 1);
    }
    return params;
  }

  /*
   * Get the query
   */
  private String getQuery(String url)
  {
    int quest = url.indexOf("?");
    if (quest > 0)
      return url.substring(quest + 1);
    else return "";
  }

  /*
   * Get the first parameter value with the given key
   */
  protected String getParameter(Map<Object, Object> params, String key)
  {
    // Returns only the first value. Both a missing key and an empty array give null.
    String[] values = (String[]) params.get(key);
    if (values != null && values.length > 0)
      return values[0];
    else return null;
  }

  /*
   * Convert latin 1 string to utf 8 one
   */
  private static String latin1ToUTF8(String latin1String) throws UnsupportedEncodingException
  {
    // Reinterprets the URI's bytes as UTF-8 by round-tripping them through ISO-8859-1, which maps
    // each char below 256 to one byte. If this fails, the caller logs the error and returns null.
    byte[] rawBytes = latin1String.getBytes(ISO_8859_1);
    return new String(rawBytes, UTF_8);
  }

  /**
   * Returns true if this list should inline, which means it should not print
   * any TABLE tags and and so on. It should just get echo'd into the existing
   * HTML already on the page.
   *
   * @return
   */
  protected boolean shouldInlineList()
  {
    // If user's have disabled inlining then don't inline.
    if (!_inline)
      return false;

    // Determine if the tag is enclosed within a Step Tag.
    return StepTag.isEnclosedWithinStepTag(pageContext);
  }
}
