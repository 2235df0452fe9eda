package blackboard.data.user;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.role.PortalRole;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.user.UserDbPersisterEx;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.util.Calendar;

/**
 * A user account: login name and password, system and institution roles, and personal and
 * contact information. All values are kept in the BbAttributes under the UserDef names.
 */
@PublicAPI
public class User extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( User.class );

  /** The attribute holding a system role identifier that names no built-in {@link SystemRole}. */
  private static final String SYSTEM_ROLE_IDENTIFIER = "SystemRoleIdentifier";

  /**
   * Registers every attribute with its default: strings and dates null, ids Id.UNSET_ID, available
   * true, info-public and all show flags false, system role USER, gender and education level
   * UNKNOWN, row status 0.
   */
  public User()
  {
    _bbAttributes.setString( UserDef.BATCH_UID, null );
    _bbAttributes.setCalendar( UserDef.BIRTH_DATE, null );
    _bbAttributes.setString( UserDef.CARD_NUMBER, null );
    _bbAttributes.setString( UserDef.CD_ROM_DRIVE_MAC, null );
    _bbAttributes.setString( UserDef.CD_ROM_DRIVE_PC, null );
    _bbAttributes.setId( UserDef.DATA_SOURCE_ID, Id.UNSET_ID );
    _bbAttributes.setBoolean( UserDef.IS_AVAILABLE, true );
    _bbAttributes.setBoolean( UserDef.IS_INFO_PUBLIC, false );
    _bbAttributes.setCalendar( UserDef.LAST_LOGIN_DATE, null );
    _bbAttributes.setString( UserDef.LOCALE, null );
    _bbAttributes.setString( UserDef.PASSWORD, null );
    _bbAttributes.setId( UserDef.PORTAL_ROLE_ID, Id.UNSET_ID );
    _bbAttributes.setString( UserDef.SETTINGS, null );
    _bbAttributes.setBoolean( UserDef.SHOW_ADD_CONTACT_INFO, false );
    _bbAttributes.setBoolean( UserDef.SHOW_ADDRESS_INFO, false );
    _bbAttributes.setBoolean( UserDef.SHOW_EMAIL_INFO, false );
    _bbAttributes.setBoolean( UserDef.SHOW_WORK_INFO, false );
    _bbAttributes.setString( UserDef.STUDENT_ID, null );
    _bbAttributes.setString( UserDef.USER_NAME, null );
    _bbAttributes.setString( UserDef.BUSINESS_FAX, null );
    _bbAttributes.setString( UserDef.BUSINESS_PHONE_1, null );
    _bbAttributes.setString( UserDef.BUSINESS_PHONE_2, null );
    _bbAttributes.setString( UserDef.CITY, null );
    _bbAttributes.setString( UserDef.COMPANY, null );
    _bbAttributes.setString( UserDef.COUNTRY, null );
    _bbAttributes.setString( UserDef.DEPARTMENT, null );
    _bbAttributes.setString( UserDef.EMAIL_ADDRESS, null );
    _bbAttributes.setString( UserDef.FAMILY_NAME, null );
    _bbAttributes.setString( UserDef.GIVEN_NAME, null );
    _bbAttributes.setString( UserDef.HOME_FAX, null );
    _bbAttributes.setString( UserDef.HOME_PHONE_1, null );
    _bbAttributes.setString( UserDef.HOME_PHONE_2, null );
    _bbAttributes.setString( UserDef.JOB_TITLE, null );
    _bbAttributes.setString( UserDef.MIDDLE_NAME, null );
    _bbAttributes.setString( UserDef.MOBILE_PHONE, null );
    _bbAttributes.setString( UserDef.OTHER_NAME, null );
    _bbAttributes.setString( UserDef.STATE, null );
    _bbAttributes.setString( UserDef.STREET_1, null );
    _bbAttributes.setString( UserDef.STREET_2, null );
    _bbAttributes.setString( UserDef.SUFFIX, null );
    _bbAttributes.setString( UserDef.TITLE, null );
    _bbAttributes.setString( UserDef.WEB_PAGE, null );
    _bbAttributes.setString( UserDef.ZIP_CODE, null );
    _bbAttributes.setString( UserDef.CLOUD_ID, null );
    _bbAttributes.setString( UserDef.CLOUD_AVATAR_URL, null );
    _bbAttributes.setBbEnum( UserDef.SYSTEM_ROLE, SystemRole.DEFAULT );
    _bbAttributes.setBbEnum( UserDef.GENDER, Gender.DEFAULT );
    _bbAttributes.setBbEnum( UserDef.EDUCATION_LEVEL, EducationLevel.DEFAULT );
    // Registers the portal role slot with no role; setPortalRole fills it together with the
    // PortalRoleId.
    _bbAttributes.setBbObject( UserDef.PORTAL_ROLE );
    _bbAttributes.setInteger( UserDef.ROW_STATUS, 0 );
    // The uuid starts null; getUuid generates one on first read.
    _bbAttributes.setString( UserDef.UUID, null );
  }

  public String getBatchUid()
  {
    return _bbAttributes.getSafeString( UserDef.BATCH_UID );
  }

  public void setBatchUid( String value )
  {
    _bbAttributes.setString( UserDef.BATCH_UID, value );
  }

  public Calendar getBirthDate()
  {
    return _bbAttributes.getCalendar( UserDef.BIRTH_DATE );
  }

  public void setBirthDate( Calendar value )
  {
    _bbAttributes.setCalendar( UserDef.BIRTH_DATE, value );
  }

  public String getCardNumber()
  {
    return _bbAttributes.getSafeString( UserDef.CARD_NUMBER );
  }

  public void setCardNumber( String value )
  {
    _bbAttributes.setString( UserDef.CARD_NUMBER, value );
  }

  public String getCDRomDriveMac()
  {
    return _bbAttributes.getSafeString( UserDef.CD_ROM_DRIVE_MAC );
  }

  public void setCDRomDriveMac( String value )
  {
    _bbAttributes.setString( UserDef.CD_ROM_DRIVE_MAC, value );
  }

  public String getCDRomDrivePC()
  {
    return _bbAttributes.getSafeString( UserDef.CD_ROM_DRIVE_PC );
  }

  public void setCDRomDrivePC( String value )
  {
    _bbAttributes.setString( UserDef.CD_ROM_DRIVE_PC, value );
  }

  public Id getDataSourceId()
  {
    return _bbAttributes.getSafeId( UserDef.DATA_SOURCE_ID );
  }

  public void setDataSourceId( Id value )
  {
    _bbAttributes.setId( UserDef.DATA_SOURCE_ID, value );
  }

  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean( UserDef.IS_AVAILABLE ).booleanValue();
  }

  public void setIsAvailable( boolean value )
  {
    _bbAttributes.setBoolean( UserDef.IS_AVAILABLE, value );
  }

  public boolean getIsInfoPublic()
  {
    return _bbAttributes.getSafeBoolean( UserDef.IS_INFO_PUBLIC ).booleanValue();
  }

  public void setIsInfoPublic( boolean value )
  {
    _bbAttributes.setBoolean( UserDef.IS_INFO_PUBLIC, value );
  }

  public Calendar getLastLoginDate()
  {
    return _bbAttributes.getCalendar( UserDef.LAST_LOGIN_DATE );
  }

  public void setLastLoginDate( Calendar value )
  {
    _bbAttributes.setCalendar( UserDef.LAST_LOGIN_DATE, value );
  }

  public String getLocale()
  {
    return _bbAttributes.getSafeString( UserDef.LOCALE );
  }

  public void setLocale( String value )
  {
    _bbAttributes.setString( UserDef.LOCALE, value );
  }

  public String getPassword()
  {
    return _bbAttributes.getSafeString( UserDef.PASSWORD );
  }

  public void setPassword( String value )
  {
    _bbAttributes.setString( UserDef.PASSWORD, value );
  }

  public Id getPortalRoleId()
  {
    // Id.UNSET_ID until setPortalRole or setPortalRoleId sets it.
    return _bbAttributes.getSafeId( UserDef.PORTAL_ROLE_ID );
  }

  public void setPortalRoleId( Id value )
  {
    // Sets only the Id; a PortalRole object stored by setPortalRole is left as it is.
    _bbAttributes.setId( UserDef.PORTAL_ROLE_ID, value );
  }

  public String getSettings()
  {
    return _bbAttributes.getSafeString( UserDef.SETTINGS );
  }

  public void setSettings( String value )
  {
    _bbAttributes.setString( UserDef.SETTINGS, value );
  }

  public boolean getShowAddContactInfo()
  {
    return _bbAttributes.getSafeBoolean( UserDef.SHOW_ADD_CONTACT_INFO ).booleanValue();
  }

  public void setShowAddContactInfo( boolean value )
  {
    _bbAttributes.setBoolean( UserDef.SHOW_ADD_CONTACT_INFO, value );
  }

  public boolean getShowAddressInfo()
  {
    return _bbAttributes.getSafeBoolean( UserDef.SHOW_ADDRESS_INFO ).booleanValue();
  }

  public void setShowAddressInfo( boolean value )
  {
    _bbAttributes.setBoolean( UserDef.SHOW_ADDRESS_INFO, value );
  }

  public boolean getShowEmailInfo()
  {
    return _bbAttributes.getSafeBoolean( UserDef.SHOW_EMAIL_INFO ).booleanValue();
  }

  public void setShowEmailInfo( boolean value )
  {
    _bbAttributes.setBoolean( UserDef.SHOW_EMAIL_INFO, value );
  }

  public boolean getShowWorkInfo()
  {
    return _bbAttributes.getSafeBoolean( UserDef.SHOW_WORK_INFO ).booleanValue();
  }

  public void setShowWorkInfo( boolean value )
  {
    _bbAttributes.setBoolean( UserDef.SHOW_WORK_INFO, value );
  }

  public String getStudentId()
  {
    return _bbAttributes.getSafeString( UserDef.STUDENT_ID );
  }

  public void setStudentId( String value )
  {
    _bbAttributes.setString( UserDef.STUDENT_ID, value );
  }

  public String getUserName()
  {
    return _bbAttributes.getSafeString( UserDef.USER_NAME );
  }

  public void setUserName( String value )
  {
    _bbAttributes.setString( UserDef.USER_NAME, value );
  }

  public String getBusinessFax()
  {
    return _bbAttributes.getSafeString( UserDef.BUSINESS_FAX );
  }

  public void setBusinessFax( String value )
  {
    _bbAttributes.setString( UserDef.BUSINESS_FAX, value );
  }

  public String getBusinessPhone1()
  {
    return _bbAttributes.getSafeString( UserDef.BUSINESS_PHONE_1 );
  }

  public void setBusinessPhone1( String value )
  {
    _bbAttributes.setString( UserDef.BUSINESS_PHONE_1, value );
  }

  public String getBusinessPhone2()
  {
    return _bbAttributes.getSafeString( UserDef.BUSINESS_PHONE_2 );
  }

  public void setBusinessPhone2( String value )
  {
    _bbAttributes.setString( UserDef.BUSINESS_PHONE_2, value );
  }

  public String getCity()
  {
    return _bbAttributes.getSafeString( UserDef.CITY );
  }

  public void setCity( String value )
  {
    _bbAttributes.setString( UserDef.CITY, value );
  }

  public String getCompany()
  {
    return _bbAttributes.getSafeString( UserDef.COMPANY );
  }

  public void setCompany( String value )
  {
    _bbAttributes.setString( UserDef.COMPANY, value );
  }

  public String getCountry()
  {
    return _bbAttributes.getSafeString( UserDef.COUNTRY );
  }

  public void setCountry( String value )
  {
    _bbAttributes.setString( UserDef.COUNTRY, value );
  }

  public String getDepartment()
  {
    return _bbAttributes.getSafeString( UserDef.DEPARTMENT );
  }

  public void setDepartment( String value )
  {
    _bbAttributes.setString( UserDef.DEPARTMENT, value );
  }

  public String getEmailAddress()
  {
    return _bbAttributes.getSafeString( UserDef.EMAIL_ADDRESS );
  }

  public void setEmailAddress( String value )
  {
    _bbAttributes.setString( UserDef.EMAIL_ADDRESS, value );
  }

  public String getFamilyName()
  {
    return _bbAttributes.getSafeString( UserDef.FAMILY_NAME );
  }

  public void setFamilyName( String value )
  {
    _bbAttributes.setString( UserDef.FAMILY_NAME, value );
  }

  public String getGivenName()
  {
    return _bbAttributes.getSafeString( UserDef.GIVEN_NAME );
  }

  public void setGivenName( String value )
  {
    _bbAttributes.setString( UserDef.GIVEN_NAME, value );
  }

  public String getHomeFax()
  {
    return _bbAttributes.getSafeString( UserDef.HOME_FAX );
  }

  public void setHomeFax( String value )
  {
    _bbAttributes.setString( UserDef.HOME_FAX, value );
  }

  public String getHomePhone1()
  {
    return _bbAttributes.getSafeString( UserDef.HOME_PHONE_1 );
  }

  public void setHomePhone1( String value )
  {
    _bbAttributes.setString( UserDef.HOME_PHONE_1, value );
  }

  public String getHomePhone2()
  {
    return _bbAttributes.getSafeString( UserDef.HOME_PHONE_2 );
  }

  public void setHomePhone2( String value )
  {
    _bbAttributes.setString( UserDef.HOME_PHONE_2, value );
  }

  public String getJobTitle()
  {
    return _bbAttributes.getSafeString( UserDef.JOB_TITLE );
  }

  public void setJobTitle( String value )
  {
    _bbAttributes.setString( UserDef.JOB_TITLE, value );
  }

  public String getMiddleName()
  {
    return _bbAttributes.getSafeString( UserDef.MIDDLE_NAME );
  }

  public void setMiddleName( String value )
  {
    _bbAttributes.setString( UserDef.MIDDLE_NAME, value );
  }

  public String getMobilePhone()
  {
    return _bbAttributes.getSafeString( UserDef.MOBILE_PHONE );
  }

  public void setMobilePhone( String value )
  {
    _bbAttributes.setString( UserDef.MOBILE_PHONE, value );
  }

  public String getOtherName()
  {
    return _bbAttributes.getSafeString( UserDef.OTHER_NAME );
  }

  public void setOtherName( String value )
  {
    _bbAttributes.setString( UserDef.OTHER_NAME, value );
  }

  public String getState()
  {
    return _bbAttributes.getSafeString( UserDef.STATE );
  }

  public void setState( String value )
  {
    _bbAttributes.setString( UserDef.STATE, value );
  }

  public String getStreet1()
  {
    return _bbAttributes.getSafeString( UserDef.STREET_1 );
  }

  public void setStreet1( String value )
  {
    _bbAttributes.setString( UserDef.STREET_1, value );
  }

  public String getStreet2()
  {
    return _bbAttributes.getSafeString( UserDef.STREET_2 );
  }

  public void setStreet2( String value )
  {
    _bbAttributes.setString( UserDef.STREET_2, value );
  }

  public String getSuffix()
  {
    return _bbAttributes.getSafeString( UserDef.SUFFIX );
  }

  public void setSuffix( String value )
  {
    _bbAttributes.setString( UserDef.SUFFIX, value );
  }

  public String getTitle()
  {
    return _bbAttributes.getSafeString( UserDef.TITLE );
  }

  public void setTitle( String value )
  {
    _bbAttributes.setString( UserDef.TITLE, value );
  }

  public String getWebPage()
  {
    return _bbAttributes.getSafeString( UserDef.WEB_PAGE );
  }

  public void setWebPage( String value )
  {
    _bbAttributes.setString( UserDef.WEB_PAGE, value );
  }

  public String getZipCode()
  {
    return _bbAttributes.getSafeString( UserDef.ZIP_CODE );
  }

  public void setZipCode( String value )
  {
    _bbAttributes.setString( UserDef.ZIP_CODE, value );
  }

  public String getCloudId()
  {
    return _bbAttributes.getSafeString( UserDef.CLOUD_ID );
  }

  public void setCloudId( String value )
  {
    _bbAttributes.setString( UserDef.CLOUD_ID, value );
  }

  public String getCloudAvatarUrl()
  {
    return _bbAttributes.getSafeString( UserDef.CLOUD_AVATAR_URL );
  }

  public void setCloudAvatarUrl( String value )
  {
    _bbAttributes.setString( UserDef.CLOUD_AVATAR_URL, value );
  }

  public SystemRole getSystemRole()
  {
    return (SystemRole) _bbAttributes.getBbEnum( UserDef.SYSTEM_ROLE );
  }

  public void setSystemRole( SystemRole role )
  {
    _bbAttributes.setBbEnum( UserDef.SYSTEM_ROLE, role );
    // The custom identifier attribute exists only after setSystemRoleIdentifier has stored one, so
    // it is cleared only then. Setting a built-in role always drops a custom identifier.
    if ( _bbAttributes.hasAttribute( SYSTEM_ROLE_IDENTIFIER ) )
    {
      _bbAttributes.setString( SYSTEM_ROLE_IDENTIFIER, null );
    }
  }

  /**
   * The identifier of the user's primary system role: the one set by
   * {@link #setSystemRoleIdentifier(String)}, else that of {@link #getSystemRole()}.
   */
  public String getSystemRoleIdentifier()
  {
    // getString, not getSafeString, so an identifier that was never set or was cleared reads null
    // and falls through to the built-in role.
    String identifier = _bbAttributes.getString( SYSTEM_ROLE_IDENTIFIER );
    if ( identifier != null )
    {
      return identifier;
    }
    SystemRole role = getSystemRole();
    // Null only when there is no built-in role either.
    return ( role == null ) ? null : role.getIdentifier();
  }

  /**
   * Sets the primary system role by its identifier. The identifier of a built-in role sets that
   * role; any other (a role defined by the institution) is kept as given.
   */
  public void setSystemRoleIdentifier( String identifier )
  {
    // Compared with each built-in role's field name, case sensitive. "SYSTEM_ADMIN" selects
    // SYSTEM_ADMIN; "system_admin" is kept as a custom identifier.
    for ( SystemRole role : SystemRole.getValues() )
    {
      if ( role.getIdentifier().equals( identifier ) )
      {
        setSystemRole( role );
        return;
      }
    }
    // Only the identifier is stored. getSystemRole keeps returning the previous built-in role
    // (USER for a new user), so checks on the built-in role ignore it. A null identifier matches
    // no role, lands here and clears any custom one.
    _bbAttributes.setString( SYSTEM_ROLE_IDENTIFIER, identifier );
  }

  /**
   * True for users whose system role is GUEST.
   */
  public boolean isGuest()
  {
    // Checks only the built-in role, so a custom identifier never makes a user a guest.
    return SystemRole.GUEST.equals( getSystemRole() );
  }

  public Gender getGender()
  {
    return (Gender) _bbAttributes.getBbEnum( UserDef.GENDER );
  }

  public void setGender( Gender gender )
  {
    _bbAttributes.setBbEnum( UserDef.GENDER, gender );
  }

  public EducationLevel getEducationLevel()
  {
    return (EducationLevel) _bbAttributes.getBbEnum( UserDef.EDUCATION_LEVEL );
  }

  public void setEducationLevel( EducationLevel level )
  {
    _bbAttributes.setBbEnum( UserDef.EDUCATION_LEVEL, level );
  }

  public PortalRole getPortalRole()
  {
    return (PortalRole) _bbAttributes.getBbObject( UserDef.PORTAL_ROLE );
  }

  /**
   * Sets the primary portal (institution) role; the role's Id becomes the PortalRoleId.
   */
  public void setPortalRole( PortalRole role )
  {
    _bbAttributes.setBbObject( UserDef.PORTAL_ROLE, role );
    // A null role resets the Id to Id.UNSET_ID, which keeps the two attributes consistent.
    setPortalRoleId( ( role == null ) ? Id.UNSET_ID : role.getId() );
  }

  /**
   * Returns the stored uuid as is, possibly empty, without generating one.
   */
  public String getRawUuid()
  {
    return _bbAttributes.getString( UserDef.UUID );
  }

  /**
   * Returns the uuid; an empty uuid is generated and persisted first.
   */
  public String getUuid()
  {
    // An empty uuid triggers generation, which also writes it to the database, so this getter can
    // cause a write.
    if ( StringUtil.isEmpty( getRawUuid() ) )
    {
      try
      {
        UserDbPersisterEx.Default_2.getInstance().generateAndPersistUuid( this );
      }
      catch ( PersistenceException e )
      {
        // The persistence failure is rethrown unchecked, so getUuid declares no checked exception.
        throw new PersistenceRuntimeException( e );
      }
    }
    // Read again after generation rather than reusing the empty value from the check.
    return getRawUuid();
  }

  /**
   * Sets the uuid once; later calls keep the existing value.
   */
  public void setUuid( String strUuid )
  {
    // Once a uuid is set, later calls are ignored without any format check, even for invalid
    // input.
    if ( StringUtil.isEmpty( getRawUuid() ) )
    {
      if ( !UuidFactory.isPotentiallyValidUuid( strUuid ) )
      {
        // Only a first value is checked. An invalid one throws and leaves the uuid empty.
        throw new IllegalArgumentException( strUuid + " is not in a valid UUID format" );
      }
      _bbAttributes.setString( UserDef.UUID, strUuid );
    }
  }

  /**
   * The user name, family name and given name must be set.
   */
  @Override
  public void validate() throws ValidationException
  {
    // All three fields are checked before throwing, so one exception lists every missing field.
    ValidationException ve = new ValidationException();
    if ( StringUtil.isEmpty( getUserName() ) )
    {
      ve.addWarning( new ValidationWarning( "Required field not set", "UserName value must be set." ) );
    }
    if ( StringUtil.isEmpty( getFamilyName() ) )
    {
      ve.addWarning( new ValidationWarning( "Required field not set", "FamilyName value must be set." ) );
    }
    if ( StringUtil.isEmpty( getGivenName() ) )
    {
      ve.addWarning( new ValidationWarning( "Required field not set", "GivenName value must be set." ) );
    }
    // Throws only when at least one warning was added.
    if ( !ve.getWarnings().isEmpty() )
    {
      throw ve;
    }
  }

  /**
   * The system-wide role of a user.
   */
  public static final class SystemRole extends BbEnum
  {
    /**
     * The private constructor fixes the values to the constants below. getValues lists exactly
     * them, and setSystemRoleIdentifier treats any other identifier as custom.
     */
    private SystemRole( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final SystemRole SYSTEM_ADMIN = new SystemRole( "SYSTEM_ADMIN" );
    public static final SystemRole SYSTEM_SUPPORT = new SystemRole( "SYSTEM_SUPPORT" );
    public static final SystemRole COURSE_CREATOR = new SystemRole( "COURSE_CREATOR" );
    public static final SystemRole COURSE_SUPPORT = new SystemRole( "COURSE_SUPPORT" );
    public static final SystemRole ACCOUNT_ADMIN = new SystemRole( "ACCOUNT_ADMIN" );
    public static final SystemRole LMS_INTEGRATION_ADMIN = new SystemRole( "LMS_INTEGRATION_ADMIN" );
    public static final SystemRole INTEGRATION = new SystemRole( "INTEGRATION" );
    public static final SystemRole PORTAL = new SystemRole( "PORTAL" );
    public static final SystemRole OBSERVER = new SystemRole( "OBSERVER" );
    public static final SystemRole GUEST = new SystemRole( "GUEST" );
    public static final SystemRole USER = new SystemRole( "USER" );
    public static final SystemRole NONE = new SystemRole( "NONE" );
    /**
     * New users get USER.
     */
    public static final SystemRole DEFAULT = (SystemRole) defineDefault( USER );

    public static SystemRole[] getValues()
    {
      return (SystemRole[]) getValues( SystemRole.class );
    }

    /**
     * Looks up a role by its field name; "GUEST" gives GUEST.
     */
    public static SystemRole fromFieldName( String fieldName )
    {
      return (SystemRole) fromFieldName( fieldName, SystemRole.class );
    }

    /**
     * The identifier of the role as stored with users, which is its field name (for example
     * "SYSTEM_ADMIN").
     */
    public String getIdentifier()
    {
      return toFieldName();
    }
  }

  /**
   * The user's primary institution role.
   */
  public static final class InstRole extends BbEnum
  {
    private InstRole( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final InstRole STUDENT = new InstRole( "STUDENT" );
    public static final InstRole FACULTY = new InstRole( "FACULTY" );
    public static final InstRole STAFF = new InstRole( "STAFF" );
    public static final InstRole ALUMNI = new InstRole( "ALUMNI" );
    public static final InstRole PROSPECTIVE_STUDENT = new InstRole( "PROSPECTIVE_STUDENT" );
    public static final InstRole GUEST = new InstRole( "GUEST" );
    public static final InstRole OTHER = new InstRole( "OTHER" );
    public static final InstRole OBSERVER = new InstRole( "OBSERVER" );
    public static final InstRole NONE = new InstRole( "NONE" );
    /**
     * NONE when no institution role is given.
     */
    public static final InstRole DEFAULT = (InstRole) defineDefault( NONE );

    public static InstRole[] getValues()
    {
      return (InstRole[]) getValues( InstRole.class );
    }

    /**
     * The display name of the built-in role, from the "security" bundle key
     * "institution.role." followed by the lower-case field name.
     */
    public String getDefaultDisplayName()
    {
      // STUDENT reads the key "institution.role.student"; PROSPECTIVE_STUDENT reads
      // "institution.role.prospective_student".
      return BundleManagerFactory.getInstance().getBundle( "security" )
          .getStringWithDefault( "institution.role." + toFieldName().toLowerCase() );
    }

    /**
     * Returns the Id of the portal role whose role id is the field name of the given role, or
     * Id.UNSET_ID if there is none.
     */
    public static Id mapToPortalRoleId( InstRole role )
    {
      try
      {
        // FACULTY looks up the portal role whose role id is "FACULTY".
        return PortalRoleDbLoader.Default.getInstance().loadByRoleId( role.toFieldName() ).getId();
      }
      catch ( PersistenceException e )
      {
        // Any PersistenceException yields Id.UNSET_ID instead of propagating.
        return Id.UNSET_ID;
      }
    }
  }

  /**
   * The user's gender; UNKNOWN when not given.
   */
  public static final class Gender extends BbEnum
  {
    private Gender( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final Gender MALE = new Gender( "MALE" );
    public static final Gender FEMALE = new Gender( "FEMALE" );
    public static final Gender UNKNOWN = new Gender( "UNKNOWN" );
    public static final Gender DEFAULT = (Gender) defineDefault( UNKNOWN );

    public static Gender[] getValues()
    {
      return (Gender[]) getValues( Gender.class );
    }
  }

  /**
   * The user's education level; UNKNOWN when not given.
   */
  public static final class EducationLevel extends BbEnum
  {
    private EducationLevel( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final EducationLevel K_8 = new EducationLevel( "K_8" );
    public static final EducationLevel HIGH_SCHOOL = new EducationLevel( "HIGH_SCHOOL" );
    public static final EducationLevel FRESHMAN = new EducationLevel( "FRESHMAN" );
    public static final EducationLevel SOPHOMORE = new EducationLevel( "SOPHOMORE" );
    public static final EducationLevel JUNIOR = new EducationLevel( "JUNIOR" );
    public static final EducationLevel SENIOR = new EducationLevel( "SENIOR" );
    public static final EducationLevel GRADUATE_SCHOOL = new EducationLevel( "GRADUATE_SCHOOL" );
    public static final EducationLevel POST_GRADUATE_SCHOOL = new EducationLevel( "POST_GRADUATE_SCHOOL" );
    public static final EducationLevel UNKNOWN = new EducationLevel( "UNKNOWN" );
    public static final EducationLevel DEFAULT = (EducationLevel) defineDefault( UNKNOWN );

    public static EducationLevel[] getValues()
    {
      return (EducationLevel[]) getValues( EducationLevel.class );
    }
  }
}
