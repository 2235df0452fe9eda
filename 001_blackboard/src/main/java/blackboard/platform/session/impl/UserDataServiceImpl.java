package blackboard.platform.session.impl;

import blackboard.base.InitializationException;
import blackboard.data.registry.UserRegistryUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.UserRegistryEntryDbPersister;
import blackboard.platform.BbServiceException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.ScopeNotSupportedException;
import blackboard.platform.session.UserDataService;

import java.util.Base64;

/**
 * User data service of the platform: values of temporary scope are kept as global keys of the
 * current user session, values of permanent scope in the user registry of the current user. All
 * values are stored as strings; a write goes to the session table or the registry at once, so the
 * write barrier is always honoured.
 */
public class UserDataServiceImpl implements UserDataService, CorePlatformService, SingletonService
{
  public Class<?> getServiceInterface()
  {
    return UserDataService.class;
  }

  public void serviceInit(ConfigurationService config) throws InitializationException, BbServiceException
  {
  }

  public void serviceStartup() throws BbServiceException
  {
  }

  public void serviceShutdown() throws BbServiceException
  {
  }

  /**
   * The overloads without a barrier flag pass true. Every write is stored at once either way.
   */
  public void setBoolean(String key, boolean value, Scope scope)
  {
    setBoolean(key, value, scope, true);
  }

  public void setBoolean(String key, boolean value, Scope scope, boolean useWriteBarrier)
  {
    setValue(key, String.valueOf(value), scope);
  }

  public void setByteArray(String key, byte[] value, Scope scope)
  {
    setByteArray(key, value, scope, true);
  }

  public void setByteArray(String key, byte[] value, Scope scope, boolean useWriteBarrier)
  {
    // A null array is stored as a null value, which reads back as the caller's default. Bytes {1,
    // 2, 3} are stored as "AQID".
    setValue(key, null == value ? null : Base64.getEncoder().encodeToString(value), scope);
  }

  public void setDouble(String key, double value, Scope scope)
  {
    setDouble(key, value, scope, true);
  }

  public void setDouble(String key, double value, Scope scope, boolean useWriteBarrier)
  {
    setValue(key, String.valueOf(value), scope);
  }

  public void setFloat(String key, float value, Scope scope)
  {
    setFloat(key, value, scope, true);
  }

  public void setFloat(String key, float value, Scope scope, boolean useWriteBarrier)
  {
    setValue(key, String.valueOf(value), scope);
  }

  public void setInt(String key, int value, Scope scope)
  {
    setInt(key, value, scope, true);
  }

  public void setInt(String key, int value, Scope scope, boolean useWriteBarrier)
  {
    setValue(key, String.valueOf(value), scope);
  }

  public void setLong(String key, long value, Scope scope)
  {
    setLong(key, value, scope, true);
  }

  public void setLong(String key, long value, Scope scope, boolean useWriteBarrier)
  {
    setValue(key, String.valueOf(value), scope);
  }

  public void setString(String key, String value, Scope scope)
  {
    setString(key, value, scope, true);
  }

  public void setString(String key, String value, Scope scope, boolean useWriteBarrier)
  {
    setValue(key, value, scope);
  }

  public boolean getBoolean(String key, Scope scope, boolean defaultValue)
  {
    String value = getValue(key, scope);
    // Any stored text other than "true" (ignoring case) reads as false; it never falls back to the
    // default.
    return null == value ? defaultValue : Boolean.parseBoolean(value);
  }

  public byte[] getByteArray(String key, Scope scope, byte[] defaultValue)
  {
    String value = getValue(key, scope);
    // Text that is not valid Base64 makes decode throw IllegalArgumentException.
    return null == value ? defaultValue : Base64.getDecoder().decode(value);
  }

  public double getDouble(String key, Scope scope, double defaultValue)
  {
    String value = getValue(key, scope);
    // A stored value that does not parse throws NumberFormatException instead of returning the
    // default.
    return null == value ? defaultValue : Double.parseDouble(value);
  }

  public float getFloat(String key, Scope scope, float defaultValue)
  {
    String value = getValue(key, scope);
    return null == value ? defaultValue : Float.parseFloat(value);
  }

  public int getInt(String key, Scope scope, int defaultValue)
  {
    String value = getValue(key, scope);
    // Values of all types share one key space as strings. "1.5" written by setDouble makes getInt
    // throw NumberFormatException.
    return null == value ? defaultValue : Integer.parseInt(value);
  }

  public long getLong(String key, Scope scope, long defaultValue)
  {
    String value = getValue(key, scope);
    return null == value ? defaultValue : Long.parseLong(value);
  }

  public String getString(String key, Scope scope, String defaultValue)
  {
    String value = getValue(key, scope);
    return null == value ? defaultValue : value;
  }

  public void removeValue(String key, Scope scope)
  {
    try
    {
      // Only PERMANENT goes to the user registry; every other scope, null included, uses the
      // session.
      if (Scope.PERMANENT == scope)
      {
        // A KeyNotFoundException means nothing is stored under the key, so removing it again is
        // quietly allowed.
        UserRegistryEntryDbPersister.Default.getInstance().deleteByKeyAndUserId(key, getUserId(scope));
      }
      else
      {
        getSession(scope).removeGlobalKey(key);
      }
    }
    catch (KeyNotFoundException e)
    {
      // nothing stored under the key
    }
    catch (PersistenceException e)
    {
      throw new ScopeNotSupportedException("Could not remove user data " + key, e);
    }
  }

  private void setValue(String key, String value, Scope scope)
  {
    if (Scope.PERMANENT == scope)
    {
      UserRegistryUtil.setString(getUserId(scope), key, value);
      return;
    }
    try
    {
      getSession(scope).setGlobalKey(key, value);
    }
    catch (PersistenceException e)
    {
      throw new ScopeNotSupportedException("Could not store user data " + key, e);
    }
  }

  private String getValue(String key, Scope scope)
  {
    if (Scope.PERMANENT == scope)
    {
      // The null default lets a missing entry reach the typed getter, which then returns the
      // caller's default.
      return UserRegistryUtil.getString(getUserId(scope), key, null);
    }
    try
    {
      // A session with no such key yields null, which the typed getters turn into the caller's
      // default.
      return getSession(scope).getGlobalKey(key);
    }
    catch (PersistenceException e)
    {
      throw new ScopeNotSupportedException("Could not read user data " + key, e);
    }
  }

  /**
   * @return the session of the current context; without one there is nowhere to keep a value
   */
  private BbSession getSession(Scope scope)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    BbSession session = null == ctx ? null : ctx.getSession();
    // Without a session, reads and writes of session-scoped values fail instead of being dropped.
    if (null == session)
    {
      throw new ScopeNotSupportedException("No user session for scope " + scope);
    }
    return session;
  }

  /**
   * @return the authenticated user of the current context; permanent values belong to a user
   */
  private Id getUserId(Scope scope)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Id userId = null == ctx ? null : ctx.getUserId();
    // An Id that exists but is not set counts as no user, so permanent values are never kept for
    // an unauthenticated context.
    if (null == userId || !userId.isSet())
    {
      throw new ScopeNotSupportedException("No authenticated user for scope " + scope);
    }
    return userId;
  }
}
