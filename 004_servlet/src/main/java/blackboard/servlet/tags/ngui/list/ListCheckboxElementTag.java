package blackboard.servlet.tags.ngui.list;

import blackboard.servlet.data.ngui.ListElementMetadata;
import blackboard.servlet.helper.BaseListHelper;
import blackboard.servlet.tags.ngui.container.BaseListContainerTag;

import java.io.IOException;

import javax.servlet.jsp.JspException;

/**
 * Renders a list element on inventory list with a checkbox
 */
public class ListCheckboxElementTag extends ListOptionElementTag
{
  /**
   * Whether the checkbox is shown.
   */
  private boolean _showCheckbox = true;

  /**
   * Populate helper object and render type
   * @see blackboard.servlet.tags.ngui.list.ListElementTag#doTag()
   */
  @Override
  public void doTag() throws IOException, JspException
  {
    // When interactive elements are hidden, nothing is rendered and super.doTag() is not called
    // either.
    if (!showInteractiveElements())
    {
      return;
    }

    setInputType(ListElementMetadata.Type.CHECKBOX);
    setShowOption(_showCheckbox);

    if (_showCheckbox)
    {
      BaseListContainerTag parent = (BaseListContainerTag) findAncestorWithClass(this, BaseListContainerTag.class);
      if (null != parent)
      {
        parent.setHasCheckBoxRow(true);
        parent.setOptionElementType(ListElementMetadata.Type.CHECKBOX);
        parent.setCheckboxName(_name);

        // Set the ID of checkbox into the helper object
        BaseListHelper helper = parent.getListHelper();
        if (null != helper)
        {
          // The id joins the list id, an underscore, the name and the value; with list id "l1",
          // name "ids" and value "7" it is "l1_ids7".
          helper.setCheckboxId(parent.getListId() + "_" + _name + _value);
        }
      }
    }

    // Called last so the parent and helper already hold the checkbox settings when the element
    // renders.
    super.doTag();
  }

  /**
   * Reset properties after each use
   */
  @Override
  public void reset()
  {
    super.reset();
    _showCheckbox = true;
  }

  /**
   * Sets the showCheckbox property attribute for this tag.
   *
   * @param showCheckbox
   */
  public void setShowCheckbox(boolean showCheckbox)
  {
    _showCheckbox = showCheckbox;
  }

}
