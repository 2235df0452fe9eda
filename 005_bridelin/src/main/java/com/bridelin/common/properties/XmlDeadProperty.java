/*
 * Creates dead properties whose value is one XML string: internalCreateProp accepts only a String,
 * wraps it in a one-element array, writes it through DeadProperty.internalWriteToDB, then builds
 * the XmlDeadProperty from that same array, language and namespaces. The constructor passes
 * everything unchanged to StringDeadProperty, and a static block registers the class's version
 * string with ClassVersionCache at class load.
 */
package com.bridelin.common.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;

import java.util.Set;

/**
 * Provides more information to the webDAV layer for XML values.
 */
public class XmlDeadProperty extends StringDeadProperty
{
    //
    // Constructors
    //
    /**
     * Constructor
     */
    protected XmlDeadProperty(DeadPropertyDefinition p_def, String[] p_stringValue, String p_valueLang, Set<Namespace> p_valueNamespaces, InternalPropertyOwner p_owner, int p_versionNumber) {
        super(p_def, p_stringValue, p_valueLang, p_valueNamespaces, p_owner, p_versionNumber);
    }


    /**
     * Writes a String value to the database and returns the new property;
     * any other value type is rejected.
     */
    protected static DeadProperty internalCreateProp(InternalPropertyOwner p_owner, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue,
                                                     Set<Namespace> p_valueNamespaces, String p_valueLang, Context p_context)
    throws StorageServerException, DuplicatePropertyException, PropertyValueFormatException
    {
        // A null or non-String value fails this instanceof test and is rejected with
        // PropertyValueFormatException.
        if (p_propValue instanceof String)
        {
            String l_value = (String)p_propValue;
            String[] l_setMe = {l_value};
            // The write comes before the object is built, so a failed write throws and no property
            // is returned; only the string-array argument carries the value.
            DeadProperty.internalWriteToDB(p_owner, p_versionNumber, p_propDef, null, null, null, l_setMe, null, null, p_valueNamespaces, p_valueLang, p_context);
            DeadProperty l_prop = new XmlDeadProperty(p_propDef, l_setMe, p_valueLang, p_valueNamespaces, p_owner, p_versionNumber);
            return l_prop;
        }
        else
        {
            throw new PropertyValueFormatException("XmlDeadProperty:55", p_context);
        }
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/XmlDeadProperty.java#12 $");
    }
}
