package blackboard.util.upload;

import blackboard.platform.filesystem.MultipartRequest;

/**
 * Used for extracting uploaded files.
 */
public interface FileUploadHandler
{
  /**
   * @return The name of the handler. This string must match the part after the underscore in the request parameter
   *         added by the file picker tag.
   */
  public String getName();

  /**
   * Checks the name and return a file upload for that object if found, null otherwise.
   */
  public FileUpload getFileUpload(String name, MultipartRequest multipartRequest) throws FileUploadException;
}
