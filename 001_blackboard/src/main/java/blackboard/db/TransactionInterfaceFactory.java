package blackboard.db;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

/**
 * Wraps an implementation in a proxy of its interface that runs every method marked
 * {@link Transaction} (on the interface or on the implementation) inside one database transaction
 * of the default database; other methods are called directly.
 */
public final class TransactionInterfaceFactory
{
  private TransactionInterfaceFactory()
  {
  }

  @SuppressWarnings("unchecked")
  public static <T> T getInstance(Class<T> iface, final T impl)
  {
    // equals, hashCode and toString also reach this handler; unless annotated, they go straight to
    // impl.
    return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, new InvocationHandler()
    {
      public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable
      {
        if (!isTransactional(impl, method))
        {
          return call(impl, method, args);
        }
        // A one-element array carries the return value out of the anonymous transaction, which can
        // only capture final locals.
        final Object[] result = new Object[1];
        try
        {
          ConnectionManager.getDefaultInstance().performTransaction(
              new DatabaseTransaction(impl.getClass().getName() + "." + method.getName())
              {
                @Override
                public void run(Connection con) throws PersistenceException, ValidationException
                {
                  try
                  {
                    result[0] = call(impl, method, args);
                  }
                  catch (PersistenceException e)
                  {
                    // The two checked types run may throw, and unchecked failures, pass through
                    // unchanged so that performTransaction rolls back on them.
                    throw e;
                  }
                  catch (ValidationException e)
                  {
                    throw e;
                  }
                  catch (RuntimeException e)
                  {
                    throw e;
                  }
                  catch (Error e)
                  {
                    throw e;
                  }
                  catch (Throwable t)
                  {
                    // a checked exception the transaction cannot carry: roll back and wrap it
                    throw new PersistenceRuntimeException(t);
                  }
                }
              });
        }
        catch (PersistenceException | ValidationException e)
        {
          throw declaredOrUnchecked(method, e);
        }
        // Null for void methods as well as when the method returned null.
        return result[0];
      }
    });
  }

  /**
   * @return the method's own unchecked failure, which the transaction wrapped; else the exception itself when the
   *         method declares it, else an unchecked persistence exception with its message, so that the caller gets it
   *         instead of an {@link java.lang.reflect.UndeclaredThrowableException}
   */
  private static Exception declaredOrUnchecked(Method method, Exception e)
  {
    if (e.getCause() instanceof RuntimeException)
    {
      return (RuntimeException) e.getCause();
    }
    for (Class<?> declared : method.getExceptionTypes())
    {
      if (declared.isInstance(e))
      {
        return e;
      }
    }
    return new PersistenceRuntimeException(e.getMessage(), e);
  }

  private static boolean isTransactional(Object impl, Method method)
  {
    if (method.isAnnotationPresent(Transaction.class))
    {
      return true;
    }
    try
    {
      // @Inherited has no effect on method annotations, so the implementation's method is looked
      // up by signature. getMethod finds only public methods.
      return impl.getClass().getMethod(method.getName(), method.getParameterTypes())
          .isAnnotationPresent(Transaction.class);
    }
    catch (NoSuchMethodException e)
    {
      // No public method with that signature on the implementation means not transactional.
      return false;
    }
  }

  private static Object call(Object impl, Method method, Object[] args) throws Throwable
  {
    try
    {
      return method.invoke(impl, args);
    }
    catch (InvocationTargetException e)
    {
      // Unwrapping gives callers the target's own exception instead of InvocationTargetException.
      throw e.getCause();
    }
  }
}
