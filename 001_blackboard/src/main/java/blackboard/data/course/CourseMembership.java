package blackboard.data.course;

import blackboard.base.BbEnum;
import blackboard.base.BbList;
import blackboard.data.Available;
import blackboard.data.BbFile;
import blackboard.data.BbLink;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.datasource.BbDataSource;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.Entitled;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SecurityDbUtil;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A CourseMembership object represents the relationship between a Course and a User.
 */
@PublicAPI
public class CourseMembership extends BbObject implements Available
{
  private static final long serialVersionUID = 1985466685312845611L;
  /** Data type of this object for persist */
  public static final DataType DATA_TYPE = new DataType(CourseMembership.class);
  static Log _logger = LogServiceFactory.getInstance().getDefaultLog();

  /**
   * Sets attribute defaults.
   */
  public CourseMembership()
  {
    // Role is stored as its identifier string, not as the enum. getRole() maps it back on every
    // read, so custom roles survive a save and load.
    _bbAttributes.setId(CourseMembershipDef.USER_ID, Id.UNSET_ID);
    _bbAttributes.setId(CourseMembershipDef.COURSE_ID, Id.UNSET_ID);
    _bbAttributes.setId(CourseMembershipDef.DATA_SOURCE_ID, Id.UNSET_ID);
    _bbAttributes.setString(CourseMembershipDef.ROLE, Role.DEFAULT.getIdentifier());
    _bbAttributes.setObject(CourseMembershipDef.FAVORITE_LINKS, new BbList<BbLink>(BbLink.class));
    _bbAttributes.setObject(CourseMembershipDef.IMAGE_FILE, BbFile.UNSET_FILE);
    _bbAttributes.setString(CourseMembershipDef.INTRODUCTION, null);
    _bbAttributes.setString(CourseMembershipDef.NOTES, null);
    _bbAttributes.setString(CourseMembershipDef.PERSONAL_INFO, null);
    _bbAttributes.setBoolean(CourseMembershipDef.HAS_CARTRIDGE_ACCESS, false);
    _bbAttributes.setBoolean(CourseMembershipDef.IS_AVAILABLE, true);
    _bbAttributes.setBoolean(CourseMembershipDef.RECEIVE_EMAIL, true);
    _bbAttributes.setBoolean(CourseMembershipDef.INCLUDED_IN_ROSTER, true);
    _bbAttributes.setBoolean(CourseMembershipDef.IS_LIMITED_GRADER, false);
    _bbAttributes.setInteger(CourseMembershipDef.ROW_STATUS, 0);
    _bbAttributes.setInteger(CourseMembershipDef.ROW_STATUS_CACHE, 0);
    _bbAttributes.setInteger(CourseMembershipDef.ROW_STATUS_CRS_DISABLE, 0);
    _bbAttributes.setCalendar(CourseMembershipDef.ENROLLMENT_DATE, null);
    _bbAttributes.setCalendar(CourseMembershipDef.LAST_ACCESS_DATE, null);
    _bbAttributes.setId(CourseMembershipDef.CHILD_COURSE_ID, Id.UNSET_ID);
    // USER starts unset. setUser() fills it together with USER_ID.
    _bbAttributes.setObject(CourseMembershipDef.USER);
    _bbAttributes.setString(CourseMembershipDef.BATCH_UID, null);
  }

  /**
   * Gets the user's primary key associated with the CourseMembership
   *
   * @return user's primary key. Returns Id.UNSET_ID if not set
   */
  public Id getUserId()
  {
    return _bbAttributes.getSafeId(CourseMembershipDef.USER_ID);
  }

  /**
   * Sets the user's primary key associated with the CourseMembership
   *
   * @param iUserId
   */
  public void setUserId(Id iUserId)
  {
    _bbAttributes.setId(CourseMembershipDef.USER_ID, iUserId);
  }

  /**
   * Gets the Course's primary key associated with the CourseMembership
   *
   * @return course's primary key. Returns Id.UNSET_ID if not set.
   */
  public Id getCourseId()
  {
    return _bbAttributes.getSafeId(CourseMembershipDef.COURSE_ID);
  }

