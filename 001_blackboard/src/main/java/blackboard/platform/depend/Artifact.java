package blackboard.platform.depend;

import java.util.Collection;

/**
 * Something that can depend on other artifacts (e.g. a plug-in), identified by group and artifact id.
 */
public interface Artifact
{
  /**
   * Group and artifact id together identify the artifact. SimpleDependencyList.getId joins them as
   * "group:artifactId".
   */
  String getGroup();

  String getArtifactId();

  /**
   * @return the version, or null when unknown
   */
  Version getVersion();

  Collection<Dependency> getDependencies();

  /**
   * @return true when the artifact is broken and cannot satisfy dependencies
   */
  boolean isCorrupt();

  boolean isDisabled();
}
