/*
 * Supplies a constant DAV:auto-version value: one self-closing checkout-unlocked-checkin element,
 * built once when the class loads and returned for every resource.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavResource;

/**
 * DAV:auto-version property; always reports checkout-unlocked-checkin.
 * <!ELEMENT auto-version
 * (checkout-locked-checkin | checkout-unlocked-checkin |
 * unlocked-autocheckout-checkin)>
 *
 */
public class AutoVersionProperty extends WebdavPropertyImpl
{
    public AutoVersionProperty(WebdavResource p_resource)
    {
        super(AUTO_VERSION, p_resource);
    }

    public String getValue()
    {
        // The value ignores m_resource, so every resource reports the same string.
        return m_staticValue;
    }

    public static final PropertyDefinitionImpl AUTO_VERSION = new AutoVersionDefinition();

    private static class AutoVersionDefinition extends PropertyDefinitionImpl
    {
        public AutoVersionDefinition()
        {
            super(new PropertyID(Namespace.findDavNamespace(), "auto-version"), 0, true, false, false);
        }
    }

    /**
     * The DAV prefix is joined directly to the element name, so any separator between them must
     * come from getNamespacePrefix.
     */
    private final static String m_staticValue = "<" + WebdavUtil.getNamespacePrefix(Namespace.findDavNamespace()) + "checkout-unlocked-checkin" + "/>";

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/AutoVersionProperty.java#18 $");
    }
}
