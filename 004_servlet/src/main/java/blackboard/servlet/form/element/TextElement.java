package blackboard.servlet.form.element;

import blackboard.platform.intl.JsResource;
import blackboard.servlet.form.BaseDataElement;
import blackboard.servlet.form.DataElement;

/**
 * A single-line text input.
 */
public class TextElement extends BaseDataElement
{
  public TextElement()
  {
    _type = DataElement.Type.TEXT;
  }

  @Override
  protected String getValidationJavascript()
  {
    StringBuilder sb = new StringBuilder();
    // The script registers this field on the page's formCheckList object, which must exist before
    // this runs.
    sb.append(" <script type='text/javascript'> ");
    sb.append(" formCheckList.addElement(new inputText({trim:1, ref_label:'");
    // The label is JS-encoded because it is placed inside a single-quoted script string.
    sb.append(JsResource.encode(getLabelForErrors()));
    sb.append("',name:'");
    sb.append(getName());
    sb.append("',minlength:");
    // A required field needs at least one character after trimming.
    sb.append(getIsRequired() ? "1" : "0");
    // A length of 0 or less sends no maximum to the client check.
    if (_length > 0)
    {
      sb.append(",maxlength:").append(_length);
    }
    sb.append("}));");
    sb.append(" </script> ");
    return sb.toString();
  }
}
