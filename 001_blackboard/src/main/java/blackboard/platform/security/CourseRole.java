/*
 * Course role record whose fields live in the inherited attribute map: an identifier, names stored
 * as bundle keys and localized on read, a description, removable and act-as-instructor flags, and
 * whether the role is offered for courses, organizations, both or neither. The availability
 * setting decides which names validate demands, and the cached name getters keep the first
 * localized result.
 */
package blackboard.platform.security;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.EnumValueMappingHelper;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.StringUtil;

public class CourseRole extends BbObject
{
  private static final long serialVersionUID = 2610954738325657107L;
  public final static DataType DATA_TYPE = new DataType(CourseRole.class);
  private final static String RESOURCE_BUNDLE = "course_roles";
  //  cached org name
  private String _cachedOrgName = null;
  //  cached course name
  private String _cachedCourseName = null;


  /**
   * Maps each built-in role to its identifier code, for example Instructor to "P".
   */
  public static enum Ident
  {
    Student("S"),
    Instructor("P"),
    TeachingAssistant("T"),
    CourseBuilder("B"),
    Grader("G"),
    Guest("U");



    Ident(String identifier)
    {
      _identifier = identifier;
    }


    /**
     * @return _identifier
     */
    public String getIdentifier()
    {
      return _identifier;
    }

    /**
     * Linear scan of the six constants; returns null when no code matches, including for a null
     * argument.
     */
    public static Ident fromIdentifier(String identifier)
    {
      for (Ident ident : Ident.values())
      {
        if (ident.getIdentifier().equals(identifier))
          return ident;
      }
      return null;
    }

    /**
     * Calls equals on the constant's code, so a null identifier gives false rather than an
     * exception; isStudent("S") is true, isStudent("s") false.
     */
    public static boolean isStudent(String identifier)
    {
      return Student.getIdentifier().equals(identifier);
    }

    public static boolean isGuest(String identifier)
    {
      return Guest.getIdentifier().equals(identifier);
    }

    private String _identifier = null;

  }

  /**
   * The annotation supplies the external code for each constant, which fromExternalString matches
   * against.
   */
  @EnumValueMapping(values={"C","O","B","N"})
  public static enum RoleAvailability
  {
    Course,
    Organization,
    Both,
    None;

    // Compares the string with each constant's mapped code; anything unmatched, such as an unknown
    // code, falls back to Both rather than failing.
    public static RoleAvailability fromExternalString(String external)
    {
      for (RoleAvailability value : RoleAvailability.values())
      {
        String mapping = EnumValueMappingHelper.getMapping(value);
        if (mapping.equals(external))
          return value;
      }

      // Default answer.
      return Both;
    }
  }

  /**
   * New roles start removable, not acting as instructor, and available to both courses and
   * organizations, so validate requires both names until availability changes; Name is left unset.
   */
  public CourseRole()
  {
    _bbAttributes.setString("Identifier", null);
    _bbAttributes.setString("CourseName", null);
    _bbAttributes.setString("OrgName", null);
    _bbAttributes.setString("Description", null);
    _bbAttributes.setBoolean("IsRemovable", true);
    _bbAttributes.setBoolean("IsActAsInstructor", false);
    _bbAttributes.setJavaEnum("CourseOrgFlag", RoleAvailability.Both);
  }

  public String getIdentifier()
  {
    return _bbAttributes.getSafeString("Identifier");
  }

  public void setIdentifier(String strIdentifier)
  {
    _bbAttributes.setString("Identifier", strIdentifier);
  }

  public String getPersistentName()
  {
    return _bbAttributes.getSafeString("Name");
  }

  /**
   * Looks up the stored name as a key in the course_roles bundle, so the result depends on the
   * current locale.
   */
  public String getName()
  {
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentName());
  }

  public void setName(String name)
  {
    _bbAttributes.setString("Name", name);
  }

  public String getPersistentCourseName()
  {
    return _bbAttributes.getSafeString("CourseName");
  }

  public String getCourseName()
  {
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentCourseName());
  }

  /**
   *  Performance optimized call to get CourseRole "Course Name". It is preferable to use
   *  this call over the equivalent getCourseName() when generating HTML since the need
   *  to decode the string value occurs only once.
   */
  public String getCachedCourseName()
  {
    // Filled on the first call and not reset by setCourseName, so a later name change is not seen
    // here; a null localized result is looked up again next time.
    if (null == _cachedCourseName) _cachedCourseName = getCourseName();
    return _cachedCourseName;
  }

  public void setCourseName(String name)
  {
    _bbAttributes.setString("CourseName", name);
  }

  public String getPersistentOrgName()
  {
    return _bbAttributes.getSafeString("OrgName");
  }

  public String getOrgName()
  {
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentOrgName());
  }

  /**
   *  Performance optimized call to get CourseRole "Org Name". It is preferable to use
   *  this call over the equivalent getOrgName() when generating HTML since the need
   *  to decode the string value occurs only once.
   */
  public String getCachedOrgName()
  {
    // Same one-time caching as getCachedCourseName, independent of setOrgName.
    if (null == _cachedOrgName) _cachedOrgName = getOrgName();
    return _cachedOrgName;
  }


  public void setOrgName(String name)
  {
    _bbAttributes.setString("OrgName", name);
  }

  public String getDescription()
  {
    return _bbAttributes.getSafeString("Description");
  }

  public void setDescription(String strDescription)
  {
    _bbAttributes.setString("Description", strDescription);
  }

  public RoleAvailability getRoleAvailability()
  {
    // Casts the stored enum; a value of another enum type would throw ClassCastException.
    return RoleAvailability.class.cast(_bbAttributes.getJavaEnum("CourseOrgFlag"));
  }

  public void setRoleAvailability(RoleAvailability flag)
  {
    _bbAttributes.setJavaEnum("CourseOrgFlag", flag);
  }

  public boolean isAvailableForCourseEnrollment()
  {
    // True for Course or Both; None and Organization give false.
    return (getRoleAvailability() == RoleAvailability.Course || getRoleAvailability() == RoleAvailability.Both);
  }

  public boolean isAvailableForOrgEnrollment()
  {
    return (getRoleAvailability() == RoleAvailability.Organization || getRoleAvailability() == RoleAvailability.Both);
  }

  public boolean isRemovable()
  {
    return _bbAttributes.getSafeBoolean("IsRemovable");
  }

  public void setRemovable(boolean rFlag)
  {
    _bbAttributes.setBoolean("IsRemovable", rFlag);
  }

  public boolean isActAsInstructor()
  {
    return _bbAttributes.getSafeBoolean("IsActAsInstructor");
  }

  public void setActAsInstructor(boolean actAsInstructor)
  {
    _bbAttributes.setBoolean("IsActAsInstructor", actAsInstructor);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  @Override
  public void validate() throws ValidationException
  {
    // Gathers every missing-field warning before throwing once, so the caller sees all problems
    // together.
    ValidationException ve = new ValidationException();
    if (StringUtil.isEmpty(getIdentifier()))
      ve.addWarning(new ValidationWarning("Required field not set.", "Identifier value must be set."));

    // Checks the localized name, not the stored key. Example: availability Organization skips this
    // check but needs OrgName; None needs neither.
    if (isAvailableForCourseEnrollment() && StringUtil.isEmpty(getCourseName()))
      ve.addWarning(new ValidationWarning("Required field not set.", "CourseName value must be set."));

    if (isAvailableForOrgEnrollment() && StringUtil.isEmpty(getOrgName()))
      ve.addWarning(new ValidationWarning("Required field not set.", "OrgName value must be set."));

    if (ve.getWarnings().size() > 0)
      throw ve;
  }
}
