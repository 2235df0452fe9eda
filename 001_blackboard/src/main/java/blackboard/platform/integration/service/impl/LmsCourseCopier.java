package blackboard.platform.integration.service.impl;

import blackboard.persist.Id;
import blackboard.platform.integration.CourseLmsIntegration;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.exchange.CourseContentPackageXO;
import blackboard.platform.integration.service.LmsProviderFactory;
import blackboard.platform.log.Log;

/**
 * Copies an integrated course into another course: the source course is exported by its
 * integration's migration provider and the package is imported into the target course.
 */
public class LmsCourseCopier
{
  private final Id _srcCourseId;
  private final Id _tgtCourseId;
  private final Log _auditLog;
  private final Object _importOptions;

  public LmsCourseCopier( Id srcCourseId, Id tgtCourseId, Log auditLog, Object importOptions )
  {
    _srcCourseId = srcCourseId;
    _tgtCourseId = tgtCourseId;
    _auditLog = auditLog;
    _importOptions = importOptions;
  }

  public void execute() throws Exception
  {
    CourseLmsIntegration srcIntegration = CourseLmsIntegrationDAO.get().loadByCourseId( _srcCourseId );
    // Stops before any provider is asked when the source course has no integration record.
    if ( srcIntegration == null )
    {
      throw new IntegrationException( "Course is not integrated: " + _srcCourseId.toExternalString() );
    }
    // The export uses the migration provider of the source course's integration; the target course
    // is not checked for an integration.
    CourseContentPackageXO contentPackage = LmsProviderFactory.getMigrationProvider( srcIntegration.getLmsIntegrationId() )
        .exportCourse( srcIntegration );
    // The wrapper closes the package whether or not the import succeeds.
    new CourseConversionWrapper().execute( _tgtCourseId, contentPackage, _auditLog, _importOptions );
  }
}
