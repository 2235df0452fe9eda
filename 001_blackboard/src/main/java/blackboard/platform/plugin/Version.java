package blackboard.platform.plugin;

import blackboard.platform.log.LogServiceFactory;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Represents a version number in the form: major.minor[.patch[.build]].
 */
public class Version implements Serializable, blackboard.platform.depend.Version {
  private static final long serialVersionUID = -5209438048097810411L;

  /**
   * The value for greater than.
   */
  public static final int GREATER_THAN = 1;

  /**
   * The value for less than.
   */
  public static final int LESS_THAN = -1;

  /**
   * The value for equals.
   */
  public static final int EQUALS = 0;

  /**
   * The delimiter between each number, eg: 1.2 v 1.2.3.4.
   */
  public static final String DELIMITER = ".";

  /**
   * Marks a part that was not given. Because it is -1, an undefined part compares lower than any
   * non-negative value, so 1.2 is less than 1.2.0.
   */
  public static final int UNDEFINED = -1;

  private int _major;
  private int _minor;
  private int _patch;
  private int _build;

  public Version(int major) {
    this(major, UNDEFINED, UNDEFINED, UNDEFINED);
  }

  public Version(int major, int minor) {
    this(major, minor, UNDEFINED, UNDEFINED);
  }

  public Version(int major, int minor, int patch) {
    this(major, minor, patch, UNDEFINED);
  }

  public Version(int major, int minor, int patch, int build) {
    _major = major;
    _minor = minor;
    _patch = patch;
    _build = build;
  }

  /**
   * @return The major version number.
   */
  public int getMajor() {
    return _major;
  }

  /**
   * @return The minor version number.
   */
  public int getMinor() {
    return _minor;
  }

  /**
   * @return The patch version number.
   */
  public int getPatch() {
    return _patch;
  }

  /**
   * @return The build version number.
   */
  public int getBuild() {
    return _build;
  }

  /**
   * Returns a formatted version number.
   *
   * @return major.minor if patch is equal to UNDEFINED major.minor[.patch[.build]] if the patch and build is defined
   */
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();

    // Major and minor are always printed, even when undefined. For example, new Version(3) prints
    // "3.-1".
    buf.append(String.valueOf(_major));
    buf.append(DELIMITER);
    buf.append(String.valueOf(_minor));

    // A build is printed only when a patch is defined. Version(1,2,-1,5) prints "1.2".
    if (_patch != UNDEFINED) {
      buf.append(DELIMITER);
      buf.append(String.valueOf(_patch));

      if (_build != UNDEFINED) {
        buf.append(DELIMITER);
        buf.append(String.valueOf(_build));
      }
    }

    return buf.toString();
  }

  /**
   * @param version The Version object to compare to.
   * @return true if the Version objects have the same major and minor values otherwise false.
   */
  public boolean equalsMajorMinor(Version version) {
    return (_major == version.getMajor() && _minor == version.getMinor());
  }

  /**
   * Compares this version to another, field by field from major down to build.
   *
   * @param version version to compare to
   * @return <ul> <li>Not Equal Values - LESS_THAN or GREATER_THAN...depending on whether this version is less than
   *         or greater than the version passed in </li> <li>Equal Values - EQUALS </li> </ul>
   */
  public int compare(Version version) {
    if (_major == version.getMajor()) {
      if (_minor == version.getMinor()) {
        if (_patch == version.getPatch()) {
          if (_build == version.getBuild()) {
            // All fields are equal
            return EQUALS;
          } else {
            // Build
            if (_build < version.getBuild()) {
              return LESS_THAN;
            } else {
              return GREATER_THAN;
            }
          }
        } else {
          // Patch
          if (_patch < version.getPatch()) {
            return LESS_THAN;
          } else {
            return GREATER_THAN;
          }
        }
      } else {
        // Minor
        if (_minor < version.getMinor()) {
          return LESS_THAN;
        } else {
          return GREATER_THAN;
        }
      }
    }

    // Major
    if (_major < version.getMajor()) {
      return LESS_THAN;
    } else {
      return GREATER_THAN;
    }
  }

  /**
   * Parses the specified version string and returns a Version object.
   *
   * @param version The version to parse.
   * @return A Version object if the parse was successful.
   * @throws VersionException if the parse failed.
   */
  public static Version parse(String version) throws VersionException {
    return parse(null, version);
  }

  /**
   * Parses the specified version string and returns a Version object. Warnings about unparsable parts mention the
   * plugin, if one is given.
   *
   * @param pluginHandle The name of the plugin, may be null.
   * @param version      The version to parse.
   * @return A Version object if the parse was successful.
   * @throws VersionException if no major and minor number could be parsed.
   */
  public static Version parse(String pluginHandle, String version) throws VersionException {
    int major = UNDEFINED;
    int minor = UNDEFINED;
    int patch = UNDEFINED;
    int build = UNDEFINED;
    int counter = 0;
    // A null version string throws a NullPointerException here. Empty tokens are skipped, so
    // "1..2" parses as 1.2.
    StringTokenizer tok = new StringTokenizer(version, Version.DELIMITER);
    String name = "";

    if (null != pluginHandle) {
      name = String.format(" for %s", pluginHandle);
    }

    while (tok.hasMoreTokens()) {
      int num;

      try {
        counter++;
        // The counter advances before parsing, so a bad token still uses up its position. In
        // "1.x.3", the 3 becomes the patch.
        num = Integer.parseInt(tok.nextToken());

        switch (counter) {
          case 1:
            major = num;

            continue;
          case 2:
            minor = num;

            continue;
          case 3:
            patch = num;

            continue;
          case 4:
            build = num;

            continue;
          default:
            String msg = "Version%s has more digits than expected: %s";
            LogServiceFactory.getInstance().logWarning(String.format(msg, name, version));

            continue;
        }
      } catch (Exception e) {
        String msg = "Invalid version specified%s: %s";
        LogServiceFactory.getInstance().logWarning(String.format(msg, name, version), e);
      }
    }

    // Only major and minor are required. An explicit -1 cannot be told apart from a missing part
    // and is rejected too.
    if (major == UNDEFINED || minor == UNDEFINED) {
      throw new VersionException("Invalid version specified: " + version);
    }

    return new Version(major, minor, patch, build);
  }

  @Override
  public int compareTo(blackboard.platform.depend.Version o) {
    // Throws a ClassCastException for depend.Version implementations other than this class.
    return compare((Version) o);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }

    if (o instanceof Version) {
      return compareTo((blackboard.platform.depend.Version) o) == 0;
    }

    return false;
  }

  @Override
  public int hashCode() {
    // Any part equal to 0 makes the hash 0. The result stays consistent with equals, since equal
    // versions have equal fields.
    return 38 * _major * _minor * _patch * _build;
  }
}
