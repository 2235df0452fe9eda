/*
 * Renders one line of the form builder, either an input field with an optional dropdown or a
 * section heading, and adds it to the enclosing CustomFormBuilderTag. doTag builds the input
 * control with ComponentInputRenderer unless the line is a section heading, wraps the result in a
 * ComponentItemRenderer with the label, type and sharing flags, and passes it to the parent tag.
 * The attributes must be set before doTag, which then clears most of them.
 */
package blackboard.servlet.tags.ngui.customformbuilder;

import blackboard.servlet.data.ngui.SelectOptionItem;
import blackboard.servlet.renderer.ngui.customformbuilder.ComponentInputRenderer;
import blackboard.servlet.renderer.ngui.customformbuilder.ComponentItemRenderer;

import java.io.IOException;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class CustomFormBuilderInputTag extends SimpleTagSupport
{

  private String _componentName;
  private String _componentType;
  private boolean _isLabelOverridden;
  private boolean _shareWithStudents;
  private boolean _showDropDown;
  private String _id;
  private String _inputTextValue;
  private List<SelectOptionItem> _options;
  /**
   * Decides between a section heading line with no input control and a normal input line; it is
   * not among the fields reset clears.
   */
  private boolean _isSectionHeading;

  public boolean getIsSectionHeading()
  {
    return _isSectionHeading;
  }

  public void setIsSectionHeading(boolean isSectionHeading)
  {
    _isSectionHeading = isSectionHeading;
  }

  public void doTag() throws JspException
  {
    try
    {
      String inputControl = null;
      // For a section heading inputControl stays null, and the item renderer receives that null
      // together with the heading flag.
      if (false == _isSectionHeading)
      {
        // _showDropDown selects the text-plus-select variant; _options is passed as given and may
        // be null.
        ComponentInputRenderer componentInputRenderer = new ComponentInputRenderer(_showDropDown, _id, _inputTextValue, _options);
        inputControl = componentInputRenderer.render();
      }
      ComponentItemRenderer lineItemRenderer = new ComponentItemRenderer(_id, _componentName, _componentType, inputControl, _isLabelOverridden, _shareWithStudents, _isSectionHeading);
      // Fails unless the tag is nested in a CustomFormBuilderTag, because findAncestorWithClass
      // returns null otherwise.
      CustomFormBuilderTag parent = (CustomFormBuilderTag) findAncestorWithClass(this, CustomFormBuilderTag.class);
      parent.addCustomFormBuilderWidgetRenderer(lineItemRenderer);

      // The item renderer already holds the values, so clearing the fields here leaves the
      // rendered line unaffected.
      reset();
    }
    catch (IOException e)
    {
      throw new JspException(e);
    }
  }

  public boolean isShowDropDown()
  {
    return _showDropDown;
  }

  public void setShowDropDown(boolean showDropDown)
  {
    this._showDropDown = showDropDown;
  }

  public String getId()
  {
    return _id;
  }

  public void setId(String id)
  {
    this._id = id;
  }

  public String getInputTextValue()
  {
    return _inputTextValue;
  }

  public void setInputTextValue(String textValue)
  {
    this._inputTextValue = textValue;
  }

  public List<SelectOptionItem> getOptions()
  {
    return _options;
  }

  public void setOptions(List<SelectOptionItem> options)
  {
    this._options = options;
  }

  /**
   * Clears the per-line data but not _isLabelOverridden or _isSectionHeading.
   */
  public void reset()
  {
    _showDropDown = false;
    _id = null;
    _inputTextValue = null;
    _options = null;
    _componentName = null;
    _componentType = null;
    _shareWithStudents = false;
  }

  public void setComponentName(String componentName)
  {
    _componentName = componentName;
  }

  public String getComponentName()
  {
    return _componentName;
  }

  public void setComponentType(String componentType)
  {
    _componentType = componentType;
  }

  public String getComponentType()
  {
    return _componentType;
  }

  public void setShareWithStudents(boolean shareWithStudents)
  {
    _shareWithStudents = shareWithStudents;
  }

  public boolean isShareWithStudents()
  {
    return _shareWithStudents;
  }

  public boolean getIsLabelOverridden()
  {
    return _isLabelOverridden;
  }

  public void setIsLabelOverridden(boolean isLabelOverridden)
  {
    _isLabelOverridden = isLabelOverridden;
  }

}
