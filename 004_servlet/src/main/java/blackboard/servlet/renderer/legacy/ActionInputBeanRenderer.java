/*
 * Renders a legacy action input. It fills the legacyActionInput template with the input bean and
 * an element id made from the bean's form input name.
 */
package blackboard.servlet.renderer.legacy;

import blackboard.servlet.data.ActionInputBean;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

public class ActionInputBeanRenderer extends BaseRenderer
{
  private final ActionInputBean _inputBean;

  public ActionInputBeanRenderer(ActionInputBean inputBean)
  {
    _inputBean= inputBean;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/actionmenu/legacyActionInput.vm");
    // The bean is checked only at render time, after the template is loaded. A null bean is
    // accepted by the constructor.
    if (null == _inputBean)
    {
      throw new IllegalArgumentException("Action input bean is null");
    }
    template.setParameter("inputBean", _inputBean);
    // For example, a form input named searchTerm gives the id searchTermText.
    template.setParameter("inputId", _inputBean.getFormInput() + "Text");
    
    template.evaluate(w);
  }

}
