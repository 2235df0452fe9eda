package blackboard.servlet.tags.ngui.list;

import blackboard.servlet.util.PagingInfo;
import blackboard.servlet.data.ngui.ListElementMetadata;
import blackboard.servlet.helper.InventoryListHelper;
import blackboard.servlet.helper.PagedListHelper;
import blackboard.servlet.renderer.ngui.PagedRendererDelegate;
import blackboard.servlet.renderer.ngui.list.InventoryListRenderer;
import blackboard.servlet.renderer.ngui.list.ListComponentRendererDelegate;
import blackboard.servlet.tags.ngui.container.BaseListContainerTag;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * Inventory list: iterates the given collection, exposing each item to the body under objectVar
 * (and its index under "index"); the child list element tags add the cells of each row to the list
 * helper, which sorts and pages the rows. doEndTag renders the collected table.
 */
public class InventoryListTag extends BaseListContainerTag implements ListComponentRendererDelegate,
    PagedRendererDelegate
{
  private static final long serialVersionUID = 1L;

  private static final String DEFAULT_LIST_ID = "listContainer";
  private static final String VELOCITY_TEMPLATE = "/list/inventoryList.vm";

  protected Collection<?> _collection;
  protected String _objectVar;
  protected String _className;
  protected String _description;
  protected String _itemIdAccessor;
  protected String _itemNameAccessor;
  protected String _initialSortCol;
  protected String _initialSortBy;
  protected String _url;
  protected String _listUrl;
  protected String _namespace = "";
  protected PagingInfo _pagingInfo;
  protected int _recordCount = -1;
  protected boolean _displayPagingControls = true;
  protected boolean _showAll = false;
  protected boolean _limitMaxNumOfItems = false;
  protected boolean _disableInteractivity = false;
  protected boolean _showCardView = false;
  protected boolean _canShowCardView = false;
  protected boolean _showCheckboxesOnCards = false;
  protected boolean _disableCheckboxRadioOnInitialRendering = false;
  protected Boolean _showTopBottomBars;
  protected InventoryListHelper _listHelper;

  @Override
  public int doStartTag()
  {
    // Checked before any state is set up, so a misconfigured reorderable list fails without
    // building a helper.
    if ( _reorderable && StringUtil.isEmpty( _reorderType ) )
    {
      throw new IllegalArgumentException( "Must specify a label for the type of item being reordered (reorderType)." );
    }
    // Must run before init(), because the helper is built with _listId. The id also names the
    // paging controller and appears in error messages.
    if ( StringUtil.isEmpty( _listId ) )
    {
      _listId = DEFAULT_LIST_ID;
    }
    init();
    // A null or empty collection never evaluates the body. No columns are registered, and doEndTag
    // skips the row-header check.
    if ( _collection != null && _collection.size() > 0 )
    {
      // The first pass over the body registers the columns; rows are collected by doAfterBody.
      pageContext.setAttribute( getObjectVar(), _listHelper.getFirstRow() );
      // The body sees the row under objectVar (default "item") and its position under "index".
      pageContext.setAttribute( "index", _listHelper.getCurrentIndex() );
      return EVAL_BODY_BUFFERED;
    }
    return SKIP_BODY;
  }

  @Override
  protected void init()
  {
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    _listHelper = new InventoryListHelper( _collection, _listId, _initialSortCol, _initialSortBy, getObjectVar(),
                                           _itemIdAccessor, _itemNameAccessor, request, _recordCount, _showAll,
                                           _namespace, _pagingInfo );
    _listUrl = _listHelper.getListUrl( _url, request, true );
  }

  @Override
  public int doAfterBody()
  {
    // A null row ends the iteration even while the helper still reports more rows.
    if ( _listHelper.hasMoreRows() )
    {
      Object row = _listHelper.getNextRow();
      if ( row != null )
      {
        pageContext.setAttribute( getObjectVar(), row );
        pageContext.setAttribute( "index", _listHelper.getCurrentIndex() );
        return EVAL_BODY_AGAIN;
      }
    }
    return SKIP_BODY;
  }

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      List<List<String>> listData = _listHelper.getListData();
      List<List<ListElementMetadata>> listColumnMetadata = _listHelper.getColumnMetadata();
      List<ListElementMetadata> listColumnHeaderMetadata = _listHelper.getColumnHeaderMetadata();

      // Columns exist only when the body ran, so the row-header rule applies only to non-empty
      // collections.
      if ( _collection != null && _collection.size() > 0 )
      {
        checkRowHeaderElement( listColumnHeaderMetadata );
      }

      // With no options tag in the body, an empty one still supplies the top, bottom and paging
      // markup. From here on _listOptionsRenderer is never null.
      if ( _listOptionsRenderer == null )
      {
        ListOptionsTag emptyOptionsTag = new ListOptionsTag();
        setListOptionsRenderer( emptyOptionsTag.getRenderer( this ) );
      }

      // Without check boxes nothing can be selected, so only the actions needing no selection stay.
      if ( !_hasCheckBoxRow )
      {
        _listActionBarRenderer = _listHelper.filterListActionBarRenderer( _listActionBarRenderer );
      }
      super.doEndTag();

      PagedListHelper pagedListHelper = _listHelper.getPagedListHelper();
      // Paging shows only when there is more than one page. With 25 per page, 30 items show it and
      // 25 do not. A negative page size never does.
      boolean showPaging = _displayPagingControls && pagedListHelper.getResultsPerPage() >= 0
                           && pagedListHelper.getCollectionSize() > pagedListHelper.getResultsPerPage();
      String top = _listOptionsRenderer.renderTop( showPaging );
      String bottom = _listOptionsRenderer.renderBot( showPaging );
      // When paging controls are off, both edit-paging parts are empty strings rather than null.
      String editPaging = _displayPagingControls ? _listOptionsRenderer.renderEditPaging() : "";
      String editPagingTop = _displayPagingControls ? _listOptionsRenderer.renderEditPagingTop() : "";

      addJsFile( "/javascript/ngui/inventoryList.js" );
      // Builds, for example, new inventoryList.PagingController("listContainer",25,0, false); from
      // the list id, page size and page index.
      addOnLoadJsSnippet( "new inventoryList.PagingController(\"" + _listId + "\"," + pagedListHelper.getResultsPerPage()
                          + "," + pagedListHelper.getPageIndex() + ", false);" );
      // Must run before the renderer is built, so the check box name it may set is in place for
      // rendering.
      handleListActionButtonsOnClick( listColumnHeaderMetadata );

      InventoryListRenderer renderer = new InventoryListRenderer( _listId, getEmptyMsg(), _description,
                                                                  _listHelper.getSortCol(), _listHelper.getSortDir(),
                                                                  _listUrl, _reorderable, _reorderType, top, bottom,
                                                                  editPaging, editPagingTop, _listActionBarTopHtml,
                                                                  _listActionBarBottomHtml, _listOptionHeaderTopHtml,
                                                                  _listOptionHeaderBotHtml, listColumnHeaderMetadata,
                                                                  listColumnMetadata, listData, false, VELOCITY_TEMPLATE,
                                                                  null, null, false,
                                                                  _listActionBarRenderer != null
                                                                      && _listActionBarRenderer.containsBulkActions(),
                                                                  false, null,
                                                                  _hasCheckBoxRow && showPaging
                                                                      ? _listOptionsRenderer.renderSelectAllOption() : null,
                                                                  _showCardView, _canShowCardView,
                                                                  _showCheckboxesOnCards,
                                                                  _disableCheckboxRadioOnInitialRendering );
      // Left unset (null), the renderer's own default for the bars applies.
      if ( _showTopBottomBars != null )
      {
        renderer.setShowTopBottomBars( _showTopBottomBars );
      }
      renderer.render( pageContext.getOut() );
      // Reset happens only after a successful render. IO and runtime failures are both rethrown as
      // JspException.
      reset();
    }
    catch ( IOException ioe )
    {
      throw new JspException( ioe );
    }
    catch ( RuntimeException e )
    {
      throw new JspException( e );
    }
    return EVAL_PAGE;
  }

  /**
   * A list with rows needs one column marked as the row header (for accessibility).
   */
  protected void checkRowHeaderElement( List<ListElementMetadata> columnHeaderMetadata ) throws JspException
  {
    // A null header list counts as having no row header.
    if ( columnHeaderMetadata != null )
    {
      for ( ListElementMetadata metadata : columnHeaderMetadata )
      {
        if ( metadata.getIsRowHeader() )
        {
          return;
        }
      }
    }
    // Thrown for a non-empty list without a row-header column, so the page fails instead of
    // rendering an inaccessible table.
    throw new JspException( "One list element of the list " + _listId + " must be marked as the row header (isRowHeader)." );
  }

  /**
   * The list action buttons act on the selected rows: remembers the name of the check box (or
   * radio) column they read the selection from, when no check box tag named it.
   */
  protected void handleListActionButtonsOnClick( List<ListElementMetadata> columnHeaderMetadata )
  {
    // A name already set by a check box tag takes precedence. Otherwise the first check box or
    // radio column wins.
    if ( _checkboxName != null || columnHeaderMetadata == null )
    {
      return;
    }
    for ( ListElementMetadata metadata : columnHeaderMetadata )
    {
      if ( metadata.getType() == ListElementMetadata.Type.CHECKBOX || metadata.getType() == ListElementMetadata.Type.RADIO )
      {
        _checkboxName = metadata.getName();
        _optionElementType = metadata.getType();
        return;
      }
    }
  }

  @Override
  protected void reset()
  {
    super.reset();
    _collection = null;
    _objectVar = null;
    _className = null;
    _description = null;
    _itemIdAccessor = null;
    _itemNameAccessor = null;
    _initialSortCol = null;
    _initialSortBy = null;
    _url = null;
    // Back to "", not null, matching setNamespace, which never stores null.
    _namespace = "";
    _pagingInfo = null;
    // -1 is the default record count passed to the helper.
    _recordCount = -1;
    _displayPagingControls = true;
    _showAll = false;
    _limitMaxNumOfItems = false;
    _disableInteractivity = false;
    _showCardView = false;
    _canShowCardView = false;
    _showCheckboxesOnCards = false;
    _disableCheckboxRadioOnInitialRendering = false;
    // null means "not set": doEndTag then leaves the renderer's default alone.
    _showTopBottomBars = null;
  }

  @Override
  public InventoryListHelper getListHelper()
  {
    return _listHelper;
  }

  public PagedListHelper getPagedListHelper()
  {
    // _listHelper is built in init(), so this is only usable from doStartTag on.
    return _listHelper.getPagedListHelper();
  }

  public String getListUrl()
  {
    return _listUrl;
  }

  public void recalculateListUrl()
  {
    _listUrl = _listHelper.getListUrl( _url, (HttpServletRequest) pageContext.getRequest(), false );
  }

  public boolean isLimitMaxNumOfItems()
  {
    return _limitMaxNumOfItems;
  }

  public boolean currentRowShowsCheckboxOrRadio()
  {
    // False before init(), when there is no helper yet.
    return _listHelper != null && _listHelper.currentRowShowsCheckboxOrRadio();
  }

  public boolean isDisableInteractivity()
  {
    return _disableInteractivity;
  }

  public String getObjectVar()
  {
    // An empty or null objectVar falls back to "item", the same name doStartTag and doAfterBody
    // use.
    return StringUtil.isEmpty( _objectVar ) ? "item" : _objectVar;
  }

  public void setObjectVar( String objectVar )
  {
    _objectVar = objectVar;
  }

  public void setCollection( Collection<?> collection )
  {
    _collection = collection;
  }

  public String getClassName()
  {
    return _className;
  }

  public void setClassName( String className )
  {
    _className = className;
  }

  public void setDescription( String description )
  {
    _description = description;
  }

  public void setItemIdAccessor( String itemIdAccessor )
  {
    _itemIdAccessor = itemIdAccessor;
  }

  public void setItemNameAccessor( String itemNameAccessor )
  {
    _itemNameAccessor = itemNameAccessor;
  }

  public void setInitialSortCol( String initialSortCol )
  {
    _initialSortCol = initialSortCol;
  }

  public void setInitialSortBy( String initialSortBy )
  {
    _initialSortBy = initialSortBy;
  }

  public void setUrl( String url )
  {
    _url = url;
  }

  public void setNamespace( String namespace )
  {
    // Null is stored as "", the same value the field starts with.
    _namespace = namespace == null ? "" : namespace;
  }

  public void setPagingInfo( PagingInfo pagingInfo )
  {
    _pagingInfo = pagingInfo;
  }

  public void setRecordCount( int recordCount )
  {
    _recordCount = recordCount;
  }

  public void setDisplayPagingControls( boolean displayPagingControls )
  {
    _displayPagingControls = displayPagingControls;
  }

  public void setShowAll( boolean showAll )
  {
    _showAll = showAll;
  }

  public void setLimitMaxNumOfItems( boolean limitMaxNumOfItems )
  {
    _limitMaxNumOfItems = limitMaxNumOfItems;
  }

  public void setDisableInteractivity( boolean disableInteractivity )
  {
    _disableInteractivity = disableInteractivity;
  }

  public boolean isShowCardView()
  {
    return _showCardView;
  }

  public void setShowCardView( boolean showCardView )
  {
    _showCardView = showCardView;
  }

  public void setCanShowCardView( boolean canShowCardView )
  {
    _canShowCardView = canShowCardView;
  }

  public void setShowCheckboxesOnCards( boolean showCheckboxesOnCards )
  {
    _showCheckboxesOnCards = showCheckboxesOnCards;
  }

  public boolean isDisableCheckboxRadioOnInitialRendering()
  {
    return _disableCheckboxRadioOnInitialRendering;
  }

  public void setDisableCheckboxRadioOnInitialRendering( boolean disable )
  {
    _disableCheckboxRadioOnInitialRendering = disable;
  }

  public void setShowTopBottomBars( boolean showTopBottomBars )
  {
    _showTopBottomBars = showTopBottomBars;
  }
}