  /**
   * Sets the Course's primary key associated with the CourseMembership
   *
   * @param iCourseId
   */
  public void setCourseId(Id iCourseId)
  {
    _bbAttributes.setId(CourseMembershipDef.COURSE_ID, iCourseId);
  }

  /**
   * Gets the data source's primary key associated with the CourseMembership
   *
   * @return data source's primary key. Returns Id.UNSET_ID if not set
   */
  public Id getDataSourceId()
  {
    return _bbAttributes.getSafeId(CourseMembershipDef.DATA_SOURCE_ID);
  }

  /**
   * Sets the data source's primary key associated with the CourseMembership
   *
   * @param iDataSourceId
   */
  public void setDataSourceId(Id iDataSourceId)
  {
    _bbAttributes.setId(CourseMembershipDef.DATA_SOURCE_ID, iDataSourceId);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.data.Available#getIsAvailable()
   */
  @Override
  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean(CourseMembershipDef.IS_AVAILABLE);
  }

  /**
   * @see blackboard.data.Available#setIsAvailable()
   *
   * @param bIsAvailable
   */
  @Override
  public void setIsAvailable(boolean bIsAvailable)
  {
    _bbAttributes.setBoolean(CourseMembershipDef.IS_AVAILABLE, bIsAvailable);
  }

  /**
   * Gets the role of the user associated with the CourseMembership
   *
   * @return role
   */
  public Role getRole()
  {
    // Never null for a known or unknown identifier: an unknown identifier comes back as a new
    // custom Role with precedence 100. Each call goes through Role.getValues(), so each call also
    // reaches CourseRoleDbLoader.
    return Role.mapToUserCourseRole(_bbAttributes.getString(CourseMembershipDef.ROLE));
  }

  /**
   * Sets the role of the user associated with the CourseMembership
   *
   * @param eRole The course role to set for this CourseMembership.
   *
   * Built-in roles: CourseRole.Ident.Instructor CourseRole.Ident.TeachingAssistant
   * CourseRole.Ident.CourseBuilder CourseRole.Ident.Grader
   * CourseRole.Ident.Student CourseRole.Ident.Guest
   */
  public void setRole(Role eRole)
  {
    _bbAttributes.setString(CourseMembershipDef.ROLE, eRole.getIdentifier());
  }


  /**
   * Accepts either a field name such as "STUDENT" or a role identifier. Custom roles match on
   * both, because their field name equals their identifier.
   */
  public void parseAndSetRole(String strTemp)
  {
    Role[] courseRoles = Role.getAllCourseRoles();
    for (Role courseRole : courseRoles)
    {
      if (StringUtil.isEqual(strTemp, courseRole.toFieldName()) || StringUtil.isEqual(strTemp, courseRole.getIdentifier()))
      {
        setRole(courseRole);
        return;
      }
    }
    // Input matching no role becomes Role.DEFAULT (STUDENT). getRole() instead wraps an unknown
    // identifier in a new role.
    setRole(Role.DEFAULT);
  }

  /**
   * Gets the role of the user associated with the CourseMembership
   *
   * @return role
   */
  public String getRoleAsString()
  {
    String role = XmlUtil.writeBbEnum(getRole());
    // Falls back to the bare identifier when XmlUtil writes nothing for the role.
    if (StringUtil.notEmpty(role))
    {
      return role;
    }
    else
    {
      return getRole().getIdentifier();
    }
  }

  /**
   * Gets a list of the user role identifers from the list of Role
   *
   * @param roles List of user roles
   * @return List of roles returns a List of values to externally map the roles
   */
  static public List<String> getRoleIdentifers(List<Role> roles)
  {
    List<String> courseRoles = new ArrayList<String>();
    for (Role role : roles)
    {
      courseRoles.add(role.getIdentifier());
    }
    return courseRoles;
  }

  /**
   * Checks for cartridge access.
   *
   * @return cartridge access
   */
  public boolean getHasCartridgeAccess()
  {
    return _bbAttributes.getSafeBoolean(CourseMembershipDef.HAS_CARTRIDGE_ACCESS);
  }

  /**
   * Sets cartridge access.
   *
   * @param bHasCartridgeAccess
   */
  public void setHasCartridgeAccess(boolean bHasCartridgeAccess)
  {
    _bbAttributes.setBoolean(CourseMembershipDef.HAS_CARTRIDGE_ACCESS, bHasCartridgeAccess);
  }

