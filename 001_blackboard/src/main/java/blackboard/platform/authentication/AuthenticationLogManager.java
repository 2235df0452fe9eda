package blackboard.platform.authentication;

import blackboard.persist.Id;
import blackboard.persist.SearchOperator;

import java.util.Calendar;
import java.util.List;

/**
 * Stores the authentication log of each provider, its running counts and its purging. A null
 * provider id means all providers; an unset one the legacy path.
 */
public interface AuthenticationLogManager
{
  public List<AuthenticationLogEntry> loadByAuthenticationProviderId(Id authProviderId);

  /** Stores the entry and adds it to its provider's counts. */
  public void save(AuthenticationLogEntry entry);

  /**
   * Declares plain Exception, so callers must catch checked exceptions.
   */
  public AuthenticationProviderLogCounts getLogCountsByAuthProviderId(Id authProviderId) throws Exception;

  /**
   * Clears only the counts; entries stay, unlike clearAndPurge.
   */
  public void clearAuthenticationProviderLogCounts(Id authProviderId);

  public List<AuthenticationLogEntry> search(Id authProviderId, SearchOperator operator, String username,
                                             String ipAddress, EventType eventType, Calendar from, Calendar to,
                                             Id lastPkSeen);

  /** Like search, but an event type also matches its legacy form. */
  public List<AuthenticationLogEntry> searchWithSubTypes(Id authProviderId, SearchOperator operator, String username,
                                                         String ipAddress, EventType eventType, Calendar from,
                                                         Calendar to, Id lastPkSeen);

  /**
   * Counts what search would match with the same filters; there is no lastPkSeen parameter.
   */
  public int searchCount(Id authProviderId, SearchOperator operator, String username, String ipAddress,
                         EventType eventType, Calendar from, Calendar to);

  public int searchCountWithSubTypes(Id authProviderId, SearchOperator operator, String username, String ipAddress,
                                     EventType eventType, Calendar from, Calendar to);

  /** Clears the counts and deletes all entries of the provider. */
  public void clearAndPurge(Id authProviderId);

  /**
   * A null id here means all providers, per the interface comment.
   */
  public void deleteByAuthProvider(Id authProviderId);

  /** Deletes entries older than purgeLength days, for every provider. */
  public void cleanLogEntries(int purgeLength);
}
