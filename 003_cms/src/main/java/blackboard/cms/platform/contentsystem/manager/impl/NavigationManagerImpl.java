package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.platform.contentsystem.data.ContentSystemResourceURL;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.manager.NavigationManager;
import blackboard.platform.contentsystem.service.ContentSystemService;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.UserData;
import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;
import blackboard.platform.servlet.SessionCookieUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.util.api.ServletUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Navigation of the content collection pages: the view the request and the user's preferences
 * ask for, the picker URLs and the WebDAV URLs of resources.
 */
public class NavigationManagerImpl implements NavigationManager
{
  /** Request parameters of the collection pages, set by the picker URLs built here. */
  public static final String PARAM_EMBEDDED = "embedded";
  public static final String PARAM_PICKER = "picker";
  public static final String PARAM_PICKER_TYPE = "pickerType";
  public static final String PARAM_MIME_TYPE = "mimeType";
  public static final String PARAM_LOCATION = "location";
  public static final String PARAM_RESTRICT_ROOT = "restrictRoot";
  public static final String PARAM_ADVANCED_SEARCH = "advancedSearch";
  public static final String PARAM_WINDOW_PROPERTIES = "windowProperties";

  /** The collection page of the content system's web application. */
  public static final String PICKER_PAGE = BridelinData.getWebuiPrefix() + "/execute/navigateCollection";

  private static Context getContext()
  {
    return ContextManagerFactory.getInstance().getContext();
  }

  private static String getParameter(String name)
  {
    Context ctx = getContext();
    // Outside a request, every request-driven flag here reads as false because the parameter is
    // null.
    return ctx.hasRequestContext() ? ctx.getRequestParameter(name) : null;
  }

  private static UserDataService getUserData()
  {
    return UserDataServiceFactory.getInstance();
  }

  @Override
  public boolean isEmbeddedView()
  {
    // A picker page always counts as embedded, even without the embedded parameter; a missing
    // parameter parses as false.
    return Boolean.parseBoolean(getParameter(PARAM_EMBEDDED)) || isPicker();
  }

  @Override
  public boolean isAdvancedView()
  {
    // Embedded and picker pages never show the advanced view, even when the user's stored
    // preference asks for it.
    return canShowAdvancedView() && !isEmbeddedView();
  }

  @Override
  public boolean canShowAdvancedView()
  {
    // A user with no stored preference gets the basic view.
    String view = getUserData().getString(FM_VIEW_OPTIONS_KEY, UserDataService.Scope.PERMANENT, ViewOption.BASIC.name());
    return ViewOption.ADVANCED.name().equals(view);
  }

  @Override
  public boolean displayAdvancedSearch()
  {
    return ContentSystemSettings.Tool.Search.isAvailable() && Boolean.parseBoolean(getParameter(PARAM_ADVANCED_SEARCH));
  }

  @Override
  public boolean isPicker()
  {
    return Boolean.parseBoolean(getParameter(PARAM_PICKER));
  }

  @Override
  public boolean isExcludeFolderPicker()
  {
    return isPicker() && PickerType.EXCLUDE_FOLDER.name().equals(getParameter(PARAM_PICKER_TYPE));
  }

  @Override
  public boolean isFolderPicker()
  {
    return isPicker() && PickerType.FOLDER.name().equals(getParameter(PARAM_PICKER_TYPE));
  }

  @Override
  public String getPickerURL(PickerType pickerType, boolean restrictRoot)
  {
    return getPickerURL(pickerType, null, null, restrictRoot);
  }

  /**
   * @return the collection page as a picker of the type, starting at the location (the location
   *         of the context when none is given)
   */
  @Override
  public String getPickerURL(PickerType pickerType, MimeType mimeType, String location, boolean restrictRoot)
  {
    // An empty location falls back to the context's location; if that is empty too, the location
    // parameter is left out.
    if (StringUtil.isEmpty(location))
    {
      location = new DocumentManagerImpl().getLocationByContext();
    }
    // Example: PICKER_PAGE?picker=true&pickerType=FOLDER&restrictRoot=false when there is no MIME
    // type and no location.
    StringBuilder url = new StringBuilder(PICKER_PAGE);
    // This makes isPicker, and so isEmbeddedView, true on the page this URL opens.
    url.append('?').append(PARAM_PICKER).append("=true");
    url.append('&').append(PARAM_PICKER_TYPE).append('=').append(pickerType.name());
    if (mimeType != null)
    {
      url.append('&').append(PARAM_MIME_TYPE).append('=').append(mimeType.name());
    }
    if (StringUtil.notEmpty(location))
    {
      // The location is encoded so characters such as '&' or spaces cannot split the query.
      url.append('&').append(PARAM_LOCATION).append('=').append(UrlUtil.encodeUrl(location));
    }
    // The restrictRoot parameter is always written, including when it is false.
    url.append('&').append(PARAM_RESTRICT_ROOT).append('=').append(restrictRoot);
    return url.toString();
  }

  @Override
  public String getPickerURL(PickerType pickerType)
  {
    return getPickerURL(pickerType, null, null, false);
  }

  /**
   * @return true when the window properties ask for resources to be created from the page
   */
  @Override
  public boolean hasDynamicCreation(String windowProperties)
  {
    return windowProperties != null && windowProperties.contains("dynamicCreation=true");
  }