  /**
   * getter for the field receiveEmail from Blackboard.data.CourseMembership
   *
   * @return boolean
   */
  public boolean getReceiveEmail()
  {
    return _bbAttributes.getSafeBoolean(CourseMembershipDef.RECEIVE_EMAIL);
  }

  /**
   * @param bReceiveEmail - flag indicating whether the user associated with the
   * course membership is receiving emails from the Blackboard.data.CourseMembership
   */
  public void setReceiveEmail(boolean bReceiveEmail)
  {
    _bbAttributes.setBoolean(CourseMembershipDef.RECEIVE_EMAIL, bReceiveEmail);
  }

  /**
   * @return flag indicating if user associated with course membership is
   * publicly proclaimed on a course roster
   */
  public boolean getIncludedInRoster()
  {
    return _bbAttributes.getSafeBoolean(CourseMembershipDef.INCLUDED_IN_ROSTER);
  }

  /**
   * @param bIncludedInRoster - flag indicating if user associated with course
   * membership is publicly proclaimed on a course roster
   */
  public void setIncludedInRoster(boolean bIncludedInRoster)
  {
    _bbAttributes.setBoolean(CourseMembershipDef.INCLUDED_IN_ROSTER, bIncludedInRoster);
  }

  /**
   * @return flag whether entity is a limited Grader
   */
  public boolean getIsLimitedGrader()
  {
    return _bbAttributes.getSafeBoolean(CourseMembershipDef.IS_LIMITED_GRADER);
  }

  /**
   * set whether entity is a limited Grader or not.
   *
   * @param bLimitedGrader - true if limited grader, false if unlimited
   */
  public void setIsLimitedGrader(boolean bLimitedGrader)
  {
    _bbAttributes.setBoolean(CourseMembershipDef.IS_LIMITED_GRADER, bLimitedGrader);
  }

  /**
   * Blackboard.base.BbList collection of localized hyperlinks to appear on the
   * "My Courses" portal page
   *
   * @return favoriteLinks
   */
  public BbList<BbLink> getFavoriteLinks()
  {
    // Returns the stored list itself. appendFavoriteLink relies on this, adding to it in place.
    return (BbList<BbLink>) _bbAttributes.getObject(CourseMembershipDef.FAVORITE_LINKS);
  }

  /**
   * @param favoriteLinks
   * Blackboard.base.BbList collection of localized hyperlinks to appear on the
   * "My Courses" portal page
   */
  public void setFavoriteLinks(BbList<BbLink> favoriteLinks)
  {
    _bbAttributes.setObject(CourseMembershipDef.FAVORITE_LINKS, favoriteLinks);
  }

  /**
   * Appends a CourseMembership favorite BbLink to the favorite links list
   *
   * @param favoriteLink BbLink to append to the end of the favorite links list
   */
  public void appendFavoriteLink(BbLink favoriteLink)
  {
    BbList<BbLink> list = (BbList<BbLink>) _bbAttributes.getObject(CourseMembershipDef.FAVORITE_LINKS);
    // The list is null after setFavoriteLinks(null), so it is recreated and stored before the add.
    if (list == null)
    {
      list = new BbList<BbLink>(BbLink.class);
      _bbAttributes.setObject(CourseMembershipDef.FAVORITE_LINKS, list);
    }
    list.add(favoriteLink);
  }

  /**
   * @return Returns imageFile.
   */
  public BbFile getImageFile()
  {
    // Starts as BbFile.UNSET_FILE rather than null.
    return (BbFile) _bbAttributes.getObject(CourseMembershipDef.IMAGE_FILE);
  }

  /**
   * @param imageFile
   * Sets imageFile.
   */
  public void setImageFile(BbFile imageFile)
  {
    _bbAttributes.setObject(CourseMembershipDef.IMAGE_FILE, imageFile);
  }

  /**
   * @return CDATA String with personal info introducing the user this course
   * membership represents
   * @see #setIntroduction
   */
  public String getIntroduction()
  {
    return _bbAttributes.getSafeString(CourseMembershipDef.INTRODUCTION);
  }

