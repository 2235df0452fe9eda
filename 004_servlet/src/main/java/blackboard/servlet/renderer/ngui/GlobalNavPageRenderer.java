package blackboard.servlet.renderer.ngui;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.CachingRenderer;
import blackboard.servlet.renderer.Renderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.renderinghook.RenderingHookKey;
import blackboard.servlet.renderinghook.RenderingHookUtil;
import blackboard.util.StringUtil;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

/**
 * Render global nav page. Requires two instances of {@link CachingRenderer}, 
 * one for the nav and one for the menu.
 *
 */
public class GlobalNavPageRenderer extends BaseRenderer
{
  private static final String GLOBAL_NAV_PAGE_HOOK = "globalNavPageHook";
  private static final String GLOBAL_NAV_PAGE_CONTENT = "globalNavPageContent";
  private static final String GLOBAL_NAV = "globalNav";
  private static final String GLOBAL_NAV_MENU = "globalNavMenu";
  
  private final CachingRenderer _navRenderer;
  private final CachingRenderer _menuRenderer;
  private final Optional<Renderer> _contentRenderer;
  
  /**
   * Create a renderer from the given renderers.
   * @param navRenderer caching renderer for nav.
   * @param menuRenderer caching renderer for menu.
   * @param contentRenderer optional renderer for content.
   */
  public GlobalNavPageRenderer(CachingRenderer navRenderer, CachingRenderer menuRenderer, Optional<Renderer> contentRenderer)
  {
    _navRenderer = Preconditions.checkNotNull(navRenderer);
    _menuRenderer = Preconditions.checkNotNull(menuRenderer);
    _contentRenderer = Preconditions.checkNotNull(contentRenderer);
  }
  
  @Override
  public void render(Writer w) throws IOException
  {
    Preconditions.checkNotNull(w);

    // get the velocity template
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/globalNavPage.vm");
    
    // update the template's vars
    renderGlobalNav(template);
    if (_contentRenderer.isPresent())
    {
      // Content is rendered to a string first, and only when present, so the template leaves the
      // slot empty otherwise.
      template.setParameter(GLOBAL_NAV_PAGE_CONTENT, _contentRenderer.get().render());
    }
    
    template.setParameter(GLOBAL_NAV_PAGE_HOOK, getHookContent());
    
    template.evaluate(w);
  }
  
  /**
   * Output everything up to the content.
   * @param w output
   * @throws IOException
   */
  public void renderStart(Writer w) throws IOException
  {
    Preconditions.checkNotNull(w);
        
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/globalNavPage-start.vm");
    
    renderGlobalNav(template);
    
    template.evaluate(w);
  }
  
  /**
   * Output everything after the content.
   * @param w output.
   */
  public void renderEnd(Writer w)
  {
    Preconditions.checkNotNull(w);
    
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/globalNavPage-end.vm");
    
    template.setParameter(GLOBAL_NAV_PAGE_HOOK, getHookContent());
    
    template.evaluate(w);
  }
  
  /*
   * Render the global nav.
   */
  private void renderGlobalNav(RendererTemplate template) throws IOException
  {
    String navContent = _navRenderer.render();
    if (StringUtil.notEmpty(navContent))
    {
      template.setParameter(GLOBAL_NAV, navContent);
      // The menu comes from the cache per session, while the nav is rendered on every call.
      template.setParameter(GLOBAL_NAV_MENU, _menuRenderer.cachedRenderBySession());
    }
  }

  /*
   * Get the content from the rendering hooks.
   */
  private String getHookContent()
  {    
    StringBuilder sb = new StringBuilder();
    final List<RenderingHookKey> hookKeys = Arrays.asList(
        RenderingHookKey.TopFrame,
        RenderingHookKey.Frameset,
        RenderingHookKey.GlobalNavPage);
    for (final RenderingHookKey key : hookKeys)
    {
      sb.append(RenderingHookUtil.getContent(key));
      sb.append("\n");
    }
    return sb.toString();
  }
}