  @Override
  public String getFrameViewUrl(String windowProperties)
  {
    String location = getParameter(PARAM_LOCATION);
    if (StringUtil.isEmpty(location))
    {
      location = new DocumentManagerImpl().getLocationByContext();
    }
    // There is no location from either the request or the context, so there is no page to frame.
    if (StringUtil.isEmpty(location))
    {
      return null;
    }
    StringBuilder url = new StringBuilder(PICKER_PAGE).append('?').append(PARAM_LOCATION).append('=')
        .append(UrlUtil.encodeUrl(location));
    if (StringUtil.notEmpty(windowProperties))
    {
      url.append('&').append(PARAM_WINDOW_PROPERTIES).append('=').append(UrlUtil.encodeUrl(windowProperties));
    }
    return url.toString();
  }

  @Override
  public boolean isListView()
  {
    return ListIconViewOption.LIST.name().equals(
        getUserData().getString(FM_LIST_ICON_OPTIONS_KEY, UserDataService.Scope.PERMANENT, ListIconViewOption.LIST.name()));
  }

  @Override
  public boolean isPickerInListView()
  {
    return ListIconViewOption.LIST.name().equals(
        getUserData().getString(FM_PICKER_LIST_ICON_OPTIONS_KEY, UserDataService.Scope.PERMANENT,
                                ListIconViewOption.LIST.name()));
  }

  /**
   * @return the names of the top level folders the user may read
   */
  @Override
  public List<String> getTopLevelFolders()
  {
    List<String> result = new ArrayList<String>();
    com.bridelin.security.api.Context ctx = BridelinContextUtil.getContext();
    try
    {
      for (String name : BridelinData.getTLDBaseDirNames())
      {
        // Only names that load as a directory for this request's security context are listed;
        // other names are skipped.
        if (BridelinFileSystemUtil.loadFileSystemEntryByRequest(name, ctx) instanceof FileSystemDirectory)
        {
          result.add(name);
        }
      }
      for (FileSystemDirectory dir : BridelinFileSystemUtil.getOtherContentTLDirectoriesFromRoot(
          BridelinData.getVirtualServer(), ctx))
      {
        result.add(dir.getName());
      }
    }
    catch (BridelinException e)
    {
      LogServiceFactory.getInstance().logError("Could not list the top level folders", e);
    }
    finally
    {
      // The context is released on every path, including after an exception.
      BridelinContextUtil.releaseContext(ctx);
    }
    return result;
  }

  @Override
  public UserData getIconViewThumbnailSize(boolean isPicker)
  {
    String key = isPicker ? FM_PICKER_ICON_VIEW_THUMBNAIL_SIZE_KEY : FM_ICON_VIEW_THUMBNAIL_SIZE_KEY;
    // The returned entry carries the key it was read from, either the picker key or the normal
    // key, with NORMAL as the default size.
    String size = getUserData().getString(key, UserDataService.Scope.PERMANENT, ThumbnailSize.NORMAL.getSize());
    return new UserData(key, size, UserDataService.Scope.PERMANENT);
  }

  @Override
  public boolean isUploadMultipleView()
  {
    return UploadFilesViewOption.MULTIPLE.name().equals(
        getUserData().getString(FM_UPLOAD_MULTIPLE_OPTIONS_KEY, UserDataService.Scope.PERMANENT,
                                UploadFilesViewOption.SINGLE.name()));
  }

  @Override
  public ResourceURL parseResourceLocation(String location)
  {
    return new ContentSystemResourceURL(location);
  }

  @Override
  public String getWebDAVUrl(String location)
  {
    // The location is made HTTP-safe before it is appended to the servlet path.
    return ContentSystemService.WEBDAV_SERVLET_PATH + ServletUtil.string2HttpSafe(location);
  }

  /**
   * @return the URL of the version; the latest one for {@link ResourceURL#NON_VERSIONED}
   */
  @Override
  public String getWebDAVUrl(String location, int version)
  {
    String url = getWebDAVUrl(location);
    // Example: version 3 gives the WebDAV URL plus "?version=3".
    return version == ResourceURL.NON_VERSIONED ? url : url + "?version=" + version;
  }

  /**
   * @return the label of the collection in the current view
   */
  @Override
  public String getContentCollectionLabel()
  {
    return LocalizationUtil.getBundleString("cs_navigation", isAdvancedView() ? "content.collection.label.advanced"
                                                                               : "content.collection.label");
  }

  /**
   * @return the session cookie of the request, to hand to the content system's WebDAV path; one
   *         that expires it when remove is true
   */
  @Override
  public Cookie getContentSessionCookie(boolean remove)
  {
    Context ctx = getContext();
    if (!ctx.hasRequestContext())
    {
      return null;
    }
    HttpServletRequest request = ctx.getRequest();
    String sessionId = SessionCookieUtil.getSessionId(request, ctx.getSession());
    // A request without a session yields no cookie.
    if (sessionId == null)
    {
      return null;
    }
    // The Secure flag follows the request, so the cookie is marked secure only when the request
    // came over HTTPS.
    Cookie cookie = SessionCookieUtil.buildSessionCookie(sessionId, request.isSecure());
    if (remove)
    {
      // A max age of zero tells the browser to delete the cookie.
      cookie.setMaxAge(0);
    }
    return cookie;
  }
}
