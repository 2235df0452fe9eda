package blackboard.persist;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * DbLoaderFactory creates a {@link Loader} object of a type specified as a string or a reference
 * to a class. The resulting object should be a subclass of the {@link Loader} interface,
 * so you will probably want to use the generic version:
 *
 * <pre>
 *   private DbLoaderFactory&lt;MyLoader&gt; _loaderFactory =
 *     DbLoaderFactory.newInstance(MyLoader.class);
 *   .
 *   .
 *   .
 *   public void example() {
 *     MyLoader loader = _loaderFactory.getInstance();
 *   }
 * </pre>
 *
 *
 *
 * @param <T>
 * @see DbPersisterFactory
 */
@PublicAPI
public final class DbLoaderFactory<T extends Loader>
{
  /**
   * Constructs a DbLoaderFactory for the specified Loader class.
   *
   * @param <T>
   * @param cls the loader class this factory will produce.
   * @return a new loader factory instance for the specified loader class.
   */
  public static final <T extends Loader> DbLoaderFactory<T>
    newInstance(Class<T> cls)
  {
    // The class name is used as the key for the persistence manager lookup.
    return new DbLoaderFactory<T>(cls);
  }

  /**
   * Constructs a DbLoaderFactory for the specified loader key.
   * @param <T>
   * @param cls
   * @param key the loader key in the persistence configuration.
   * @return a new loader factory instance for the specified loader key.
   */
  public static final <T extends Loader> DbLoaderFactory<T>
    newInstance(Class<T> cls,String key)
  {
    // The class argument is used only for type inference; the key alone selects the loader.
    return new DbLoaderFactory<T>(key);
  }

  /**
   * Create the DbLoaderFactory for a specific instance. This use of a DbLoaderFactory
   * allows it to generate specific instances of a Loader, giving you full control
   * over initialization of that Loader.
   *
   * @param <T>
   * @param cls
   * @param instance
   * @return a new loader factory instance for the specified loader instance.
   */
  public static final <T extends Loader> DbLoaderFactory<T>
    newInstance(Class<T> cls,T instance)
  {
    // The factory will hand back this same instance on every call.
    return new DbLoaderFactory<T>(instance);
  }

  private DbLoaderFactory(Class<T> cls)
  {
    this(cls.getName());
  }

  private DbLoaderFactory(String type)
  {
    _type = type;
  }

  /**
   * Construct a factory for a specific Loader instance. This use of the factory
   * allows you to create a specific instance of a Loader, giving you full control
   * wrt initialization of that Loader.
   *
   * @param instance
   */
  public DbLoaderFactory(T instance)
  {
    _instance = instance;
  }

  /**
   * The cast is unchecked; a configured loader of the wrong type fails only when the caller uses
   * the result.
   */
  @SuppressWarnings("unchecked")
  public T getInstance()
    throws PersistenceException
  {
    // A fixed instance takes priority and skips the persistence manager altogether.
    if(_instance != null)
    {
      return _instance;
    }

    BbPersistenceManager pm =
      PersistenceServiceFactory.getInstance().getDbPersistenceManager();

    // Looked up on every call, so whatever the manager returns for the key is returned as is.
    T result = (T) pm.getLoader(_type);

    return result;

  }

  private String _type;
  private T _instance= null;
}
