package blackboard.servlet.tags.ngui.actioncontrol;

import blackboard.servlet.data.ngui.ActionPanelButtonBean;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.RendererDelegateHelper;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.renderer.ngui.ActionControlBarComponentRendererDelegate;
import blackboard.servlet.renderer.ngui.ActionControlBarRendererDelegate;
import blackboard.servlet.renderer.ngui.actioncontrol.ActionButtonRenderer;
import blackboard.servlet.renderer.ngui.actioncontrol.ActionControlBarRenderer;
import blackboard.servlet.renderer.ngui.actioncontrol.ActionMenuRenderer;
import blackboard.servlet.renderer.ngui.actioncontrol.SimpleActionControlBarComponentRenderer;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * The action control bar of a page: the buttons, panel buttons and menus of its body, in their order, rendered into
 * the bar that the enclosing page shows (written in place when no page encloses it).
 */
public class ActionControlBarTag extends BodyTagSupport implements ActionControlBarComponentRendererDelegate
{
  private static final long serialVersionUID = 1L;

  /** The components' renderers and panel button beans, in the order the body added them. */
  private final List<Object> _components = new ArrayList<Object>();

  @Override
  public int doStartTag()
  {
    // Clears the components of an earlier use; the body's tags add theirs while it runs.
    _components.clear();
    // The body's own output stays in the buffer and is never written; only the components appear
    // in the bar.
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      StringWriter body = new StringWriter();
      for (Object component : _components)
      {
        // Panel buttons are beans rendered by a template. Every other component must be a
        // BaseRenderer, or the cast fails and the tag throws a JspException.
        if (component instanceof ActionPanelButtonBean)
        {
          RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("actioncontrol/actionPanelButton.vm");
          template.setParameter("button", component);
          template.evaluate(body);
        }
        else
        {
          ((BaseRenderer) component).render(body);
        }
      }
      ActionControlBarRenderer renderer = new ActionControlBarRenderer(body.toString());
      ActionControlBarRendererDelegate page = RendererDelegateHelper.findRendererDelegate(this,
          ActionControlBarRendererDelegate.class, false);
      // An enclosing page takes the bar and places it. Without one, the bar is written here.
      if (page != null)
      {
        page.setActionControlBarRenderer(renderer);
      }
      else
      {
        renderer.render(pageContext.getOut());
      }
      _components.clear();
    }
    catch (Exception e)
    {
      throw new JspException(e);
    }
    return EVAL_PAGE;
  }

  public void addActionButtonRenderers(ActionButtonRenderer actionButtonRenderer)
  {
    _components.add(actionButtonRenderer);
  }

  public void addActionPanelButtonBean(ActionPanelButtonBean actionPanelButtonBean)
  {
    _components.add(actionPanelButtonBean);
  }

  public void addActionMenuRenderer(ActionMenuRenderer actionMenuRenderer)
  {
    _components.add(actionMenuRenderer);
  }

  public void addSimpleActionControlBarComponentRenderer(SimpleActionControlBarComponentRenderer renderer)
  {
    _components.add(renderer);
  }
}
