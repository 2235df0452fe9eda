package blackboard.platform.extension;

/**
 * A named point that {@link Extension extensions} implement; every extension of the point must be of
 * {@link #getExtensionType()}.
 */
public interface ExtensionPoint
{
  /**
   * @return the module namespace plus the point id
   */
  String getUniqueIdentifier();

  /**
   * Its namespace prefixes the unique identifier.
   */
  Module getModule();

  Class<?> getExtensionType();
}
