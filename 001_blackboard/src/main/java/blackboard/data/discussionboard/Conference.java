package blackboard.data.discussionboard;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.data.Available;
import blackboard.data.BbFile;
import blackboard.data.BbObject;
import blackboard.data.Positionable;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.api.PublicAPI;

import java.io.Serializable;

/**
 * A discussion board conference belonging to a course, a group or the system.
 * 
 * 
 */
@PublicAPI
public class Conference extends BbObject implements Available, Positionable
{

    private static final long serialVersionUID = 4246732418847121558L;
    public static final DataType DATA_TYPE = new DataType(Conference.class);

    /**
     * Creates a Conference object
     * 
     */
    public Conference()
    {
        // Both ids start unset, so getType() reports SYSTEM for a new conference until setCourseId
        // is called. Setting only a group id makes getType() return null.
        _bbAttributes.setId(ConferenceDef.COURSE_ID, Id.UNSET_ID);
        _bbAttributes.setId(ConferenceDef.GROUP_ID, Id.UNSET_ID);
        _bbAttributes.setId(ConferenceDef.CONFERENCE_OWNER_ID, Id.UNSET_ID);
        _bbAttributes.setBbObject(ConferenceDef.CONFERENCE_OWNER, null);
        _bbAttributes.setString(ConferenceDef.AREA, null);
        // The icon defaults to BbFile.UNSET_FILE rather than null. A null icon is stored only
        // through an explicit setIcon(null).
        _bbAttributes.setObject(ConferenceDef.ICON, BbFile.UNSET_FILE);
        _bbAttributes.setBoolean(ConferenceDef.IS_AVAILABLE, true);
        _bbAttributes.setInteger(ConferenceDef.POSITION, -1);
        _bbAttributes.setString(ConferenceDef.TITLE, null);
        _bbAttributes.setFormattedText(ConferenceDef.DESCRIPTION, new FormattedText());
        _bbAttributes.setBbObject(ConferenceDef.STATUS, null);
        _bbAttributes.setString(ConferenceDef.MOST_RECENT_POST, null);
        // The post size and position statistics all start at 0, and nothing in this class
        // recalculates them. They change only through their setters.
        _bbAttributes.setInteger(ConferenceDef.MAX_POST_SIZE, 0);
        _bbAttributes.setInteger(ConferenceDef.MIN_POST_SIZE, 0);
        _bbAttributes.setInteger(ConferenceDef.AVG_POST_POSITION, 0);
        _bbAttributes.setInteger(ConferenceDef.AVG_POST_SIZE, 0);
    }

    /**
     * Retrieve an Owner object for this conference instance. If the stored owner is missing or
     * does not match the conference type, it is initialized from the conference type first.
     * 
     * @deprecated use the Type instead.
     * @return ConferenceOwner object representing the data that owns this conference
     */
    @Deprecated
    public ConferenceOwner getOwner()
    {
        ConferenceOwner conferenceOwner = (ConferenceOwner) _bbAttributes.getBbObject(ConferenceDef.CONFERENCE_OWNER);
        // The owner is rebuilt when none is stored, or when its owner name no longer matches
        // getType(), for example after a group id is set on a course conference. It is also
        // rebuilt when the owner id is null or equals this conference's id. Rebuilding calls
        // setOwner and setConferenceOwnerId, so this getter can change the object's attributes.
        if (conferenceOwner == null || !this.getType().getOwnerType().equals(conferenceOwner.getOwnerName())
                || getConferenceOwnerId() == null || getConferenceOwnerId().equals(getId()))
        {
            // If initialization throws KeyNotFoundException, the owner read before the attempt is
            // returned unchanged, which may be null.
            try
            {
                initConferenceOwner();
                // Re-read after initConferenceOwner(), because that method stores the new owner
                // through setOwner rather than returning it.
                conferenceOwner = (ConferenceOwner) _bbAttributes.getBbObject(ConferenceDef.CONFERENCE_OWNER);
            }
            catch (KeyNotFoundException e)
            {
                // nothing to see here, refrain from setting a null ConferenceOwner.
            }
        }

        return conferenceOwner;
    }

