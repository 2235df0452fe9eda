package blackboard.servlet.helper;

import blackboard.base.BaseComparator;
import blackboard.data.ReceiptMessage;
import blackboard.data.ReceiptOptions;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.InlineReceiptUtil;
import blackboard.servlet.data.ngui.ListActionItem;
import blackboard.servlet.data.ngui.ListElementMetadata;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.ngui.list.ListActionBarRenderer;
import blackboard.servlet.renderer.ngui.list.ListActionItemRenderer;
import blackboard.servlet.renderer.ngui.list.ListActionMenuRenderer;
import blackboard.servlet.util.PagingInfo;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.comparators.ReverseComparator;

/**
 * InventoryListHelper tool usage: 1) instantiate the object with the variable
 * to apply to the original list 2) invoke its setter method to set the
 * RecordCount 3) if using default paging parameter, no need to set any more 4)
 * invoke its populator getter method to get the data for the list 5) the list
 * tool sorts and pages the data itself
 */
public class InventoryListHelper extends BaseListHelper
{

// Private Members

// Session Key Parameters
  private final String _sessionKeyBase;

// Original Source Data Members
  private boolean _isSortedSourceData = false;
  protected List<?> _sourceData;

// Current Sorted/Paged Source Data Members
  private List<?> _currentSortedPagedSourceDataList;
  private Iterator<?> _currentSortedPagedSourceDataListIt;

// Current Sorted/Paged Table Data Members
// UI data starts at index 4 of each row. Indices below are hard coded.
  private final List<List<String>> _listData;
  protected List<String> _currentRow;
  private final Map<String, ListElementMetadata> _columnMetaData;
  private final List<Map<String, ListElementMetadata>> _tableMetaData;

// Current Row Index
  private int _index;

// Cached Methods on the data objects contained in the _sourceData
  protected List<Method> _idAccessMethods;
  protected List<Method> _nameAccessMethods;
  
  // Constants for the internal indexes of the row (not UI index)
  private static final int CURRENT_ROW_ACCESSIBLE_DND_VALUE1_INDEX = 0;
  private static final int CURRENT_ROW_ACCESSIBLE_DND_VALUE2_INDEX = 1;
  private static final int CURRENT_ROW_CHECKBOX_ID = 2;
  private static final int CURRENT_ROW_CLASS_NAME = 3;
  private static final int CURRENT_ROW_BEGIN_UI_DATA_INDEX = 4;
  private String _sortCol;
  private String _sortDir;
  protected String _listId;

  private static final String COMMON_BUNDLE = "common";
  private static final String COMMON_BUNDLE_ERROR_PAGE_RESULTS_COUNT = "common.error.page.results.count.max";
  private static final String COMMON_BUNDLE_ERROR_PAGE_RESULTS_COUNT_SHOW_ALL = "common.error.page.results.count.max.showall";

  private int _recordCount = -1;

  private HttpServletRequest _request = null;

  private PagedListHelper _pagedListHelper = null;

  public InventoryListHelper(final Collection<?> sourceData, final String listId, final String initialSortColumn,
      final String initialSortDir, final String bindingVar, final String linkableAttrName, final String nameAttrName, final HttpServletRequest request)
  {
    this(sourceData, listId, initialSortColumn, initialSortDir, bindingVar, linkableAttrName, nameAttrName, request, -1, false, "");
  }

  public InventoryListHelper(final Collection<?> sourceData, final String listId, final String initialSortColumn,
      final String initialSortDir, final String bindingVar, final String linkableAttrName, final String nameAttrName, final HttpServletRequest request, final int recordCount,
      final boolean showAll, final String namespace)
  {
    this(sourceData, listId, initialSortColumn, initialSortDir, bindingVar, linkableAttrName, nameAttrName, request, recordCount, showAll, namespace, null);
  }
  
