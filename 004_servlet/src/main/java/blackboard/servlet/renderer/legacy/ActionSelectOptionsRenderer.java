/*
 * Renders a legacy options dropdown from the legacyActionOptions template. The given body HTML is
 * placed together with a list of option beans, an onChange handler, a dropdown image source and a
 * label. At least one option is required.
 */
package blackboard.servlet.renderer.legacy;

import blackboard.servlet.data.ActionOptionBean;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;

public class ActionSelectOptionsRenderer extends BaseRenderer
{
  private final String _bodyHtml;
  private final List<ActionOptionBean> _options;
  private final String _onChange;
  private final String _dropdownImgSrc;
  private final String _dropLabel;

  /**
   * The constructor takes dropdownImgSrc before onChange, which is the reverse of the order the
   * fields are declared in.
   */
  public ActionSelectOptionsRenderer(StringBuilder bodyHtml, List<ActionOptionBean> optionItems, String dropdownImgSrc, String onChange,  String dropLabel)
  {
    // The builder is turned into a string at construction. Text the caller appends later is not
    // rendered, and a null builder fails here with a NullPointerException.
    _bodyHtml = bodyHtml.toString();
    _options = optionItems;
    _onChange = onChange;
    _dropdownImgSrc = dropdownImgSrc;
    _dropLabel = dropLabel;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/actionmenu/legacyActionOptions.vm");
    template.setParameter("bodyHtml", _bodyHtml);
    
    // A null or empty list is accepted by the constructor and rejected only here, after the
    // template is already loaded.
    if (null == _options || _options.size() < 1)
    {
      throw new IllegalArgumentException("Action options should have at least one option bean item");
    }
    
    template.setParameter("optionItems", _options);
    template.setParameter("onChange", _onChange);
    template.setParameter("dropdownImgSrc", _dropdownImgSrc);
    template.setParameter("dropLabel", _dropLabel);
    
    template.evaluate(w);
  }

}
