package blackboard.platform.gate.service;

/**
 * A tool that a {@link ToolsModuleManager} adds to the tools module: its handle, label and URL.
 */
public class RegisteredToolsModuleTool
{
  private final String _handle;
  private final String _label;
  private final String _url;

  /**
   * Values are kept exactly as given, with no null or format checks.
   */
  public RegisteredToolsModuleTool( String handle, String label, String url )
  {
    _handle = handle;
    _label = label;
    _url = url;
  }

  public String getHandle()
  {
    return _handle;
  }

  public String getLabel()
  {
    return _label;
  }

  public String getUrl()
  {
    return _url;
  }
}
