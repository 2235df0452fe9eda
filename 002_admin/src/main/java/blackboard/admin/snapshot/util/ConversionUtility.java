/*
 * Translates between the text, integer codes and enum values used by snapshot import data and the
 * platform's user, course, membership and row-status types. Most integer converters are fixed
 * switch or if chains over the public constants below. Each string converter first normalises its
 * key with prepKey and then looks it up in a HashMap. Those maps are filled once per instance by
 * loadDefaultValues from the constructors, so they must exist before any string method runs. For
 * most string converters an unknown key is settled by the parse.allow.default setting, which
 * chooses between the type's DEFAULT and a ValidationException with a localized field warning.
 * Institution roles go through the portal role loader, and static helpers cover booleans, password
 * encoding and merging Results.
 */
package blackboard.admin.snapshot.util;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.IAdminObject.RowStatus;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.admin.snapshot.config.ConfigurationManager;
import blackboard.admin.snapshot.persist.Results;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.course.Course;
import blackboard.data.course.Course.Duration;
import blackboard.data.course.Course.Enrollment;
import blackboard.data.course.Course.NavStyle;
import blackboard.data.course.Course.Pace;
import blackboard.data.course.Course.ServiceLevel;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseMembership.Role;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.data.user.User.EducationLevel;
import blackboard.data.user.User.InstRole;
import blackboard.data.user.User.SystemRole;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.StringUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Utility method for parsing legacy bb data.
 */
