/*
 * Builds the DAV supported-method-set of a resource. Each method that WebdavUtil.allowableMethods
 * reports is written as an empty supported-method element with a name attribute. The value is
 * rebuilt on every call rather than cached.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.WebdavResource;

public class SupportedMethodSetProperty extends WebdavPropertyImpl
{
	/**
	 * The DAV prefix is resolved once when the class loads and reused by getMethodXml.
	 */
	private static final String m_strDav=WebdavUtil.getNamespacePrefix(Namespace.findDavNamespace());
    
    public SupportedMethodSetProperty(WebdavResource p_resource)
    {
        super(SUPPORTED_METHOD_SET, p_resource);
    }
    
	/**
	 * Appends one element per allowed method, in the order they come back. If the lookup throws,
	 * the error is logged and the text built so far is returned, which is empty when the lookup
	 * itself fails.
	 */
	public String getValue()
	{
		StringBuffer l_strbuff=new StringBuffer("");

		try {
			for(String l_method : WebdavUtil.allowableMethods(m_resource))
		        l_strbuff.append(getMethodXml(l_method));
		} catch (BridelinException l_xe) {
			XSSLog.logException(10, "SupportedMethodSetProperty:61","Error getting value", l_xe);
		}

		return l_strbuff.toString();
	}

    private static class SupportedMethodSetDefinition extends PropertyDefinitionImpl
    {
        public SupportedMethodSetDefinition()
        {
            super(new PropertyID(Namespace.findDavNamespace(), "supported-method-set"),
                        0,
                        true,
                        false,
                        false);
        }
    }

	/**
	 * For "GET" this yields the DAV prefix followed by supported-method name="GET"/, inside angle
	 * brackets.
	 */
	private String getMethodXml(String p_method)
	{
		return "<" + m_strDav + "supported-method name=\"" + p_method + "\"/>";
	}

    /**
     * Shared definition created when the class loads.
     */
    public static final PropertyDefinitionImpl SUPPORTED_METHOD_SET = new SupportedMethodSetDefinition();
    
	static
	{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/SupportedMethodSetProperty.java#19 $");
	}
}