  public InventoryListHelper(final Collection<?> sourceData, final String listId, final String initialSortColumn,
      final String initialSortDir, final String bindingVar, final String linkableAttrName, final String nameAttrName, final HttpServletRequest request, final int recordCount,
      final boolean showAll, final String namespace, final PagingInfo pagingInfo)
  {
    _request = request; 
    if (sourceData != null)
    {
      // A LazyLoadingList is kept as is so its lazy loading survives; any other collection is
      // copied into an ArrayList so it can be sorted in place and read by index.
      _sourceData = sourceData instanceof LazyLoadingList ? (LazyLoadingList<?>) sourceData : new ArrayList<Object>(sourceData);
    }
    else
    {
      _sourceData = new ArrayList<Object>();
    }
    _listId = listId;
    // The session key joins binding variable, namespace and list id, so two lists on one page with
    // different ids or namespaces keep separate sort and paging state. Example: "list" + "" +
    // "users" gives "listusers".
    _sessionKeyBase = bindingVar + namespace + listId;
    _currentSortedPagedSourceDataList = new ArrayList<Object>();
    _currentSortedPagedSourceDataListIt = null;
    _listData = new ArrayList<List<String>>();
    _columnMetaData = new LinkedHashMap<String, ListElementMetadata>();
    _tableMetaData = new ArrayList<Map<String, ListElementMetadata>>();
    _index = 0;
    _recordCount = recordCount;

    _idAccessMethods = new ArrayList<Method>();
    _nameAccessMethods = new ArrayList<Method>();
    // Accessor methods are resolved from the class of the first element only; every later row is
    // assumed to share that class. An empty list leaves both method lists empty, so each row falls
    // back to its defaults.
    Class<? extends Object> sourceDataEnclosingClass = !_sourceData.isEmpty() ? _sourceData.get(0).getClass() : null;
    cacheAccessMethods(sourceDataEnclosingClass, linkableAttrName, _idAccessMethods);
    cacheAccessMethods(sourceDataEnclosingClass, nameAttrName, _nameAccessMethods);
    
    // Paging is computed from the full source size, before any sort or page slice is taken.
    _pagedListHelper = new PagedListHelper(pagingInfo, _sourceData.size(), recordCount, _sessionKeyBase, showAll, false, _request);
    // With a PagingInfo the caller supplies data that is already sorted and paged, so sort state
    // comes from it, falling back to the initial values, and the request and session are not
    // consulted.
    if (pagingInfo != null)
    {
      _isSortedSourceData = true;
      _sortCol = pagingInfo.getSortCol();
      if (StringUtil.isEmpty(_sortCol))
      {
        _sortCol = initialSortColumn;
      }
      _sortDir = pagingInfo.getSortDir();
      if (StringUtil.isEmpty(_sortDir))
      {
        _sortDir = initialSortDir;
      }
    }
    else
    {
      // Initialize column to sort by
      initializeSortCol(request, initialSortColumn);
      // Initialize direction to sort by
      initializeSortDir(request, initialSortDir);
    }
  }
  
  /**
   * Resolves a dotted chain of no-argument getter names, such as "getUser.getId", into methods.
   * Each step looks up the next name on the return type of the previous one. If a name is not
   * found, the chain stops there and keeps the methods resolved so far.
   */
  private void cacheAccessMethods(Class<? extends Object> enclosingClass, String accessors, List<Method> accessMethods)
  {
    if (enclosingClass == null || StringUtil.isEmpty(accessors))
    {
      return;
    }
    StringTokenizer st = new StringTokenizer(accessors, ".");
    try
    {
      while (st.hasMoreTokens())
      {
        String methodName = st.nextToken();
        Method method = enclosingClass.getMethod(methodName, new Class[] {});
        accessMethods.add(method);
        enclosingClass = method.getReturnType();
      }
    }
    catch (Exception ex)
    {
      LogServiceFactory.getInstance().getDefaultLog().logError("Failed to look up methods specified in  " + accessors, ex);
    }
  }

