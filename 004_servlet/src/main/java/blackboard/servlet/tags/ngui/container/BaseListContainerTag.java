package blackboard.servlet.tags.ngui.container;

import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.ngui.ListElementMetadata;
import blackboard.servlet.helper.BaseListHelper;
import blackboard.servlet.renderer.ngui.container.BaseListContainerRendererDelegate;
import blackboard.servlet.renderer.ngui.list.ListActionBarRenderer;
import blackboard.servlet.renderer.ngui.list.ListOptionElementHeaderRenderer;
import blackboard.servlet.renderer.ngui.list.ListOptionsRenderer;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Base of the list container tags (inventory list, content list, nav menu). Holds the attributes
 * shared by all lists and collects the renderers its child tags hand in (list options, list action
 * bar, option element header, option elements), turning them into HTML in doEndTag for the
 * subclass to render.
 */
public abstract class BaseListContainerTag extends BodyTagSupport implements BaseListContainerRendererDelegate
{
  private static final long serialVersionUID = 1L;

  protected String _listId;
  protected String _emptyMsg;
  protected boolean _reorderable = false;
  protected String _reorderType;
  protected String _reorderingUrl;
  protected String _contextParameters;
  protected boolean _mayBeNested = false;
  protected boolean _hasCheckBoxRow = false;
  protected ListElementMetadata.Type _optionElementType;
  protected String _checkboxName;

  protected ListOptionsRenderer _listOptionsRenderer;
  protected ListActionBarRenderer _listActionBarRenderer;
  protected ListOptionElementHeaderRenderer _listOptionElementHeaderRenderer;
  /**
   * Keyed by item id; filled only through addListOptionElementRenderer.
   */
  protected Map<String, String> _listOptionElementHtml = new HashMap<String, String>();

  /**
   * Empty until doEndTag fills them, so a subclass must read them only after calling
   * super.doEndTag.
   */
  protected String _listActionBarTopHtml = "";
  protected String _listActionBarBottomHtml = "";
  protected String _listOptionHeaderTopHtml = "";
  protected String _listOptionHeaderBotHtml = "";

  /**
   * @return the helper collecting the rows of this list, or null if the list has none
   */
  public abstract BaseListHelper getListHelper();

  /**
   * @return the message shown when the list is empty and no emptyMsg was given
   */
  protected String getDefaultEmptyMessage()
  {
    // Read from the "ng_tags" bundle on every call, so it follows the locale of the current
    // thread.
    return BundleManagerFactory.getInstance().getBundle( "ng_tags" ).getString( "list.inventory.emptyMsg.default" );
  }

  /**
   * Prepares the list before its body is evaluated; called by doStartTag.
   */
  protected void init()
  {
  }

  @Override
  public int doStartTag() throws JspException
  {
    // init runs before the body, so child tags can rely on whatever it prepares.
    init();
    return EVAL_BODY_BUFFERED;
  }

