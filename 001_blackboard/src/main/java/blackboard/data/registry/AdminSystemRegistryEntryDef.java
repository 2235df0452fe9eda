package blackboard.data.registry;

/**
 * The <strong>AdminSystemRegistryEntryDef</strong> interface contains constants
 * that define the attributes of an admin system registry entry, in addition to
 * the <strong>Key</strong> and <strong>Value</strong> attributes inherited from
 * RegistryEntryDef.
 */
public interface AdminSystemRegistryEntryDef extends RegistryEntryDef
{
  /**
   * Attribute - Used to determine if the SystemRegistry key can be modified via
   * the Admin interface.
   */
  public static final String CAN_BE_MODIFIED  = "CanBeModified";

}
