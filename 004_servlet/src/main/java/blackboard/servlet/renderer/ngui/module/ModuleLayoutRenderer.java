/*
 * Renders the outer module layout from column HTML produced earlier, plus reordering settings,
 * module ID-to-name maps and the set of pinned modules. render writes the layout through one
 * template. renderEnd writes closing markup through a second template and passes every setting
 * except the column HTML. All state is fixed at construction, so both calls see the same values.
 */
package blackboard.servlet.renderer.ngui.module;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleLayoutRenderer extends BaseRenderer
{
  public ModuleLayoutRenderer(List<String> columnsHtml, boolean reorderable, String reorderType,
                              List<Map<String,String>> moduleIdToNameMaps, Set<String> pinnedModules)
  {
    _columnsHtml = columnsHtml;
    _reorderable = reorderable;
    _reorderType = reorderType;
    _moduleIdToNameMaps = moduleIdToNameMaps;
    _pinnedModules = pinnedModules;
  }

  @Override
  public void render(Writer w)
  {
    // The columns arrive as finished HTML strings, so this renderer only places them and never
    // renders modules itself.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("module/moduleLayout.vm");
    template.setParameter("columnsHtml", _columnsHtml);
    template.setParameter("reorderable", _reorderable);
    template.setParameter("reorderType", _reorderType);
    template.setParameter("moduleIdToNameMaps", _moduleIdToNameMaps);
    template.setParameter("pinnedModules", _pinnedModules);
    template.evaluate(w);
  }

  /**
   * columnsHtml is left out here, so column content written by render is not repeated by the
   * closing template.
   */
  public void renderEnd(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("module/moduleLayout-end.vm");
    template.setParameter("reorderable", _reorderable);
    template.setParameter("reorderType", _reorderType);
    template.setParameter("moduleIdToNameMaps", _moduleIdToNameMaps);
    template.setParameter("pinnedModules", _pinnedModules);
    template.evaluate(w);
  }

  private final List<String> _columnsHtml;
  private final boolean _reorderable;
  private final List<Map<String,String>> _moduleIdToNameMaps;
  private final String _reorderType;
  private final Set<String> _pinnedModules;
}
