/*
 * Renders the prompts still left to answer for a report bundle, together with any extra parameter
 * values the page passes in. doTag hands both to ReportBundleRemainingPromptsRenderer, which
 * writes into the page through the current PageContext.
 */
package blackboard.servlet.tags;

import blackboard.platform.reporting.ReportBundle;
import blackboard.platform.reporting.ReportDefinitionParameterValue;
import blackboard.servlet.data.ReportBundleRemainingPromptsRenderer;

import java.io.IOException;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class ReportBundleRemainingPromptsTag extends SimpleTagSupport
{

  private ReportBundle _reportBundle = null;
  private List<ReportDefinitionParameterValue> _params = null;

  public void setReportBundle(ReportBundle reportBundle)
  {
    _reportBundle = reportBundle;
  }

  /**
   * In some cases a report may contain additional parameters that need to be rendered but that aren't prompts.
   * 
   * @param params
   */
  public void setAdditionalParams(List<ReportDefinitionParameterValue> params)
  {
    _params = params;
  }

  /**
   * @see javax.servlet.jsp.tagext.SimpleTag#doTag()
   */
  public void doTag() throws JspException, IOException
  {
    ReportBundleRemainingPromptsRenderer renderer = new ReportBundleRemainingPromptsRenderer(_reportBundle, _params);
    // The JSP context is cast to PageContext, which holds when the tag runs inside a JSP page.
    renderer.render((PageContext)getJspContext());
  }

}
