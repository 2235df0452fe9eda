/*
 * Renders the details of the reports in one report bundle by handing it to
 * ReportBundleReportsRenderer, which writes through the current page context.
 */
package blackboard.servlet.tags;

import blackboard.platform.reporting.ReportBundle;
import blackboard.servlet.data.ReportBundleReportsRenderer;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Helper Tag to render report details for a specific Report Bundle
 */
public class ReportBundleReportsTag extends SimpleTagSupport
{

  private ReportBundle _reportBundle = null;

  public void setReportBundle(ReportBundle reportBundle)
  {
    _reportBundle = reportBundle;
  }

  /**
   * @see javax.servlet.jsp.tagext.SimpleTag#doTag()
   */
  public void doTag() throws JspException, IOException
  {
    // The bundle set through the attribute is passed as is; if none was set, null goes to the
    // renderer.
    ReportBundleReportsRenderer renderer = new ReportBundleReportsRenderer(_reportBundle);
    renderer.render((PageContext)getJspContext());
  }

}