  /**
   * @param strIntroduction
   * CDATA String with personal info introducing the user this course membership
   * represents
   * @see #getIntroduction
   */
  public void setIntroduction(String strIntroduction)
  {
    _bbAttributes.setString(CourseMembershipDef.INTRODUCTION, strIntroduction);
  }

  /**
   * @return String with personal info
   * @see #setPersonalInfo
   */
  public String getPersonalInfo()
  {
    return _bbAttributes.getSafeString(CourseMembershipDef.PERSONAL_INFO);
  }

  /**
   * @param strPersonalInfo
   * String with personal info
   * @see #getPersonalInfo
   */
  public void setPersonalInfo(String strPersonalInfo)
  {
    _bbAttributes.setString(CourseMembershipDef.PERSONAL_INFO, strPersonalInfo);
  }

  /**
   * @return String with instructor's notes on a particular course membership.
   * @see #setNotes
   */
  public String getNotes()
  {
    return _bbAttributes.getSafeString(CourseMembershipDef.NOTES);
  }

  /**
   * @param strNotes
   * String with instructor's notes on a particular course membership.
   * @see #getNotes
   */
  public void setNotes(String strNotes)
  {
    _bbAttributes.setString(CourseMembershipDef.NOTES, strNotes);
  }

  /**
   * @return date of initial enrollment for the course membership.
   * @see #setEnrollmentDate
   */
  public Calendar getEnrollmentDate()
  {
    // Null until set, since the constructor stores null and this getter has no safe default.
    return _bbAttributes.getCalendar(CourseMembershipDef.ENROLLMENT_DATE);
  }

  /**
   * @param cEnrollmentDate
   * date of initial enrollment for the course membership.
   * @see #getEnrollmentDate
   */
  public void setEnrollmentDate(Calendar cEnrollmentDate)
  {
    _bbAttributes.setCalendar(CourseMembershipDef.ENROLLMENT_DATE, cEnrollmentDate);
  }

  /**
   * @return time of the user's last access to the course.
   * @see #setLastAccessDate
   */
  public Calendar getLastAccessDate()
  {
    return _bbAttributes.getCalendar(CourseMembershipDef.LAST_ACCESS_DATE);
  }

  /**
   * @param cLastAccessDate
   * time of the user's last access to the course.
   * @see #getLastAccessDate
   */
  public void setLastAccessDate(Calendar cLastAccessDate)
  {
    _bbAttributes.setCalendar(CourseMembershipDef.LAST_ACCESS_DATE, cLastAccessDate);
  }

  /**
   * Gets the child course id
   *
   * @return childCourseId
   */
  public Id getChildCourseId()
  {
    return _bbAttributes.getSafeId(CourseMembershipDef.CHILD_COURSE_ID);
  }

  /**
   * Sets the child course id
   *
   * @param courseId
   */
  public void setChildCourseId(Id courseId)
  {
    _bbAttributes.setId(CourseMembershipDef.CHILD_COURSE_ID, courseId);
  }

  /**
   * @return User object
   */
  public User getUser()
  {
    return (User) _bbAttributes.getObject(CourseMembershipDef.USER);
  }

  /**
   * @param user
   */
  public void setUser(User user)
  {
    // user must not be null. USER_ID is updated first, so the id always follows the attached User
    // object.
    this.setUserId(user.getId());
    _bbAttributes.setObject(CourseMembershipDef.USER, user);
  }
  
  /**
   * @return BatchUID
   */
  public String getBatchUID()
  {
    return _bbAttributes.getSafeString(CourseMembershipDef.BATCH_UID);
  }

  /**
   * @param batchUID
   */
  public void setBatchUID(String batchUID)
  {
    _bbAttributes.setString(CourseMembershipDef.BATCH_UID, batchUID);
  }
  

  /**
   * Return the BbDatatype associated with this object.
   *
   * @return DataType data type of CourseMembership
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Validation method to verify that the member is in a valid state.
   *
   * @exception ValidationException
   * @see blackboard.data.BbObject#validate()
   */
  @Override
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();
    Id iCourseId = getCourseId();
    Id iUserId = getUserId();

