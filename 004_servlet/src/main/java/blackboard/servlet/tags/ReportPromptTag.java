package blackboard.servlet.tags;

import blackboard.platform.reporting.prompt.Prompt;
import blackboard.platform.reporting.prompt.PromptRenderer;
import blackboard.servlet.tags.ngui.datacollection.DataElementTag;

import java.io.IOException;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class ReportPromptTag extends SimpleTagSupport
{

  private Prompt _prompt = null;

  /**
   * @param prompt
   */
  public void setPrompt(Prompt prompt)
  {
    _prompt = prompt;
    // The enclosing DataElementTag gets a label target for every prompt
    // except the Simple Radio Prompt.
    DataElementTag tag = (DataElementTag)getParent();

    // Matched by class name; a null prompt or delegate type throws here.
    if (!_prompt.getDelegateType().getName().equalsIgnoreCase("blackboard.platform.reporting.prompt.impl.SimpleRadioPrompt"))
    {
      tag.setLabelFor(prompt.getHtmlId());
    }
  }

  /**
   * @see javax.servlet.jsp.tagext.SimpleTag#doTag()
   */
  public void doTag() throws IOException
  {
    PromptRenderer.render(_prompt, (PageContext)getJspContext());
  }

}
