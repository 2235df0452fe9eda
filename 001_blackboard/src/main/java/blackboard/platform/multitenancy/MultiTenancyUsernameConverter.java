package blackboard.platform.multitenancy;

/**
 * Converts user names between the form users type (external) and the form stored (internal), for
 * installations serving several tenants. Registered at the extension point
 * "blackboard.platform.multiTenancyUsernameConverter".
 */
public interface MultiTenancyUsernameConverter
{
  /**
   * Maps a typed name to its stored form; the method below maps back.
   */
  public String getInternalRepresentation(String externalUsername);

  public String getExternalRepresentation(String internalUsername);
}
