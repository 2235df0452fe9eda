package blackboard.cms.bridelin.module;

import blackboard.platform.contentsystem.service.ContentSystemService;

import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.webApplication.WebApplicationModuleBase;
import com.bridelin.storageServer.api.webApplication.WebApplicationModuleInternalException;
import com.bridelin.util.api.ServletUtil;

/**
 * The document server's web application module of the content system: the accounts it
 * initialises are those of the platform's users, and its entries are reached through the
 * platform's WebDAV path.
 */
public class ContentSystemWebAppModule extends WebApplicationModuleBase
{
  /**
   * Passed to WebApplicationManager.create as the class that implements the module.
   */
  public static final String WEB_APP_MODULE_IMPL_NAME = ContentSystemWebAppModule.class.getName();

  /** The module's name: that of the content system's installable module, as the server's upgrades use it. */
  public static final String WEB_APP_MODULE_NAME = ContentSystemModule.class.getName();

  /**
   * The constructor the document server calls by reflection when it loads its modules.
   */
  public ContentSystemWebAppModule(int id, String name, boolean p_protected, String principalManager,
                             String sessionManager) throws WebApplicationModuleInternalException
  {
    // The base constructor takes its arguments in a different order: the session manager comes
    // first, and the name follows p_protected.
    super(sessionManager, id, p_protected, name, principalManager);
  }

  /**
   * @return the platform's WebDAV URL of the entry, e.g. "/bbcswebdav/courses/c1/a%20b.txt"
   */
  @Override
  public String getEntryNameForURL(FileSystemEntry entry)
  {
    // The entry name is made HTTP-safe before it is appended, so a space becomes "%20".
    return ContentSystemService.WEBDAV_SERVLET_PATH + ServletUtil.string2HttpSafe(entry.getName());
  }
}
