/*
 * Renders the custom form builder list. Each held row renderer is first rendered to a string. The
 * collected strings are then passed into customFormBuilderList.vm along with the container id, the
 * reorder type and an optional id-to-name map, and the template is evaluated into the writer.
 */
package blackboard.servlet.renderer.ngui.customformbuilder;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.Renderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Renders the custom form builder list.
 */
public class ComponentListRenderer extends BaseRenderer
{
  private final List<ComponentItemRenderer> _lineItemRenderers;
  private final String _containerId;
  private final Map<String, String> _itemIdToNameMap;
  private final String _reorderType;

  /**
   * @param lineItemRenderers the line items in the list.
   * @param containerId the container id for all of the items.
   */
  public ComponentListRenderer(List<ComponentItemRenderer> lineItemRenderers, String containerId, Map<String, String> itemIdToNameMap, String reorderType)
  {
    _lineItemRenderers = lineItemRenderers;
    _containerId = containerId;
    _itemIdToNameMap = itemIdToNameMap;
    _reorderType = reorderType;
  }

  @Override
  public void render(Writer w) throws IOException
  {
    RendererTemplate template = RendererTemplateFactory.getInstance()
                                                       .loadTemplate("customformbuilder/customFormBuilderList.vm");
    boolean hasLineItem = false;
    List<String> lineItemsHtml = new ArrayList<String>();
    // Rows are rendered in list order, so the template receives the HTML strings in the same order
    // as the row renderers.
    for(Renderer renderer : _lineItemRenderers)
    {
      lineItemsHtml.add(renderer.render());
    }

    // With an empty renderer list, lineItemsHtml is never set and hasLineItem stays false. The
    // template gets only that flag and no row list.
    if(lineItemsHtml.size() > 0)
    {
      hasLineItem = true;
      template.setParameter("lineItemsHtml", lineItemsHtml);
    }

    // A null map is left unset rather than passed through, so the template sees no itemIdToNameMap
    // at all.
    if(_itemIdToNameMap != null)
    {
      template.setParameter("itemIdToNameMap", _itemIdToNameMap);
    }


    template.setParameter("hasLineItem", hasLineItem);
    template.setParameter("containerId", _containerId);
    template.setParameter("reorderType", _reorderType);
    template.evaluate(w);
  }
}
