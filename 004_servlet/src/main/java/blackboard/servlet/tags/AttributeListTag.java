package blackboard.servlet.tags;

import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.platform.attributelist.AttributeColumnDefinition;
import blackboard.platform.attributelist.AttributeList;
import blackboard.platform.attributelist.AttributeListException;
import blackboard.platform.attributelist.AttributeListItem;
import blackboard.platform.attributelist.AttributeListModel;
import blackboard.platform.attributelist.ListId;
import blackboard.platform.attributelist.service.AttributeListManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.EscapeUtility;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.attributelist.AttributeColumnViewDefinition;
import blackboard.servlet.attributelist.AttributeListCellRenderer;
import blackboard.servlet.attributelist.AttributeListItemComparator;
import blackboard.servlet.attributelist.AttributeListTagUtils;
import blackboard.servlet.attributelist.AttributeListViewRenderer;
import blackboard.servlet.attributelist.AttributeRenderer;
import blackboard.servlet.attributelist.CellIndex;
import blackboard.servlet.attributelist.ColumnViewDefinition;
import blackboard.servlet.attributelist.ColumnViewProperties;
import blackboard.servlet.attributelist.InlineAttributeColumnViewDefinition;
import blackboard.servlet.attributelist.InlineColumnViewDefinition;
import blackboard.servlet.attributelist.InlineRenderer;
import blackboard.servlet.data.ngui.ListElementMetadata;
import blackboard.servlet.renderer.ngui.ContextMenuRenderer;
import blackboard.servlet.renderer.ngui.ContextMenuRendererDelegate;
import blackboard.servlet.renderer.ngui.list.ListActionBarRenderer;
import blackboard.servlet.renderer.ngui.list.ListComponentRendererDelegate;
import blackboard.servlet.renderer.ngui.list.ListContextMenuRenderer;
import blackboard.servlet.renderer.ngui.list.ListOptionElementHeaderRenderer;
import blackboard.servlet.renderer.ngui.list.ListOptionsRenderer;
import blackboard.servlet.tags.ngui.BasePageTag;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This tag iterates over a list of attributable entities, displaying information from the
 * entities in a grid format. <br />
 * <p>
 * Attributable entities can either be of the same type, or a mixture of different types. Both cases
 * are transparent to this tag, so long as the data exposed by each attributable entity is exposed as
 * an AttributeListItem instance (see classes that extend AttributeListModel).
 * </p>
 * <p>
 * This tag allows the caller to declaratively define how any or all of the columns in the list should
 * be rendered. <br />
 * </p>
 * @tag
 * @jsp.variable variable-class = "blackboard.platform.attributelist.AttributeListItem" scope = "AT_BEGIN"
 * @jsp.variable variable-class = "blackboard.platform.attributelist.AttributeColumnDefinition" scope = "AT_BEGIN"
 * @jsp.variable variable-class = "java.lang.String" scope = "AT_BEGIN"
 * @jsp.variable variable-class = "java.lang.Object" scope = "AT_BEGIN"
 */
