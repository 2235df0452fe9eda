package blackboard.servlet.tags.ngui.list;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.ngui.ListElementMetadata;
import blackboard.servlet.helper.NestedListHelper;
import blackboard.servlet.renderer.ngui.list.InventoryListRenderer;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * Generates a List with expand and collapse functionality.
 */
public class NestedListTag extends InventoryListTag
{
  private static final long serialVersionUID = 1L;

  private String _levelProperty;
  private boolean _isDynamic = false;
  private String _listGeneratorUrl;
  private List<Integer> _childCount;

  public String getLevelProperty()
  {
    return _levelProperty;
  }

  /**
   * Sets the name of the property that gives the hierarchy level of each object in the collection.
   *
   * @param levelProperty level property name
   */
  public void setLevelProperty(String levelProperty)
  {
    _levelProperty = levelProperty;
  }

  /**
   * {@inheritDoc}
   */
  public int doStartTag()
  {
    // Both checks run before init so a misconfigured tag fails before any helper is built.
    if(_reorderable && StringUtil.isEmpty(_reorderType))
    {
      throw new IllegalArgumentException("Must specify a label for the type of item being reordered (reorderType).");
    }

    // Get the list id so it gets set up for any javascript that we reference
    if(StringUtil.isEmpty(_listId))
    {
      // A default id is needed because the JavaScript refers to the list container by id.
      _listId = "listContainer";
    }

    if(_isDynamic && StringUtil.isEmpty(_listGeneratorUrl))
    {
      throw new IllegalArgumentException("Must specify a list generator url if dynamic is true.");
    }

    // Init must run before the first row is read, because the helper built here supplies it.
    init();

    // Load the first element in the collection
    if(_collection != null && _collection.size() > 0)
    {
      Object object = _listHelper.getFirstRow();
      int index = _listHelper.getCurrentIndex();
      pageContext.setAttribute(getObjectVar(), object);
      // The first row and its index are exposed in page scope, where the element tags read them
      // while the body is evaluated.
      pageContext.setAttribute("index", index);

      return (EVAL_BODY_BUFFERED);
    }
    else
    {
      // With an empty or null collection the body is skipped, so no element tags run and the
      // element checks in doEndTag are skipped as well.
      return SKIP_BODY;
    }
  }

  /**
   * {@inheritDoc}
   */
  protected void init()
  {
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    _listHelper = new NestedListHelper(_collection, _objectVar, _itemIdAccessor, _levelProperty, request);
    _listUrl = _listHelper.getListUrl(null, request, true);
  }

