package blackboard.platform.registry.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;
import blackboard.platform.registry.SystemRegistryEntryManager;

import java.util.List;

/**
 * Manager over the system registry loader and persister, wrapping checked persistence errors where
 * the interface allows no checked exceptions.
 */
public class SystemRegistryEntryManagerImpl implements SystemRegistryEntryManager
{
  private final SystemRegistryEntryDbLoader _loader;
  private final SystemRegistryEntryDbPersister _persister;

  /**
   * Create a new SystemRegistryEntryManagerImpl.
   */
  public SystemRegistryEntryManagerImpl()
  {
    // Both the loader and the persister are resolved at construction; any failure here stops the
    // manager from being created.
    try
    {
      _loader = SystemRegistryEntryDbLoader.Default.getInstance();
      _persister = SystemRegistryEntryDbPersister.Default.getInstance();
    }
    catch (PersistenceException e)
    {
      // The constructor cannot throw checked exceptions, so the failure is rethrown unchecked.
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @param entry
   *          System registry entry to save
   * @throws PersistenceException
   *           An internal error occurred.
   * @throws ValidationException
   *           The entry failed validation.
   */
  @Override
  public void saveSystemRegistryEntry(SystemRegistryEntry entry)
      throws PersistenceException, ValidationException
  {
    _persister.persist(entry);
  }

  /**
   * @see blackboard.platform.registry.SystemRegistryEntryManager#saveSystemRegistryEntries(java.util.List)
   */
  @Override
  public void saveSystemRegistryEntries(List<SystemRegistryEntry> entries)
      throws PersistenceException, ValidationException
  {
    // Each entry is persisted separately; a failure stops the loop after the earlier entries have
    // already been saved.
    for (SystemRegistryEntry entry : entries)
    {
      _persister.persist(entry);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void update(SystemRegistryEntry entry)
  {
    try
    {
      // check if the id of the entry is set. If not find the entry based on
      // the unique key name if exists, If entry for that key already exists, re-use
      // the id
      Id entryId = entry.getId();
      // An entry without a usable id is matched by key, so saving it updates an existing row
      // rather than adding a duplicate key.
      if (entryId == null || !entryId.isSet())
      {
        try
        {
          SystemRegistryEntry e = _loader.loadByKey(entry.getKey());
          if (e != null)
          {
            // Copies the stored id onto the caller's entry object, which the caller will then see.
            entry.setId(e.getId());
          }
        }
        catch (KeyNotFoundException e)
        {
          // We handle KeyNotFoundException by creating a new entry.
        }
      }

      // Persists either as an update, when an id is set or was found, or as a new row otherwise.
      _persister.persist(entry);
    }
    catch (ValidationException e)
    {
      // update declares no checked exceptions, so both validation and persistence errors are
      // rethrown unchecked.
      throw new PersistenceRuntimeException(e);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Gets a System Registry Entry Object by its key.
   * 
   * @param key
   *          The identifying key.
   * @returns The System Registry Entry Object.
   */
  @Override
  public SystemRegistryEntry getByKey(String key) throws KeyNotFoundException
  {
    // load by key
    try
    {
      return _loader.loadByKey(key);
    }
    catch (KeyNotFoundException e)
    {
      // Rethrown as is, because KeyNotFoundException is also a PersistenceException and would
      // otherwise be wrapped by the next clause.
      throw e;
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

}
