/*
 * Renders the file picker by storing its settings as request-scope attributes and then including
 * the picker JSP. Callers build an instance with a constructor, adjust it through the setters, and
 * then call render, which reads every field at that moment. The content system part is optional. A
 * renderer class is loaded by name at render time; only when it reports itself enabled is it
 * configured from the same settings and exposed to the page.
 */
package blackboard.servlet.data;

import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.servlet.util.InterfaceManager;
import blackboard.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.PageContext;

/**
 * Renders the file picker without going through its JSP tag.
 */
public class FilePickerRenderer
{
  private static final String JSP = "/taglib/file-picker.jsp";

  private final boolean _multipleFiles;
  private boolean _pickCS;

  /* True iff the picker should let users enter or choose existing files directly */
  private final boolean _pickLocal;
  private final String _displayName;
  private final String _formName;
  private final String _pickerName;

  /**
   * True if the local file picker should be read-only and display
   * some default text.
   */
  private boolean _localReadOnly = false;

  /**
   * True if the local file picker should override local settings and allow uploads
   */
  private boolean _overrideLocalBehavior = false;

  private String _csLabel;
  private String _localLabel;

  private String _principal;
  /**
   * File-only picking, a visible text element, select mode and validation are on by default.
   * render passes the first two to the content system renderer and the other two to the page.
   */
  private boolean _bFileOnly = true;
  private boolean _hiddenTextElement = false;
  private boolean _isSelect = true;
  private boolean _validate = true;

  protected String _javascriptCallback;

  // If true, the CS renderer is told to always make picked files publicly accessible.
  private boolean _bAlwaysMakePublic = false;

  /**
   * Enables both local and content system picking and leaves the text element visible.
   */
  public FilePickerRenderer(String formName, String pickerName, String displayName, boolean multipleFiles)
  {
    _formName = formName;
    _pickerName = pickerName;
    _displayName = displayName;
    _multipleFiles = multipleFiles;
    _pickLocal = true;
    _pickCS = true;
  }

  public FilePickerRenderer(String formName, String pickerName, String displayName, boolean multipleFiles, boolean pickLocal, boolean pickCS)
  {
    _formName = formName;
    _pickerName = pickerName;
    _displayName = displayName;
    _multipleFiles = multipleFiles;
    _pickLocal = pickLocal;
    _pickCS = pickCS;
  }

  public FilePickerRenderer(String formName, String pickerName, String displayName, boolean multipleFiles, boolean pickLocal, boolean pickCS, boolean hideTextElement)
  {
    _formName = formName;
    _pickerName = pickerName;
    _displayName = displayName;
    _multipleFiles = multipleFiles;
    _pickLocal = pickLocal;
    _pickCS = pickCS;
    _hiddenTextElement = hideTextElement;
  }

  /**
   * Render a file picker control.
   * @param pageContext  the page context the picker is rendered into.
   */
  public void render(PageContext pageContext) throws IOException, ServletException
  {
    // All attributes go into request scope rather than page scope, so the included JSP, which gets
    // its own page context, can see them.
    pageContext.setAttribute("formName", _formName, PageContext.REQUEST_SCOPE);
    pageContext.setAttribute("pickerName", _pickerName, PageContext.REQUEST_SCOPE);
    pageContext.setAttribute("javascriptCallback", _javascriptCallback, PageContext.REQUEST_SCOPE);

    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");

    // pickLocal, pickCS and validate are stored as strings, while localReadOnly,
    // overrideLocalBehavior and isSelect are stored as Boolean objects, so changing one of these
    // types changes what the page receives.
    pageContext.setAttribute("pickLocal", Boolean.toString(_pickLocal), PageContext.REQUEST_SCOPE);
    pageContext.setAttribute("localReadOnly", Boolean.valueOf(_localReadOnly), PageContext.REQUEST_SCOPE);

    if (_overrideLocalBehavior)
      pageContext.setAttribute("overrideLocalBehavior", Boolean.valueOf(Boolean.parseBoolean("true")), PageContext.REQUEST_SCOPE);
    else
      pageContext.setAttribute("overrideLocalBehavior", Boolean.valueOf(Boolean.parseBoolean("false")), PageContext.REQUEST_SCOPE);

    // csTarget is the content system location for the current context, with the empty string
    // passed as the fallback.
    String location = StringUtil.valueOf(ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getLocationByContext(),"");
    pageContext.setAttribute("csTarget", location, PageContext.REQUEST_SCOPE);

    // A label set through setLocalLabel wins; otherwise the localized default from the tags bundle
    // is used. The content system label below follows the same rule.
    if (_localLabel != null)
    {
      pageContext.setAttribute("localFileLabel", _localLabel, PageContext.REQUEST_SCOPE);
    }
    else
    {
      pageContext.setAttribute("localFileLabel", bundle.getString("filepicker.label.local"), PageContext.REQUEST_SCOPE);
    }

    // The pick-CS flag is replaced here by whether the content collection view is enabled. The
    // value given to a constructor therefore does not reach the page, and the field keeps the new
    // value afterwards.
    _pickCS = ContentSystemServiceExFactory.getInstance().isContentCollectionViewEnabled();

    pageContext.setAttribute("pickCS", Boolean.toString(_pickCS), PageContext.REQUEST_SCOPE);

    if (_csLabel != null)
    {
      pageContext.setAttribute("csFileLabel", _csLabel, PageContext.REQUEST_SCOPE);
    }
    else
    {
      pageContext.setAttribute("csFileLabel", bundle.getString("filepicker.label.cs"), PageContext.REQUEST_SCOPE);
    }

    pageContext.setAttribute("bothNonemptyError", getTwoFilesEnteredError(bundle), PageContext.REQUEST_SCOPE);
    pageContext.setAttribute("inValidFileError", bundle.getString("filepicker.error.invalid.file"), PageContext.REQUEST_SCOPE);
    pageContext.setAttribute("validate", Boolean.toString(_validate), PageContext.REQUEST_SCOPE);
    pageContext.setAttribute("isSelect", Boolean.valueOf(_isSelect), PageContext.REQUEST_SCOPE);

    // When this is the NULL renderer, or it reports itself disabled, no csRenderer attribute is
    // set and none of the setters below run.
    FilePickerElementRenderer csRenderer = getCSRenderer();
    if (csRenderer.isEnabled())
    {
      csRenderer.setIsFileOnly(_bFileOnly);
      csRenderer.setPrincipal(_principal);
      csRenderer.setFormName(_formName);
      csRenderer.setPickerName(_pickerName);
      csRenderer.setJavascriptCallback(_javascriptCallback);
      csRenderer.setAlwaysMakePublic(_bAlwaysMakePublic);
      csRenderer.setHideTextElement(_hiddenTextElement);

      pageContext.setAttribute("csRenderer", csRenderer, PageContext.REQUEST_SCOPE);
    }

    InterfaceManager.includeNoFlush(pageContext, JSP);
  }

