package blackboard.platform.integration.service;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.integration.service.impl.CourseIntegrationManagerImpl;

/**
 * Factory for the platform-internal course integration manager.
 */
public class CourseIntegrationManagerExFactory
{
  private CourseIntegrationManagerExFactory()
  {
  }

  public static CourseIntegrationManagerEx getInstance()
  {
    // A new CourseIntegrationManagerImpl is created on every call. Nothing is cached here.
    return TransactionInterfaceFactory.getInstance( CourseIntegrationManagerEx.class, new CourseIntegrationManagerImpl() );
  }
}
