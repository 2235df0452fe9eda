package blackboard.persist;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * DbPersisterFactory creates a {@link Persister} object of a type specified as a string or a reference
 * to a class.
 * <pre>
 *   private DbPersisterFactory&lt;MyPersister&gt; _persisterFactory =
 *     DbPersisterFactory.newInstance(MyPersister.class);
 *   .
 *   .
 *   .
 *   public void example() {
 *     MyPersister persister = _persisterFactory.getInstance();
 *   }
 * </pre>
 *
 *
 *
 * @param <T>
 * @see DbLoaderFactory
 */
@PublicAPI
public final class DbPersisterFactory<T extends Persister>
{
  /**
  * Constructs a DbPersisterFactory for the specified Persister class.
  *
  * @param <T>
  * @param cls the persister class this factory will produce.
  * @return a new persister factory instance for the specified persister class.
  */
  public static final <T extends Persister> DbPersisterFactory<T>
  newInstance(Class<T> cls)
  {
    // The class name is used as the key for the persistence manager lookup.
    return new DbPersisterFactory<T>(cls);
  }

  /**
  * Constructs a DbPersisterFactory for the specified persister key.
  * @param <T>
  * @param cls
  * @param key the persister id in the persistence configuration.
  * @return a new persister factory instance for the specified persister key.
  */
  public static final <T extends Persister> DbPersisterFactory<T>
    newInstance(Class<T> cls, String key)
    {
      // The class argument is used only for type inference; the key alone selects the persister.
      return new DbPersisterFactory<T>(key);
    }

  /**
  * Create the DbPersisterFactory for a specific instance. This use of a DbPersisterFactory
  * allows it to generate specific instances of a Persister, giving you full control
  * over initialization of that Persister.
  *
  * @param <T>
  * @param cls
  * @param instance
  * @return a new persister factory instance for the specified persister instance.
  */
  public static final <T extends Persister> DbPersisterFactory<T>
    newInstance(Class<T> cls, T instance)
  {
    // The factory will hand back this same instance on every call.
    return new DbPersisterFactory<T>(instance);
  }

  private DbPersisterFactory(Class<T> cls)
  {
    this(cls.getName());
  }

  private DbPersisterFactory(String type)
  {
    _type = type;
  }

  /**
 * Construct a factory for a specific Persister instance. This use of the factory
   * allows you to create a specific instance of a Persister, giving you full control
   * wrt initialization of that Persister.
   *
   * @param instance
   */
  public DbPersisterFactory(T instance)
  {
    _instance = instance;
  }

  /**
   * The cast is unchecked; a configured persister of the wrong type fails only when the caller
   * uses the result.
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
    T result = (T) pm.getPersister(_type);

    return result;

  }

  private String _type;
  private T _instance;
}
