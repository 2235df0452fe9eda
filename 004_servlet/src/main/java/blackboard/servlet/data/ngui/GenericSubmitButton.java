package blackboard.servlet.data.ngui;

/**
 * A button of a submit step: the primary button submits the form; the others follow a URL or run
 * a script.
 */
public class GenericSubmitButton
{
  private final String _label;
  private final String _url;
  private final String _onClick;
  private final boolean _isPrimary;
  /** Whether the URL opens in the top frame. */
  private boolean _explicitlyUseTop;
  /** Instructions describing what the button does. */
  private String _instruction;
  /** Key of the "button.<key>.helpkey" bundle entry describing the button. */
  private String _helpKey;

  /**
   * Label, URL, script and primary flag are fixed here; top frame use, instruction and help key
   * are optional, set afterwards, and read false or null until then.
   */
  public GenericSubmitButton(String label, String url, String onClick, boolean isPrimary)
  {
    _label = label;
    _url = url;
    _onClick = onClick;
    _isPrimary = isPrimary;
  }

  public String getLabel()
  {
    return _label;
  }

  public String getUrl()
  {
    return _url;
  }

  public String getOnClick()
  {
    return _onClick;
  }

  public boolean getIsPrimary()
  {
    return _isPrimary;
  }

  public boolean getExplicitlyUseTop()
  {
    return _explicitlyUseTop;
  }

  public void setExplicitlyUseTop(boolean explicitlyUseTop)
  {
    _explicitlyUseTop = explicitlyUseTop;
  }

  public String getInstruction()
  {
    return _instruction;
  }

  public void setInstruction(String instruction)
  {
    _instruction = instruction;
  }

  public String getHelpKey()
  {
    return _helpKey;
  }

  public void setHelpKey(String helpKey)
  {
    _helpKey = helpKey;
  }
}
