/*
 * Holds a host name and a raw properties text as attributes, and parses that text into a cached
 * Properties object on the first getConfigEntry call. Later calls read the cache directly. Values
 * for the listed date keys are turned from milliseconds into locale-formatted date and time text.
 */
package blackboard.data.registry;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class SystemConfigRegistry extends BbObject
{
  /**
   * The DataType is the object that identifies the class associated with the
   * object. It is returned by the method getDataType.
   */
  public static final DataType DATA_TYPE = new DataType(SystemConfigRegistry.class);

  private static final long serialVersionUID = 2538465256291613391L;

  /**
   * List of properties whose values represent a date stored in milliseconds
   * and are returned in a locale specific readable date/time format.
   */
  private static Set<String> _dateProps = new HashSet<String>();
  static
  {
    _dateProps.add("bbconfig.modified.date");    // (Unix Milliseconds)
    _dateProps.add("bbconfig.restart.date");    // (Unix Milliseconds)
    // The set is wrapped read-only once filled, so the shared static list of date keys cannot
    // change afterwards.
    _dateProps = Collections.unmodifiableSet(_dateProps);
  }

  private Properties _configRegistry;
  
  public SystemConfigRegistry()
  {
    _bbAttributes.setString(SystemConfigRegistryDef.HOSTNAME, null);
    _bbAttributes.setString(SystemConfigRegistryDef.BB_CONFIG_PROPS, null);
  }

  public void setBbConfigProps(String configProps)
  {
    _bbAttributes.setString(SystemConfigRegistryDef.BB_CONFIG_PROPS, configProps);

  }

  public String getBbConfigProps()
  {
    return _bbAttributes.getSafeString(SystemConfigRegistryDef.BB_CONFIG_PROPS);
  }
  
  public void setHostName(String hostName)
  {
    _bbAttributes.setString(SystemConfigRegistryDef.HOSTNAME, hostName);
  }

  public String getHostName()
  {
    return _bbAttributes.getSafeString(SystemConfigRegistryDef.HOSTNAME);
  }
  
  public String getConfigEntry(String key)
  {
    if (_configRegistry == null)
    {
      String configProps = getBbConfigProps();
      if(configProps == null || key == null)
      {
        // An empty string, not null, is returned here, and nothing is cached, so a later call
        // tries to parse again.
        return "";
      }

      ByteArrayInputStream inStream = null;
      try 
      {
        byte[] byteArray = configProps.getBytes();
        inStream = new ByteArrayInputStream(byteArray);
        
        Properties props = new Properties();
        props.load(inStream);
        _configRegistry = props;
      } 
      catch (IOException ioe) 
      {
        // A failed load leaves the cache null, so the next call parses the text again.
        return "";
      }
      finally 
      {
        IOUtil.silentClose(inStream);
      }
    }
    
    // The key is trimmed, so " bbconfig.restart.date " finds the same entry; a key that is not
    // present yields null.
    String value = _configRegistry.getProperty(key.trim());

    if (_dateProps.contains(key.trim()))
    {
        value = getFormattedDateValue(value);
    }

    return value;
  }
    
  
  /**
   * For example, "0" parses to the epoch and is formatted with a short date and a long time; a
   * null or non-numeric value makes parseLong throw, so the value is returned unchanged.
   */
  private String getFormattedDateValue(String value)
  {
    try
    {
      BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
     
      long dateValue = Long.parseLong(value);
      Date date = new Date(dateValue);

      return locale.formatDateTime(date, BbLocale.Date.SHORT, BbLocale.Time.LONG);
    }
    catch(Exception e)
    {
      return value;
    }
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

}
