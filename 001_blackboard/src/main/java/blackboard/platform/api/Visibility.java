package blackboard.platform.api;

/**
 * Used to denote the visibility of an API.  Documented APIs are exposed to client systems and will be included in
 * the Service Provider Application Contract.  Undocumented APIs will be exposed to client systems, but will not be
 * included in the Application Contract.  Private APIs are not exposed to client systems.  The default is Documented.
 */
public enum Visibility
{
  /** Indicates that the API is publically documented. */
  Documented,
  /** Indicates that the API is not documented. */
  Undocumented,
  /** Indicates that the API is private and should not be called by client systems. */
  Private
}