    // Both ids are checked before throwing, so one exception reports every missing id at once.
    if (iCourseId.equals(Id.UNSET_ID))
    {
      ve.addWarning(new ValidationWarning("Required field not set", "CourseId value must be set."));
    }
    if (iUserId.equals(Id.UNSET_ID))
    {
      ve.addWarning(new ValidationWarning("Required field not set", "UserId value must be set."));
    }
    Id dsId = getDataSourceId();
    // This runs even when warnings were already collected. Validation can therefore change the
    // data source id and still throw afterwards.
    if (Id.isValid(dsId))
    {
      // do nothing
    }
    else
    {
      setDataSourceId(Id.toId(BbDataSource.DATA_TYPE, 2)); // Fall back to data source 2
    }
    if (ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    // Uses getClass(), not instanceof, so a subclass instance never equals a CourseMembership.
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    CourseMembership that = (CourseMembership) o;

    // Only the primary key, course id and user id count; role, availability and the other
    // attributes are ignored. Two unsaved memberships for the same course and user are equal.
    return new EqualsBuilder().append(this.getId(), that.getId()).append(this.getCourseId(), that.getCourseId()).append(this.getUserId(), that.getUserId()).isEquals();

  }

  @Override
  public int hashCode()
  {
    // Built from the same three ids as equals. Changing any of them changes the hash, so do not
    // change them while the object sits in a hash-based collection.
    return new HashCodeBuilder().append(this.getId()).append(this.getCourseId()).append(this.getUserId()).toHashCode();
  }

  /**
   * A typesafe enumeration to define roles for users in courses. Custom roles
   * loaded from the database are added alongside the built-in ones.
   */
  static public final class Role extends BbEnum implements Entitled, Serializable
  {
    private static final long serialVersionUID = -7082818407700724735L;
    // sequential precedences are 10 apart
    public static final Role INSTRUCTOR = new Role("INSTRUCTOR", 0, CourseRole.Ident.Instructor.getIdentifier());
    public static final Role TEACHING_ASSISTANT = new Role("TEACHING_ASSISTANT", 10, CourseRole.Ident.TeachingAssistant.getIdentifier());
    public static final Role COURSE_BUILDER = new Role("COURSE_BUILDER", 20, CourseRole.Ident.CourseBuilder.getIdentifier());
    public static final Role GRADER = new Role("GRADER", 30, CourseRole.Ident.Grader.getIdentifier());
    public static final Role STUDENT = new Role("STUDENT", 40, CourseRole.Ident.Student.getIdentifier());
    public static final Role GUEST = new Role("GUEST", 50, CourseRole.Ident.Guest.getIdentifier());
    /**
     * NONE and DEFAULT are both STUDENT, not separate roles.
     */
    public static final Role NONE = (Role) defineAlias(STUDENT);
    public static final Role DEFAULT = (Role) defineDefault(STUDENT);
    private final int _precedence;
    private final String _identifier;
    private CourseRole _dbRole = null;

    /**
     * Constructor to define new roles.
     *
     * @param enumFieldName
     * @param precedence
     * @param identifier
     */
    public Role(String enumFieldName, int precedence, String identifier)
    {
      super(enumFieldName);
      _precedence = precedence;
      _identifier = identifier;
    }

    /**
     * Compares precedence with another role.
     *
     * @param role
     * @return precedence difference
     */
    public int comparePrecedence(Role role)
    {
      // A lower number means a higher rank. For example, INSTRUCTOR against STUDENT gives 0 - 40 =
      // -40, and a custom role (100) against GUEST gives 100 - 50 = 50.
      return _precedence - role._precedence;
    }

    /**
     * Gets the entitlements for the course role. This corresponds to
     * Blackboard.platform.security.CourseRole. This will appropriately load the
     * entitlements for all roles - built-in and custom.
     *
     * @return Entitlements for role
     */
    @Override
    public Entitlements getEntitlements()
    {
      return SecurityDbUtil.getEntitlementDbLoader().loadByCourseRole(this);
    }

