package blackboard.platform.extension;

/**
 * A set of extension points and extensions sharing a namespace.
 */
public interface Module
{
  String getNamespace();

  /**
   * moduleId is the id within this module, without the namespace prefix.
   */
  ExtensionPoint getExtensionPoint(String moduleId);

  Extension getExtension(String moduleId);
}
