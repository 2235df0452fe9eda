/*
 * Holds one calendar event of type course, institution or personal, with creator, course, start
 * and end times, title and description. All of these are kept in the inherited attribute store
 * under string keys. The constructor starts a new entry at the next whole hour, one hour long, by
 * calling the two static date helpers in order. validate gathers every problem into one exception
 * and throws only if at least one was found. For institution entries it instead rewrites the
 * course Id to the system course, which is loaded once and cached in a static field. Two static
 * factories build list filters on course Id or type.
 */
package blackboard.data.calendar;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.base.GenericFieldFilter;
import blackboard.base.ListFilter;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.service.ValidatorFactory;

import java.util.Calendar;

/**
 * <code>CalendarEntry</code> - an object to support events on a calendar.
 */
@PublicAPI 
public class CalendarEntry extends BbObject 
{
	// Serializable class
	private static final long serialVersionUID = -3933543124187951832L;

	public static final DataType DATA_TYPE = new DataType(CalendarEntry.class);

	/**
	 * Shared by all instances; getSystemCourseId fills it lazily, and it stays null while loading
	 * fails.
	 */
	private static Id SYSTEM_COURSE_ID = null;

	/**
	 * Type Member Constants
	 */
	public static final class Type extends BbEnum {
		public static final Type COURSE = new Type("COURSE");
		public static final Type INSTITUTION = new Type("INSTITUTION");
		public static final Type PERSONAL = new Type("PERSONAL");

    /**
     * A new entry with no explicit type is personal.
     */
    public static final Type DEFAULT = (Type)defineDefault(PERSONAL);

		private Type(String enumFieldName) 
		{
			super(enumFieldName);
		}

		public static Type[] getValues() 
		{
			return (Type[])BbEnum.getValues(Type.class);
		}

		public static Type fromExternalString(String externalString) throws IllegalArgumentException
		{
			return (Type)fromExternalString(externalString, Type.class); 
		}
	}

	/**
	 * Creates an entry with default values.
	 */
	public CalendarEntry()
	{	
		// Set Defaults
		Calendar calStartDate = Calendar.getInstance();
		// Order matters: initializeEndDate may move the start date, and the adjusted start is the
		// value stored below.
		initializeStartDate(calStartDate);
		Calendar calEndDate = Calendar.getInstance();
		initializeEndDate(calStartDate, calEndDate);
		// Ids start as UNSET_ID rather than null, so validate can test them with isSet.
		_bbAttributes.setId("CreatorUserId", Id.UNSET_ID);
		_bbAttributes.setId("CourseId", Id.UNSET_ID);
		_bbAttributes.setBbEnum("Type", CalendarEntry.Type.DEFAULT);
		_bbAttributes.setCalendar("StartDate", calStartDate);
		_bbAttributes.setCalendar("EndDate", calEndDate);
		_bbAttributes.setString("Title", null);
		_bbAttributes.setFormattedText("Description", new FormattedText());
	}

	static void initializeStartDate(Calendar calStartDate) {
		// set start date
		calStartDate.set(Calendar.MINUTE, 0);
		// roll changes the hour without carrying into the day. So 14:37 becomes 15:00, but 23:37
		// becomes 00:00 on the same date. Seconds and milliseconds are left as they were.
		calStartDate.roll(Calendar.HOUR_OF_DAY, 1);
	}

	static void initializeEndDate(Calendar calStartDate, Calendar calEndDate) {
		// set end date
		calEndDate.setTime(calStartDate.getTime());
		// The same rolling rule applies here: a 23:00 start rolls the end to 00:00 of that same
		// date, which is before the start.
		calEndDate.roll(Calendar.HOUR_OF_DAY, 1);
		
		// make sure end date is after start date
		if(calStartDate.after(calEndDate)) {
			// Trace for a 23:00 start: the end is 00:00, so the start moves to 00:00 and the end
			// rolls to 01:00. This keeps a one-hour span on the same date.
			calStartDate.setTime(calEndDate.getTime());
			calEndDate.roll(Calendar.HOUR_OF_DAY, 1);
		}
	}

	public Id getCreatorUserId() {
		return _bbAttributes.getSafeId("CreatorUserId");
	}

	public void setCreatorUserId(Id iCreatorUserId) {
		_bbAttributes.setId("CreatorUserId", iCreatorUserId);
	}

	public Id getCourseId() {
		return _bbAttributes.getSafeId("CourseId");
	}

	public void setCourseId(Id iCourseId) {
		_bbAttributes.setId("CourseId", iCourseId);
	}

	public Type getType() {
		return (Type)_bbAttributes.getBbEnum("Type");
	}

	public void setType(Type eType) {
		_bbAttributes.setBbEnum("Type", eType);
	}

