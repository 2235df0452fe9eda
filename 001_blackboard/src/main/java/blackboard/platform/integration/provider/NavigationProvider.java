package blackboard.platform.integration.provider;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.CourseLmsIntegration;
import blackboard.platform.integration.UserLmsIntegration;

/**
 * Connectors implementing this provider can customize the destination links for
 * navigating to any part of the integrated LMS.
 */
@PublicAPI
public interface NavigationProvider extends IntegrationProvider {

    /**
     * Provides the web address for the Current Courses Admin page
     * 
     * @param courseIntegration
     *            CourseLmsIntegration for the relavent course
     * @param returnUrl
     *            url to return user navigation to after the
     *            operation is complete, usually the Current Courses Admin page.
     * @return web address for the Current Courses Admin page of the relevant
     *         integration
     */
    public String getAdminCourseEdit(CourseLmsIntegration courseIntegration,
            String returnUrl);

    /**
     * Provides the web address for the courses class roster page
     * 
     * @param courseIntegration
     *            CourseLmsIntegration of the course
     * @param returnUrl
     *            url to return user navigation to after the
     *            operation is complete, usually the Roster page of the course
     * @return web address for the add/remove user for the course entry page
     */
    public String getAdminCourseEnrollment(
            CourseLmsIntegration courseIntegration, String returnUrl);

    /**
     * Provides the web address for the Create Courses page
     * 
     * @param returnUrl
     *            url to return user navigation to after the
     *            operation is complete, usually the Current Courses Admin page.
     * @return web address for the create course entry page
     */
    public String getAdminCourseAdd(String returnUrl);

    /**
     * Provides the web address for the Admin Users Edit Profile page
     * 
     * @param integrationUser
     *            UserLmsIntegration of the user being edited
     * @param returnUrl
     *            url to return user navigation to after the
     *            operation is complete, usually the Admin Users page.
     * @return web address for the Admin Users profile edit page
     */
    public String getAdminUserEdit(UserLmsIntegration integrationUser,
            String returnUrl);

    /**
     * Provides the web address for the Admin Users Create User page
     * 
     * @param returnUrl
     *            url to return user navigation to after the
     *            operation is complete, usually the Admin Users Create User page.
     * @return web address for the Admin Users create user page
     */
    public String getAdminUserAdd(String returnUrl);

    /**
     * Provides the web address for the Change Password page
     * 
     * @param integrationUser
     *            UserLmsIntegration of the user
     * @param returnUrl
     *            url to return user navigation to after the
     *            operation is complete, usually to the tools home page.
     * @return web address for the password change entry page for the
     *         integrated account.
     */
    public String getUserChangePassword(UserLmsIntegration integrationUser,
            String returnUrl);

    /**
     * Provides the web address for the Change Password page
     * 
     * @param integrationUser
     *            UserLmsIntegration of the user
     * @param returnUrl
     *            url to return user navigation to after the
     *            operation is complete, usually to the tools home page.
     * @return web address for the change expired password entry page for the
     *         integrated account.
     */

    public String getUserChangeExpiredPassword(
            UserLmsIntegration integrationUser, String returnUrl);

    /**
     * Provides the web address for the Forced Change Password page
     * 
     * @param integrationUser
     *            UserLmsIntegration of the user
     * @param returnUrl
     *            url to return user navigation to after the
     *            operation is complete, usually to the tools home page.
     * @return web address for the Forced Change Password page which the user
     *         can edit their password
     */
    public String getUserForcedChangePassword(
            UserLmsIntegration integrationUser, String returnUrl);

    /**
     * Provides the web address for the Forgot Password page
     * 
     * @param integrationUser
     *            UserLmsIntegration of the user
     * @param returnUrl
     *            url to return user navigation to after the
     *            operation is complete, usually to the tools home page.
     * @return web address for the Forgot Password page which the user can click
     *         if their password is forgotten
     */
    public String getUserForgotPassword(UserLmsIntegration integrationUser,
            String returnUrl);

    /**
     * Provides the web address for the Edit Personal Information page
     * 
     * @param integrationUser
     *            UserLmsIntegration of the user
     * @param returnUrl
     *            url to return user navigation to after the
     *            operation is complete, after clicking update button
     * @return web address for the Edit Personal Information page
     */
    public String getUserEditPersonalInformation(
            UserLmsIntegration integrationUser, String returnUrl);

    /**
     * Provides the web address for the My Grades page
     * 
     * @param courseIntegration
     *            CourseLmsIntegration of the course
     * @param returnUrl
     *            url to return user navigation to after the
     *            operation is complete, usually to the My Grades page
     * @return web address for the My Grades page by the selected course
     */
    public String getUserViewCourseGrades(
            CourseLmsIntegration courseIntegration, String returnUrl);

    /**
     * Provides the web address for the Portfolio page
     * 
     * @param integrationUser
     *            UserLmsIntegration of the user
     * @param returnUrl
     *            url to return user navigation to after the
     *            operation is complete, usually to the Portfolio home page
     * @return web address for the Portfolio home page for the selected user
     */
    public String getUserPortfolio(UserLmsIntegration integrationUser,
            String returnUrl);

    /**
     * Provides the web address for the Blackboard Learn Course page for the
     * given course, via Course Home
     * 
     * @param courseIntegration
     *            CourseLmsIntegration for the relavent course
     * @param returnUrl
     *            url to return user navigation to after the
     *            operation is complete, usually the Blackboard Learn Course page.
     * @return web address for the Blackboard Learn Course page
     */
    public String getCourseHome(CourseLmsIntegration courseIntegration,
            String returnUrl);

    /**
     * Provides the url of the course list edit page for the current user
     * 
     * @param returnUrl
     *            url to return user navigation to after the operation is
     *            complete, usually the portal page.
     * @return web address for the course list edit page for the current user
     */
    public String getCourseListEditUrl(String returnUrl);

    /**
     * This will overwrite the whole URL used by building-block
     * Integrations, for example to shorten a building-block page
     * address to a simpler one on the same server.
     * 
     * @param url - url as provided by the original integration
     * @return the rewritten url
     */
    public String rewriteUrl(String url);
}
