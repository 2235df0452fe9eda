package blackboard.admin.persist.integration.impl;

import static org.junit.Assert.*;

import blackboard.admin.data.course.CourseSite;
import blackboard.persist.PersistenceException;

import java.io.File;

import org.junit.Test;

/**
 * The import of a course's content package, as an integration import runs it for a course.
 */
public class CourseLmsIntegrationPersisterTest
{
  /** A package that cannot be imported (no importer is registered) is reported to the caller, which then records nothing. */
  @Test
  public void failedPackageImportReported() throws Exception
  {
    File pkg = File.createTempFile("course", ".zip");
    pkg.deleteOnExit();
    CourseSite course = new CourseSite();
    course.getBbAttributes().setString("x_bb_content_package", pkg.getAbsolutePath());
    try
    {
      CourseLmsIntegrationPersister.packageImport(course);
      fail("a failed package import returned normally");
    }
    catch (PersistenceException expected)
    {
      assertEquals("Package import failed.", expected.getMessage());
    }
  }
}
