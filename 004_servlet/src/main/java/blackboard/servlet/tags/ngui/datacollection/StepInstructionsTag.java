/*
 * Writes a step's instruction text straight to the page output through a StepInstructionsRenderer,
 * and fails with a JspException unless a StepTag encloses it.
 */
package blackboard.servlet.tags.ngui.datacollection;

import blackboard.servlet.renderer.ngui.datacollection.StepInstructionsRenderer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class StepInstructionsTag extends SimpleTagSupport
{
  private String _text = "";

  public String getText()
  {
    return _text;
  }

  public void setText(String text)
  {
    _text = text;
  }

  public void doTag() throws JspException
  {
    if (findAncestorWithClass(this, StepTag.class) == null)
    {
      throw new JspException("Step instructions tag must be in a step");
    }

    StepInstructionsRenderer siRenderer = new StepInstructionsRenderer(_text);
    siRenderer.render(getJspContext().getOut());
    // Clears the text so a reused handler does not repeat it.
    reset();
  }
  
  private void reset()
  {
    _text = "";    
  }

}
