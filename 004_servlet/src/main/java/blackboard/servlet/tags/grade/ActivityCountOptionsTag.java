/*
 * Renders activity count options from a data map that an earlier step placed on the request, using
 * the grade/activityCountOptions.vm template. doTag first resolves the attribute name and throws a
 * JspException if no map is stored under it. It then registers two gradebook2 bundle messages for
 * client script and evaluates the template into the page output. Last, it clears the key so the
 * next use of the instance falls back to the default name.
 */
package blackboard.servlet.tags.grade;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * ActivityCountOptionsTag is used to render activity count options.
 * 
 */

public class ActivityCountOptionsTag extends SimpleTagSupport
{
  public static final String DEFAULT_DATA_MAP_KEY = "ActivityCounterData";

  private String _dataMapKey;

  public void doTag() throws JspException, IOException
  {
    // An unset or empty key falls back to the default. For example, a tag written without
    // dataMapKey reads the request attribute ActivityCounterData.
    _dataMapKey = StringUtil.notEmpty(_dataMapKey) ? _dataMapKey : DEFAULT_DATA_MAP_KEY;
    HttpServletRequest request = (HttpServletRequest) ((PageContext) getJspContext()).getRequest();

    @SuppressWarnings("unchecked")
    Map<String, Object> dataMap = (Map<String, Object>) request.getAttribute(_dataMapKey);

    if (null == dataMap)
    {
      throw new JspException("No request attribute Map found with name: " + _dataMapKey);
    }

    JspResourceIncludeUtil jspResUtil = JspResourceIncludeUtil.getThreadInstance();

    BbResourceBundle gradebook2bundle = BundleManagerFactory.getInstance().getBundle("gradebook2");
    // Both strings are queued for client-side script before the template output is written.
    jspResUtil.addJsBundleMessage(gradebook2bundle, "activity.count.options.needs.grading.with.double.quotes");
    jspResUtil.addJsBundleMessage(gradebook2bundle, "gradebook.needs_grading");

    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("grade/activityCountOptions.vm");
    template.setParameter("data", dataMap);
    template.evaluate(getJspContext().getOut());
    // Reached only on success, so a missing map or a template failure leaves the key uncleared.
    reset();
  }

  protected void reset()
  {
    this.setDataMapKey(null);
  }

  /**
   * @param dataMapKey the _dataMapKey to set
   */
  public void setDataMapKey(String dataMapKey)
  {
    _dataMapKey = dataMapKey;
  }

  /**
   * @return the _dataMapKey
   */
  public String getDataMapKey()
  {
    return _dataMapKey;
  }

}