    /**
     * set Owner for this conference
     * 
     * @deprecated use the Type instead.
     * @param conferenceOwner
     *            the ConferenceOwner for this conference
     */
    @Deprecated
    public void setOwner(ConferenceOwner conferenceOwner)
    {
        _bbAttributes.setBbObject(ConferenceDef.CONFERENCE_OWNER, conferenceOwner);
    }

    /**
     * get the conference owner id for the current conference.
     * 
     * @deprecated use the Type instead.
     * @return Id of the conference owner
     */
    @Deprecated
    public Id getConferenceOwnerId()
    {
        return _bbAttributes.getSafeId(ConferenceDef.CONFERENCE_OWNER_ID);
    }

    /**
     * Set the conference owner id for the current conference.
     * 
     * @deprecated use the Type instead.
     * @param iOwnerId
     *            Id of the conference owner
     */
    @Deprecated
    public void setConferenceOwnerId(final Id iOwnerId)
    {
        _bbAttributes.setId(ConferenceDef.CONFERENCE_OWNER_ID, iOwnerId);
    }

    /**
     * Gets the course Id - this is the parent course id.If the
     * conference is a group conference (the conference itself belonging to a group), this
     * represents the course of which the group is a member. The group Id (if set) identifies the case
     * in which this is a group conference
     * 
     * @return Course Id the parent course id
     */
    public Id getCourseId()
    {
        return _bbAttributes.getId(ConferenceDef.COURSE_ID);
    }

    /**
     * setCourseId: when this conference is a course conference, it represents the course
     * that this conference belongs to. when the parent of this conference is a group, then this
     * course Id points to the course to which the group belongs;
     * 
     * @param iCourseId
     *            courseId
     */
    public void setCourseId(final Id iCourseId)
    {
        _bbAttributes.setId(ConferenceDef.COURSE_ID, iCourseId);
    }

    /**
     * get the conference owner type for the current conference.
     * 
     * @deprecated use the Type instead.
     * @return The type of the owning entity.
     */
    @Deprecated
    public ConferenceOwner.OwnerType getOwnerType()
    {
        // Goes through getOwner(), so asking for the owner type can also rebuild and store the
        // owner. Returns null when no owner is available.
        final ConferenceOwner owner = this.getOwner();
        return null == owner ? null : owner.getOwnerName();
    }

    /**
     * Gets the Type of this conference.
     * 
     * @return The Type of this conference, or null if only the group Id is set.
     */
    public Type getType()
    {
        // The course and group ids decide the type. Both valid gives GROUP, course only gives
        // COURSE, and neither gives SYSTEM. A group id without a course id matches no branch and
        // yields null; validate() reports the same combination.
        if (Id.isValid(getCourseId()) && Id.isValid(getGroupId()))
        {
            return Type.GROUP;
        }
        else if (Id.isValid(getCourseId()) && !Id.isValid(getGroupId()))
        {
            return Type.COURSE;
        }
        else if (!Id.isValid(getCourseId()) && !Id.isValid(getGroupId()))
        {
            return Type.SYSTEM;
        }
        return null;
    }

    
    /**
     * Gets the group Id - this is the parent group id.If the
     * conference is a group conference (the conference itself belonging to a group), this
     * represents the group of which this conference is a member.
     * 
     * @return Group Id the parent group id
     */    
	public Id getGroupId() {
		return _bbAttributes.getId(ConferenceDef.GROUP_ID);
	}

	/**
	 * Sets the associated group Id. If this is set, this conference is a group conference.
	 * 
	 * @param iGroupId identifier of the owning group
	 */
	public void setGroupId(Id iGroupId) {
		// Setting a valid group id while a course id is set turns this into a group conference per
		// getType(). An owner built earlier no longer matches, and getOwner() will rebuild it.
		_bbAttributes.setId(ConferenceDef.GROUP_ID, iGroupId);
	}    
    
    /**
     * Returns a String denoting the area for which this conference instance is displayed
     * 
     * @return String that represents the area
     */
    public String getArea()
    {
        return _bbAttributes.getSafeString(ConferenceDef.AREA);
    }

