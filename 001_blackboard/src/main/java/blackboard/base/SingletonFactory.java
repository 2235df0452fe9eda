/*
 * Builds factories that return one fixed instance, given directly, created from a class or class
 * name, or wrapped through TransactionInterfaceFactory. The class-name and class overloads both
 * end in the instance overload, and reflection failures are rethrown as RuntimeException.
 */
package blackboard.base;

import blackboard.db.TransactionInterfaceFactory;

public class SingletonFactory<T> implements IFactory<T>
{  
  @SuppressWarnings("unchecked")
  public static <S> IFactory<S> getFactory(String className)
  {
    try
    {
      // Unchecked cast: the named class is not checked against S here.
      Class<S> implClazz = (Class<S>)Class.forName(className);
      return getFactory(implClazz);
    }
    catch (ClassNotFoundException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  public static <S> IFactory<S> getFactory(Class<? extends S> implClazz)
  {
    try
    {
      // Needs an accessible no-argument constructor, and each call creates a separate instance.
      S instance = implClazz.newInstance();
      return getFactory(instance);
    }
    catch (InstantiationException e)
    {
      throw new RuntimeException(e);
    }
    catch (IllegalAccessException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  public static <S> IFactory<S> getFactory(S instance)
  {
    return new SingletonFactory<S>(instance);
  }
  
  public static <S> IFactory<S> getTransactionWrappedFactory(Class<S> interfClazz, S instance)
  {
    // The factory then holds the wrapper, not the given instance.
    S wrappedInstance = TransactionInterfaceFactory.getInstance(interfClazz,
        instance);
    return getFactory(wrappedInstance);
  }
  

  private final T _singletonInstance;
  
  private ThreadLocal<T> _threadInstance;
  
  private SingletonFactory(T instance)
  {
    _singletonInstance = instance;
  }
  
  @Override
  public T getInstance()
  {
    T threadInstance = 
      (null == _threadInstance) ?
          null :
        _threadInstance.get();
        
    // With no thread-local holder, or no value for this thread, the shared instance is returned.
    if (null == threadInstance)
    {
      return _singletonInstance;
    }
    
    return threadInstance;
  }
}
