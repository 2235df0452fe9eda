package blackboard.data.task;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.base.GenericFieldFilter;
import blackboard.base.ListFilter;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.validation.constraints.NotEmpty;
import blackboard.platform.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;

/**
 * This class defines the Task single object persistance framework and extends
 * BbObject.
 *
 *
 */
public class Task extends BbObject
{
    /**
     * Changing this value makes previously serialized Task instances fail to deserialize, so keep
     * it fixed while the serialized form stays compatible.
     */
    private static final long serialVersionUID = -1570381380348708249L;

    /** Database table for a <code>Task</code> */
    public static final DataType DATA_TYPE = new DataType(Task.class);

    /**
     * Enumeration class to define task priority with the following
     * LOW, NORMAL, HIGH
     */
    public static final class Priority extends BbEnum
    {
        /** Low priority */
        public static final Priority LOW = new Priority("LOW", 1);

        /** Normal priority */
        public static final Priority NORMAL = new Priority("NORMAL", 2);

        /** High priority */
        public static final Priority HIGH = new Priority("HIGH", 3);

        /** Default priority */
        public static final Priority DEFAULT = (Priority) defineDefault(Priority.NORMAL);

        /** Integer ordering which indicates the priority order. */
        private final int order;


        /**
         * Constructor for this enum class.
         *
         * @param enumFieldName
         *            The name of the enum field to create.
         */
        private Priority(String enumFieldName, int order)
        {
            super(enumFieldName);
            // Sorting uses only this rank: LOW 1, NORMAL 2, HIGH 3. Keep new values in a small
            // range so the subtraction in compareTo cannot overflow.
            this.order = order;
        }

        public String getName()
        {
            // Returns the enum field name, e.g. "HIGH", the same string getFromName accepts.
            return super.toFieldName();

        }

        public static Priority getFromName(String name)
        {
            return (Priority) fromFieldName(name, Priority.class);
        }

        /**
         * This function returns the list of possible values for this class.
         *
         * @return An array containing the enumeration options.
         */
        public static Priority[] getValues()
        {
            return (Priority[]) BbEnum.getValues(Priority.class);
        }

        /**
         * Gets the Task Priority from a input string.
         *
         * @param externalString
         *            The value of the enumeration option.
         * @throws java.lang.IllegalArgumentException
         * @return The enumeration option.
         */
        public static Priority fromExternalString(String externalString)
                throws IllegalArgumentException
        {
            return (Priority) BbEnum.fromExternalString(externalString,
                    Priority.class);
        }

