package blackboard.servlet.data;

import blackboard.base.FormattedText;
import blackboard.base.MarkupValidation;
import blackboard.base.NestedRuntimeException;
import blackboard.data.ReceiptMessage;
import blackboard.data.ReceiptOptions;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.BbServiceException;
import blackboard.platform.contentarea.service.impl.DefaultSaveEmbeddedFilesStrategy;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.contentsystem.service.SaveEmbeddedFilesStrategy;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.MultipartRequest;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.InlineReceiptUtil;
import blackboard.platform.tinymce.TinyMceService;
import blackboard.platform.tinymce.TinyMceServiceFactory;
import blackboard.servlet.util.ContentRendererUtil;
import blackboard.servlet.util.SymbolParser;
import blackboard.util.BundleUtil;
import blackboard.util.FileUtil;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.UrlUtil;
import blackboard.util.XSSUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class WysiwygText
{

  private static final String DISABLE_SAVE_ARTIFACT_FOR_REQUEST_FLAG = "blackboard.servlet.data.DISABLE_SAVE_ARTIFACT_FOR_REQUEST";

  /*
   * Endings that replace the "/>" of self-closing div and iframe tags when the text is wrapped for display.
   */
  private static String REPLACEMENT_SELF_CLOSE_DIV_TAG = "></div>";
  private static String REPLACEMENT_SELF_CLOSE_IFRAME_TAG = "></iframe>";

  /*****************************************************************************************************************
   * Public Constants
   *****************************************************************************************************************/
  public static final String PPG_TOKEN = "ppg/";
  public static final String REQUEST_URL_STUB_TOKEN = "@X@EmbeddedFile.requestUrlStub@X@";
  public static final String WEB_LOC_TOKEN = "@X@EmbeddedFile.location@X@";
  public static final String WEB_CS_LOC_TOKEN = "@X@EmbeddedFile.cslocation@X@";

  /*****************************************************************************************************************
   * Private Constants
   *****************************************************************************************************************/
  private static final String SELF_CLOSING_DIV_PATTERN_STR = "<(div)\\b[^>]*/>";
  private static final String SELF_CLOSING_IFRAME_PATTERN_STR = "<(iframe)\\b[^>]*/>";
  private static Pattern SELF_CLOSING_DIV_PATTERN = Pattern.compile(SELF_CLOSING_DIV_PATTERN_STR,
      Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  private static Pattern SELF_CLOSING_IFRAME_PATTERN = Pattern.compile(SELF_CLOSING_IFRAME_PATTERN_STR,
      Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

  /****************************************************************************************************************
   * Private Data Members
   *****************************************************************************************************************/
  private FormattedText _fText;
  private FormattedText _displayFmtText;
  private FormattedText _wysEditableFmtText;
  private FormattedText _encodedFmtText;
  private String _atXAtEscapedText;
  private String _displayText;
  private String _wysEditableText;
  private String _urlStub;
  private String _ppg;
  private String _requestUrlStub;
  private String _requestUrlStubWithPort;
  private String _textBoxNameText;
  private File _fileDirectory;
  private FileLocation _sourceLocation;
  private HttpServletRequest _request;
  private MultipartRequest _multipartRequest;
  private Id _parentId;
  private Exception _failedToSaveArtifactException;
  private boolean _hasErrors;
  private boolean _hasWarning;

  /*****************************************************************************************************************
   * Constructors
   *****************************************************************************************************************/

  /**
   * @param fText
   *          The unencoded FormattedText object containing the input
   * @param fileLocation
   *          Passing null here means don't know where file is located: data from other servers & ppg's will not be
   *          applicable
   * @param request
   *          used for the server name and port
   */
  public WysiwygText(FormattedText fText, FileLocation fileLocation, HttpServletRequest request)
  {
    this(fText, fileLocation, request, true);
  }

  /**
   * @param fText
   *          The unencoded FormattedText object containing the input
   * @param fileLocation
   *          Passing null here means don't know where file is located: data from other servers & ppg's will not be
   *          applicable
   * @param request
   *          used for the server name and port
   * @param bCSProcess
   *          if true, it copies the temp files from VTBE to contentsysyem
   */
  public WysiwygText(FormattedText fText, FileLocation fileLocation, HttpServletRequest request, boolean bCSProcess)
  {
    _request = request;
    // The request must not be null; it is read here and by the URL and parameter helpers.
    String hostName = request.getServerName();
    // The text box name has to be set before init, which gives it to the file location and uses it
    // to read the artifact parameters.
    initTextBoxNameText(null);
    init(fText, fileLocation, hostName, getCourseId(), bCSProcess);
  }

  /*
   * Adds a warning receipt to the context if saving the artifact failed.
   */
  private void prepareWarningReceiptIfRequired()
  {
    if (_failedToSaveArtifactException != null)
    {
      ReceiptMessage rm = new ReceiptMessage(BundleManagerFactory.getInstance().getBundle("ng_tags")
          .getString("vtbe.artifact.warning.failed.save"), ReceiptMessage.messageTypeEnum.FAILURE,
          _failedToSaveArtifactException);

      ReceiptOptions ro = new ReceiptOptions();
      ro.addMessage(rm);

      InlineReceiptUtil.addCoreReceiptToContext(ro);
    }
  }

  /*****************************************************************************************************************
   * Constructors
   *****************************************************************************************************************/

  /**
   * @param textboxName
   *          This must be populated with the name used in the page
   * @param fileLocation
   *          Passing null here means don't know where file is located: data from other servers & ppg's will not be
   *          applicable
   * @param request
   *          the request holding the text box values
   */
  public WysiwygText(String textboxName, FileLocation fileLocation, HttpServletRequest request)
  {
    this(textboxName, fileLocation, request, true);
  }

  /**
   * @param textboxName
   *          This must be populated with the name used in the page
   * @param fileLocation
   *          Passing null here means don't know where file is located: data from other servers & ppg's will not be
   *          applicable
   * @param request
   *          the request holding the text box values
   * @param bCSProcess
   *          if true, it copies the temp files from VTBE to contentsysyem
   */
  public WysiwygText(String textboxName, FileLocation fileLocation, HttpServletRequest request, boolean bCSProcess)
  {
    // The request is assigned first because initTextBoxNameText and getRequestParameter read
    // _request.
    _request = request;
    initTextBoxNameText(textboxName);
    FormattedText formattedText = getFormattedText(textboxName, request);
    String hostName = request.getServerName();
    init(formattedText, fileLocation, hostName, getCourseId(), bCSProcess);
  }

  /**
   * @param textboxName
   *          This must be populated with the name used in the page
   * @param formattedText
   *          The unencoded FormattedText object containing the input
   * @param fileLocation
   *          The location we are uploading the files to
   * @param request
   *          used for the server name and port
   * @param multipartRequest
   *          the multipart request object passed into the BB data bean, which contains the file upload info
   */
  @Deprecated
  public WysiwygText(String textboxName, FormattedText formattedText, FileLocation fileLocation,
      HttpServletRequest request, MultipartRequest multipartRequest)
  {
    this(textboxName, formattedText, fileLocation, request, multipartRequest, true);
  }

  /**
   * @param textboxName
   *          This must be populated with the name used in the page
   * @param formattedText
   *          The unencoded FormattedText object containing the input
   * @param fileLocation
   *          Source File location (where the files actually are). If is is null then files and ppg's will not be
   *          correct as there will be no way to make the path from files to content work correctly
   * @param request
   *          used for the server name and port
   * @param multipartRequest
   *          the multipart request object passed into the BB data bean, which contains the file upload info
   * @param bCSProcess
   *          if true, it copies the temp files from VTBE to contentsysyem
   */
  @Deprecated
  public WysiwygText(String textboxName, FormattedText formattedText, FileLocation fileLocation,
      HttpServletRequest request, MultipartRequest multipartRequest, boolean bCSProcess)
  {
    _request = request;
    // The multipart request is set before init so getRequestParameter and the file location use it
    // instead of the plain request.
    _multipartRequest = multipartRequest;
    initTextBoxNameText(textboxName);
    String hostName = request.getServerName();
    init(formattedText, fileLocation, hostName, getCourseId(), bCSProcess);
  }

  /**
   * @param textboxName
   *          This must be populated with the name used in the page
   * @param fileLocation
   *          The location we are uploading the files to
   * @param request
   *          used for the server name and port
   * @param multipartRequest
   *          the multipart request object passed into the BB data bean, which contains the file upload info
   */
  public WysiwygText(String textboxName, FileLocation fileLocation, HttpServletRequest request,
      MultipartRequest multipartRequest)
  {
    this(textboxName, fileLocation, request, multipartRequest, true);
  }

  /**
   * @param textboxName
   *          This must be populated with the name used in the page
   * @param fileLocation
   *          Source File location (where the files actually are). If is is null then files and ppg's will not be
   *          correct as there will be no way to make the path from files to content work correctly
   * @param request
   *          used for the server name and port
   * @param multipartRequest
   *          the multipart request object passed into the BB data bean, which contains the file upload info
   * @param bCSProcess
   *          if true, it copies the temp files from VTBE to contentsysyem
   */
  public WysiwygText(String textboxName, FileLocation fileLocation, HttpServletRequest request,
      MultipartRequest multipartRequest, boolean bCSProcess)
  {
    _request = request;
    _multipartRequest = multipartRequest;
    initTextBoxNameText(textboxName);
    FormattedText formattedText = null;
    // Text from a multipart request is HTML-filtered on read. Text from a plain request is read
    // unfiltered.
    if (null != multipartRequest)
    {
      formattedText = getFormattedText(textboxName, multipartRequest);
    }
    else
    {
      formattedText = getFormattedText(textboxName, request);
    }
    String hostName = request.getServerName();
    init(formattedText, fileLocation, hostName, getCourseId(), bCSProcess);
  }

  /*
   * Builds the text without a request, using the passed-in host name and course id to construct full URLs.
   */
  public WysiwygText(FormattedText fText, FileLocation fileLocation, String hostName, String courseId)
  {
    try
    {
      // Without a request, _request stays null. So no text box name is found, getRequestParameter
      // returns "", and the artifact save is skipped.
      Id id;
      if (StringUtil.notEmpty(courseId))
      {
        id = Id.generateId(Course.DATA_TYPE, courseId);
      }
      else
      {
        id = Id.UNSET_ID;
      }
      init(fText, fileLocation, hostName, id, true);
    }
    catch (Exception exc)
    {
      // Exceptions that are already NestedRuntimeException are rethrown as they are, so they are
      // not wrapped twice.
      throw (exc instanceof NestedRuntimeException) ? (NestedRuntimeException) exc : new NestedRuntimeException(exc);
    }
  }

  /*****************************************************************************************************************
   * Public Member Functions
   *****************************************************************************************************************/

  /**
   * Sets the parent id, which is used to substitute the parent id token in the text.
   * 
   * @param parentId
   *          parent id , e.g., Journal entry id.
   */
  public void setParentId(Id parentId)
  {
    _parentId = parentId;
  }

  /**
   * Method to retrieve the parent ID from either a setter or underlying context method. This sequence enables accurate
   * substitution for parent Id tokens in URL sets
   * 
   * @return the parent Id
   */
  private Id getParentId()
  {
    // Once a parent id is found it is kept. If there is no content context, null is returned and
    // the context is checked again on the next call.
    if (_parentId != null)
    {
      return _parentId;
    }
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx.hasContentContext())
    {
      _parentId = ctx.getContentId();
    }

    return _parentId;
  }

  /**
   * @param textboxName
   *          Name of the text box as it is used in the JSP
   */
  private void initTextBoxNameText(String textboxName)
  {
    if (StringUtil.notEmpty(textboxName))
    {
      // Example: text box "body" gives "bodytext". Artifact parameters are then read as
      // "bodytextsaveAsArtifactName" and so on.
      _textBoxNameText = textboxName + "text";
    }
    else
    {
      // It might be a textbox from a non-inline receipt task so the name might not be explicitly set on
      // the data bean, grab it from textbox_prefix request parameter and assume the data bean will
      // decode it correctly.
      String strPrefix = XSSUtil.filter(getRequestParameter("textbox_prefix"));
      // If neither a name nor a prefix is given, _textBoxNameText stays null. Then the artifact
      // save is skipped and the file location gets no text box name.
      if (StringUtil.notEmpty(strPrefix))
      {
        _textBoxNameText = strPrefix + "text";
      }
    }
  }

  /**
   * Auto detect course id from a context manager.
   * 
   * @return the id of the context course, or Id.UNSET_ID if there is none
   */
  private Id getCourseId()
  {
    Id courseId = Id.UNSET_ID;

    ContextManager cm = ContextManagerFactory.getInstance();
    Context ctx = cm.getContext();
    Course myCourse = ctx.getCourse();

    // A context without a course gives UNSET_ID, and init then leaves _ppg unset.
    if (myCourse != null)
    {
      courseId = myCourse.getId();
    }

    return courseId;
  }

  /**
   * This will do the work required for constructor.
   * 
   * @param fText
   *          The FormattedText object with the embedded files (if any)
   * @param fileLocation
   *          The location we are uploading the files to
   * @param hostName
   *          host name used to build full URLs when there is no request
   * @param courseId
   *          course id used for the ppg location; ignored if null or unset
   */
  private void init(FormattedText fText, FileLocation fileLocation, String hostName, Id courseId, boolean bCSProcess)
  {
    _fText = fText;
    if (fileLocation != null)
    {
      initFileLocation(fileLocation);
      _sourceLocation = fileLocation;
      // Without an embedded file directory _fileDirectory stays null, and removeOrphans then lists
      // no uploaded files.
      if (_sourceLocation.getEmbeddedFileDirectory() != null)
      {
        _fileDirectory = new File(_sourceLocation.getEmbeddedFileDirectory());
      }
      _urlStub = _sourceLocation.getFileUrlStub();
    }

    if (_request != null)
    {
      // Both forms are kept, with and without the port. Encoding turns either one back into
      // REQUEST_URL_STUB_TOKEN.
      _requestUrlStub = UrlUtil.calculateFullUrl(_request, "/", false);
      _requestUrlStubWithPort = UrlUtil.calculateFullUrl(_request, "/", true, true);
    }
    else
    {
      _requestUrlStub = UrlUtil.calculateFullUrl("/", hostName);
      _requestUrlStubWithPort = UrlUtil.calculateFullUrl(hostName, "/", true, true, false);
    }

    if (courseId != null && !courseId.equals(Id.UNSET_ID))
    {
      try
      {
        FileSystemService fss = FileSystemServiceFactory.getInstance();
        // The course web root plus "ppg/" is turned into a full URL. Encoding swaps that URL for
        // PPG_TOKEN, and editing swaps it back.
        String relUrl = fss.getFileManager(Course.DATA_TYPE).getWebRootDirectory(courseId) + PPG_TOKEN;

        if (_request != null)
        {
          _ppg = UrlUtil.calculateFullUrl(_request, relUrl);
        }
        else
        {
          _ppg = UrlUtil.calculateFullUrl(relUrl, hostName);
        }
      }
      catch (BbServiceException e)
      // ignored; _ppg stays unset
      {
      }
      catch (Exception exc)
      {
        throw new NestedRuntimeException(exc.getMessage(), exc);
      }
    }

    // this is where we process the temp files to final files.
    try
    {
      // now we need to do the conversion
      if (bCSProcess)
      {
        // this will convert the temp directory to CS directory;
        resolveContentSystemFiles();
      }
    }
    catch (Exception exc)
    {
      throw new NestedRuntimeException(exc.getMessage(), exc);
    }

    // The artifact step must run before the warning receipt, because it is what records
    // _failedToSaveArtifactException.
    _fText = processSaveAsArtifact();
    prepareWarningReceiptIfRequired();
    TinyMceService service = TinyMceServiceFactory.getInstance();
    // If the MathML conversion fails, the error is logged and the unconverted text is kept.
    if (_fText != null)
    {
      try
      {
        _fText = new FormattedText(service.getImageForMathml(_fText.getText(), _request), _fText.getType());
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Exception occured while converting mathml to image", e);
      }
    }
  }

  /**
   * Subclasses can override this to change how embedded files are saved during the content system
   * conversion.
   */
  protected SaveEmbeddedFilesStrategy getSaveEmbeddedFilesStrategy()
  {
    return new DefaultSaveEmbeddedFilesStrategy(_sourceLocation);
  }

  /**
   * Initialise file location with textbox name and multipart request.
   */
  private void initFileLocation(FileLocation fileLocation)
  {
    if (fileLocation != null)
    {
      if (StringUtil.notEmpty(_textBoxNameText))
      {
        fileLocation.setTextboxName(_textBoxNameText);
      }

      // This is set even when null, so a file location passed in never keeps a multipart request
      // from an earlier use.
      fileLocation.setMultipartRequest(_multipartRequest);
    }
  }

  /**
   * Process Save As Artifact checkbox if applicable. This stores the encoded HTML content of the WYSIWYG in the content
   * system and, if a place holder is returned, uses that place holder as the resulting text.
   */
  private FormattedText processSaveAsArtifact()
  {
    FormattedText result = _fText;
    // Saving as an artifact needs a request, text and a text box name, and must not be switched
    // off for this request. The request-less constructor never sets a text box name, so it never
    // takes this path.
    if (null != _request && null == _request.getAttribute(DISABLE_SAVE_ARTIFACT_FOR_REQUEST_FLAG)
        && null != _fText && StringUtil.notEmpty(_textBoxNameText))
    {
      String strSaveAsArtifactFlag = getRequestParameter(_textBoxNameText + "saveAsArtifactCheckBoxValue");
      String strShowArtifactVTBEFooter = getRequestParameter(_textBoxNameText + "showArtifactVTBEFooter");
      // Both flags must parse as true with Boolean.valueOf, which ignores case. Any other value,
      // or a missing one, means no save.
      if (StringUtil.notEmpty(strSaveAsArtifactFlag) && Boolean.valueOf(strSaveAsArtifactFlag)
          && StringUtil.notEmpty(strShowArtifactVTBEFooter) && Boolean.valueOf(strShowArtifactVTBEFooter))
      {
        String strArtifactType = getRequestParameter(_textBoxNameText + "saveAsArtifactType");
        String strArtifactEntryId = getRequestParameter(_textBoxNameText + "currentFileId");
        String strSaveAsArtifactPath = getRequestParameter(_textBoxNameText + "saveAsArtifactLocationValue");
        String strOverWriteArtifactFlag = getRequestParameter(_textBoxNameText + "saveAsArtifactOverwriteValue");
        String strSaveAsArtifactTitle = getRequestParameter(_textBoxNameText + "saveAsArtifactName");
        // A missing path or title fails the whole construction before anything is saved.
        if (!StringUtil.notEmpty(strSaveAsArtifactPath) || !StringUtil.notEmpty(strSaveAsArtifactTitle))
        {
          BbResourceBundle errorBundle = BundleManagerFactory.getInstance().getBundle("cs_errors");
          throw new NestedRuntimeException(
              errorBundle.getString("error.save.reusable.object.invalid.path.or.title"));
        }
        try
        {
          // This fills and caches _encodedFmtText with XSS filtering on. Later
          // getEncodedFormattedText calls return this cached value whatever flags they pass.
          result = getEncodedFormattedText(true);
          String strArtifactPlaceHolder = ContentSystemServiceExFactory.getInstance().getArtifactDocumentManager()
              .saveArtifactForTools(strSaveAsArtifactTitle, strSaveAsArtifactPath, strArtifactType,
                  _encodedFmtText.getText(), Boolean.valueOf(strOverWriteArtifactFlag), strArtifactEntryId);
          if (StringUtil.notEmpty(strArtifactPlaceHolder))
          {
            // The placeholder replaces the cached encoded text as well, so callers that store the
            // encoded text store the placeholder, not the HTML.
            result = new FormattedText(strArtifactPlaceHolder, _encodedFmtText.getType());
            _encodedFmtText = result;
          }
        }
        catch (FileSystemException fe)
        {
          Throwable th = fe.getCause();
          // The cause is matched by class name, so this class needs no compile-time dependency on
          // that exception type. That failure only leads to a warning: the original text is kept
          // and a receipt is added in init.
          if (th != null && th.getClass().getName().equals("blackboard.cms.artifact.SaveArtifactException"))
          {
            _failedToSaveArtifactException = (Exception) th;
            // a warning receipt is added for this failure
            return _fText;
          }
          else
          {
            throw new NestedRuntimeException(fe.getMessage(), fe);
          }
        }
        catch (Exception e)
        {
          // Any other failure is rethrown with a localized generic message, with the cause kept.
          BbResourceBundle errorBundle = BundleManagerFactory.getInstance().getBundle("cs_errors");
          throw new NestedRuntimeException(errorBundle.getString("error.save.reusable.object"), e);
        }
      }
    }

    return result;
  }

  /**
   * get param value from multipart request if applicable, or request.
   */
  protected String getRequestParameter(String strParameterName)
  {
    // The result is "" when the name is empty or there is no request. It can be null when the
    // parameter is absent, so callers test it with StringUtil.notEmpty.
    String strParameterValue = "";
    if (StringUtil.notEmpty(strParameterName))
    {
      if (_multipartRequest != null)
      {
        strParameterValue = RequestUtil.getStringParameter(_multipartRequest, strParameterName, null);
      }
      else
      {
        if (_request != null)
        {
          strParameterValue = _request.getParameter(strParameterName);
        }
      }
    }
    return strParameterValue;

  }

  /**
   * @return get the raw text with tokens (text to go into the editor)
   */
  public String getLegacyEditableText()
  {
    return getLegacyEditableText(true);
  }

  /**
   * @param blnEscapeTicks
   *          Set to false if calling from WebDAV Editor
   * @return get the raw text with tokens (text to go into the editor)
   */
  public String getLegacyEditableText(boolean blnEscapeTicks)
  {
    // The first call is cached. The blnEscapeTicks value of that first call decides the result for
    // every later call, whichever flag those calls pass.
    if (_atXAtEscapedText == null)
    {
      String text = "";
      if (_fText != null)
      {
        text = _fText.getText();
        if (StringUtil.notEmpty(text))
        {
          // This may be passed a null parent id when neither the setter nor the context gives one.
          text = ResourceUtil.insertParentIdToken(text, getParentId());
          // if urlstub is empty ignore it
          if (StringUtil.notEmpty(_urlStub))
          {
            text = StringUtil.replace(text, WysiwygText.WEB_LOC_TOKEN, _urlStub);
          }
          // replace the content system location token
          if (_sourceLocation != null && _sourceLocation.getUsesPrivateDocumentsForEmbeddedFiles()
              && text.indexOf(WysiwygText.WEB_CS_LOC_TOKEN) != -1)
          {
            // Example: a content system location "/courses/c1" becomes the full URL of
            // "/bbcswebdav/courses/c1/".
            String csLoc = UrlUtil.calculateFullUrl(_request,
                "/bbcswebdav" + _sourceLocation.getCSLocationForEmbeddedLocalFiles() + "/");
            text = StringUtil.replace(text, WysiwygText.WEB_CS_LOC_TOKEN, csLoc);
          }

          // Example: src="ppg/a.gif" is rewritten, but "appg/" is not. _ppg is used as a regex
          // replacement string.
          if (StringUtil.notEmpty(_ppg))
          {
            // only replace the token at the start or after whitespace or a quote
            text = text.replaceAll("(?<=(^|[\\s'\"]))" + PPG_TOKEN, _ppg);
          }

          // This removes NUL characters (char 0) from the text.
          if (text.indexOf(0) != -1)
          {
            text = text.replaceAll("\0", "");
          }

          if (StringUtil.notEmpty(_requestUrlStub))
          {
            text = StringUtil.replace(text, REQUEST_URL_STUB_TOKEN, _requestUrlStub);
          }
          if (blnEscapeTicks)
          {
            // Single quotes become the numeric entity. The display path calls with false and keeps
            // them literal.
            text = StringUtil.replace(text, "\'", "&#039;");
          }

        }
        // A null text from _fText is turned into "" so the cached value is never null.
        if (StringUtil.isEmpty(text))
        {
          text = "";
        }
      }
      _atXAtEscapedText = text;
    }
    return _atXAtEscapedText;
  }

  /**
   * @return HTML values properly files and safe to display inside the TinyMCE WYSIWYG
   */
  public String getWysiwygEditableText()
  {
    if (_wysEditableText == null)
    {
      String text = getLegacyEditableText();
      // A non-empty result implies _fText is not null here.
      if (StringUtil.notEmpty(text))
      {
        text = TextFormat.format(new FormattedText(text, _fText.getType()), false);
      }
      _wysEditableText = text;
    }
    return _wysEditableText;
  }

  /**
   * @return FormattedText properly files and safe to display inside the TinyMCE WYSIWYG
   */
  public FormattedText getWysiwygEditableFormattedText()
  {
    if (_wysEditableFmtText == null)
    {
      // This needs a non-null text from the constructor; with none, the type lookup fails.
      _wysEditableFmtText = new FormattedText(getWysiwygEditableText(), _fText.getType());
    }
    return _wysEditableFmtText;
  }

  /**
   * @return FormattedText properly files and safe to display inside a BB tag
   */
  public FormattedText getDisplayFormattedText()
  {
    return getDisplayFormattedText(false);
  }

  /**
   * @return FormattedText properly files and safe to display inside a BB tag
   */
  public FormattedText getDisplayFormattedText(boolean checkValidation)
  {
    if (_displayFmtText == null && _fText != null)
    {
      _displayFmtText = new FormattedText(this.getDisplayText(), _fText.getType());
    }
    // Validation runs again on every call with checkValidation true and overwrites the flags.
    // hasErrors and hasWarning stay false until such a call.
    if (_displayFmtText != null && StringUtil.notEmpty(_displayFmtText.getText()) && checkValidation)
    {
      MarkupValidation markupValidate = new MarkupValidation(_displayFmtText.getText());
      _hasErrors = markupValidate.hasError();
      _hasWarning = markupValidate.hasWarning();
    }
    return _displayFmtText;
  }

  /**
   * @return text properly files and safe to display inside a BB tag
   */
  private String getDisplayText(boolean wrapHtml, String labelForId, String extraVtbeClasses)
  {
    // The first call is cached. Later calls with a different wrapHtml, label or class list get
    // that first result back.
    if (_displayText == null)
    {
      String text = getLegacyEditableText(false);

      if (StringUtil.notEmpty(text))
      {
        boolean textFormatted = false;
        try
        {
          // find if an html comment exist, then preserve that part and apply the TextFormat.format on other part.
          if (text.lastIndexOf("<!") > -1)
          {

            // Everything from the last marker onward is left unformatted. Only the part before it
            // goes through TextFormat.
            int textNoFormatIndex = text.lastIndexOf("<!--BB ASSIGNMENT INTERNALS: SKIP REST-->");
            if (textNoFormatIndex != -1)
            {

              String textFormat = text.substring(0, textNoFormatIndex);
              String textNoFormat = text.substring(textNoFormatIndex);

              text = TextFormat.format(new FormattedText(textFormat, _fText.getType()));
              text = text + textNoFormat;
              textFormatted = true;
            }
          }
        }
        catch (Exception e)
        {

        }

        // A failure while splitting the text falls back to formatting the whole text.
        if (!textFormatted)
        {
          text = TextFormat.format(new FormattedText(text, _fText.getType()));
        }

        if (StringUtil.notEmpty(labelForId))
        {
          // The label goes inside the VTBE wrapper div, because it is added before wrapText.
          text = "<label for=\"" + labelForId + "\">" + text + "</label>";
        }
        // Plain text is never wrapped.
        if (_fText.getType() != FormattedText.Type.PLAIN_TEXT && wrapHtml)
        {
          text = wrapText(text, extraVtbeClasses);
        }
      }

      // check for Symbol Tag and parse them here
      SymbolParser symbolParser = new SymbolParser(text);
      _displayText = symbolParser.handleSymbols();
    }
    return _displayText;
  }

  /**
   * @return text properly files and safe to display inside a BB tag
   */
  public String getDisplayText(boolean wrapHtml)
  {
    return getDisplayText(wrapHtml, null, null);
  }

  /**
   * @return text properly files and safe to display inside a BB tag
   */
  public String getDisplayText()
  {
    return getDisplayText(true, null, null);
  }

  /**
   * Returns text properly files and safe to display inside a BB tag
   * 
   * @param labelForId
   *          Label for this id
   * @param extraVtbeClasses
   *          Classes to index to VTBE div so they will be inherited in content
   * @return text properly files and safe to display inside a BB tag
   */
  public String getDisplayText(String labelForId, String extraVtbeClasses)
  {
    return getDisplayText(true, labelForId, extraVtbeClasses);
  }

  /**
   * @return text properly files and safe to display W/O HTML wrap
   */
  public String getDisplayTextNoHtmlWrap()
  {
    return getDisplayText(false, null, null);
  }

  /**
   * @return text properly files and safe to display inside a BB tag
   */
  public String getTruncatedDisplayText(String labelForId, String extraVtbeClasses, boolean includeEllipsis,
      int maxLength)
  {
    String text = getDisplayText(false, labelForId, extraVtbeClasses);
    // Like getDisplayText, this needs the constructor's text to be non-null.
    if (_fText.getType() == FormattedText.Type.PLAIN_TEXT)
    {
      return StringUtil.truncate(text, maxLength, includeEllipsis);
    }
    else
    {
      // We can't know how much html wrapText() will add so we must leave room. Generate it with empty text.
      String wrap = wrapText("", extraVtbeClasses);
      // Example: with an empty wrapper of 60 chars and maxLength 200, the body gets 140 chars, or
      // 137 when 3 are reserved for the ellipsis.
      maxLength -= wrap.length();
      if (text.length() <= maxLength)
      {
        return wrapText(text, extraVtbeClasses);
      }
      else
      {
        text = StringUtil.truncate(text, maxLength - (includeEllipsis ? 3 : 0), false);
        // Example: "abc<b cla" is cut back to "abc".
        if (text.lastIndexOf("<") > text.lastIndexOf(">"))
        {
          // the remaining string ends with part of a tag; cut it off
          text = text.substring(0, text.lastIndexOf("<"));
        }
        if (includeEllipsis)
        {
          text = BundleUtil.getFormattedMessage("common", "common.ellipsis", new Object[] { text });
        }
        return wrapText(text, extraVtbeClasses);
      }
    }
  }

  private static String wrapText(String text, String extraVtbeClasses)
  {
    // Self-closing div and iframe tags are rewritten with an explicit closing tag,
    // since browsers treat <iframe .../> as unclosed.
    Matcher emptyDivMatchers = getSelfClosingMatcher(text, SELF_CLOSING_DIV_PATTERN);
    // Example: <div class="x"/> becomes <div class="x"></div>. Each replace covers every identical
    // copy of the matched tag.
    while (emptyDivMatchers.find())
    {
      text = StringUtil.replace(text, emptyDivMatchers.group(),
          emptyDivMatchers.group().substring(0, emptyDivMatchers.group().length() - 2) + REPLACEMENT_SELF_CLOSE_DIV_TAG);
    }
    Matcher emptyIframeMatchers = getSelfClosingMatcher(text, SELF_CLOSING_IFRAME_PATTERN);
    while (emptyIframeMatchers.find())
    {
      text = StringUtil.replace(text, emptyIframeMatchers.group(),
          emptyIframeMatchers.group().substring(0, emptyIframeMatchers.group().length() - 2)
              + REPLACEMENT_SELF_CLOSE_IFRAME_TAG);
    }

    StringBuilder result = new StringBuilder(ContentRendererUtil.wrapWithVtbeGeneratedDiv(text, extraVtbeClasses));
    // The YouTube preparation script is appended only when the wrapped text mentions
    // ytIframeClass.
    if (StringUtil.contains(result.toString(), "ytIframeClass"))
    {
      result.append("<script language='javascript'>page.util.bbPreptextareasforyoutube();</script>");
    }
    return result.toString();
  }

  private static Matcher getSelfClosingMatcher(String wysiwygDisplayTextHTML, Pattern pattern)
  {
    if (StringUtil.isEmpty(wysiwygDisplayTextHTML))
    {
      // An empty matcher makes find() return false at once for null or empty text.
      return pattern.matcher("");
    }
    else
    {
      return pattern.matcher(wysiwygDisplayTextHTML);
    }
  }

  /**
   * @return Get the XSS cleaned encoded formatted text (the stuff that goes in the database) This may be cleaned up a
   *         bit (e.g., removing parent Id token) relative to the input from the user.
   */
  public FormattedText getEncodedFormattedText()
  {
    return getEncodedFormattedText(true, false);
  }

  /**
   * @return Get the XSS cleaned encoded formatted text (the stuff that goes in the database) This may be cleaned up a
   *         bit (e.g., removing parent Id token) relative to the input from the user.
   */
  public FormattedText getEncodedFormattedText(boolean filterXSS)
  {
    return getEncodedFormattedText(filterXSS, false);
  }

  /**
   * @return Get the XSS cleaned encoded formatted text (the stuff that goes in the database) This may be cleaned up a
   *         bit (e.g., removing parent Id token) relative to the input from the user.
   */
  public FormattedText getEncodedFormattedText(boolean filterXSS, boolean filterAllUsers)
  {
    return getEncodedFormattedText(filterXSS, filterAllUsers, false);
  }

  /**
   * @return Get the XSS cleaned encoded formatted text (the stuff that goes in the database) This may be cleaned up a
   *         bit (e.g., removing parent Id token) relative to the input from the user.
   */
  public FormattedText getEncodedFormattedText(boolean filterXSS, boolean filterAllUsers, boolean prohibitHtmlValidate)
  {
    return getEncodedFormattedText(filterXSS, filterAllUsers, prohibitHtmlValidate, true);
  }

  /**
   * @return Get the XSS cleaned encoded formatted text (the stuff that goes in the database) This may be cleaned up a
   *         bit (e.g., removing parent Id token) relative to the input from the user.
   */
  public FormattedText getEncodedFormattedText(boolean filterXSS, boolean filterAllUsers, boolean prohibitHtmlValidate,
      boolean replaceUrlStub)
  {
    // The first call is cached. Once set, the filter and validation flags of later calls have no
    // effect.
    if (_encodedFmtText == null)
    {
      // Default to an empty HTML text
      _encodedFmtText = new FormattedText("", FormattedText.Type.HTML);
      if (_fText != null)
      {
        String text = _fText.getText();
        if (StringUtil.notEmpty(text))
        {
          // This undoes the token replacements of getLegacyEditableText so the stored text holds
          // tokens, not URLs. A non-empty _urlStub means _sourceLocation was set.
          if (StringUtil.notEmpty(_urlStub))
          {
            // Replace the url stub with the token
            text = StringUtil.replace(text, _urlStub, WysiwygText.WEB_LOC_TOKEN);
            // If using content system storage need to replace it too
            if (_sourceLocation.getUsesPrivateDocumentsForEmbeddedFiles())
            {
              String csLoc = UrlUtil.calculateFullUrl(_request,
                  "/bbcswebdav" + _sourceLocation.getCSLocationForEmbeddedLocalFiles() + "/");
              text = StringUtil.replace(text, csLoc, WysiwygText.WEB_CS_LOC_TOKEN);
            }
          }
          // Parent id tokens are never stored.
          text = ResourceUtil.removeParentIdToken(text);
          if (StringUtil.notEmpty(_ppg))
          {
            text = StringUtil.replace(text, _ppg, PPG_TOKEN);
          }
          // The stub without the port is replaced only when replaceUrlStub is true. The stub with
          // the port is always replaced.
          if (StringUtil.notEmpty(_requestUrlStub) && replaceUrlStub)
          {
            text = StringUtil.replace(text, _requestUrlStub, REQUEST_URL_STUB_TOKEN);
          }
          if (StringUtil.notEmpty(_requestUrlStubWithPort))
          {
            text = StringUtil.replace(text, _requestUrlStubWithPort, REQUEST_URL_STUB_TOKEN);
          }

          // replace empty p tags with line breaks
          text = text.replaceAll("<p\\s*/>", "<br />");
          text = text.replaceAll("<p\\s*>\\s*<\\/p\\s*>", "<br />");

          // if auto validate html is on then we will validate html text
          // else not
          if (_fText.getType().equals(FormattedText.Type.HTML)
              || _fText.getType().equals(FormattedText.Type.SMART_TEXT))
          {
            try
            {
              boolean isAutoValidateHtmlOn = TinyMceServiceFactory.getInstance().isAutoValidateHtmlOn();
              if (!prohibitHtmlValidate && isAutoValidateHtmlOn)
              {
                MarkupValidation markupValidate = new MarkupValidation(text);
                if (markupValidate.hasError() || markupValidate.hasWarning())
                {
                  text = markupValidate.getFixedString().trim();
                }
              }
            }
            catch (Exception e)
            {
              // ignore
            }
          }

          // XSS filtering runs last, so it sees the text after every token and markup change.
          if (filterXSS)
          {
            text = XSSUtil.filterHtml(text, filterAllUsers);
          }
          _encodedFmtText = new FormattedText(text, _fText.getType());
        }
      }
    }
    return _encodedFmtText;
  }

  /*****************************************************************************************************************
   * Utility functions -> These are called by the BB tags to return pre-constructed matchers for dealing with HTML text
   *****************************************************************************************************************/

  /**
   * Gets a Matcher for all the Embedded files in user-generated HTML content. The returned Matcher will check for the
   * WEB_LOC_TOKEN followed by an optional forward-slash or nothing, and captures the file name up to a double quote or
   * question mark as capture group #2.
   */
  public static Matcher getEmbeddedFilesMatcher(String wysiwygDisplayTextHTML)
  {
    // The "." characters in the token are regex wildcards. Group 2 runs lazily up to the first
    // double quote or question mark, and with the empty branch tried first it may keep a leading
    // slash.
    String strPatternEmbeddedFiles = getEmbeddedFilesMatcherToken() + "(|/)(.*?)(\"|\\?)";
    Pattern patternEmbeddedFiles = Pattern.compile(strPatternEmbeddedFiles,
        Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    if (wysiwygDisplayTextHTML == null)
    {
      return patternEmbeddedFiles.matcher("");
    }
    else
    {
      return patternEmbeddedFiles.matcher(wysiwygDisplayTextHTML);
    }
  }

  /**
   * @return the token used for embedded files in HTML
   */
  public static String getEmbeddedFilesMatcherToken()
  {
    return WEB_LOC_TOKEN;
  }

  /**
   * Gets a Matcher for requestUrlStub in user-generated HTML content. The returned Matcher will check for the
   * REQUEST_URL_STUB_TOKEN followed by an optional forward-slash or nothing, and captures the path up to a double quote
   * or question mark as capture group #2.
   */
  public static Matcher getEmbeddedUrlStubMatcher(String wysiwygDisplayTextHTML)
  {

    String strPatternEmbeddedFiles = getEmbeddedUrlStubMatcherToken() + "(|/)(.*?)(\"|\\?)";
    Pattern patternEmbeddedFiles = Pattern.compile(strPatternEmbeddedFiles,
        Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    if (wysiwygDisplayTextHTML == null)
    {
      return patternEmbeddedFiles.matcher("");
    }
    else
    {
      return patternEmbeddedFiles.matcher(wysiwygDisplayTextHTML);
    }
  }

  /**
   * @return the token used for the request url stub in HTML
   */
  public static String getEmbeddedUrlStubMatcherToken()
  {
    return REQUEST_URL_STUB_TOKEN;
  }

  /**
   * Will find all of the embedded file names in the text. If a file in the directory does not match any, it is
   * considered an orphan and will be moved to the recycle directory.
   * <BR>
   * Note: If the file manager is available to the user then this procedure will not be done.
   */
  public void removeOrphans()
  {
    // Orphans are never moved when the user has the file manager.
    if (ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser())
    {
      return;
    }
    FormattedText encodedFormattedText = getEncodedFormattedText();
    if (encodedFormattedText != null)
    {
      try
      {
        List<String> linkedFiles = new ArrayList<String>();

        String strSource = encodedFormattedText.getText();
        Matcher foundEmbeddedFilesInHTML = getEmbeddedFilesMatcher(strSource);

        while (foundEmbeddedFilesInHTML.find())
        {
          // Only the last name part of group 2 is used, so a leading slash or a path in the match
          // does not change the lookup.
          String file = _fileDirectory + File.separator + foundEmbeddedFilesInHTML.group(2);
          File aFile = new File(file);

          // The decoded name is matched to its encoded form on disk. If none is found, the raw
          // path is kept.
          String actualFile = FileUtil.findEncodedFileName(_fileDirectory, UrlUtil.decodeUrl(aFile.getName()));

          if (actualFile == null)
          {
            actualFile = file;
          }
          else
          {
            actualFile = _fileDirectory + File.separator + actualFile;
          }
          linkedFiles.add(actualFile);
        }

        boolean noOrphans = true;

        List<String> lUploadedFiles = new ArrayList<String>();

        if (_fileDirectory != null)
        {
          String[] uploadedFiles = FileUtil.getDirectoryListing(_fileDirectory);
          lUploadedFiles = Arrays.asList(uploadedFiles);

          // Any listed file not among the linked paths makes orphans. An unset directory gives no
          // orphans.
          noOrphans = linkedFiles.containsAll(lUploadedFiles);
        }

        if (!noOrphans)
        {
          Iterator<String> itrUploadedFiles = lUploadedFiles.iterator();

          FileSystemService fss = FileSystemServiceFactory.getInstance();
          File recycleDir = fss.getRecycleDirectory();
          File rootCourseDir = ((CourseFileManager) fss.getFileManager(Course.DATA_TYPE)).getRootDirectory();

          String strRecycleDir = recycleDir.getCanonicalPath();
          String strRootCourseDir = rootCourseDir.getCanonicalPath();

          while (itrUploadedFiles.hasNext())
          {
            String strUploadedFile = itrUploadedFiles.next();
            // Example: with root "/data/courses" and recycle "/data/recycle",
            // "/data/courses/c1/f.png" moves to "/data/recycle/c1/f.png".
            String newLoc = StringUtil.replace(strUploadedFile, strRootCourseDir, strRecycleDir);
            if (!linkedFiles.contains(strUploadedFile))
            {
              File orphan = new File(strUploadedFile);
              File recycledOrphan = new File(newLoc);
              FileUtil.moveFile(orphan, recycledOrphan);
            }
          }
        }

      }
      catch (Exception e)
      {
        throw new NestedRuntimeException(e);
      }
    }
  }

  /**
   * This should only be used before saving data. It will move all the temporary files from the source location to the
   * permanent location and make that the new source location.
   * 
   * @throws IOException
   *           if processing the embedded files fails
   */
  public void moveFiles(FileLocation permLocation) throws IOException
  {
    try
    {
      // this conversion will take care of moving the files
      FileSystemServiceFactory.getInstance().processEmbeddedFiles(_sourceLocation, permLocation);
    }
    catch (Exception exc)
    {
      throw new IOException(exc.toString());
    }
    _sourceLocation = permLocation;
  }

  /*****************************************************************************************************************
   * Content System Integration
   *****************************************************************************************************************/
  protected void resolveContentSystemFiles()throws IOException, FileSystemException

  {
    try
    {
      // Nothing happens without text or a source location.
      if (_fText == null || _sourceLocation == null) return;
      FormattedText update = ContentSystemServiceExFactory.getInstance()
          .getDocumentManagerEx()
          .convertVTBELocalToContentSystem(getSaveEmbeddedFilesStrategy(), 
                                           _sourceLocation, 
                                           _fText);
      
      // The encoded cache is cleared only on a change, so the next encoding uses the converted
      // text.
      if (!update.equals(_fText))
      {
        _fText = update;
        _encodedFmtText = null;
      }

    }
    catch (FileSystemException e)
    {
      // FileSystemException is rethrown as it is, not wrapped in IOException.
      throw e;
    }
    catch (Exception exc)
    {
      throw new IOException(exc.getMessage(), exc);
    }
  }

  /***************************************************************************
   * Private getFormattedText Functions
   **************************************************************************/

  private static FormattedText getFormattedText(String textboxName, HttpServletRequest request)
  {
    String strBodyText = XSSUtil.getUnfilteredParameter(request, textboxName + "text");
    String strBodyType = request.getParameter(textboxName + "type");

    return getFormattedText(strBodyText, strBodyType);
  }

  public static FormattedText getFormattedText(String textboxName, MultipartRequest request)
  {

    String strBodyText = XSSUtil.filterHtml(
        XSSUtil.getUnfilteredParameter(request, textboxName + "text"));
    String strBodyType = request.getParameter(textboxName + "type");

    return getFormattedText(strBodyText, strBodyType);
  }

  public static FormattedText getFormattedText(String strBodyText, String strBodyType)
  {
    // If the type parameter is missing or empty, the text is treated as smart text.
    FormattedText.Type bodyType = FormattedText.Type.SMART_TEXT;

    if (StringUtil.notEmpty(strBodyType))
    {
      bodyType = TextFormat.getFormatType(strBodyType);
    }

    return new FormattedText(strBodyText, bodyType);
  }

  /**
   * Disables the "saveAsArtifact" behaviour for the duration of a request.
   */
  public static void disableSaveArtifactForRequest(HttpServletRequest request)
  {
    // Any non-null value of this attribute switches the save off for the rest of the request.
    request.setAttribute(DISABLE_SAVE_ARTIFACT_FOR_REQUEST_FLAG, Boolean.TRUE);
  }

  public boolean hasErrors()
  {
    return this._hasErrors;
  }

  public boolean hasWarning()
  {
    return this._hasWarning;
  }

}
