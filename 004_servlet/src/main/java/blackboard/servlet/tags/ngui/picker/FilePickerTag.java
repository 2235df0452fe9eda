/*
 * Renders a form file picker as a JSP tag that lets users attach files from local disk, from the
 * content system, or by URL, or shows them read-only. start() validates the tag's attributes and
 * returns the id of the item table. end() then receives the rendered item list and its init
 * script, picks a mode-specific FilePickerRenderer, and writes the HTML. It also queues JavaScript
 * files, localized messages and an on-load widget initializer through JspResourceIncludeUtil. Tag
 * attributes arrive through the setters and are kept in fields that reset() restores, and
 * URL-capable modes add a programmatically built flyout form.
 */
package blackboard.servlet.tags.ngui.picker;

import blackboard.platform.LicenseComponent;
import blackboard.platform.contentsystem.manager.NavigationManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.FilePickerElementRenderer;
import blackboard.servlet.data.ngui.FilePickerFile;
import blackboard.servlet.form.NguiTagsHolder;
import blackboard.servlet.renderer.ngui.picker.FilePickerRenderer;
import blackboard.servlet.renderer.ngui.picker.PickerListRenderer;
import blackboard.servlet.tags.ngui.FlyoutFormTag;
import blackboard.servlet.tags.ngui.datacollection.DataElementTag;
import blackboard.servlet.tags.ngui.datacollection.StepTag;
import blackboard.servlet.tags.ngui.datacollection.fields.ElementInstructionsTag;
import blackboard.servlet.tags.ngui.datacollection.fields.TextElementTag;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;

public class FilePickerTag extends BaseListBasedPickerTag
{
  /**
   * Placeholders {0} to {8} are filled, in order, from the String array passed at the general-mode
   * call in end(). The slots are list init script, base name, required, override flag, CS picker
   * URL, add-metadata, special action, multiple files and attach callback. Only {1} and {4} are
   * quoted as JavaScript strings.
   */
  private static final String PICKER_INIT_JS_TEMPLATE = "new widget.FilePicker({0},'{1}',{2},{3},'{4}',{5},{6},{7},{8});";

  /**
   * Filled with base name, URL of the currently attached file (empty string if none), required
   * flag and special-action flag.
   */
  private static final String INLINE_SINGLE_LOCAL_PICKER_INIT_JS_TEMPLATE = "new widget.InlineSingleLocalFilePicker('{0}','{1}',{2},{3});";

  /**
   * Filled with base name, content system picker URL, add-metadata flag and special-action flag.
   */
  private static final String INLINE_SINGLE_CS_PICKER_INIT_JS_TEMPLATE = "new widget.InlineSingleCSFilePicker('{0}','{1}',{2},{3});";

  /**
   * The read-only widget receives only the base element name.
   */
  private static final String READ_ONLY_PICKER_INIT_JS_TEMPLATE = "new widget.ReadOnlyFilePicker('{0}');";

  // the name of the page context flag indicating that the picker is building a URL for use with
  // a ticket-authenticated session
  public static final String IS_USING_TICKET_ATTRIBUTE_NAME = "isUsingTicket";
  /**
   * Appended to the content system picker URL when the page context attribute named above is
   * Boolean true.
   */
  public static final String BYPASS_TICKET_SESSION_QUERY_PARAM = "bptksess=false";

  /**
   * Each constant carries two flags: whether local upload is offered and whether the content
   * system is offered. URL variants carry the same flags as their non-URL counterparts, so end()
   * detects URL support by comparing against the three OR_URL constants. READ_ONLY has both flags
   * false.
   */
  public static enum Mode
  {
    // TRUE means allowed
    READ_ONLY(false, false),
    LOCAL_FILE_ONLY(true, false),
    LOCAL_FILE_OR_URL(true, false),
    CS_FILE_ONLY(false, true),
    CS_FILE_OR_URL(false, true),
    LOCAL_OR_CS_FILE(true, true),
    LOCAL_OR_CS_FILE_OR_URL(true, true),
    INLINE_SINGLE_LOCAL_FILE_ONLY(true, false),
    INLINE_SINGLE_CS_FILE_ONLY(false, true);

    private final boolean _showLocal;
    private final boolean _showCS;

    private Mode(boolean showLocal, boolean showCS)
    {
      _showLocal = showLocal;
      _showCS = showCS;
    }

