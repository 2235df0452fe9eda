/*
 * Maps a Step form field to a StepElement that carries only the step title. The data object and
 * prefix are ignored, since no attribute value is read.
 */
package blackboard.servlet.form.convert;

import blackboard.platform.forms.Step;
import blackboard.servlet.form.FieldConverter;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.element.StepElement;

public class StepConverter
  implements FieldConverter
{

  public StepConverter()
  {
  }

  public FormElement convert(Object field, Object obj, String prefix)
  {
    Step theField = (Step)field;
    StepElement sElement = new StepElement();
    sElement.setTitle(theField.getTitle());
    return sElement;
  }
}
