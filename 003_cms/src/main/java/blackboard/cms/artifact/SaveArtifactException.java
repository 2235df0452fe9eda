package blackboard.cms.artifact;

/**
 * Saving the text of a learning object as an artifact file failed. It reaches the editor as the
 * cause of a FileSystemException; the editor then keeps the text and shows a warning.
 */
public class SaveArtifactException extends Exception
{
  private static final long serialVersionUID = 1L;

  public SaveArtifactException(String message)
  {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause, so it survives wrapping in FileSystemException.
   */
  public SaveArtifactException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
