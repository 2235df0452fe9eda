package blackboard.persist;

import blackboard.base.AppVersion;
import blackboard.db.BbDatabase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A container backed by one database: the ids it issues are database keys.
 */
public class DatabaseContainer implements Container
{
  /**
   * One shared container per database name, kept for the life of the class.
   */
  private static final Map<String, DatabaseContainer> INSTANCES = new ConcurrentHashMap<String, DatabaseContainer>();

  private final BbDatabase _bbDatabase;

  protected DatabaseContainer(BbDatabase bbDatabase)
  {
    _bbDatabase = bbDatabase;
  }

  public static DatabaseContainer getDefaultInstance()
  {
    return getNamedInstance(BbDatabase.getDefaultInstanceName());
  }

  public static DatabaseContainer getNamedInstance(String name)
  {
    // The first lookup takes no lock; only a missing name pays for the lock.
    DatabaseContainer container = INSTANCES.get(name);
    if (container == null)
    {
      synchronized (INSTANCES)
      {
        // Checked again under the lock so that threads racing past the first check create only one
        // container per name.
        container = INSTANCES.get(name);
        if (container == null)
        {
          container = new DatabaseContainer(BbDatabase.getInstance(name));
          INSTANCES.put(name, container);
        }
      }
    }
    return container;
  }

  public BbDatabase getBbDatabase()
  {
    return _bbDatabase;
  }

  public String getName()
  {
    return _bbDatabase.getName();
  }

  public AppVersion getAppVersion()
  {
    return _bbDatabase.getDescriptor().getAppVersion();
  }

  /**
   * A database id is valid in this container if it is a set {@link PkId} that belongs to this
   * container.
   */
  public boolean isValidId(Id id)
  {
    // A null or non-PkId id fails at instanceof; matchesContainer is reached only for set PkIds.
    return id instanceof PkId && id.isSet() && id.matchesContainer(this);
  }

  @Override
  public boolean equals(Object obj)
  {
    // Containers compare by database name, so separate instances for one name are equal.
    return obj instanceof DatabaseContainer && ((DatabaseContainer) obj).getName().equals(getName());
  }

  @Override
  public int hashCode()
  {
    return getName().hashCode();
  }

  @Override
  public String toString()
  {
    return "DatabaseContainer[" + getName() + "]";
  }
}
