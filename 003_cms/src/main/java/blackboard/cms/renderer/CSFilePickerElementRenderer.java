package blackboard.cms.renderer;

import blackboard.platform.contentsystem.manager.NavigationManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.servlet.data.FilePickerElementRenderer;

/**
 * The content system part of a file picker: offered when the content system is on and the user
 * may use it. The picker's page reads the settings back (as "csRenderer") to draw the button that
 * opens the collection picker at {@link #getPickerUrl()}.
 */
public class CSFilePickerElementRenderer implements FilePickerElementRenderer
{
  /**
   * The page reads these settings back through the getters below. The getter names, e.g.
   * getIsFileOnly, set the property names it sees.
   */
  private boolean _isFileOnly;
  private String _principal;
  private String _formName;
  private String _pickerName;
  private String _javascriptCallback;
  private boolean _alwaysMakePublic;
  private boolean _hideTextElement;

  @Override
  public boolean isEnabled()
  {
    ContentSystemServiceEx service = ContentSystemServiceExFactory.getInstance();
    // Off unless the content system is on and the file manager is available to the context's user.
    return service.isContentSystemEnabled() && service.isFileManagerAvailableToUser();
  }

  /**
   * @return the collection picker for files only, or for files and folders
   */
  public String getPickerUrl()
  {
    // _isFileOnly defaults to false, so an unset renderer opens the picker for files and folders.
    return ContentSystemServiceExFactory.getInstance().getNavigationManager()
        .getPickerURL(_isFileOnly ? NavigationManager.PickerType.FILE : NavigationManager.PickerType.FILE_AND_FOLDER);
  }

  @Override
  public void setIsFileOnly(boolean isFileOnly)
  {
    _isFileOnly = isFileOnly;
  }

  public boolean getIsFileOnly()
  {
    return _isFileOnly;
  }

  @Override
  public void setPrincipal(String principal)
  {
    _principal = principal;
  }

  public String getPrincipal()
  {
    return _principal;
  }

  @Override
  public void setFormName(String formName)
  {
    _formName = formName;
  }

  public String getFormName()
  {
    return _formName;
  }

  @Override
  public void setPickerName(String pickerName)
  {
    _pickerName = pickerName;
  }

  public String getPickerName()
  {
    return _pickerName;
  }

  @Override
  public void setJavascriptCallback(String javascriptCallback)
  {
    _javascriptCallback = javascriptCallback;
  }

  public String getJavascriptCallback()
  {
    return _javascriptCallback;
  }

  @Override
  public void setAlwaysMakePublic(boolean alwaysMakePublic)
  {
    _alwaysMakePublic = alwaysMakePublic;
  }

  public boolean getAlwaysMakePublic()
  {
    return _alwaysMakePublic;
  }

  @Override
  public void setHideTextElement(boolean hideTextElement)
  {
    _hideTextElement = hideTextElement;
  }

  public boolean getHideTextElement()
  {
    return _hideTextElement;
  }
}
