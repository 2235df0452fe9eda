package blackboard.platform.install;

import java.util.List;

/**
 * Reads the history of installs and upgrades of the system.
 */
public interface SystemHistoryManager
{
  /**
   * @return all history entries; requires the system administration entitlement
   */
  public List<SystemHistoryEntry> getSystemHistory();
}