    /**
     * Set the area for which this conference will be displayed.
     * 
     * @param strArea
     *            String value of the area
     */
    public void setArea(String strArea)
    {
        _bbAttributes.setString(ConferenceDef.AREA, strArea);
    }

    
    /**
     * get the custom icon for this conference
     * 
     * @return BbFile that represents the custom icon for this conference.
     * 
     */
    public BbFile getIcon()
    {
        return (BbFile) _bbAttributes.getObject(ConferenceDef.ICON);
    }
    
    /**
     * set a custom icon for this conference
     * 
     * @param iconFile
     *            BbFile that represents the custom icon for this conference.
     * 
     */
    public void setIcon(BbFile iconFile)
    {
        _bbAttributes.setObject(ConferenceDef.ICON, iconFile);
    }

    /**
     * Indicates whether this conference is available for viewing.
     * 
     * @return true if this conference is available for viewing
     */
    @Override
    public boolean getIsAvailable()
    {
        return _bbAttributes.getBoolean(ConferenceDef.IS_AVAILABLE);
    }

    /**
     * Sets whether this conference is available for viewing.
     * 
     * @param bIsAvailable
     *            true available for viewing
     */
    @Override
    public void setIsAvailable(boolean bIsAvailable)
    {
        _bbAttributes.setBoolean(ConferenceDef.IS_AVAILABLE, bIsAvailable);
    }

    /**
     * Returns the position of this conference.
     * 
     * @return the position of this conference
     */
    @Override
    public int getPosition()
    {
        return _bbAttributes.getInteger(ConferenceDef.POSITION);
    }

    /**
     * Sets the position of this conference.
     * 
     * @param nPos
     *            new integer value
     */
    @Override
    public void setPosition(int nPos)
    {
        _bbAttributes.setInteger(ConferenceDef.POSITION, nPos);
    }

    /**
     * get a string representation of the title of this conference
     * 
     * @return string representation of the title of this name
     */
    public String getTitle()
    {
        return _bbAttributes.getSafeString(ConferenceDef.TITLE);
    }

    /**
     * set a string representation of the title of this conference
     * 
     * @param strTitle
     *            String that represents the name of the conference
     */
    public void setTitle(String strTitle)
    {
        _bbAttributes.setString(ConferenceDef.TITLE, strTitle);
    }

    /**
     * get the descriptive content of the conference
     * 
     * @return FormattedText that conatains descriptive text for the conference
     */
    public FormattedText getDescription()
    {
        return _bbAttributes.getSafeFormattedText(ConferenceDef.DESCRIPTION);
    }

    /**
     * set the descriptive conten for this conference
     * 
     * @param desc
     *            FormattedText instance containing the descriptive content for this conference
     */
    public void setDescription(FormattedText desc)
    {
        _bbAttributes.setFormattedText(ConferenceDef.DESCRIPTION, desc);
    }

    /**
     * Returns the DataType for this instance
     * 
     * @return DataType that represents conference this instance. Useful for type checking at
     *         runtime
     * @see blackboard.persist.PersistentObject.getDataType()
     */
    @Override
    public DataType getDataType()
    {
        return DATA_TYPE;
    }

    /**
     * Set the status for a particular conference.
     * 
     * @param status
     *            ConferenceStatus for the current conference
     */
    public void setStatus(ConferenceStatus status)
    {
        // The constructor stores null here, so getStatus() returns null until a status is set.
        _bbAttributes.setBbObject(ConferenceDef.STATUS, status);
    }

    /**
     * Get the status object associated with this conference.
     * 
     * @return the ConferenceStatus of this conference
     */
    public ConferenceStatus getStatus()
    {
        return (ConferenceStatus) _bbAttributes.getBbObject(ConferenceDef.STATUS);
    }

    /**
     * get the most recent post for conference
     * 
     * @return the most recent post
     */
    public String getMostRecentPost()
    {
        return _bbAttributes.getString(ConferenceDef.MOST_RECENT_POST);
    }

    /**
     * set the most recent post for this conference.
     */
    public void setMostRecentPost(String mostRecentPost)
    {
        _bbAttributes.setString(ConferenceDef.MOST_RECENT_POST, mostRecentPost);
    }

    /**
	 * Get min post size.
	 * 
	 * @deprecated
	 * @return minimum post size
	 */
    @Deprecated
    public int getMinPostSize()
    {
        return _bbAttributes.getInteger(ConferenceDef.MIN_POST_SIZE);
    }

