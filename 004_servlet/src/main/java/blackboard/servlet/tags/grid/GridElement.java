/*
 * Base grid element that keeps a read-only flag, a safe-edit flag, an identifier and a map of
 * named string attributes. getHtml picks the view or edit markup from the read-only flag, and
 * subclasses supply both along with getElementId. Stored attributes are turned into hidden form
 * fields, or into ElementAttribute objects, whose names are the element id, a dot and the
 * attribute key.
 */
package blackboard.servlet.tags.grid;

import blackboard.servlet.tags.grid.impl.ElementAttribute;
import blackboard.util.TextFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.JspTagException;

public abstract class GridElement implements IGridElement
{
  /**
   * Marker that identifies template elements: isTemplateElement looks for it in the identifier,
   * and GridView gives it to its row and column templates.
   */
  protected static final String TEMPLATE_ELEMENT = "@elementid@"; 
  boolean _isReadOnly;
  boolean _isSafeEditMode;
  /**
   * A HashMap, so hidden fields come out in no fixed order; setting a name a second time replaces
   * its earlier value.
   */
  Map<String,String> _attrMap = new HashMap<String,String>();
  String _identifier;
  
  @Override
  public void setIsReadOnly(boolean val)
  {
    _isReadOnly = val;
  }
  
  @Override
  public boolean getIsReadOnly()
  {
    return _isReadOnly;
  }

  @Override
  public void setIsSafeEditMode(boolean isSafeEditMode)
  {
    _isSafeEditMode = isSafeEditMode;
  }
  
  @Override
  public boolean getIsSafeEditMode()
  {
    return _isSafeEditMode;
  }

  @Override
  public String getHtml() throws JspTagException
  {
  	// GridView overrides getHtml and routes both of its modes back to it, so this dispatch applies
  	// only to the other subclasses.
  	if(getIsReadOnly())
  	  return getViewHtml();
  	else
      return getEditHtml();
  }
  
  @Override
  public void setAttribute(String name, String value)
  {
   _attrMap.put(name, value);
  }
  
  public String getAttribute(String name)
  {
    return _attrMap.get(name);
  }
  
  @Override
  public String getAttributeHtml(String gridIdentifier)
  {
    Set<String> keySet = _attrMap.keySet();
    StringBuilder sb = new StringBuilder();
    for(String key : keySet)
    {
     // For example, element id "grid.g1" and key "size" give the field name "grid.g1.size".
     sb.append(generateHiddenAttribute(getElementId() + "." + key, _attrMap.get(key)));
    }
    return sb.toString();
  }
  
  @Override
  public String getIdentifier()
  {
    return _identifier;
  }
  
  @Override
  public void setIdentifier(String val)
  {
    _identifier = val;
  }

  
  /**
   * The value goes through TextFormat.format(value,0) and then sits inside single quotes, while
   * the name is inserted unchanged.
   */
  protected String generateHiddenAttribute(String name, String value)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("<input type='hidden' name='");
    sb.append(name);
    sb.append("' value ='");
    sb.append(TextFormat.format(value,0));
    sb.append("'/>");
    return sb.toString();
  }

  /**
   * Returns a list of <code>ElementAttribute</code> objects, which are
   * Strings that can be used in an HTML hidden field.
   */
  public List<ElementAttribute> getHiddenAttributeList(String gridIdentifier)
  {
    List<ElementAttribute> hiddenAttributeList = new ArrayList<ElementAttribute>();
    Set<String> keySet = _attrMap.keySet();
    for(String key : keySet)
    {
      // Builds names and formatted values the same way as getAttributeHtml, but returns them as
      // objects instead of markup.
      hiddenAttributeList.add( new ElementAttribute(getElementId() + "." + key, 
                                       TextFormat.format(_attrMap.get(key),0)));
    }
    return hiddenAttributeList;
  }  
  
  /**
   * Returns true if this GridElement instance is located in the template portion of the Grid.
   */
  public boolean isTemplateElement()
  {
    // This is a substring match, and it needs an identifier to be set first, since indexOf is
    // called on the result of getIdentifier.
    return getIdentifier().indexOf(TEMPLATE_ELEMENT) >=0;
  }
}
