/*
 * Renders a palette item group. Each item in the group is first rendered to HTML by its own
 * PaletteItemRenderer, and the joined result is passed as bodyHtml to the
 * palette/paletteItemGroup.vm template. The group's id, title, link fields and reordering settings
 * go to the same template. The group's reorderable flag is handed down to every item renderer, and
 * the same loop builds a map of item ids to titles for the template.
 */
package blackboard.servlet.renderer.ngui.palette;

import blackboard.servlet.data.ngui.PaletteItem;
import blackboard.servlet.data.ngui.PaletteItemGroup;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PaletteItemGroupRenderer extends BaseRenderer
{
  private final PaletteItemGroup _group;

  public PaletteItemGroupRenderer(PaletteItemGroup group)
  {
    _group = group;
  }
  
  @Override
  public void render(Writer w) throws IOException
  {
    // render the body from the group's items
    StringBuilder bodyHtml = new StringBuilder();
    List<PaletteItem> items = _group.getItems();
    // LinkedHashMap keeps the items' list order. If two items share an id, the later title
    // replaces the earlier one, but the entry keeps its first position.
    Map<String, String> itemIdToNameMap = new LinkedHashMap<String, String>(); 
    
    if (items != null && items.size() > 0)
    {
      for(PaletteItem item : items)
      {
        PaletteItemRenderer renderer = new PaletteItemRenderer(item, _group.isReorderable());
        itemIdToNameMap.put(item.getId(), item.getTitle());
        bodyHtml.append(renderer.render());
      }
    }
    
    RendererTemplate tagTemplate = RendererTemplateFactory.getInstance().loadTemplate("palette/paletteItemGroup.vm");
    tagTemplate.setParameter("id", _group.getId());
    tagTemplate.setParameter("title", _group.getTitle());
    if (StringUtil.notEmpty(_group.getHref()))
    {
      tagTemplate.setParameter("href", _group.getHref());
    }
    if (StringUtil.notEmpty(_group.getHrefTitle()))
    {
      tagTemplate.setParameter("hrefTitle", _group.getHrefTitle());
    }    
    if (StringUtil.notEmpty(_group.getImgTitle()))
    {
      tagTemplate.setParameter("imgTitle", _group.getImgTitle());
    }    
    if (StringUtil.notEmpty(_group.getTarget()))
    {
      tagTemplate.setParameter("target", _group.getTarget());
    }
    // A group with a null or empty item list leaves bodyHtml empty, so the parameter is not set at
    // all.
    if (StringUtil.notEmpty(bodyHtml.toString()))
    {
      tagTemplate.setParameter("bodyHtml", bodyHtml.toString());
    }    
    tagTemplate.setParameter("reorderable", _group.isReorderable());
    tagTemplate.setParameter("reorderType", _group.getReorderType());
    tagTemplate.setParameter("dynamicLoading", _group.isDynamicLoading());
    tagTemplate.setParameter("itemIdToNameMap", itemIdToNameMap);
    tagTemplate.evaluate(w);    
  }
}
