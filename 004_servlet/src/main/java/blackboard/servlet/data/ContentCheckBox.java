package blackboard.servlet.data;

/**
 * One option of the content check box list: a check box (or, in a group, a radio button) naming a
 * content area or tool to include.
 */
public class ContentCheckBox
{
  private final String _name;
  private final String _label;
  private final String _onClick;
  /**
   * The only constructor value that can change afterwards, apart from the radio-button flag.
   */
  private boolean _isChecked;
  private final String _refLabel;
  /** Whether the option is indented under the one before it */
  private final boolean _useSpacer;
  private final String _additionalDescription;
  private final boolean _isDisabled;
  /** Whether the select-all control checks this option */
  private final boolean _includeInSelectAll;
  /** Whether the content can be exported in a common cartridge */
  private final boolean _commonCartridgeCompatible;
  /** False for an option rendered as a radio button */
  private boolean _isCheckbox = true;
  /**
   * Element id and value are not constructor arguments, so they stay null until set.
   */
  private String _elementId;
  private String _value;

  /**
   * Ten positional arguments, several of the same type. Swapped booleans or strings still compile,
   * so the order must match the parameters exactly.
   */
  public ContentCheckBox(String name, String label, String onClick, boolean isChecked, String refLabel,
                         boolean useSpacer, String additionalDescription, boolean isDisabled,
                         boolean includeInSelectAll, boolean commonCartridgeCompatible)
  {
    _name = name;
    _label = label;
    _onClick = onClick;
    _isChecked = isChecked;
    _refLabel = refLabel;
    _useSpacer = useSpacer;
    _additionalDescription = additionalDescription;
    _isDisabled = isDisabled;
    _includeInSelectAll = includeInSelectAll;
    _commonCartridgeCompatible = commonCartridgeCompatible;
  }

  public String getName()
  {
    return _name;
  }

  public String getLabel()
  {
    return _label;
  }

  public String getOnClick()
  {
    return _onClick;
  }

  /**
   * The get prefix on these booleans gives bean property names such as isChecked and useSpacer,
   * which are the names pages use.
   */
  public boolean getIsChecked()
  {
    return _isChecked;
  }

  public void setIsChecked(boolean isChecked)
  {
    _isChecked = isChecked;
  }

  public String getRefLabel()
  {
    return _refLabel;
  }

  public boolean getUseSpacer()
  {
    return _useSpacer;
  }

  public String getAdditionalDescription()
  {
    return _additionalDescription;
  }

  public boolean getIsDisabled()
  {
    return _isDisabled;
  }

  public boolean getIncludeInSelectAll()
  {
    return _includeInSelectAll;
  }

  public boolean getCommonCartridgeCompatible()
  {
    return _commonCartridgeCompatible;
  }

  public boolean getIsCheckbox()
  {
    return _isCheckbox;
  }

  public void setIsCheckbox(boolean isCheckbox)
  {
    _isCheckbox = isCheckbox;
  }

  public String getElementId()
  {
    return _elementId;
  }

  public void setElementId(String elementId)
  {
    _elementId = elementId;
  }

  public String getValue()
  {
    return _value;
  }

  public void setValue(String value)
  {
    _value = value;
  }
}
