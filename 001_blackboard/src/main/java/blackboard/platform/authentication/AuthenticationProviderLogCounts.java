package blackboard.platform.authentication;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * Running event counts of one authentication provider since its log was last cleared.
 */
@Table("auth_provider_log_counts")
public class AuthenticationProviderLogCounts extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(AuthenticationProviderLogCounts.class);

  @Column("auth_provider_pk1")
  @RefersTo(AuthenticationProvider.class)
  private Id _authProviderId;
  /**
   * Counts start at zero only on a new object. They are boxed, so a setter can leave them null,
   * and callers that unbox them must allow for that.
   */
  @Column("login_count")
  private Integer _loginCount = 0;
  @Column("failed_password_count")
  private Integer _failedLoginCountPassword = 0;
  @Column("failed_username_count")
  private Integer _failedLoginCountUsername = 0;
  @Column("logout_count")
  private Integer _logoutCount = 0;
  @Column("expire_count")
  private Integer _expireCount = 0;
  @Column("error_count")
  private Integer _errorCount = 0;
  @Column("info_count")
  private Integer _infoCount = 0;
  @Column("login_created_count")
  private Integer _loginCreatedCount = 0;
  /**
   * Unlike the counts, this has no default and stays null until set.
   */
  @Column("last_entry")
  private Calendar _lastEntry;
  /**
   * The counts cover only what happened since this time. It is null until set.
   */
  @Column("last_clear")
  private Calendar _lastClear;

  /**
   * The setters accept any value, negative or null included. Nothing in this class increments or
   * resets a count.
   */
  public Id getAuthProviderId() { return _authProviderId; }
  public void setAuthProviderId(Id id) { _authProviderId = id; }
  public Integer getLoginCount() { return _loginCount; }
  public void setLoginCount(Integer count) { _loginCount = count; }
  public Integer getFailedLoginCountPassword() { return _failedLoginCountPassword; }
  public void setFailedLoginCountPassword(Integer count) { _failedLoginCountPassword = count; }
  public Integer getFailedLoginCountUsername() { return _failedLoginCountUsername; }
  public void setFailedLoginCountUsername(Integer count) { _failedLoginCountUsername = count; }
  public Integer getLogoutCount() { return _logoutCount; }
  public void setLogoutCount(Integer count) { _logoutCount = count; }
  public Integer getExpireCount() { return _expireCount; }
  public void setExpireCount(Integer count) { _expireCount = count; }
  public Integer getErrorCount() { return _errorCount; }
  public void setErrorCount(Integer count) { _errorCount = count; }
  public Integer getInfoCount() { return _infoCount; }
  public void setInfoCount(Integer count) { _infoCount = count; }
  public Integer getLoginCreatedCount() { return _loginCreatedCount; }
  public void setLoginCreatedCount(Integer count) { _loginCreatedCount = count; }
  public Calendar getLastEntry() { return _lastEntry; }
  public void setLastEntry(Calendar lastEntry) { _lastEntry = lastEntry; }
  public Calendar getLastClear() { return _lastClear; }
  public void setLastClear(Calendar lastClear) { _lastClear = lastClear; }
}
