package blackboard.admin.integration;

import java.io.File;

public interface PackageDetector
{
  /**
   *
   * @param imsId           - Text for partial-matching file search
   * @param imsSource       - Peripheral parameter which can be used to search for package
   * @return File           - Course package file found by text search | null if no file has matched
   */
  public File getCoursePackage(String imsId, String imsSource);
}
