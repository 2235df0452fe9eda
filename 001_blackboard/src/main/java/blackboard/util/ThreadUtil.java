package blackboard.util;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.Callable;

public class ThreadUtil
{
  //ThreadUtil is an uninstantiable utility class of static methods
  private ThreadUtil() {}

  /**
   * Call-back style method for executing your code using another ClassLoader as the {@link Thread#getContextClassLoader() context classloader}.
   * Context classloader is restored back to the original loader that was present before the <code>callback</code> was invoked. 
   * <p>
   * <b>Note:</b> <code>callback</code> is invoked using the original thread.
   * <p>
   * <b>Note:</b> <code>callback</code> is evaluated as a {@link PrivilegedExceptionAction} so you can run code in a privileged method.
   *
   * @param <T> The return type of your callback
   * @param callback Method which you want to get invoked (using a privileged call) with a context classloader of the <code>classLoader</code>
   * @param classLoader the classloader to temporarily set as the context classloader
   * @return the return value of <code>callback</code>
   * @throws Exception <b>if</b> <code>callback</code> throws an <code>Exception</code>
   */
  public static <T> T callWithContextClassLoader(final Callable<T> callback, final ClassLoader classLoader) throws Exception
  {
    // The current loader is captured before the callback runs, so the thread ends up with the
    // loader it had on entry.
    return callWithContextClassLoader(callback, classLoader, Thread.currentThread().getContextClassLoader());
  }
  
  /**
   * Call-back style method for executing your code using another ClassLoader as the {@link Thread#getContextClassLoader() context classloader}.
   * Context classloader is restored back to the <code>finalLoader</code> after the <code>callback</code> was invoked. 
   * <p>
   * <b>Note:</b> <code>callback</code> is invoked using the original thread.
   * <p>
   * <b>Note:</b> <code>callback</code> is evaluated as a {@link PrivilegedExceptionAction} so you can run code in a privileged method.
   *
   * @param <T> The return type of your callback
   * @param callback Method which you want to get invoked (using a privileged call) with a context classloader of the <code>classLoader</code>
   * @param classLoader the classloader to temporarily set as the context classloader
   * @param finalLoader the classloader to set as the context classloader afterwards
   * @return the return value of <code>callback</code>
   * @throws Exception <b>if</b> <code>callback</code> throws an <code>Exception</code>
   */
  public static <T> T callWithContextClassLoader(final Callable<T> callback, final ClassLoader classLoader, final ClassLoader finalLoader) throws Exception
  {
    try
    {
      // doPrivileged runs the action on the calling thread, so the loader change affects only this
      // thread.
      return AccessController.doPrivileged(new PrivilegedExceptionAction<T>()
      {
        @Override public T run() throws Exception
        {
          try
          {
            // The loader is set inside the try, so the finally block restores finalLoader even
            // when setting or calling fails. The restored loader is always finalLoader, not
            // whatever the callback may have set.
            Thread.currentThread().setContextClassLoader(classLoader);
            return callback.call();
          } finally
          {
            //restore context classloader
            Thread.currentThread().setContextClassLoader(finalLoader);
          }
        }
      });
    } catch (PrivilegedActionException e)
    { //unwrap our callback's exception and rethrow
      // Checked exceptions from the callback arrive wrapped in PrivilegedActionException.
      // Unwrapping rethrows the callback's own exception, while unchecked exceptions and errors
      // pass through doPrivileged unwrapped.
      throw e.getException();
    }
  }
}
