package blackboard.data.registry;

import blackboard.data.BbObjectDef;

/**
 * The RegistryEntryDef interface contains constants that define the
 * RegistryEntry Bb object. The RegistryEntry class is mapped with the
 * following attributes:
 * 
 * <ul>
 * <li>Key - The name of the key stored in this context
 * <li>Value - The value held by this key
 * </ul>
 */
public interface RegistryEntryDef extends BbObjectDef
{
    /**
     * Field - unique value used to distiguish a value stored in the
     * registry.
     */
    public static final String KEY     = "Key";

    /**
     * Field - value of the known key in the registry.
     */
    public static final String VALUE   = "Value";

}
