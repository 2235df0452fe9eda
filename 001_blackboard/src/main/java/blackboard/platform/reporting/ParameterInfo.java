package blackboard.platform.reporting;

/**
 * Describes one parameter of a report definition: its name and label, its type and default, and
 * whether it is required, takes several values or depends on (cascades from) another parameter.
 */
public class ParameterInfo
{
  /**
   * Plain holder; all strings start as null and all flags as false until set.
   */
  private String _name;
  private String _label;
  /**
   * The type is kept as free text; nothing here checks it against known types.
   */
  private String _dataType;
  /**
   * Kept as a string whatever the data type, even for multi-value parameters.
   */
  private String _defaultValue;
  private boolean _required;
  private boolean _multiValue;
  private boolean _cascadingParam;
  /**
   * Set independently of _cascadingParam; nothing here ties the two flags together.
   */
  private boolean _leafchild;

  public String getName()
  {
    return _name;
  }

  public void setName( String name )
  {
    _name = name;
  }

  public String getLabel()
  {
    return _label;
  }

  public void setLabel( String label )
  {
    _label = label;
  }

  public String getDataType()
  {
    return _dataType;
  }

  public void setDataType( String dataType )
  {
    _dataType = dataType;
  }

  public String getDefaultValue()
  {
    return _defaultValue;
  }

  public void setDefaultValue( String defaultValue )
  {
    _defaultValue = defaultValue;
  }

  public boolean isRequired()
  {
    return _required;
  }

  public void setRequired( boolean required )
  {
    _required = required;
  }

  public boolean isMultiValue()
  {
    return _multiValue;
  }

  public void setMultiValue( boolean multiValue )
  {
    _multiValue = multiValue;
  }

  public boolean isCascadingParam()
  {
    return _cascadingParam;
  }

  public void setCascadingParam( boolean cascadingParam )
  {
    _cascadingParam = cascadingParam;
  }

  public boolean isLeafchild()
  {
    return _leafchild;
  }

  public void setLeafchild( boolean leafchild )
  {
    _leafchild = leafchild;
  }
}
