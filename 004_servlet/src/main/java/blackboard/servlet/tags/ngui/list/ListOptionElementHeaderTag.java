package blackboard.servlet.tags.ngui.list;

import blackboard.servlet.renderer.RendererDelegateHelper;
import blackboard.servlet.renderer.ngui.container.BaseListContainerRendererDelegate;
import blackboard.servlet.renderer.ngui.list.ListFilterSelectionTypeRenderer;
import blackboard.servlet.renderer.ngui.list.ListOptionElementHeaderRenderer;
import blackboard.servlet.renderer.ngui.list.ListOptionElementHeaderRendererDelegate;
import blackboard.servlet.tags.ngui.container.BaseListContainerTag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Handles the list header option tag. It does not display any output itself, rather it
 * captures the tag's body, creates a ListOptionElementHeaderRenderer and hands it to the
 * enclosing list container tag that implements BaseListContainerRendererDelegate.
 */
public class ListOptionElementHeaderTag extends BodyTagSupport implements ListOptionElementHeaderRendererDelegate
{
  /**
   * Required of subclasses of {@link BodyTagSupport}.
   */
  private static final long serialVersionUID = 9072812483642868099L;

  /** clearAll Flag **/
  private boolean _clearAll;

  /** selectAll Flag **/
  private boolean _selectAll;
  
  /** Renderer for the filter-by-type selection, if one was added. **/
  private transient ListFilterSelectionTypeRenderer _filterByTypeRenderer;

  /**
   * Filled from the filter renderer in doEndTag and cleared after each use.
   */
  protected String _listFilterSelectionTypeTopHtml;
  protected String _listFilterSelectionTypeBotHtml;
  protected String _legend;

  /**
   * Constructor that does nothing. We will set the clearAll and selectAll to true by default.
   */
  public ListOptionElementHeaderTag()
  {
    // Select all and clear all are on unless the page turns them off; endTag restores these
    // defaults.
    _clearAll = true;
    _selectAll = true;
  }


  /**
   * Starts the tag; the body is buffered so it can be consumed.
   * @return the flag to buffer the body.
   */
  @Override
  public int doStartTag()
  {
    // The body is buffered so it can be captured as header HTML, and so a nested
    // ListFilterSelectionTypeTag can register its renderer before doEndTag runs.
    return EVAL_BODY_BUFFERED;
  }

  /**
   * Ends the tag and passes the header renderer to the enclosing list.
   * @return the flag to evaluate the rest of the page.
   */
  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      BaseListContainerRendererDelegate listDelegate = RendererDelegateHelper.findRendererDelegate(this, BaseListContainerRendererDelegate.class, false);

      if (listDelegate == null)
      {
        throw new JspException("List Option Element Header tags must be within parent tags ( i,e InventoryListTag, ContentListTag, CanvasTag ) that implement BaseListContainerRendererDelegate .");
      }

      // Not null-checked; throws if no BaseListContainerTag encloses this tag, and the exception
      // is wrapped below.
      BaseListContainerTag parent = (BaseListContainerTag) findAncestorWithClass(this, BaseListContainerTag.class);

      // the contents of the tag is consumed and is what we render out
      BodyContent body = getBodyContent();

      // An empty body gives an empty String, never null, to the renderer.
      String bodyHtml = "";

      if (body != null)
      {
        bodyHtml = getBodyContent().getString();
      }
      
      // Get the top and bottom of the ListFilterSelectionTypeRenderer if it were set
      if (_filterByTypeRenderer != null) {
        _listFilterSelectionTypeTopHtml = _filterByTypeRenderer.renderTop();
        _listFilterSelectionTypeBotHtml = _filterByTypeRenderer.renderBottom();
      }

      // Set the listOptionElementHeaderRenderer
      ListOptionElementHeaderRenderer renderer = new ListOptionElementHeaderRenderer(bodyHtml, _selectAll, _clearAll, parent.getListId(), _listFilterSelectionTypeTopHtml,
          _listFilterSelectionTypeBotHtml, _legend);

      // Each use replaces any header renderer set earlier on the same list.
      listDelegate.setListOptionElementHeaderRenderer(renderer);
      return endTag();
    }
    catch(Exception e)
    {
      throw new JspException(e);
    }
  }

  private int endTag()
  {
    _clearAll = true;
    _selectAll = true;
    _listFilterSelectionTypeTopHtml = null;
    _listFilterSelectionTypeBotHtml = null;
    // Cleared so a filter added on one use is not rendered again on the next reuse.
    _filterByTypeRenderer = null;
    _legend = null;
    return EVAL_PAGE;
  }

  /**
   * Set clearAll
   * @param clearAll
   */
  public void setClearAll(boolean clearAll)
  {
    _clearAll = clearAll;
  }

  /**
   * Set selectAll
   * @param selectAll
   */
  public void setSelectAll(boolean selectAll)
  {
    _selectAll = selectAll;
  }


  /**
   * Set the legend
   * @param legend
   */
  public void setLegend(String legend)
  {
    _legend = legend;
  }

  /* (non-Javadoc)
   * @see blackboard.servlet.renderer.ngui.list.ListOptionElementHeaderRendererDelegate#addListFilterBySelectionTypeRenderer(blackboard.servlet.renderer.ngui.list.ListFilterSelectionTypeRenderer)
   */
  @Override
  public void addListFilterBySelectionTypeRenderer(ListFilterSelectionTypeRenderer renderer)
  {
    // Only the last renderer added is kept; an earlier one is replaced.
    _filterByTypeRenderer = renderer;
  }
}
