package blackboard.admin.integration;

import blackboard.platform.log.LogServiceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PackageDetectorImpl
      implements PackageDetector
{
  protected String _ims_id;
  protected String _ims_source;
  protected String _packagesFolder;

  public PackageDetectorImpl(String packagesFolder)
  {
    _packagesFolder = packagesFolder;
  }

  /**
   * Subclasses must override this; the base class only supplies searchPackage.
   */
  public File getCoursePackage(String imsId, String imsSource)
  {
    throw new UnsupportedOperationException("Method is not implemented");
  }

  /**
   * Look into the package folder for files whose name matches findRegex
   *
   * @param findRegex regular expression the file name must match
   * @return files whose name matches findRegex || null if the package folder isn't a directory
   */
  public List<File> searchPackage(String findRegex)
  {
    File packageDir = new File(_packagesFolder);

    if (!packageDir.isDirectory())
    {
      LogServiceFactory.getInstance().logDebug("Provided path isn't a valid directory: " + packageDir.getName());
      return null;
    }

    // listFiles can return null if the folder can't be read.
    File[] files = packageDir.listFiles();

    List<File> matchedFiles = new ArrayList<File>();
    for(File aPackage : files)
    {
      if(aPackage.isFile() && aPackage.getName().matches(findRegex))
      {
        matchedFiles.add(aPackage);
      }
    }

    return matchedFiles;
  }
}