public class ConversionUtility
	{
	// System role enumeration constants
	public static final int ENUM_SYSTEM_ADMINISTRATOR = 0;
	public static final int ENUM_SYSTEM_SUPPORT = 1;
	public static final int ENUM_COURSE_CREATOR = 2;
	public static final int ENUM_ACCOUNT_ADMINISTRATOR = 3;
	public static final int ENUM_NONE = 4;
	public static final int ENUM_COURSE_SUPPORT = 5;
	public static final int ENUM_USER = 6;
	public static final int ENUM_SYSTEM_OBSERVER = 7;
	public static final int ENUM_SYSTEM_GUEST = 8;
	public static final int ENUM_INTEGRATION = 9;
	public static final int ENUM_PORTAL = 10;
	/**
	 * Code 14 follows 10 with no constants for 11 to 13, so intToSystemRole maps those values to
	 * SystemRole.DEFAULT.
	 */
	public static final int ENUM_LMS_INTEGRATION_ADMIN = 14;
	
	// Institution role enumeration constants
	public static final int ENUM_STUDENT = 0;
	/**
	 * These institution codes reuse the same numbers as the system role codes above, for example 0
	 * is both ENUM_SYSTEM_ADMINISTRATOR and ENUM_STUDENT, so a number means something only
	 * together with the converter it is passed to.
	 */
	public static final int ENUM_FACULTY = 1;
	public static final int ENUM_STAFF = 2;
	public static final int ENUM_ALUMNI = 3;
	public static final int ENUM_PROSPECTIVE_STUDENT = 4;
	public static final int ENUM_INST_GUEST = 5;
	public static final int ENUM_OTHER = 6;
	public static final int ENUM_INST_OBSERVER = 7;
	/**
	 * No institution constant exists for 8, so intToInstitutionRoleSz treats 8 like any unknown
	 * code.
	 */
	public static final int ENUM_ROLE_9 = 9;
	public static final int ENUM_ROLE_10 = 10;
	public static final int ENUM_ROLE_11 = 11;
	public static final int ENUM_ROLE_12 = 12;
	public static final int ENUM_ROLE_13 = 13;
	public static final int ENUM_ROLE_14 = 14;
	public static final int ENUM_ROLE_15 = 15;
	public static final int ENUM_ROLE_16 = 16;
	public static final int ENUM_ROLE_17 = 17;
	public static final int ENUM_ROLE_18 = 18;
	public static final int ENUM_ROLE_19 = 19;
	public static final int ENUM_ROLE_20 = 20;

	// Gender enumeration constants
	public static final int ENUM_NOT_DISCLOSED = 0;
	public static final int ENUM_FEMALE = 1;
	public static final int ENUM_MALE = 2;

	// Duration constants
	public static final int ENUM_CONTINUOUS = 0;
	public static final int ENUM_DATE_RANGE = 1;
	public static final int ENUM_FIXED_NUM_DAYS = 2;
	public static final int ENUM_USE_TERM = 3;

	// Pace constants
	public static final int ENUM_INSTRUCTOR_LED = 0;
	public static final int ENUM_SELF_PACED = 1;

	// Enrollment constants
	public static final int ENUM_INSTRUCTOR_LED_ENROLLMENT = 0;
	public static final int ENUM_SELF_ENROLLMENT = 1;	
	public static final int ENUM_EMAIL_ENROLLMENT = 2;

	// Service level type constants
	public static final int ENUM_FULL = 0;
	public static final int ENUM_COMMUNITY = 1;
	public static final int ENUM_REGISTERED = 2;
	public static final int ENUM_TEST_DRIVE = 3;

	// Course role constants
	public static final int ENUM_NONE_CODE = 0;
	/**
	 * Course role codes are not contiguous: 4, 5 and 7 have no constant and
	 * intToCourseMembershipRole returns Role.DEFAULT for them, while 10 marks a custom role
	 * identified by a separate role id.
	 */
	public static final int ENUM_STUDENT_CODE = 1;
	public static final int ENUM_INSTRUCTOR_CODE = 2;
	public static final int ENUM_COURSE_BUILDER_CODE = 3;
	public static final int ENUM_TEACHING_ASSISTANT_CODE = 6;
	public static final int ENUM_GRADER_CODE = 8;
	public static final int ENUM_GUEST_CODE = 9;
	public static final int ENUM_CUSTOM_CODE = 10;

	// Null is used to indicate no value was set for attribute settings
	public static final int ENUM_NULL = -1;
	
	/**
	 * These maps stay null until loadDefaultValues fills them. Their keys are trimmed lowercase
	 * strings, because every lookup key passes through prepKey first.
	 */
	private Map<String, Course.ServiceLevel> _serviceLevelMapping;
	private Map<String, Course.Duration> _durationMapping;
	private Map<String, Course.Pace> _paceMapping;
	private Map<String, Course.Enrollment> _enrollmentMapping;
	private Map<String, CourseMembership.Role> _courseRoleMapping;
	private Map<String, SystemRole> _systemRoleMapping;
	/**
	 * Reverse table used for output; it holds one spelling per role even where the forward table
	 * accepts several.
	 */
	private Map<SystemRole, String> _systemRoleSZMapping;  
	private Map<String, User.Gender> _genderMapping;
	private Map<String, User.EducationLevel> _educationLevelMapping;
	private Map<EducationLevel, String> _educationLevelSZMapping;  
	/**
	 * Consulted only as a second attempt in stringToInstitutionRole, after a direct portal role id
	 * lookup has failed.
	 */
	private Map<String, User.InstRole> _institutionRoleMapping;
	private Map<String, NavStyle> _navStyleMapping;
	private Map<String, RowStatus> _rowStatusMapping;
	
	public final static String HASH_ALGORITHM = "MD5";
	/**
	 * Read on every unknown-key lookup to fetch parse.allow.default, so a change to that setting
	 * takes effect without rebuilding this object.
	 */
	private final ConfigurationManager _cfgMgr;
	/**
	 * A constructor using the given configuration manager
	 * @param cfgMgr
	 */
	public ConversionUtility(ConfigurationManager cfgMgr)
		{
		_cfgMgr = cfgMgr;
		// Builds every lookup map; without this call each string converter would fail on a null
		// map.
		loadDefaultValues();		
		}
	
	/**
	 * A default constructor using a default configuration manager
	 */
	public ConversionUtility()
		{
		// Built from an empty Properties set; which setting values the manager then reports is
		// decided inside ConfigurationManager.
		_cfgMgr = ConfigurationManager.getInstance(new Properties());
		loadDefaultValues();
		}
	/**
	 * Treats null, empty, and the tokens 0, N, No and false in any letter case as false, and every
	 * other string as true; for example "Y", "yes", "2" and "maybe" all give true. Since an unset
	 * parse.allow.default arrives here as null, an absent setting disables defaulting.
	 */
	public static boolean getBoolean(String val)
		{
		if(val==null || val.length() ==0 || val.equalsIgnoreCase("0") || val.equalsIgnoreCase("N") || val.equalsIgnoreCase("No") || val.equalsIgnoreCase("false") )
			return false;
		else
			return true;
		}
	/**
	 * Convert a boolean to 'y' or 'n'
	 * @param val
	 * @return String
	 */
	public static String booleanToYN(boolean val)
		{
		// Pairs with getBoolean: "n" reads back as false and "y" as true.
		if(val)
			return "y";
		else
			return "n";
		}
	/**
	 * Convert a boolean to an integer
	 * @param val
	 * @return int
	 */
	public static int booleanToInt(boolean val)
		{
		// Pairs with getBoolean as well: "0" reads back as false and "1" as true.
		if(val)
			return 1;
		else
			return 0;
		}
	
	public final int integerToInt(Integer val)
		{
		// A null wrapper gives 0, so an absent value cannot be told apart from an explicit zero.
		if(val==null)
			return 0;
		return val.intValue();
		}
	public User.SystemRole intToSystemRole(int nType)
		{
		// Example: 3 gives ACCOUNT_ADMIN, while 12 or -1 hit the default branch and give
		// SystemRole.DEFAULT.
		switch (nType)
			{
			case ENUM_SYSTEM_ADMINISTRATOR:
				return SystemRole.SYSTEM_ADMIN;                

			case ENUM_SYSTEM_SUPPORT:
				return SystemRole.SYSTEM_SUPPORT;              

			case ENUM_COURSE_CREATOR:
				return SystemRole.COURSE_CREATOR;

			case ENUM_ACCOUNT_ADMINISTRATOR:
				return SystemRole.ACCOUNT_ADMIN;                

			case ENUM_NONE:
				return SystemRole.NONE;                         

			case ENUM_COURSE_SUPPORT:
				return SystemRole.COURSE_SUPPORT;             

			case ENUM_USER:
				return SystemRole.USER;                         

			case ENUM_SYSTEM_OBSERVER:
				return SystemRole.OBSERVER;

			case ENUM_SYSTEM_GUEST:
				return SystemRole.GUEST;

			case ENUM_INTEGRATION:
				return SystemRole.INTEGRATION;

			case ENUM_PORTAL:
				return SystemRole.PORTAL;

			case ENUM_LMS_INTEGRATION_ADMIN:
				return SystemRole.LMS_INTEGRATION_ADMIN;

			default:
				return SystemRole.DEFAULT;
			}
		}
	
	public String intToInstitutionRoleSz(int nType)
		{
		// Yields a role name as text rather than an enum value; for example 5 gives "GUEST", while
		// 8, -1 or any other unlisted code give "STUDENT".
		switch (nType)
			{
			case ENUM_STUDENT:
				return "STUDENT";                 

			case ENUM_FACULTY:
				return "FACULTY";                 

			case ENUM_STAFF:
				return "STAFF";                  

			case ENUM_ALUMNI:
				return "ALUMNI";                  

			case ENUM_PROSPECTIVE_STUDENT:
				return "PROSPECTIVE_STUDENT";     

			case ENUM_INST_GUEST:
				return "GUEST";                   

			case ENUM_OTHER:
				return "OTHER";                   

			case ENUM_INST_OBSERVER:
				return "OBSERVER";                

			case ENUM_ROLE_9:
				return "ROLE_9";                 

			case ENUM_ROLE_10:
				return "ROLE_10";                 

			case ENUM_ROLE_11:
				return "ROLE_11";                 

			case ENUM_ROLE_12:
				return "ROLE_12";                 

			case ENUM_ROLE_13:
				return "ROLE_13";                 

			case ENUM_ROLE_14:
				return "ROLE_14";                 

			case ENUM_ROLE_15:
				return "ROLE_15";                 

			case ENUM_ROLE_16:
				return "ROLE_16";                 

			case ENUM_ROLE_17:
				return "ROLE_17";                 

			case ENUM_ROLE_18:
				return "ROLE_18";                 

			case ENUM_ROLE_19:
				return "ROLE_19";                 

			case ENUM_ROLE_20:
				return "ROLE_20";                 

			default:
				return "STUDENT";                           
			}
		}
	/**
	 * Convert an integer to a Gender.
	 * @param nType
	 * @return Gender
	 */
	public User.Gender intToGender(int nType)
		{
		// 0 means not disclosed and gives UNKNOWN; any code other than 0, 1 or 2 gives DEFAULT
		// instead.
		switch (nType)
			{
			case ENUM_NOT_DISCLOSED:
				return User.Gender.UNKNOWN;

			case ENUM_FEMALE:
				return User.Gender.FEMALE;

			case ENUM_MALE:
				return User.Gender.MALE;

			default:
				return User.Gender.DEFAULT;
			}
		}
	/**
	 * Convert a string to a gender
	 * @param key
	 * @return Gender
	 */
	public User.Gender stringToGender(String key) throws ValidationException
		{
		// prepKey throws NullPointerException on a null key before the lookup; "  F " becomes "f"
		// and maps to FEMALE.
		key = prepKey(key);
		User.Gender val = _genderMapping.get(key);
		if(val==null)
			{
			// Unknown-key rule shared by the string converters: an unset, empty, "0", "n", "no" or
			// "false" setting leads to the exception, and any other value makes the method return
			// DEFAULT instead.
			if(!getBoolean(_cfgMgr.getSetting("parse.allow.default")))
				{

				ValidationException ve = new ValidationException();
				String colName = "";
				Object[] args = { colName };
				String cstr = ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.constraint");				
				// The data.validation.field pattern is formatted with the field name as argument
				// 0, and the data.validation.constraint text becomes the warning's second part.
				java.text.MessageFormat mf = new java.text.MessageFormat(ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.field"));
				colName = "Gender" ;				
				// args was created holding the empty colName, so slot 0 is overwritten here;
				// reassigning colName alone would not change the array.
				args[0] = colName;				
				ve.addWarning(new ValidationWarning(mf.format(args), cstr));
				throw ve;
				}
			else
				val = User.Gender.DEFAULT;
			}
		return val;
		}
	/**
	 * Convert a gender to an integer.
	 * @param gender
	 * @return int
	 */
	public static int genderToInt(User.Gender gender)
		{
		// UNKNOWN, DEFAULT, null and any other value all give 0, which intToGender reads back as
		// UNKNOWN.
		if(gender == User.Gender.FEMALE)
			return ENUM_FEMALE;
		else if(gender == User.Gender.MALE)
			return ENUM_MALE;
		else
			return ENUM_NOT_DISCLOSED;
		}
	/**
	 * Convert an integer to a Duration.
	 * @param nType
	 * @return Duration
	 */
	public Course.Duration intToDuration(int nType)
		{
		switch (nType)
			{
			// -1 gives null rather than DEFAULT, so an unset duration written by durationToInt as
			// ENUM_NULL comes back as null.
			case ENUM_NULL:
				return null;

			case ENUM_CONTINUOUS:
				return Duration.CONTINUOUS;

			case ENUM_DATE_RANGE:
				return Duration.DATE_RANGE;

			case ENUM_FIXED_NUM_DAYS:
				return Duration.FIXED_NUM_DAYS;

			case ENUM_USE_TERM:
				return Duration.USE_TERM;

			default:
				return Duration.DEFAULT;
			}
		}
	/**
	 * Convert an integer to a Pace.
	 * @param nType
	 * @return Pace
	 */
	public Course.Pace intToPace(int nType)
		{
		switch (nType)
			{
			case ENUM_INSTRUCTOR_LED:
				return Pace.INSTRUCTOR_LED;

			case ENUM_SELF_PACED:
				return Pace.SELF_PACED;

			// Any code other than 0 or 1 gives Pace.DEFAULT.
			default:
				return Pace.DEFAULT;
			}
		}
	/**
	 * Convert a Pace to an integer.
	 * @param val
	 * @return int
	 */
	public static int paceToInt(Course.Pace val)
		{
		// Anything other than SELF_PACED, including null, gives 0, so the reverse trip yields
		// INSTRUCTOR_LED rather than DEFAULT.
		if(val == Pace.INSTRUCTOR_LED)
			return ENUM_INSTRUCTOR_LED;
		else if(val == Pace.SELF_PACED)
			return ENUM_SELF_PACED;
		else
			return ENUM_INSTRUCTOR_LED;
		}
	/**
	 * Convert a Duration to an integer
	 * @param val
	 * @return
	 */
	public static int durationToInt(Course.Duration val)
		{
		// Any other value, including null, gives ENUM_NULL (-1), which intToDuration turns back
		// into null.
		if(val == Duration.CONTINUOUS)
			return ENUM_CONTINUOUS;
		else if(val == Duration.DATE_RANGE)
			return ENUM_DATE_RANGE;
		else if(val == Duration.FIXED_NUM_DAYS)
			return ENUM_FIXED_NUM_DAYS;			
		else if(val == Duration.USE_TERM)
			return ENUM_USE_TERM;
		else
			return ENUM_NULL;
		}
	/**
	 * Convert an enrollment type to an integer
	 * @param val
	 * @return int
	 */
	public static int enrollmentTypeToInt(Course.Enrollment val)
		{
		// Any other value, including null, gives ENUM_NULL (-1), which intToEnrollment turns back
		// into null.
		if(val == Enrollment.INSTRUCTOR_LED)
			return ENUM_INSTRUCTOR_LED_ENROLLMENT;
		else if(val == Enrollment.SELF_ENROLLMENT)
			return ENUM_SELF_ENROLLMENT;			
		else if(val == Enrollment.EMAIL_ENROLLMENT)
			return ENUM_EMAIL_ENROLLMENT;
		else
			return ENUM_NULL;
		}
	/**
	 * Convert an integer to an enrollment type.
	 * @param nType
	 * @return Enrollment
	 */
	public Course.Enrollment intToEnrollment(int nType)
		{
		switch (nType)
			{
			// -1 gives null, and a code such as 5 that is neither -1 nor 0 to 2 gives
			// Enrollment.DEFAULT.
			case ENUM_NULL:
				return null;
				
			case ENUM_INSTRUCTOR_LED_ENROLLMENT:
				return Enrollment.INSTRUCTOR_LED;

			case ENUM_SELF_ENROLLMENT:
				return Enrollment.SELF_ENROLLMENT;

			case ENUM_EMAIL_ENROLLMENT:
				return Enrollment.EMAIL_ENROLLMENT;

			default:
				return Enrollment.DEFAULT;

			}
		}
	/**
	 * Convert an integer to a ServiceLevel enumeration.
	 * @param nType
	 * @return ServiceLevel
	 */
	public Course.ServiceLevel intToServiceLevel(int nType)
		{
		switch (nType)
			{
			case ENUM_FULL:
				return ServiceLevel.FULL;

			case ENUM_COMMUNITY:
				return ServiceLevel.COMMUNITY;

			case ENUM_REGISTERED:
				return ServiceLevel.REGISTERED;

			case ENUM_TEST_DRIVE:
				return ServiceLevel.TEST_DRIVE;

			default:
				return ServiceLevel.DEFAULT;
			}
		}
	/**
	 * Convert a ServiceLevel to an integer.
	 * @param val
	 * @return
	 */
	public static int serviceLevelToInt(Course.ServiceLevel val)
		{
		// Any unmatched value, including null, gives the same code as FULL, so intToServiceLevel
		// reads it back as FULL.
		if(val == ServiceLevel.COMMUNITY)
			return ENUM_COMMUNITY;
		else if(val == ServiceLevel.FULL)
			return ENUM_FULL;
		else if(val == ServiceLevel.REGISTERED)
			return ENUM_REGISTERED;
		else if(val == ServiceLevel.TEST_DRIVE)
			return ENUM_TEST_DRIVE;
		else
			return ENUM_FULL;
		}
	/**
	 * Convert a course membership role code to a Course Role.
	 * @param nType
	 * @param roleId
	 * @return
	 */
	public CourseMembership.Role intToCourseMembershipRole(int nType,String roleId)
		{
		switch (nType)
			{
			case ENUM_NONE_CODE:
				return CourseMembership.Role.NONE;

			case ENUM_STUDENT_CODE:
				return CourseMembership.Role.STUDENT;

			case ENUM_INSTRUCTOR_CODE:
				return CourseMembership.Role.INSTRUCTOR;

			case ENUM_COURSE_BUILDER_CODE:
				return CourseMembership.Role.COURSE_BUILDER;

			case ENUM_TEACHING_ASSISTANT_CODE:
				return CourseMembership.Role.TEACHING_ASSISTANT;

			case ENUM_GRADER_CODE:
				return CourseMembership.Role.GRADER;

			case ENUM_GUEST_CODE:
				return CourseMembership.Role.GUEST;

			// The only case that uses roleId: a null or empty id gives DEFAULT, otherwise
			// Role.fromIdentifier resolves it.
			case ENUM_CUSTOM_CODE:
				if(StringUtil.isEmpty(roleId))
					return CourseMembership.Role.DEFAULT;
				else
					return CourseMembership.Role.fromIdentifier(roleId);

			default:
				return CourseMembership.Role.DEFAULT;
			}
		}
	/**
	 * Convert an CourseMembership.Role to an integer.
	 * @param val
	 * @return
	 */
	public static int courseMembershipRoleToInt(CourseMembership.Role val)
		{
		// Any role not listed, such as a custom role or null, gives ENUM_CUSTOM_CODE (10); reading
		// it back needs the role's identifier passed to intToCourseMembershipRole as roleId.
		if(val == CourseMembership.Role.INSTRUCTOR)
			return ENUM_INSTRUCTOR_CODE;
		else if(val == CourseMembership.Role.TEACHING_ASSISTANT)
			return ENUM_TEACHING_ASSISTANT_CODE;
		else if(val == CourseMembership.Role.COURSE_BUILDER)
			return ENUM_COURSE_BUILDER_CODE;
		else if(val == CourseMembership.Role.GRADER)
			return ENUM_GRADER_CODE;
		else if(val == CourseMembership.Role.STUDENT)
			return ENUM_STUDENT_CODE;
		else if(val == CourseMembership.Role.GUEST)
			return ENUM_GUEST_CODE;
		else if(val == CourseMembership.Role.NONE)
			return ENUM_NONE_CODE;
		else
			return ENUM_CUSTOM_CODE;
		}

	/**
	 * Convert a string to System Role
	 * @param key
	 * @return
	 */
	public SystemRole stringToSystemRole(String key) 
		{
		// Unlike the other string converters, this one never consults parse.allow.default or
		// throws ValidationException: an unknown key returns null. For example "SysAdmin" becomes
		// "sysadmin" and gives SYSTEM_ADMIN.
		return _systemRoleMapping.get(prepKey(key));
		}
	/**
	 * Convert a System Role to a String
	 * @param role
	 * @return
	 */
	public String systemRoleToString(SystemRole role)
		{
		// The reverse map picks one spelling per role; for example ACCOUNT_ADMIN gives
		// "accountadmin" although "account_admin" and "user_admin" also parse. A role absent from
		// the map, such as LMS_INTEGRATION_ADMIN, falls back to its getIdentifier value, so role
		// must be non-null.
		String val = _systemRoleSZMapping.get(role);
		if(val == null)
			val = role.getIdentifier();
		return val;
		}
	/**
	 * Convert a string to Education Level
	 * @param key
	 * @return
	 */
	public EducationLevel stringToEducationLevel(String key)  throws ValidationException
		{
		// "High School" becomes "high school" and matches; interior spacing must match exactly,
		// because prepKey trims only the ends.
		key = prepKey(key);
		EducationLevel val = _educationLevelMapping.get(key);
		if(val==null)
			{
			if(!getBoolean(_cfgMgr.getSetting("parse.allow.default")))
				{

				ValidationException ve = new ValidationException();
				String colName = "";
				Object[] args = { colName };
				String cstr = ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.constraint");				
				java.text.MessageFormat mf = new java.text.MessageFormat(ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.field"));
				colName = "EducationLevel" ;				
				args[0] = colName;				
				ve.addWarning(new ValidationWarning(mf.format(args), cstr));
				throw ve;
				}
			else
				val = EducationLevel.DEFAULT;
			}
		return val;
		}
	/**
	 * Convert an education level to a string
	 * @param val
	 * @return
	 */
	public String educationLevelToString(EducationLevel val)
		{
		String key =  _educationLevelSZMapping.get(val);
		// A level with no entry, or null, gives an empty string rather than null.
		if(key==null)
			key = "";
		return key;
		}
	/**
	 * Convert a string to a Portal Role
	 * @param key
	 * @return
	 * @throws ValidationException
	 */
	public PortalRole stringToInstitutionRole(String key) throws ValidationException
		{
		PortalRole portalRole = null;
		key = prepKey(key);
		try
			{
			// The normalised key is tried first as a portal role id. Only a KeyNotFoundException
			// leads to the map-based second attempt.
			portalRole = PortalRoleDbLoader.Default.getInstance().loadByRoleId(key);
			}
		catch(KeyNotFoundException knfe)
			{
			// For example "Prospective Student" becomes "prospective student", maps to
			// InstRole.PROSPECTIVE_STUDENT, and that value's field name is then loaded as a role
			// id.
			User.InstRole val = _institutionRoleMapping.get(key);
			try
				{
				// Any failure in this second lookup, including a key with no entry in the map, is
				// swallowed and leaves portalRole null.
				portalRole = PortalRoleDbLoader.Default.getInstance().loadByRoleId(val.toFieldName());
				}
			catch(Exception ex)
				{
				;
				}
			}
		catch(PersistenceException pe)
			{
			}
		// Reached with null when the first lookup failed with a PersistenceException other than
		// KeyNotFoundException, and in that case the map is never tried. It is also reached with
		// null when both lookups failed.
		if(portalRole== null)
			{
			if(!getBoolean(_cfgMgr.getSetting("parse.allow.default")))
				{
				ValidationException ve = new ValidationException();
				String colName = "";
				Object[] args = { colName };
				String cstr = ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.constraint");				
				java.text.MessageFormat mf = new java.text.MessageFormat(ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.field"));
				colName = "PortalRoleId" ;				
				args[0] = colName;				
				ve.addWarning(new ValidationWarning(mf.format(args), cstr));
				throw ve;
				}
			else
				{
				try
					{
					// Loads the default portal role. If that also fails, the failure is rethrown
					// as a ValidationException with the localized db message, so callers only ever
					// see ValidationException from this method.
					portalRole = PortalRoleDbLoader.Default.getInstance().loadDefault();
					}
				catch(Exception ex)
					{
					throw new ValidationException( ConfigurationManager.getGlobalLocaleExceptionMessage("db.load_default_portal_role.failure") );
					}
				}
			}
		
		return portalRole;
		}
	/**
	 * Convert a portal role to a string
	 * @param portalRoleId
	 * @return
	 */
	public String institutionRoleToString(Id portalRoleId)
		{
		String val = null;
		try
			{
			// Returns the role id string of the role with this Id, which is the form
			// stringToInstitutionRole accepts back.
			PortalRole portalRole  = PortalRoleDbLoader.Default.getInstance().loadById(portalRoleId);
			val = portalRole.getRoleID();
			}
		catch(KeyNotFoundException knfe)
			{
			// Fall back to the default portal role
			try
				{
				// val is cleared before the fallback so that any failure leaves null; the default
				// role's id is returned only when loadDefault succeeds.
				val = null;
				PortalRole  defaultRole = PortalRoleDbLoader.Default.getInstance().loadDefault();
				val = defaultRole.getRoleID();
				}
			catch(Exception ex)
				{
				val = null;
				}
			}
		catch(PersistenceException pe)
			{
			// Fall back to the default portal role
			try
				{
				// Same fallback for any other persistence failure: the default role's id, or null
				// if the default cannot be loaded either.
				val = null;
				PortalRole  defaultRole = PortalRoleDbLoader.Default.getInstance().loadDefault();
				val = defaultRole.getRoleID();
				}
			catch(Exception ex)
				{
				val = null;
				}
			}
		
		return val;
		}
	
	private void registerUserMappingTables()
		{
		// Each call replaces these maps with new ones. Every key added must be lowercase with no
		// outer spaces, or prepKey-normalised lookups will never reach it.
		_systemRoleMapping =  new HashMap<String, SystemRole>();
		_systemRoleSZMapping = new HashMap<SystemRole, String>();
		_genderMapping = new HashMap<String, User.Gender>();
		_educationLevelMapping = new HashMap<String, User.EducationLevel>();
		_educationLevelSZMapping = new HashMap<EducationLevel, String>();
		_institutionRoleMapping = new HashMap<String, User.InstRole>();
			
	    // Several spellings map to one role, so input may use any of these aliases.
	    _systemRoleMapping.put("account_admin", SystemRole.ACCOUNT_ADMIN);
	    _systemRoleMapping.put("accountadmin", SystemRole.ACCOUNT_ADMIN);
	    _systemRoleMapping.put("user_admin", SystemRole.ACCOUNT_ADMIN);
	    _systemRoleMapping.put("course_creator", SystemRole.COURSE_CREATOR);
	    _systemRoleMapping.put("creator", SystemRole.COURSE_CREATOR);
	    _systemRoleMapping.put("course_support", SystemRole.COURSE_SUPPORT);
	    _systemRoleMapping.put("support", SystemRole.COURSE_SUPPORT);
	    _systemRoleMapping.put("guest", SystemRole.GUEST);
	    _systemRoleMapping.put("integration", SystemRole.INTEGRATION);
	    _systemRoleMapping.put("none", SystemRole.NONE);
	    _systemRoleMapping.put("observer", SystemRole.OBSERVER);
	    _systemRoleMapping.put("portal_admin", SystemRole.PORTAL);
	    _systemRoleMapping.put("portal", SystemRole.PORTAL);
	    _systemRoleMapping.put("sys_admin", SystemRole.SYSTEM_ADMIN);
	    _systemRoleMapping.put("sysadmin", SystemRole.SYSTEM_ADMIN);
	    _systemRoleMapping.put("system_admin", SystemRole.SYSTEM_ADMIN);
	    _systemRoleMapping.put("system_support", SystemRole.SYSTEM_SUPPORT);
	    _systemRoleMapping.put("syssupport", SystemRole.SYSTEM_SUPPORT);
	    _systemRoleMapping.put("user", SystemRole.USER);

	    // One output spelling per role. LMS_INTEGRATION_ADMIN has no entry, so systemRoleToString
	    // uses its identifier.
	    _systemRoleSZMapping.put( SystemRole.ACCOUNT_ADMIN, "accountadmin");
	    _systemRoleSZMapping.put( SystemRole.COURSE_SUPPORT, "course_support");
	    _systemRoleSZMapping.put( SystemRole.COURSE_CREATOR, "creator");
	    _systemRoleSZMapping.put( SystemRole.GUEST, "guest");
	    _systemRoleSZMapping.put( SystemRole.INTEGRATION, "integration");
	    _systemRoleSZMapping.put( SystemRole.NONE, "none");
	    _systemRoleSZMapping.put( SystemRole.OBSERVER, "observer");
	    _systemRoleSZMapping.put( SystemRole.PORTAL, "portal");
	    _systemRoleSZMapping.put( SystemRole.SYSTEM_ADMIN, "sysadmin");
	    _systemRoleSZMapping.put( SystemRole.SYSTEM_SUPPORT, "syssupport");
	    _systemRoleSZMapping.put( SystemRole.USER, "user");

	    _genderMapping.put("male", User.Gender.MALE);
	    _genderMapping.put("m", User.Gender.MALE);
	    _genderMapping.put("female", User.Gender.FEMALE);
	    _genderMapping.put("f", User.Gender.FEMALE);
	    // The phrase "not disclosed" and the letter "u" both give UNKNOWN, matching the
	    // ENUM_NOT_DISCLOSED code.
	    _genderMapping.put("not disclosed", User.Gender.UNKNOWN);
	    _genderMapping.put("u", User.Gender.UNKNOWN);

	    _educationLevelMapping.put("k-8",User.EducationLevel.K_8);	
	    _educationLevelMapping.put("high school",User.EducationLevel.HIGH_SCHOOL);	
	    _educationLevelMapping.put("freshman",User.EducationLevel.FRESHMAN);	
	    _educationLevelMapping.put("sophomore",User.EducationLevel.SOPHOMORE);	
	    _educationLevelMapping.put("junior",User.EducationLevel.JUNIOR);	
	    _educationLevelMapping.put("senior",User.EducationLevel.SENIOR);	
	    _educationLevelMapping.put("graduate school",User.EducationLevel.GRADUATE_SCHOOL);	
	    _educationLevelMapping.put("post-graduate school",User.EducationLevel.POST_GRADUATE_SCHOOL);

	    // Mirrors the forward table entry for entry, so a level written by educationLevelToString
	    // parses back to the same value.
	    _educationLevelSZMapping.put(User.EducationLevel.K_8,"k-8");	
	    _educationLevelSZMapping.put(User.EducationLevel.HIGH_SCHOOL,"high school");	
	    _educationLevelSZMapping.put(User.EducationLevel.FRESHMAN,"freshman");	
	    _educationLevelSZMapping.put(User.EducationLevel.SOPHOMORE,"sophomore");	
	    _educationLevelSZMapping.put(User.EducationLevel.JUNIOR,"junior");	
	    _educationLevelSZMapping.put(User.EducationLevel.SENIOR,"senior");	
	    _educationLevelSZMapping.put(User.EducationLevel.GRADUATE_SCHOOL,"graduate school");	
	    _educationLevelSZMapping.put(User.EducationLevel.POST_GRADUATE_SCHOOL,"post-graduate school");
	    
	    // Only prospective-student spellings are listed, with and without a space; every other
	    // institution role must arrive as a portal role id.
	    _institutionRoleMapping.put("prospectivestudent",InstRole.PROSPECTIVE_STUDENT);
	    _institutionRoleMapping.put("prospective student",InstRole.PROSPECTIVE_STUDENT);                              
		}
	private void registerMembershipMappingTables()
		{
		// Strings outside these seven keys are not rejected here; stringToCourseRole passes them
		// on to Role.mapToUserCourseRole.
		_courseRoleMapping =  new HashMap<String, Role>();
		_courseRoleMapping.put("instructor", Role.INSTRUCTOR);
		_courseRoleMapping.put("teaching_assistant", Role.TEACHING_ASSISTANT);
		_courseRoleMapping.put("course_builder", Role.COURSE_BUILDER);
		_courseRoleMapping.put("grader", Role.GRADER);
		_courseRoleMapping.put("student", Role.STUDENT);
		_courseRoleMapping.put("guest", Role.GUEST);
		_courseRoleMapping.put("none", Role.NONE);		

		}
	/**
	 * Convert a string to a CourseMembership.Role
	 * @param key
	 * @return
	 */
	public CourseMembership.Role stringToCourseRole(String key)  throws ValidationException
		{
		key = prepKey(key);
		CourseMembership.Role val = _courseRoleMapping.get(key);
		// Second stage of the lookup; only when this also returns null does the unknown-key rule
		// apply.
		if(val==null)
			val = CourseMembership.Role.mapToUserCourseRole(key);
		if(val==null)
			{
			if(!getBoolean(_cfgMgr.getSetting("parse.allow.default")))
				{

				ValidationException ve = new ValidationException();
				String colName = "";
				Object[] args = { colName };
				String cstr = ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.constraint");				
				java.text.MessageFormat mf = new java.text.MessageFormat(ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.field"));
				colName = "Role" ;				
				args[0] = colName;				
				ve.addWarning(new ValidationWarning(mf.format(args), cstr));
				throw ve;
				}
			else
				val = Role.DEFAULT;
			}
		return val;
		}

	/**
	 * Convert an integer to a row status
	 * @param val
	 * @return
	 */
	public RowStatus intToRowStatus(int val)
		{
		// The int is turned into its decimal string, for example 2 becomes "2", and the
		// persistence layer's RowStatus enum mapping decides which value that is.
		BbEnumMapping enumMapping = (BbEnumMapping)AdminObjectDbMap.MAP.getMapping("RowStatus");
		return (RowStatus)enumMapping.stringToEnum(String.valueOf(val));
		}

	/**
	 * Convert a row status to an integer
	 * @param val
	 * @return
	 */
	public static int rowStatusToInt(RowStatus val)
		{
		BbEnumMapping enumMapping = (BbEnumMapping)AdminObjectDbMap.MAP.getMapping("RowStatus");
		// parseInt expects the mapping's string form to be a decimal integer; anything else raises
		// NumberFormatException.
		return Integer.parseInt(enumMapping.enumToString(val));
		}
	
	/**
	 * Convert a string to a RowStatus
	 * @param key
	 * @return
	 */
	public RowStatus stringToRowStatus(String key)  throws ValidationException
		{
		key = prepKey(key);
		// Accepts only the four names registered in registerRowStatusMappingTables. "deleted"
		// gives DELETE_PENDING rather than a separate deleted state.
		RowStatus val = _rowStatusMapping.get(key);
		if(val==null)
			{
			if(!getBoolean(_cfgMgr.getSetting("parse.allow.default")))
				{

				ValidationException ve = new ValidationException();
				String colName = "";
				Object[] args = { colName };
				String cstr = ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.constraint");				
				java.text.MessageFormat mf = new java.text.MessageFormat(ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.field"));
				colName = "RowStatus" ;				
				args[0] = colName;				
				ve.addWarning(new ValidationWarning(mf.format(args), cstr));
				throw ve;
				}
			else
				val = RowStatus.DEFAULT;
			}
		return val;
		}

	private void registerRowStatusMappingTables()
		{
		_rowStatusMapping =  new HashMap<String, RowStatus>();
		_rowStatusMapping.put("enabled", RowStatus.ENABLED);
		_rowStatusMapping.put("disabled", RowStatus.DISABLED);
		// The input word "deleted" maps to DELETE_PENDING.
		_rowStatusMapping.put("deleted", RowStatus.DELETE_PENDING);
		_rowStatusMapping.put("copy_pending", RowStatus.COPY_PENDING);		
		}
	private void registerCourseMappingTables()
		{
		_serviceLevelMapping = new HashMap<String, ServiceLevel>();
		_paceMapping = new HashMap<String, Pace>();
		_durationMapping = new HashMap<String, Duration>();
		_enrollmentMapping = new HashMap<String, Enrollment>();
		_navStyleMapping = new HashMap<String, NavStyle>();
		
		// Only "text" and "button" are recognised navigation styles.
		_navStyleMapping.put("text", NavStyle.TEXT);
		_navStyleMapping.put("button", NavStyle.BUTTON);
		
		_serviceLevelMapping.put("community", ServiceLevel.COMMUNITY);
		// "course" is the input word for FULL service level, and "test drive" below needs its
		// single inner space.
		_serviceLevelMapping.put("course", ServiceLevel.FULL);
		_serviceLevelMapping.put("registered", ServiceLevel.REGISTERED);
		_serviceLevelMapping.put("test drive", ServiceLevel.TEST_DRIVE);
		
		_paceMapping.put("self", Pace.SELF_PACED);
		_paceMapping.put("instructor", Pace.INSTRUCTOR_LED);
		
		// Each of the first three durations has a full word and a one-letter form. USE_TERM has
		// only the letter "t".
		_durationMapping.put("continuous", Duration.CONTINUOUS);
		_durationMapping.put("range", Duration.DATE_RANGE);
		_durationMapping.put("fixed", Duration.FIXED_NUM_DAYS);
		_durationMapping.put("c", Duration.CONTINUOUS);
		_durationMapping.put("r", Duration.DATE_RANGE);
		_durationMapping.put("f", Duration.FIXED_NUM_DAYS);
		_durationMapping.put("t", Duration.USE_TERM);
		
		// Each enrollment type likewise has a full word and a one-letter form, for example "s" and
		// "self" both give SELF_ENROLLMENT.
		_enrollmentMapping.put("self", Enrollment.SELF_ENROLLMENT);
		_enrollmentMapping.put("instructor", Enrollment.INSTRUCTOR_LED);
		_enrollmentMapping.put("email", Enrollment.EMAIL_ENROLLMENT);
		_enrollmentMapping.put("s", Enrollment.SELF_ENROLLMENT);
		_enrollmentMapping.put("i", Enrollment.INSTRUCTOR_LED);
		_enrollmentMapping.put("e", Enrollment.EMAIL_ENROLLMENT);
		}
	/**
	 * Convert a string to Service Level Type
	 * @param key
	 * @return
	 */
	public ServiceLevel stringToServiceLevel(String key)  throws ValidationException
		{
		key = prepKey(key);
		// Accepts community, course, registered and test drive; for example "COURSE" normalises to
		// "course" and gives FULL.
		ServiceLevel val = _serviceLevelMapping.get(key);
		if(val==null)
			{
			if(!getBoolean(_cfgMgr.getSetting("parse.allow.default")))
				{

				ValidationException ve = new ValidationException();
				String colName = "";
				Object[] args = { colName };
				String cstr = ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.constraint");				
				java.text.MessageFormat mf = new java.text.MessageFormat(ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.field"));
				colName = "ServiceLevelType" ;				
				args[0] = colName;				
				ve.addWarning(new ValidationWarning(mf.format(args), cstr));
				throw ve;
				}
			else
				val = ServiceLevel.DEFAULT;
			}
		return val;
		}
	/**
	 * Convert a string to Pace
	 * @param key
	 * @return
	 */
	public Pace stringToPace(String key)  throws ValidationException
		{
		key = prepKey(key);
		// Accepts only "self" and "instructor"; for example " Self " gives SELF_PACED.
		Pace val = _paceMapping.get(key);
		if(val==null)
			{
			if(!getBoolean(_cfgMgr.getSetting("parse.allow.default")))
				{

				ValidationException ve = new ValidationException();
				String colName = "";
				Object[] args = { colName };
				String cstr = ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.constraint");				
				java.text.MessageFormat mf = new java.text.MessageFormat(ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.field"));
				colName = "PaceType" ;				
				args[0] = colName;				
				ve.addWarning(new ValidationWarning(mf.format(args), cstr));
				throw ve;
				}
			else
				val = Pace.DEFAULT;
			}
		return val;
		}
	/**
	 * Convert a string to Duration
	 * @param key
	 * @return
	 */
	public Duration stringToDuration(String key)  throws ValidationException
		{
		key = prepKey(key);
		// Example: "R" normalises to "r" and gives DATE_RANGE; "term" is not a key, so it takes
		// the unknown-key path.
		Duration val = _durationMapping.get(key);
		if(val==null)
			{
			if(!getBoolean(_cfgMgr.getSetting("parse.allow.default")))
				{

				ValidationException ve = new ValidationException();
				String colName = "";
				Object[] args = { colName };
				String cstr = ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.constraint");				
				java.text.MessageFormat mf = new java.text.MessageFormat(ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.field"));
				colName = "DurationType" ;				
				args[0] = colName;				
				ve.addWarning(new ValidationWarning(mf.format(args), cstr));
				throw ve;
				}
			else
				val = Duration.DEFAULT;
			}
		return val;
		}

	/**
	 * Convert a string to NavStyle
	 * @param key
	 * @return
	 */
	public Course.NavStyle stringToNavStyle(String key)  throws ValidationException
		{
		key = prepKey(key);
		// Example: "Button" normalises to "button" and gives NavStyle.BUTTON.
		NavStyle val = _navStyleMapping.get(key);
		if(val==null)
			{
			if(!getBoolean(_cfgMgr.getSetting("parse.allow.default")))
				{
				ValidationException ve = new ValidationException();
				String colName = "";
				Object[] args = { colName };
				String cstr = ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.constraint");				
				java.text.MessageFormat mf = new java.text.MessageFormat(ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.field"));
				colName = "NavStyle" ;				
				args[0] = colName;				
				ve.addWarning(new ValidationWarning(mf.format(args), cstr));
				throw ve;
				}
			else
				val = NavStyle.DEFAULT;
			}
		return val;
		}

	/**
	 * Clean up the string 
	 * @param key
	 * @return
	 */
	private String prepKey(String key)
		{
		// A null key throws NullPointerException here. toLowerCase uses the default locale, and
		// outer whitespace is removed but inner runs of spaces are kept.
		key = key.trim();
		key = key.toLowerCase();
		return key;
		}
	/**
	 * Convert a string to Enrollment
	 * @param key
	 * @return
	 */
	public Course.Enrollment stringToEnrollment(String key)  throws ValidationException
		{
		key = prepKey(key);
		// Example: "E" normalises to "e" and gives EMAIL_ENROLLMENT.
		Enrollment val = _enrollmentMapping.get(key);
		if(val==null)
			{
			if(!getBoolean(_cfgMgr.getSetting("parse.allow.default")))
				{

				ValidationException ve = new ValidationException();
				String colName = "";
				Object[] args = { colName };
				String cstr = ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.constraint");				
				java.text.MessageFormat mf = new java.text.MessageFormat(ConfigurationManager.getGlobalLocaleExceptionMessage("data.validation.field"));
				colName = "EnrollmentType" ;				
				args[0] = colName;				
				ve.addWarning(new ValidationWarning(mf.format(args), cstr));
				throw ve;
				}
			else
				val = Enrollment.DEFAULT;
			}
		return val;
		}

	/**
	 * Encode the specified password.
	 * @param password
	 * @return encoded password.
	 */
	public static synchronized String getHashValue(String password) 
		{
		// Synchronized on the class, so concurrent callers encode one at a time; the encoding
		// itself is done by SecurityUtil.encodePassword.
		return SecurityUtil.encodePassword(password);
		}
		
	/**
	 * Folds src's errors into tgt: an object that already has an error in tgt receives src's
	 * exception on that existing error, and any other object gets a new error added to tgt. Only
	 * tgt is written to.
	 */
	public static void mergeResults(Results src, Results tgt)
		{
		// Add in the results of this file to the total
		HashMap<BbObject, Results.Error> tgtSet = new HashMap<BbObject, Results.Error>();
		// Indexes tgt's errors by their object, using the objects' equals and hashCode. If tgt
		// holds two errors for the same object, the later one wins in the index.
		for(Results.Error error : tgt.getList() )
			{
			tgtSet.put(error.getObject(), error);
			}
		
		for(Results.Error error : src.getList())
			{
			// See if we already have an error for this object
			if( tgtSet.containsKey(error.getObject()) )
				{
				// tgtSet is built once before this loop, so an object first added through
				// tgt.addError in this loop is not found here. A second src error for that object
				// goes through addError again.
				Results.Error tgtError = tgtSet.get(error.getObject());
				tgtError.addException(error.getException());
				}
			else
				tgt.addError(error.getObject(), error.getException());
			}
		}		

	public Calendar stringToCalendar(String strCal)
		{
		// Try to parse the date as yyyyMMdd first, then as MM/dd/yyyy
		Calendar cal = TimeFormat.stringToCalendar(strCal, "yyyyMMdd");
		// When the yyyyMMdd parse yields null, the MM/dd/yyyy form is tried, and the method
		// returns null if that also yields nothing.
		if(cal==null)
			cal = TimeFormat.stringToCalendar(strCal, "MM/dd/yyyy");
		return cal;
		}
	private void loadDefaultValues()
		{
		// The four register methods fill separate maps and do not read one another, so their order
		// does not matter.
		registerCourseMappingTables();
		registerMembershipMappingTables();
		registerRowStatusMappingTables();
		registerUserMappingTables();
		}
	}
