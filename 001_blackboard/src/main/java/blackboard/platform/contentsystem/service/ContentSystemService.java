package blackboard.platform.contentsystem.service;

import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.contentsystem.manager.DocumentManager;
import blackboard.platform.contentsystem.manager.SearchManager;

/**
 * Public entry point to the Content System; every getter is expected to return a manager, and the
 * wrapper throws when no implementation is loaded, so callers cannot assume a non-null result
 * without one.
 */
@PublicAPI
public interface ContentSystemService extends CorePlatformService, SingletonService
{

  /**
   * Request parameter to disable the file conversion checks.
   */
  public static final String DISABLE_CS_CONVERSION = "disable_cs_conversion";

  /**
   * Webdav context.
   */
  public static final String WEBDAV_CONTEXT  = "bbcswebdav";

  /**
   * Webdav servlet path.
   */
  public static final String WEBDAV_SERVLET_PATH = "/" + WEBDAV_CONTEXT;


  /**
   * Gets the DocumentManager implementation. This is the main interface to the Content System API.
   * 
   * @return the DocumentManager implementation.
   */
  public DocumentManager getDocumentManager();
  
  /**
   * Gets the SecurityManager implementation.
   * 
   * @return the SecurityManager implementation.
   */
  public blackboard.platform.contentsystem.manager.SecurityManager getSecurityManager();
  
  /**
   * Gets the SearchManager implementation.
   * 
   * @return the SearchManager implementation.
   */
  public SearchManager getSearchManager();
}
