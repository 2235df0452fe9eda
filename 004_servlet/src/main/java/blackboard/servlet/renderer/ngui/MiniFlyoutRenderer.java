package blackboard.servlet.renderer.ngui;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;

/**
 * Renderer that renders miniFlyout links. This link pops open a small flyout from where you can edit 
 * this specific bit of information.
 */


public class MiniFlyoutRenderer extends BaseRenderer
{
  private final String _title;
  private final String _label;
  private final String _value;
  private final String _flyoutOptions;
  private final String _className;
  private final String _id;
  private final String _bodyHtml;
  private final String _onClick;


  /**
   * Constructor
   * 
   * @param bodyHtml (optional; raw html)
   * @param title The title/tooltip of the miniflyout
   * @param label The label for this miniflyout
   * @param value The currently editable value
   * @param flyoutOptions the options for the flyout
   * @param className optional css class name
   * @param id optional css id
   * @param onClick optional onClick javascript
   */
  public MiniFlyoutRenderer(String bodyHtml, String title, String label, String value, String flyoutOptions,
      String className, String id, String onClick)
  {
    _bodyHtml = bodyHtml;
    _title = title;
    _label = label;
    _value = value;
    _flyoutOptions = flyoutOptions;
    _className = className;
    _onClick = onClick;
    _id = id;
  }

  @Override
  public void render(Writer w) throws IOException {

    // Script and message registration only happens when resource includes are enabled; the
    // template is rendered either way.
    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    BbResourceBundle tagBundle = BundleManagerFactory.getInstance().getBundle("ng_tags");

    if (resourceIncludeUtil.isEnabled()) {
      resourceIncludeUtil.addJsFile("/javascript/ngui/miniFlyout.js");
      resourceIncludeUtil.addJsBundleMessage(tagBundle, "button.label.cancel");
      resourceIncludeUtil.addJsBundleMessage(tagBundle, "button.label.submit");
      // self-enable the miniflyouts on page load
      resourceIncludeUtil.addOnLoadUniqueJsSnippet("miniFlyoutJs",
          "miniFlyout.autowireMiniFlyouts('miniFlyout');");
    }

    RendererTemplate template =
        RendererTemplateFactory.getInstance().loadTemplate("page/miniFlyout.vm");
    template.setParameter("bodyHtml", _bodyHtml);
    template.setParameter("title", _title);
    template.setParameter("label", _label);
    template.setParameter("value", _value);
    template.setParameter("id", _id);
    template.setParameter("onClick", _onClick);
    template.setParameter("flyoutOptions", _flyoutOptions);

    // override the 'primaryClassName'
    template.setParameter("primaryClassName", "miniFlyout");
    template.setParameter("className", _className);
    template.evaluate(w);
  }
}
