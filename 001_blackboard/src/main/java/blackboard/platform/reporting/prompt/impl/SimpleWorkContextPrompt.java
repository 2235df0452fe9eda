package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.prompt.RenderHelper;
import blackboard.platform.reporting.service.ReportHelper;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.UrlUtil;
import blackboard.util.UuidFactory;

import java.io.IOException;

import javax.servlet.jsp.PageContext;

// This prompt presents the user with a dialog box for selecting
// work contexts at various levels.
// The dialog box pops up when the user clicks the Browse button.
public class SimpleWorkContextPrompt extends AbstractPrompt
{
  /**
   * @param pInfo
   */
  public SimpleWorkContextPrompt(ParameterInfo pInfo)
  {
    this(pInfo, null);
  }

  public SimpleWorkContextPrompt(ParameterInfo pInfo, Id reportDefId)
  {
    super(pInfo, reportDefId);
    _pInfo = pInfo;
  }

  protected static final String NEW_WINDOW_KEY = "common.new.window.msg";
  public static final String CALLBACK_PARAM = "callback";
  public static final String IS_MULTIPLE_PARAM = "selectMultiple";
  protected static final String LABEL_KEY = "button.label.browse";

  private final ParameterInfo _pInfo;

  /**
   * @param ctx
   *
   * @throws IOException
   *
   * @see blackboard.platform.reporting.prompt.Prompt#render(javax.servlet.jsp.PageContext, blackboard.platform.reporting.prompt.RenderHelper)
   */
  @Override
  public void render(PageContext ctx, RenderHelper helper)
      throws IOException
  {
    ctx.getOut().print(getHtml());
  }

  /**
   * Adds course_id, content_id, and group_id to the URL based on the
   * context information in ContextManager
   *
   * @param url The beginning of the URL
   * @return The URL with the appropriate context IDs on it
   */
  private String addContextToUrl(String url)
  {
    final StringBuilder sb = new StringBuilder(url);

    // Ensures the context parameters start on a fresh parameter boundary: a URL with no query gets
    // '?', and one whose query does not already end in '?' or '&' gets '&'.
    if (sb.indexOf("?") < 0)
    {
      sb.append('?');
    }
    else
    {
      final char last = sb.charAt(sb.length() - 1);
      if (last != '?' && last != '&')
      {
        sb.append('&');
      }
    }

    final Context ctx = ContextManagerFactory.getInstance().getContext();

    // Each set id is written as "name=value&", so the URL always ends in '&' or '?' here, which
    // addCallbackAndIsMultiple relies on when it appends without a separator.
    addContextParameterToUrl(sb, "course_id", ctx.getCourseId());
    addContextParameterToUrl(sb, "content_id", ctx.getContentId());
    addContextParameterToUrl(sb, "group_id", ctx.getGroupId());

    return sb.toString();
  }

  private void addContextParameterToUrl(StringBuilder sb, String parameter, Id paramId)
  {
    // Unset or null ids are skipped, so a page outside a course adds no course_id, content_id or
    // group_id at all.
    if (paramId != null && paramId.isSet())
    {
      sb.append(parameter).append("=").append(paramId.getExternalString()).append("&");
    }
  }


  private static final String PICKER_URL = "/webapps/blackboard/execute/workcontext/picker?cmd=open";
  private String getPickerUrl()
  {
    String url = PICKER_URL;
    url = UrlUtil.addParameterToUrl(url, "extensionPoint", "caliperWorkContextPickerConfiguration", false);
    url = UrlUtil.addParameterToUrl(url, "isOpenMode", "true", false);
    // The trailing comma in the filter list is kept as it stands in the value sent to the picker.
    url = UrlUtil.addParameterToUrl(url, "filtersToUse", "OU,PRG,COURSE,EE,", false);
    url = UrlUtil.addParameterToUrl(url, "displayAllOption", "false", false);
    return url;
  }

  public String getUrl()
  {
    // Context ids go in before the callback, so the final parameters are always callback followed
    // by selectMultiple.
    StringBuilder pickerUrl = new StringBuilder(addContextToUrl(getPickerUrl()));
    return addCallbackAndIsMultiple(pickerUrl);
  }

