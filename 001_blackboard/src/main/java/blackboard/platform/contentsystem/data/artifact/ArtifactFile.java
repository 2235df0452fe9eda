package blackboard.platform.contentsystem.data.artifact;

import blackboard.platform.contentsystem.data.ResourceFile;

/**
 * A file in Artifact Storage holding the text of a learning object.
 */
public interface ArtifactFile extends ResourceFile
{
  /**
   * @return the stored text (HTML) of the artifact
   */
  public String getContent();
}
