package blackboard.servlet.tags.ajax.facade;

import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.workctx.WorkContext;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Base for DWR facades. Its helpers set course, group or work context on the Context that
 * ContextManagerFactory returns for the current call.
 */
public abstract class BaseDWRFacade
{

  /**
   * This header field is added to each DWR request to identify the referer URL for the parent page.  This can be different than the url
   * of the DWR call.
   */
  public static final String REQUEST_HEADER_FIELD = "DWR-Referer-URL";

  /**
   * Initialize a course context with the course id - to be used by DWR clients
   * @param coursePk1
   */
  protected Context initCourseContext(final long coursePk1)
  {
    try
    {
      // PersistenceException from parsing the pk is rethrown unchecked, so a malformed id fails
      // the whole call.
      Id courseId = Id.generateId(Course.DATA_TYPE, coursePk1);
      return initCourseContext(courseId);
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException("cannot generate courseId", e);
    }
  }

  /**
   * Initialize a course context with the course id - to be used by DWR clients
   * @param courseIdStr
   */
  protected Context initCourseContext(final String courseIdStr)
  {
    try
    {
      Id courseId = Id.generateId(Course.DATA_TYPE, courseIdStr);
      return initCourseContext(courseId);
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException("cannot generate courseId", e);
    }
  }

  /**
   * Initialize a course context with the course id - to be used by DWR clients
   * @param courseId
   */
  protected Context initCourseContext(final Id courseId)
  {
    // The cast is needed because setCourseId is on ContextImpl, not Context. An invalid id leaves
    // the context unchanged, and it is still returned.
    ContextImpl context = (ContextImpl) ContextManagerFactory.getInstance().getContext();
    if (Id.isValid(courseId))
    {
      context.setCourseId(courseId);
    }
    return context;
  }

  /**
   * Initialize a group context with the group id - to be used by DWR clients
   * @param groupId
   */
  protected Context initGroupContext(final Id groupId)
  {
    // The same cast and invalid-id rule as initCourseContext apply here.
    ContextImpl context = (ContextImpl) ContextManagerFactory.getInstance().getContext();
    if (Id.isValid(groupId))
    {
      context.setGroupId(groupId);
    }
    return context;
  }

  /**
   * Initialize a work context with the work context id - to be used by DWR clients.
   * 
   * @param workContextId
   */
  protected Context initWorkContext(final String workContextId)
  {
    try
    {
      Id wcId = Id.generateId(WorkContext.DATA_TYPE, workContextId);
      return initWorkContext(wcId);
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException("cannot generate work context Id: " + workContextId, e);
    }
  }

  /**
   * Initialize a work context with the work context id - to be used by DWR clients.
   * 
   * @param workContextId
   */
  protected Context initWorkContext(final Id workContextId)
  {
    // The context is read back after refreshContext, so the caller gets it as refreshed for this
    // id.
    ContextManagerFactory.getInstance().refreshContext(workContextId);
    return ContextManagerFactory.getInstance().getContext();
  }


  /**
   * Static helper method to parse a request's headers to see if the referer url has a course and/or group id; if so we initialize the context.
   * 
   * @param request
   */
  public static void initContextFromRequestHeader(HttpServletRequest request)
  {
    // Course and group are handled independently, so either, both or neither may be set. If
    // parsing the group id throws, the course id has already been applied.
    ContextImpl context = (ContextImpl) ContextManagerFactory.getInstance().getContext();
    String refererUrlStr = request.getHeader(REQUEST_HEADER_FIELD);
    // try course id
    String courseIdStr = UrlUtil.getRequestParameter(refererUrlStr, "course_id");
    // An absent or empty course_id is skipped silently; only a parse failure throws.
    if (StringUtil.notEmpty(courseIdStr))
    {
      try
      {
        Id courseId = Id.generateId(Course.DATA_TYPE, courseIdStr);
        if (Id.isValid(courseId))
        {
          context.setCourseId(courseId);
        }
      }
      catch (PersistenceException e)
      {
        throw new RuntimeException("Unable to initalize context with course id:" + courseIdStr, e);
      }
    }
    // check for group id too
    String groupIdStr = UrlUtil.getRequestParameter(refererUrlStr, "group_id");
    if (StringUtil.notEmpty(groupIdStr))
    {
      try
      {
        Id groupId = Id.generateId(Group.DATA_TYPE, groupIdStr);
        if (Id.isValid(groupId))
        {
          context.setGroupId(groupId);
        }
      }
      catch (PersistenceException e)
      {
        throw new RuntimeException("Unable to initalize context with group id:" + groupIdStr, e);
      }
    }
  }

}