    public boolean isShowLocal()
    {
      return _showLocal;
    }

    public boolean isShowCS()
    {
      return _showCS;
    }
  }

  /**
   * Translated in end() into a NavigationManager.PickerType. FILE_AND_FOLDER maps to VERSIONED,
   * while NON_VERSIONED_FILE_AND_FOLDER maps to FILE_AND_FOLDER.
   */
  private static enum CSPickerMode
  {
    FILE, FOLDER, FILE_AND_FOLDER, NON_VERSIONED_FILE_AND_FOLDER
  }

  /**
   * These initial values are the defaults that reset() restores for the fields it covers.
   */
  private Mode _mode = Mode.LOCAL_OR_CS_FILE;
  private CSPickerMode _csMode = CSPickerMode.FILE;
  private NavigationManager.MimeType _csMimeType = null;
  private String _baseElementName;
  private boolean _required = false;
  private boolean _allowMultipleFiles = false;
  private boolean _showLinkTitle = true;
  private boolean _showSpecialAction = false;
  /**
   * A requested true is kept by start() only when the file manager is available to the user, and
   * is otherwise lowered to false.
   */
  private boolean _overrideLocalBehavior = false; // for LOCAL mode
  /**
   * When true, start() no longer requires an enclosing StepTag.
   */
  private boolean _bypassStepCheck = false;
  private boolean _editableField = true;
  /**
   * Can only become true through setShowAddMetadata when the metadata tool is available and a
   * course context exists.
   */
  private boolean _showAddMetadata = false;
  private boolean _copyToPrivateDoc = false;

  /**
   * Null means end() substitutes the ng_tags default. The current and do-not-attach labels are
   * also replaced when empty, but the attach and selected labels only when null.
   */
  private String _attachLabel;
  private String _selectedLabel;
  private String _currentLabel;
  private String _doNotAttachLabel;
  private String _onAttachFile;
  private String _startingFolderPath;

  private String _helpText;

  @Override
  public String start()
  {
    // Fails before any rendering, because every element name, id and script argument is derived
    // from this base name.
    if (StringUtil.isEmpty(_baseElementName))
    {
      throw new IllegalArgumentException("Element name must be provided");
    }

    if (!_bypassStepCheck)
    {
      // The picker must sit inside a data collection step unless the bypass flag was set.
      StepTag step = (StepTag) this.findAncestorWithClass(this, StepTag.class);
      if (step == null)
      {
        throw new IllegalArgumentException("File picker must be inside a data collection step");
      }
    }

    if (_overrideLocalBehavior)
    {
      // Overwrites the attribute, so a true set by the page becomes false for this render when the
      // file manager is unavailable.
      _overrideLocalBehavior = ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser();
    }

    setClassName("blackboard.servlet.data.ngui.FilePickerFile");
    // The table id is derived from the base name; for example a base name "upload" yields
    // "upload_table".
    return _baseElementName + "_table";
  }

