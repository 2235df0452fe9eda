package blackboard.servlet.tags.ngui.list;

import blackboard.servlet.data.ngui.ListElementMetadata;
import blackboard.servlet.helper.BaseListHelper;
import blackboard.servlet.tags.ngui.container.BaseListContainerTag;

import java.io.IOException;

import javax.servlet.jsp.JspException;

/**
 * Tag to render a radio button option element in a list.
 */
public class ListRadioElementTag extends ListOptionElementTag
{
  /**
   * Whether to render the radio button.
   */
  private boolean _showRadio = true;

  /**
   * Constructor that does nothing.
   */
  public ListRadioElementTag()
  {
  }

  /**
   * Marks the parent as having a radio column and sets the checkbox id before the base class
   * renders the option.
   */
  public void doTag() throws IOException, JspException
  {
    // skip rendering when the parent does not show interactive elements
    if(!showInteractiveElements())
    {
      // Never happens in practice, since showInteractiveElements always returns true.
      return;
    }

    setInputType(ListElementMetadata.Type.RADIO);
    // When the radio is hidden the base class adds an empty cell, so the column stays aligned.
    setShowOption(_showRadio);
    if(_showRadio)
    {
      BaseListContainerTag parent = (BaseListContainerTag)findAncestorWithClass(this, BaseListContainerTag.class);
      if (parent != null)
      {
        parent.setHasCheckBoxRow(true);
        parent.setOptionElementType(ListElementMetadata.Type.RADIO);

        BaseListHelper helper = parent.getListHelper();
        if (helper != null)
        {
          // For example, list "users", name "sel" and value "7" give "users_sel7"; a null value
          // gives the text "null".
          helper.setCheckboxId(parent.getListId() + "_"  + _name + _value);
        }
      }
    }
    
    super.doTag();
  }

  /**
   * Whether to show the radio.
   * @param showRadio
   */
  public void setShowRadio(boolean showRadio)
  {
    _showRadio = showRadio;
  }
}
