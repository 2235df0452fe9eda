package blackboard.servlet.renderer.ngui;

import blackboard.platform.servlet.HtmlSnippet;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;

import java.io.Writer;
import java.util.List;
import java.util.Map;

/**
 * Renderer for an included page component.
 *
 */
public class IncludedPageRenderer extends BaseRenderer
{
  private final String _bodyHtml;
  private final String _actionBarHtml;
  private final String _pageHeaderHtml;
  private final String _breadcrumbBarHtml;
  private final String _drawerHtml;
  /**
   * Selects between the two template modes: true for the five-argument constructor, false for the
   * full one.
   */
  private boolean _isInExistingRequest = false;
  private List<String> _onLoadJsSnippets;
  private List<String> _onLoadJsSnippetsNotInDWRBatch;
  private List<String> _jsBlocks;
  private List<String> _jsResourceBlocks;
  private List<String> _cssBlocks;
  private Map<String, String> _cssFiles;
  private Map<String, String> _jsFiles;
  private Map<String, HtmlSnippet> _htmlSnippets;

  /**
   * Creates a new IncludedPageRenderer object that is rendered into an existing request.
   *
   * @param bodyHtml     HTML code that makes up any and all nested includes
   * @param actionBarHtml  the HTML code for an action bar
   * @param pageHeaderHtml the HTML code for a page header
   * @param breadcrumbBarHtml the HTML code for a breadcrumb bar
   * @param drawerHtml    the HTML code for a drawer
   */
  public IncludedPageRenderer(String bodyHtml, String actionBarHtml, String pageHeaderHtml,
                              String breadcrumbBarHtml, String drawerHtml)
  {
    _bodyHtml = bodyHtml;
    _actionBarHtml = actionBarHtml;
    _pageHeaderHtml = pageHeaderHtml;
    _breadcrumbBarHtml = breadcrumbBarHtml;
    _drawerHtml = drawerHtml;
    // The resource lists and maps stay null in this mode, and render never reads them while this
    // flag is true.
    _isInExistingRequest = true;
  }


  /**
   * Creates a new IncludedPageRenderer object.
   *
   * @param bodyHtml     HTML code that makes up any and all nested includes
   * @param actionBarHtml  the HTML code for an action bar
   * @param pageHeaderHtml the HTML code for a page header
   * @param breadcrumbBarHtml the HTML code for a breadcrumb bar
   * @param drawerHtml    the HTML code for a drawer
   * @param onLoadJsSnippets  JavaScript that happens on load
   * @param onLoadJsSnippetsNotInDWRBatch  JavaScript snippets that happen on load, but not in the DWR batch
   * @param jsBlocks     JavaScript code blocks
   * @param jsResourceBlocks  theme-specific JavaScript
   * @param cssBlocks     CSS code blocks
   * @param cssFiles     a map of other CSS includes needed for this tag.
   *                      For reference, see JspResourceIncludeUtil#CssInclude.
   * @param jsFiles      a map of other javascript file includes needed for this tag.
   *                      For reference, see JspResourceIncludeUtil#JsInclude.
   * @param htmlSnippets  HTML snippets to include
   */
  public IncludedPageRenderer(String bodyHtml, String actionBarHtml, String pageHeaderHtml,
                              String breadcrumbBarHtml, String drawerHtml, List<String> onLoadJsSnippets,
                              List<String> onLoadJsSnippetsNotInDWRBatch,
                              List<String> jsBlocks, List<String> jsResourceBlocks, List<String> cssBlocks,
                              Map<String, String> cssFiles, Map<String, String> jsFiles,
                              Map<String, HtmlSnippet> htmlSnippets)
  {
    _bodyHtml = bodyHtml;
    _actionBarHtml = actionBarHtml;
    _pageHeaderHtml = pageHeaderHtml;
    _breadcrumbBarHtml = breadcrumbBarHtml;
    _drawerHtml = drawerHtml;
    _onLoadJsSnippets = onLoadJsSnippets;
    _onLoadJsSnippetsNotInDWRBatch = onLoadJsSnippetsNotInDWRBatch;
    _jsBlocks = jsBlocks;
    _jsResourceBlocks = jsResourceBlocks;
    _cssBlocks = cssBlocks;
    _cssFiles = cssFiles;
    _jsFiles = jsFiles;
    _htmlSnippets = htmlSnippets;
    // In this mode the resource collections are forwarded by render, but only those that are
    // non-null and non-empty.
    _isInExistingRequest = false;
  }
  
  /*
   * @see blackboard.servlet.renderer.BaseRenderer#render(java.io.Writer)
   */
  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/includedPage.vm");
    template.setParameter("bodyHtml", _bodyHtml);
    // Null and empty fragments are both left unset, so the template sees a blank fragment as
    // absent; bodyHtml is always set, even when null.
    if (StringUtil.notEmpty(_actionBarHtml))
      template.setParameter("actionBarHtml", _actionBarHtml);
    if (StringUtil.notEmpty(_pageHeaderHtml))
      template.setParameter("pageHeaderHtml", _pageHeaderHtml);
    if (StringUtil.notEmpty(_breadcrumbBarHtml))
      template.setParameter("breadcrumbBarHtml", _breadcrumbBarHtml);
    if (StringUtil.notEmpty(_drawerHtml))
      template.setParameter("drawerHtml", _drawerHtml);
    
    template.setParameter("isInExistingRequest", _isInExistingRequest);

    // Page-level resources are passed only for a standalone include; when rendered into an
    // existing request they are ignored even if present.
    if(!_isInExistingRequest)
    {
      if (_jsResourceBlocks != null && !_jsResourceBlocks.isEmpty())
        template.setParameter("jsResourceBlocks", _jsResourceBlocks);
      if (_jsBlocks != null && !_jsBlocks.isEmpty())
        template.setParameter("jsBlocks", _jsBlocks);
      if (_cssBlocks != null && !_cssBlocks.isEmpty())
        template.setParameter("cssBlocks", _cssBlocks);
      if (_cssFiles != null && !_cssFiles.isEmpty())
        template.setParameter("cssFiles", _cssFiles);
      if (_jsFiles != null && !_jsFiles.isEmpty())
        template.setParameter("jsFiles", _jsFiles);
      if (_htmlSnippets != null && !_htmlSnippets.isEmpty())
        template.setParameter("htmlSnippets", _htmlSnippets);
      if (_onLoadJsSnippets != null && !_onLoadJsSnippets.isEmpty())
        template.setParameter("onLoadJsSnippets", _onLoadJsSnippets);
      if (_onLoadJsSnippetsNotInDWRBatch != null && !_onLoadJsSnippetsNotInDWRBatch.isEmpty())
        template.setParameter("onLoadJsSnippetsNotInDWRBatch", _onLoadJsSnippetsNotInDWRBatch);
    }
    
    template.evaluate(w);
  }
}
