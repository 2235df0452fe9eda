package blackboard.data.registry;

/**
 * Attribute names added to the base key and value for an entry scoped to one course.
 */
public interface CourseRegistryEntryDef extends RegistryEntryDef
{
    /**
     * Field - id of course for course registry entry.
     */
    public static final String    COURSE_ID         = "CourseId";

    /**
     * Field - row status for course registry entry.
     */
    public static final String    ROW_STATUS        = "RowStatus";
}
