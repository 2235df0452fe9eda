package blackboard.platform.contentsystem.manager;

import blackboard.platform.contentsystem.data.artifact.ArtifactFile;
import blackboard.platform.filesystem.FileSystemException;

/**
 * Extends {@link DocumentManagerEx} with the Artifact Storage: text of learning objects saved as
 * files and referenced from the object's text by a placeholder.
 */
public interface ArtifactDocumentManager extends DocumentManagerEx
{
  /**
   * @param text the text of a learning object
   * @return true when the text is a placeholder of a stored artifact
   */
  public boolean getIsStoredAsArtifact( String text );

  /**
   * @param text the placeholder text
   * @param checkPermissions whether the current user must be allowed to read the artifact
   * @param parentId the identifier of the learning object that uses it, or null
   * @return the artifact, or null when it cannot be found
   */
  public ArtifactFile getArtifactContentForLearningObject( String text, boolean checkPermissions, String parentId );

  /**
   * @return the text with each artifact placeholder replaced by the artifact's content
   */
  public String getArtifactTextForLearningObject( String text, boolean checkPermissions );

  /**
   * @return true when learning object text may be saved to and reused from the Artifact Storage
   */
  public boolean isContentArtifactEnabled();

  /**
   * @return true when users may browse the Artifact Storage to discover reusable artifacts
   */
  public boolean isContentArtifactDiscoveryEnabled();

  /**
   * Saves text written in a tool as an artifact.
   *
   * @param title the artifact's title
   * @param path the folder to save it in
   * @param type the artifact type
   * @param text the text to save
   * @param overwrite whether an existing artifact of the same name is replaced
   * @param entryId the identifier of the tool entry the text belongs to
   * @return the placeholder that refers to the saved artifact, or null when nothing was saved
   * @throws FileSystemException when the artifact cannot be saved
   */
  public String saveArtifactForTools( String title, String path, String type, String text, Boolean overwrite,
                                      String entryId ) throws FileSystemException;

  /**
   * @param content text that may hold artifact placeholders
   * @param currentFileId the file being shown, whose own placeholder is not expanded again
   * @return the text with each placeholder replaced by the artifact's content
   */
  public String getResolvedFileContent( String content, String currentFileId ) throws Exception;

  /**
   * @param filePath the path of an artifact file
   * @return the artifact's content with its placeholders resolved
   */
  public String getResolvedFileContent( String filePath ) throws Exception;

  /**
   * @return the text with its metadata attribute placeholders replaced by their values
   */
  public String getMetadataAttributesContent( String content ) throws Exception;
}
