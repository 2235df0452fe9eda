package blackboard.servlet.renderer.ngui;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.platform.servlet.HtmlSnippet;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.tags.CopyrightTag;
import blackboard.servlet.util.TagUtil;

import com.newrelic.api.agent.NewRelic;

import java.io.Writer;
import java.util.List;
import java.util.Map;

/**
 * Renderer for an HTML document.
 *
 */
public class HtmlDocumentRenderer extends BaseRenderer
{

  /**
   * The title is passed to the template even when null, as are the charset, locale, body HTML,
   * request method and print CSS file.
   */
  private final String _title;
  /**
   * Each of the three on-load snippet lists, like the JS, JS resource and CSS block lists, reaches
   * a template only when it is non-null and non-empty.
   */
  private final List<String> _onLoadJsSnippets;
  private final List<String> _onLoadJsSnippetsNotInDWRBatch;
  private final List<String> _onLoadUniqueJsSnippets;
  private final List<String> _jsBlocks;
  private final List<String> _jsResourceBlocks;
  private final List<String> _cssBlocks;
  /**
   * Only render passes the body HTML; the top and bottom templates never receive it.
   */
  private final String _bodyHtml;
  private final String _charset;
  private final String _locale;
  /**
   * The CSS file, JS file and HTML snippet maps are passed with no null or empty check, unlike the
   * lists above.
   */
  private final Map<String, String> _cssFiles;
  private final Map<String, String> _jsFiles;
  private final Map<String, HtmlSnippet> _htmlSnippets;
  /**
   * Set on a template only when non-null.
   */
  private final String _bodyClass;
  /**
   * Captured in the constructor rather than supplied by the caller.
   */
  private final String _version;
  private final boolean _outputBodyTags;
  private final String _requestMethod;
  /**
   * Used only by render; renderStart and renderEnd do not pass it.
   */
  private final String _printCssFile;

  /**
   * Creates a new HtmlDocumentRenderer object.
   *
   * @param title  the page title
   * @param onLoadJsSnippets  JavaScript snippets that happen on load
   * @param onLoadJsSnippetsNotInDWRBatch  JavaScript snippets that happen on load, but are not in the DWR batch
   * @param onLoadUniqueJsSnippets  unique JavaScript snippets that happen on load
   * @param jsBlocks  JavaScript code blocks
   * @param jsResourceBlocks  theme-specific JavaScript
   * @param cssBlocks  CSS code blocks
   * @param bodyHtml  the HTML code for the body element
   * @param charset  the HTTP content type header charset
   * @param locale  the HTTP content type header locale
   * @param cssFiles  CSS files to include
   * @param jsFiles  JavaScript files to include
   * @param htmlSnippets  HTML snippets to include
   * @param bodyClass theme class for the body element
   * @param outputBodyTags  flag indicating whether to output body tags
   * @param requestMethod  the HTTP request method
   * @param printCssFile  the print CSS file
   */
  public HtmlDocumentRenderer(String title, List<String> onLoadJsSnippets,
                              List<String> onLoadJsSnippetsNotInDWRBatch, List<String> onLoadUniqueJsSnippets,
                              List<String> jsBlocks, List<String> jsResourceBlocks, List<String> cssBlocks,
                              String bodyHtml, String charset, String locale, Map<String, String> cssFiles,
                              Map<String, String> jsFiles, Map<String, HtmlSnippet> htmlSnippets,
                              String bodyClass, boolean outputBodyTags, String requestMethod, String printCssFile)
  {
    // Lists and maps are stored by reference, so a caller that changes them after construction
    // changes what the next render call sends.
    _title = title;
    _onLoadJsSnippets = onLoadJsSnippets;
    _onLoadJsSnippetsNotInDWRBatch = onLoadJsSnippetsNotInDWRBatch;
    _onLoadUniqueJsSnippets = onLoadUniqueJsSnippets;
    _jsBlocks = jsBlocks;
    _jsResourceBlocks = jsResourceBlocks;
    _cssBlocks = cssBlocks;
    _bodyHtml = bodyHtml;
    _charset = charset;
    _locale = locale;
    _cssFiles = cssFiles;
    _jsFiles = jsFiles;
    _htmlSnippets = htmlSnippets;
    _bodyClass = bodyClass;
    // Read once here, so every render method on this instance sends the same version value.
    _version = JspResourceIncludeUtil.getStaticResourceVersion();
    _outputBodyTags = outputBodyTags;
    _requestMethod = requestMethod;
    _printCssFile = printCssFile;
  }

