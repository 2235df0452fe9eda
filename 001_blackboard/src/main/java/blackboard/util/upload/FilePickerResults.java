package blackboard.util.upload;

import blackboard.platform.filesystem.MultipartRequest;

import java.util.LinkedList;
import java.util.List;

/**
 * Retrieve uploaded files from file picker form elements.
 */
public class FilePickerResults
{
  private static final List<FileUploadHandler> UPLOAD_TYPES = new LinkedList<FileUploadHandler>();

  private final static String CS_FILE_UPLOAD_TYPE = "blackboard.cms.util.upload.CSFileUploadHandler";

  /**
   * The local handler is always registered first, so it takes precedence over the content system
   * handler.
   */
  static
  {
    FileUploadHandler local = new LocalFileUploadHandler();
    if (local != null)
    {
      UPLOAD_TYPES.add(local);
    }

    FileUploadHandler contentSystem = getCSFileUploadHandler();
    if (contentSystem != null)
    {
      UPLOAD_TYPES.add(contentSystem);
    }
  }

  /**
   * A helper method to get FileUploadHandler for Content System files. This dynamically checks for the handler so
   * organizations that don't have CourseDocs/Content System should still work.
   * 
   * @return the handler, or null if it is not available
   */
  private static FileUploadHandler getCSFileUploadHandler()
  {
    try
    {
      Class<?> contentSystemFileUploadType = Class.forName(CS_FILE_UPLOAD_TYPE);
      return (FileUploadHandler) contentSystemFileUploadType.newInstance();
    }
    catch (ClassNotFoundException e)
    {
      // If the class doesn't exist just return null.
      return null;
    }
    catch (IllegalAccessException e)
    {
      return null;
    }
    catch (InstantiationException e)
    {
      return null;
    }
  }

  private final MultipartRequest _multipartRequest;

  public FilePickerResults(MultipartRequest request)
  {
    _multipartRequest = request;
  }

  public FileUpload getFileUpload(String name) throws FileUploadException
  {
    // Handlers are tried in order; the first non-null upload wins, and null means none matched.
    for (FileUploadHandler handler : UPLOAD_TYPES)
    {
      FileUpload upload = handler.getFileUpload(name, _multipartRequest);
      if (upload != null)
      {
        return upload;
      }
    }

    return null;
  }
}
