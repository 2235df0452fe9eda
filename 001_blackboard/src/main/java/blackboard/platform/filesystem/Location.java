package blackboard.platform.filesystem;

/**
 * Where the files embedded in a piece of text are kept: a local directory, or (when so chosen in
 * the file picker) the content system or artifacts.
 */
public interface Location
{
  /** @return the canonical local directory of the embedded files, or null */
  public String getEmbeddedFileDirectory();

  /** @return the content system folder that embedded local files are copied to */
  public String getCSLocationForEmbeddedLocalFiles();

  /** @return true when embedded files are kept in the user's private documents */
  public boolean getUsesPrivateDocumentsForEmbeddedFiles();

  /** @return true when "save as artifact" was chosen */
  public boolean getSaveAsArtifact();

  /** Names the text box (taglib attribute) the location belongs to. */
  public void setTextboxName(String textboxName);

  /** The upload request that carries the embedded files. */
  public void setMultipartRequest(MultipartRequest mr);
}
