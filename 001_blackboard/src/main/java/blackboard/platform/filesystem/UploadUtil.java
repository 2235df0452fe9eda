package blackboard.platform.filesystem;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.FileFilterConfiguration;
import blackboard.platform.security.FileFilterConfigurationService;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.session.BbSession;
import blackboard.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Support class for reading requests that are multipart content. Well formed multipart content
 * should resemble the following:
 * 
 * <pre>
 * Content-Disposition: form-data; name=&quot;ATTACHMENT&quot;, filename=&quot;c:\temp\_CyberCoach.bmp&quot;
 * Content-Type: image/bmp
 * HDekoiewiorweoriOLOLMA....
 * Content-Disposition: form-data; name=&quot;USERNAME&quot;
 * Content-Type: text/plain
 * sample_user
 * Content-Disposition: form-data; name=&quot;EVENT&quot;
 * Content-Type: text/plain
 * Upload Attached File
 * content-disposition: form-data; name = &quot;TITLE&quot;
 * Content-Type: text/plain
 * Min blomma
 * ------WebKitFormBoundary0e1X5RkvuAErlmV0
 * Content-Disposition: form-data; name=&quot;TITLE1&quot;
 * Content-Type: text/plain
 * Min blomma1
 * ------WebKitFormBoundary0e1X5RkvuAErlmV0
 * Content-Disposition: form-data; name=&quot;SUBMIT&quot;
 * Content-Type: text/plain
 * Lägg till
 * ------WebKitFormBoundary0e1X5RkvuAErlmV0--
 * </pre>
 */
@PublicAPI
public class UploadUtil
{
  private static final int NOT_FOUND = -1;
  private static FileFilterConfiguration _fileFilterConfig = null;

  /**
   * Determine the multipart boundary string from declared content type during a request.
   * <ul>
   * <li>if the content-type is not multipart, return null</li>
   * <li>if the multipart boundary is malformed, throw IOException</li>
   * <li>if the multipart boundary is not found, throw IOException</li>
   * </ul>
   * 
   * @param req
   *          the servlet request, which is assumed to contain multipart content
   * @return a multipart request.
   * @throws IOException
   *           in case of problems.
   */
  public static MultipartRequest processUpload(HttpServletRequest req) throws IOException
  {
    String contentType = req.getContentType();
    // Returns null, not an error, for content that is not multipart; callers must check for it.
    if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) { return null; }

    String boundary = getBoundary(contentType);
    if (boundary == null) {
      String errMsg = FileSystemServiceImpl.buildMessage("upload.err.no.boundary.def");
      throw new IOException(errMsg);
    }

    MultipartStreamReader msr = new MultipartStreamReader(req.getInputStream(), boundary);
    MultipartRequest mr = new MultipartRequest(req);
    // The first line of the body must start with the boundary, or the upload is refused.
    String line = msr.readLine();
    // the body must open with the boundary
    if (null == line || !line.startsWith(boundary)) {
      String errMsg = FileSystemServiceImpl.buildMessage("upload.err.no.boundary");
      throw new IOException(errMsg);
    }

    // we use servletContext.getMimeType to prevent people from
    // uploading executables.
    ServletContext servletContext = req.getServletContext();
    boolean readable = true;
    // Parts are read until readPart reports end of data; an error in any part aborts the whole
    // request.
    while (readable) {
      readable = readPart(servletContext, msr, boundary, mr);
    }

