package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CloudStorageConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 Basic storage configuration data container. It makes sure that the mandatory parameters are available
 and throws an exception if they are not.
 */
abstract public class BaseCloudStorageConfigImpl implements CloudStorageConfig
{
    /**
     Connector Provider class name. Mandatory parameter and part of basic container.
     */
    public static final String PARAMETER_PROVIDER_CLASS = "XY_GLOBAL_PROVIDER_CLASS";

    /**
     Part size in multipart operations. Mandatory parameter and part of basic container.
     */
    public static final String PARAMETER_DEFAULT_PART_SIZE = "XY_GLOBAL_DEFAULT_PART_SIZE";

    /**
     Class name of this configuration container. This value can be helpful to look for specific
     implementation settings. Mandatory parameter and part of basic container.
     */
    public static final String PARAMETER_CONFIGURATION_CLASS = "XY_GLOBAL_CONFIGURATION_CLASS";

    /**
     * Leaves the map empty; the mandatory getters throw until initialize or a subclass supplies
     * the keys.
     */
    public BaseCloudStorageConfigImpl()
    {
    }

    /**
     * The size must exceed 1024 bytes; exactly 1024 is rejected. It is stored as a decimal string
     * under the part size key and read back by getWriteCacheSize.
     */
    public BaseCloudStorageConfigImpl(final String l_fullyQualifiedProviderClassName, final long l_writeCacheSize) throws InternalException
    {
        if (StringUtils.isBlank(l_fullyQualifiedProviderClassName))
        {
            throw new InternalException("Missing mandatory provider class specification.");
        }

        if (l_writeCacheSize <= 1024)
        {
            throw new InternalException("Write cache size must be bigger than one kB. Received value " +
                    l_writeCacheSize);
        }
        m_parameters.put(PARAMETER_PROVIDER_CLASS, l_fullyQualifiedProviderClassName);
        m_parameters.put(PARAMETER_DEFAULT_PART_SIZE, Long.toString(l_writeCacheSize));
        // Records the runtime subclass name, so two configs of different subclasses never compare
        // equal in isSameConfig even with otherwise identical parameters.
        m_parameters.put(PARAMETER_CONFIGURATION_CLASS, this.getClass().getName());
    }

    @Override
    final public long getWriteCacheSize() throws InternalException
    {
        final String l_defaultPartSizeParam = getMandatoryParameterInternal(PARAMETER_DEFAULT_PART_SIZE);
        try
        {
            // Long.decode also accepts hex ("0x400") and octal ("02000") forms, so 0x400 and 1024
            // give the same size.
            return Long.decode(l_defaultPartSizeParam);
        }
        catch(final NumberFormatException l_nfe)
        {
            throw new InternalException("Parameter " + PARAMETER_DEFAULT_PART_SIZE + " value provided [" +
                    l_defaultPartSizeParam + "] cannot be parsed to Long: " + l_nfe.getMessage());
        }
    }

    final public String getProviderClassFullName() throws InternalException
    {
        return getMandatoryParameterInternal(PARAMETER_PROVIDER_CLASS);
    }


    /**
     * Keys are write-once: a second add of the same key, including any of the three mandatory
     * keys, throws. Null values are accepted and later read as missing by the mandatory getters.
     */
    protected void addProviderSpecificParameter(final String l_paramKey, final String l_paramValue) throws InternalException
    {
        if (l_paramKey == null) throw new InternalException("Received empty parameter key");
        if (m_parameters.keySet().contains(l_paramKey)) throw new InternalException("Parameter already added ["
                + l_paramKey + "]");
        m_parameters.put(l_paramKey, l_paramValue);
    }


    protected final String getParameterValue(final String l_parameterKey)
    {
        return m_parameters.get(l_parameterKey);
    }


    protected abstract Set<String> getModifiableParamKeys();


    /**
     Safe way to allow access to parameters. This method ensures that the internal parameters
     cannot be modified by reference, nor directly. Returns a copy of internal parameters
     map.
     <p>The method is final because the implementation must remain as is to guarantee the immutable
     structure.
     @return Copy of internal parameters map.
     */
    final Map<String, String> getCopyOfParameters()
    {
        // A fresh map per call, so callers can change the result without touching this config.
        final Map<String, String> l_params = new HashMap<String, String>();
        l_params.putAll(m_parameters);
        return l_params;
    }

    public boolean isSameConfig(BaseCloudStorageConfigImpl p_otherConfig)
    {
        // Equality is over every key and value, mandatory and provider specific alike.
        return this.getCopyOfParameters().equals(p_otherConfig.getCopyOfParameters());
    }

    /**
     * Stops at the first duplicate key; entries added before it stay in the map.
     */
    final void initialize(final Map<String,String> l_parameters) throws InternalException
    {
        for (final Map.Entry<String, String> l_param : l_parameters.entrySet())
        {
            addProviderSpecificParameter(l_param.getKey(), l_param.getValue());
        }
    }

    private String getMandatoryParameterInternal(final String l_paramKey) throws InternalException
    {
        final String l_paramValue = m_parameters.get(l_paramKey);
        // Absent keys and keys mapped to null are treated alike.
        if (l_paramValue == null) throw new InternalException("Parameters do not contain mandatory parameter "
                + l_paramKey);
        return l_paramValue;
    }

    private Map<String, String> m_parameters = new HashMap<String, String>();

    static{	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/BaseCloudStorageConfigImpl.java#3 $"); }
}
