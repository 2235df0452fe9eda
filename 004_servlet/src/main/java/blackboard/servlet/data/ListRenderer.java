/*
 * Buffers rows of cell beans for a paged, sortable table and renders them through the legacy list
 * template. A caller builds a header row with addNewRow and getCurrentRow, then calls
 * ensureSorted. That call sorts the copied list by the comparator of the requested column and
 * takes the current page as a sublist. The caller walks that page with hasNext and getNextObject,
 * saving each finished row with addLastRowToList. render then passes the rows, sort state, paging
 * links and page-number links to the template. Every sort and paging link goes through
 * getSafeSortUrl, which builds either a request URL or a JavaScript call.
 */
package blackboard.servlet.data;

import blackboard.platform.intl.JsResource;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.renderer.ngui.list.ListOptionsRenderer;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListRenderer
{

  /**
   * Copy of the caller's collection made in the constructor; sorting reorders this copy, and
   * getList hands it out.
   */
  private final List<Object> _list;
  private final String _description;
  private final int _startIndex;
  private final int _resultsPerPage;
  private final String _sortedColumn;
  private final String _baseSortUrl;
  private final Map<String, String[]> _requestParams;
  private final boolean _encodeParameters;
  
  /**
   * Finished rows in the order they were added; render uses the first row's beans for the header
   * cells and the sort links.
   */
  private final List<List<ListElementBean>> _listRows;
  private String _collectionKey;
  private List<ListElementBean> _currentRow;
  private boolean _sorted;
  /**
   * Changed only by the caller through incrementIndex; nothing in this class reads it.
   */
  private int _currentIndex;
  /**
   * A value of -1 means no external total was given, so counts come from the list size and
   * ensureSorted sorts and pages the list itself.
   */
  private int _recordCount = -1;
  private boolean _bHideData = false;
  private boolean _hidePaging = false;
  /**
   * Set by ensureSorted; hasNext and getNextObject need ensureSorted to have run first.
   */
  private Iterator<Object> _iterator;
  /**
   * When non-empty, sort and paging links become JavaScript calls to this function instead of
   * URLs.
   */
  private String _jsMethod;
  
  public ListRenderer(Collection<?> sortableList,
                      int startIndex,
                      int resultsPerPage,
                      String sortedColumn,
                      String baseSortUrl,
                      Map<String, String[]> requestParams)
  {
    this(sortableList, startIndex, resultsPerPage, sortedColumn, baseSortUrl, requestParams, true, null);
  }
  
  public ListRenderer(Collection<?> sortableList,
                      int startIndex,
                      int resultsPerPage,
                      String sortedColumn,
                      String baseSortUrl,
                      Map<String, String[]> requestParams,
                      boolean encodeParameters,
                      String description)
  {
    _listRows = new ArrayList<List<ListElementBean>>();
    _list = new ArrayList<Object>(sortableList);
    _description = description;
    _startIndex = startIndex;
    _resultsPerPage = resultsPerPage;
    
    // An empty sort column or base URL becomes "", so later startsWith calls and string appends
    // need no null check.
    _sortedColumn = StringUtil.isEmpty(sortedColumn) ? "" : sortedColumn;
    _baseSortUrl = StringUtil.isEmpty(baseSortUrl) ? "" : baseSortUrl;
    _requestParams = requestParams;
    _encodeParameters = encodeParameters;
    
    _currentRow = null;
    _sorted = false;
    _currentIndex = 0;
  }

  public ListRenderer(Collection<?> sortableList,
      int startIndex,
      int resultsPerPage,
      String sortedColumn,
      String baseSortUrl,
      Map<String, String[]> requestParams,
      boolean encodeParameters,
      boolean hideData,
      String description)
  {
    this(sortableList, startIndex, resultsPerPage, sortedColumn, baseSortUrl, requestParams, encodeParameters, description);
    _bHideData = hideData;
  }

  public ListRenderer(Collection<?> sortableList,
      int startIndex,
      int resultsPerPage,
      String sortedColumn,
      String baseSortUrl,
      Map<String, String[]> requestParams,
      boolean encodeParameters,
      boolean hideData,
      String description,
      String collectionKey,
      boolean hidePaging
  )
  {
    this(sortableList, startIndex, resultsPerPage, sortedColumn, baseSortUrl, requestParams, encodeParameters, hideData, description);
    _collectionKey = collectionKey;
    _hidePaging = hidePaging;
  }

  // Does not perform a defensive copy of the backing list
  public List<Object> getList()
  {
    return _list;
  }

  public List<ListElementBean> getCurrentRow()
  {
    return _currentRow;
  }

  /**
   * Sets the total record count of the entries in the list.
   * @param val
   */
  public void setRecordCount(int val)
  {
    _recordCount = val;
  }

  /**
   * Replaces the current row without saving the previous one, so addLastRowToList must run first
   * to keep a finished row.
   */
  public void addNewRow()
  {
    _currentRow = new ArrayList<ListElementBean>();
  }
  
  public int getCurrentIndex()
  {
    return _currentIndex;
  }

  public void incrementIndex()
  {
    _currentIndex++;
  }
  
  public void setJavascriptCallback(String jsMethod)
  {
    _jsMethod = jsMethod;
  }
  
  public boolean hasNext()
  {
    return _iterator.hasNext();
  }
  
  public Object getNextObject()
  {
    return _iterator.next();
  }
  
  /**
   * A null current row, as left by ensureSorted, adds nothing.
   */
  public void addLastRowToList()
  {
    if (_currentRow != null) 
    {
      _listRows.add(_currentRow);
    }
  }
  
  /**
   * Sorting and paging happen once per renderer, and later calls keep the existing iterator. The
   * current row is read to find the column comparator and then cleared, so the header row must be
   * built before this call and is not added to the rows by a later addLastRowToList.
   */
  public void ensureSorted(boolean displaySortRow)
  {
    if (!_sorted) 
    {
      List<Object> sublist = getSortedSublist(displaySortRow);
      _iterator = sublist.iterator();
      _currentRow = null;
    }
    
    _sorted = true;
  }
  
  private List<Object> getSortedSublist(boolean displaySortRow)
  {
    // With a record count set, the list is taken to hold only the current page already, so it is
    // returned unsorted and unsliced.
    if (_recordCount > -1) {
      return _list;
    }
    String sortName = _sortedColumn;
    // Sorting applies only when a sort column is named and the header row is shown; the first bean
    // whose name matches decides.
    if (displaySortRow && RequestUtil.isNotNull(sortName)) 
    {
      for (Iterator<ListElementBean> it = _currentRow.iterator(); it.hasNext();) 
      {
        ListElementBean element = it.next();
        String name = element.getName();
        
        // An exact name match sorts ascending with that bean's comparator, or keeps the current
        // order if the bean has none.
        if (StringUtil.notEmpty(name) && name.equals(sortName)) {
          
          Comparator cmp = element.getComparator();
          if (cmp != null)
          {
            Collections.sort(_list, cmp);
          }
          break;
        }
        else if (StringUtil.notEmpty(name) && (('-' + name).equals(sortName)))
        {
           // a leading '-' on the sort column requests descending order
           Comparator cmp = new ReverseComparator(element.getComparator());
           Collections.sort(_list, cmp);
           break;
        }
      }
    }
    
    // The page ends at start plus page size, clipped to the list size: with 25 items, start 20 and
    // 10 per page, the sublist covers items 20 to 24. subList throws IndexOutOfBoundsException if
    // the start index exceeds the list size.
    int size = _list.size();
    int endIndex = _startIndex + _resultsPerPage;
    if (size < endIndex) {
        endIndex = size;
    }

    return _list.subList(_startIndex, endIndex);
  }
  
  public void render(Writer w, boolean isDisplayHeaderRow, String tableId)
      throws IOException
  {
    // With no rows collected nothing is written, not even an empty-list message.
    if (_listRows.isEmpty()) {
      return;
    }
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/list/legacyList.vm");
  
    template.setParameter("emptyMsg", "");
  
    // hidden description of the list contents
    template.setParameter("description", _description);
  
    String sortColParam = _sortedColumn;

    boolean isAscending = true;
      
    // A leading "-" marks descending order, so "-title" reaches the template as sortCol "title"
    // with isAscending false.
    if (_sortedColumn.startsWith("-")) {
      // rendering will interpret this as descending order
      sortColParam = _sortedColumn.substring(1);
      isAscending = false;
    }
    template.setParameter("sortCol", sortColParam);
    template.setParameter("isAscending", isAscending);
  
    // Unless paging is hidden, the options renderer's top and bottom HTML fill the paging slots.
    if (!_hidePaging) {
      // add paging options
      ListOptionsRenderer optionsRenderer = getDefaultListOptionsRenderer();
      
      template.setParameter("topListOptionsHtml", optionsRenderer.renderTop(true));
      template.setParameter("bottomListOptionsHtml", optionsRenderer.renderBot(true));
    }
  
    List<ListElementBean> firstRow = null;
    if (!_listRows.isEmpty()) {
      firstRow = _listRows.get(0);
    }
    template.setParameter("listElementBeans", firstRow);
    template.setParameter("isHideData", _bHideData);
  
    template.setParameter("listData", _listRows);
  
    // generate html to support sortable headers
    template.setParameter("sortUrlList", getSortUrlList(_sortedColumn, firstRow));
    template.setParameter("displayHeaderRow", isDisplayHeaderRow);
    template.setParameter("tableId", tableId);
    
    // Hidden data reports a count of zero; otherwise an external record count wins over the list
    // size.
    int numItems = 0;
    if (!_bHideData)
      numItems = _recordCount < 0 ? _list.size() : _recordCount;
  
    template.setParameter("collectionSize", numItems);
    template.setParameter("navLinks", getNavLinks());
  
    template.evaluate(w);
  }
  
  /**
   * Returns one URL per bean in bean order, or null when there are no beans. A bean without a name
   * or comparator gets an empty string. The column currently sorted ascending links to its "-"
   * form so a click reverses it. Any other column links to ascending order, including one sorted
   * descending, whose "-x" never equals its name "x".
   */
  private List<String> getSortUrlList(String sortName, Collection<ListElementBean> elementBeans)
  {
    if (elementBeans != null && !elementBeans.isEmpty()) {
      List<String> sortUrlMap = new ArrayList<String>();
      for(ListElementBean le : elementBeans) {
        String sortUrl = "";
        String elementName = le.getName();
        if (StringUtil.notEmpty(elementName) && le.getComparator() != null) {
          if (elementName.equals(sortName)) {
            sortUrl = getSafeSortUrl("-" + elementName, _startIndex);
          } else {
            sortUrl = getSafeSortUrl(elementName, _startIndex);
          }
        }
        sortUrlMap.add(sortUrl);
      }

      return sortUrlMap;
    }  else {
      return null;
    }
  }
  
  /**
   * Builds first, previous, next and last links from the item count, start index and page size;
   * each link stays null when that move is not possible.
   */
  private ListOptionsRenderer getDefaultListOptionsRenderer()
  {
    int numItems = 0;
    if (_recordCount < 0) {
      numItems = _list.size();
    } else {
      numItems = _recordCount;
    }
    
    int startIndex = _startIndex;
    int endIndex = startIndex + _resultsPerPage;
    if (endIndex > numItems) {
      endIndex = numItems;
    }
  
    // The previous index is clamped at 0, so start 5 with 10 per page goes back to 0.
    int previousIndex = startIndex - _resultsPerPage;
    if (previousIndex < 0) {
      previousIndex = 0;
    }
  
    String firstUrl = null; 
    String previousUrl = null;  
    String nextUrl = null;
    String lastUrl = null;
    
    if (endIndex < numItems) {
      nextUrl = getSafeSortUrl(_sortedColumn, endIndex);
    }
    
    // The last link appears only when more than a full page remains after this one. With 25 items,
    // 10 per page and start 0, end is 10, which is below 15, and the last index is ceil(2.5)*10 -
    // 10 = 20. From start 10 the end is 20, not below 15, so there is no last link.
    if (endIndex < (numItems - _resultsPerPage)) {
      int lastIndex = (int)Math.ceil((double)numItems / _resultsPerPage) * _resultsPerPage;
      lastIndex = lastIndex - _resultsPerPage;
      lastUrl = getSafeSortUrl(_sortedColumn, lastIndex);
    }
    
    // First and previous links appear only when the current page is not the first.
    if (startIndex > 0) {
      previousUrl = getSafeSortUrl(_sortedColumn, previousIndex);
      firstUrl = getSafeSortUrl(_sortedColumn, 0);
    }

    ListOptionsRenderer optionsRenderer = new ListOptionsRenderer("listContainer",
                                                                  false,
                                                                  false,
                                                                  false,
                                                                  false,
                                                                  "",
                                                                  firstUrl,
                                                                  previousUrl,
                                                                  nextUrl,
                                                                  lastUrl,
                                                                  "",
                                                                  startIndex,
                                                                  _resultsPerPage,
                                                                  numItems,
                                                                  false,
                                                                  null,
                                                                  false);
    return optionsRenderer;
  }
  
  /**
   * Returns null when every item fits on one page. Otherwise it returns one "start-end" label per
   * page, each linked except the current page.
   */
  private String getNavLinks()
  {
    int numItems = 0;
    if (_recordCount < 0) {
      numItems = _list.size();
    } else {
      numItems = _recordCount;
    }
    
    // if resultsPerPage is less than the number of items
    if (_resultsPerPage < numItems) {
      StringBuilder html = new StringBuilder("");
      
      int startIndex = _startIndex;
      int endIndex = startIndex + _resultsPerPage;
      if (endIndex > numItems) {
          endIndex = numItems;
      }
      
      // The page count rounds up: 25 items at 10 per page give 2 full pages plus a remainder of 5,
      // so 3 labels: 1-10, 11-20 and 21-25.
      int numLoops = numItems / _resultsPerPage;
      int mod = numItems % _resultsPerPage;
      
      if (mod > 0) {
          numLoops = numLoops + 1;
      }
      // render each loop as a link unless it's for the currently displayed page
      for (int i = 0; i < numLoops; i++) {
        
        startIndex = i * _resultsPerPage;
        endIndex = startIndex + _resultsPerPage;
        if (endIndex > numItems) {
            endIndex = numItems;
        }
        
        // don't create the link if it's for the currently displayed page
        boolean isLinked = true;
        // The current page comes from integer division, so start index 15 with 10 per page marks
        // label 1, the second one, as current.
        if ((_startIndex/(_resultsPerPage) == i)) {
          isLinked = false;
        }
        if (isLinked) {
          html.append("\n<a href=\"");
          String sortUrl = getSafeSortUrl(_sortedColumn, startIndex);
          html.append(sortUrl);
          html.append("\">");
        }

        html.append(String.valueOf(startIndex + 1));
        html.append("-");
        html.append(String.valueOf(endIndex));

        if (isLinked) {
          html.append("</a> ");
        } else {
          html.append(" ");
        }
      }
    
      return html.toString();
    }
    return null;
  }
  
  /**
   * Produces javascript:fn('name','start'), with the name escaped by JsResource.encode and the
   * start index quoted as a string.
   */
  private String getJSSafeSortUrl(String name, int startIndex)
  {
    StringBuilder sb = new StringBuilder();

    sb.append("javascript:");
    sb.append(_jsMethod);
    sb.append("(");
    
    sb.append("'");
    sb.append(JsResource.encode(name));
    sb.append("'");
    
    sb.append(",");
    
    sb.append("'");
    sb.append(String.valueOf(startIndex));
    sb.append("'");
    
    sb.append(")");
    
    return sb.toString();
  }
  
  /**
   * Builds base?startIndex=N, adds &sortBy= with the encoded name when a name is given, always
   * ends with "&", and then appends the remaining request parameters. It writes collectionKey into
   * the stored parameter map and removes sortBy and startIndex from it, and these changes stay in
   * that map for every later link.
   */
  private String getBaseSafeSortUrl(String name, int startIndex)
  {
    // add collectionKey to the request parameters if defined
    if (StringUtil.notEmpty(_collectionKey))
    {
      _requestParams.put("collectionKey", new String[] { String.valueOf(_collectionKey) });
    }
    
    StringBuilder sb = new StringBuilder();
    sb.append(_baseSortUrl);
    sb.append("?");
    
    sb.append("startIndex=" + String.valueOf(startIndex));
    
    if (StringUtil.notEmpty(name)) {
      sb.append("&");
      sb.append("sortBy=" + UrlUtil.encodeUrl(name));
    }
    sb.append("&");
    
    // remove these to avoid duplicate entries
    _requestParams.remove("sortBy");
    _requestParams.remove("startIndex");
    
    return sb.toString() + getQuery(_requestParams);
  }
 
  /**
   * Uses the JavaScript form whenever a callback was set, otherwise a request URL.
   */
  private String getSafeSortUrl(String name, int startIndex)
  {
    if (StringUtil.isEmpty(_jsMethod))
    {
      return getBaseSafeSortUrl(name, startIndex);
    }
    
    return getJSSafeSortUrl(name, startIndex);
  }
  
  /**
   * Skips empty values and writes one pair per value, so a key with several values appears several
   * times. An "&" goes before each pair except one from the first value of the first map entry.
   * Keys and values are URL-encoded only when encodeParameters was true.
   */
  private String getQuery(Map<String, String[]> params)
  {
    StringBuilder query = new StringBuilder();
    
    int i = 0;
    for (Map.Entry<String, String[]> entry : params.entrySet())
    {
      String key = entry.getKey();
      String[] values = entry.getValue();
      for (int j=0; j < values.length; j++)
      {
        // don't send empty parameters
        if (!StringUtil.isEmpty(values[j]))
        {
          // write out a separator between items
          if ((i > 0) || (j > 0))
            query.append("&");
          // write out the key value pair
          if (_encodeParameters)
          {
            query.append(UrlUtil.encodeUrl(key));
            query.append("=");
            query.append(UrlUtil.encodeUrl(values[j]));
          }
          else
          {
            query.append(key);
            query.append("=");
            query.append(values[j]);
          }
        }
      }
      i++;
    }
    
    return query.toString();
  }

  /**
   * Negates the wrapped comparator's result to give descending order for columns requested with a
   * leading "-".
   */
  private static class ReverseComparator implements Comparator<Object> {

      private final Comparator<Object> _comparator;

      public ReverseComparator(Comparator<Object> comparator) {
          _comparator = comparator;
      }

      @Override
      public int compare(Object o1, Object o2) {
          return (-1) * (_comparator.compare(o1, o2));
      }

  }
}
