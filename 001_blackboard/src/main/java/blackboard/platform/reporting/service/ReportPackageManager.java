package blackboard.platform.reporting.service;

import blackboard.persist.PersistenceException;
import blackboard.platform.reporting.ReportPackage;

import java.io.IOException;
import java.util.zip.ZipInputStream;

/**
 * Import/Export API for managing *.rpt (ReportPackage) files
 *
 *
 */
public interface ReportPackageManager
{
  /**
   * Imports the report package read from the given zip input stream.
   *
   *
   * @param in
   * @return
   * @throws IOException if an error occurs reading from the input stream
   */
  public ImportResults importPackage(ZipInputStream in)
    throws IOException, ImportValidationException;

  /**
   * Retrieves a previously imported report package that resides in a temporary
   * location on the filesystem.
   *
   * @param packageId
   * @return
   */
  public ReportPackage getPackage(String packageId);

  /**
   * Removes a temporary report package identified by the given <tt>packageId</tt>.
   *
   * @param packageId the unique identifier for the package
   * @throws PersistenceException if the report package cannot be removed
   */
  public void removePackage(String packageId) throws PersistenceException;
}
