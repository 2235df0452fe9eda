package blackboard.data.user;

import blackboard.platform.api.PublicAPI;

/**
 * These are compile-time constants, which callers inline when compiled. Changing a value does not
 * reach already compiled dependents until they are rebuilt.
 */
@PublicAPI
public interface UserDef extends UserInfoDef
{
	/**
	 * Constant for the "BatchUid" field.
	 */
	public static final String BATCH_UID = "BatchUid";

	/**
	 * Constant for the "BirthDate" field.
	 */
	public static final String BIRTH_DATE = "BirthDate";

	/**
	 * Constant for the "CardNumber" field.
	 */
	public static final String CARD_NUMBER = "CardNumber";

	/**
	 * Constant for the "CDRomDriveMac" field.
	 */
	public static final String CD_ROM_DRIVE_MAC = "CDRomDriveMac";

	/**
	 * Constant for the "CDRomDrivePC" field.
	 */
	public static final String CD_ROM_DRIVE_PC = "CDRomDrivePC";

	/**
	 * Constant for the "DataSourceId" field.
	 */
	public static final String DATA_SOURCE_ID = "DataSourceId";

	/**
	 * Constant for the "EducationLevel" field.
	 */
	public static final String EDUCATION_LEVEL = "EducationLevel";

	/**
	 * Constant for the "Gender" field.
	 */
	public static final String GENDER = "Gender";

	/**
	 * Constant for the "InstitutionRole" field.
	 */
	public static final String INSTITUTION_ROLE = "InstitutionRole";

	/**
	 * Constant for the "IsAvailable" field.
	 */
	public static final String IS_AVAILABLE = "IsAvailable";

	/**
	 * Constant for the "IsInfoPublic" field.
	 */
	public static final String IS_INFO_PUBLIC = "IsInfoPublic";

	/**
	 * Constant for the "LastLoginDate" field.
	 */
	public static final String LAST_LOGIN_DATE = "LastLoginDate";

	/**
	 * Constant for the "Locale" field.
	 */
	public static final String LOCALE = "Locale";

	/**
	 * Constant for the "Password" field.
	 */
	public static final String PASSWORD = "Password";

	/**
	 * Constant for the "PortalRole" field.
	 */
	public static final String PORTAL_ROLE = "PortalRole";

	/**
	 * Constant for the "PortalRoleId" field.
	 */
	public static final String PORTAL_ROLE_ID = "PortalRoleId";

	/**
	 * Constant for the "Registry" field.
	 */
	public static final String REGISTRY = "Registry";

	/**
	 * Constant for the "RowStatus" field.
	 */
	public static final String ROW_STATUS = "RowStatus";

	/**
	 * Constant for the "Settings" field.
	 */
	public static final String SETTINGS = "Settings";

	/**
	 * These four strings must match the values in UserColumnMapping (phone_ind, address_ind,
	 * email_ind, work_ind), or getColumnMappingByUserDef throws for them.
	 */
	public static final String SHOW_ADD_CONTACT_INFO = "ShowAddContactInfo";
	public static final String SHOW_ADDRESS_INFO = "ShowAddressInfo";
	public static final String SHOW_EMAIL_INFO = "ShowEmailInfo";
	public static final String SHOW_WORK_INFO = "ShowWorkInfo";
	public static final String STUDENT_ID = "StudentId";

	/**
	 * Constant for the "SystemRole" field.
	 */
	public static final String SYSTEM_ROLE = "SystemRole";

	/**
	 * USER_NAME corresponds to the user_id column and UUID to the uuid column in
	 * UserColumnMapping.
	 */
	public static final String USER_NAME = "UserName";
	public static final String UUID = "Uuid";
}