  public int getCurrentIndex()
  {
    return _index;
  }

/**
 * Determine if there is more data to be printed on the current page of data
 */
  public boolean hasMoreRows()
  {
    // Before the first getNextRow call the iterator is null, so this reports true whenever the
    // source has data. Afterwards it follows the paged iterator. An empty source always gives
    // false.
    return (_currentSortedPagedSourceDataListIt == null || _currentSortedPagedSourceDataListIt.hasNext()) && _sourceData.size() > 0;
  }

  public Object getFirstRow()
  {
    Object row = null;
    if (_sourceData.size() > 0)
    {
      row = _sourceData.get(0);
    }
    return row;
  }

/**
 * Get the next row of data and update the Current Table State items:
 * 1) sort and page the collection on the first call
 * 2) archive the previous current row in List<List<String>> _listData and save a copy of the column metadata
 * 3) create a new current row for the returned object
 */
  public Object getNextRow()
  {
    Object row = null;
    // Rows are produced only after at least one column has been registered, because sorting needs
    // the column comparators. Without columns this returns null and records nothing.
    if (_columnMetaData.size() > 0)
    {
      // Initialize the sorting/paging on the first call
      if (_currentSortedPagedSourceDataListIt == null)
      {
        sortAndPageCollection();
        // Initialize the paging iterator
        _currentSortedPagedSourceDataListIt = _currentSortedPagedSourceDataList.iterator();
      }
      if (_currentSortedPagedSourceDataListIt.hasNext())
      {
        row = _currentSortedPagedSourceDataListIt.next();
      }
      // Update the current row and save the Current Table State items
      if (_currentRow != null)
      {
        _listData.add(_currentRow);
        _index++;
      }
      // A snapshot of the column metadata is stored for each row, so columns added part way
      // through the iteration apply only from that row on.
      Map<String, ListElementMetadata> _headerMetaData = new LinkedHashMap<String, ListElementMetadata>();
      for (String key : _columnMetaData.keySet())
      {
        _headerMetaData.put(key, _columnMetaData.get(key));
      }
      _tableMetaData.add(_headerMetaData);
      // A row is created even when row is null at the end of the iteration. getListData then
      // archives this trailing row.
      _currentRow = createNewRow(row);
    }
    return row;
  }

  public String getSessionKeyBase()
  {
    return _sessionKeyBase;
  }
  
  /**
   * Fixed prefix of every row: index 0 is the id value (the row index when there is no id
   * accessor), 1 is the name value, 2 is the checkbox id, and 3 is the tr class. UI cells start at
   * index 4.
   */
  protected List<String> createNewRow(Object rowObject)
  {
    List<String> newRow = new ArrayList<String>();
    newRow.add(CURRENT_ROW_ACCESSIBLE_DND_VALUE1_INDEX, invokeCachedMethods(rowObject, _idAccessMethods, String.valueOf(_index)));
    newRow.add(CURRENT_ROW_ACCESSIBLE_DND_VALUE2_INDEX, invokeCachedMethods(rowObject, _nameAccessMethods, ""));
    newRow.add(CURRENT_ROW_CHECKBOX_ID, "");
    newRow.add(CURRENT_ROW_CLASS_NAME, "");
    
    return newRow;
  }
  
  /**
   * Walks the getter chain and returns the final value only if it is a String. Any other type, or
   * null, returns the default. A failed invoke is logged and the loop goes on with the value it
   * has.
   */
  protected String invokeCachedMethods(Object rowObject, List<Method> methods, String defaultValue)
  {
    String result = defaultValue == null ? "" : defaultValue;
    if (rowObject == null || methods.isEmpty())
    {
      return result;
    }
    Object tempRowObject = rowObject;
    for (Method method : methods)
    {
      try
      {
        tempRowObject = method.invoke(tempRowObject, (Object[]) null);
      }
      catch (Exception ex)
      {
        LogServiceFactory.getInstance().getDefaultLog().logError("Failed to invoke cached methods", ex);
      }
    }
    result = tempRowObject instanceof String ? (String) tempRowObject : result;
    return result;
  }

