/*
 * Fronts authentication logging by delegating to two DAOs made in the constructor: one for
 * individual log entries and one for per-provider running counts. save keeps the two in step by
 * writing the entry and then bumping the matching counter. The count lookup is public, and
 * cleanEntries also reads it during purging. Purging deletes old entries of eight event types for
 * every provider and for legacy entries without a provider. It then subtracts the number removed
 * from the counters. The search methods differ only in the final include-subtypes flag they pass.
 */
package blackboard.platform.authentication.impl;

import blackboard.persist.Id;
import blackboard.persist.SearchOperator;
import blackboard.platform.authentication.AuthenticationLogEntry;
import blackboard.platform.authentication.AuthenticationLogManager;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderLogCounts;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.authentication.EventType;
import blackboard.platform.log.LogServiceFactory;

import java.util.Calendar;
import java.util.List;

public class AuthenticationLogManagerImpl implements AuthenticationLogManager
{
  /**
   * Entry-level storage: persist, search, count and delete of individual log rows.
   */
  private AuthenticationLogEntryDAO _logDAO;
  /**
   * Aggregated per-provider counters, updated on every save and reduced when entries are purged.
   */
  private AuthenticationLogCountsDAO _countsDAO;
  
  /**
   * Creates the log manager and the required DAOs
   */
  public AuthenticationLogManagerImpl()
  {
    _logDAO = new AuthenticationLogEntryDAO();
    _countsDAO = new AuthenticationLogCountsDAO();
  }
  
  /**
   * {@inheritDoc}
   */
  public List<AuthenticationLogEntry> loadByAuthenticationProviderId(Id authProviderId)
  {
    return _logDAO.loadByAuthenticationProvider(authProviderId);
  }

  /**
   * {@inheritDoc}
   */
  public void save(AuthenticationLogEntry entry)
  {
    // Entry is stored first; if persisting throws, the counter update below never runs.
    _logDAO.persist(entry);
    _countsDAO.updateLogCount(entry);
  }
  
  /**
   * {@inheritDoc}
   */  
  public AuthenticationProviderLogCounts getLogCountsByAuthProviderId(Id authProviderId)
      throws Exception
  {
    // Per the counts DAO, null yields the sum over all providers, Id.UNSET_ID yields the legacy
    // row, and a load failure is logged and gives null.
    return _countsDAO.getCountsByAuthProviderId(authProviderId);
  }

  /**
   * {@inheritDoc}
   */  
  public void clearAuthenticationProviderLogCounts(Id authProviderId)
  {
    _countsDAO.clearLogCounts(authProviderId);
  }
  
  /**
   * {@inheritDoc}
   */ 
  public List<AuthenticationLogEntry> search(Id authProviderId, SearchOperator operator, String username,
                                             String ipAddress, EventType eventType, Calendar from,
                                             Calendar to, Id lastPkSeen)
  {
    // false excludes event subtypes; searchWithSubTypes passes true for the same criteria.
    return _logDAO.search(authProviderId, operator, username, ipAddress, eventType, from, to, lastPkSeen, false);
  }
  
  /**
   * {@inheritDoc}
   */
  public List<AuthenticationLogEntry> searchWithSubTypes(Id authProviderId, SearchOperator operator, String username,
      String ipAddress, EventType eventType, Calendar from,
      Calendar to, Id lastPkSeen) {
      return _logDAO.search(authProviderId, operator, username, ipAddress, eventType, from, to, lastPkSeen, true);
  }

  /**
   * {@inheritDoc}
   */
  public int searchCount(Id authProviderId, SearchOperator operator, String username,
                         String ipAddress, EventType eventType, Calendar from,
                         Calendar to)
  {
    return _logDAO.searchCount(authProviderId, operator, username, ipAddress, eventType, from, to, false);
  }
  
  /**
   * {@inheritDoc}
   */
  public int searchCountWithSubTypes(Id authProviderId, SearchOperator operator, String username,
                                     String ipAddress, EventType eventType, Calendar from,
                                     Calendar to) {
      return _logDAO.searchCount(authProviderId, operator, username, ipAddress, eventType, from, to, true);
  }

  /**
   * {@inheritDoc}
   */
  public void clearAndPurge(Id authProviderId) 
  {
    // Counters are cleared before the entries are deleted; a null id clears every provider's
    // counters in the counts DAO.
    _countsDAO.clearLogCounts(authProviderId);
    _logDAO.deleteByAuthProviderId(authProviderId);
  }