  @Override
  public void end(PickerListRenderer listRenderer, String listInitJs) throws JspException
  {
    try
    {
      boolean showLocal = _mode.isShowLocal();
      boolean showCS = _mode.isShowCS();
      // Only the two mixed local-or-CS modes consult isCSEnabled(). CS_FILE_ONLY, CS_FILE_OR_URL
      // and INLINE_SINGLE_CS_FILE_ONLY keep showCS true regardless.
      if (showCS && (_mode == Mode.LOCAL_OR_CS_FILE || _mode == Mode.LOCAL_OR_CS_FILE_OR_URL))
      {
        showCS = isCSEnabled();
      }

      // Map the CS picker mode onto the navigation picker type
      NavigationManager.PickerType pickerType = null;
      switch (_csMode)
      {
        case FOLDER:
          pickerType = NavigationManager.PickerType.FOLDER;
          break;
        case FILE_AND_FOLDER:
          pickerType = NavigationManager.PickerType.VERSIONED;
          break;
        case NON_VERSIONED_FILE_AND_FOLDER:
          pickerType = NavigationManager.PickerType.FILE_AND_FOLDER;
          break;
        case FILE:
          pickerType = NavigationManager.PickerType.FILE;
          break;
        default:
          break;
      }

      // The picker URL carries the mime filter, starting folder and multiple-selection flag. Null
      // fields are passed through unchanged.
      String csPickerUrl = ContentSystemServiceExFactory.getInstance().getNavigationManager().getPickerURL(
          pickerType, _csMimeType, _startingFolderPath, _allowMultipleFiles);

      if (StringUtil.notEmpty(csPickerUrl))
      {
        Boolean isUsingTicketAttr = (Boolean) this.pageContext.getAttribute(IS_USING_TICKET_ATTRIBUTE_NAME);
        // A missing attribute counts as false, so the bypass parameter is appended only when a
        // caller explicitly set it to true.
        boolean isUsingTicket = isUsingTicketAttr == null ? false : isUsingTicketAttr;
        if (isUsingTicket)
        {
          csPickerUrl = UrlUtil.appendQueryParamStringToUrl(csPickerUrl, BYPASS_TICKET_SESSION_QUERY_PARAM);
        }
      }

      // Get language bundles
      BbResourceBundle ngTagsBundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
      BbResourceBundle commonBundle = BundleManagerFactory.getInstance().getBundle("common");
      BbResourceBundle contentBundle = BundleManagerFactory.getInstance().getBundle("content");
      BbResourceBundle fmBundle = BundleManagerFactory.getInstance().getBundle("filemanager");

      // For render, grab the default Ngui labels if not provided in the tag
      if (_attachLabel == null)
      {
        // Labels are filled into the fields themselves, so the defaults stay in place for the rest
        // of this tag instance's use.
        _attachLabel = ngTagsBundle.getString("filePicker.attachFile");
      }
      if (_selectedLabel == null)
      {
        _selectedLabel = ngTagsBundle.getString("filePicker.selectedFile");
      }
      if (StringUtil.isEmpty(_currentLabel))
      {
        _currentLabel = ngTagsBundle.getString("filePicker.currentlyAttached");
      }
      if (StringUtil.isEmpty(_doNotAttachLabel))
      {
        _doNotAttachLabel = ngTagsBundle.getString("filePicker.doNotAttach");
      }

      String listHtml = null;
      // Only render html for existing file in view/edit mode if multiple files allowed or more than 1 original file
      // OR all files in read-only mode
      if ((_allowMultipleFiles && _mode != Mode.READ_ONLY) || (_items != null && _items.size() > 1)
          || (_mode == Mode.READ_ONLY && _items != null && _items.size() > 0))
      {
        // Example: an editable single-file picker with one item skips the list, and that item is
        // shown as the currently attached file instead. With two items the list is rendered. In
        // READ_ONLY the list is rendered as soon as there is at least one item.
        listHtml = listRenderer.render();
      }

      JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();

      // These scripts and lightbox messages are queued for every mode, before the mode-specific
      // branch.
      resourceIncludeUtil.addJsFile("/javascript/scriptaculous/version_pinned_scriptaculous.js");
      resourceIncludeUtil.addJsFile("/javascript/ngui/lightbox.js");
      // The lightbox title key depends on whether the content system license is available.
      resourceIncludeUtil.addJsBundleMessage("lightbox.title", LocalizationUtil.getBundleString("cs_resource_picker",
          LicenseComponent.ENTERPRISE_CONTENT_SYSTEM.isAvailable() ? "picker.lightbox.title"
              : "picker.lightbox.nocslicense.title"));
      resourceIncludeUtil.addJsBundleMessage("lightbox.close", LocalizationUtil.getBundleString("cs_resource_picker",
          "picker.lightbox.close.label"));

      FilePickerRenderer r = null;

      if (_mode == Mode.INLINE_SINGLE_LOCAL_FILE_ONLY)
      {
        FilePickerFile currentlyAttachedFile = null;

        // Only exactly one item counts as attached. With zero or several items the renderer gets
        // null, and the script receives an empty URL.
        if (_items != null && _items.size() == 1)
        {
          currentlyAttachedFile = (FilePickerFile) _items.get(0);
        }

        r = new FilePickerRenderer(_baseElementName, currentlyAttachedFile, _required);

        // Messages and the init script are queued only when resource inclusion is enabled, but the
        // renderer is built either way.
        if (resourceIncludeUtil.isEnabled())
        {
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.validate.one");

          resourceIncludeUtil.addOnLoadJsSnippet(INLINE_SINGLE_LOCAL_PICKER_INIT_JS_TEMPLATE, new String[] {
              _baseElementName, currentlyAttachedFile != null ? currentlyAttachedFile.getUrl() : "",
              String.valueOf(_required), String.valueOf(_showSpecialAction) });
        }
      }
      else if (_mode == Mode.INLINE_SINGLE_CS_FILE_ONLY)
      {
        if (resourceIncludeUtil.isEnabled())
        {
          resourceIncludeUtil.addOnLoadJsSnippet(INLINE_SINGLE_CS_PICKER_INIT_JS_TEMPLATE, new String[] {
              _baseElementName, csPickerUrl.toString(), String.valueOf(_showAddMetadata),
              String.valueOf(_showSpecialAction) });
        }

        // Unlike the other branches, this renderer is built after the script is queued and takes
        // the editable flag rather than any items.
        r = new FilePickerRenderer(_baseElementName, _editableField, _showAddMetadata);
      }
      else if (_mode == Mode.READ_ONLY)
      {
        if (resourceIncludeUtil.isEnabled())
        {
          resourceIncludeUtil.addOnLoadJsSnippet(READ_ONLY_PICKER_INIT_JS_TEMPLATE, new String[] { _baseElementName });
        }

        // Read-only output consists of the prerendered list HTML, the current-files label and the
        // empty message.
        r = new FilePickerRenderer(_mode, _baseElementName, listHtml, _currentLabel, getEmptyMsg());
      }
      else
      {
        FilePickerFile currentlyAttachedFile = null;

        // In multiple-file mode no single current file is singled out; existing items appear only
        // in the rendered list.
        if (!_allowMultipleFiles && _items != null && _items.size() == 1)
        {
          currentlyAttachedFile = (FilePickerFile) _items.get(0);
        }

        if (resourceIncludeUtil.isEnabled())
        {
          // Queues every message key the general picker widget may display, including file manager
          // permission labels from the filemanager bundle.
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.markForRemove");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.unmarkForRemove");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.doNotAttach");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.doNotAttach.confirm");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.fileType.attachment");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.fileType.content");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.specialAction.link");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.specialAction.embed");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.specialAction.package");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.validate.atLeastOne");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.validate.invalid.url");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.validate.invalid.filename");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.validate.one");

          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.metadata.local");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.nameOfLink");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.specialAction.for");
          resourceIncludeUtil.addJsBundleMessage(fmBundle, "fm.permission.grant.all");
          resourceIncludeUtil.addJsBundleMessage(fmBundle, "fm.permission.grant.this");
          resourceIncludeUtil.addJsBundleMessage(fmBundle, "fm.permission.grant.manual");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "filePicker.browse");
          resourceIncludeUtil.addJsBundleMessage(commonBundle, "common.file");
          resourceIncludeUtil.addJsBundleMessage(contentBundle, "content.media.fileSuccess");

          // String.valueOf turns an unset attach callback into the text null, which lands unquoted
          // in slot {8}.
          resourceIncludeUtil.addOnLoadJsSnippet(PICKER_INIT_JS_TEMPLATE, new String[] { listInitJs, _baseElementName,
              String.valueOf(_required), String.valueOf(_overrideLocalBehavior), csPickerUrl.toString(),
              String.valueOf(_showAddMetadata), String.valueOf(_showSpecialAction),
              String.valueOf(_allowMultipleFiles), String.valueOf(_onAttachFile) });
        }

        // The flyout script is queued for exactly the modes that get the URL flyout form after
        // rendering.
        if (_mode == Mode.LOCAL_OR_CS_FILE_OR_URL || _mode == Mode.CS_FILE_OR_URL || _mode == Mode.LOCAL_FILE_OR_URL)
        {
          resourceIncludeUtil.addJsFile("/javascript/ngui/flyoutform.js");
        }

        // showCS and showLocal are the values computed at the top of end(), so a mixed mode whose
        // content system is disabled renders without the CS option.
        r = new FilePickerRenderer(_mode, _baseElementName, _allowMultipleFiles, _showLinkTitle, _showSpecialAction,
            _required, showCS, showLocal, listHtml, _overrideLocalBehavior, _attachLabel, _selectedLabel, _currentLabel,
            _doNotAttachLabel, _showAddMetadata, getShowPermissionOptions(), currentlyAttachedFile, _copyToPrivateDoc,
            _helpText);
      }

      // The picker markup is written first, so for URL modes the flyout form follows it in the
      // page output.
      r.render(pageContext.getOut());

      // Add flyout forms
      if (_mode == Mode.LOCAL_OR_CS_FILE_OR_URL || _mode == Mode.CS_FILE_OR_URL || _mode == Mode.LOCAL_FILE_OR_URL)
      {
        addURLFlyOutForm();
      }
    }
    catch (Exception e)
    {
      // Any failure, including a bad configuration or a renderer error, reaches the JSP engine as
      // a JspException.
      throw new JspException(e);
    }
  }

  private void addURLFlyOutForm() throws JspException
  {
    // Builds an inline flyout form holding a required URL text field and example instructions.
    // Each tag's lifecycle is driven by hand in nesting order, and the field is named base plus
    // "_URL" with id base plus "_newUrlName".
    FlyoutFormTag flyout = new FlyoutFormTag();
    flyout.setType("inline");
    flyout.setId(_baseElementName + "_addUrlForm");
    flyout.setAction("javascript:urlFormUpdate()");
    flyout.setPageContext(pageContext);

    DataElementTag dTag = new DataElementTag();
    dTag.setLabel(BundleUtil.getMessage("wysiwyg", "wysiwyg.insert_picture.spec_url"));
    dTag.setLabelFor(_baseElementName + "_newUrlName");
    dTag.setIsRequired(true);
    dTag.setPageContext(pageContext);

    TextElementTag tTag = new TextElementTag();
    tTag.setName(_baseElementName + "_URL");
    tTag.setId(_baseElementName + "_newUrlName");
    tTag.setPageContext(pageContext);

    ElementInstructionsTag iTag = new ElementInstructionsTag();
    iTag.setText(BundleUtil.getMessage("content", "content.common.forexample"));
    iTag.setJspContext(pageContext);

    // Parents are linked before any doStartTag call, so the nested tags are attached to their
    // enclosing tags when they run.
    tTag.setParent(dTag);
    iTag.setParent(dTag);
    dTag.setParent(flyout);

    // register a tags holder for the nested tags rendered below
    NguiTagsHolder.createAndSetThreadInstance(this, pageContext);
    flyout.doStartTag();

    // Each pushBody makes the following output go into the body content handed to the enclosing
    // tag.
    BodyContent bc = pageContext.pushBody();
    flyout.setBodyContent(bc);

    dTag.doStartTag();

    BodyContent bc1 = pageContext.pushBody();
    dTag.setBodyContent(bc1);
    // Marks dTag as the current data element in the thread's tags holder before the text and
    // instruction tags run.
    NguiTagsHolder.getThreadInstance().setCurrentDataElementTag(dTag);

    tTag.doStartTag();
    tTag.doEndTag();
    iTag.doTag();

    // Each popBody runs before its own tag's doEndTag, innermost first, so the pushes and pops
    // stay balanced.
    pageContext.popBody();
    dTag.doEndTag();

    pageContext.popBody();
    flyout.doEndTag();

    NguiTagsHolder.releaseThreadInstance();
  }

  @Override
  public void reset()
  {
    // Restores the base class state first, then resets this tag's attributes to the defaults given
    // in their declarations.
    super.reset();

    _mode = Mode.LOCAL_OR_CS_FILE;
    _baseElementName = null;
    _allowMultipleFiles = false;
    _overrideLocalBehavior = false;
    _required = false;
    _showLinkTitle = true;
    _showSpecialAction = false;
    _showAddMetadata = false;
    _copyToPrivateDoc = false;
    _csMode = CSPickerMode.FILE;
    _csMimeType = null;
    _attachLabel = null;
    _selectedLabel = null;
    _currentLabel = null;
    _doNotAttachLabel = null;
    _startingFolderPath = null;
  }

  /**
   * @return False if neither the content system license nor the course-level file manager is available, or if the
   *         CS file picker element renderer cannot be loaded or is disabled; otherwise whether that renderer is enabled
   */
  public static boolean isCSEnabled()
  {
    // Checks the license
    if (!LicenseComponent.ENTERPRISE_CONTENT_SYSTEM.isAvailable())
    {
      // Check for the course-level file manager
      if (!(ContextManagerFactory.getInstance().getContext().hasCourseContext() && ContentSystemServiceExFactory
          .getInstance().isFileManagerAvailableToUser()))
      {
        return false;
      }
    }

    // Checks the CS renderer implementation
    try
    {
      // Loaded by name through the context class loader; a load, cast or instantiation failure
      // falls to the catch and yields false.
      String renderType = "blackboard.cms.renderer.CSFilePickerElementRenderer";
      FilePickerElementRenderer csRenderer = (FilePickerElementRenderer) Class.forName(renderType, true,
          Thread.currentThread().getContextClassLoader()).newInstance();
      return csRenderer.isEnabled();
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public void setMode(String mode)
  {
    // Mode.valueOf throws IllegalArgumentException for an unknown name and NullPointerException
    // for null; names must match a constant exactly, such as "CS_FILE_OR_URL".
    _mode = Mode.valueOf(mode);
  }

  public boolean isModeReadOnly()
  {
    // Compares against READ_ONLY only; the inline modes are not read-only here.
    return Mode.READ_ONLY.equals(_mode);
  }

  public void setBaseElementName(String baseElementName)
  {
    _baseElementName = baseElementName;
  }

  public String getBaseElementName()
  {
    return _baseElementName;
  }

  public void setAllowMultipleFiles(boolean allowMultipleFiles)
  {
    _allowMultipleFiles = allowMultipleFiles;
  }

  public void setAttachedFiles(List<FilePickerFile> attachedFiles)
  {
    // The attached files become the base picker's items, which end() uses to choose the current
    // file and to decide whether to render the list.
    setItems(attachedFiles);
  }

  public void setOverrideLocalBehavior(boolean overrideLocalBehavior)
  {
    _overrideLocalBehavior = overrideLocalBehavior;
  }

  public void setShowLinkTitle(boolean showLinkTitle)
  {
    _showLinkTitle = showLinkTitle;
  }

  public void setShowSpecialAction(boolean showSpecialAction)
  {
    _showSpecialAction = showSpecialAction;
  }

  public void setShowAddMetadata(boolean showAddMetadata)
  {
    // Silently ignores the request when metadata is unavailable or there is no course context,
    // leaving the field at its previous value.
    if (!ContentSystemSettings.Tool.Metadata.isAvailable()
        || !ContextManagerFactory.getInstance().getContext().hasCourseContext())
    {
      return;
    }

    _showAddMetadata = showAddMetadata;
  }

  private boolean getShowPermissionOptions()
  {
    // Permission options are shown only when a course context exists and the file manager is
    // available to the user.
    return ContextManagerFactory.getInstance().getContext().hasCourseContext()
        && ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser();
  }

  /**
   * Accepts the attribute but does nothing with it.
   */
  @Deprecated
  public void setPrincipal(String principal)
  {
  }

  public void setRequired(boolean required)
  {
    _required = required;
  }

  public void setPickerMode(String mode)
  {
    // Takes a CSPickerMode constant name, for example "FOLDER". Any other name throws
    // IllegalArgumentException.
    _csMode = CSPickerMode.valueOf(mode);
  }

  public void setPickerMimeType(String type)
  {
    // Takes a NavigationManager.MimeType constant name. Unset, the picker URL is built with a null
    // mime type.
    _csMimeType = NavigationManager.MimeType.valueOf(type);
  }

  public void setAttachLabel(String attachLabel)
  {
    _attachLabel = attachLabel;
  }

  public void setSelectedLabel(String selectedLabel)
  {
    _selectedLabel = selectedLabel;
  }

  public void setCurrentLabel(String currentLabel)
  {
    _currentLabel = currentLabel;
  }

  public void setDoNotAttachLabel(String doNotAttachLabel)
  {
    _doNotAttachLabel = doNotAttachLabel;
  }

  public boolean isBypassStepCheck()
  {
    return _bypassStepCheck;
  }

  public void setBypassStepCheck(boolean bypassStepCheck)
  {
    _bypassStepCheck = bypassStepCheck;
  }

  public void setEditableField(boolean editableField)
  {
    _editableField = editableField;
  }

  public void setOnAttachFile(String onAttachFile)
  {
    _onAttachFile = onAttachFile;
  }

  public void setHelpText(String text)
  {
    _helpText = text;
  }

  public void setCopyToPrivateDoc(boolean copyToPrivateDoc)
  {
    _copyToPrivateDoc = copyToPrivateDoc;
  }

  public void setStartingFolderPath(String startingFolderPath)
  {
    _startingFolderPath = startingFolderPath;
  }

  @Override
  protected String getDefaultEmptyMessage()
  {
    // Read from the ng_tags bundle each time it is requested.
    return BundleManagerFactory.getInstance().getBundle("ng_tags")
        .getString("filePicker.noFilesAttached");
  }
}