  /**
   * Do in memory paging itself. 
   * 
   * If the source data is already sorted (_isSortedSourceData), only the first page of it is taken.
   * 
   * Otherwise the source data is sorted by the current sort column and direction
   * and the rows of the current page are selected.
   */
  private void sortAndPageCollection()
  {
    // Presorted data is never re-sorted. Only the first getResultsPerPage rows are taken, because
    // the source already holds just the current page.
    if (_isSortedSourceData)
    {
      if (_sourceData.size() > _pagedListHelper.getResultsPerPage())
      {
        // Grab the data only for this page
        _currentSortedPagedSourceDataList = _sourceData.subList(0, _pagedListHelper.getResultsPerPage());
      }
      else
      {
        _currentSortedPagedSourceDataList = _sourceData;
      }
      return;
    }
    
    if (StringUtil.notEmpty(_sortCol))
    {
      for (ListElementMetadata colMeta : _columnMetaData.values())
      {
        String nameToCompare = colMeta.getName();
        Comparator<?> comparator = colMeta.getComparator();
        // Only a column whose name matches the sort column and that has a comparator triggers a
        // sort. Any sort direction other than exactly "ASCENDING" sorts in descending order.
        if (comparator != null && _sortCol.equals(nameToCompare))
        {
          if (_sortDir.equals("ASCENDING"))
          {
            // Sorts _sourceData in place. A LazyLoadingList must therefore support
            // Collections.sort.
            Collections.sort(_sourceData, BaseComparator.convertToBaseComparator(comparator));
          }
          else
          {
            // Reverse ordering to provide a descending sort.
            Collections.sort(_sourceData, new ReverseComparator((Comparator)comparator));
          }
          break;
        }
      }
    }
    // When the record count equals the page size, the source is treated as holding exactly one
    // page and is used whole, without a slice.
    if (_recordCount > -1)
    {
      if (_recordCount == _pagedListHelper.getResultsPerPage())
      {
        _currentSortedPagedSourceDataList = _sourceData;
        return;
      }
    }
    
    int size = _sourceData.size();
    // The slice end is clipped to the list size. Example: start 20, 25 per page, 30 rows gives
    // subList(20, 30). A start past the size makes subList throw.
    int toIndex = (_pagedListHelper.getStartIndex() + _pagedListHelper.getResultsPerPage());
    if (size < toIndex)
    {
      toIndex = size;
    }
    _currentSortedPagedSourceDataList = _sourceData.subList(_pagedListHelper.getStartIndex(), toIndex);
  }

/**
 * addColumnMetadata - adds a listElementMetadata to the header object
 */
  @Override
  public void addColumnMetadata(final ListElementMetadata listElementMetadata)
  {
    _columnMetaData.put(listElementMetadata.getName(), listElementMetadata);
  }

/**
 * addColumnDataToCurrentRow - adds the cell metadata data to the current (last) row of cell metadata data
 */
  @Override
  public void addColumnDataToCurrentRow(final String html)
  {
    if (_currentRow != null)
    {
      _currentRow.add(html);
    }
  }

/**
 * getColumnHeaderMetadata - returns the List<ListElementMetadata> of the
 * columns once all rows have been looped through
 * Business logic: columns dynamically generated based on columns added to the
 * data
 */
  public List<ListElementMetadata> getColumnHeaderMetadata()
  {
    List<ListElementMetadata> listElementMetadataList = null;

    // Once all of the rows have been looped through, acquire the arrays
    if (!hasMoreRows())
    {
      // Dynamically generate the headers
      listElementMetadataList = new ArrayList<ListElementMetadata>(_columnMetaData.size());
      // Returns null until the iteration is finished. After that, the headers are every column
      // added so far, in the order they were first added.
      listElementMetadataList.addAll(_columnMetaData.values());
    }

    return listElementMetadataList;
  }