	public Calendar getStartDate() {
		return _bbAttributes.getCalendar("StartDate");
	}

	public void setStartDate(Calendar startDate) {
		_bbAttributes.setCalendar("StartDate", startDate);
	}

	public Calendar getEndDate() {
		return _bbAttributes.getCalendar("EndDate");
	}

	public void setEndDate(Calendar endDate) {
		_bbAttributes.setCalendar("EndDate", endDate);
	}

	@Length(max = 255, message = "calendar.validation.title.length")
	public String getTitle() {
		return _bbAttributes.getSafeString("Title");
	}

	public void setTitle(String strTitle) {
		_bbAttributes.setString("Title", strTitle);
	}

	public FormattedText getDescription() {
		return _bbAttributes.getSafeFormattedText("Description");
	}

	public void setDescription(FormattedText desc) {
		_bbAttributes.setFormattedText("Description", desc);
	}

	@Override
	public DataType getDataType() {
		return DATA_TYPE;
	}

	@Override
	public void validate() throws ValidationException 
	{
		// Get the Bundle for error messages
		BundleManager bundleManager = BundleManagerFactory.getInstance();
		BbResourceBundle resourceBundle = bundleManager.getBundle("calendar");

		// Build the exception
		ValidationException ve = new ValidationException();

		// Warnings accumulate here; nothing is thrown until every check has run.
		if (!getCreatorUserId().isSet()) {
			ve.addWarning(new ValidationWarning(resourceBundle.getString("calendar.validation.warning.requiredField"), resourceBundle.getString("calendar.validation.warning1")));
		}

		// Course entries need a course Id, institution entries get the system course, and any
		// other type, personal by default, must have no course Id.
		if (getType() == Type.COURSE) {
			if (!getCourseId().isSet()) {
				ve.addWarning(new ValidationWarning(resourceBundle.getString("calendar.validation.warning.requiredField"), resourceBundle.getString("calendar.validation.warning2")));
			}
		} else if (getType() == Type.INSTITUTION) {
			// An institution entry is bound to the system course by changing its course Id here
			// rather than adding a warning, so validate modifies this object.
			Id systemId = getSystemCourseId();
			if (!systemId.equals(getCourseId()))
			{
				setCourseId(systemId);
			}
		} else {
			// personal item should not have courseid
			if (getCourseId().isSet()) {
				ve.addWarning(new ValidationWarning(resourceBundle.getString("calendar.validation.warning.disallowedField"), resourceBundle.getString("calendar.validation.warning3")));
			}
		}

		Calendar calStartDate = _bbAttributes.getCalendar("StartDate");
		Calendar calEndDate = _bbAttributes.getCalendar("EndDate");
		if ((null == calStartDate) || (null == calEndDate)) {
			ve.addWarning(new ValidationWarning(resourceBundle.getString("calendar.validation.warning.requiredField"), resourceBundle.getString("calendar.validation.warning4")));
		} else if (calEndDate.getTimeInMillis() <= calStartDate.getTimeInMillis())
		{
			// The end must be strictly later than the start; equal start and end times also draw a
			// warning.
			ve.addWarning(new ValidationWarning(resourceBundle.getString("calendar.validation.warning.invalidDate"), resourceBundle.getString("calendar.validation.warning5")));
		}

		// Annotation constraints, such as the 255-character title limit, are checked as well and
		// added under the invalid-value key.
		ConstraintViolation[] violations = ValidatorFactory.getInstance().validate(this);
		ve.addConstraintViolations("calendar.validation.warning.invalidValue", violations, resourceBundle);

		// Check for any warnings
		if (ve.getWarnings().size() > 0)
			throw ve;
	}

	private Id getSystemCourseId()
	{
		// If the load throws a PersistenceException, the error is logged and null is returned, so
		// the next call tries the load again.
		if (null == SYSTEM_COURSE_ID)
		{
			try {
				SYSTEM_COURSE_ID = CourseDbLoader.Default.getInstance().loadSystemCourse().getId();
			}
			catch (PersistenceException e) {
				LogServiceFactory.getInstance().logError("Failed to load system course", e);
			}
		}
		return SYSTEM_COURSE_ID;
	}

	public static final ListFilter createCourseIdFilter(Id targetCourseId) {
		// The filter compares the value returned by the named getter against the target Id using
		// EQUALS.
		return new GenericFieldFilter("getCourseId", CalendarEntry.class, targetCourseId, ListFilter.Comparison.EQUALS);
	}

	public static final ListFilter createTypeFilter(Type type) {
		return new GenericFieldFilter("getType", CalendarEntry.class, type, ListFilter.Comparison.EQUALS);
	}

}
