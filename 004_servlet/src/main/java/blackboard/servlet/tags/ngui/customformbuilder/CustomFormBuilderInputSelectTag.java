/*
 * Renders one text-plus-select line of the form builder and hands it to the enclosing
 * CustomFormBuilderTag. doTag first marks the option to show as selected, then renders the input
 * control with the dropdown enabled, wraps it in a ComponentItemRenderer together with the label,
 * type and sharing flags, and adds that renderer to the parent tag. The attribute setters must run
 * before doTag, which clears most of them once the renderer is handed off.
 */
package blackboard.servlet.tags.ngui.customformbuilder;

import blackboard.servlet.data.ngui.SelectOptionItem;
import blackboard.servlet.renderer.ngui.customformbuilder.ComponentInputRenderer;
import blackboard.servlet.renderer.ngui.customformbuilder.ComponentItemRenderer;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class CustomFormBuilderInputSelectTag  extends SimpleTagSupport
{

  private String _componentName;
  private String _componentType;
  private boolean _isLabelOverridden;
  private boolean _shareWithStudents;
  private String _id;
  /**
   * Read for two keys: "textValue" fills the text box and "selectedKey" names the option value to
   * select.
   */
  private Map<String, String> _inputMap;
  private List<SelectOptionItem> _options;
  
  @Override
  public void doTag() throws JspException
  {
    try
    {
      setSelectedOptions();
      // With no input map the text box is rendered with a null value.
      String inputText = _inputMap != null ? _inputMap.get("textValue") : null;
      ComponentInputRenderer componentInputRenderer = new ComponentInputRenderer(true, _id, inputText, _options);
      String inputControl = componentInputRenderer.render();
      
      ComponentItemRenderer lineItemRenderer = new ComponentItemRenderer(_id, _componentName, _componentType, inputControl, _isLabelOverridden, _shareWithStudents, false);
      // findAncestorWithClass returns null when this tag is not nested inside a
      // CustomFormBuilderTag, so it must be used within one for the call below to succeed.
      CustomFormBuilderTag parent = (CustomFormBuilderTag) findAncestorWithClass(this, CustomFormBuilderTag.class);
      parent.addCustomFormBuilderWidgetRenderer(lineItemRenderer);
      
      // Safe to clear here because the renderers already hold the values; _isLabelOverridden is
      // not among the fields reset clears.
      reset();
    }
    catch(IOException e)
    {
      throw new JspException(e);
    }
  }


  public void reset()
  {
    _id = null;
    _inputMap = null;
    _options = null;
    _componentName = null;
    _componentType = null;
    _shareWithStudents = false;
  }

  public String getComponentName()
  {
    return _componentName;
  }

  public void setComponentName(String componentName)
  {
    _componentName = componentName;
  }

  public String getComponentType()
  {
    return _componentType;
  }

  public void setComponentType(String componentType)
  {
    _componentType = componentType;
  }
  
  public boolean getIsLabelOverridden()
  {
    return _isLabelOverridden;
  }

  public void setIsLabelOverridden(boolean isLabelOverridden)
  {
    _isLabelOverridden = isLabelOverridden;
  }


  public boolean isShareWithStudents()
  {
    return _shareWithStudents;
  }


  public void setShareWithStudents(boolean shareWithStudents)
  {
    _shareWithStudents = shareWithStudents;
  }

  public String getId()
  {
    return _id;
  }

  public void setId(String id)
  {
    _id = id;
  }

  public Map<String, String> getInputMap()
  {
    return _inputMap;
  }

  public void setInputMap(Map<String, String> inputMap)
  {
    _inputMap = inputMap;
  }

  public List<SelectOptionItem> getOptions()
  {
    return _options;
  }

  public void setOptions(List<SelectOptionItem> options)
  {
    _options = options;
  }

  /**
   * Requires a non-empty options list because the first option's value is the default. With
   * options "A" and "B" and no input map, "A" is marked selected; with an input map whose
   * selectedKey is "B", "B" is chosen instead. The loop only sets flags to true and never clears
   * any, and every option whose value matches is marked, so duplicate values are all selected.
   */
  private void setSelectedOptions()
  {
    String selectedOption = _options.get(0).getValue();
    if(_inputMap != null)
    {
      selectedOption = _inputMap.get("selectedKey");
    }
    
    for(int i = 0; i < _options.size(); i++)
    {
      if(StringUtil.isEqual(_options.get(i).getValue(), selectedOption))
      {
        _options.get(i).setIsSelected(true);
      }
    }
  }
}