    /**
     * Obtains the CourseRole Database object that backs this role. Returns null
     * if one could not be found - which would indicate this role is not
     * associated with a CourseRole.
     *
     * @return The corresponding CourseRole for this Role. May be null.
     */
    public CourseRole getDbRole()
    {
      // Loaded on first use and cached. After a failed lookup it stays null, so each later call
      // tries the load again and logs again.
      if (_dbRole == null)
      {
        try
        {
          _dbRole = CourseRoleDbLoader.Default.getInstance().loadByCourseRole(this);
        }
        catch (KeyNotFoundException e)
        {
          // Not a catastrophic failure - just log.
          LogServiceFactory.getInstance().logError("Failed to find db backing role for " + _identifier, e);
        }
        catch (PersistenceException e)
        {
          // Not a catastrophic failure - just log.
          LogServiceFactory.getInstance().logError("Failed to find db backing role for " + _identifier, e);
        }
      }
      return _dbRole;
    }

    /**
     * Array of defined roles.
     *
     * @return roles array
     */
    static public Role[] getAllCourseRoles()
    {
      return Role.getValues();
    }

    /**
     * Array of defined roles. This method will load the additional course roles
     * persisted in the database and integrate them with the static list of
     * course roles.
     *
     * @return Array of defined roles
     */
    static public Role[] getValues()
    {
      // These are the built-in roles only. Custom roles are appended below.
      Role[] fixedRoles = (Role[]) BbEnum.getValues(Role.class);

      List<CourseRole> newRoles = null;
      try
      {
        newRoles = CourseRoleDbLoader.Default.getInstance().loadRemovable();
      }
      catch (PersistenceException pe)
      {
        boolean runningInRemoteClient = false;
        try
        {
          // If the context cannot be read, the code assumes it is not remote, so the error is
          // still logged.
          runningInRemoteClient = ContextManagerFactory.getInstance().getContext().getVirtualInstallation().getIsRemote();
        }
        catch (Exception e)
        {
          // assume not running in a remote client
        }
        if(!runningInRemoteClient)
          _logger.logError("Error loading additional CourseRole objects", pe);
      }
      if (newRoles == null || newRoles.isEmpty())
      {  //no course roles in db or failed to get them
        // Also reached when the load failed, so callers then see only the built-in roles.
        return fixedRoles;
      }
      else
      { //returning the fixed roles + any new roles
        ArrayList<Role> roles = new ArrayList<Role>();
        for (Role role : fixedRoles)
        {
          roles.add(role);
        }
        for (CourseRole role : newRoles)
        {
          // A new Role object is made on every call, with precedence 100 and the identifier as its
          // field name. Compare roles with equals, which goes by field name, not with ==.
          roles.add(new Role(role.getIdentifier(), 100, role.getIdentifier()));
        }
        return roles.toArray(new Role[roles.size()]);
      }
    }

    /**
     * {@inheritDoc}
     *
     * This implementation handles the additional course roles that can be
     * created.
     */
    static public Role fromExternalString(String externalString) throws IllegalArgumentException
    {
      try
      {
        return (Role) BbEnum.fromExternalString(externalString, Role.class);
      }
      catch (IllegalArgumentException iae)
      {  //not a builtin course role, so let's try mapToUserCourseRole
        // Only the text after the last ':' is used. For example, "a:b:custom" gives "custom"; a
        // string with no ':' is used whole, since lastIndexOf returns -1.
        String fieldName = externalString.substring(externalString.lastIndexOf(':') + 1);
        // Unknown names come back as a new custom role rather than an exception.
        return mapToUserCourseRole(fieldName);
      }
    }

    /**
     * Gets a role using the identifier as the means of lookup. This is
     * case-insensitive.
     *
     * @param identifier The role identifier
     * @return The corresponding role or null if not found
     */
    static public Role fromIdentifier(String identifier)
    {
      // Unlike mapToUserCourseRole, this returns null when nothing matches.
      Role[] roles = getValues();
      for (Role role : roles)
      {
        if (StringUtil.isEqualIgnoreCase(role.getIdentifier(), identifier))
        {
          return role;
        }
      }
      return null;
    }

    /**
     * Returns the BbEnum instance associated with the specified field name
     * within the specified class. The logic for this method is overwriten in Role
     * to now see if an enum is not defined.  If a value is not found then we assume 
     * that the role is a custom role.
     *
     * @param fieldName The field name to lookup
     * @return The enum
     * @throws IllegalArgumentException If the field name is not defined in the
     * specified base enumerated class.
     */
    static public Role fromFieldName(String fieldName) throws IllegalArgumentException
    {
      return (Role) fromFieldName(fieldName, Role.class);
    }

