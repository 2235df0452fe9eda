package blackboard.data.discussionboard;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

import java.io.Serializable;

/**
 * The owner of a conference: the course, group or system it belongs to.
 */
@PublicAPI
@Deprecated
@Prerelease
public class ConferenceOwner extends BbObject
{

    private static final long serialVersionUID = 7413466326181155725L;

    /**
     * Instance of DataType that represents this object
     */
    public static final DataType DATA_TYPE = new DataType(ConferenceOwner.class);

    /**
     * Held as a plain field, outside _bbAttributes. initConferenceOwner() sets it, so the owner
     * and its conference reference each other.
     */
    private Conference conference;

    /**
     * Set a conference reference for this conference owner
     * 
     * @param conference
     *            the parent conference for this owner instance
     */
    public void setConference(Conference conference)
    {
        this.conference = conference;
    }

    /**
     * Get parent conference for this instance of ConferenceOwner.
     * 
     * @return Conference that owns this instance.
     */
    public Conference getConference()
    {
        return conference;
    }

    /**
     * Creates a course owner with an unset owner id.
     * 
     */
    public ConferenceOwner()
    {
        // A new owner has an unset owner id and the COURSE owner name. initConferenceOwner()
        // overwrites the name, and for SYSTEM it leaves the id unset.
        _bbAttributes.setId(ConferenceOwnerDef.OWNER_ID, Id.UNSET_ID);
        _bbAttributes.setBbEnum(ConferenceOwnerDef.OWNER_NAME, OwnerType.COURSE);
    }

    /**
     * Get the id of the object that owns the conference.
     * 
     * @return Id of the owner object
     */
    public Id getOwnerId()
    {
        return _bbAttributes.getSafeId(ConferenceOwnerDef.OWNER_ID);
    }

    /**
     * set the owner id of the conference. This could be a course or a group id
     * 
     * @param iOwnerId
     *            Id of the owner object
     */
    public void setOwnerId(Id iOwnerId)
    {
        // Holds a course id or a group id depending on the owner name. Nothing in this class
        // checks that the id and the owner name agree.
        _bbAttributes.setId(ConferenceOwnerDef.OWNER_ID, iOwnerId);
    }

    /**
     * Get the type of the object that owns the conference.
     * 
     * @return OwnerType of the data object that owns the conference instance. This could be a
     *         course, group or system type
     */
    public OwnerType getOwnerName()
    {
        // The cast relies on only OwnerType values being stored under OWNER_NAME, which the
        // parameter type of setOwnerName ensures within this class.
        return (OwnerType) _bbAttributes.getBbEnum(ConferenceOwnerDef.OWNER_NAME);
    }

    /**
     * Set the type of the object that represents the conference's owner
     * 
     * @param strOwnerName
     *            the type of the object that owns this conference instance
     */
    public void setOwnerName(OwnerType strOwnerName)
    {
        _bbAttributes.setBbEnum(ConferenceOwnerDef.OWNER_NAME, strOwnerName);
    }
    
    /**
     * Returns the DataType for this instance
     * 
     * @return DataType that can be used at runtime to identifiy this object
     * @see blackboard.persist.PersistentObject.getDataType()
     */
    @Override
    public DataType getDataType()
    {
        return DATA_TYPE;
    }

    /**
     * An enumerated type to represent the possible owner type of a Conference.
     */
    @Deprecated
    public static final class OwnerType extends BbEnum implements Serializable
    {

        private static final long serialVersionUID = -8928296671750961858L;

        /**
         * The data type of our owning object (for retrieval of the owning object)
         */
        private DataType _dataType = null;

        /**
         * An owner type for a course conference.
         */
        public static final OwnerType COURSE = new OwnerType("COURSE_MAIN", Course.DATA_TYPE);

        /**
         * An owner type for a group conference.
         */
        public static final OwnerType GROUP = new OwnerType("GROUPS", Group.DATA_TYPE);

        /**
         * An owner type for a system conference.
         */
        public static final OwnerType SYSTEM = new OwnerType("SYSTEM", Course.DATA_TYPE);

        /**
         * Private constructor.
         * 
         * @param enumFieldName
         *            Name to uniquely identify this enumeration field
         * @param dataType
         *            Our owning data type.
         */
        private OwnerType(final String enumFieldName, final DataType dataType)
        {

            // The names COURSE_MAIN, GROUPS and SYSTEM are shared with Conference.Type, which maps
            // each of its values to the OwnerType of the same name.
            super(enumFieldName);
            // SYSTEM uses Course.DATA_TYPE like COURSE, so the data type does not distinguish the
            // two.
            _dataType = dataType;
        }

        /**
         * Returns all values of this enumeration.
         * 
         * @return Array of all valid owner types.
         */
        public static OwnerType[] getValues()
        {
            return (OwnerType[]) BbEnum.getValues(OwnerType.class);
        }

        /**
         * Maps an external string to an enumeration field.
         * 
         * @param externalString
         *            External string to map to an enumeration field
         */
        public static OwnerType fromExternalString(String externalString) throws IllegalArgumentException
        {
            return (OwnerType) BbEnum.fromExternalString(externalString, OwnerType.class);
        }

        /**
         * Returns the DataType of the owning object.
         * 
         * @return the owner's DataType
         */
        public DataType toDataType()
        {
            return _dataType;
        }
    }
}
