/*
 * Holds a URL together with a fixed array of properties. The array is built either from a URL and
 * display name or taken from a Principal, along with that Principal's URL or a given URL.
 * getProperty scans the array for a namespace and name match. equals and hashCode depend only on
 * the URL, so two URLMapImpl objects with the same non-null URL are equal whatever their
 * properties.
 */
package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.Property;
import com.bridelin.security.api.URLMap;
import com.bridelin.security.api.BridelinServletContext;

public class URLMapImpl implements URLMap
{
	private String m_URL;
	private com.bridelin.security.api.Property[] m_props;

	/**
	 * Builds two DAV properties: a resourcetype marking the URL as a collection, and a displayname
	 * taken from p_displayName. p_context is not used here.
	 */
	public URLMapImpl(BridelinServletContext p_context, String p_URL, String p_displayName)
	{
		m_URL = p_URL;
		m_props = new Property[]{
			new PropertyImpl(m_resourceTypePropID, "<D:collection/>"),
			new PropertyImpl(m_displayNamePropID, p_displayName)
		};
	}

	public URLMapImpl(BridelinServletContext p_context, Principal p_principal) throws BridelinException
	{
		m_URL = p_principal.getPrincipalURL(p_context);
		m_props = p_principal.getProperties(p_context);
	}
	public URLMapImpl(BridelinServletContext p_context, Principal p_principal, String p_URL) throws BridelinException
	{
		m_URL = p_URL;
		m_props = p_principal.getProperties(p_context);
	}

	public String getURL()
	{
		return m_URL;
	}

	public Property[] getProperties()
	{
		return m_props;
	}

	/*
	 * Looks the property up in the list of properties set at object creation;
	 * the property is not re-read.
	 */
	public Property getProperty(String p_namespaceName, String p_propertyName)
	{
		Property[] l_props = getProperties();

		// A null property array yields null instead of an exception, and if a namespace and name
		// pair repeats, the first match wins.
		for(int i = 0; l_props != null && i < l_props.length; i++)
		{
			if(l_props[i].getNamespaceName().equals(p_namespaceName) &&
				 l_props[i].getName().equals(p_propertyName))
			{
				return l_props[i];
			}
		}
		//nothing found
		return null;
	}

  public int hashCode()
  {
    // m_URL must be non-null, since its hashCode is called directly. The result stays consistent
    // with equals, which compares only URLs.
    return m_URL.hashCode();
  }

  public boolean equals(Object p_obj)
  {
    boolean test=false;

    if (p_obj==null) return false;

    // Only objects of exactly the same runtime class can be equal, so a subclass or another URLMap
    // implementation with the same URL is not.
    if (p_obj.getClass().equals(this.getClass()))
    {
      if (((URLMap)p_obj).getURL()==null) return false;
      test=((URLMap)p_obj).getURL().equals(this.getURL());
    }

    return test;
  }


	private static PropertyID m_resourceTypePropID = new PropertyID(Namespace.findDavNamespace(), "resourcetype");
	private static PropertyID m_displayNamePropID = new PropertyID(Namespace.findDavNamespace(), "displayname");

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/URLMapImpl.java#24 $");
    }
}
