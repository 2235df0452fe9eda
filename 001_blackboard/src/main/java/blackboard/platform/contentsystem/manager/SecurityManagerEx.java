package blackboard.platform.contentsystem.manager;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This adds session context rebuilding and WebDAV handling to SecurityManager.
 */
public interface SecurityManagerEx extends SecurityManager
{
  /**
   * Attribute key stored in the HTTP Request object. This key can reference the resource guid corresponding to
   * a webdav request
   */
  public static final String RESOURCE_GUID = "resource-calcd-guid";

  /**
   * Rebuild the Bridelin session context.
   */
  public void rebuildBridelinContext();

  /**
   * Rebuild the Bridelin session context.
   * 
   * @param user
   *          Set the Bridelin execution user
   */
  public void rebuildBridelinContext(User user);

  /**
   * Dispatch a WebDav OPTIONS request
   * 
   * @param request
   * @param response
   * @param servletContext
   */
  public void dispatchWebDAVOptions(HttpServletRequest request, HttpServletResponse response,
      ServletContext servletContext) throws IOException;

  /**
   * This looks up the guid for a location. isFolder tells the lookup whether the location is a
   * folder or a file, so passing the wrong value can miss the resource.
   */
  public String findResourceGuid(String location, boolean isFolder) throws PersistenceException;
}
