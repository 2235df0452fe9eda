package blackboard.platform.extension.source;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed module definition: its namespace with the extension points and extensions it declares.
 */
public class ModuleTemplate
{
  /**
   * Null when the definition has no namespace attribute or element.
   */
  private String _namespace;
  /**
   * Both lists are live and filled in place by the parser, in document order.
   */
  private final List<ExtensionTemplate> _extensionPoints = new ArrayList<ExtensionTemplate>();
  private final List<ExtensionTemplate> _extensions = new ArrayList<ExtensionTemplate>();

  public String getNamespace()
  {
    return _namespace;
  }

  public void setNamespace( String namespace )
  {
    _namespace = namespace;
  }

  public List<ExtensionTemplate> getExtensionPoints()
  {
    return _extensionPoints;
  }

  /**
   * @return the extension declarations, mostly {@link ExtensionImplTemplate}s
   */
  public List<ExtensionTemplate> getExtensions()
  {
    return _extensions;
  }
}
