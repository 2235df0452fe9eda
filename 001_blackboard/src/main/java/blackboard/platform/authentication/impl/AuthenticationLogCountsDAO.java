package blackboard.platform.authentication.impl;

import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.authentication.AuthenticationLogEntry;
import blackboard.platform.authentication.AuthenticationProviderLogCounts;
import blackboard.platform.log.LogServiceFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

public class AuthenticationLogCountsDAO extends SimpleDAO<AuthenticationProviderLogCounts>
{  
  public AuthenticationLogCountsDAO()
  {
    super(AuthenticationProviderLogCounts.class);
  }
  
  /**
   * Updates the count of log entries
   * @param log AuthenticationLogEntry type
   */
  public void updateLogCount(AuthenticationLogEntry log)
  {
    ExternalQueryFactory eqFact = ExternalQueryFactory.getInstance();
    ExternalModificationQuery updateCount = null;

    // Event types not listed here leave updateCount null, and the setVariable call below then
    // throws NullPointerException. The Legacy event types share the counters of their modern
    // equivalents.
    switch (log.getEventType())
    {
      case Login : case LegacyLogin:
        updateCount =
            eqFact.loadModify("auth_provider/update_log_counts/update_login_count");
        break;
      case FailedLogin_Username :
        updateCount =
            eqFact.loadModify("auth_provider/update_log_counts/update_failed_login_username_count");
        break;
      case FailedLogin_Password :
        updateCount =
            eqFact.loadModify("auth_provider/update_log_counts/update_failed_login_password_count");
        break;
      case Logout : case LegacyLogout:
        updateCount =
            eqFact.loadModify("auth_provider/update_log_counts/update_logout_count");
        break;
      case LegacySessionExpire : case SessionExpire :
        updateCount =
            eqFact.loadModify("auth_provider/update_log_counts/update_expire_count");
        break;
      case Error :
        updateCount = eqFact.loadModify("auth_provider/update_log_counts/update_error_count");
        break;
      case Info :
        updateCount = eqFact.loadModify("auth_provider/update_log_counts/update_info_count");
        break;
      case LoginCreated :
        updateCount =
            eqFact.loadModify("auth_provider/update_log_counts/update_login_created_count");
        break;
    }

    Id authProviderId = log.getAuthProviderId();
    // Compared by reference to UNSET_ID here, while the other methods use equals; an unset id that
    // is a different instance would be treated as a real provider.
    if (authProviderId != null && authProviderId != Id.UNSET_ID)
    {
      updateCount.setVariable("hasProvider", true);
      updateCount.setValue("id", authProviderId);
    }
    else 
    {
      updateCount.setVariable("hasProvider", false);
    }
    
    // Every counted event also moves the last-entry timestamp to now.
    updateCount.setValue("lastEntry", Calendar.getInstance());
    getDAOSupport().execute(updateCount);
  }