  /**
   * {@inheritDoc}
   */
  public void deleteByAuthProvider(Id authProviderId) {
      _logDAO.deleteByAuthProviderId(authProviderId);
  }
  
  /**
   * {@inheritDoc}
   */
  public void cleanLogEntries(int purgeLength) {
      try {
          List<AuthenticationProvider> providers = AuthenticationProviderManagerEx.Factory.getInstance().loadAllAuthenticationProviders();
          Calendar purgeDate = Calendar.getInstance();
          // Moves the cutoff back by purgeLength days, e.g. 30 gives a purgeDate 30 days before
          // now; a negative value would move it into the future.
          purgeDate.add(Calendar.DAY_OF_MONTH, purgeLength * -1);
          
          // Each configured provider is purged in turn, followed by a pass with a null id for
          // legacy entries.
          for (AuthenticationProvider provider : providers)
            cleanEntries(provider.getId(), purgeLength, purgeDate);
          
          //clean the legacy calls
          cleanEntries(null, purgeLength, purgeDate);
      } catch (Exception e) {
          // Any exception ends the whole purge: remaining providers and the legacy pass are
          // skipped, and the failure is only logged.
          LogServiceFactory.getInstance().logError("An error occurred while auto-purging the authentication logs.", e);
      }

  }

  private void cleanEntries(Id providerId, int purgeLength, Calendar purgeDate) throws Exception {
      // With a null id this reads the summed counts across providers, so lastClearDt comes from
      // that aggregate. If the lookup returns null, the next line throws and the caller logs it.
      AuthenticationProviderLogCounts counts = getLogCountsByAuthProviderId(providerId);
      Calendar lastClearDt = counts.getLastClear();
      
      // subtract off the count for each auth event type for each provider and clear out those entries from the provider
      
      int loginCount = _logDAO.searchCount(providerId, SearchOperator.Equals, null, null, EventType.Login, lastClearDt, purgeDate, false);
      // Each type is counted between the last clear and purgeDate before its entries are deleted,
      // since counting afterwards would find nothing to subtract.
      _logDAO.cleanEntries(purgeLength, providerId, EventType.Login);

      int failedLoginUsernameCount = _logDAO.searchCount(providerId, SearchOperator.Equals, null, null, EventType.FailedLogin_Username, lastClearDt, purgeDate, false);
      _logDAO.cleanEntries(purgeLength, providerId, EventType.FailedLogin_Username);

      int failedLoginPasswordCount = _logDAO.searchCount(providerId, SearchOperator.Equals, null, null, EventType.FailedLogin_Password, lastClearDt, purgeDate, false);
      _logDAO.cleanEntries(purgeLength, providerId, EventType.FailedLogin_Password);

      int logoutCount = _logDAO.searchCount(providerId, SearchOperator.Equals, null, null, EventType.Logout, lastClearDt, purgeDate, false);
      _logDAO.cleanEntries(purgeLength, providerId, EventType.Logout);

      // Only SessionExpire is counted and purged here, with subtypes off; the Legacy event types
      // are not handled in this method.
      int expireCount = _logDAO.searchCount(providerId, SearchOperator.Equals, null, null, EventType.SessionExpire, lastClearDt, purgeDate, false);
      _logDAO.cleanEntries(purgeLength, providerId, EventType.SessionExpire);

      int infoCount = _logDAO.searchCount(providerId, SearchOperator.Equals, null, null, EventType.Info, lastClearDt, purgeDate, false);
      _logDAO.cleanEntries(purgeLength, providerId, EventType.Info);

      int errorCount = _logDAO.searchCount(providerId, SearchOperator.Equals, null, null, EventType.Error, lastClearDt, purgeDate, false);
      _logDAO.cleanEntries(purgeLength, providerId, EventType.Error);

      int loginCreatedCount = _logDAO.searchCount(providerId, SearchOperator.Equals, null, null, EventType.LoginCreated, lastClearDt, purgeDate, false);
      _logDAO.cleanEntries(purgeLength, providerId, EventType.LoginCreated);
      
      // One update subtracts all eight totals. A null id sets hasProvider false, the same as
      // UNSET_ID, so the legacy counter row is reduced.
      _countsDAO.subtractCounts(providerId, loginCount, failedLoginUsernameCount, failedLoginPasswordCount, logoutCount, expireCount, errorCount, infoCount, loginCreatedCount);      
  }
}