    /**
     * Returns the BbEnum instance associated with the specified field name
     * within the specified class. The logic for this method is overwriten in Role
     * to now see if an enum is not defined.  If a value is not found then we assume 
     * that the role is a custom role.
     *
     * @param fieldName The field name to lookup
     * @return The enum
     * @throws IllegalArgumentException If the field name is not defined in the
     * specified base enumerated class.
     */
    static public BbEnum fromFieldName(String fieldName, Class<?> enumClass) throws IllegalArgumentException
    {
      // Passes returnDefault as false.
      return fromFieldName(fieldName, enumClass, false);
    }


    /**
     * Returns the BbEnum instance associated with the specified field name
     * within the specified class. The logic for this method is overwriten in Role
     * to now see if an enum is not defined.  If a value is not found then we assume 
     * that the role is a custom role.
     *
     * @param fieldName The field name to lookup
     * @return The enum
     * @throws IllegalArgumentException If the field name is not defined in the
     * specified base enumerated class.
     */
    static public BbEnum fromFieldName(String fieldName, Class<?> enumClass, boolean returnDefault) throws IllegalArgumentException
    {
      try
      {
        return BbEnum.fromFieldName(fieldName, enumClass, returnDefault);
      }
      catch (IllegalArgumentException ie)
      {
        // A name that is not a built-in field name is retried as a role identifier. The
        // returnDefault flag then decides between a new custom role and null.
        return mapToUserCourseRole(fieldName, returnDefault);
      }
    }

    /**
     * Gets the role identifier.
     *
     * @return Identifier
     */
    public String getIdentifier()
    {
      return _identifier;
    }

    /**
     * Given that course role save and load methods use the identifier as the
     * external representation, then we need to maintain the correlation between
     * identifier and enums. For custom roles that are created at runtime, we
     * simply create new enums, dynamically, to wrap those new roles.
     *
     * @param identifier The identifier of the new role
     * @return An enum that can be used within the context of the framework.
     */
    static public Role mapToUserCourseRole(String identifier)
    {
      // With returnDefault true, this never returns null for an unmatched identifier.
      return mapToUserCourseRole(identifier, true);
    }

    /**
     * Given that course role save and load methods use the identifier as the
     * external representation, then we need to maintain the correlation between
     * identifier and enums. For custom roles that are created at runtime, we
     * simply create new enums, dynamically, to wrap those new roles.
     *
     * @param identifier The identifier of the new role
     * @param returnDefault  If true, a new role wrapping an unknown identifier is
     * returned; otherwise null
     * @return An enum that can be used within the context of the framework.
     */
    static public Role mapToUserCourseRole(String identifier, boolean returnDefault)
    {
      Role[] builtinRoles = Role.getValues();
      for (Role role : builtinRoles)
      {
        // Case-insensitive, and checked against both built-in and database roles. "student" finds
        // STUDENT.
        if (role.getIdentifier().equalsIgnoreCase(identifier))
        {
          return role;
        }
      }

      if (returnDefault)
      {
        // Field name and identifier are both the given string, so equals and hashCode on this role
        // go by that string.
        return new Role(identifier, 100, identifier);
      } else {
          return null;
      }
    }

    @Override
    public boolean equals(Object obj)
    {
      if ((obj != null) && (obj instanceof Role))
      {
        // Two roles are equal when their field names match, even if they are different objects or
        // have different precedence.
        return ((Role) obj).toFieldName().equals(this.toFieldName());
      }
      return false;
    }

    @Override
    public int compareTo(Object obj)
    {
      // Null sorts first. Any other non-Role argument throws ClassCastException from the cast
      // below.
      if (obj == null)
        return 1;

      Role target = (Role) obj;
      // Orders roles alphabetically by field name, not by rank. Use comparePrecedence to order by
      // precedence.
      return this.toFieldName().compareTo(target.toFieldName());
    }

    @Override
    public int hashCode()
    {
      // Matches equals, which also uses the field name only.
      return this.toFieldName().hashCode();
    }
  }


}
