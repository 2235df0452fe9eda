/*
 * Builds a FileLocationImpl whose file-system and web paths either come from two request
 * parameters named after a text box or are set up fresh as a temporary location.
 */
package blackboard.servlet.data;

import blackboard.platform.BbServiceException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.MultipartRequest;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * FileLocation object backed by a temp location
 */
public class TempFileLocation extends FileLocationImpl
{
  /**
   * Shared by the text-box constructors; the parent is initialised with the request before the two
   * paths are stored.
   */
  private TempFileLocation(final String fileLoc, final String webLoc, final HttpServletRequest request)
  {
    super(request);
    _webLoc = webLoc;
    _fileLoc = fileLoc;
  }

  public TempFileLocation(final String textboxName, final HttpServletRequest request)
  {
    // For a text box named pic, the file path comes from parameter pic_f and the web path from
    // pic_w; a missing parameter leaves that path null.
    this(request.getParameter(textboxName + "_f"), request.getParameter(textboxName + "_w"), request);
    _textboxName = textboxName;
  }

  public TempFileLocation(final String textboxName, final HttpServletRequest request, final MultipartRequest mRequest)
  {
    // Same naming rule, but the two parameters are read from the multipart request while the
    // servlet request still goes to the parent.
    this(mRequest.getParameter(textboxName + "_f"), mRequest.getParameter(textboxName + "_w"), request);
    _textboxName = textboxName;
  }

  /**
   * Creates a temp location that is used for file system look ups.
   */
  public TempFileLocation(HttpServletRequest request) throws IOException, FileSystemException, BbServiceException
  {
    super(request);
    // No paths come from the request here; the inherited createTempLocation sets them up and may
    // throw the declared exceptions.
    createTempLocation();
  }
}
