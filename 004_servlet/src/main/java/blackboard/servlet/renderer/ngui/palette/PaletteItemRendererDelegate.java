package blackboard.servlet.renderer.ngui.palette;

import blackboard.servlet.data.ngui.PaletteItem;

/**
 * Callback used to add items to the PaletteItemGroup while it is being rendered.
 */
public interface PaletteItemRendererDelegate
{
  /**
   * Add this item to the PaletteItemGroup being rendered.
   * @param item the item to add
   */
  public void addItem(PaletteItem item);
}