  protected String addCallbackAndIsMultiple(StringBuilder pickerUrl)
  {
    // The name "populateDestination" must match the JavaScript function emitted by getHtml, since
    // the picker calls back by this name.
    pickerUrl.append(CALLBACK_PARAM).append("=").append("populateDestination");

    pickerUrl.append("&");
    pickerUrl.append(IS_MULTIPLE_PARAM).append("=").append(true);

    return pickerUrl.toString();
  }

  /**
   * Retrieve the label value from the resources file
   *
   * @return
   */
  private String getLabelValue()
  {
    String label = "";
    // get a bundle manager
    final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
    label = TextFormat.format(bundle.getString(LABEL_KEY), 0);
    return label;
  }

  protected String getHtml()
  {
    // The hidden input uses this id and the visible name field uses it plus "_name"; the script
    // below looks both up by these exact ids.
    final String paramHTMLId = ReportHelper.getParamHTMLId(getReportDefId(), _pInfo.getName());
    final String pickerUrl = getUrl();

    final StringBuilder html = new StringBuilder();

    // javascript function to process the selected work contexts on callback
    html.append(" <script type=\"text/javascript\" language=\"javascript\"> ");
    html.append(" function populateDestination(elementList) ");
    html.append("{ ");
    html.append(" var count = elementList.length; ");
    html.append(" var idList=''; ");
    html.append(" var nameList=''; ");
    //clear the existing value
    html.append(" document.getElementById('").append(paramHTMLId).append("_name").append("').value= '';");
    // Both fields are cleared first so a callback with an empty list leaves no stale selection.
    html.append(" document.getElementById('").append(paramHTMLId).append("').value= '';");

    //1st parameter
    html.append(" if (typeof(elementList.length) != 'undefined' && elementList.length >= 1) ");
    html.append(" { ");
    // Takes the text between the first character of pk1 and the next '_'; for example "_123_1"
    // yields "123".
    html.append("   idList=elementList[0].pk1.substr(1, elementList[0].pk1.substr(1).indexOf('_')); ");
    html.append("   nameList=elementList[0].title; ");
    html.append(" } ");

    // all parameters
    //idList is delimited by '#@!', nameList by ','.
    html.append(" if (count>1) ");
    html.append(" {");
    html.append("   for(i = 1; i < count; i++) ");
    html.append("   {");
    // Ids are joined with '#@!' while names are joined with ','; the reader of this parameter must
    // split on the same delimiter.
    html.append("     idList=idList+'#@!'+elementList[i].pk1.substr(1, elementList[i].pk1.substr(1).indexOf('_'));");
    html.append("     nameList=nameList+','+elementList[i].title;");
    html.append("   }");
    html.append("} ");
    // update the hidden input
    html.append(" document.getElementById('").append(paramHTMLId).append("_name").append("').value= nameList;");
    html.append(" document.getElementById('").append(paramHTMLId).append("').value= idList;");
    html.append("} ");
    html.append(" </script> ");

    // add an input field to the page first
    // the script is going to write the selected ids in this field on callback.
    html.append(" <input type=\"hidden\" id='").append(paramHTMLId).append("' name='")
        .append(_pInfo.getName()).append("'>");

    // The disabled field only shows the chosen names; disabled inputs are not submitted, so only
    // the hidden id list reaches the report.
    html.append(" <input  disabled=\"true\"  id='").append(paramHTMLId).append("_name").append("' >");

    // add browse button next to it
    html.append(" <button type=\"button\" class=\"browse\"");

    String buttonId = getHtmlId();
    // A random id is used when none is configured so the button always has an id attribute.
    if (StringUtil.isEmpty(buttonId))
    {
      buttonId = UuidFactory.createFormattedUuid();
    }

    html.append(" id=\"").append(buttonId).append("\"");
    // The picker URL is placed inside a single-quoted JavaScript string within a double-quoted
    // attribute, so it must hold neither quote character.
    html.append(" onclick=\"popup.launchPicker('").append(pickerUrl).append("');\">");

    //add label associated with the button,
    //followed by the hidden "new window" notice.
    html.append(getLabelValue());
    final BbResourceBundle commonBundle = BundleManagerFactory.getInstance().getBundle("common");
    // The "new window" notice sits in a hideoff span, kept inside the button for assistive text.
    html.append(" <span class=\"hideoff\"> (").append(TextFormat.format(
        commonBundle.getString(NEW_WINDOW_KEY),
        0)).append(")</span>");
    html.append(" </button>");
    return html.toString();

  }
}