  /**
   * Gets you the aggregated counts by provider id
   * @param authProviderId Id of auth provider, can be null or unset. null will return
   *          the aggregated i.e. summation of all providers combined (except legacy
   *          entries which have a null ID). unset will return the auth log counts
   *          for the legacy entries
   * @return aggregated counts for the auth provider.
   */
  public AuthenticationProviderLogCounts getCountsByAuthProviderId(Id authProviderId)
  {
    // Null means totals across all providers. UNSET_ID means the legacy rows whose provider id is
    // null.
    if (authProviderId == null)
    {
      return getSummedCounts();
    }

    try
    {
      SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "alc");
      // legacy entries have no provider id
      if (authProviderId.equals(Id.UNSET_ID))
        query.addNullWhere("authProviderId");
      else
      	query.addWhere("authProviderId", authProviderId);
      
      AuthenticationProviderLogCounts counts = getDAOSupport().load(query);
      return counts;
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError(
          "Could not find count table for auth provider - " + authProviderId.getExternalString(), e);
      // Callers must handle a null result; cleanEntries dereferences it without checking.
      return null;
    }
  }

  /**
   * Loads the counts summed over all providers.
   */
  private AuthenticationProviderLogCounts getSummedCounts()
  {

    ExternalSelectQuery query =
        ExternalQueryFactory.getInstance().loadSelect(
            "auth_provider/sumAuthLogCounts/sumAuthLogCounts.allProviders");
    query.setRowHandler(new RowHandler()
    {
      public Object processRow(SelectQuery selectQuery, ResultSet rst) throws SQLException,
          PersistenceException
      {
        AuthenticationProviderLogCounts counts = new AuthenticationProviderLogCounts();
        // SQL nulls read as 0 for counts and as null for dates, so an empty table yields zeros.
        counts.setLoginCount(DbUtil.getInteger(rst, "LoginCount", Integer.valueOf(0)));
        counts.setFailedLoginCountPassword(DbUtil.getInteger(rst, "FailedPasswordCount", Integer
            .valueOf(0)));
        counts.setFailedLoginCountUsername(DbUtil.getInteger(rst, "FailedUsernameCount", Integer
            .valueOf(0)));
        counts.setLogoutCount(DbUtil.getInteger(rst, "LogoutCount", Integer.valueOf(0)));
        counts.setExpireCount(DbUtil.getInteger(rst, "ExpireCount", Integer.valueOf(0)));
        counts.setErrorCount(DbUtil.getInteger(rst, "ErrorCount", Integer.valueOf(0)));
        counts.setInfoCount(DbUtil.getInteger(rst, "InfoCount", Integer.valueOf(0)));
        counts.setLoginCreatedCount(DbUtil.getInteger(rst, "LoginCreatedCount", Integer.valueOf(0)));
        counts.setLastEntry(DbUtil.getCalendar(rst, "LastEntry", null));
        counts.setLastClear(DbUtil.getCalendar(rst, "LastClear", null));

        return counts;
      }
    });

    try
    {
      return getDAOSupport().load(query);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Unexpected failure", e);
      // On failure an empty counts object is returned, not null, unlike getCountsByAuthProviderId.
      return new AuthenticationProviderLogCounts();
    }
  }

  /**
   * Clears the counts for a specific provider
   * @param authProviderId the provider in question.  Use null to clear all providers.  
   * Use Id.UNSET_ID to clear the 'unknown' provider
   */
  public void clearLogCounts(Id authProviderId)
  {
    ExternalModificationQuery clearCounts =
        ExternalQueryFactory.getInstance().loadModify("auth_provider/update_log_counts/clear_all");

    // Three cases: null clears every provider, UNSET_ID clears only the legacy row with a null
    // provider, and any other id clears that one provider.
    if (authProviderId != null)
    {
      clearCounts.setVariable("hasProvider", true);
      if (authProviderId.equals(Id.UNSET_ID)) 
      {
        clearCounts.setVariable("hasSetProvider", false);
      } 
      else 
      {
        clearCounts.setVariable("hasSetProvider", true);
        clearCounts.setValue("id", authProviderId);
      }
    }
    else
    {
      clearCounts.setVariable("hasProvider", false);      
    }   
    
    // Records when the counts were cleared; cleanEntries later uses this as the start of its
    // counting window.
    clearCounts.setValue("lastClear", Calendar.getInstance());
    getDAOSupport().execute(clearCounts);
  }

  /**
   * Subtracts counts from the auth provider table. Use a null/unset authProviderId for values from the default
   * provider (where it was 'null')
   * @param login count to subtract
   * @param failedLoginUsername count to subtract
   * @param failedLoginPassword count to subtract
   * @param logout count to subtract
   * @param expire count to subtract
   * @param error  count to subtract
   * @param info  count to subtract
   * @param loginCreated  count to subtract
   */
  public void subtractCounts(Id authProviderId, 
                               int login, 
                               int failedLoginUsername, 
                               int failedLoginPassword, 
                               int logout, 
                               int expire, 
                               int error, 
                               int info, 
                               int loginCreated)
  {
    ExternalModificationQuery updateCounts =
        ExternalQueryFactory.getInstance().loadModify("auth_provider/update_log_counts/update_counts");

    // Null and UNSET_ID are both mapped to the legacy row here, unlike clearLogCounts, which
    // treats them differently.
    if (authProviderId != null && !authProviderId.equals(Id.UNSET_ID))
    {
      updateCounts.setVariable("hasProvider", true);
      updateCounts.setValue("id", authProviderId);
    }
    else 
    {
      updateCounts.setVariable("hasProvider", false);
    }
    
    updateCounts.setValue("login", login);
    updateCounts.setValue("failed_login_username", failedLoginUsername);
    updateCounts.setValue("failed_login_password", failedLoginPassword);
    updateCounts.setValue("logout", logout);
    updateCounts.setValue("expire", expire);
    updateCounts.setValue("error", error);
    updateCounts.setValue("info", info);
    updateCounts.setValue("login_created", loginCreated);
    getDAOSupport().execute(updateCounts);
  }
}