  public List<List<ListElementMetadata>> getColumnMetadata()
  {
    List<List<ListElementMetadata>> listElementMetadataArray = null;

    // Once all of the rows have been looped through, acquire the arrays
    if (!hasMoreRows())
    {
      // Dynamically generate the headers
      listElementMetadataArray = new ArrayList<List<ListElementMetadata>>(_tableMetaData.size());
      List<ListElementMetadata> listElementMetadataList;
      // Each per-row snapshot becomes its own list, so rows can carry fewer columns than the final
      // header.
      for (Map<String, ListElementMetadata> rowData : _tableMetaData)
      {
        listElementMetadataList = new ArrayList<ListElementMetadata>(_columnMetaData.size());
        listElementMetadataList.addAll(rowData.values());
        listElementMetadataArray.add(listElementMetadataList);
      }
    }

    return listElementMetadataArray;
  }

/**
 * At the end of the iteration (when !hasMoreRows()) return the array
 */
  public List<List<String>> getListData()
  {
    List<List<String>> listDataList = null;

    // Once all of the rows have been looped through, acquire the arrays
    if (!hasMoreRows())
    {
      // We need to add the final _currentRow data
      if (_currentRow != null)
      {
        _listData.add(_currentRow);
        _currentRow = null;
      }
      listDataList = _listData;
    }

    return listDataList;
  }

/**
 * Returns whether the first checkbox/radio cell of the current row has UI
 * data. Used to clean up the niceties around rows that have no
 * checkbox/radio iteration when in the context of an iteration the non blank
 * checkbox/radio affects display
 */
  public boolean currentRowShowsCheckboxOrRadio()
  {
    boolean rowShowsCheckboxOrRadio = false;

    if (_currentRow != null)
    {
      int i = 0;
      // For the first column in the row with a Type of CHECKBOX or RADIO
      // check to see if the _currentRow has UI data at the appropriate index.
      for (ListElementMetadata listElementMetadata : _columnMetaData.values())
      {
        if (listElementMetadata.getType() == ListElementMetadata.Type.CHECKBOX || listElementMetadata.getType() == ListElementMetadata.Type.RADIO)
        {
          // i is the number of preceding columns that are not of type
          // CHECKBOX or RADIO.
          int currentCheckboxRadioColumnIndex = CURRENT_ROW_BEGIN_UI_DATA_INDEX + i;
          // Cells for the column have not been added yet, so the row counts as having no checkbox.
          if (currentCheckboxRadioColumnIndex >= _currentRow.size())
          {
            return rowShowsCheckboxOrRadio;
          }
          String checkboxRadioDataValue = _currentRow.get(currentCheckboxRadioColumnIndex);
          if (!StringUtil.isEqual("", checkboxRadioDataValue))
          {
            rowShowsCheckboxOrRadio = true;
          }
          return rowShowsCheckboxOrRadio;
        }
        else
        {
          i++;
        }
      }
    }
    return rowShowsCheckboxOrRadio;
  }

  public boolean getShowAll()
  {
    return _pagedListHelper.getShowAll();
  }
  
  public boolean updateResultsPerPage(int selectCount, int maxRecords)
  {
    boolean needsReset = _pagedListHelper.updateResultsPerPage(selectCount, maxRecords);
    // If the results per page has changed we need to re-sort and re-page
    // the collection to load the new set of results
    if (needsReset)
    {
      sortAndPageCollection();
    }
    return needsReset;
  }

  private String initializeSortCol(final HttpServletRequest request, final String defaultSortCol)
  {
    String retVal = null;

    // Check if this is sort-requested by pass in parameters in request scope
    String sortCol = UrlUtil.getRequestParameter(request, "sortCol");
    // then check if there is a value from session scope
    final String sessionKeyForSortCol = _sessionKeyBase + "sortCol";

    // Precedence is the request parameter, then the stored session value, then the default. The
    // result is written back to the session so it holds on later requests.
    if (StringUtil.notEmpty(sortCol))
    {
      retVal = sortCol;
    }
    else
      if (request.getSession().getAttribute(sessionKeyForSortCol) != null)
      {
        retVal = (String) request.getSession().getAttribute(sessionKeyForSortCol);
      }
      else
      {
        retVal = defaultSortCol;
      }
    _sortCol = retVal;
    request.getSession().setAttribute(sessionKeyForSortCol, retVal);
    return retVal;
  }