  /**
   * Uses the named message with the display name as its argument when a name is set, and the
   * unnamed message otherwise. For a multiple-file picker, that message then becomes the argument
   * of the multipleFiles message, so a picker named "Resume" with multipleFiles true gets the
   * named text wrapped in the multiple-files text.
   */
  private String getTwoFilesEnteredError(BbResourceBundle bundle)
  {
    String twoFilesEnteredError;
    if (StringUtil.notEmpty(_displayName))
    {
      twoFilesEnteredError = bundle.getString("filepicker.error.twoFilesEnteredWithName", _displayName);
    }
    else
    {
      twoFilesEnteredError = bundle.getString("filepicker.error.twoFilesEntered");
    }

    if (_multipleFiles)
    {
      twoFilesEnteredError = bundle.getString("filepicker.error.multipleFiles", twoFilesEnteredError);
    }

    return twoFilesEnteredError;
  }

  public void setIsFileOnly(boolean val)
  {
    _bFileOnly = val;
  }

  public void setOverrideLocalBehavior(boolean val)
  {
    _overrideLocalBehavior = val;
  }

  public void setAlwaysMakePublic(boolean val)
  {
    _bAlwaysMakePublic = val;
  }

  public void setLocalReadOnly(boolean val)
  {
    _localReadOnly = val;
  }

  public void setPrincipal(String val)
  {
    _principal = val;
  }

  public void setIsSelect(boolean val)
  {
    _isSelect = val;
  }

  public void setCSLabel(String val)
  {
    _csLabel = val;
  }

  public void setLocalLabel(String val)
  {
    _localLabel = val;
  }

  public void setHiddenTextElement(boolean hide)
  {
    _hiddenTextElement = hide;
  }

  public void setValidate(boolean validate)
  {
    _validate = validate;
  }

  public String getJavascriptCallback()
  {
    return _javascriptCallback;
  }

  public void setJavascriptCallback(String callback)
  {
    _javascriptCallback = callback;
  }

  /**
   * Get the ContentSystem renderer.  If the CS
   * library is not available, return the NULL object.
   *
   * @return FilePickerElementRenderer the renderer instance
   */
  private FilePickerElementRenderer getCSRenderer()
  {
    try
    {
      // The class is loaded and initialized by name through the context class loader, so this code
      // runs when the content system library is absent. Each call creates a new instance.
      Class<?> csRendererClass = Class.forName(
        "blackboard.cms.renderer.CSFilePickerElementRenderer", 
        true,
        Thread.currentThread().getContextClassLoader());
      return (FilePickerElementRenderer) csRendererClass.newInstance();
    }
    catch (ClassNotFoundException e) { 
      // A missing class, or one that cannot be accessed or instantiated, yields the NULL renderer
      // instead of an exception, so render skips the content system part.
      return FilePickerElementRenderer.NULL;
    }
    catch (IllegalAccessException e) 
    {
      return FilePickerElementRenderer.NULL;
    }
    catch (InstantiationException e)
    { 
      return FilePickerElementRenderer.NULL;
    }
  }

}