  /**
   * {@inheritDoc}
   */
  public int doEndTag()
          throws JspException
  {
    try
    {
      List<List<String>> listData = _listHelper.getListData();
      List<List<ListElementMetadata>> listColumnMetadata = _listHelper.getColumnMetadata();
      List<ListElementMetadata> listColumnHeaderMetadata = _listHelper.getColumnHeaderMetadata();

      // A nested list can have 0 items; only check the elements when the collection has items
      if(_collection != null && _collection.size() > 0)
      {
        checkListElementExists(listData);

        checkRowHeaderElement(listColumnHeaderMetadata);
      }

      // Default the bottom options if not specified by the developer
      if(_listOptionsRenderer == null)
      {
        ListOptionsTag emptyOptionsTag = new ListOptionsTag();
        setListOptionsRenderer(emptyOptionsTag.getRenderer(this));
      }

      // If none of the rows in this list have checkboxes, no list action bar is rendered.
      if(!_hasCheckBoxRow)
      {
        _listActionBarRenderer = null;
      }

      // Set the html for the various elements of the inventory list
      String listActionBarTopHtml = _listActionBarRenderer == null ? "" : _listActionBarRenderer.renderTop();
      String listActionBarBottomHtml = _listActionBarRenderer == null ? "" : _listActionBarRenderer.renderBottom();
      String top = _listOptionsRenderer.renderTop(false);
      String bottom = _listOptionsRenderer.renderBot(false);

      // Scripts and localized expand and collapse messages must be queued before rendering so that
      // the page includes them.
      addOnLoadJsSnippets();

      // Render the list
      InventoryListRenderer renderer = new InventoryListRenderer(
              _listId,
              getEmptyMsg(),
              _description,
              _listHelper.getSortCol(),
              _listHelper.getSortDir(),
              "",
              _reorderable,
              _reorderType,
              top,
              bottom,
              "",
              "",
              listActionBarTopHtml,
              listActionBarBottomHtml,
              null,
              null,
              listColumnHeaderMetadata,
              listColumnMetadata,
              listData,
              false,
              getVelocityTemplate(),
              null,
              null,
              false,
              true,
              false,  // In Nested tree lists, there is no option to configure columns
              null,
              null,
              _showCardView,
              _canShowCardView,
              _showCheckboxesOnCards,
              _disableCheckboxRadioOnInitialRendering);

      // Apply the header attributes
      if(_showTopBottomBars != null)
      {
        renderer.setShowTopBottomBars(_showTopBottomBars);
      }

      // A dynamic list also uses the dynamic template chosen in getVelocityTemplate.
      if(_isDynamic)
      {
        renderer.setIsDynamic(_isDynamic);
        renderer.setListGeneratorUrl(_listGeneratorUrl);
      }

      renderer.render(pageContext.getOut());
      // Reset runs only after a successful render; an exception leaves the tag state unchanged.
      reset();
    }
    catch(IOException ioe)
    {
      throw new JspException(ioe);
    }
    catch(RuntimeException e)
    {
      throw new JspException(e);
    }

    return (EVAL_PAGE);
  }

  private void checkListElementExists(List<List<String>> listData)
          throws JspException
  {
    if(null != listData && !listData.isEmpty())
    {
      return;
    }
    throw new JspException("The NestedListTag must contain at least one NestedListElement.");
  }

  private void addOnLoadJsSnippets()
  {
    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();

    // always include the shared javascript functions from the InventoryList.
    resourceIncludeUtil.addJsFile("/javascript/ngui/inventoryList.js");

    resourceIncludeUtil.addJsFile("/javascript/ngui/nestedList.js");
    String checkboxRadioSnippet = "new nestedList.CheckboxRadioController( );";
    handleListActionButtonsOnClick(_listHelper.getColumnHeaderMetadata());
    addOnLoadJsSnippet(checkboxRadioSnippet);

    // Add text to participate in JS localization
    BbResourceBundle tagBundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
    resourceIncludeUtil.addJsBundleMessage(tagBundle, "nested.list.expand");
    resourceIncludeUtil.addJsBundleMessage(tagBundle, "nested.list.collapse");
  }

  /**
   * {@inheritDoc}
   */
  protected String getVelocityTemplate()
  {
    String template;
    if(isDynamic())
    {
      template = "/list/nestedDynamicList.vm";
    }
    else
    {
      template = "/list/nestedList.vm";
    }
    return template;
  }


  public boolean isDynamic()
  {
    return _isDynamic;
  }

  /**
   * This attribute makes the nested list dynamic.
   */
  public void setIsDynamic(boolean isDynamic)
  {
    _isDynamic = isDynamic;
  }


  public String getListGeneratorUrl()
  {
    return _listGeneratorUrl;
  }

  /**
   * If isDynamic is true then this needs to point to the url that creates the dynamic list.
   * The element id is going to be appended on the end.
   */
  public void setListGeneratorUrl(String listGeneratorUrl)
  {
    _listGeneratorUrl = listGeneratorUrl;
  }

  /**
   * This is only set for the purposes of dynamic list generation.
   */
  public List<Integer> getChildCount()
  {
    return _childCount;
  }

  public void setChildCount(List<Integer> childCount)
  {
    _childCount = childCount;
  }
}
