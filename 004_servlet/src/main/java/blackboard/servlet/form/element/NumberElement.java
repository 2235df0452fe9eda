/*
 * Data element that shows a numeric value in the current locale's number format and registers
 * client-side number validation for its input. Both getDisplayValue and renderView parse the
 * value's text with the locale and format the result again.
 */
package blackboard.servlet.form.element;

import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.JsResource;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.servlet.form.BaseDataElement;
import blackboard.servlet.form.DataElement;
import blackboard.util.StringUtil;

import javax.servlet.jsp.PageContext;

public class NumberElement
  extends BaseDataElement
{

  public NumberElement()
  {
    // The type is fixed to TEXT here, and setType below does nothing, so callers cannot change it.
    _type = DataElement.Type.TEXT;
  }

  public void setType(DataElement.Type type)
  {
  }

  public String getDisplayValue()
  {
    if(_value == null)
      return "";
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    // The value's text form, with "0" given to StringUtil.valueOf as the fallback, is parsed as a
    // locale number and formatted again. A null value has already returned the empty string.
    double dbl = locale.parseNumber(StringUtil.valueOf(_value, "0"));
    return locale.formatNumber(dbl);
  }

  public void renderView(PageContext pageContext)
    throws Exception
  {
    // Nothing is written for a null value, whereas getDisplayValue returns an empty string.
    if(_value == null)
      return;
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    double dbl = locale.parseNumber(StringUtil.valueOf(_value, "0"));
    pageContext.getOut().write(locale.formatNumber(dbl));
  }

  protected String getValidationJavascript()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(" <script type='text/javascript'> ");
    // Registers an inputText check with formCheckList. The input is trimmed, must be a valid
    // number, and errors use the JavaScript-encoded label.
    sb.append(" formCheckList.addElement(new inputText({trim:1, valid_number:true, ref_label:'");
    sb.append(JsResource.encode(getLabelForErrors()));
    sb.append("',name:'");
    sb.append(getName());
    sb.append("',minlength:");
    // A minlength of 1 rejects blank input for required fields; 0 lets optional fields stay empty.
    if(getIsRequired())
      sb.append("1");
    else
      sb.append("0");
    sb.append("}));");
    sb.append(" </script> ");
    return sb.toString();
  }
}
