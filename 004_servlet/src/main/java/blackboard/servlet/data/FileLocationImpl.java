package blackboard.servlet.data;

import blackboard.data.Identifiable;
import blackboard.persist.Id;
import blackboard.platform.BbServiceException;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceFactory;
import blackboard.platform.filesystem.FileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.MultipartRequest;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.util.FileUtilEx;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.UuidFactory;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Base implementation of file location functionality shared by concrete file locations.
 */
public abstract class FileLocationImpl implements FileLocation
{

  /**
   * The request to be worked against
   */
  protected final HttpServletRequest _request;

  /*
   * These fields are to be set by a given implementation of this class
   */
  protected String _fileLoc;
  protected String _webLoc;
  protected String _ppgUrl;
  protected String _textboxName;
  protected MultipartRequest _multipartRequest;

  /**
   * Creates a file location working against the given request.
   * 
   * @param request
   *          = the request object to be used for all work
   */
  protected FileLocationImpl(HttpServletRequest request)
  {
    _fileLoc = null;
    _webLoc = null;
    _ppgUrl = null;
    _textboxName = null;
    _multipartRequest = null;
    _request = request;
  }

  /**
   * Get the file system directory on the server where embedded files should be stored/accessed. This string will be in canonical
   * form.
   * 
   * @return the file system directory or null
   */
  @Override
  public String getEmbeddedFileDirectory()
  {
    return _fileLoc;
  }

  /**
   * Get the escaped full URL stub used for embedding references to files contained in the embeddedFileDirectory in the original
   * request.
   * 
   * @return the URL stub
   */
  @Override
  public String getFileUrlStub()
  {
    return _webLoc;
  }

  /*
   * Utilities for use by implementations of this class
   */
  protected void createTempLocation() throws BbServiceException, FileSystemException, IOException
  {
    // Asks the session manager for the session tied to this request; a key of -1 marks a session
    // that gets no temporary folder, and then both locations stay null.
    final BbSession sessionObj = BbSessionManagerServiceFactory.getInstance().getSession(_request);
    // Only a session with a valid key gets a temporary location
    if (sessionObj.getBbSessionKey() != -1) {
      // A fresh UUID per call keeps the uploads of separate editors within one session in distinct
      // folders.
      final String uuid = UuidFactory.createUuid();
      final String relWebLoc = sessionObj.getWebSessionDirectory() + uuid + "/";
      // The web stub and the file path end in the same UUID folder, so a file saved under _fileLoc
      // can be reached through _webLoc.
      _webLoc = UrlUtil.calculateFullUrl(_request, relWebLoc);
      // The canonical path is stored because getEmbeddedFileDirectory promises canonical form and
      // later containment checks compare canonical files.
      _fileLoc = new File(sessionObj.getSessionDirectory(), uuid).getCanonicalPath();
    }
  }

  protected String calculateEscapedUrl(String relWebLoc)
  {
    return UrlUtil.calculateFullUrl(_request, relWebLoc);
  }

  public String getPrincipalId(Identifiable obj)
  {
    return ContentSystemServiceFactory.getInstance().getSecurityManager().getPrincipalIdByObject(obj);
  }

  public String getPrincipalId()
  {
    return "";
  }

  /**
   * FilePicker instances have a single textbox name. In cases where there are multiple file pickers on a page each must have a
   * distinct name. Its value MUST match the "textboxName" attribute of the tag.
   * 
   * @param textboxName
   *          a String representing the "textboxName" attribute used in the taglib.
   */
  @Override
  public void setTextboxName(final String textboxName)
  {
    _textboxName = textboxName;
  }

  @Override
  public void setMultipartRequest(final MultipartRequest mr)
  {
    _multipartRequest = mr;
  }

