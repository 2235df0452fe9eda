package blackboard.platform.extension;

/**
 * Creates the instances of an extension whose class is a factory rather than the implementation.
 */
public interface ExtensionFactory<T>
{
  /**
   * Receives the extension being created, so its properties can shape the instance.
   */
  T newInstance(Extension ext) throws Exception;
}
