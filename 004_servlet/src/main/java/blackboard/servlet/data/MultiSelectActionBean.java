/*
 * Holds one action offered by a multi-select control, made of a label, the JavaScript function to
 * run and a value. These are set by the constructor and changed only through plain setters, with
 * no logic of its own.
 */
package blackboard.servlet.data;

public class MultiSelectActionBean
{
  String _label;
  String _javaScriptFunc;
  String _value;

  public MultiSelectActionBean(String label, String javaScriptFunc, String value)
  {
    _label = label;
    _javaScriptFunc = javaScriptFunc;
    _value = value;
  }

  public void setLabel(String label)
  {
    _label = label;
  }

  public String getLabel()
  {
    return _label;
  }

  public void setJavaScriptFunc(String javaScriptFunc)
  {
    _javaScriptFunc = javaScriptFunc;
  }

  public String getJavaScriptFunc()
  {
    return _javaScriptFunc;
  }

  public void setValue(String value)
  {
    _value = value;
  }

  public String getValue()
  {
    return _value;
  }
  

}
