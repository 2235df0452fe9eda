package blackboard.data.registry;

/**
 * The UserRegistryEntryDef interface contains constants that define the
 * UserRegistryEntry Bb object. UserRegistry mappings apply to the
 * UserRegistryEntry as follows:
 * <ul>
 *  <li><strong>UserId</strong> - The userId associated with this particular registry key.</li>
 *  <li><strong>RowStatus</strong> - The status of this registry key.</li>
 *  <li><strong>Key</strong> - The registry key type.</li>
 *  <li><strong>Value</strong> - The registry key value.</li>
 *  <li><strong>isRequired</strong>- boolean attribute - if false, then user has made override 
 *  against the registry value.</li>
 *  <li><strong>longValue</strong> - The longer-length registry key value.</li>
 *  </ul>
 */
public interface UserRegistryEntryDef extends RegistryEntryDef
{
  /**
   * Attribute - longer-length value
   */
  public static final String LONG_VALUE = "longValue";

  /**
   * Attribute - whether the value is required
   */
  public static final String IS_REQUIRED = "isRequired";

  /**
   * Attribute - The row status.
   */
  public static final String ROW_STATUS   = "RowStatus";

  /**
   * Attribute - UserId for a registry entry.
   */
  public static final String USER_ID   = "UserId";
}
