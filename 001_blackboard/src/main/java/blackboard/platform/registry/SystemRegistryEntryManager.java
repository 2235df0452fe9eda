package blackboard.platform.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Reads and writes entries of the system registry (system-wide key/value settings).
 */
public interface SystemRegistryEntryManager
{
  public void saveSystemRegistryEntry(SystemRegistryEntry entry) throws PersistenceException, ValidationException;

  /**
   * Unlike update, this and saveSystemRegistryEntry declare checked persistence and validation
   * failures.
   */
  public void saveSystemRegistryEntries(List<SystemRegistryEntry> entries)
      throws PersistenceException, ValidationException;

  /**
   * Saves the entry; one without id replaces the stored entry of the same key.
   */
  public void update(SystemRegistryEntry entry);

  /**
   * Declares KeyNotFoundException for a key with no stored entry.
   */
  public SystemRegistryEntry getByKey(String key) throws KeyNotFoundException;
}
