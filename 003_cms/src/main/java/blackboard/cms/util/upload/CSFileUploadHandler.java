package blackboard.cms.util.upload;

import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.MultipartRequest;
import blackboard.util.upload.FileUpload;
import blackboard.util.upload.FileUploadException;
import blackboard.util.upload.FileUploadHandler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Files picked from the content system by a file picker: the request parameter
 * "&lt;name&gt;_CSFile" holds the content system location of the picked file.
 */
public class CSFileUploadHandler implements FileUploadHandler
{
  @Override
  public String getName()
  {
    // Also the request parameter's suffix: for a picker named "file", the location is read from
    // "file_CSFile".
    return "CSFile";
  }

  @Override
  public FileUpload getFileUpload(String name, MultipartRequest multipartRequest) throws FileUploadException
  {
    String location = multipartRequest.getParameter(name + "_" + getName());
    // A missing or empty parameter means no content system file was picked.
    if (location == null || location.equals(""))
    {
      return null;
    }
    return new CSFileUpload(location);
  }

  /**
   * A content system file; its content is read from the content system when written.
   */
  public static class CSFileUpload implements FileUpload
  {
    private final String _location;

    public CSFileUpload(String location)
    {
      _location = location;
    }

    public String getLocation()
    {
      return _location;
    }

    @Override
    public String getFileName()
    {
      // The part after the last slash: "/courses/C1/notes.txt" gives "notes.txt". Without a slash
      // it is the whole location; with a trailing slash it is "".
      return _location.substring(_location.lastIndexOf('/') + 1);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException
    {
      try
      {
        ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().writeToLocalOutputStream(_location, out);
      }
      catch (FileSystemException e)
      {
        // Turned into IOException to fit writeTo's signature, with the location in the message.
        throw new IOException("Could not read " + _location, e);
      }
    }
  }
}