        /**
         * Compares priorities by their order; non-priority objects compare as equal.
         */
        @Override
        @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EQ_COMPARETO_USE_OBJECT_EQUALS", justification= "Functioning as designed. " +
                "Ordering based on order field is the whole purpose of this enum.")
        public int compareTo(Object obj)
        {
            // A null argument or a non-Priority object compares as equal instead of throwing.
            if(!(obj instanceof Priority))
            {
                return 0;
            }

            // A positive result means this priority ranks higher, e.g. HIGH against LOW gives 3 -
            // 1 = 2.
            return order - ((Priority)obj).order;
        }

    }

    /**
     * Defines the type of task.:
     * COURSE: this is a course related task.
     * PERSONAL: this task is user created.
     */
    public static final class Type extends BbEnum
    {
        private static final long serialVersionUID = 5975867772744877806L;

        /** Group task */
        public static final Type GROUP = new Type("GROUP");

        /** Course task */
        public static final Type COURSE = new Type("COURSE");

        /** Personal task */
        public static final Type PERSONAL = new Type("PERSONAL");

        /** Default task */
        public static final Type DEFAULT = (Type) defineDefault(Type.PERSONAL);

        /**
         * Constructor.
         *
         * @param enumFieldName
         */
        private Type(String enumFieldName)
        {
            super(enumFieldName);
        }

        /**
         * This function returns the list of possible values for this class.
         *
         * @return An array containing the enumeration options.
         */
        public static Type[] getValues()
        {
            return (Type[]) BbEnum.getValues(Type.class);
        }

        /**
         * Gets the Task Type from a input string.
         *
         * @param externalString
         *            The value of the enumeration option.
         * @throws java.lang.IllegalArgumentException
         * @return The enumeration option.
         */
        public static Type fromExternalString(String externalString)
                throws IllegalArgumentException
        {
            return (Type) BbEnum.fromExternalString(externalString, Type.class);
        }
    }

    /**
     * This method constructs and initializes a <code>Task</code> object
     */
    public Task()
    {
        // Attribute keys are matched as literal strings, with mixed case ("groupId", "status",
        // "updatedUserId"). Each getter and setter must use exactly the same spelling as here.
        _bbAttributes.setId("CreatorUserId", Id.UNSET_ID);
        _bbAttributes.setId("CourseId", Id.UNSET_ID);
        // A new task is due at the moment it was constructed until setDueDate is called.
        _bbAttributes.setCalendar("DueDate", Calendar.getInstance());
        _bbAttributes.setFormattedText("Description", new FormattedText());
        _bbAttributes.setId("groupId", Id.UNSET_ID);
        _bbAttributes.setBbEnum("Priority", Priority.DEFAULT);
        // Status starts unset rather than at Status.DEFAULT, so getStatus returns null on a fresh
        // Task.
        _bbAttributes.setBbEnum("status", null);
        _bbAttributes.setBbEnum("Type", Type.DEFAULT);
        // Title starts null; the @NotEmpty rule on getTitle reports it until a title is set.
        _bbAttributes.setString("Title", null);
        _bbAttributes.setId("updatedUserId", null);
    }

    /**
     * Gets the CreatorUserId.
     *
     * @return The CreatorUserId.
     */
    public Id getCreatorUserId()
    {
        return _bbAttributes.getSafeId("CreatorUserId");
    }

    /**
     * Sets the CreatorUserId.
     *
     * @param iCreatorUserId
     *            the CreatorUserId.
     */
    public void setCreatorUserId(Id iCreatorUserId)
    {
        _bbAttributes.setId("CreatorUserId", iCreatorUserId);
    }

    /**
     * Sets the UpdaterUserId.
     *
     * @param updaterUserId
     *            the UpdaterUserId.
     */
    public void setUpdaterUserId(Id updaterUserId)
    {
        _bbAttributes.setId("updatedUserId", updaterUserId);
    }

    /**
     * Gets the UpdaterUserId.
     *
     * @return The UpdaterUserId.
     */
    public Id getUpdaterUserId()
    {
        return _bbAttributes.getSafeId("updatedUserId");
    }

    /**
     * Retrieves the CourseId.
     *
     * @return The CourseId.
     */
    public Id getCourseId()
    {
        return _bbAttributes.getSafeId("CourseId");
    }

    /**
     * Sets the CourseId.
     *
     * @param iCourseId
     *            the CourseId.
     */
    public void setCourseId(Id iCourseId)
    {
        _bbAttributes.setId("CourseId", iCourseId);
    }

    /**
     * Retrieves the GroupId.
     *
     * @return The GroupId.
     */
    public Id getGroupId()
    {
        return _bbAttributes.getSafeId("groupId");
    }

    /**
     * Sets the GroupId.
     *
     * @param groupId
     *            the GroupId.
     */
    public void setGroupId(Id groupId)
    {
        _bbAttributes.setId("groupId", groupId);
    }

    /**
     * Retrieves the Priority.
     *
     * @return The Priority.
     */
    @NotNull(bundle = "tasks", message = "tasks.validation.priority")
    public Priority getPriority()
    {
        // This returns null after setPriority(null). PriorityDueDateComparator dereferences the
        // result, so sorted tasks need a priority.
        return (Priority) _bbAttributes.getBbEnum("Priority");
    }

    /**
     * Sets the task progress status.
     *
     * @param status
     *            The status
     */
    public void setStatus(TaskProgress.Status status)
    {
        _bbAttributes.setBbEnum("status", status);
    }

    /**
     * Retrieves the task progress status.
     *
     * @return The status.
     */
    public TaskProgress.Status getStatus()
    {
        return (TaskProgress.Status) _bbAttributes.getBbEnum("status");
    }

    /**
     * Sets the Task Priority.
     *
     * @param ePriority
     *            The task priority
     */
    public void setPriority(Priority ePriority)
    {
        _bbAttributes.setBbEnum("Priority", ePriority);
    }

    /**
     * Retrieves the TaskType.
     *
     * @return The TaskType.
     */
    public Type getType()
    {
        return (Type) _bbAttributes.getBbEnum("Type");
    }

    /**
     * Sets the TaskType.
     *
     * @param eType
     *            the TaskType.
     */
    public void setType(Type eType)
    {
        _bbAttributes.setBbEnum("Type", eType);
    }

    /**
     * Retrieves the Title.
     *
     * @return The Title.
     */
    @NotEmpty(bundle = "tasks", message = "tasks.validation.title")
    public String getTitle()
    {
        return _bbAttributes.getSafeString("Title");
    }

    /**
     * Sets the Title.
     *
     * @param strTitle
     *            the Title.
     */
    public void setTitle(String strTitle)
    {
        _bbAttributes.setString("Title", strTitle);
    }

    /**
     * Retrieves the DueDate.
     *
     * @return The DueDate.
     */
    @NotNull(bundle = "tasks", message = "tasks.validation.duedate")
    public Calendar getDueDate()
    {
        // Unlike the "safe" getters, this can return null after setDueDate(null). The comparator
        // below needs a non-null value.
        return _bbAttributes.getCalendar("DueDate");
    }

    /**
     * Sets the DueDate.
     *
     * @param cDueDate
     *            the DueDate.
     */
    public void setDueDate(Calendar cDueDate)
    {
        _bbAttributes.setCalendar("DueDate", cDueDate);
    }

    /**
     * Retrieves the Description.
     *
     * @return The Description.
     */
    public FormattedText getDescription()
    {
        return _bbAttributes.getSafeFormattedText("Description");
    }

    /**
     * Sets the Description.
     *
     * @param desc
     *            the Description.
     */
    public void setDescription(FormattedText desc)
    {
        _bbAttributes.setFormattedText("Description", desc);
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
        ValidationException ve = new ValidationException();
        // Every check adds a warning, and the exception is thrown once at the end. A caller sees
        // all problems at once, not just the first.
        if (!this.getCreatorUserId().isSet())
        {
            ValidationWarning w = new ValidationWarning(resourceBundle.getString("tasks.validation.warning.fieldNotSet"), resourceBundle.getString("tasks.validation.warning1"));
            ve.addWarning(w);
        }
        // A COURSE task must carry a course id. Any other type, including a null type, must not
        // carry one.
        if (this.getType() == Type.COURSE)
        {
            if (!this.getCourseId().isSet())
            {
                ValidationWarning w = new ValidationWarning(resourceBundle.getString("tasks.validation.warning.fieldNotSet"), resourceBundle.getString("tasks.validation.warning2"));
                ve.addWarning(w);
            }
        } else if (this.getCourseId().isSet())
        {
            ValidationWarning w = new ValidationWarning(resourceBundle.getString("tasks.validation.warning.invalidField"), resourceBundle.getString("tasks.validation.warning3"));
            ve.addWarning(w);
        }

        // The exception is thrown only if at least one warning was added. Otherwise validation
        // passes silently.
        if (ve.getWarnings().size() > 0)
        {
            throw ve;
        }
    }

    /**
     * Creates a list filter.
     *
     * @param targetCourseId
     *            The target course id to search
     * @return A list filter.
     */
    public static final ListFilter createCourseIdFilter(Id targetCourseId)
    {
        // The string names the getter getCourseId. Keep it in step if that method is ever renamed.
        return new GenericFieldFilter("getCourseId", Task.class, targetCourseId,
                ListFilter.Comparison.EQUALS);
    }

    /**
   * @see java.util.Comparator
   */
    public static class PriorityDueDateComparator implements
            Comparator<Task>, Serializable
    {
        private static final long serialVersionUID = 3293110265122050174L;

        /**
         * Both tasks need a non-null priority and due date, or this throws NullPointerException.
         */
        public int compare(Task o1, Task o2)
        {
            // Negation puts higher priority first. HIGH against NORMAL gives 3 - 2 = 1, which
            // becomes -1, so HIGH sorts ahead.
            int result = -1 * o1.getPriority().compareTo(o2.getPriority());
            // Equal priorities fall back to due date ascending, so the earlier due date comes
            // first.
            return result == 0 ? o1.getDueDate().compareTo(o2.getDueDate())
                    : result;
        }
    }

}
