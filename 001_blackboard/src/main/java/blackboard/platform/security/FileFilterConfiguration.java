package blackboard.platform.security;

/**
 * Which uploaded files are refused, and which are passed through the HTML filter, by MIME type
 * and by file extension.
 */
public interface FileFilterConfiguration
{
  /**
   * Returns false when uploads of this MIME type are refused.
   */
  public boolean isUploadPermittedMimeType(String mimeType);

  public boolean isUploadPermittedFileType(String fileType);

  /**
   * Returns true when content of this MIME type goes through the HTML filter.
   */
  public boolean isFilteredMimeType(String mimeType);

  public boolean isFilteredFileType(String fileType);
}
