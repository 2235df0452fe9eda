package blackboard.data.registry;

import blackboard.base.NestedRuntimeException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;
import blackboard.util.StringUtil;

public class SystemRegistryUtil
{
  public static final String KEY_INSTITUTION_REPORT_STATS = "institution_report_stats";
  public static final String KEY_TRACKING_IND = "tracking_ind";
  
  /**
   * Key names for system release information; the constant names are the registry keys themselves.
   */
  public static enum SystemInfoRegistryKey
  {
    release_number,
    temp_release_number,
    bbcms_build_version,
    library_version
  };
  
  public static enum RegistryValueBoolean
  {
    Y(true),
    N(false);
    private final boolean _value;
    RegistryValueBoolean(boolean value)
    { _value = value;}
    public boolean getBoolean()
    { return _value; }

    /**
     * Produces "Y" or "N", the form getBoolean also accepts.
     */
    public static String getRegistryValueBoolStr(boolean value)
    {
      return value? Y.toString() : N.toString();
    }
  };

  
  /**
   * This method is a utility method for returning a boolean value for a given key from the SystemRegistry.
   * @param keyname - The key to find in the system registry.
   * @param defaultboolvalue - The default boolvalue to pass back if nothing is found
   * @return - boolean - The value of the boolean for that key (or the defaultboolvalue if key not found)
   */
  public static boolean getBoolean(String keyname, boolean defaultboolvalue)
  {

    // Reads the persistent value, so it bypasses whatever the plain value getter would apply.
    String result = getPersistentString(keyname, null);
    if (null == result)
      return defaultboolvalue;

    // Only "true" or "y", in any case, count as true; any other stored text, including "", gives
    // false.
    return ("true".equalsIgnoreCase(result) || "y".equalsIgnoreCase(result));
  }
  
  /**
   * This method is a utility method for setting a boolean value for a given key.  If key not found, it will create a new entry for it.
   * @param keyname - The key to find in the system registry.
   * @param boolvalue - The boolean value to set for the key
   */
  public static void setBoolean(String keyname, boolean boolvalue)
  {
    // Writes "true" or "false", not "Y"/"N".
    setString(keyname,Boolean.valueOf(boolvalue).toString());
  }
  
  /**
   * This method is a utility method for returning a String value for a given key from the SystemRegistry.
   * @param keyname - The key to find in the system registry.
   * @param defaultvalue - The default value to pass back if nothing is found
   * @return - String - The value of that key (or the defaultvalue if key not found)
   */
  public static String getString(String keyname, String defaultvalue)
  {
    return getString(keyname, defaultvalue, StringSource.Value);
  }

  /**
   * This method is a utility method for returning a String value from the varlength
   * column given a key from the SystemRegistry.  If no long value is stored for the
   * key, the regular value is returned.
   * @param keyname - The key to find in the system registry.
   * @param defaultvalue - The default value to pass back if nothing is found
   * @return - String - The value of that key (or the defaultvalue if key not found)
   */
  public static String getVarLengthString(String keyname, String defaultvalue)
  {
    return getString(keyname, defaultvalue, StringSource.VarLengthValue);
  }
  /**
   * This method will return the raw value of the registry entry.  Unless you really need
   * to see the raw value, you should use getString.
   * @param keyname - The key to find in the system registry.
   * @param defaultvalue - The default value to pass back if nothing is found
   * @return - String - The rawvalue of the registry entry
   */
  public static String getRawString(String keyname, String defaultvalue)
  {
    return getString(keyname, defaultvalue, StringSource.RawValue);
  }
  
  /**
   * Return the value of a persistent value (the value column in registry records).
   * @param keyname - The key to find in the system registry.
   * @param defaultvalue - The default value to pass back if nothing is found
   * @return - String - The value of that key (or the defaultvalue if key not found)
   */
  public static String getPersistentString(String keyname, String defaultvalue)
  {
    return getString(keyname, defaultvalue, StringSource.PersistentValue);
  }
 
  /**
   * The types of filters available to modify the value returned
   *
   */
  private static enum StringSource
  {
    PersistentValue, //the persistent value of the entry
    RawValue, //the raw value of the entry
    Value, //the value of the entry
    VarLengthValue //the long value of the entry, or the value if no long value is set
  }
  
