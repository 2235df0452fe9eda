/*
 * Renders a file attachment picker by filling "picker/filePicker.vm" and evaluating it into the
 * given Writer. Each constructor prepares the fields for one kind of use: two fix the mode
 * themselves and two take it from the caller. Fields a constructor does not set keep Java defaults
 * (false or null). render branches on the mode, passes to the template only the fields that mode
 * uses, and then picks a browse label key from whether the content system is enabled and whether
 * the request has a course context.
 */
package blackboard.servlet.renderer.ngui.picker;

import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.servlet.data.ngui.FilePickerFile;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.tags.ngui.picker.FilePickerTag;
import blackboard.util.StringUtil;

import java.io.Writer;

public class FilePickerRenderer extends BaseRenderer
{
  private final FilePickerTag.Mode _mode;
  private final String _baseElementName;
  private boolean _allowMultipleFiles;
  private boolean _showLinkTitle;
  private boolean _showSpecialAction;
  private boolean _showAddMetadata;
  private boolean _showPermissionOptions;
  private boolean _isRequired;
  private boolean _showCS;
  private boolean _showLocal;
  private boolean _isEditableField;
  private String _listHtml;
  private boolean _overrideLocalBehavior;
  private boolean _copyToPrivateDoc;
  private String _attachLabel;
  private String _selectedLabel;
  private String _currentLabel;
  private String _doNotAttachLabel;
  private String _noFilesAttachedLabel;
  /**
   * Passed to the template only when non-null, so a missing file leaves the parameter unset rather
   * than set to null.
   */
  private FilePickerFile _currentlyAttachedFile;
  private String _helpText;

  public FilePickerRenderer(FilePickerTag.Mode mode, String baseElementName, boolean allowMultipleFiles, boolean showLinkTitle, boolean showSpecialAction, boolean isRequired, boolean showCS, boolean showLocal, String listHtml, boolean overrideLocalBehavior, String attachLabel, String selectedLabel, String currentLabel, String doNotAttachLabel, boolean showAddMetadata, boolean showPermissionOptions, FilePickerFile currentlyAttachedFile, boolean copyToPrivateDoc, String helpText)
  {
    _mode = mode;
    _baseElementName = baseElementName;
    _allowMultipleFiles = allowMultipleFiles;
    _showLinkTitle = showLinkTitle;
    _showSpecialAction = showSpecialAction;
    _showAddMetadata = showAddMetadata;
    _showPermissionOptions = showPermissionOptions;
    _isRequired = isRequired;
    _showCS = showCS;
    _showLocal = showLocal;
    _listHtml = listHtml;
    _overrideLocalBehavior = overrideLocalBehavior;
    _attachLabel = attachLabel;
    _selectedLabel = selectedLabel;
    _currentLabel = currentLabel;
    _doNotAttachLabel = doNotAttachLabel;
    _currentlyAttachedFile = currentlyAttachedFile;
    _copyToPrivateDoc = copyToPrivateDoc;
    _helpText = helpText;
  }

  /**
   * Sets only the fields that the READ_ONLY branch of render reads; every boolean stays false and
   * the other labels stay null.
   */
  public FilePickerRenderer(FilePickerTag.Mode mode, String baseElementName, String listHtml, String currentLabel, String noFilesAttachedLabel)
  {
    _mode = mode;
    _baseElementName = baseElementName;
    _listHtml = listHtml;
    _currentLabel = currentLabel;
    _noFilesAttachedLabel = noFilesAttachedLabel;
  }

  /**
   * Fixes the mode to INLINE_SINGLE_LOCAL_FILE_ONLY, whose branch reads only the name, the
   * attached file and the required flag.
   */
  public FilePickerRenderer(String baseElementName, FilePickerFile currentlyAttachedFile, boolean isRequired)
  {
    _mode = FilePickerTag.Mode.INLINE_SINGLE_LOCAL_FILE_ONLY;
    _baseElementName = baseElementName;
    _isRequired = isRequired;
    _currentlyAttachedFile = currentlyAttachedFile;
  }

