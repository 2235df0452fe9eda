/*
 * Looks up a course package in the shared VistaPackageCache by this detector's folder and the
 * id/source pair, so initializeMapping must first run for that folder.
 */
package blackboard.admin.integration.extension.vista;

import blackboard.admin.integration.PackageDetector;
import blackboard.admin.integration.PackageDetectorImpl;
import blackboard.admin.integration.SourcedId;

import java.io.File;

/**
 * Vista content package detector implementation.
 * 
 *
 */
public class VistaPackageDetectorImpl extends PackageDetectorImpl implements PackageDetector
{
  public VistaPackageDetectorImpl(String packagesFolder)
  {
    super(packagesFolder);
  }
  
  @Override
  public File getCoursePackage(final String imsId, final String imsSource)
  {
    // Yields null if the cache is uninitialized, lacks this folder, or dropped the pair as a
    // duplicate.
    return VistaPackageCache.getInstance().getPackageFile(_packagesFolder, new SourcedId(imsId, imsSource));
  }
}
