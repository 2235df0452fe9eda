package blackboard.data.registry;

/**
 * Attribute name added to the base key and value for a forum-scoped entry.
 */
public interface ForumRegistryEntryDef extends RegistryEntryDef
{
    /**
     * Field - id of the parent forum.
     */
    public static final String FORUM_ID = "ForumId";
}
