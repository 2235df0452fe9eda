package blackboard.servlet.form.enumeration;

import blackboard.servlet.form.DataElement;

/**
 * A column of radio buttons, one per enumerated value.
 */
public class RadioGroupElement extends OptionContainerElement
{
  public RadioGroupElement(String name)
  {
    super(name);
  }

  /**
   * Adds a radio button with the given label and submitted value.
   */
  public RadioElement addOption(String label, String value)
  {
    // The cast holds because the RADIO type always yields a RadioElement.
    RadioElement option = (RadioElement) addOptionElement(DataElement.Type.RADIO);
    option.setLabel(label);
    option.setValue(value);
    return option;
  }
}
