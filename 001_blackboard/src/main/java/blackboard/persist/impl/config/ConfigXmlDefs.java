package blackboard.persist.impl.config;

/**
 * Element and attribute names of the persistence binding configuration files.
 */
public interface ConfigXmlDefs
{
  String BINDING = "binding";
  String APP_NAME = "app-name";
  String KIND = "kind";
  String TYPES = "types";
  String VERSIONS = "versions";
  /**
   * A binding's impl value is the class name DataObjectBindings returns for a match.
   */
  String IMPL = "impl";
  /** Wildcard matching every database type or version. */
  String ANY = "*";
}
