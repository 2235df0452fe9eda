/*
 * Renders one palette action item through the palette/paletteActionItem.vm template, handing the
 * item object itself to the template.
 */
package blackboard.servlet.renderer.ngui.palette;

import blackboard.servlet.data.ngui.PaletteActionItem;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.UuidFactory;

import java.io.Writer;

public class PaletteActionItemRenderer extends BaseRenderer
{
  private final PaletteActionItem _item;
  
  public PaletteActionItemRenderer(PaletteActionItem item)
  {
    _item = item;
  }
  
  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("palette/paletteActionItem.vm");
    // A fresh UUID is made on each render call, so rendering the same renderer twice gives two
    // different uniqueId values.
    template.setParameter("uniqueId", UuidFactory.createUuid());
    template.setParameter("actionItem", _item);
    template.evaluate(w);
  }
}
