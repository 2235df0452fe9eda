/*
 * Base for navigation providers, which return URLs into the external system for admin course and
 * user pages, course home and grades, and user password and profile pages, each given a return
 * URL. All those lookups throw IntegrationException until a subclass overrides them. Two defaults
 * do work: rewriteUrl hands back its input unchanged, and getCourseListEditUrl gives null.
 */
package blackboard.platform.integration.extension;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.CourseLmsIntegration;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.UserLmsIntegration;
import blackboard.platform.integration.provider.NavigationProvider;

/**
 * This class should be extended for new navigation providers.
 * 
 */
@PublicAPI
public abstract class AbstractNavigationProvider extends AbstractIntegrationProvider implements NavigationProvider
{

  /**
   * @see blackboard.platform.integration.provider.NavigationProvider#getAdminCourseAdd(java.lang.String)
   */
  public String getAdminCourseAdd(String returnURL)
  {
    // No add-course page is known by default, whatever return URL is passed.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.NavigationProvider#getAdminCourseEdit(blackboard.platform.integration.CourseLmsIntegration, java.lang.String)
   */
  public String getAdminCourseEdit(CourseLmsIntegration courseLmsInt,
      String returnURL)
  {
    // Neither the course integration nor the return URL is read before throwing.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.NavigationProvider#getAdminCourseEnrollment(blackboard.platform.integration.CourseLmsIntegration, java.lang.String)
   */
  public String getAdminCourseEnrollment(CourseLmsIntegration courseLmsInt,
      String returnURL)
  {
    // Enrollment management has no default URL.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.NavigationProvider#getAdminUserAdd(java.lang.String)
   */
  public String getAdminUserAdd(String returnURL)
  {
    // The admin add-user page likewise fails until overridden.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.NavigationProvider#getAdminUserEdit(blackboard.platform.integration.UserLmsIntegration, java.lang.String)
   */
  public String getAdminUserEdit(UserLmsIntegration userLmsInt,
      String returnURL)
  {
    // Editing a user has no default target.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.NavigationProvider#getCourseHome(blackboard.platform.integration.CourseLmsIntegration, java.lang.String)
   */
  public String getCourseHome(CourseLmsIntegration courseLmsInt,
      String returnURL)
  {
    // A course home URL must come from a subclass.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.NavigationProvider#getUserChangeExpiredPassword(blackboard.platform.integration.UserLmsIntegration, java.lang.String)
   */
  public String getUserChangeExpiredPassword(UserLmsIntegration userLmsInt,
      String returnURL)
  {
    // Expired-password changes are not routed anywhere by default.
    throw new IntegrationException("Method not implemented");
  }
  
  /**
   * @see blackboard.platform.integration.provider.NavigationProvider#getUserChangePassword(blackboard.platform.integration.UserLmsIntegration, java.lang.String)
   */
  public String getUserChangePassword(UserLmsIntegration userLmsInt,
      String returnURL)
  {
    // A voluntary password change throws as well.
    throw new IntegrationException("Method not implemented");
  }
  
  /**
   * @see blackboard.platform.integration.provider.NavigationProvider#getUserForcedChangePassword(blackboard.platform.integration.UserLmsIntegration, java.lang.String)
   */
  public String getUserForcedChangePassword(UserLmsIntegration userLmsInt,
      String returnURL)
  {
    // A forced password change fails for every user.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.NavigationProvider#getUserForgotPassword(blackboard.platform.integration.UserLmsIntegration, java.lang.String)
   */
  public String getUserForgotPassword(UserLmsIntegration userLmsInt,
      String returnURL)
  {
    // No forgotten-password page is supplied.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.NavigationProvider#getUserEditPersonalInformation(blackboard.platform.integration.UserLmsIntegration, java.lang.String)
   */
  public String getUserEditPersonalInformation(UserLmsIntegration userLmsInt,
      String returnURL)
  {
    // Editing personal information has no default URL.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.NavigationProvider#getUserPortfolio(blackboard.platform.integration.UserLmsIntegration, java.lang.String)
   */
  public String getUserPortfolio(UserLmsIntegration userLmsInt, String lcPortfolioId)
  {
    // The second argument is a portfolio id rather than a return URL; neither argument is read.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.NavigationProvider#getUserViewCourseGrades(blackboard.platform.integration.CourseLmsIntegration, java.lang.String)
   */
  public String getUserViewCourseGrades(CourseLmsIntegration courseLmsInt,
      String returnURL)
  {
    // Grade viewing for a course throws for every input.
    throw new IntegrationException("Method not implemented");
  }


  /**
   * @see blackboard.platform.integration.provider.NavigationProvider#rewriteUrl(java.lang.String)
   */
  public String rewriteUrl(String preexistingUrl)
  {
    // Identity default, so URLs pass through unchanged, null included.
    return preexistingUrl;
  }
  
  /**
   * @see blackboard.platform.integration.provider.NavigationProvider#getCourseListEditUrl(java.lang.String)
   */
  public String getCourseListEditUrl(String returnURL)
  {
    // Null for every return URL.
    return null;
  }
}
