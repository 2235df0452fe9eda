package blackboard.servlet.renderer.ngui.list;

import blackboard.servlet.data.ngui.ItemDetail;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;

/**
 * Renders a metadata list: label and value pairs describing an item, their fields named from a
 * base name.
 */
public class MetadataListRenderer extends BaseRenderer
{
  private final String _baseFieldName;
  private final List<ItemDetail> _items;

  /**
   * The item list is kept by reference, so changes made to it before render show in the output.
   */
  public MetadataListRenderer(String baseFieldName, List<ItemDetail> items)
  {
    _baseFieldName = baseFieldName;
    _items = items;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("list/metadataList.vm");
    template.setParameter("baseFieldName", _baseFieldName);
    template.setParameter("items", _items);
    template.evaluate(w);
  }
}

