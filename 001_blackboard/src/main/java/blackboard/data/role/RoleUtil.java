package blackboard.data.role;

import blackboard.base.NestedRuntimeException;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.security.RoleEntitlement;
import blackboard.platform.security.SystemRole;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.platform.security.persist.CourseRoleEntitlementDbLoader;
import blackboard.platform.security.persist.SystemRoleDbLoader;
import blackboard.util.StringUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RoleUtil {

  /**
   * Two-way map between one-letter grade-modifier identifiers and role names; both maps must be
   * kept in step so a lookup in either direction round-trips.
   */
  public static final Hashtable<String, String> gbIdentifierToModifierRole = new Hashtable<String, String>();
  public static final Hashtable<String, String> gbModifierRoleToIdentifier = new Hashtable<String, String>();

  /**
   * Fills both maps together; it is called lazily on first lookup rather than in a static block.
   */
  private static void initGbModifierRoles() {
    gbIdentifierToModifierRole.put("B", "builder");
    gbIdentifierToModifierRole.put("G", "grader");
    gbIdentifierToModifierRole.put("P", "instructor");
    gbIdentifierToModifierRole.put("S", "student");
    gbIdentifierToModifierRole.put("T", "teaching_assistant");
    gbIdentifierToModifierRole.put("U", "guest");
    gbModifierRoleToIdentifier.put("builder", "B");
    gbModifierRoleToIdentifier.put("grader", "G");
    gbModifierRoleToIdentifier.put("instructor", "P");
    gbModifierRoleToIdentifier.put("student", "S");
    gbModifierRoleToIdentifier.put("teaching_assistant", "T");
    gbModifierRoleToIdentifier.put("guest", "U");

  }

  public static String getModifierRoleName(String roleIdentifier) {
    // Lazy initialisation is not synchronized, so two first callers may both fill the maps; the
    // puts are idempotent, so the result is the same.
    if (gbIdentifierToModifierRole.isEmpty()) {
      initGbModifierRoles();
    }
    String roleName = gbIdentifierToModifierRole.get(roleIdentifier);
    // An unknown identifier, or null, falls back to the input itself, so "X" returns "X" and "P"
    // returns "instructor".
    return StringUtil.isEmpty(roleName) ? roleIdentifier : roleName;
  }

  /**
   * reversed map lookup
   */
  public static String getModifierRoleIdentifier(String roleName) {
    if(gbModifierRoleToIdentifier.isEmpty()) {
      initGbModifierRoles();
    }
    // The name is lowercased before lookup, so "Instructor" yields "P"; null maps to a null key,
    // which Hashtable rejects with a NullPointerException.
    String roleIdentifier = gbModifierRoleToIdentifier.get(roleName == null ? null : roleName.toLowerCase());
    // An unknown name comes back unchanged, as the name passed in rather than its lowercased form.
    return StringUtil.isEmpty(roleIdentifier) ? roleName : roleIdentifier;
  }

  /**
   * Get the system role (platform) name from a core SystemRole instance.
   * 
   * @param sysRole core SystemRole instance
   * @return the system role name
   */
  public static String getSystemRoleName(User.SystemRole sysRole) {
    try {
      SystemRole srd = SystemRoleDbLoader.Default.getInstance().loadBySystemRole(sysRole);
      return srd.getName();
    }
    catch (Exception e) {
      // Any load failure, including a missing role, surfaces as an unchecked exception, so callers
      // need no throws clause.
      throw new NestedRuntimeException(e);
    }
  }

  /**
   * Get the institution role (data source) name from a core InstRole instance.
   * @deprecated
   * @param role - Instance of InstRole containing the role
   * @return the institution role name
   */
  @Deprecated
  public static String getInstRoleName(User.InstRole role) {
    try {
      PortalRole pr = PortalRoleDbLoader.Default.getInstance().loadByRoleId(role.toFieldName());
      return pr.getRoleName();
    }
    catch (Exception e) {
      throw new NestedRuntimeException(e);
    }
  }

  /**
   * Get the course role (course) name from a course membership role.
   * 
   * @param crsRole A course membership role
   * @return the course role name
   */
  public static String getCourseRoleName(CourseMembership.Role crsRole) {
    try {
      CourseRole crd = CourseRoleDbLoader.Default.getInstance().loadByCourseRole(crsRole);
      return crd.getCourseName();
    }
    catch (Exception e) {
      throw new NestedRuntimeException(e);
    }
  }

  /**
   * Get the organization role (organization) name from a course membership role.
   * 
   * @param crsRole A course membership role
   * @return the organization role name
   */
  public static String getOrgRoleName(CourseMembership.Role crsRole) {
    try {
      CourseRole crd = CourseRoleDbLoader.Default.getInstance().loadByCourseRole(crsRole);
      return crd.getOrgName();
    }
    catch (Exception e) {
      throw new NestedRuntimeException(e);
    }
  }

  public static boolean isInstructorRole(CourseMembership.Role courseRole) {
    // Throws NullPointerException on a null role, unlike isTeachingAssistantRole, which returns
    // false for null.
    return courseRole.getDbRole().isActAsInstructor();
  }

  public static boolean isTeachingAssistantRole(CourseMembership.Role courseRole) {
    return (courseRole != null && courseRole.equals(CourseMembership.Role.TEACHING_ASSISTANT));
  }

  public static boolean isRemovable(CourseMembership.Role courseRole) {
    return courseRole.getDbRole().isRemovable();
  }

  /**
   * Determine if the role is a student role. 
   */
  public static boolean isStudentRole(CourseMembership.Role courseRole) {
    // Calling equals on the constant makes a null role return false instead of throwing.
    return (CourseMembership.Role.STUDENT.equals(courseRole));
  }

  /**
   * Determine if the role is a guest role. 
   */
  public static boolean isGuestRole(CourseMembership.Role courseRole) {
    return (CourseMembership.Role.GUEST.equals(courseRole));
  }

  /**
   * Returns true if the user with the courseRole
   * should see the actual name of the course
   * (student and guest roles).
   */
  public static boolean shouldSeeActualEnrolledCourseName(CourseMembership.Role courseRole) {
    return isStudentRole(courseRole) || isGuestRole(courseRole);
  }

  /**
   * This method will determine if the given user is an admin via the primary
   * system role or via one of the user's default domain roles.
   * 
   * @param user Determine if the user is a system administrator.
   * 
   * @return true if the user is a system administrator, otherwise false.
   */
  public static boolean isUserSystemAdmin(User user)
  {
    // Perform a quick check against the primary system role for this user.
    if (SystemRole.Ident.isSystemAdmin(user.getSystemRoleIdentifier()))
    {
      return true;
    }
    
    // The user's primary role doesn't look like an administrator,
    // but one of the user's default domain roles may.
    try
    {
      // A user who is not an admin by primary role may still be one through a default domain role.
      Collection<SystemRole> systemRoles = DomainManagerFactory.getInstance().getDefaultDomainRolesForUser(user.getUserName());

      for (SystemRole role : systemRoles)
      {
        if (SystemRole.Ident.isSystemAdmin(role.getIdentifier()))
        {
          return true;
        }
      }
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Could not load user's secondary system roles", e);
      // A load failure is logged and treated as "not an admin", so an error never grants admin
      // rights.
      return false;
    }
    
    return false;
  }

  /**
   * This method will return all of the course roles that have the Entitlement
   */
  public static Set<CourseMembership.Role> getAllCourseRolesWithEntitlement(String entitlemenUid) {
    // Wraps the single uid in a set so both entry points share one query.
    Set<String> entitlements = new HashSet<String>();
    entitlements.add(entitlemenUid);
    return getAllCourseRolesWithEntitlements(entitlements);

  }
  /**
   * This method will return all of the course roles that have the Entitlements
   */
  public static Set<CourseMembership.Role> getAllCourseRolesWithEntitlements(Set<String> entitlemenUids) {
    Set<CourseMembership.Role> roles = new HashSet<CourseMembership.Role>();
    try {
      CourseRoleEntitlementDbLoader loader = CourseRoleEntitlementDbLoader.Default.getInstance();
      List<RoleEntitlement> RoleEntitlements = loader.loadByEntitlementIds(entitlemenUids);
      for (RoleEntitlement role : RoleEntitlements) {
        // Duplicates across entitlements collapse, because the result is a set of roles.
        roles.add(CourseMembership.Role.fromIdentifier(role.getRoleIdentifier()));
      }
    }
    catch (PersistenceException e) {
      throw new RuntimeException(e);
    }

    return roles;

  }

  /**
   * Throws NullPointerException when no instructor-like role is available for the course or
   * organization kind.
   */
  public static CourseMembership.Role getDefaultInstructorRole(boolean isOrg){

    CourseRole instructorRole = getDefaultCourseInstructor(isOrg);
    return CourseMembership.Role.fromIdentifier(instructorRole.getIdentifier());
  }

  /* Determines the default instructor role for courses or organizations:
   * the INSTRUCTOR role if its availability fits, otherwise the first
   * instructor-like role whose availability fits, or null if none does.
   */
  public static CourseRole getDefaultCourseInstructor(boolean isOrg){
    try {
      CourseRole instructor = CourseRoleDbLoader.Default.getInstance().loadByCourseRole(CourseMembership.Role.INSTRUCTOR);
      CourseRole.RoleAvailability courseOrgFlag = instructor.getRoleAvailability();
       // Availability Both fits either kind; otherwise it must match isOrg.
       if (courseOrgFlag == CourseRole.RoleAvailability.Both ||
           (isOrg && courseOrgFlag == CourseRole.RoleAvailability.Organization ) ||
           (!isOrg && courseOrgFlag == CourseRole.RoleAvailability.Course )){
          return instructor;
        }
       // Falls back to the first fitting instructor-like role in loader order, so the order of
       // that list decides which role is returned.
       List<CourseRole> allInstructorRoles = CourseRoleDbLoader.Default.getInstance().loadAllInstructorRoles();
       for (CourseRole instructorRole : allInstructorRoles){
         courseOrgFlag = instructorRole.getRoleAvailability();
         if (courseOrgFlag == CourseRole.RoleAvailability.Both ||
             (isOrg && courseOrgFlag == CourseRole.RoleAvailability.Organization ) ||
             (!isOrg && courseOrgFlag == CourseRole.RoleAvailability.Course )){
            return instructorRole;
          }
       }
       return null;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Any of backslash, percent, ampersand, hash, angle brackets, equals, plus, comma or quotes
   * makes a role id invalid.
   */
  protected static final Pattern INVALID_CHARS = Pattern.compile("[\\\\%&#<>=+,\"']");

  public static boolean isValidRoleId(String inputStr) {
    // A null input throws NullPointerException; an empty string is valid.
    Matcher m = INVALID_CHARS.matcher(inputStr);
    return (!m.find());
  }

  public static boolean isStudentInCourse(Id userId, Id courseId){
    boolean isStudent = false;

    try {
      CourseMembershipDbLoader loader = CourseMembershipDbLoader.Default.getInstance();
      // A user with no membership in the course, or any load error, yields false after logging.
      CourseMembership cms = loader.loadByCourseAndUserId(courseId, userId);
      if(isStudentRole(cms.getRole())){
        isStudent = true;
      }
    }
    catch (PersistenceException e){
     LogServiceFactory.getInstance().logError("fail to load course membership:" + userId.getExternalString() + " " + courseId.getExternalString(), e);
    }
    return isStudent;
  }

}
