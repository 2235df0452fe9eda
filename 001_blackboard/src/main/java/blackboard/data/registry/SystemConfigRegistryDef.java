package blackboard.data.registry;

/**
 * Attribute names for the hostname and the raw properties text of a system config entry.
 */
public interface SystemConfigRegistryDef extends RegistryEntryDef
{
        /**
         * Field - config properties of the Bb system config registry entry.
         */
        public static final String BB_CONFIG_PROPS = "BbConfigProps";
        
        /**
         * Field - host of the Bb system config registry entry.
         */
        public static final String HOSTNAME = "HostName";
    
}