  private String initializeSortDir(final HttpServletRequest request, final String defaultSortDir)
  {
    String retVal = null;

    String sortDir = UrlUtil.getRequestParameter(request, "sortDir");
    final String sessionKeyForSortCol = _sessionKeyBase + "sortDir";

    // Check if sort-direction specified
    if (StringUtil.notEmpty(sortDir))
    {
      retVal = sortDir;
    }
    // when no sort direction specified then check for a session entry
    else
      if (request.getSession().getAttribute(sessionKeyForSortCol) != null)
      {
        retVal = (String) request.getSession().getAttribute(sessionKeyForSortCol);
      }
      // use the default if nothing found in session
      else
      {
        retVal = defaultSortDir;
      }
    _sortDir = retVal;
    request.getSession().setAttribute(sessionKeyForSortCol, retVal);

    return retVal;
  }

  /*
   * Input Parameters: 1) url - url of the page 2) request - pass request in
   * order to checking request params value Return: URL with sorting/paging
   * parameters setup
   */
  public String getListUrl(final String url, final HttpServletRequest request, final boolean restoreIndex)
  {
    final HashMap<String, String> replaceParams = new HashMap<String, String>();

    // sortDir is always written, even when null. sortCol is written only when it is not empty.
    replaceParams.put("sortDir", _sortDir);

    if (StringUtil.notEmpty(_sortCol))
    {
      replaceParams.put("sortCol", _sortCol);
    }
    
    return _pagedListHelper.getListUrl(url, request, replaceParams, restoreIndex);
  }

  public static String updateParameterInUrl(final String urlIn, final String paramName, final String paramValue, final boolean escape)
  {
    return UrlUtil.updateParameterInUrl(urlIn, paramName, paramValue, escape);
  }

  public static String removeParametersFromUrl(final String urlIn, final String[] paramsToStrip)
  {
    return UrlUtil.removeParametersFromUrl(urlIn, paramsToStrip);
  }

  public ListActionBarRenderer filterListActionBarRenderer(final ListActionBarRenderer listActionBarRenderer)
  {
    if (null == listActionBarRenderer)
    {
      return null;
    }
    final List<BaseRenderer> listRenderers = listActionBarRenderer.getListItemOrMenuRenderers();
    if (null == listRenderers || listRenderers.isEmpty())
    {
      return listActionBarRenderer;
    }
    else
    {
      final List<BaseRenderer> renderers = new ArrayList<BaseRenderer>();
      ListActionItemRenderer listActionItemRenderer = null;
      ListActionMenuRenderer listActionMenuRenderer = null;
      List<ListActionItem> listActionItems;
      // Keeps only actions usable with nothing selected, meaning a minimum selection of 0. A menu
      // is kept whole if any of its items qualifies, and is added only once.
      for (BaseRenderer renderer : listRenderers)
      {
        if (renderer instanceof ListActionItemRenderer)
        {
          listActionItemRenderer = (ListActionItemRenderer) renderer;
          if (listActionItemRenderer.getItem().getMinSelected() == 0)
          {
            renderers.add(renderer);
          }
        }
        else
          if (renderer instanceof ListActionMenuRenderer)
          {
            listActionMenuRenderer = (ListActionMenuRenderer) renderer;
            listActionItems = listActionMenuRenderer.getItems();
            for (final ListActionItem listActionItem : listActionItems)
            {
              if (listActionItem.getMinSelected() == 0)
              {
                if (!renderers.contains(renderer))
                {
                  renderers.add(renderer);
                }
              }
            }
          }
      }
      return new ListActionBarRenderer(renderers);
    }
  }