    /**
	 * Set min post size.
	 * 
	 * @deprecated
	 * @param minPostSize
	 *            the min post size to set
	 */
    @Deprecated
    public void setMinPostSize(int minPostSize)
    {
        _bbAttributes.setInteger(ConferenceDef.MIN_POST_SIZE, minPostSize);
    }

    /**
	 * Get max post size.
	 * 
	 * @deprecated
	 * @return maximum post size
	 */
    @Deprecated
    public int getMaxPostSize()
    {
        return _bbAttributes.getInteger(ConferenceDef.MAX_POST_SIZE);
    }

    /**
	 * Set max post size.
	 * 
	 * @deprecated
	 * @param maxPostSize
	 *            the max post size to set
	 */
    @Deprecated
    public void setMaxPostSize(int maxPostSize)
    {
        _bbAttributes.setInteger(ConferenceDef.MAX_POST_SIZE, maxPostSize);
    }

    /**
     * get the average post size.
     * 
     * @deprecated
     * @return average post size.
     */
    @Deprecated
    public int getAvgPostSize()
    {
        return _bbAttributes.getInteger(ConferenceDef.AVG_POST_SIZE);
    }

    /**
     * set the average post size.
     * 
     * @deprecated
     * @param avgPostSize
     *            the average post size.
     */
    @Deprecated
    public void setAvgPostSize(int avgPostSize)
    {
        _bbAttributes.setInteger(ConferenceDef.AVG_POST_SIZE, avgPostSize);
    }

    /**
     * get the average post position.
     * 
     * @deprecated
     * @return average post position.
     */
    @Deprecated
    public int getAvgPostPosition()
    {
        return _bbAttributes.getInteger(ConferenceDef.AVG_POST_POSITION);
    }

    /**
     * set the average post position.
     * 
     * @deprecated
     * @param avgPostPosition
     *            the average post position.
     */
    @Deprecated
    public void setAvgPostPosition(int avgPostPosition)
    {
        _bbAttributes.setInteger(ConferenceDef.AVG_POST_POSITION, avgPostPosition);
    }

    /**
     * Runs some simple validation on the data.
     *
     * @throws ValidationException
     *            if there is invalid data or important missing data
     */
    @Override
    public void validate() throws ValidationException {
        // The exception is created only when the first warning is found. Every check still runs,
        // so all warnings reach the caller in one exception.
        ValidationException ve = null;

        // The limit is inclusive: a 255-character title passes and a 256-character title adds a
        // warning. A null title is not checked.
        if( getTitle() != null && getTitle().length() > 255){
            ve = helperAddWarningToVE(ve, new ValidationWarning("Name exceeds max length of 255 characters", "conference_main - name"));
        }

        // a group conference must also reference its course
        if(!Id.isValid(this.getCourseId()) && Id.isValid(this.getGroupId())) {
            ve = helperAddWarningToVE(ve, new ValidationWarning("Required fields not set properly", "If groups_pk1 is set the the crsmain_pk1 must be set too."));
        }

        if (ve != null){
            throw ve;
        }

    }

    /**
     * Creates the exception on first use and returns it. Callers must keep the returned reference,
     * since the argument may be null.
     */
    private ValidationException helperAddWarningToVE(ValidationException ve, ValidationWarning warning){
        if (ve == null) {
            ve = new ValidationException();
        }
        ve.addWarning(warning);
        return ve;
    }

