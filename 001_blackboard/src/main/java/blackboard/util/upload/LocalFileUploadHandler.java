/*
 * Finds a locally uploaded file for a form field. The field's parameter holds a path, and the file
 * is fetched from the multipart request under that path.
 */
package blackboard.util.upload;

import blackboard.platform.filesystem.MultipartRequest;
import blackboard.util.FileUtil;

import java.io.File;

/**
 * Helper class for files uploaded from a local file picker component
 */
public class LocalFileUploadHandler implements FileUploadHandler
{
  @Override
  public String getName()
  {
    return "LocalFile";
  }

  @Override
  public FileUpload getFileUpload(String name, MultipartRequest multipartRequest) throws FileUploadException
  {
    // For field "attachment" this reads the parameter "attachment_LocalFile".
    String filePath = multipartRequest.getParameter(name + "_" + getName());
    // A missing or empty parameter returns null, so FilePickerResults can try its next handler.
    if (filePath != null && !filePath.equals(""))
    {
      File newFile = multipartRequest.getFile(filePath);
      // A zero-length file is reported as not found, with the path in the message.
      if (newFile.length() < 1)
      {
        throw FileUploadNotFoundException.create(filePath);
      }
      String fileName = FileUtil.getFileName(filePath);
      return new LocalFileUpload(fileName, newFile);
    }
    else
    {
      return null;
    }
  }
}