public class AttributeListTag
 extends BodyTagSupport
 implements ListComponentRendererDelegate, ContextMenuRendererDelegate
{
  /**
   * @see java.io.Serializable
   */
  private static final long serialVersionUID = 3256727268884756789L;

  /* Default name of object that is used to pass the attribute list item (i.e. the row) into the tag body */
  private final static String DEFAULT_ROW_OBJ_NAME = "_row";

  /* Default name of object that is used to pass the attribute definition column into the tag body */
  private final static String DEFAULT_COL_OBJ_NAME = "_col";

  /* Default name of object that is used to pass the cell attribute value into the tag body */
  private final static String DEFAULT_CELL_OBJ_NAME = "_cell";

  /**
   * The default number of rows to display per page when no valid rows-per-page value
   * is available.
   */
  private final static int DEFAULT_ROWS_PER_PAGE = 25;

  /**
   * Attribute name used by tags that this one invokes to query
   * the current index of the BodyTag;
   */
  final static String ROW_INDEX_ATTRIBUTE = "index";
  
  /* Id of the list container handed to the list's JavaScript controllers */
  private final String _uniqueListId = "listContainer";

  /*
   * _listId defines the stable list ID associated with this list. In addition, this list id will be used with the
   * manager class to find a given list's state in order to correctly display the list.
   */

  private transient ListId _listId = null;

  /**
   * _rowsPerPage specifies the number of entries to display per page when neither the request
   * nor the session supplies one.
   */
  private int _rowsPerPage = DEFAULT_ROWS_PER_PAGE;

  /**
   * _initialSortColumn specifies the column to sort the list by in the absence of user activity. Its
   * value defaults to the name of the column flagged with initialSort="true"
   */
  private String _initialSortColumn = null;

  /**
   * _encodeParameters indicates whether or not any parameter values from the attribute list item
   * will be URL-encoded before rendering. This value defaults to true.
   */
  private boolean _encodeParameters = true;

  /**
   * The model supplying the columns and rows of the list.
   */
  private transient AttributeListModel _model;

  /** This boolean flag defines whether or not the list is sorted by the sort column before display. */
  private boolean _displaySortHeader = true;

  /**
   * This boolean flag defines whether or not the list should display the page breadcrumb bar
   * in the header.
   */
  private boolean _displayBreadcrumbBar = true;

  /**
   * This boolean flag defines whether or not the list should display a refresh button.
   * Defaults to false.
   */
  private boolean _allowRefresh = false;

  /**
   * The URL the list will use when a refresh button is clicked.
   */
  private String _refreshUrl = null;

  /** This boolean flag defines whether or not the list provide paging functionality. */
  private boolean _allowEditPaging = true;

  /**
   * The sort url; this allows the caller to customize the sort url and/or provide additional query
   * parameters which get appended to the sort URL.
   */
  private String _baseSortUrl = null;

  /** The horizontal alignment to use for default (non-data) cells */
  private String _hAlign = null;

  /** The vertical alignment to use for default (non-data) cells */
  private String _vAlign = null;

  /**
   * _startPageIndex is a property exposed by this tag that determines the 0-based index of the
   * first row to display when the request and session supply none.
   */
  private int _startPageIndex = 0;

  /**
   * _internalStartPageIndex is the tag's version of the startPageIndex that indicates the first
   * row on the displayed page.
   */
  private int _internalStartPageIndex = -1;

  /** _internalEndPageIndex is used internally in paging strategies */
  private int _internalEndPageIndex = 0;

  /**
   * _internalRowsPerPage keeps track of the number of rows to display per page; this value is
   * calculated from the request, the session and the tag properties.
   */
  private int _internalRowsPerPage = -1;

  /**
   * _displayCustomizeButton defines whether or not the tag should render a Customize button in the
   * list header. The button is only rendered if the list is also customizable.
   */
  private boolean _displayCustomizeButton = true;

  /**
   * _href holds a reference to a caller-specified location that is used when the Customize button is
   * pressed.
   */
  private String _href = null;

  /**
   * _target holds the caller-specified target that is used when the Customize button is
   * pressed.
   */
  private String _target = null;

  /**
   * _title defines the text to display when the user hovers the mouse over the customize button
   */
  private String _title = null;

  /**
   * Properties passed to the tag to implement the objReference pattern for extracting data from
   * the body
   */
  private String _rowObj = DEFAULT_ROW_OBJ_NAME;
  private String _colObj = DEFAULT_COL_OBJ_NAME;
  private String _cellObj = DEFAULT_CELL_OBJ_NAME;

  /**
   * _listLabel defines the caption to use for the list.
   */
  private String _listLabel = null;

  /**
   * The error message to display if there are no results
   */
  private String _noResultsMessage = null;

  /**
   * Flag indicating whether or not to always display headers
   */
  private boolean _alwaysDisplayHeaders = false;

  /** Flag indicating whether at least one cell has a context menu associated with it */
  private boolean _hasContextMenu = false;

  /**
   * _list is the internal representation of the (potentially customized) list.
   */
  transient AttributeList _list = null;

  /**
   * _startControlRegionLimit and _dataRegionLimit indicate the last indexes in the _columnViewDefs
   * collection of the start control and data regions, respectively.
   * They are initialized in setupRegions().
   */
  private int _startControlRegionLimit = -1;
  private int _dataRegionLimit = -1;

  /**
   * _currentRowIndex indicates which row of data we are currently on for current pass.
   * _currentColumnIndex indicates which column within the current row we are currently rendering.
   */
  private int _currentRowIndex = -1;
  private int _currentColumnIndex = -1;

  /**
   * The columns used to sort the list
   */
  private String _sortColumn = null;

  /**
   * The direction of the currently sorted list
   */
  private String _sortDirection = null;

  /**
   * _columns holds the columns of the model.
   */
  private List<AttributeColumnDefinition> _columns;

  /** The collection of columns; used for quick lookups during layout. */
  private final HashMap<String, AttributeColumnDefinition> _columnsMap =
    new HashMap<String, AttributeColumnDefinition>();

  /**
   * This data structure is the internal representation of the column definitions used to render the
   * table. Note that the columns contained in this list may be a superset of the columns defined
   * by the caller.
   */
  private final ArrayList<ColumnViewDefinition> _columnViewDefs =
    new ArrayList<ColumnViewDefinition>();

  /** The cell value matrix is used to allow client code to access values in any given cell. */
  private final HashMap<CellIndex, String> _cellValueMatrix = new HashMap<CellIndex, String>();

  /**
   * The inline renderer column set indicates the set of columns whose values are rendered inline
   * (and hence evaluated in the body context) rather than via AttributeListCellRenderer.
   */
  private final HashSet<AttributeColumnDefinition> _inlineRendererColumns =
    new HashSet<AttributeColumnDefinition>();

  /**
   * This hashmap contains mappings for column => renderer instances for use in
   * determining whether to use a particular renderer for the column(s) in question
   * or to resort to the default renderer (if no registered mapping is found).
   */
  private final HashMap<AttributeColumnDefinition, AttributeListCellRenderer> _columnRenderers =
    new HashMap<AttributeColumnDefinition, AttributeListCellRenderer>();

  /**
   * This hashmap contains mappings for column => column properties that the tag's callers have
   * registered. If no mapping is found for a given column, the tag falls back to _defaultColumnProperties.
   */
  private final HashMap<AttributeColumnDefinition, ColumnViewProperties> _columnProperties =
    new HashMap<AttributeColumnDefinition, ColumnViewProperties>();

  /**
   * This hashmap contains mappings for column => column comparators. If no mapping is found, an
   * appropriate default comparator is created and used when necessary.
   */
  private final HashMap<AttributeColumnDefinition, Comparator<AttributeListItem>> _columnComparators =
    new HashMap<AttributeColumnDefinition, Comparator<AttributeListItem>>();

  /**
   * _defaultColumnProperties is used for columns without registered properties and fills in
   * the unset fields of registered ones.
   */
  private transient ColumnViewProperties _defaultColumnProperties = null;

  /**
   * _description is the description that appears below the displayed list name
   * (used as a hidden text label for those using assistive devices)
   */
  private String _description = null;

  /**
   * _allowShowAll only applies to the controls rendered underneath the list,
   * which appear if the list is paged (_allowEditPaging is TRUE).
   */
  private boolean _allowShowAll = false;

  /** Holds the JS resources that this tag needs */
  private Map<String, String> _jsFiles = new LinkedHashMap<String, String>();

  /** Holds the JS snippets that should be invoked via FastInit when the document loads */
  private List<String> _onLoadJsSnippets = new ArrayList<String>();

  /** The list action bar renderer for the list associated with this tag. */
  private transient ListActionBarRenderer _listActionBarRenderer = null;

  /**
   * This map stores the ContextMenuRenderers that correspond to each row in
   * the view. Its indices are 0-indexed, based on the row in which the currently
   * evaluated column occurs.
   */
  private Map<Integer, ContextMenuRenderer> _contextMenuRendererMap =
    new HashMap<Integer, ContextMenuRenderer>();

  /**
   * This map associates row indexes with boolean flags indicating whether
   * that row's tag context menu includes a checkbox or radio button.
   */
  private Map<Integer, Boolean> _checkboxRadioMap = new HashMap<Integer, Boolean>();

  static LogService _log = LogServiceFactory.getInstance();

  /**
   * Sets the context menu renderer to use for the current row.
   *
   * @pre renderer instanceof ListContextMenuRenderer
   * @param renderer Renderer for the context menu; must be a ListContextMenuRenderer.
   */
  public void setContextMenuRenderer(ContextMenuRenderer renderer)
  {
    // The flag is set even when no row is current, so a context menu registered during the initial
    // pass already forces body evaluation of every cell.
    _hasContextMenu = true;

    // Renderers arriving before any row is current (index -1) are not stored per row.
    if (_currentRowIndex >= 0)
    {
      try
      {
        ListContextMenuRenderer.checkIsListContextMenuRenderer(renderer);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }

      _contextMenuRendererMap.put(_currentRowIndex, renderer);
    }
  }

  @Override
  public int doStartTag()
  {
    _log.logInfo("============ AttributeListTag doStartTag");
    int returnCode = SKIP_BODY;

    // Guarantee no dirty state from past runs.
    reset();

    try
    {
      addJsFile("/javascript/ngui/inventoryList.js");
      // These controllers are bound to the fixed container id, so the page markup must use the
      // same id.
      addOnLoadJsSnippet("new list.CheckboxRadioController(\"" + _uniqueListId + "\");");
      addOnLoadJsSnippet("new inventoryList.PagingController(\"" + _uniqueListId
          + "\",1,1);");
      // Validate the model and list id parameters.
      if (!validateParameters())
      {
        // Skips the rest of the page; the registered validation error is not printed because
        // doEndTag is never reached.
        return SKIP_PAGE;
      }

      // Retrieve the up-to-date list from the manager.

      _list =
          AttributeListManagerFactory.getInstance().getList(_listId);

      // Set-up the columns in the list, and setup the column properties.

      _columns = _model.getColumns();

      if (_columns == null || _columns.size() == 0)
      {
        AttributeListTagUtils.registerError(
            "Could not find any columns for this list: " +
            _listId + ". A list must have at least one column.", null, pageContext);

        returnCode = SKIP_BODY;
      }
      else
      {
        _defaultColumnProperties = new ColumnViewProperties(
          _hAlign, _vAlign, false, null, -1.0F, ListElementMetadata.Type.NORMAL, false);

        // For preference management purposes, the tag needs to know whether
        // we've just walked through the column customizer workflow.
        if (pageContext.getRequest().getParameter("_attrListCustomizationComplete") != null)
          pageContext.getSession().removeAttribute(getSortColumnAttributeName());

        // Store the column definitions with names as keys for quick lookup during layout.
        for (AttributeColumnDefinition column : _columns)
        {
          _columnsMap.put(column.getColumnName(), column);

          // As they are "processed" in this loop, check for the initial sort column
          if (column.isInitialSort())
            _initialSortColumn = column.getColumnName();
        }

        // If we somehow didn't have the initial sort set to true, use the first one in the list
        if (_initialSortColumn == null)
          _initialSortColumn = _columns.get(0).getColumnName();

        // Do this after the default column has been found
        _sortColumn = getSortByColumn();
        _sortDirection = getSortDirection();

        _currentRowIndex = -1;
        _currentColumnIndex = -1;

        // Assign the first row to _rowObj
        if (_rowObj != null && _model.getSize() > 0)
          pageContext.setAttribute(_rowObj, _model.getRows().get(0));

        // Flip to notify nested tags we are in a firsttime pass. This is reset in doAfterBody() at
        // the end of the function.

        AttributeListTagUtils.setInitialPass(true, pageContext);
        returnCode = EVAL_BODY_TAG;
      }
    }
    catch (Throwable e)
    {
      // ThreadDeath is rethrown rather than being turned into a list error.
      ExceptionUtil.checkForThreadDeath(e);

      AttributeListTagUtils.registerError(
          "Error encountered while initializing list", e, pageContext);
      returnCode = SKIP_PAGE;
    }

    return returnCode;
  }

  /**
   * This is our accumulation method; the tag body is evaluated once for each cell that
   * requires a body evaluation.
   *
   * On the first pass the list is laid out, sorted and paged; each later pass advances to the
   * next cell that needs the body and exposes its row, column and value in the pageContext.
   *
   * @return EVAL_BODY_TAG if another pass is needed or SKIP_BODY if the tag body
   * has been evaluated for all columns in all rows
   */
  @Override
  public int doAfterBody()
  {
    _log.logInfo("============ AttributeListTag doAfterBody");

    boolean stop = false;
    int returnCode = EVAL_BODY_TAG;
    try
    {
      // The first doAfterBody follows a body pass that only registered renderers, properties and
      // control columns; layout must wait until then because those registrations shape
      // _columnViewDefs.
      if (AttributeListTagUtils.isInitialPass(pageContext))
      {
        layoutList();

        // An empty model skips sorting and paging entirely, so the start and end indexes keep the
        // values reset() gave them.
        if (_model.getSize() <= 0)
          return SKIP_BODY;

        prepareModel();
        determinePagingParameters();
        // Starts one row before the page so that the first wrap of the column index to 0 lands on
        // the first displayed row.
        _currentRowIndex = _internalStartPageIndex - 1;

        // Clearing the flag tells nested tags that later passes render cells rather than register
        // configuration.
        AttributeListTagUtils.setInitialPass(false, pageContext);
      }

      // Any error registered by a nested tag or by layout stops further body passes; doEndTag
      // prints the error instead of the list.
      String errorText = AttributeListTagUtils.getRegisteredError(pageContext);

      if (errorText != null && errorText.length() > 0)
      {
        returnCode = SKIP_BODY;
      }
      else
      {
        while(!stop)
        {
          // Columns are walked row-major: the index wraps to 0 after the last view column, and
          // each wrap moves to the next row. With 3 columns the sequence is
          // (r,0),(r,1),(r,2),(r+1,0).
          _currentColumnIndex = (_currentColumnIndex + 1) % _columnViewDefs.size();

          if (_currentColumnIndex == 0)
            _currentRowIndex++;

          // The end index is inclusive, so stepping one row past it ends body evaluation; with an
          // empty page (end -1, start 0) this stops on the first step.
          if (_currentRowIndex == _internalEndPageIndex + 1)
          {
            returnCode = SKIP_BODY;
            stop = true;
           }
          // Skip cells in columns that never require body evaluation,
          // unless the list has a context menu
          else if (_hasContextMenu || isBodyEvaluation(_currentColumnIndex))
          {
            _log.logInfo("Invoking body evaluation for [" + _currentRowIndex + ","
                + _currentColumnIndex + "]");

            pageContext.setAttribute(ROW_INDEX_ATTRIBUTE, Integer.valueOf(_currentRowIndex));
            setupPass(pageContext);

            returnCode = EVAL_BODY_TAG;
            stop = true;
          }
        }
      }
    }
    catch (Exception e)
    {
     e.printStackTrace();
      AttributeListTagUtils.registerError(
          "Unknown error encountered while evaluating list tag body", e, pageContext);
      returnCode = SKIP_BODY;
    }

    return returnCode;
  }

  /*
   * Here at the end we do rendering; modifications cannot be made during display. We can still
   * do nontrivial processing, but we cannot affect the state of the AttributeList object.
   *
   * (non-Javadoc)
   * @see javax.servlet.jsp.tagext.Tag#doEndTag()
   */
  @Override
  public int doEndTag()
  {
    _log.logInfo("============ AttributeListTag doEndTag");

    JspWriter out = pageContext.getOut();

    try
    {
      String errorText = AttributeListTagUtils.getRegisteredError(pageContext);
      if (errorText != null && errorText.length() > 0)
      {
        out.println(errorText);
        return SKIP_BODY;
      }

      {
        // render our JS files and onLoad snippets

        BasePageTag bpt = BasePageTag.getParentPageTag(this);
        // Inside a BasePageTag, the page tag emits the scripts itself; standalone, this tag writes
        // the includes and one FastInit block.
        if (bpt == null)
        {
          // render the JS files
          for (String jsFile : _jsFiles.values())
            out.write(JsResource.include(jsFile));

          // run our onLoad snippets
          if (_onLoadJsSnippets != null && _onLoadJsSnippets.size() > 0)
          {
            out.write("<script type=\"text/javascript\">FastInit.addOnLoad( function() {");
            for (String snippet : _onLoadJsSnippets)
              out.write(snippet);
            out.write("});</script>");
          }
        }
      }


      AttributeListViewRenderer listRenderer = new AttributeListViewRenderer();

      listRenderer.render(out,
                          _columnViewDefs,
                          _model,
                          _listLabel,
                          _description,
                          _internalRowsPerPage,
                          _sortColumn,
                          _sortDirection,
                          _baseSortUrl,
                          pageContext.getRequest().getParameterMap(),
                          _encodeParameters,
                          _internalStartPageIndex,
                          _internalEndPageIndex,
                          _allowRefresh, _allowEditPaging, _refreshUrl,
                          _listActionBarRenderer,
                          _contextMenuRendererMap,
                          getNoResultsMessage(),
                          _alwaysDisplayHeaders, _allowShowAll);

      // Render the customize button.

      if (_displayCustomizeButton && _list.isCustomizable())   // Only renders customize button when the list is customizable
      {
        AttributeListCustomizeButtonTag.displayButton(_listId, _href, _title,
                        _target, true, _displayBreadcrumbBar, pageContext);
      }

      return EVAL_PAGE;
    }
    catch (Exception e)
    {
      AttributeListTagUtils.registerError("Unknown error rendering tag", e, pageContext);

      try
      {
        out.println(AttributeListTagUtils.getRegisteredError(pageContext));
        return SKIP_PAGE;
      }
      catch (Exception ex)
      {
        // Thrown only if even printing the error fails; the original cause is not attached.
        throw new AttributeListException("Could not attribute list tag display error; " +
                                         "consult log for details");
      }
    }
    finally
    {
      // Clearing here, as well as in doStartTag, drops per-row renderers and cell values after
      // each render.
      reset();
    }
  }

  /**
   * {@inheritDoc}
   */
  public void addJsFile(String path)
  {
    try
    {
      JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();

      if (resourceIncludeUtil.isEnabled())
      {
        // When page-wide resource inclusion is enabled, scripts go to the shared collector and are
        // not written by this tag.
        resourceIncludeUtil.addJsFile(path);
      }
      else
        _jsFiles.put(path, path);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void addOnLoadJsSnippet(String snippet)
  {
    try
    {
      JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();

      if (resourceIncludeUtil.isEnabled())
      {
        resourceIncludeUtil.addOnLoadJsSnippet(snippet);
      }
      else
      {
        String toAdd = snippet;
        // Snippets are concatenated into one function body, so each is ended with a semicolon.
        if (!snippet.trim().endsWith(";"))
          toAdd += ";";

        _onLoadJsSnippets.add(toAdd);
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  // Intentionally inherits javadoc.
  public boolean isListActionBarRendererSet()
  {
    return _listActionBarRenderer != null;
  }

  // Intentionally inherits javadoc.
  public boolean isListOptionsRendererSet()
  {
    return true;
  }

  /**
   * Intentionally inherits javadoc.
   */
  public boolean currentRowShowsCheckboxOrRadio()
  {
    Boolean result = _checkboxRadioMap.get(_currentRowIndex);
    // A row with no recorded value counts as not showing a checkbox or radio button.
    return result != null && result;
  }

  /**
   * Intentionally inherits javadoc.
   */
  public boolean isDisableInteractivity()
  {
    return false;
  }

  /**
   * Records whether the current row shows a checkbox or radio button.
   *
   * @param shows True if the current row shows a checkbox or radio button.
   */
  public void setCurrentRowShowsCheckboxOrRadio(boolean shows)
  {
    // Calls made before a row is current are ignored.
    if (_currentRowIndex >= 0)
      _checkboxRadioMap.put(_currentRowIndex, shows);
  }

  // Intentionally inherits javadoc.
  public void setListActionBarRenderer(ListActionBarRenderer listActionBarRenderer)
  {
    _listActionBarRenderer = listActionBarRenderer;
  }

  // Intentionally inherits javadoc.
  public ListActionBarRenderer getListActionBarRenderer()
  {
    return _listActionBarRenderer;
  }

  // Intentionally inherits javadoc.
  public void setListOptionsRenderer(ListOptionsRenderer listOptionsRenderer)
  {
  }

  // Intentionally inherits javadoc.
  public void addListOptionElementRenderer(String listElementId, String optionElementData)
  {
  }

  // Intentionally inherits javadoc.
  public void setListOptionElementHeaderRenderer(ListOptionElementHeaderRenderer renderer)
  {
  }

  // END ListComponentRendererDelegate interface Methods

  /**
   ***********************************************************************************
   * These are the pass-by-reference methods used by methods we make visible to tag
   * body clients.
   ***********************************************************************************
   */

  /**
   * Returns the current column definition.
   *
   * @return The current column definition.
   */
  ColumnViewDefinition getCurrentColumn()
  {
    return _columnViewDefs.get(_currentColumnIndex);
  }

  /**
   * Returns the current row.
   *
   * @return The current row.
   */
  AttributeListItem getCurrentRow()
  {
    return _model.getRows().get(_currentRowIndex);
  }

  /**
   * Returns the current region.
   *
   * @return The current region.
   */
  ColumnViewDefinition.ColumnRegion getCurrentRegion()
  {
    // Region limits are inclusive indexes from setupRegions, so the comparison uses <=.
    if (_currentColumnIndex <= _startControlRegionLimit)
      return ColumnViewDefinition.ColumnRegion.ControlStart;
    else if (_currentColumnIndex <= _dataRegionLimit)
      return ColumnViewDefinition.ColumnRegion.Data;
    else
      return ColumnViewDefinition.ColumnRegion.ControlEnd;
  }

  /**
   * Registers a rendered cell value.
   *
   * @param value The value to register.
   */
  void registerCellValue(String value)
  {
    _log.logInfo("Registering cell value at [" + _currentRowIndex + ","
        + _currentColumnIndex + "]: " + value);

    // Keyed by the absolute row and view-column index, the same indexes the inline view
    // definitions read back at render time.
    _cellValueMatrix.put(new CellIndex(_currentRowIndex,_currentColumnIndex),value);
  }

  /**
   * Registers a control column.
   *
   * @param name The column's internal name.
   * @param columnHeader The column's header.
   * @param region The column's region.
   * @param position The column's position.
   * @param properties The column's properties.
   */
  void registerControlColumn(String name,
                             String columnHeader,
                             ColumnViewDefinition.ColumnRegion region,
                             int position,
                             ColumnViewProperties properties)
  {
    // Control columns are appended during the initial body pass; layoutList later sorts them into
    // place with the data columns.
    _columnViewDefs.add(new InlineColumnViewDefinition(name,
                                                      columnHeader,
                                                      region,
                                                      null,
                                                      position,
                                                      _cellValueMatrix,
                                                      properties,
                                                      false));
  }

  /**
   * Registers columns against which inline renderer rules will be applied.
   *
   * @param columnNames The column names to register.
   * @param columnProperties The column properties to based for all these columns.
   */
  void registerInlineRenderers(List<String> columnNames, ColumnViewProperties columnProperties)
  {
    // Column names are resolved against _columns, so this only works after doStartTag has loaded
    // the model's columns.
    _inlineRendererColumns.addAll(
        AttributeListTagUtils.namesToColumnDefinitions(columnNames,
                                                       _columns));

    if (columnProperties != null)
      registerColumnProperties(columnNames, columnProperties);
  }

  /**
   * Registers an attribute-list cell renderer with one or more columns.
   *
   * @param columns The columns to which this renderer should be applied.
   * @param renderer The cell renderer to register.
   */
  void registerColumnRenderer(List<String> columns, AttributeListCellRenderer renderer)
  {
    List<AttributeColumnDefinition> colDefs =
      AttributeListTagUtils.namesToColumnDefinitions(columns, _columns);

    for (AttributeColumnDefinition column : colDefs)
      _columnRenderers.put(column, renderer);
  }

  /**
   * Registers column properties for the given columns.
   *
   * @param columnNames The column names to which these properties apply.
   * @param properties The actual column properties to register.
   */
  void registerColumnProperties(List<String> columnNames, ColumnViewProperties properties)
  {
    _log.logInfo("Registering properties for columns " + columnNames + ": "
        + properties);

    List<AttributeColumnDefinition> columns =
      AttributeListTagUtils.namesToColumnDefinitions(columnNames, _columns);

    for (AttributeColumnDefinition column : columns)
      _columnProperties.put(column, properties);
  }

  /**
   * Registers column comparators with columns.
   *
   * @param columnNames The columns to which the comparator should be applied.
   * @param sortComparator The sort comparator to apply to these columns.
   */
  void registerColumnComparators(List<String> columnNames, Comparator<AttributeListItem> sortComparator)
  {
    _log.logInfo("Registering comparator for columns [" + columnNames + "]: " + sortComparator);
    List<AttributeColumnDefinition> columns =
      AttributeListTagUtils.namesToColumnDefinitions(columnNames, _columns);

    for (AttributeColumnDefinition column : columns)
      _columnComparators.put(column, sortComparator);
  }

  /*
   * Some convenience methods
   */

  /**
   * This method determines the limits on our regional column indexes.
   */
  private void setupRegions()
  {
    int index = 0;

    // Note that we can rely on the set being sorted at this point, so that
    // all data columns will come after all ControlStart columns and before
    // all ControlEnd columns.

    while(index < _columnViewDefs.size() &&
          _columnViewDefs.get(index).getRegion() ==
            ColumnViewDefinition.ColumnRegion.ControlStart)
    {
      // Leaves _startControlRegionLimit at -1 when there are no ControlStart columns, so
      // getCurrentRegion treats index 0 as data or ControlEnd.
      _startControlRegionLimit = index++;
    }

    // Scanning backward from the end finds the last Data column; if there is none,
    // _dataRegionLimit stays at -1 and every non-start column reports ControlEnd.
    for(index = _columnViewDefs.size() - 1; index > _startControlRegionLimit; index--)
    {
      if (_columnViewDefs.get(index).getRegion() ==
          ColumnViewDefinition.ColumnRegion.Data)
      {
        _dataRegionLimit = index;
        break;
      }
    }
  }

  /**
   * This routine stuffs the registered row, column and cell variables into the current page
   * context and sets the current column name.
   */
  private void setupPass(PageContext pageContext)
  {
    AttributeListTagUtils.setCurrentColumnName(
        _columnViewDefs.get(_currentColumnIndex).getName(), pageContext);

    if (_rowObj != null)
      pageContext.setAttribute(_rowObj, getCurrentRow());

    if (getCurrentRegion() == ColumnViewDefinition.ColumnRegion.Data)
    {
      // Only data columns map to a model column; control columns leave the previous column and
      // cell objects in the page context.
      AttributeColumnDefinition def =
        _columnsMap.get(_columnViewDefs.get(_currentColumnIndex).getName());

      if (_colObj != null)
        pageContext.setAttribute(_colObj, def);

      if (_cellObj != null)
      {
        Object value = _model.getCellValue(def, _currentRowIndex);
        pageContext.setAttribute(_cellObj, value);
      }
    }
  }

  private void prepareModel()
  {
    if (_displaySortHeader)
    {
      // Sort first. We use the session to store a (potentially updated) column string. If we just
      // popped in from the customizer, we always reflect the attribute list's initial sort column;
      // otherwise, we apply whatever is found on the query string. If none is found, we grab the
      // last one found in the session.

      String sortName = _sortColumn;
      String sortDir = _sortDirection;

      // The direction is always non-null here because getSortDirection returns a value stored in
      // the session or defaults to ASCENDING.
      boolean reverseSort = sortDir.equals("DESCENDING");

      _log.logInfo("Sorting based on column: " + sortName);

      if (sortName != null)
      {
        AttributeColumnDefinition colDef = _columnsMap.get(sortName);
        if (colDef == null)
        {
          // Only reachable with an unknown sort column on the query string; leave the rows unsorted
          _log.logWarning("Could not find the sort-by column: " + sortName);
        }
        else
        {
          Comparator comp = _columnComparators.get(colDef);

          if (comp == null)
          {
            // This means we haven't been supplied a particular comparator, so we create
            // The default for blackboard.platform.attributelist.AttributeListItem.

            _log.logInfo("Creating default comparator for attribute column [" +
                         colDef.getColumnName() + "]");

            comp = new AttributeListItemComparator(colDef.getColumnName());
          }

         if (comp != null)
         {
           // Reverse order negates the comparator; a comparator returning Integer.MIN_VALUE would
           // not be flipped by negation.
           if (reverseSort)
             comp = new ReverseComparator(comp);

           // Sorts the model's row list in place, so row indexes used later by the body passes and
           // the renderer refer to the sorted order.
           Collections.sort(_model.getRows(), comp);
         }
        }
      }
    }
  }

  /*
   * This utility routine prepares the pagination parameters. The number of rows to display is
   * either:
   * (1) the numResults query parameter, if present, or
   * (2) the numResults session value or, failing that, the tag's rowsPerPage
   */
  private void determinePagingParameters()
  {
    // REQUIREMENT: If the query string has a numResults = xx parameter, use that as the first
    // preference. If not, use whatever rows-per-page setting was saved in the session and,
    // failing that, the tag's rowsPerPage setting.
    int resultsPerPage = -1;
    boolean rowsPerPageChanged = false;

    String resultsPerPageParam = pageContext.getRequest().getParameter("numResults");
    if (StringUtil.notEmpty(resultsPerPageParam))
    {
      try
      {
        resultsPerPage = Integer.parseInt(resultsPerPageParam);
        String oldResultsPerPageStr = (String)pageContext.getSession().getAttribute(getResultsPerAttributeName());
        int oldResultsPerPage = 0;
        if (StringUtil.notEmpty(oldResultsPerPageStr))
          oldResultsPerPage = Integer.parseInt(oldResultsPerPageStr);

        // Only an explicit numResults parameter can mark the page size as changed; a missing
        // session value counts as 0, so the first explicit size is always a change.
        rowsPerPageChanged = resultsPerPage != oldResultsPerPage;
      }
      catch (Exception e)
      {
        // A numResults value that does not parse as an integer falls back to 25 and leaves
        // rowsPerPageChanged false.
        resultsPerPage = DEFAULT_ROWS_PER_PAGE;
      }
    }
    else
    {
      String resultsPerPageStr = (String) pageContext.getSession().getAttribute(getResultsPerAttributeName());

      if (StringUtil.notEmpty(resultsPerPageStr))
      {
        // Unlike the request branch, this parse is not guarded, so a non-numeric session value
        // raises NumberFormatException out of doAfterBody, where it is registered as an error.
        resultsPerPage = Integer.parseInt(resultsPerPageStr);
      }
      else
      {
        resultsPerPage = _rowsPerPage;
      }
    }

    // A negative rows-per-page value means show all rows, so the page is the whole model; zero
    // falls back to the default of 25.
    if (resultsPerPage < 0)
      resultsPerPage = _model.getSize();
    else if (resultsPerPage == 0)
      resultsPerPage = DEFAULT_ROWS_PER_PAGE;

    // The resolved size is stored under the list-scoped key that the next request compares against
    // in order to detect a page-size change.
    pageContext.getSession().setAttribute(getResultsPerAttributeName(), String.valueOf(resultsPerPage));

    _internalRowsPerPage = resultsPerPage;

    // Now determine what we should use for a starting row-offset index (_internalStartPageIndex);
    // Four cases:
    // (1) pageIndex is sent in the request
    // (2) startIndex is sent in the request
    // (3) a start index is stored in the session
    // (4) _startPageIndex was specified in the tag (or left at its default)

    String startIndexString = null, pageIndexString = null;

    try
    {
      startIndexString = pageContext.getRequest().getParameter("startIndex");
      pageIndexString  = pageContext.getRequest().getParameter("pageIndex");

      if (StringUtil.notEmpty(pageIndexString))
        _internalStartPageIndex = (Integer.parseInt(pageIndexString) - 1) * _internalRowsPerPage;
      else if (StringUtil.notEmpty(startIndexString))
        _internalStartPageIndex = Integer.parseInt(startIndexString);
      else if (pageContext.getSession().getAttribute(getStartIndexAttributeName()) != null)
      {
        // The session value under this key must be an Integer; any other type fails the cast, and
        // that ClassCastException is not caught here.
        Integer sessionStartIndex = (Integer)pageContext.getSession().getAttribute(getStartIndexAttributeName());
        _internalStartPageIndex = sessionStartIndex.intValue();
      }
      else
        _internalStartPageIndex = _startPageIndex;

      // A start past the model size, a negative start, or a rows-per-page value that differs from
      // the one saved in the session all send the user back to the first row, since the old offset
      // no longer lines up with a page boundary.
      if (_internalStartPageIndex > _model.getSize() || _internalStartPageIndex < 0 ||
          rowsPerPageChanged)
      {
        _internalStartPageIndex = 0;
      }

    }
    catch(NumberFormatException e)
    {
      // A malformed pageIndex or startIndex parameter restarts paging at row 0.
      _internalStartPageIndex = 0;
    }


    // End index is inclusive: start 50 with 25 rows per page gives 74; with a 60-row model it is
    // clamped below to 59, and with an empty model it would become -1.
    _internalEndPageIndex = _internalStartPageIndex + resultsPerPage - 1;

    // This covers the case where the page would run past the end of the model;
    // the end index is clamped to the last model element.

    if (_internalEndPageIndex >= _model.getSize())
      _internalEndPageIndex = _model.getSize() - 1;

    _log.logInfo("startPageIndex: " + _internalStartPageIndex);
    _log.logInfo("endPageIndex: " + _internalEndPageIndex);
    _log.logInfo("rowsPerPage: " + _internalRowsPerPage);
  }

  private String getSortColumnAttributeName()
  {
    // Session keys are scoped by the list handle so that several lists in one session keep
    // separate sort and paging state.
    return _listId.getHandle() + "_" + "sortCol";
  }

  private String getResultsPerAttributeName()
  {
    return _listId.getHandle() + "_" + "numResults";
  }

  private String getSortDirectionAttributeName()
  {
    return _listId.getHandle() + "_" + "sortDir";
  }

  private String getStartIndexAttributeName()
  {
    return _listId.getHandle() + "_" + "startIndex";
  }

  private String getSortByColumn()
  {
    HttpSession session = pageContext.getSession();
    // The sort column comes from the request, so it is escaped before use
    String sortCol = EscapeUtility.escapeForHTML(pageContext.getRequest().
                                                 getParameter("sortCol"));

    // With no sortCol on the request, the column stored in the session from an earlier request is
    // used as is.
    if (StringUtil.isEmpty(sortCol) && session.getAttribute(getSortColumnAttributeName()) != null)
    {
      return (String)session.getAttribute(getSortColumnAttributeName());
    }

    if (StringUtil.isEmpty(sortCol))
    {
      sortCol = _initialSortColumn;
    }

    // Save this for next pass in the enclosing session so it will
    // be used subsequent times.

    session.setAttribute(getSortColumnAttributeName(), sortCol);

    return sortCol;
  }

  private String getSortDirection()
  {
    HttpSession session = pageContext.getSession();

    String sortDir = pageContext.getRequest().getParameter("sortDir");
    if (StringUtil.isEmpty(sortDir))
    {
      if (session.getAttribute(getSortDirectionAttributeName()) != null)
        return (String)session.getAttribute(getSortDirectionAttributeName());
    }

    // Anything other than exactly DESCENDING is normalised to ASCENDING before it is stored.
    if (StringUtil.notEmpty(sortDir))
      sortDir = (sortDir.equals("DESCENDING")) ? "DESCENDING" : "ASCENDING";
    else
      sortDir = "ASCENDING";  // default

    session.setAttribute(getSortDirectionAttributeName(), sortDir);

    return sortDir;
  }

  private static List<AttributeColumnDefinition> getAccessibleColumns(List<AttributeColumnDefinition> cols)
  {
    // Filters a copy, so the model's column list is left unchanged.
    List<AttributeColumnDefinition> filteredCols = new ArrayList<AttributeColumnDefinition>(cols);
    Iterator<AttributeColumnDefinition> iter = filteredCols.iterator();
    while (iter.hasNext())
    {
      final AttributeColumnDefinition column = iter.next();
      final PropertyAttributeDefinition attribute = column.getAttribute();

      // If the attribute is not user-visible at all, skip this column..
      if (!attribute.isUserVisible())
      {
        iter.remove();
        continue;
      }


      // ... and additionally jettison columns representing confidential data
      // if we lack the proper security qualifications.

      if (attribute.isSecure())
      {
        // Secure columns require a per-entity-type entitlement built from the entity type registry
        // key; without it the column is dropped from the view.
        String entitlement = "caliper."
          + EntityTypeRegistryFactory.getInstance().getKey(attribute.getEntityDataType())
          + ".secure_data.VIEW";
        if (!SecurityUtil.userHasEntitlement(entitlement))
          iter.remove();
      }
    }
    return filteredCols;
  }

  /**
   * Creates a new set of column properties combining the properties in both arguments.
   *
   * @param defaultProps The set of default properties to interlace with the given set
   * @param colProps The custom properties associated with the column; if a field's
   * value is unset, defaultProps' value will be used.
   *
   * @return properties The properties to use during rendering.
   */
  private ColumnViewProperties mergeColumnProperties(ColumnViewProperties defaultProps,
      ColumnViewProperties colProps)
  {
    ColumnViewProperties props =
      new ColumnViewProperties(
        colProps.getHAlign()   == null ? defaultProps.getHAlign()   : colProps.getHAlign(),
        colProps.getVAlign()   == null ? defaultProps.getVAlign()   : colProps.getVAlign(),
        defaultProps.getNoWrap(),
        colProps.getWidth()    == null ? defaultProps.getWidth()    : colProps.getWidth(),
        colProps.getWeight()   == -1.0F ? defaultProps.getWeight()  : colProps.getWeight(),
        colProps.getType()     == null ? defaultProps.getType()     : colProps.getType(),
        colProps.getIsRowHeader());

    return props;
  }

  /**
   * This method lays out the list according to caller preferences and tag properties.
   *
   * For each column the user may see, a view definition is registered in _columnViewDefs:
   * an InlineAttributeColumnViewDefinition for columns rendered inline from the tag body,
   * otherwise an AttributeColumnViewDefinition using the registered or default cell renderer.
   */
  private void layoutList()
  {
      AttributeRenderer defaultAttributeRenderer = new AttributeRenderer();

      // Register a view definition for each accessible data column
      List<AttributeColumnDefinition> accessibleColumns = getAccessibleColumns(_columns);

      for (AttributeColumnDefinition column : accessibleColumns)
      {
        ColumnViewProperties columnProps =
          _columnProperties.get(column);

        // Unregistered columns share the single default properties instance, so
        // apportionColumnWidths sets the width on that shared object and the last column processed
        // wins.
        if (columnProps == null)
          columnProps = _defaultColumnProperties;
        else
          columnProps = mergeColumnProperties(_defaultColumnProperties, columnProps);

        ColumnViewDefinition colRenderer = null;

        if (_inlineRendererColumns.contains(column))
        {
          colRenderer =
            new InlineAttributeColumnViewDefinition(
              column.getColumnName(),
              ColumnViewDefinition.ColumnRegion.Data,
              column.getLockType(),
              column.getPosition(),
              column,
              _cellValueMatrix,
              columnProps,
              column.isSortable());
        }
        else
        {
          AttributeListCellRenderer renderer =
            _columnRenderers.get(column);

          if (renderer == null)
            renderer = defaultAttributeRenderer;

          colRenderer =
            new AttributeColumnViewDefinition(
              column.getColumnName(),
              ColumnViewDefinition.ColumnRegion.Data,
              column.getLockType(),
              column.getPosition(),
              column,
              renderer,
              columnProps,
              column.isSortable());
        }

        _columnViewDefs.add(colRenderer);
      }

      // Finally, we need to sort the columns! This also sets up the
      // control region variables.

      apportionColumnWidths(_columnViewDefs);
      // Sorting is needed before setupRegions, which relies on ControlStart, Data and ControlEnd
      // columns being contiguous.
      Collections.sort(_columnViewDefs, new ColumnComparator());
      setupRegions();
  }

  /**
   * Sets each column's width to its share, in percent, of the summed column weights.
   */
  private void apportionColumnWidths(List<ColumnViewDefinition> list)
  {
     float weightSum = 0;
     for(ColumnViewDefinition col : list)
     {
       weightSum += col.getColumnProperties().getWeight();
     }

     // Widths are each column's percent share of total weight, truncated: weights 1, 1, 2 give
     // 25%, 25% and 50%. If the weights sum to 0 the base becomes infinite or NaN.
     float base = 100.0f/weightSum;
     for(ColumnViewDefinition col : list)
     {
       float widthPct = base*(col.getColumnProperties().getWeight());
       col.getColumnProperties().setWidth(String.valueOf((int)widthPct) + "%");
     }
  }

  /**
   * This helper function determines if the given column requires a body
   * evaluation pass. It does so by examining the type of column evaluator being used.
   *
   * We need to evaluate the body for inline renderers, as they derive their contents from the body.
   *
   * @param columnIndex The index of the column we're dealing with.
   * @return True if the column is rendered inline, False if otherwise.
   */
  private boolean isBodyEvaluation(int columnIndex)
  {
    ColumnViewDefinition renderer = _columnViewDefs.get(columnIndex);
    // Inline columns take their cell content from the tag body, so only they need a body pass.
    return renderer instanceof InlineRenderer;
  }


  private void reset()
  {
    _cellValueMatrix.clear();
    _inlineRendererColumns.clear();
    _columnRenderers.clear();
    _columnProperties.clear();
    _columnViewDefs.clear();
    _columnsMap.clear();
    // Paging state is set back to defaults here, but the sort column, the initial sort column and
    // the comparators keep their values across runs.
    _internalStartPageIndex = 0;
    _internalEndPageIndex = 0;
    _internalRowsPerPage = DEFAULT_ROWS_PER_PAGE;
    _startControlRegionLimit = -1;
    _dataRegionLimit = -1;
    _hasContextMenu = false;
    _listActionBarRenderer = null;
    // New instances are created rather than cleared, so a map handed to a renderer in a previous
    // run is not emptied under it.
    _jsFiles = new LinkedHashMap<String, String>();
    _onLoadJsSnippets = new ArrayList<String>();
    _contextMenuRendererMap = new HashMap<Integer, ContextMenuRenderer>();
    _checkboxRadioMap = new HashMap<Integer, Boolean>();
  }

  /***********************************************************************************
   ***********************************************************************************
   * Support the block-of-HTML-magic
   ***********************************************************************************
   ***********************************************************************************
   */

  /**
   * This helper class exists to aid in comparing columns. Columns are sorted to find the regional
   * starting and ending indexes within the _columnViewDefs collection. 
   */
  private static class ColumnComparator implements Comparator<ColumnViewDefinition>, Serializable {
    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = -3781030860291062274L;

    public int compare(ColumnViewDefinition col1, ColumnViewDefinition col2) {
      // Orders by region, then lock type, then position, using enum ordinals; the position
      // subtraction assumes values small enough not to overflow.
      if (col1.getRegion() == col2.getRegion())
      {
        if (col1.getLockType() == col2.getLockType())
          return col1.getPosition() - col2.getPosition();
        else
          return col1.getLockType().ordinal() - col2.getLockType().ordinal();
      }
      else
        return col1.getRegion().ordinal() - col2.getRegion().ordinal();
    }
  }

  /***********************************************************************************
   ***********************************************************************************
   * Utility methods
   ***********************************************************************************
   ***********************************************************************************
   */

  private boolean validateParameters()
  {
    boolean valid = false;

    if (_model == null)
    {
      AttributeListTagUtils.registerError(
          "The given model is null. You must provide a valid model " +
          "object, though it may be empty.", null, pageContext);
    }
    else if (_listId == null)
    {
      AttributeListTagUtils.registerError(
          "The list id is null. You must provide a valid list id.", null, pageContext);
    }
    else
    {
      valid = true;
    }

    return valid;
  }

  private String getNoResultsMessage()
  {
    return (_noResultsMessage==null)?"":_noResultsMessage;
  }

  private static class ReverseComparator implements Comparator<Object> {

    private final Comparator<Object> _c;

    public ReverseComparator(Comparator<Object> c)
    {
      _c = c;
    }

    public int compare(Object o1, Object o2)
    {
      return -1 * _c.compare(o1, o2);
    }
  }

  /*
   ******************************************************************
   ******************************************************************
   ************** TAG PROPERTIES ************************************
   ******************************************************************
   ******************************************************************
   */

  /**
   * This setter sets the id of the list displayed by this tag.
   *
   * @jsp.attribute required = "true" rtexprvalue = "true" type="blackboard.platform.attributelist.ListId"
   */
  public void setListId(ListId id)
  {
    _listId = id;
  }

  /**
   * @jsp.attribute required = "false" rtexprvalue = "true" type= "java.lang.String" description = "Calling webapp fills this in with the attribute container scoped to the body."
   */
  public void setCellObj(String obj)
  {
    _cellObj = obj;
  }

  /**
   * @jsp.attribute required = "false" rtexprvalue = "true" type= "java.lang.String" description = "Calling webapp fills this in with the attribute definition container scoped to the body."
   */
  public void setColObj(String obj)
  {
    _colObj = obj;
  }

  /**
   * @jsp.attribute required = "false" rtexprvalue = "true" type= "java.lang.String" description = "Calling webapp fills this in with the attribute item container scoped to the body."
   */
  public void setRowObj(String obj)
  {
    _rowObj = obj;
  }

  /**
   * @jsp.attribute required = "false" rtexprvalue = "true" type="java.lang.String" description= "Horizontal alignment to use in default (non-data) cells."
   */
  public void setHalign(String align)
  {
    _hAlign = align;
  }

  /**
   * @jsp.attribute required = "false" rtexprvalue = "true" type="java.lang.String" description= "Vertical alignment to use in default (non-data) cells."
   */
  public void setValign(String align)
  {
    _vAlign = align;
  }

  /**
   * @jsp.attribute required = "false" rtexprvalue = "false" type="java.lang.String" description= "URL to use when sorting this list."
   */
  public void setSortUrl(String sortUrl)
  {
    _baseSortUrl = sortUrl;
  }

  /**
   * @jsp.attribute required = "false" rtexprvalue = "false" type="java.lang.Boolean" description= "Whether to encode parameters; defaults to true."
   */
  public void setEncodeParameters(boolean parameters)
  {
    _encodeParameters = parameters;
  }

  /**
   * @jsp.attribute required = "false" rtexprvalue = "false" type="java.lang.String" description= "Name of the initial sort column."
   */
  public void setInitialSortColumn(String sortColumn)
  {
    _initialSortColumn = sortColumn;
  }

  /**
   * @jsp.attribute required = "true" rtexprvalue = "true" type="blackboard.platform.attributelist.AttributeListModel" description= "Model object supplying the list's columns and rows."
   */
  public void setModel(AttributeListModel model)
  {
    _model = model;
  }

  /**
   * @jsp.attribute required = "false" rtexprvalue = "false" type="java.lang.Integer" description= "Number of rows to display per page. Defaults to 25."
   */
  public void setRowsPerPage(int perPage)
  {
    _rowsPerPage = perPage;
  }

  /**
   * @jsp.attribute required = "false" rtexprvalue = "false" type="java.lang.Boolean" description= "Whether or not to sort this list by the sort column (defaults to true)."
   */
  public void setDisplaySortHeader(boolean sortHeader)
  {
    _displaySortHeader = sortHeader;
  }

  /**
   * @jsp.attribute required = "false" rtexprvalue = "false" type="java.lang.String" description= "Caption to use with this list."
   */
  public void setListLabel(String label)
  {
    _listLabel = label;
  }

  /**
   * @jsp.attribute required = "false" rtexprvalue = "false" type="java.lang.Integer" description= "A 0-based index of the first row to display."
   */
  public void setStartPageIndex(int index)
  {
    _startPageIndex = index;
  }

  /**
   * Sets whether or not the tag should render a customize button.
   *
   * @jsp.attribute required = "false" rtexprvalue = "false" type="java.lang.Boolean" description= "Whether the tag renders a customize button; defaults to true."
   */
  public void setDisplayCustomizeButton(boolean customizeButton)
  {
    _displayCustomizeButton = customizeButton;
  }

  /**
   * @jsp.attribute required = "false" rtexprvalue = "false" type="java.lang.String"
   */
  public void setHref(String _href) {
    this._href = _href;
  }

  /**
   * @jsp.attribute required = "false" rtexprvalue = "false" type="java.lang.String"
   */
  public void setTarget(String _target) {
    this._target = _target;
  }

  /**
   * @jsp.attribute required = "false" rtexprvalue = "false" type="java.lang.String"
   */
  public void setTitle(String _title) {
    this._title = _title;
  }

  /**
   * @jsp.attribute required = "false" rtexprvalue = "false" type="java.lang.String"
   */
  public void setNoResultsMessage(String message)
  {
    _noResultsMessage = message;
  }

  /**
   * @jsp.attribute required = "false" rtexprvalue = "false" type="java.lang.Boolean"
   */
  public void setAlwaysDisplayHeaders(boolean display)
  {
    _alwaysDisplayHeaders=display;
  }

  /**
   * Sets whether the tag should display the page breadcrumb bar
   *
   * @jsp.attribute required = "false" rtexprvalue = "false" type="java.lang.Boolean"
   */
  public void setDisplayBreadcrumbBar(boolean show)
  {
    _displayBreadcrumbBar = show;
  }

  /**
   * Sets the description that displays below the list title
   * (also used as a hidden text label for those using assistive technologies)
   *
   * @jsp.attribute required = "false" rtexprvalue = "true" type = "java.lang.String"
   */
  public void setDescription(String description)
  {
    _description = description;
  }

  /**
   * Sets whether the list provides controls for paging through
   * the list results, including pagination and "show all" links
   *
   * @jsp.attribute required = "false" rtexprvalue = "true" type = "java.lang.Boolean"
   */
  public void setAllowEditPaging(boolean allow)
  {
    _allowEditPaging = allow;
  }

  /**
   * Sets whether the list provides a "refresh" button that the user
   * can click to refresh the page.
   *
   * @jsp.attribute required = "false" rtexprvalue = "true" type = "java.lang.Boolean"
   */
  public void setAllowRefresh(boolean allow)
  {
    _allowRefresh = allow;
  }

  /**
   * Sets the URL to use when the page refresh button is clicked.
   *
   * @jsp.attribute required = "false" rtexprvalue = "true" type = "java.lang.String"
   */
  public void setRefreshUrl(String refreshUrl)
  {
    _refreshUrl = refreshUrl;
  }

  /**
   * Sets whether the user can set paging to "show all" which disables
   * paging and displays all list rows on the page.
   *
   * @jsp.attribute required = "false" rtexprvalue = "true" type = "java.lang.Boolean"
   */
  public void setAllowShowAll(boolean allow)
  {
    _allowShowAll = allow;
  }
}
