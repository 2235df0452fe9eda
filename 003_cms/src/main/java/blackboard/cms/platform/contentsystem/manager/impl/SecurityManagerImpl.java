package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.impl.BlackboardCourseGroup;
import blackboard.cms.bridelin.impl.BlackboardCourseGroupGroup;
import blackboard.cms.bridelin.impl.BlackboardInstitutionRoleGroup;
import blackboard.cms.xythos.impl.BlackboardUser;
import blackboard.data.Identifiable;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.manager.SecurityManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemService;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.webdav.api.WebdavLogic;
import com.bridelin.webdav.api.WebdavStatus;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Principals of platform objects, the document server context of the current user and the
 * platform's WebDAV OPTIONS answer.
 */
public class SecurityManagerImpl implements SecurityManagerEx
{
  /**
   * @return the principal of a user, or of the members of a course, course group or institution
   *         role; null for other objects
   */
  @Override
  public String getPrincipalIdByObject(Identifiable obj)
  {
    try
    {
      if (obj instanceof User)
      {
        // Users map to their own principal. Courses, groups and portal roles map to the group
        // principal of their members.
        return BlackboardUser.bbUserIdToBridelinPrincipalID(obj.getId());
      }
      if (obj instanceof Course)
      {
        return BlackboardCourseGroup.buildBlackboardCourseGroup((Course) obj).getPrincipalID();
      }
      if (obj instanceof Group)
      {
        return BlackboardCourseGroupGroup.buildBlackboardCourseGroupGroup((Group) obj).getPrincipalID();
      }
      if (obj instanceof PortalRole)
      {
        return BlackboardInstitutionRoleGroup.buildBlackboardInstitutionRoleGroup((PortalRole) obj).getPrincipalID();
      }
    }
    catch (PersistenceException e)
    {
      // Only a failed lookup is logged. It returns null, just as an unsupported object does.
      LogServiceFactory.getInstance().logError("Could not find the principal of " + obj.getId(), e);
    }
    return null;
  }

  @Override
  public void rebuildBridelinContext()
  {
    // This uses the user of the current platform context.
    rebuildBridelinContext(ContextManagerFactory.getInstance().getContext().getUser());
  }

  /**
   * Gives the thread a new document server context for the user.
   */
  @Override
  public void rebuildBridelinContext(User user)
  {
    try
    {
      // The context is built for the user with no extra properties and cached for that user.
      Context context = ContextFactory.create(BlackboardUser.buildBlackboardUser(user), new Properties());
      BridelinContextUtil.cacheContext(context, user);
    }
    catch (BridelinException e)
    {
      // The interface declares no checked exception, so the document server's failure is rethrown
      // unchecked.
      throw new RuntimeException("Could not create a document server context", e);
    }
  }

  /**
   * Answers the OPTIONS request with the document server's WebDAV logic, on the platform's WebDAV
   * path.
   */
  @Override
  public void dispatchWebDAVOptions(HttpServletRequest request, HttpServletResponse response,
                                    ServletContext servletContext) throws IOException
  {
    HTTPContext context = null;
    try
    {
      Properties props = new Properties();
      // The caller's address is passed along for the document server's logging.
      props.put("Bridelin.Logger.IPAddress", request.getRemoteAddr());
      // Both path arguments get the WebDAV servlet path, so the answer describes the platform's
      // WebDAV path rather than the request's own.
      context = ContextFactory.create(request, response, props, ContentSystemService.WEBDAV_SERVLET_PATH,
                                      ContentSystemService.WEBDAV_SERVLET_PATH);
      WebdavStatus status = WebdavLogic.doWebdavMethod(context, WebdavLogic.createWebdavRequest(context, servletContext),
                                                       "OPTIONS", new Properties());
      status.send(context);
    }
    catch (BridelinException e)
    {
      LogServiceFactory.getInstance().logError("WebDAV OPTIONS request failed", e);
      // sendError is not allowed on a committed response, so the error status is sent only before
      // the answer starts.
      if (!response.isCommitted())
      {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
    finally
    {
      // The context is still null here when create threw.
      BridelinContextUtil.rollbackContext(context);
    }
  }

  /**
   * @return the permanent id of the folder or file at the location, or null when there is none
   */
  @Override
  public String findResourceGuid(String location, boolean isFolder) throws PersistenceException
  {
    Context ctx = BridelinContextUtil.getContext();
    try
    {
      FileSystemEntry entry = BridelinFileSystemUtil.loadFileSystemEntryByRequest(location, ctx);
      // A type mismatch counts as absent: a file at the location gives null when a folder was
      // asked for.
      if (entry == null || (entry instanceof FileSystemDirectory) != isFolder)
      {
        return null;
      }
      return entry.getEntryID();
    }
    finally
    {
      // The context is released on every path, including a null result and a thrown exception.
      BridelinContextUtil.releaseContext(ctx);
    }
  }
}
