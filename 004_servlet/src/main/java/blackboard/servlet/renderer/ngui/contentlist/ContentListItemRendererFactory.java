package blackboard.servlet.renderer.ngui.contentlist;

import blackboard.servlet.data.ngui.ContentListItem;
import blackboard.servlet.renderer.Renderer;
import blackboard.servlet.tags.ngui.contentlist.ContentListTag;

/**
 * Picks the renderer of one content list item from the display mode of the list.
 */
public class ContentListItemRendererFactory
{
  private ContentListItemRendererFactory()
  {
  }

  /**
   * @param displayMode icon, text or icon and text
   * @param type the kind of list
   * @param item the item to render
   * @param designer true if the list is editable (its items may be reordered)
   * @param displayIndividualContent true if the item is shown in full
   */
  public static Renderer getContentListItemRenderer( ContentListTag.DisplayMode displayMode, ContentListTag.Type type,
                                                     ContentListItem item, boolean designer,
                                                     boolean displayIndividualContent )
  {
    // Showing the item in full takes precedence over any display mode.
    if ( displayIndividualContent )
    {
      return new IndividualContentItemRenderer( item, designer );
    }
    // Icon-only mode has its own renderer. Text and iconAndText share the general one, told apart
    // by a flag.
    if ( displayMode == ContentListTag.DisplayMode.icon )
    {
      return new ContentListIconItemRenderer( item, designer );
    }
    // Only this renderer takes the list type. A null display mode also lands here and renders as
    // text without icons.
    return new ContentListItemRenderer( item, designer, displayMode == ContentListTag.DisplayMode.iconAndText, type );
  }
}