    return mr;
  }

  /**
   * Finds the boundary given the value of the content-type header.
   * 
   * @param type
   *          the multipart type, without the other headers
   * @return the boundary string, or null if the boundary string was improperly marked up
   */
  private static String getBoundary(String type)
  {
    // Uses the last occurrence of "boundary". Skipping 9 characters assumes "boundary=" with no
    // spaces or quotes; a quoted value keeps its quotes.
    int pos = type.lastIndexOf("boundary");
    if (pos == NOT_FOUND) { return null; }
    /*
     * RFC 2046: prefixing the line with "--" is what makes it a boundary, so the prefix is added
     * here and lines are matched against the prefixed value.
     */
    return "--" + type.substring(pos + 9);
  }

  /**
   * Reads an optional line of the header for content type. It is also possible that this is an empty
   * line.
   * 
   * @param line
   *          current line
   * @return the content type, or null if if is an empty line
   * @throws IOException
   *           if the line doesn't parse correctly
   */
  private static String getContentType(String line) throws IOException
  {
    String contentType = null;
    if (line.toLowerCase().startsWith("content-type")) {
      // The substring starts at the colon, so the result still begins with ":". A header with no
      // colon throws StringIndexOutOfBoundsException.
      contentType = line.substring(line.indexOf(":")).trim();
    }
    else {
      // didn't get the content type, and there was another separator.
      if (line.length() != 0) {
        String msg = FileSystemServiceImpl.buildMessage("upload.err.bad.header");
        throw new IOException(msg);
      }
    }
    return contentType;
  }

  /**
   * Reads a part form the multipart request.
   * 
   * @param servletContext
   *          the servlet context used to look up mime types
   * @param msr
   *          processing state of the request
   * @param boundary
   *          the boundary marker
   * @param mr
   *          the multipart request
   * @return true if more data can be read, false otherwise
   * @throws IOException
   *           in case of error
   */
  private static boolean readPart(ServletContext servletContext, MultipartStreamReader msr,
                                  String boundary, MultipartRequest mr) throws IOException
  {
    // Reads per file header
    String line = msr.readLine();
    // An empty line, or the end of the stream, where a part header should be ends parsing
    // normally.
    if (line == null || line.length() == 0) {
      // no further part header: we are done.
      return false;
    }

    Disposition disp = new Disposition(line);

    String contentType = null;
    line = msr.readLine();
    if (line == null) { return false; }

    contentType = getContentType(line);
    // A missing Content-Type defaults to octet-stream; the line just read must then be the blank
    // separator.
    if (contentType == null) {
      // this line wasn't the contentType, so a blank line better
      // follow.
      contentType = "application/octet-stream";
    }
    else {

      line = msr.readLine();
      // the content type must be followed by a blank line, otherwise
      // we didn't get to the part data.
      if (line == null || line.length() > 0) {
        String msg = FileSystemServiceImpl.buildMessage("upload.err.bad.header");
        throw new IOException(msg);
      }

    }

    String fileName = disp.getFileName();
    String fieldName = disp.getField();
    // A part with no file name, or an empty one, is stored as a plain field. readField never
    // returns null, so the check below always passes.
    if (fileName == null || fileName.length() == 0)
    {
      String value = readField(msr, boundary);
      if (value != null) {
        mr.addParameter(fieldName, value);
      }
    }
    else {
      // Both the MIME type looked up from the lowercased name and the file extension must be
      // allowed; either check failing rejects the whole request with an unchecked exception.
      String mimeType = servletContext.getMimeType(fileName.toLowerCase());
      String fileType = FileUtil.getFileExtension(fileName);
      FileFilterConfiguration fileFilterConfig = getFileFilterConfiguration();
      
      if (!fileFilterConfig.isUploadPermittedMimeType(mimeType) || !fileFilterConfig.isUploadPermittedFileType(fileType))
      {
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
        throw new RuntimeException(bundle.getString("common.error.file.cannot.upload", fileName));
      }
      
      //Any mimeType or file extension listed gets passed through our html filter schemes custom filter scheme to escape harmful code
      File file = readFile(msr, fileName);
      // The filter rewrites the temp file in place, after the upload is written and before it is
      // registered.
      if(fileFilterConfig.isFilteredMimeType(mimeType) || fileFilterConfig.isFilteredFileType(fileType))
      {
        FileUtil.xssFilterFile(file);
      }
      // Registers the raw submitted name, even though the temp file itself is named from a hash.
      mr.addFile(disp.getField(), disp.getFileName(), file);
    }

    return true;
  }

  /**
   * Reads a parameter that does not correspond to a file.
   * 
   * @param msr
   *          stream reader
   * @param boundary
   *          the boundary that terminates the field
   * @return field value
   * @throws IOException
   *           in case of error
   */
  private static String readField(MultipartStreamReader msr, String boundary) throws IOException
  {
    StringBuilder buf = new StringBuilder();
    // we get a terminating line made up of the boundary
    // add in a '\r\n' for every line, in case it is a textarea
    // that actually has data, and no more boundaries.

    String line;
    boolean firstLoop = true;
    // Lines are rejoined with CRLF, so multi-line values keep their breaks but lose any trailing
    // line end. Example: "a","b" gives "a\r\nb".
    while ((line = msr.readLine()) != null && !line.startsWith(boundary)) {
      if (!firstLoop) buf.append("\r\n");
      buf.append(line);
      firstLoop = false;
    }
    return buf.toString();
  }

  /**
   * Reads a file given the current parsing state.
   * 
   * @param msr
   *          processing state
   * @param fileName
   *          the name of the uploaded file
   * @return the file object
   * @throws IOException
   *           in case of error
   */
  private static File readFile(MultipartStreamReader msr, String fileName) throws IOException
  {
    // dont trust your input: strip any path so that only the
    // simple file name gets hashed.

    int pathDelim = fileName.lastIndexOf("/");
    if (pathDelim == NOT_FOUND) {
      pathDelim = fileName.lastIndexOf("\\");
    }

    if (pathDelim != NOT_FOUND) {
      fileName = fileName.substring(pathDelim + 1);
    }

    // Hashing the name keeps client-supplied characters out of the temp file name.
    fileName = SecurityUtil.getHashValue(fileName);

    File file;
    // create a temporary file.
    BbSession session = ContextManagerFactory.getInstance().getContext().getSession();
    try {
      // Falls back to the system temp directory when the session directory cannot be obtained.
      file = File.createTempFile(fileName, ".tmp", session.getSessionDirectory());
    } catch (FileSystemException e) {
      file = File.createTempFile(fileName, ".tmp");
    }

    FileChannel outChannel = null;
    try {
      outChannel = new FileOutputStream(file).getChannel();
      int read = 0;

      // this should look pretty weird to folks not familiar with nio.
      // we stay in here as long as we have a file to write, bailing
      // only when -1 is returned or we no longer have any data left
      // to process in the buffer.
      do {
        // Reading stops at end of stream (-1) or when the reader's buffer runs dry. Each chunk is
        // written before the check, so the last chunk is kept.
        read = msr.readBytes();

        // file can be written to, when file later read, if
        // position set back to 0
        msr.writeBytesToFileChannel(outChannel);
      }
      while ((NOT_FOUND != read) && msr.hasMoreDataInBuffer());

      // this will do the gentleman thing and reset the channels buffer
      // for us.
      msr.resetAfterWrite();
    } catch (IOException e) {
      // The rethrow leaves the temp file on disk; the finally block only closes the channel.
      throw e;
    } finally {
      if (null != outChannel) {
        outChannel.close();
      }
    }

    return file;
  }

  private static FileFilterConfiguration getFileFilterConfiguration()
  {
    // Lazy and unsynchronised. Concurrent first calls may both fetch the instance, and the last
    // one written is kept.
    if(null == _fileFilterConfig)
    {
      _fileFilterConfig = FileFilterConfigurationService.getInstance();
    }
    
    return _fileFilterConfig;
  }
}