  /**
   * Turns the list action bar and option element header renderers set by the child tags into the
   * HTML the subclass renders.
   */
  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      // A list without an action bar or option header gets empty strings, never null, so the
      // subclass can write them unchecked.
      _listActionBarTopHtml = _listActionBarRenderer == null ? "" : _listActionBarRenderer.renderTop();
      _listActionBarBottomHtml = _listActionBarRenderer == null ? "" : _listActionBarRenderer.renderBottom();
      _listOptionHeaderTopHtml = _listOptionElementHeaderRenderer == null ? "" : _listOptionElementHeaderRenderer.renderTop();
      _listOptionHeaderBotHtml = _listOptionElementHeaderRenderer == null ? "" : _listOptionElementHeaderRenderer.renderBottom();
    }
    catch ( IOException e )
    {
      // Thrown before EVAL_PAGE, so the page stops at the list when a renderer fails.
      throw new JspException( e );
    }
    return EVAL_PAGE;
  }

  /**
   * Returns the attributes and collected renderers to their defaults.
   */
  protected void reset()
  {
    _listId = null;
    _emptyMsg = null;
    _reorderable = false;
    _reorderType = null;
    _reorderingUrl = null;
    _contextParameters = null;
    _mayBeNested = false;
    _hasCheckBoxRow = false;
    _optionElementType = null;
    _checkboxName = null;
    _listOptionsRenderer = null;
    _listActionBarRenderer = null;
    _listOptionElementHeaderRenderer = null;
    // A new map, not a cleared one, so option HTML of one list never appears in the next.
    _listOptionElementHtml = new HashMap<String, String>();
    _listActionBarTopHtml = "";
    _listActionBarBottomHtml = "";
    _listOptionHeaderTopHtml = "";
    _listOptionHeaderBotHtml = "";
  }

  protected void addJsFile( String jsFile )
  {
    // Files and snippets are collected per thread and included by the page, not written here.
    JspResourceIncludeUtil.getThreadInstance().addJsFile( jsFile );
  }

  protected void addOnLoadJsSnippet( String snippet )
  {
    JspResourceIncludeUtil.getThreadInstance().addOnLoadJsSnippet( snippet );
  }

  public String getEmptyMsg()
  {
    // Both null and the empty string fall back to the default message.
    return StringUtil.isEmpty( _emptyMsg ) ? getDefaultEmptyMessage() : _emptyMsg;
  }

  public void setEmptyMsg( String emptyMsg )
  {
    _emptyMsg = emptyMsg;
  }

  public String getListId()
  {
    return _listId;
  }

  public void setListId( String listId )
  {
    _listId = listId;
  }

  public void setReorderable( boolean reorderable )
  {
    _reorderable = reorderable;
  }

  public void setReorderType( String reorderType )
  {
    _reorderType = reorderType;
  }

  public void setReorderingUrl( String reorderingUrl )
  {
    _reorderingUrl = reorderingUrl;
  }

  public void setContextParameters( String contextParameters )
  {
    _contextParameters = contextParameters;
  }

  public void setMayBeNested( boolean mayBeNested )
  {
    _mayBeNested = mayBeNested;
  }

  public boolean getHasCheckBoxRow()
  {
    return _hasCheckBoxRow;
  }

  public void setHasCheckBoxRow( boolean hasCheckBoxRow )
  {
    _hasCheckBoxRow = hasCheckBoxRow;
  }

  public ListElementMetadata.Type getOptionElementType()
  {
    return _optionElementType;
  }

  public void setOptionElementType( ListElementMetadata.Type optionElementType )
  {
    _optionElementType = optionElementType;
  }

  public String getCheckboxName()
  {
    return _checkboxName;
  }

  public void setCheckboxName( String checkboxName )
  {
    _checkboxName = checkboxName;
  }

  public boolean isListOptionsRendererSet()
  {
    return _listOptionsRenderer != null;
  }

  public void setListOptionsRenderer( ListOptionsRenderer renderer )
  {
    _listOptionsRenderer = renderer;
  }

  public boolean isListActionBarRendererSet()
  {
    return _listActionBarRenderer != null;
  }

  public void setListActionBarRenderer( ListActionBarRenderer renderer )
  {
    _listActionBarRenderer = renderer;
  }

  public ListActionBarRenderer getListActionBarRenderer()
  {
    return _listActionBarRenderer;
  }

  public void setListOptionElementHeaderRenderer( ListOptionElementHeaderRenderer renderer )
  {
    _listOptionElementHeaderRenderer = renderer;
  }

  /**
   * Keeps the option element (check box or radio) HTML of the item with the given id, for lists
   * without a list helper; the item tag picks it up by its id.
   */
  public void addListOptionElementRenderer( String id, String html )
  {
    // A second item with the same id replaces the HTML of the first.
    _listOptionElementHtml.put( id, html );
  }

  public String getListOptionElementHtml( String id )
  {
    // Null for an id no child registered.
    return _listOptionElementHtml.get( id );
  }
}