  /**
   * Private method to perform the core logic for retriving a string value from the
   * System Registry table, with a specifi method of retrieval
   * @param keyname key to lookup
   * @param defaultvalue default value to use if key not found
   * @param stringSource what type of method should be used to retrieve the key
   * @return the value of the key, or defaultvalue if the key is not found
   */
  private static String getString(String keyname, String defaultvalue, StringSource stringSource)
  {
    // A null or empty key returns the default without touching the database.
    if(StringUtil.isEmpty(keyname))
      return defaultvalue;

    try
    {
      SystemRegistryEntry sre = getEntryByKey(keyname);

      if (sre == null)
        return defaultvalue;
      
      //We found the key, return the value
      switch(stringSource)
      {
        case PersistentValue:
          return sre.getPersistentValue();
        case Value:
          return sre.getValue();
        case RawValue:
          return sre.getRawValue();
        case VarLengthValue:
        {
          // Long value wins when present; otherwise the ordinary value is used.
          String result = sre.getLongValue();
          if (result == null)
            result = sre.getValue();
          return result;
        }
      }
      // Reached only if a new StringSource constant is added without a case above.
      return null;
      
    }
    catch(Exception e)
    {
      // Lookup failures are rethrown unchecked instead of falling back to the default.
      throw new NestedRuntimeException(e);
    }
  }
  
  /**
   * This method is a utility method for setting a String value for a given key in the SystemRegistry.  If you
   * need more than 255 characters, use 'setVarLengthString'
   * @param keyname - The key to find in the system registry.
   * @param strvalue - The value to set for this key. If key isn't yet there, it will be created.
   */
  public static void setString(String keyname, String strvalue)
  {
    updateRegistryKey(keyname, strvalue, false);
  }
  
  public static void setVarLengthString(String keyname, String strvalue)
  {
    updateRegistryKey(keyname, strvalue, true);
  }
  /**
   * We want to set the value of the key to 'targetvalue".  There are instances where the code needs to write beyond
   * the 255 charcter limit of the "Value" attribute.  This method will update the "LongValue" attr as well if required.
   * @param keyname - the regiestry key to update
   * @param targetvalue - the value we want for the key
   * @param useLongIfRequired - if true, as a convenieince, the targetvalue will also be set to the "longvalue" if
   * the length is greater than 255.
   */
  private static void updateRegistryKey(String keyname, String targetvalue, boolean useLongIfRequired)
  {

    boolean inserting=false;
    // 255 is the limit of the fixed-length value column; a 300-character string counts as too
    // long.
    boolean valueTooLong = (targetvalue  != null && targetvalue.length() > 255);
    try
    {
      
      SystemRegistryEntry sre = getEntryByKey(keyname);

      if (sre == null)
      {
        inserting=true;
        // Without useLongIfRequired a value over 255 is passed unchanged to the value column.
        sre = new SystemRegistryEntry(keyname, targetvalue);
      }
      else
        sre.setValue(targetvalue);

      if (valueTooLong && useLongIfRequired)
        sre.setLongValue(targetvalue);

      SystemRegistryEntryDbPersister.Default.getInstance().persist(sre);

    }
    catch(Exception e)
    {
      // An insert can fail when another writer created the key first, so the entry is reread from
      // the database, bypassing the loader's cached lookup, and written as an update.
      if (inserting)
      {
        // if inserting failed, reload the entry from the database and retry as an update
        try
        {
          SystemRegistryEntry sre = getEntryByKeyFromDb(keyname);
      
          if(sre != null)
          {
             sre.setValue(targetvalue);
             if(valueTooLong && useLongIfRequired)
               sre.setLongValue(targetvalue);
            
             SystemRegistryEntryDbPersister.Default.getInstance().persist(sre);
             return;
          }
        }
        catch(Exception e2)
        {
          // The first exception is rethrown, so the insert's cause is reported rather than the
          // retry's.
          throw new NestedRuntimeException(e);
        }
      }
      
      // Also reached when the retry finds no row, or on a failed update.
      throw new NestedRuntimeException(e);
    }
  }

  private static SystemRegistryEntry getEntryByKey(String keyname)
	throws PersistenceException
  {
	return SystemRegistryEntryDbLoader.Default.getInstance().loadByKeyNoException(keyname);
  }
 
  private static SystemRegistryEntry getEntryByKeyFromDb(String keyname)
	throws PersistenceException
  {
	  try {
		return SystemRegistryEntryDbLoader.Default.getInstance().loadByKeyFromDb(keyname);  
	  } catch (KeyNotFoundException e) {
		  // A missing key becomes null so the caller can tell "absent" from a persistence failure.
		  return null;
	  }
	
  }
}
