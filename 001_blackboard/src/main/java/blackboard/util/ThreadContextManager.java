package blackboard.util;

/**
 * Keeps one object per thread (a thread context), optionally inherited by the threads a thread
 * starts.
 */
public class ThreadContextManager
{
  private final ThreadLocal<Object> _context;

  /**
   * @param inheritable true if threads started by a thread see its context
   */
  public ThreadContextManager( boolean inheritable )
  {
    // An inheritable context is handed to a child thread when that thread is created. Pool threads
    // keep the context of whichever thread created them, and later attaches in the parent do not
    // reach them.
    _context = inheritable ? new InheritableThreadLocal<Object>() : new ThreadLocal<Object>();
  }

  /**
   * Sets the current thread's context.
   */
  public void attachThreadContext( Object context )
  {
    _context.set( context );
  }

  /**
   * @return the current thread's context, or null if none is attached.
   */
  public Object getThreadContext()
  {
    return _context.get();
  }
}
