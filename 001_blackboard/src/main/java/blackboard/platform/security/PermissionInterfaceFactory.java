package blackboard.platform.security;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * A factory used to create the interfaces between System Plugins and the Blackboard Learn application.
 * 
 * Methods carrying the PluginPermission annotation are checked against that permission and then called
 * with the use of the AccessController.
 *
 */
public class PermissionInterfaceFactory
{

  /**
   * Wraps a source with a call to an interface. Method calls that contain the PluginPermission
   * annotation will verify approval and then invoke the wrapped method in a privileged block.
   * 
   * @param interf The interface to wrap the source with.
   * @param impl The object who's interface is being defined.
   * @return A version of <T> that has been wrapped in a PluginPermission annotation processor.
   */
  public static <T> T wrap(Class<T> interf, T impl)
  {

    // The proxy implements only this interface, so methods of impl that are not declared on it
    // cannot be reached through the result.
    Class<?>[] interfs = new Class<?>[1];
    interfs[0] = interf;

    // The proxy is defined in impl's class loader. interf must be visible from that loader, or
    // newProxyInstance throws IllegalArgumentException.
    @SuppressWarnings("unchecked")
    T wrappedImpl = (T) Proxy.newProxyInstance(impl.getClass().getClassLoader(), interfs, new PermissionHandler(impl));

    return wrappedImpl;
  }

  /**
   * A permission handler to assist in allowing objects to be wrapped for PluginPermission annotations.
   *
   */
  private static final class PermissionHandler implements InvocationHandler
  {
    private final Object _target;

    public PermissionHandler(Object target)
    {
      _target = target;
    }

    public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable
    {
      // The proxy passes the interface Method, so the annotation is read from the interface
      // declaration. Annotations on impl's own method are not seen.
      PluginPermission requires = method.getAnnotation(PluginPermission.class);

      // Unannotated methods run directly under the caller's own permissions, with no check and no
      // privileged block.
      if(null == requires) return invokeMethod(method, args);

      Permission perm = PermissionParser
          .buildPermissionObject(requires.type(), requires.name(), requires.actions());

      if(null == perm) throw new IllegalStateException("Could not apply permission: " + requires);

      // The check runs against the caller's stack before any elevation. A denial throws here and
      // the target is never invoked.
      SecurityUtil.checkPermission(perm);

      // Checked exceptions from the target come out of doPrivileged wrapped in
      // PrivilegedActionException. Runtime exceptions and errors pass through unchanged.
      try
      {
        return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
        {
          public Object run() throws Exception
          {
            return invokeMethod(method, args);
          }
        });
      }
      catch(PrivilegedActionException err)
      {
        throw err.getException();
      }
    }

    private Object invokeMethod(Method method, Object[] args) throws Exception
    {
      try
      {
        return method.invoke(_target, args);
      }
      catch(InvocationTargetException err)
      {
        // The reflection wrapper is stripped, so callers see the target's own exception as they
        // would from a direct call. A null or non-Exception cause rethrows the wrapper.
        Throwable cause = err.getCause();

        // Handle Errors
        if(cause instanceof Error)
        {
          throw (Error) cause;
        }
        // Handle Exceptions
        else if(cause instanceof Exception)
        {
          throw (Exception) cause;
        }

        throw err;
      }
    }
  }
}