  /**
   * Reads a parameter from the multipart request if one is set, otherwise from the plain request.
   * 
   * @param strParameterName
   *          the key into the request that contains the user input
   * @return the value of interest or the empty string
   */
  protected String getRequestParameter(final String strParameterName)
  {
    if (StringUtil.notEmpty(strParameterName)) {
      if (_multipartRequest != null) {
        // A multipart upload hides its fields from the plain request, so the multipart reader is
        // preferred whenever one has been set.
        return RequestUtil.getStringParameter(_multipartRequest, strParameterName, null);
      }
      else if (_request != null) {
        // May return null when the parameter is absent; only an empty parameter name yields the
        // empty string.
        return _request.getParameter(strParameterName);
      }
    }

    return "";
  }

  /**
   * @return true ONLY if "save as artifact" was checked in the file system picker
   */
  public boolean getSaveAsArtifact()
  {
    if (isContentArtifactEnabled() && StringUtil.notEmpty(_textboxName)) {
      // Picker fields are named by the textbox name plus a fixed suffix, so each picker on a page
      // reads its own checkbox.
      final String saveAsArtifactFlag = getRequestParameter(_textboxName + "saveAsArtifactCheckBoxValue");
      if (StringUtil.notEmpty(saveAsArtifactFlag)) {
        // Any value other than "true", ignoring case, parses as false.
        return Boolean.valueOf(saveAsArtifactFlag);
      }
    }

    return false;
  }

  /**
   * @return the location at which a file will be saved if "save as artifact" was checked in the file system picker.
   */
  public String getSaveAsArtifactLocation()
  {
    if (isContentArtifactEnabled() && StringUtil.notEmpty(_textboxName)) {
      return getRequestParameter(_textboxName + "saveAsArtifactLocationValue");
    }

    return "";
  }

  /**
   * Retrieves the Content System location for uploaded files.
   * 
   * @return the location selected in the picker if there is one or the empty string
   */
  @Override
  public String getCSLocationForEmbeddedLocalFiles()
  {
    final boolean isFileManagerAvailable = ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser();
    // Without the file manager the artifact location is the only place to put uploads, and only
    // when the box was checked.
    if (!isFileManagerAvailable && getSaveAsArtifact()) {
      return getSaveAsArtifactLocation();
    }
    else if (isFileManagerAvailable && StringUtil.notEmpty(_textboxName)) {
      return getRequestParameter(_textboxName + "uploadFileCSLocation");
    }

    return "";
  }

  /**
   * Does the proper work to determine if a content artifact can be saved or not.
   * 
   * @return true iff content artifacts can be saved
   */
  protected boolean isContentArtifactEnabled()
  {
    return ContentSystemServiceExFactory.getInstance().getArtifactDocumentManager().isContentArtifactEnabled();
  }

  /**
   * @return false by default
   */
  @Override
  public boolean getUsesPrivateDocumentsForEmbeddedFiles()
  {
    return false;
  }

  /**
   * The default implementation throws an exception; subclasses that need a file manager override it.
   * 
   * @return N/A
   */
  protected FileManager getFileManager()
  {
    // Calling setFileLocFromFileManager or setWebLocFromFileManager on a subclass that does not
    // override this throws.
    throw new RuntimeException("Not implemented");
  }

  /**
   * Retrieves a new value for the file location and sets the internal field.
   * Some implementations will choose not to call this, instead populating the
   * _fileLoc with values obtained from other means.
   *
   * @param contentAreaId
   */
  protected void setFileLocFromFileManager(Id contentAreaId)
      throws FileSystemException, IOException
  {
    final File contentFolder = getFileManager().getRootDirectory(contentAreaId);
    // The folder is created before being canonicalised so the stored path names a directory that
    // exists.
    FileUtilEx.mkdirs(contentFolder); // Make sure the folder exists.
    _fileLoc = contentFolder.getCanonicalPath();
  }

  /**
   * Retrieves a new value for the web location and sets the internal field.
   * Some implementations will choose not to call this, instead populating the
   * _webLoc with values obtained from other means.
   *
   * @param contentAreaId
   */
  protected void setWebLocFromFileManager(Id contentAreaId)
      throws FileSystemException
  {
    final String webRoot = getFileManager().getWebRootDirectory(contentAreaId);
    // The web root is relative to the server, so it is turned into a full URL against the current
    // request.
    _webLoc = UrlUtil.calculateFullUrl(_request, webRoot);
  }

}
