package blackboard.platform.contentsystem.manager;

import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.session.UserData;

import java.util.List;

import javax.servlet.http.Cookie;

/**
 * This interface holds file manager view state for the current request: view and picker modes,
 * picker URLs, thumbnail preferences and location parsing.
 */
public interface NavigationManager
{
  /**
   * These keys name stored user preferences and request flags, and they must stay stable so
   * existing saved preferences can still be found.
   */
  public String FM_VIEW_OPTIONS_KEY = "fm.view.options";
  public String FM_LIST_ICON_OPTIONS_KEY = "fm.view.list.icon.options";
  public String FM_PICKER_LIST_ICON_OPTIONS_KEY = "fm.picker.view.list.icon.options";
  public String REQ_SUPPRESS_PALETTE = "req.suppress.palette";
  public String FM_ICON_VIEW_THUMBNAIL_SIZE_KEY = "fm.icon.view.thumbnail.size";
  public String FM_PICKER_ICON_VIEW_THUMBNAIL_SIZE_KEY = "fm.picker.icon.view.thumbnail.size";
  public String FM_UPLOAD_MULTIPLE_OPTIONS_KEY = "fm.upload.multiple.options";

  /**
   * ADVANCED and BASIC are the values stored for FM_VIEW_OPTIONS_KEY.
   */
  public enum ViewOption
  {
    ADVANCED, BASIC;
  }

  public enum ListIconViewOption
  {
    LIST, ICON;
  }

  public enum UploadFilesViewOption
  {
    SINGLE, MULTIPLE;
  }

  /**
   * Each size carries a digit string, from "1" for XSMALL to "5" for XLARGE, and that string is
   * the stored value. Changing a digit orphans existing preferences.
   */
  public enum ThumbnailSize
  {
    XSMALL("1"), SMALL("2"), NORMAL("3"), LARGE("4"), XLARGE("5");
    private final String _size;

    ThumbnailSize(String size) { _size = size; }

    public String getSize() { return _size; }
  }

  /**
   * PickerType selects what a picker may return. VERSIONED, for example, is distinct from plain
   * FILE.
   */
  public enum PickerType
  {
    VERSIONED, FILE, FOLDER, FILE_AND_FOLDER, EXCLUDE_FOLDER
  }

  public enum MimeType
  {
    AUDIO, IMAGE, VIDEO
  }

  /**
   * True if this is a navigation request performed inside a dialog
   *
   * @return
   */
  public boolean isEmbeddedView();

  /**
   * True if the advanced view is active
   *
   * @return
   */
  public boolean isAdvancedView();

  /**
   * Is Advanced View preference set for the user. This does not indicate an active result is displayed
   *
   * @return
   */
  public boolean canShowAdvancedView();

  /**
   * True if the advanced search should be displayed
   *
   * @return
   */
  public boolean displayAdvancedSearch();

  /**
   * True if this is a picker navigation request
   *
   * @return
   */
  public boolean isPicker();

  /**
   * This is true for an EXCLUDE_FOLDER picker request, as opposed to the folder picker checked by
   * isFolderPicker.
   */
  public boolean isExcludeFolderPicker();

  /**
   * True if this is a folder picker navigation request
   * 
   * @return boolean
   */
  public boolean isFolderPicker();

  /**
   * Get the VTBE Picker URL depending on the context
   * 
   * @return VTBE picker URL
   */
  public String getPickerURL(PickerType pickerType, boolean restrictRoot);

  /**
   * Get the VTBE Picker URL depending on the context
   * 
   * @param location
   *          the location to pick a file
   * @return VTBE picker URL
   */
  public String getPickerURL(PickerType pickerType, MimeType mimeType, String location, boolean restrictRoot);

  /**
   * Get the VTBE Picker URL depending on the picker type
   * 
   * @param pickerType
   *          the picker type
   * @return VTBE picker URL
   */
  public String getPickerURL(PickerType pickerType);

  /**
   * Returns true if this request has a context that awaits new resource creation
   *
   * @return true if the request picker/link allows resource creation
   */
  public boolean hasDynamicCreation(String windowProperties);

  /**
   * Get the frame view url providing there is some valid context
   *
   * @param windowProperties
   *          The window properties
   * @return A frame view URL
   */
  public String getFrameViewUrl(String windowProperties);

  /**
   * @return boolean indicating whether the mode is list view.
   */
  public boolean isListView();

  /**
   * @return boolean indicating whether the mode is list view in a picker.
   */
  public boolean isPickerInListView();

  /**
   * Return the top level folder names based on permissions
   *
   * @return
   */
  public List<String> getTopLevelFolders();

  /**
   * Gets the thumbnail image size for the User.
   *
   * @return thumbnail size the user has selected.
   */
  public UserData getIconViewThumbnailSize(boolean isPicker);

  /**
   * @return boolean indicating whether the mode is multiple.
   */
  public boolean isUploadMultipleView();

  /**
   * Will parse the location and return an object containing the resource properties
   *
   * @param location
   *          The location to parse
   * @return
   */
  public ResourceURL parseResourceLocation(String location);

  /**
   * Gets the URL that may be used to access the resource using WebDAV
   *
   * @param location
   *          The resource's location
   * @return the URL to access the resource
   */
  public String getWebDAVUrl(String location);

  /**
   * The get the label for the Content Collection based on the current view option.
   *
   * @return The Content Collection Label.
   */
  public String getContentCollectionLabel();

  /**
   * Gets the URL that may be used to access the resource using WebDAV
   *
   * @param location
   *          The resource's location
   * @param version
   *          The associated resource version
   * @return the URL to access the resource
   */
  public String getWebDAVUrl(String location, int version);

  /**
   * Return the Session Cookie for content system.
   *
   * @return
   */
  public Cookie getContentSessionCookie(boolean remove);
}
