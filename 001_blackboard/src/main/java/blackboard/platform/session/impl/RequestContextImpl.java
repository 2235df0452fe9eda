package blackboard.platform.session.impl;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.session.CourseContext;
import blackboard.platform.session.UserContext;

/**
 * The deprecated user and course view of a session: the user is the session's; the course is the
 * one of the current context.
 */
public class RequestContextImpl implements UserContext, CourseContext
{
  private BbSessionImpl _session;

  public void setBbSession(BbSessionImpl session)
  {
    _session = session;
  }

  public Id getUserId()
  {
    // Without a session, the user id is UNSET_ID and the user is null, rather than an exception.
    return (_session == null) ? Id.UNSET_ID : _session.getUserId();
  }

  public User getUser() throws KeyNotFoundException, PersistenceException
  {
    return (_session == null) ? null : _session.getCachedUser();
  }

  public Id getCourseId()
  {
    // The course comes from the context manager's current context, not from the session, so
    // setBbSession has no effect on it.
    return ContextManagerFactory.getInstance().getContext().getCourseId();
  }

  public Course getCourse() throws KeyNotFoundException, PersistenceException
  {
    return ContextManagerFactory.getInstance().getContext().getCourse();
  }
}
