/*
 * Base for migration providers. Password retrieval, user conversion marking, and all course
 * conversion, export and publisher checks throw IntegrationException until overridden. The
 * defaults that do work are convertPassword, which tags the given string as MD5, and
 * extractCourseFromUrl, which answers null. The remaining defaults are a fixed set of six course
 * roles, whose identifiers in getPotentialRoleCombinations match the keys of getRoleLabels.
 */
package blackboard.platform.integration.extension;

import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.CourseLmsIntegration;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.exchange.CourseContentPackageXO;
import blackboard.platform.integration.exchange.UserPasswordXO;
import blackboard.platform.integration.provider.MigrationProvider;
import blackboard.platform.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This class should be extended for new migration providers.
 * 
 */
@PublicAPI
public abstract class AbstractMigrationProvider extends AbstractIntegrationProvider implements MigrationProvider
{
  
  /**
   * @see blackboard.platform.integration.provider.MigrationProvider#getUserPasswords(java.util.Set, blackboard.platform.log.Log)
   */
  public Map<String, UserPasswordXO> getUserPasswords(Set<String> usernames,
      Log auditLog)
  {
    // No passwords are looked up for any usernames, and the audit log is not written.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.MigrationProvider#markUsersConverted(java.util.Set, boolean, blackboard.platform.log.Log)
   */
  public Map<String, Boolean> markUsersConverted(
      Set<String> usernames, boolean newConvertedStatus, Log auditLog)
  {
    // No user's converted status is changed.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.MigrationProvider#convertPassword(java.lang.String)
   */
  public UserPasswordXO convertPassword(String password)
  {
      // The string is wrapped as given, with no hashing, and labelled Type.MD5 whatever its
      // content.
      return new UserPasswordXO(password, UserPasswordXO.Type.MD5);
  }
  
  /**
   * @see blackboard.platform.integration.provider.MigrationProvider#convertCourse(blackboard.platform.integration.CourseLmsIntegration)
   */
  public CourseContentPackageXO convertCourse(CourseLmsIntegration courseIntegration)
  {
    // Course conversion fails for every integration until overridden.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.MigrationProvider#undoCourseConversion(blackboard.platform.integration.CourseLmsIntegration)
   */
  public void undoCourseConversion(CourseLmsIntegration courseIntegration)
  {
    // Undoing a conversion has no default either.
    throw new IntegrationException("Method not implemented");
  };
  
  /**
   * @see blackboard.platform.integration.provider.MigrationProvider#isPublisherCourse(blackboard.platform.integration.CourseLmsIntegration)
   */
  public boolean isPublisherCourse(CourseLmsIntegration courseIntegration)
  {
    // No answer is given either way; the call throws.
    throw new IntegrationException("Method not implemented");
  }
  
  /**
   * @see blackboard.platform.integration.provider.MigrationProvider#exportCourse(blackboard.platform.integration.CourseLmsIntegration)
   */
  public CourseContentPackageXO exportCourse(CourseLmsIntegration courseIntegration)
  {
    // Export likewise throws, so no package or stream is opened.
    throw new IntegrationException("Method not implemented");
  }
  
  /**
   * @see blackboard.platform.integration.provider.MigrationProvider#extractCourseFromUrl(java.lang.String)
   */
  public CourseLmsIntegration extractCourseFromUrl(String courseUrl)
  {    
    // Null for every URL, including null.
    return null;
  }
  
  /**
   * @see blackboard.platform.integration.provider.MigrationProvider#getPotentialRoleCombinations()
   */
  public List<String> getPotentialRoleCombinations()
  {
    // identifiers of the default course roles, matching the keys of getRoleLabels
    List<String> potentialRoleCombinations  = new ArrayList<String>();
    // A new list is built on each call, so callers may change it. The identifiers must stay in
    // step with the keys in getRoleLabels; for example, "6" here is labelled there with the
    // TEACHING_ASSISTANT role name.
    potentialRoleCombinations.add("1");
    potentialRoleCombinations.add("2");
    potentialRoleCombinations.add("3");
    potentialRoleCombinations.add("6");
    potentialRoleCombinations.add("8");
    potentialRoleCombinations.add("9");
    return potentialRoleCombinations;
  }
  
  /**
   * @see blackboard.platform.integration.provider.MigrationProvider#getRoleLabels(java.util.Locale)
   */
  public Map<String, String> getRoleLabels(Locale locale)
  {
    // labels of the default course roles, keyed by role identifier
    Map<String, String> defaultLabels = new HashMap<String, String>();
    // Each key names one CourseMembership.Role, with its label taken from
    // RoleUtil.getCourseRoleName. A new HashMap is built per call, so entries have no set order.
    defaultLabels.put("1", RoleUtil.getCourseRoleName(CourseMembership.Role.STUDENT));
    defaultLabels.put("2", RoleUtil.getCourseRoleName(CourseMembership.Role.INSTRUCTOR));
    defaultLabels.put("3", RoleUtil.getCourseRoleName(CourseMembership.Role.COURSE_BUILDER));
    defaultLabels.put("6", RoleUtil.getCourseRoleName(CourseMembership.Role.TEACHING_ASSISTANT));
    defaultLabels.put("8", RoleUtil.getCourseRoleName(CourseMembership.Role.GRADER));
    defaultLabels.put("9", RoleUtil.getCourseRoleName(CourseMembership.Role.GUEST));
    return defaultLabels;
  }

}
