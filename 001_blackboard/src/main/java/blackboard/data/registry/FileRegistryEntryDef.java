package blackboard.data.registry;

/**
 * Attribute name added to the base key and value for a file-scoped entry.
 */
public interface FileRegistryEntryDef extends RegistryEntryDef
{
    /**
     * Field - id of the file for a file registry entry.
     */
    public static final String    FILE_ID = "FileId";
}
