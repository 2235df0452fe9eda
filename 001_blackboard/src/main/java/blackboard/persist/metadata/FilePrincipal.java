package blackboard.persist.metadata;

/**
 * Finds the content system principal for an object whose files are related to it; provided by
 * extensions.
 */
public interface FilePrincipal
{
  /** @return the principal id for the object, or null if the provider does not handle it. */
  String findPrincipal(Object obj);
}
