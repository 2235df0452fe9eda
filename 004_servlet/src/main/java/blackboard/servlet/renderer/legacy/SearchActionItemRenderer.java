/*
 * Renders a legacy search action item from the legacySearchActionItem template. It takes a search
 * JavaScript function and a base name, and turns the base name into a call.
 */
package blackboard.servlet.renderer.legacy;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

public class SearchActionItemRenderer extends BaseRenderer
{
  private final String _searchBarDiv;
  private final String _searchJsFunction;


  public SearchActionItemRenderer(String searchBarDiv, String searchJsFunction)
  {
    _searchBarDiv = searchBarDiv;
    _searchJsFunction = searchJsFunction;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/actionmenu/legacySearchActionItem.vm");
    template.setParameter("searchJsFunction", _searchJsFunction);
    // The value under searchBarDiv is a call expression, not the bare name. For example, searchBar
    // becomes searchBarAction();.
    template.setParameter("searchBarDiv", _searchBarDiv + "Action();");
            
    template.evaluate(w);
  }

}