  public int getCollectionSize()
  {
    return _pagedListHelper.getCollectionSize();
  }

  public int getResultsPerPage()
  {
    return _pagedListHelper.getResultsPerPage();
  }

  public int getDesiredResultsPerPage()
  {
    return _pagedListHelper.getDesiredResultsPerPage();
  }

  public String getSortCol()
  {
    return _sortCol;
  }

  public String getSortDir()
  {
    return _sortDir;
  }

  public int getStartIndex()
  {
    return _pagedListHelper.getStartIndex();
  }

  public int getPageIndex()
  {
    return _pagedListHelper.getPageIndex();
  }

  public void setRecordCount(int recordCount)
  {
    _recordCount = recordCount;
  }

  @Override
  public void setCheckboxId(final String id)
  {
    if (_currentRow != null)
    {
      _currentRow.set(CURRENT_ROW_CHECKBOX_ID, id);
    }
  }
  
  /**
   *  
   * handleMaxPageResultsLimitExceed - adds a failure message to the receipt of the request 
   *                                   (creating it if needed), then resets the resultsPerPage 
   *                                   to the default or turns show all off 
   *                                   @deprecated 
   */
  @Deprecated
  public static void handleMaxPageResultsLimitExceed(HttpServletRequest request, PagingInfo pagingInfo, boolean isShowAll)
  {
    // Reuses the receipt already on the request, or creates one and attaches it, so the message
    // reaches the page.
    ReceiptOptions ro = InlineReceiptUtil.getReceiptFromRequest(request);
    if (ro == null)
    {
      ro = new ReceiptOptions();
      InlineReceiptUtil.addReceiptToRequest(request, ro);
    }    
    handleMaxPageResultsLimitExceed(ro, pagingInfo, isShowAll);
  }
  
  /**
   *  
   * handleMaxPageResultsLimitExceed - adds a failure message to the receipt. If the showall 
   *                                   flag is false it resets the resultsPerPage to the default, 
   *                                   otherwise it turns show all off 
   *                                   @deprecated 
   * 
   */
  @Deprecated
  public static void handleMaxPageResultsLimitExceed(ReceiptOptions ro, PagingInfo pagingInfo, boolean isShowAll)
  {
    
    // When show all is off, the page size is reset to the default. When it is on, show all is
    // turned off. Both paths add a failure message quoting the maximum page size.
    if (!isShowAll)
    {
      // Reset to the default page results
      ReceiptMessage msg = new ReceiptMessage(
          BundleManagerFactory.getInstance().getBundle(COMMON_BUNDLE).getString(
              COMMON_BUNDLE_ERROR_PAGE_RESULTS_COUNT, new Object[] { PagingInfo.getPageResultsMaxSize() }),
          ReceiptMessage.messageTypeEnum.FAILURE);
      ro.addMessage(msg);
      pagingInfo.setDefaultResultsPerPage();
    }
    else
    {
     
      ReceiptMessage msg = new ReceiptMessage(
          BundleManagerFactory.getInstance().getBundle(COMMON_BUNDLE).getString(
              COMMON_BUNDLE_ERROR_PAGE_RESULTS_COUNT_SHOW_ALL, new Object[] { PagingInfo.getPageResultsMaxSize() }),
          ReceiptMessage.messageTypeEnum.FAILURE);      
      ro.addMessage(msg);
      pagingInfo.setShowAll(false);
    }
    return;
    
  }
  
  @Override
  public void setTrClass(String trClass)
  {
    if (_currentRow != null)
    {
      // A null class is stored as an empty string, so the row prefix never holds null.
      _currentRow.set(CURRENT_ROW_CLASS_NAME, (trClass == null) ? "" : trClass);
    }
  }
  
  public PagedListHelper getPagedListHelper()
  {
    return _pagedListHelper;
  }

}
