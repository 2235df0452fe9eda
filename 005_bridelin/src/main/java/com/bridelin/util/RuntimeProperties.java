package com.bridelin.util;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.storageServer.admin.CriticalErrorReporterImpl;
import com.bridelin.storageServer.api.Parameters;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

/**
 * Provide java properties taken from property file.
 * This is used to allow server-wide DEBUG messages
 * for specific modules.
 * 
 *
 */
public class RuntimeProperties
{
    static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/RuntimeProperties.java#10 $") ; //$NON-NLS-1$
        }
    
    /**
     * Get RuntimeProperties instance.
     * 
     * @return RuntimeProperties instance
     */
    public synchronized static RuntimeProperties getInstance()
    {
        // Created lazily under the class lock, so the property bundle is read at most once per
        // class loader.
        if (m_singleton == null)
        {
            m_singleton = new RuntimeProperties(PROPERTY_FILE_NAME);
        }
        return m_singleton;
    }

    /**
     * Return String value of the parameter.
     * In case of null or empty input key or no parameter set for this key, default value is returned.
     * @param p_key parameter for this property
     * @return string value of this property or default value in case of such parameter is not set
     */
    public synchronized String getValue(String p_key, String p_default)
    {
        // Blank keys never match, even if the bundle defines one.
        if (StringUtils.isNotBlank(p_key) && m_properties != null && m_properties.containsKey(p_key))
        {
            return m_properties.get(p_key);
        }
        else
        {
            return p_default;
        }
    }

    /**
     * Return integer value of the parameter.
     * In case of null or empty input key or no parameter set for this key, default value is returned.
     * @param p_key parameter for this property
     * @return integer value of this property or default value in case of such parameter is not set
     */
    
    public synchronized int getIntegerValue(String p_key, int p_default)
    {
        
        // A null key reaches containsKey; HashMap accepts it, and getValue then returns the
        // default.
        if(m_intPropsCache.containsKey(p_key))
            {
            return m_intPropsCache.get(p_key).intValue() ;            
            }
        else
            {
            String l_value = getValue(p_key, null) ;
            
            if(l_value != null)
                {
                try
                    {
                    int l_intValue = Integer.valueOf(l_value) ;
                    // Only successfully parsed values are cached; a malformed value is reparsed
                    // and reported again on every call.
                    m_intPropsCache.put(p_key, l_intValue) ;
                    return l_intValue ;
                    }
                    catch (NumberFormatException l_nfe)
                        {
                        
                        reportWrongPropertyFormat("XM_MESSAGE_RUNTIME_PROP_INTEGER_FORMAT", p_key, l_value) ; //$NON-NLS-1$
                        return p_default ;
                        }
                
                }
            }
        return p_default ;
    }

    // each value type has its own cache
    public synchronized long getLongValue(String p_key, long p_default)
    {
        
        if(m_longPropsCache.containsKey(p_key))
            {
            return m_longPropsCache.get(p_key).longValue() ;            
            }
        else
            {
            String l_value = getValue(p_key, null) ;
            
            if(l_value != null)
                {
                try
                    {
                    long l_longValue = Long.valueOf(l_value) ;
                    m_longPropsCache.put(p_key, l_longValue) ;
                    return l_longValue ;
                    }
                    catch (NumberFormatException l_nfe)
                        {
                        
                        reportWrongPropertyFormat("XM_MESSAGE_RUNTIME_PROP_LONG_FORMAT", p_key, l_value) ; //$NON-NLS-1$
                        return p_default ;
                        }
                
                }
            }
        return p_default ;
    }

    public synchronized boolean getBooleanValue(String p_key, boolean p_default)
    {
        if (m_booleanPropsCache.containsKey(p_key))
        {
            return m_booleanPropsCache.get(p_key).booleanValue();
        }
        else
        {
            String l_value = getValue(p_key, null);
            if (l_value != null)
            {
                // Only "true" or "false", ignoring case, are accepted; "yes" or "1" are reported
                // and give the default.
                if ("true".equalsIgnoreCase(l_value) || "false".equalsIgnoreCase(l_value)) //$NON-NLS-1$ //$NON-NLS-2$
                {
                    boolean l_booleanValue = Boolean.valueOf(l_value);
                    m_booleanPropsCache.put(p_key, l_booleanValue);
                    return l_booleanValue;
                }
                reportWrongPropertyFormat("XM_MESSAGE_RUNTIME_PROP_BOOLEAN_FORMAT", p_key, l_value); //$NON-NLS-1$
            }
        }

        return p_default;
    }

    public synchronized void setBooleanValue(String p_key, boolean p_value)
    {
        // Overrides can only be placed before parameters are loaded, and they go straight into the
        // cache, so they win over the bundle value.
        if (!ParameterMaster.isUnloaded())
            throw new RuntimeException("Runtime properties cannot be modified once server is started up."); //$NON-NLS-1$
        
        if (StringUtils.isNotBlank(p_key))
            m_booleanPropsCache.put(p_key, p_value);        
    }

    public synchronized String getRuntimePropertiesListing(MessageBundle p_msgBun)
    {
        StringBuffer l_listing = new StringBuffer();
        String l_line = System.getProperty("line.separator"); //$NON-NLS-1$
        l_listing.append(p_msgBun.getString("XM_LABEL_RUNTIME_PARAMS_LISTING")); //$NON-NLS-1$
        l_listing.append(l_line);
        // Lists only bundle values, not overrides set through setBooleanValue.
        if (m_properties.size() > 0)
        {
            for (Map.Entry<String, String> l_property : m_properties.entrySet())
            {
                l_listing.append("  " + l_property.getKey() + "=" + l_property.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
                l_listing.append(l_line);
            }
        }
        else
        {
            l_listing.append("  " + p_msgBun.getString("XM_LABEL_NO_RUNTIME_PARAMS")); //$NON-NLS-1$ //$NON-NLS-2$
            l_listing.append(l_line);
        }
        return l_listing.toString();

    }

    /**
     * Reports a property value of the wrong format as a critical error.
     * 
     */
    private void reportWrongPropertyFormat(String p_formatDetailsMessage, String p_propertyName, String p_propertyValue)
    {       
        MessageBundle l_msgBundle = null ;
        l_msgBundle = MessageBundleImpl.getStorageServerMessageBundle(Parameters.getDefaultLanguage()) ;
        String l_message = l_msgBundle.getFormattedString(p_formatDetailsMessage, new Object[] { p_propertyName, p_propertyValue }) ;
        // Reported with severity 4 on every failed parse, since failures are not cached.
        CriticalErrorReporterImpl.getInstance().reportCriticalError(4, l_message) ;
    }

    private RuntimeProperties(String p_bundleName)
    {
        ResourceBundle l_systemProp = null;
        try 
        {
            // The context class loader is tried first; on failure this class's own loader is
            // tried, and if both fail the properties stay empty and every getter returns its
            // default.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            l_systemProp = (cl ==  null)
                ? ResourceBundle.getBundle(p_bundleName, Locale.getDefault())
                : ResourceBundle.getBundle(p_bundleName, Locale.getDefault(), cl);
        } 
        catch (MissingResourceException l_mre) 
        { 
            // fall back to this class's class loader
            try 
            {
                ClassLoader cl = getClass().getClassLoader();
                l_systemProp = (cl ==  null)
                    ? ResourceBundle.getBundle(p_bundleName, Locale.getDefault())
                    : ResourceBundle.getBundle(p_bundleName, Locale.getDefault(), cl);
            } 
            catch (MissingResourceException l_mre2) {}
        }      
        
        if(l_systemProp != null)
        {
            for (Enumeration<String> l_keys = l_systemProp.getKeys(); l_keys.hasMoreElements(); )
            {

                String l_key = l_keys.nextElement();
                String l_value = l_systemProp.getString(l_key);
                
                // Keys are copied once at construction; later changes to the bundle file are not
                // seen.
                if(l_value != null)
                    m_properties.put(l_key, l_value);          
            }       

        }
    }
    
    private Map<String, String> m_properties = new HashMap<String,String>();
    private Map<String, Long> m_longPropsCache = new HashMap<String,Long>();
    private Map<String, Integer> m_intPropsCache = new HashMap<String,Integer>();
    private Map<String, Boolean> m_booleanPropsCache = new HashMap<String,Boolean>();
    private static final String PROPERTY_FILE_NAME = "xyruntime";    //$NON-NLS-1$

    
    private static RuntimeProperties m_singleton = null;
}
