package blackboard.platform.integration.service;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.integration.LmsCourseRoleMapping;
import blackboard.platform.integration.LmsIntegration;

import java.util.Collection;
import java.util.List;

/**
 * LMS integration manager with the operations used inside the platform: editing and removing
 * integrations and looking them up.
 */
public interface LmsIntegrationManagerEx extends LmsIntegrationManager
{
  List<LmsIntegration> getIntegrationsByConnectorType(String connectorType);

  boolean isSystemIntegrated() throws PersistenceException;

  LmsIntegration getIntegrationByIdWithoutDataSourceInfo(Id id) throws KeyNotFoundException, PersistenceException;

  LmsIntegration getIntegrationByTabId(Id tabId) throws KeyNotFoundException, PersistenceException;

  void addIntegration(LmsIntegration integration) throws ValidationException;

  /**
   * The two options are independent: the courses and the users of the removed integration can each
   * be converted or deleted.
   */
  void removeIntegration(Id integrationId, RemoveIntegrationUsers usersOption, RemoveIntegrationCourses coursesOption);

  void editIntegration(LmsIntegration integration) throws ValidationException;

  /**
   * LmsIntegrationRemover calls this only after the integration row is deleted, so later lookups
   * stop returning it.
   */
  void flushIntegrationCache();

  Collection<IntegrationEventListener> getEventListeners();

  void setCourseRoleMappings(Id integrationId, List<LmsCourseRoleMapping> maps) throws PersistenceException;

  /**
   * What happens to the users of an integration that is removed.
   */
  public static enum RemoveIntegrationUsers
  {
    /**
     * LmsIntegrationRemover converts users only for ConvertUsers; any other value, null included,
     * takes the other branch.
     */
    DeleteUsers, ConvertUsers
  }

  /**
   * What happens to the courses of an integration that is removed.
   */
  public static enum RemoveIntegrationCourses
  {
    /**
     * LmsIntegrationRemover converts courses only for ConvertCourses; any other value, null
     * included, deletes them.
     */
    DeleteCourses, ConvertCourses
  }
}