  /**
   * Fixes the mode to INLINE_SINGLE_CS_FILE_ONLY, whose branch reads only the name, the editable
   * flag and the metadata flag.
   */
  public FilePickerRenderer(String baseElementName, boolean isEditableField, boolean showAddMetadata)
  {
    _mode = FilePickerTag.Mode.INLINE_SINGLE_CS_FILE_ONLY;
    _baseElementName = baseElementName;
    _isEditableField = isEditableField;
    _showAddMetadata = showAddMetadata;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("picker/filePicker.vm");

    // _mode must be non-null here, because name() is called on it unconditionally.
    template.setParameter("mode", _mode.name());
    // Sent in every mode, but only the full constructor sets it, so it is false for the other
    // three constructors.
    template.setParameter("copyToPrivateDoc", _copyToPrivateDoc);

    if (_mode == FilePickerTag.Mode.INLINE_SINGLE_LOCAL_FILE_ONLY)
    {
      template.setParameter("baseElementName", _baseElementName);
      if (_currentlyAttachedFile != null)
        template.setParameter("currentlyAttachedFile", _currentlyAttachedFile);
      template.setParameter("isRequired", _isRequired);
    }
    else if (_mode == FilePickerTag.Mode.INLINE_SINGLE_CS_FILE_ONLY)
    {
      template.setParameter("baseElementName", _baseElementName);
      template.setParameter("isEditableField", _isEditableField);
      template.setParameter("showAddMetadata", _showAddMetadata);
    }
    else if (_mode == FilePickerTag.Mode.READ_ONLY)
    {
      template.setParameter("baseElementName", _baseElementName);
      template.setParameter("listHtml", _listHtml);
      template.setParameter("currentLabel", _currentLabel);
      template.setParameter("noFilesAttachedLabel", _noFilesAttachedLabel);
    }
    else
    {
      template.setParameter("baseElementName", _baseElementName);
      template.setParameter("allowMultipleFiles", _allowMultipleFiles);
      template.setParameter("showLinkTitle", _showLinkTitle);
      template.setParameter("showSpecialAction", _showSpecialAction);
      template.setParameter("showAddMetadata", _showAddMetadata);
      template.setParameter("showPermissionOptions", _showPermissionOptions);
      template.setParameter("isRequired", _isRequired);
      template.setParameter("showCS", _showCS);
      template.setParameter("showLocal", _showLocal);
      template.setParameter("listHtml", _listHtml);
      template.setParameter("overrideLocalBehavior", _overrideLocalBehavior);
      template.setParameter("attachLabel", _attachLabel);
      template.setParameter("selectedLabel", _selectedLabel);
      template.setParameter("currentLabel", _currentLabel);
      template.setParameter("doNotAttachLabel", _doNotAttachLabel);
      template.setParameter("helpText", _helpText);
      // helpId exists only when help text is present. For example, a base element name "file"
      // gives "help_file".
      if (StringUtil.notEmpty(_helpText))
      {
        template.setParameter("helpId", "help_" + _baseElementName);
      }
      if (_currentlyAttachedFile != null)
        template.setParameter("currentlyAttachedFile", _currentlyAttachedFile);

    }

    // When the content system is disabled and there is a course context, the key depends on the
    // course: "filePicker.browse.org" for organizations and "filePicker.browse.fm" otherwise.
    // Otherwise, whether because the content system is enabled or because there is no course
    // context, the key is "filePicker.browse.cs". The context is looked up again from
    // ContextManagerFactory for the course check.
    if (! ContentSystemServiceExFactory.getInstance().isContentSystemEnabled() && ContextManagerFactory.getInstance().getContext().hasCourseContext())
    {
      if (ContextManagerFactory.getInstance().getContext().getCourse().isOrganization())
        template.setParameter("cs_browse", "filePicker.browse.org");
      else
        template.setParameter("cs_browse", "filePicker.browse.fm");
    }
    else
      template.setParameter("cs_browse", "filePicker.browse.cs");

    template.evaluate(w);
  }
}
