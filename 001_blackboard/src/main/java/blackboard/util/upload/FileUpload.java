package blackboard.util.upload;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A generic interface to handle files sent from file picker components.
 */
public interface FileUpload
{
  /**
   * @return The name of the file (without any path information).
   */
  public String getFileName();

  /**
   * Write the file content to an output stream.
   */
  public void writeTo(OutputStream out) throws IOException;
}
