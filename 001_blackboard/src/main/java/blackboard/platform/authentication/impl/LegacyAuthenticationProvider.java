package blackboard.platform.authentication.impl;

import blackboard.persist.Id;

/**
 * Stands for the legacy (pre-provider) authentication path in log entries, which record it with
 * an unset provider id.
 */
public class LegacyAuthenticationProvider
{
  /**
   * AuthenticationLogEntryDAO matches UNSET_ID against a null provider column.
   */
  public static Id getId()
  {
    return Id.UNSET_ID;
  }
}
