package blackboard.platform.integration.service.impl;

import blackboard.persist.Id;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.exchange.CourseContentPackageXO;
import blackboard.platform.log.Log;

import java.io.InputStream;

/**
 * Imports a course content package, as delivered by an integration's migration provider, into a
 * course. The import itself is done by the importer registered at the course package importer
 * extension point; the package is closed afterwards in every case.
 */
public class CourseConversionWrapper
{
  public static final String EXTENSION_POINT = "blackboard.platform.integration.coursePackageImporter";

  /**
   * Imports course content packages into courses.
   */
  public interface PackageImporter
  {
    void importPackage( Id courseId, InputStream in, String packageName, Object importOptions, Log auditLog )
      throws Exception;
  }

  public void execute( Id courseId, CourseContentPackageXO contentPackage, Log auditLog ) throws Exception
  {
    // Passes null import options to the importer.
    execute( courseId, contentPackage, auditLog, null );
  }

  public void execute( Id courseId, CourseContentPackageXO contentPackage, Log auditLog, Object importOptions )
    throws Exception
  {
    try
    {
      // The extension registered at EXTENSION_POINT has to implement PackageImporter.
      PackageImporter importer = ExtensionRegistryFactory.getInstance().getExtension( EXTENSION_POINT );
      // A missing importer is an error, not a skipped import, and the package is still closed by
      // the finally block.
      if ( importer == null )
      {
        throw new IntegrationException( "No course package importer is registered" );
      }
      importer.importPackage( courseId, contentPackage.getInputStream(), contentPackage.getPackageName(),
                              importOptions, auditLog );
    }
    finally
    {
      // Runs even when the lookup fails, so the package's stream is released on every path.
      contentPackage.close();
    }
  }
}
