package blackboard.data.registry;

/**
 * The SystemRegistryEntryDef interface contains constants that define the
 * SystemRegistryEntry Bb object. SystemRegistry mappings apply to the
 * SystemRegistryEntry as follows:
 * 
 * <ul>
 * <li> Key - The name of the key stored in this context
 * <li> Value - The value held by this key
 * </ul>
 */
public interface SystemRegistryEntryDef extends RegistryEntryDef
{
  /**
   * Attribute - Used to determine if the SystemRegistry key can be modified via
   * the Admin interface.
   */
  public static final String CAN_BE_MODIFIED  = "CanBeModified";

  /**
   * Attribute - The description of the known key in the system registry.
   */
  public static final String DESCRIPTION      = "Description";

  /**
   * Attribute - This is the longer-length value
   */
  public static final String LONG_VALUE       = "longValue";


}
