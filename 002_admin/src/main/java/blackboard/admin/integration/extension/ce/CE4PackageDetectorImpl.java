package blackboard.admin.integration.extension.ce;

import blackboard.admin.integration.PackageDetector;
import blackboard.admin.integration.PackageDetectorImpl;

import java.io.File;
import java.util.List;

/**
 * CE package detector implementation.
 *
 */
public class CE4PackageDetectorImpl extends PackageDetectorImpl implements PackageDetector
{
  /**
   * The folder is handed to the base class, which keeps it for the package search.
   */
  public CE4PackageDetectorImpl(String packagesFolder)
  {
    super(packagesFolder);
  }
  
  @Override
  public File getCoursePackage(String imsId, String imsSource)
  {
    // The ids are stored in fields first because buildPatternToLookFor reads _ims_id instead of
    // taking a parameter.
    init(imsId, imsSource);
    List<File> packages = searchPackage(buildPatternToLookFor());
    // No match and an ambiguous match both yield null, so a caller cannot tell the two apart.
    if (null == packages || packages.size() == 0) {
      return null;
    }
    else if (packages.size() == 1) {
      return packages.get(0);
    }
    else {
      // more than one package, stop and return null instead
      return null;
    }
  }
  
  /**
   * Build the pattern used to look for a course package.
   * 
   * The regex pattern is in this format:
   * ^XXXXXXXX_COURSE_\w+\.(zip|epk)$
   * 
   * XXXXXXXX is the converted course id
   * 
   * @return String representing the regex pattern
   */
  private String buildPatternToLookFor()
  {
    StringBuilder builder = new StringBuilder();
    // Anchors on both ends make the converted id match the whole file name, not a fragment inside
    // a longer one.
    builder.append("^")
      .append(convertImsIdToCourseId(_ims_id))
      .append("_COURSE_\\w+\\.(zip|epk)$");
    return builder.toString();
  }
  
  /**
   * <pre>
   * Converts an IMS id to course id.
   * The conversion is as follows:
   *   1. if the character is a lowercase or upper case or digit, leave it as it is
   *   2. if the character is '_' (underscore), leave it as it is
   *   3. if the character is '-' (hyphen, dash), leave it as it is if the char is not first in the string
   *   4. if the character is '.' (dot), skip it
   *   5. otherwise get the hex representation of the character code in upper case
   * </pre>
   * 
   * @param imsId the original ims id
   * @return converted course id
   */
  public static String convertImsIdToCourseId(String imsId)
  {
    StringBuilder courseIdBuilder = new StringBuilder();
    for (int i=0; i<imsId.length(); i++) {
      char c = imsId.charAt(i);
      // A leading hyphen is hex-encoded, but later ones are kept; a hyphen after only dots still
      // counts as leading, since dots add nothing.
      if ( isLowAscii(c) || ('-' == c && courseIdBuilder.length() != 0) ) {
        courseIdBuilder.append(c);
      }
      else if ('.' == c) {
        continue;
      }
      else {
        // Each other char becomes its unpadded hex code, so '#' gives "23" and 'é' gives "E9";
        // "#A" and "23A" both map to "23A".
        courseIdBuilder.append(Integer.toHexString(c).toUpperCase());
      }
    }
    return courseIdBuilder.toString();
  }
  
  private static boolean isLowAscii(char ch)
  {
    // Only ASCII letters, digits and underscore pass through unchanged; a hyphen is handled by the
    // caller.
    if (ch >= 97 && ch <= 122 ||
        ch >= 65 && ch <= 90 ||
        ch >= 48 && ch <=57 ||
        ch == '_') {
      return true;
    }
    return false;
  }
  
  private void init(String imsId, String imsSource)
  {
    _ims_id = imsId;
    _ims_source = imsSource;
  }
}