  /*
   * @see blackboard.servlet.renderer.BaseRenderer#render(java.io.Writer)
   */
  @Override
  public void render(Writer w)
  {
    // The tags bundle supplies the author and keywords text; it is fetched on every call.
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
    //author tag
    String author = JsResource.encode(bundle.getString("doc.author"));
    //copyright notice
    String copyright = null;
    try
    {
      copyright = JsResource.encode(CopyrightTag.getCopyright());
    }
    catch (Exception e)
    {
      throw new RuntimeException("Error occurred getting copyright information", e);
    }
    // keywords tag
    String keywords = JsResource.encode(bundle.getString("doc.keywords"));

    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/htmlDocument.vm");
    template.setParameter("title", _title);
    // Example: a null on-load list and an empty one both leave the parameter unset, while a list
    // holding one snippet is passed as it is.
    if ((_onLoadJsSnippets != null) && (_onLoadJsSnippets.size() > 0))
      template.setParameter("onLoadJsSnippets", _onLoadJsSnippets);
    if ((_onLoadJsSnippetsNotInDWRBatch != null) && (_onLoadJsSnippetsNotInDWRBatch.size() > 0))
      template.setParameter("onLoadJsSnippetsNotInDWRBatch", _onLoadJsSnippetsNotInDWRBatch);
    if ((_onLoadUniqueJsSnippets != null) && (_onLoadUniqueJsSnippets.size() > 0))
      template.setParameter("onLoadUniqueJsSnippets", _onLoadUniqueJsSnippets);
    if ((_jsBlocks != null) && (_jsBlocks.size() > 0))
      template.setParameter("jsBlocks", _jsBlocks);
    if ((_jsResourceBlocks != null) && (_jsResourceBlocks.size() > 0))
      template.setParameter("jsResourceBlocks", _jsResourceBlocks);
    if ((_cssBlocks != null) && (_cssBlocks.size() > 0))
      template.setParameter("cssBlocks", _cssBlocks);
    template.setParameter("bodyHtml", _bodyHtml);
    template.setParameter("charset", _charset);
    template.setParameter("locale", _locale);
    // The maps are set without any check, so a null map is handed to the template as is.
    template.setParameter("cssFiles", _cssFiles);
    template.setParameter("htmlSnippets", _htmlSnippets);
    template.setParameter("jsFiles", _jsFiles);
    // The template receives the inverse of TagUtil.isLeftToRight, which is true for right-to-left
    // text.
    template.setParameter("isRightToLeft", !TagUtil.isLeftToRight());
    template.setParameter("author", author);
    template.setParameter("copyright", copyright);
    template.setParameter("keywords", keywords);
    template.setParameter("printCssFile", _printCssFile);

    if (_bodyClass != null)
      template.setParameter("bodyClass", _bodyClass);
    template.setParameter("version", _version);
    template.setParameter("outputBodyTags", _outputBodyTags);
    template.setParameter("requestMethod", _requestMethod);
    // The browser timing header and footer come from the New Relic agent API on each call. render
    // sends both, renderStart sends only the header and renderEnd sends only the footer.
    template.setParameter("browserTimingHeader", NewRelic.getBrowserTimingHeader());
    template.setParameter("browserTimingFooter", NewRelic.getBrowserTimingFooter());
    template.evaluate(w);
  }

  /**
   * Render the top portion of the document.
   *
   * @param w  the writer to render to
   */
  public void renderStart(Writer w)
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
    //author tag
    String author = JsResource.encode(bundle.getString("doc.author"));
    //copyright notice
    String copyright = null;
    try
    {
      copyright = JsResource.encode(CopyrightTag.getCopyright());
    }
    catch (Exception e)
    {
      throw new RuntimeException("Error occurred getting copyright information", e);
    }
    //keywords tag
    String keywords = JsResource.encode(bundle.getString("doc.keywords"));

    // The top template gets the head values plus jsBlocks and jsResourceBlocks. It gets no on-load
    // snippets, CSS blocks, HTML snippets, body HTML or print CSS file.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/htmlDocument-start.vm");
    template.setParameter("title", _title);
    template.setParameter("charset", _charset);
    template.setParameter("locale", _locale);
    template.setParameter("cssFiles", _cssFiles);
    template.setParameter("jsFiles", _jsFiles);
    if ((_jsBlocks != null) && (_jsBlocks.size() > 0))
      template.setParameter("jsBlocks", _jsBlocks);
    if ((_jsResourceBlocks != null) && (_jsResourceBlocks.size() > 0))
      template.setParameter("jsResourceBlocks", _jsResourceBlocks);
    template.setParameter("isRightToLeft", !TagUtil.isLeftToRight());
    template.setParameter("author", author);
    template.setParameter("copyright", copyright);
    template.setParameter("keywords", keywords);
    template.setParameter("version", _version);
    template.setParameter("outputBodyTags", _outputBodyTags);
    template.setParameter("requestMethod", _requestMethod);
    if (_bodyClass != null)
      template.setParameter("bodyClass", _bodyClass);
    template.setParameter("browserTimingHeader", NewRelic.getBrowserTimingHeader());
    template.evaluate(w);
  }


  /**
   * Render the bottom portion of the document.
   *
   * @param w  the writer to render to
   */
  public void renderEnd(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/htmlDocument-end.vm");
    if ((_onLoadJsSnippets != null) && (_onLoadJsSnippets.size() > 0))
      template.setParameter("onLoadJsSnippets", _onLoadJsSnippets);
    if ((_onLoadJsSnippetsNotInDWRBatch != null) && (_onLoadJsSnippetsNotInDWRBatch.size() > 0))
      template.setParameter("onLoadJsSnippetsNotInDWRBatch", _onLoadJsSnippetsNotInDWRBatch);
    if ((_onLoadUniqueJsSnippets != null) && (_onLoadUniqueJsSnippets.size() > 0))
      template.setParameter("onLoadUniqueJsSnippets", _onLoadUniqueJsSnippets);
    if ((_jsBlocks != null) && (_jsBlocks.size() > 0))
      template.setParameter("jsBlocks", _jsBlocks);
    if ((_jsResourceBlocks != null) && (_jsResourceBlocks.size() > 0))
      template.setParameter("jsResourceBlocks", _jsResourceBlocks);
    if ((_cssBlocks != null) && (_cssBlocks.size() > 0))
      template.setParameter("cssBlocks", _cssBlocks);
    // cssFiles, jsFiles and version go to both the top and the bottom templates.
    template.setParameter("cssFiles", _cssFiles);
    template.setParameter("htmlSnippets", _htmlSnippets);
    template.setParameter("jsFiles", _jsFiles);
    template.setParameter("version", _version);
    template.setParameter("outputBodyTags", _outputBodyTags);
    template.setParameter("browserTimingFooter", NewRelic.getBrowserTimingFooter());
    template.evaluate(w);
  }
}
