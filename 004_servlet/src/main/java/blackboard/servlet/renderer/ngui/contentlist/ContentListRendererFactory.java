package blackboard.servlet.renderer.ngui.contentlist;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.Renderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.tags.ngui.contentlist.ContentListTag;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Picks the renderer of a content list from its display mode: the icon layout for an icon list,
 * otherwise the list layout with option header, action bar and paging around the items.
 */
public class ContentListRendererFactory
{
  private ContentListRendererFactory()
  {
  }

  /**
   * Gives the icon renderer only in icon mode outside the individual content view. Every other
   * case gets the list renderer, including a null display mode, since == does not throw on null.
   * The icon renderer ignores the header, action bar, paging and CSS arguments.
   */
  public static Renderer getContentListRenderer( String listId, ContentListTag.DisplayMode displayMode,
                                                 ContentListTag.Type type, List<Renderer> itemRenderers,
                                                 boolean designer, String reorderType, String emptyMsg,
                                                 Map<String, String> itemIdToNameMap, boolean displayIndividualContent,
                                                 String listOptionHeaderTopHtml, String listOptionHeaderBotHtml,
                                                 String listActionBarTopHtml, String listActionBarBottomHtml,
                                                 boolean enablePaging, String pagingTopHtml, String pagingBottomHtml,
                                                 String editPagingHtml, String editPagingTopHtml, String cssClass )
  {
    // The individual content view always uses the list layout, even when the display mode is icon.
    if ( displayMode == ContentListTag.DisplayMode.icon && !displayIndividualContent )
    {
      return new ContentListIconRenderer( listId, itemRenderers, designer, reorderType, emptyMsg, itemIdToNameMap );
    }
    // Reordering is offered only in designer mode, and never in the individual content view.
    return new ContentListRenderer( listId, type, itemRenderers, designer && !displayIndividualContent, reorderType,
                                    emptyMsg, itemIdToNameMap, displayIndividualContent, listOptionHeaderTopHtml,
                                    listOptionHeaderBotHtml, listActionBarTopHtml, listActionBarBottomHtml,
                                    enablePaging, pagingTopHtml, pagingBottomHtml, editPagingHtml, editPagingTopHtml,
                                    cssClass );
  }

  /**
   * The text and icon-and-text layout (and the individual content view) of a content list.
   */
  private static class ContentListRenderer extends BaseRenderer
  {
    private final String _listId;
    private final ContentListTag.Type _type;
    private final List<Renderer> _itemRenderers;
    private final boolean _reorderable;
    private final String _reorderType;
    private final String _emptyMsg;
    private final Map<String, String> _itemIdToNameMap;
    private final boolean _displayIndividualContent;
    private final String _listOptionHeaderTopHtml;
    private final String _listOptionHeaderBotHtml;
    private final String _listActionBarTopHtml;
    private final String _listActionBarBottomHtml;
    private final boolean _enablePaging;
    private final String _pagingTopHtml;
    private final String _pagingBottomHtml;
    private final String _editPagingHtml;
    private final String _editPagingTopHtml;
    private final String _cssClass;

    ContentListRenderer( String listId, ContentListTag.Type type, List<Renderer> itemRenderers, boolean reorderable,
                         String reorderType, String emptyMsg, Map<String, String> itemIdToNameMap,
                         boolean displayIndividualContent, String listOptionHeaderTopHtml,
                         String listOptionHeaderBotHtml, String listActionBarTopHtml, String listActionBarBottomHtml,
                         boolean enablePaging, String pagingTopHtml, String pagingBottomHtml, String editPagingHtml,
                         String editPagingTopHtml, String cssClass )
    {
      _listId = listId;
      _type = type;
      _itemRenderers = itemRenderers;
      _reorderable = reorderable;
      _reorderType = reorderType;
      _emptyMsg = emptyMsg;
      _itemIdToNameMap = itemIdToNameMap;
      _displayIndividualContent = displayIndividualContent;
      _listOptionHeaderTopHtml = listOptionHeaderTopHtml;
      _listOptionHeaderBotHtml = listOptionHeaderBotHtml;
      _listActionBarTopHtml = listActionBarTopHtml;
      _listActionBarBottomHtml = listActionBarBottomHtml;
      _enablePaging = enablePaging;
      _pagingTopHtml = pagingTopHtml;
      _pagingBottomHtml = pagingBottomHtml;
      _editPagingHtml = editPagingHtml;
      _editPagingTopHtml = editPagingTopHtml;
      _cssClass = cssClass;
    }

    @Override
    public void render( Writer w ) throws IOException
    {
      // A null item list is treated like an empty one, so the template shows emptyMsg and no
      // items.
      boolean isEmpty = _itemRenderers == null || _itemRenderers.isEmpty();
      RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate( "content-list/contentList.vm" );
      template.setParameter( "id", _listId );
      // _type must not be null, because name() is called on it.
      template.setParameter( "type", _type.name() );
      template.setParameter( "isEmpty", isEmpty );
      template.setParameter( "emptyMsg", _emptyMsg );
      // Reordering is switched off for an empty list even when it was allowed, since there is
      // nothing to reorder.
      template.setParameter( "reorderable", _reorderable && !isEmpty );
      template.setParameter( "reorderType", _reorderType );
      template.setParameter( "itemIdToNameMap", _itemIdToNameMap );
      template.setParameter( "displayIndividualContent", _displayIndividualContent );
      template.setParameter( "listOptionHeaderTopHtml", _listOptionHeaderTopHtml );
      template.setParameter( "listOptionHeaderBotHtml", _listOptionHeaderBotHtml );
      template.setParameter( "listActionBarTopHtml", _listActionBarTopHtml );
      template.setParameter( "listActionBarBottomHtml", _listActionBarBottomHtml );
      template.setParameter( "enablePaging", _enablePaging );
      template.setParameter( "pagingTopHtml", _pagingTopHtml );
      template.setParameter( "pagingBottomHtml", _pagingBottomHtml );
      template.setParameter( "editPagingHtml", _editPagingHtml );
      template.setParameter( "editPagingTopHtml", _editPagingTopHtml );
      template.setParameter( "cssClass", _cssClass );
      // contentListItemsHtml is set only for a non-empty list. For an empty list the template gets
      // no value under that name.
      if ( !isEmpty )
      {
        List<String> itemsHtml = new ArrayList<String>();
        // Each item is rendered to a string in list order, so the template receives the item HTML
        // in the order of _itemRenderers.
        for ( Renderer renderer : _itemRenderers )
        {
          itemsHtml.add( renderer.render() );
        }
        template.setParameter( "contentListItemsHtml", itemsHtml );
      }
      template.evaluate( w );
    }
  }
}
