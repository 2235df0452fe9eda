package blackboard.data.user;

import blackboard.util.StringUtil;

/**
 * A mapping of the {@link User} table column names against the {@link UserDef} equivalents.
 * 
 *
 */
public enum UserColumnMapping
{
	/**
	 * Refers to whether or not address information is published.
	 */
	address_ind("ShowAddressInfo"),
	/**
	 * Refers to whether the user is accessible or not.
	 */
	available_ind("IsAvailable"),
	/**
	 * Refers to the business fax number of the user.
	 */
	b_fax("BusinessFax"),
	/**
	 * Refers to the first business phone number of the user.
	 */
	b_phone_1("BusinessPhone1"),
	/**
	 * Refers to the second business phone number of the user.
	 */
	b_phone_2("BusinessPhone2"),
	/**
	 * Refers to the batch_uid of the user.
	 */
	batch_uid("BatchUid"),
	/**
	 * Refers to the birthdate of the user.
	 */
	birthdate("BirthDate"),
	/**
	 * Refers to the CD-ROM drive for Macs.
	 */
	cdromdrive_mac("CDRomDriveMac"),
	/**
	 * Refers to the CD-ROM drive for PCs.
	 */
	cdromdrive_pc("CDRomDrivePC"),
	/**
	 * Refers to the city in which the user is located.
	 */
	city("City"),
	/**
	 * Refers to the cloud_avatar_url of the user.
	 */
	cld_avatar_url("CloudAvatarURL"),
	/**
	 * Refers to the cloud id of the user.
	 */
	cld_id("CloudId"),
	/**
	 * Refers to the company where the user works.
	 */
	company("Company"),
	/**
	 * Refers to the country where the user is located.
	 */
	country("Country"),
	/**
	 * Refers to the data src pk1 mapping of the user.
	 */
	data_src_pk1("DataSourceId"),
	/**
	 * Refers to the department the user works in.
	 */
	department("Department"),
	/**
	 * Refers to the date/time the user was created.
	 */
	dtcreated("createdDate"),
	/**
	 * Refers to the date/time the user was last modified.
	 */
	dtmodified("modifiedDate"),
	/**
	 * Refers to the level of education the user has achieved.
	 */
	educ_level("EducationLevel"),
	/**
	 * Refers to the user's e-mail address.
	 */
	email("Email"),
	/**
	 * Refers to whether or not e-mail information is published.
	 */
	email_ind("ShowEmailInfo"),
	/**
	 * Refers to the user's given name.
	 */
	firstname("GivenName"),
	/**
	 * Refers to the user's gender.
	 */
	gender("Gender"),
	/**
	 * Refers to the user's home fax number.
	 */
	h_fax("HomeFax"),
	/**
	 * Refers to the first home phone number.
	 */
	h_phone_1("HomePhone1"),
	/**
	 * Refers to the second home phone number.
	 */
	h_phone_2("HomePhone2"),
	/**
	 * Refers to the ID of the Institution Role associated with the user.
	 */
	institution_roles_pk1("PortalRoleId"),
	/**
	 * Refers to the job title of the user.
	 */
	job_title("JobTitle"),
	/**
	 * Refers to the last login date of the user.
	 */
	last_login_date("LastLoginDate"),
	/**
	 * Refers to the last name of the user.
	 */
	lastname("FamilyName"),
	/**
	 * Refers to the locale of the user.
	 */
	locale("Locale"),
	/**
	 * Refers to the mobile phone number of the user.
	 */
	m_phone("MobilePhone"),
	/**
	 * Refers to the middle name of the user.
	 */
	middlename("MiddleName"),
	/**
	 * Refers to another name of the user.
	 */
	othername("OtherName"),
	/**
	 * Refers to the password of the user.
	 */
	passwd("Password"),
	/**
	 * Refers to whether or not the user's phone information is published.
	 */
	phone_ind("ShowAddContactInfo"),
	/**
	 * Refers to the unique ID of the user.
	 */
	pk1("id"),
	/**
	 * Refers to whether or not the user's information is public.
	 */
	public_ind("IsInfoPublic"),
	/**
	 * Refers to the reecord row status of the user.
	 */
	row_status("RowStatus"),
	/**
	 * Refers to a collection of User settings
	 */
	settings("Settings"),
	/**
	 * Refers to the state or territory in which the user is located.
	 */
	state("State"),
	/**
	 * Refers to the first line of the user's street address.
	 */
	street_1("Street1"),
	/**
	 * Refers to the second line of the user's street address.
	 */
	street_2("Street2"),
	/**
	 * Refers to the student ID number of the user.
	 */
	student_id("StudentId"),
	/**
	 * Refers to the suffix of the user.
	 */
	suffix("Suffix"),
	/**
	 * Refers to the system role of the User.
	 */
	system_role("SystemRole"),
	/**
	 * Refers to the title of the user.
	 */
	title("Title"),
	/**
	 * Refers to the user ID (login name) of the user.
	 */
	user_id("UserName"),
	/**
	 * Refers to the Universally Unique Identifier of the user.
	 */
	uuid("Uuid"),
	/**
	 * Refers to the web page of the user.
	 */
	webpage("WebPage"),
	/**
	 * Refers to whether or not work information is made public.
	 */
	work_ind("ShowWorkInfo"),
	/**
	 * Refers to the ZIP (postal) code of the user.
	 */
	zip_code("ZipCode");

	/**
	 * Constant names spell the column names exactly, lowercase and underscored. This string is the
	 * matching UserDef field name.
	 */
	private final String _userDef;

	private UserColumnMapping(String userDef)
	{
		_userDef = userDef;
	}

	/**
	 * Gets the {@link UserDef} string that represents the given {@link User} attribute.
	 * 
	 * @return The {@link UserDef} field name equivalent.
	 */
	public String getUserDefString()
	{
		return _userDef;
	}

	/**
	 * Gets the {@link UserColumnMapping} representative of the given {@link UserDef}.
	 * <p>
	 * If there is no {@link UserColumnMapping} for the given {@link UserDef} string, an
	 * {@link IllegalArgumentException} is thrown.
	 * 
	 * @param userDefString
	 *            The {@link UserDef} string which is equivalent to the {@link User} bean attribute to return.
	 * @return A {@link UserColumnMapping} to the given {@link UserDef} string.
	 * @throws IllegalArgumentException
	 *             Thrown when there is no {@link UserColumnMapping} that is equivalent to the given {@link UserDef}
	 *             string.
	 */
	public static UserColumnMapping getColumnMappingByUserDef(String userDefString) throws IllegalArgumentException
	{
		// This is a linear scan over all constants, and the first match is returned. Each field
		// name must stay unique here, or later duplicates can never be found.
		for (UserColumnMapping userColumn : UserColumnMapping.values())
		{
			if (StringUtil.isEqual(userColumn.getUserDefString(), userDefString))
			{
				return userColumn;
			}
		}

		// The rejected input is quoted in the message, so a blank or mistyped name is visible in
		// the error.
		final String msg = "No UserColumnMapping exists for the given UserDef string: \"%s\"";
		throw new IllegalArgumentException(String.format(msg, userDefString));
	}

}
