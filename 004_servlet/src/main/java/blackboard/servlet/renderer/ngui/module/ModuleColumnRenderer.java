/*
 * Renders one column of modules into a writer through templates. render builds the whole column at
 * once from the HTML string that each module renderer returns. renderStart and renderEnd write the
 * opening and closing markup through separate templates, so a caller can write module content
 * between them. index and numColumns stay 0 unless they are set before rendering.
 */
package blackboard.servlet.renderer.ngui.module;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class ModuleColumnRenderer extends BaseRenderer
{
  public ModuleColumnRenderer(List<ModuleRenderer> moduleRenderers)
  {
    _moduleRenderers = moduleRenderers;
  }

  public void setIndex(int index)
  {
    _index = index;
  }

  public void setNumColumns(int numColumns)
  {
    _numColumns = numColumns;
  }

  public List<ModuleRenderer> getModuleRenderers()
  {
    return _moduleRenderers;
  }

  @Override
  public void render(Writer w) throws IOException
  {
    // A null module list is treated as empty, so the column template still receives a list, with
    // no entries.
    List<String> modulesHtml = new ArrayList<String>();
    if( _moduleRenderers != null)
    {
      for(ModuleRenderer renderer: _moduleRenderers)
      {
        // Each module is rendered to a string first, in list order, so the template gets the HTML
        // in the same order as the renderers.
        modulesHtml.add(renderer.render());
      }
    }

    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("module/moduleColumn.vm");
    template.setParameter("modulesHtml", modulesHtml);
    template.setParameter("index", _index);
    template.setParameter("numColumns",_numColumns);
    template.evaluate(w);
  }

  public void renderStart(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("module/moduleColumn-start.vm");
    template.setParameter("index", _index);
    template.setParameter("numColumns", _numColumns);
    template.evaluate(w);
  }

  /**
   * No parameters are set here, so the closing markup does not depend on the index or the column
   * count.
   */
  public void renderEnd(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("module/moduleColumn-end.vm");
    template.evaluate(w);
  }

  private final List<ModuleRenderer> _moduleRenderers;
  private int _index;
  private int _numColumns;
}