    /**
     * Initializes conference owner values based on current conference settings.
     * 
     * @deprecated use the Type instead.
     * @throws KeyNotFoundException
     *             throws an exception if the conference is not recognized by the system
     */
    @Deprecated
    public void initConferenceOwner() throws KeyNotFoundException
    {
        // Returns early and changes nothing when the stored owner already matches getType() and
        // the recorded owner id equals this conference's id.
        ConferenceOwner conferenceOwner = (ConferenceOwner) _bbAttributes.getBbObject(ConferenceDef.CONFERENCE_OWNER);
        Type type = this.getType();
        if (conferenceOwner != null && type.getOwnerType().equals(conferenceOwner.getOwnerName())
                && getConferenceOwnerId() != null && getConferenceOwnerId().equals(getId()))
            return;

        // Every path below replaces the stored owner with a new object rather than updating the
        // old one.
        conferenceOwner = new ConferenceOwner();
        if (type.equals(Type.SYSTEM))
        {
            // A SYSTEM owner gets no owner id and keeps the unset id from the ConferenceOwner
            // constructor.
            conferenceOwner.setOwnerName(ConferenceOwner.OwnerType.SYSTEM);
        }
        else if (type.equals(Type.COURSE))
        {
            conferenceOwner.setOwnerName(ConferenceOwner.OwnerType.COURSE);
            conferenceOwner.setOwnerId(this.getCourseId());
        }
        else if (type.equals(Type.GROUP))
        {
            conferenceOwner.setOwnerName(ConferenceOwner.OwnerType.GROUP);
            // A group owner points at the group id, not the course id, although group conferences
            // also carry a course id.
            conferenceOwner.setOwnerId(this.getGroupId());
        }
        else
            throw new KeyNotFoundException("Conference has invalid data, ID = " + getId().toExternalString());
        // The owner shares this conference's id, and CONFERENCE_OWNER_ID is set to the same id.
        // The early return at the start of this method relies on that equality.
        conferenceOwner.setId(getId());
        // The owner keeps a back-reference to this conference, so the two objects refer to each
        // other.
        conferenceOwner.setConference(this);
        setOwner(conferenceOwner);
        setConferenceOwnerId(getId());
    }
    
    /**
	 * An enumerated type to represent the possible type of this conference.
	 */
	public static final class Type extends BbEnum implements Serializable 
	{    
        private static final long serialVersionUID = -8928296671750961858L;
        
        /** The data type of our owning object (for retrieval of the owning object) 
		 */
		private DataType _dataType = null; 

        /** The ownership type of this conference owner
         */
        private final ConferenceOwner.OwnerType _ownerType;

        /** A conference type for a course conference.  
		 */
        public static final Type COURSE = new Type( "COURSE_MAIN", 
                                                      Course.DATA_TYPE,
                                                      ConferenceOwner.OwnerType.COURSE); 
        /** A conference type for a group conference.  
		 */
        public static final Type GROUP = new Type( "GROUPS", 
                                                     Group.DATA_TYPE,
                                                     ConferenceOwner.OwnerType.GROUP);
        
        /** A conference type for a system conference.  
		 */
        public static final Type SYSTEM = new Type( "SYSTEM", 
                                                     Course.DATA_TYPE,
                                                     ConferenceOwner.OwnerType.SYSTEM);
        /**
		 * Private constructor.
		 * 
		 * @param enumFieldName
		 *            Name to uniquely identify this enumeration field
		 * @param dataType
		 *            Our owning data type.
		 * @param ownerType The ownership type for this conference owner.
		 */
        private Type(final String enumFieldName, 
                         final DataType dataType,
                         final ConferenceOwner.OwnerType ownerType){

			// The names COURSE_MAIN, GROUPS and SYSTEM match those of ConferenceOwner.OwnerType,
			// and each Type is paired with the owner type of the same name.
			super(enumFieldName);
			// SYSTEM is given Course.DATA_TYPE, the same as COURSE. toDataType() alone therefore
			// cannot tell a system conference from a course conference.
			_dataType = dataType;
            _ownerType = ownerType;
		}

		/**
		 * Returns all values of this enumeration.
		 * 
		 * @return Array of all valid conference types.
		 */
		public static Type[] getValues() 
        {
            return (Type[]) BbEnum.getValues(Type.class);
        }

        /**
         * Maps an external string to an enumeration field.
         * 
         * @param externalString
         *            External string to map to an enumeration field
         */
        public static Type fromExternalString(String externalString) throws IllegalArgumentException 
        {
            return (Type) BbEnum.fromExternalString(externalString, Type.class);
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

        /**
         * Returns the OwnerType enum associated with this object.
         * @deprecated use the Type instead.
         * @return The owner type.
         */
        @Deprecated
        public ConferenceOwner.OwnerType getOwnerType() {
            // getOwner() and initConferenceOwner() compare this value with the stored owner's name
            // to detect an owner that no longer fits the conference.
            return _ownerType;
        }
	}
}
