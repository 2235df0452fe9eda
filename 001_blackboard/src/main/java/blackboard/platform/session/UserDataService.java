package blackboard.platform.session;

import blackboard.platform.api.PublicAPI;

/**
 * Interface for those wishing to implement their own session handling.
 */
@PublicAPI
public interface UserDataService
{
  /**
   * Key for the permanent scope cache.
   */
  public static final String PERMANENT_SCOPE_CACHE = "UserDataService.permanent_scope.cache";

  /**
   * Session scope. Users may specify temporary or permanent scope.
   */
  public enum Scope
  {
    /**
     * Values of temporary scope should be viewed as lasting only as long as the current user session. A temporary value
     * will not persist beyond the end of the user session in which it was set. An implementation should use the
     * presence of cookies to test whether the same user session still exists.
     * <p>
     * It is a no-op to attempt to remove a value with temporary scope explicitly.
     */
    TEMPORARY,

    /**
     * Values of permanent scope should be viewed as lasting indefinitely -- until they are explicitly reset or removed.
     * It is possible depending on the implementation of UserDataService for these values to persist after logout, etc.
     */
    PERMANENT
  };

  /**
   * Sets the boolean value for the user data entry with the given key, using the specified scope with the write barrier
   * defaulted to <code>true</code>
   * 
   * @param key
   *          the key which identifies this entry.
   * @param value
   *          the new value for the entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   */
  public void setBoolean(String key, boolean value, Scope scope);

  /**
   * Sets the boolean value for the user data entry with the given key, using the specified scope.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param value
   *          the new value for the entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   * @param useWriteBarrier
   *          <code>true</code> if the entire state of the user data service should be persisted to disk; <code>false</code>
   *          otherwise (in this case the service is free to persist the above data or not).
   */
  public void setBoolean(String key, boolean value, Scope scope, boolean useWriteBarrier);

  /**
   * Sets the byte array value for the user data entry with the given key, using the specified scope with the write
   * barrier defaulted to <code>true</code>.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param value
   *          the new value for the entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   */
  public void setByteArray(String key, byte[] value, Scope scope);

  /**
   * Sets the byte array value for the user data entry with the given key, using the specified scope.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param value
   *          the new value for the entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   * @param useWriteBarrier
   *          <code>true</code> if the entire state of the user data service should be persisted to disk; <code>false</code>
   *          otherwise (in this case the service is free to persist the above data or not).
   */
  public void setByteArray(String key, byte[] value, Scope scope, boolean useWriteBarrier);

  /**
   * Sets the double value for the user data entry with the given key, using the specified scope with the write barrier
   * defaulted to <code>true</code>.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param value
   *          the new value for the entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   */
  public void setDouble(String key, double value, Scope scope);

  /**
   * Sets the double value for the user data entry with the given key, using the specified scope.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param value
   *          the new value for the entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   * @param useWriteBarrier
   *          <code>true</code> if the entire state of the user data service should be persisted to disk; <code>false</code>
   *          otherwise (in this case the service is free to persist the above data or not).
   */
  public void setDouble(String key, double value, Scope scope, boolean useWriteBarrier);

  /**
   * Sets the float value for the user data entry with the given key, using the specified scope with the write barrier
   * defaulted to <code>true</code>.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param value
   *          the new value for the entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   */
  public void setFloat(String key, float value, Scope scope);

  /**
   * Sets the float value for the user data entry with the given key, using the specified scope.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param value
   *          the new value for the entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   * @param useWriteBarrier
   *          <code>true</code> if the entire state of the user data service should be persisted to disk; <code>false</code>
   *          otherwise (in this case the service is free to persist the above data or not).
   */
  public void setFloat(String key, float value, Scope scope, boolean useWriteBarrier);

  /**
   * Sets the int value for the user data entry with the given key, using the specified scope with the write barrier
   * defaulted to <code>true</code>.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param value
   *          the new value for the entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   */
  public void setInt(String key, int value, Scope scope);

  /**
   * Sets the int value for the user data entry with the given key, using the specified scope.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param value
   *          the new value for the entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   * @param useWriteBarrier
   *          <code>true</code> if the entire state of the user data service should be persisted to disk; <code>false</code>
   *          otherwise (in this case the service is free to persist the above data or not).
   */
  public void setInt(String key, int value, Scope scope, boolean useWriteBarrier);

  /**
   * Sets the long value for the user data entry with the given key, using the specified scope with the write barrier
   * defaulted to <code>true</code>.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param value
   *          the new value for the entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   */
  public void setLong(String key, long value, Scope scope);

  /**
   * Sets the long value for the user data entry with the given key, using the specified scope.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param value
   *          the new value for the entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   * @param useWriteBarrier
   *          <code>true</code> if the entire state of the user data service should be persisted to disk; <code>false</code>
   *          otherwise (in this case the service is free to persist the above data or not).
   */
  public void setLong(String key, long value, Scope scope, boolean useWriteBarrier);

  /**
   * Sets the String value for the user data entry with the given key, using the specified scope with a write barrier
   * defaulted to <code>true</code>.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param value
   *          the new value for the entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   */
  public void setString(String key, String value, Scope scope);

  /**
   * Sets the String value for the user data entry with the given key, using the specified scope.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param value
   *          the new value for the entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   * @param useWriteBarrier
   *          <code>true</code> if the entire state of the user data service should be persisted to disk; <code>false</code>
   *          otherwise (in this case the service is free to persist the above data or not).
   */
  public void setString(String key, String value, Scope scope, boolean useWriteBarrier);

  /**
   * Gets the boolean value for the user data entry with the given key, using the specified scope.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   * @param defaultValue
   *          the default value to return if the entry has not been set with the specified scope.
   */
  public boolean getBoolean(String key, Scope scope, boolean defaultValue);

  /**
   * Gets the byte array value for the user data entry with the given key, using the specified scope.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   * @param defaultValue
   *          the default value to return if the entry has not been set with the specified scope.
   */
  public byte[] getByteArray(String key, Scope scope, byte[] defaultValue);

  /**
   * Gets the double value for the user data entry with the given key, using the specified scope.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   * @param defaultValue
   *          the default value to return if the entry has not been set with the specified scope.
   */
  public double getDouble(String key, Scope scope, double defaultValue);

  /**
   * Gets the float value for the user data entry with the given key, using the specified scope.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   * @param defaultValue
   *          the default value to return if the entry has not been set with the specified scope.
   */
  public float getFloat(String key, Scope scope, float defaultValue);

  /**
   * Gets the int value for the user data entry with the given key, using the specified scope.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   * @param defaultValue
   *          the default value to return if the entry has not been set with the specified scope.
   */
  public int getInt(String key, Scope scope, int defaultValue);

  /**
   * Gets the long value for the user data entry with the given key, using the specified scope.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   * @param defaultValue
   *          the default value to return if the entry has not been set with the specified scope.
   */
  public long getLong(String key, Scope scope, long defaultValue);

  /**
   * Gets the String value for the user data entry with the given key, using the specified scope.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param scope
   *          the scope with which the value will be stored (see {@link Scope}).
   * @param defaultValue
   *          the default value to return if the entry has not been set with the specified scope.
   */
  public String getString(String key, Scope scope, String defaultValue);

  /**
   * Removes the given key from storage with the specified scope.
   * 
   * @param key
   *          the key which identifies this entry.
   * @param scope
   *          the scope with which the value is stored (see {@link Scope}).
   */
  public void removeValue(String key, Scope scope);

}
