/*
 * Builds the DAV supported-live-property-set of a resource. Each supported live property is
 * wrapped in supported-live-property and prop elements carrying the DAV namespace prefix. The text
 * is built on the first getValue and kept for the life of the instance. The prefix and postfix
 * strings are built once in the static initializer.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavResource;

import java.util.Iterator;
import java.util.Set;

public class SupportedLivePropertySetProperty extends WebdavPropertyImpl
{
	/**
	 * These three fields are assigned in the static block, which runs before any instance can use
	 * them.
	 */
	private static final String m_strDav;
	private static final String m_prefix;
	private static final String m_postfix;
    
    public SupportedLivePropertySetProperty(WebdavResource p_resource)
    {
        super(SUPPORTED_LIVE_PROPERTY_SET, p_resource);
        // Adds the Bridelin namespace because the list can contain Bridelin property names.
        m_valueNamespaces.add(Namespace.findBridelinNamespace());
    }
    
    /**
     * Computed once per instance, so a change in the resource's supported definitions after the
     * first call is not reflected.
     */
    public String getValue()
    {
        if (m_value == null)
        	initializeValue();
        return m_value;
    }
    
    private static class SupportedLivePropertySetDefinition extends PropertyDefinitionImpl
    {
        public SupportedLivePropertySetDefinition()
        {
            super(new PropertyID(Namespace.findDavNamespace(), "supported-live-property-set"),
                        0,
                        true,
                        false,
                        false);
        }
    }
    
	/**
	 * The order follows the Set's iterator, and each entry is cast to PropertyDefinitionImpl. For
	 * example, a single DAV "comment" definition gives m_prefix, then the empty prop element for
	 * that ID, then m_postfix, which ends in a newline.
	 */
	private void initializeValue()
	{
		StringBuffer l_strbuff=new StringBuffer("");
        Set<PropertyDefinition> l_livePropertyDefs = m_resource.getSupportedLivePropertyDefinitions();
        Iterator l_i = l_livePropertyDefs.iterator();
        while (l_i.hasNext())
        {
            PropertyDefinitionImpl l_propDef = (PropertyDefinitionImpl)l_i.next();
		        l_strbuff.append(m_prefix +
                                    WebdavUtil.getPropElementEmpty(l_propDef.getPropertyID()) +
                                    m_postfix);
		}
        m_value = l_strbuff.toString();
	}
    
    // Cached per resource, since each resource type supports its own live properties
    private String m_value = null;

    /**
     * Shared definition passed to the superclass by every instance.
     */
    public static final PropertyDefinitionImpl SUPPORTED_LIVE_PROPERTY_SET = new SupportedLivePropertySetDefinition();

    
	static
	{
		// Looks up the DAV prefix once, and both wrapper strings below are built from it.
		m_strDav = WebdavUtil.getNamespacePrefix(Namespace.findDavNamespace());
		m_prefix = "<" + m_strDav + "supported-live-property>" + "<" + m_strDav + "prop>";
		m_postfix = "</" + m_strDav + "prop>" + "</" + m_strDav + "supported-live-property>\n";
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/SupportedLivePropertySetProperty.java#19 $");
	}
}
