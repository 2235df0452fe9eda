/*
 * Renders a single palette item through the palette/paletteItem.vm template, passing the item and
 * whether it may be reordered; PaletteItemGroupRenderer supplies that flag from its group.
 */
package blackboard.servlet.renderer.ngui.palette;

import blackboard.servlet.data.ngui.PaletteItem;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

public class PaletteItemRenderer extends BaseRenderer
{
  private final PaletteItem _item;
  private final boolean _reorderable;
  
  /**
   * Init the renderer.
   * @param item the item to render
   * @param reorderable is this item reorderable?
   */
  public PaletteItemRenderer(PaletteItem item, boolean reorderable)
  {
    _item = item;
    _reorderable = reorderable;
  }
  
  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("palette/paletteItem.vm");
    template.setParameter("item", _item);
    // The flag comes from the caller rather than from the item, so the same item can render as
    // fixed or reorderable depending on its group.
    template.setParameter("reorderable", _reorderable);
    template.evaluate(w);      
  }
}
