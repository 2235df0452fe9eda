package blackboard.platform.integration.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.integration.LmsCourseRoleMapping;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.security.SecurityUtil;

import java.util.List;

/**
 * LMS integration manager that lets only users entitled to administer integrations change them.
 */
public class LmsIntegrationManagerWithEntitlements extends LmsIntegrationManagerImpl
{
  /** Entitlement needed to add, change or remove LMS integrations. */
  public static final String MODIFY_ENTITLEMENT = "system.lms_integration.MODIFY";

  /**
   * Only the four changing operations check the entitlement; lookups are inherited without a
   * check.
   */
  @Override
  public void addIntegration( LmsIntegration integration ) throws ValidationException
  {
    // The check comes before the super call, so nothing is saved for a caller who fails it.
    SecurityUtil.checkEntitlement( MODIFY_ENTITLEMENT );
    super.addIntegration( integration );
  }

  @Override
  public void editIntegration( LmsIntegration integration ) throws ValidationException
  {
    SecurityUtil.checkEntitlement( MODIFY_ENTITLEMENT );
    super.editIntegration( integration );
  }

  @Override
  public void removeIntegration( Id integrationId, RemoveIntegrationUsers usersOption, RemoveIntegrationCourses coursesOption )
  {
    // Checked before any course or user is converted or deleted.
    SecurityUtil.checkEntitlement( MODIFY_ENTITLEMENT );
    super.removeIntegration( integrationId, usersOption, coursesOption );
  }

  @Override
  public void setCourseRoleMappings( Id integrationId, List<LmsCourseRoleMapping> maps ) throws PersistenceException
  {
    SecurityUtil.checkEntitlement( MODIFY_ENTITLEMENT );
    super.setCourseRoleMappings( integrationId, maps );
  }
}
