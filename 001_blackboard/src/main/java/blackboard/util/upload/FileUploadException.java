package blackboard.util.upload;

/**
 * Thrown when a problem occurs creating a FileUpload.
 */
public class FileUploadException extends Exception
{
  /**
   * Carries only a message and no cause.
   */
  public FileUploadException(String msg)
  {
    super(msg);
  }
}
