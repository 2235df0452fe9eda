package blackboard.platform.depend;

/**
 * A need for another artifact, optionally within a version range.
 */
public interface Dependency
{
  /**
   * Together with the artifact id, names the needed artifact in the same way as Artifact does.
   */
  String getGroup();

  String getArtifactId();

  /**
   * @return the lowest acceptable version, or null for any
   */
  Version getMinimumVersion();

  /**
   * @return the highest acceptable version, or null for any
   */
  Version getMaximumVersion();

  /**
   * @return true when the artifact works without the dependency
   */
  boolean isOptional();
}
