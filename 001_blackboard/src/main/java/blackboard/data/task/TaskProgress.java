package blackboard.data.task;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * This class constructs the task progress persistance framework and extends
 * BbObject.
 *
 *
 */
public class TaskProgress extends BbObject
{
    /**
     * Changing this value makes previously serialized TaskProgress instances fail to deserialize.
     */
    private static final long serialVersionUID = -3458200831282398234L;
    /** Database table for a <code>TaskProgress</code> */
    public static final DataType DATA_TYPE = new DataType(TaskProgress.class);

    /**
     * Enumeration class to define a task progress status with the following
     * options: NOT_STARTED, IN_PROGRESS, COMPLETED
     */
    public static final class Status extends BbEnum
    {
        /** Not Started state */
        public static final Status NOT_STARTED = new Status("NOT_STARTED", 1);

        /** In Progress state */
        public static final Status IN_PROGRESS = new Status("IN_PROGRESS", 2);

        /** Completed state */
        public static final Status COMPLETED = new Status("COMPLETED", 3);

        /** Default state */
        public static final Status DEFAULT = (Status) defineDefault(Status.NOT_STARTED);

        /** Integer ordering which indicates the status order. */
        private final int order;


        /**
         * Constructor for this enum class.
         *
         * @param enumFieldName
         *            The name of the enum field to create.
         */
        private Status(String enumFieldName, int order)
        {
            super(enumFieldName);
            // Ranks run NOT_STARTED 1, IN_PROGRESS 2, COMPLETED 3. compareTo reverses them.
            this.order = order;
        }

        /**
         * This function returns the list of possible values for this class.
         *
         * @return An array containing the enumeration options.
         */
        public static Status[] getValues()
        {
            return (Status[]) BbEnum.getValues(Status.class);
        }

        public String getName()
        {
            // Returns the enum field name, e.g. "COMPLETED", the same string fromName accepts.
            return super.toFieldName();

        }

        public static Status fromName(String name)
        {
            return (Status) fromFieldName(name, Status.class);
        }

        /**
         * Compares statuses by their order, in reverse.
         */
        @Override
        @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EQ_COMPARETO_USE_OBJECT_EQUALS", justification= "Functioning as designed. " +
                "Ordering based on order field is the whole purpose of this enum.")
        public int compareTo(Object obj2)
        {
            // The order is reversed. COMPLETED.compareTo(NOT_STARTED) gives 1 - 3 = -2, so
            // completed entries sort first. Unlike Task.Priority, a non-Status argument throws
            // ClassCastException and null throws NullPointerException.
            return ((Status) obj2).order - this.order;
        }

        /**
         * Gets the status from a given input string.
         *
         * @param externalString
         *            The value of the enumeration option.
         * @return The Status enumeration object.
         * @throws java.lang.IllegalArgumentException
         */
        public static Status fromExternalString(String externalString)
                throws IllegalArgumentException
        {
            return (Status) BbEnum.fromExternalString(externalString,
                    Status.class);
        }

    }

    /**
     * This method constructs a new instance of a <code>TaskProgress</code>
     * istance.
     */
    public TaskProgress()
    {
        // Task and user ids start unset, so validate fails until both are assigned.
        _bbAttributes.setId("TaskId", Id.UNSET_ID);
        _bbAttributes.setId("UserId", Id.UNSET_ID);
        _bbAttributes.setBbEnum("Status", Status.DEFAULT);
        // Priority uses the same default as Task, NORMAL, and is stored separately from the task's
        // own priority.
        _bbAttributes.setBbEnum("Priority", Task.Priority.DEFAULT);
    }

    /**
     * Retrieves the TaskId.
     *
     * @return The TaskId.
     */
    public Id getTaskId()
    {
        return _bbAttributes.getSafeId("TaskId");
    }

    /**
     * Sets the TaskId.
     *
     * @param iTaskId
     *            the TaskId.
     */
    public void setTaskId(Id iTaskId)
    {
        _bbAttributes.setId("TaskId", iTaskId);
    }

    /**
     * Retrieves the UserId.
     *
     * @return The UserId.
     */
    public Id getUserId()
    {
        return _bbAttributes.getSafeId("UserId");
    }

    /**
     * Sets the UserId.
     *
     * @param iUserId
     *            the UserId.
     */
    public void setUserId(Id iUserId)
    {
        _bbAttributes.setId("UserId", iUserId);
    }

    /**
     * Retrieves the priority.
     *
     * @return The priority.
     */
    public Task.Priority getPriority()
    {
        return (Task.Priority) _bbAttributes.getBbEnum("Priority");
    }

    /**
     * Sets the priority.
     *
     * @param ePriority
     *            the priority.
     */
    public void setPriority(Task.Priority ePriority)
    {
        _bbAttributes.setBbEnum("Priority", ePriority);
    }

    /**
     * Retrieves the task status.
     *
     * @return The status.
     */
    public Status getStatus()
    {
        return (Status) _bbAttributes.getBbEnum("Status");
    }

    /**
     * Sets the task status.
     *
     * @param eStatus
     *            the status.
     */
    public void setStatus(Status eStatus)
    {
        _bbAttributes.setBbEnum("Status", eStatus);
    }

    // @see blackboard.data.BbObject#getDataType()
    /**
     * Retrieves the object data type.
     *
     * @return The data type.
     */
    @Override
    public DataType getDataType()
    {
        return DATA_TYPE;
    }

    /**
     * Validate this object.
     *
     * @throws blackboard.data.ValidationException
     */
    @Override
    public void validate() throws ValidationException
    {
        BundleManager bundleManager = BundleManagerFactory.getInstance();
        BbResourceBundle resourceBundle = bundleManager.getBundle("tasks");

        // Both missing ids are reported together in a single exception rather than stopping at the
        // first.
        ValidationException ve = new ValidationException();
        if (!this.getTaskId().isSet())
        {
            ValidationWarning w = new ValidationWarning(resourceBundle.getString("tasks.validation.warning.fieldNotSet"), resourceBundle.getString("tasks.validation.warning4"));
            ve.addWarning(w);
        }
        if (!this.getUserId().isSet())
        {
            ValidationWarning w = new ValidationWarning(resourceBundle.getString("tasks.validation.warning.fieldNotSet"), resourceBundle.getString("tasks.validation.warning5"));
            ve.addWarning(w);

        }
        if (ve.getWarnings().size() > 0)
        {
            throw ve;
        }
    }

}
