/*
 * Reports the DAV checkin-fork property with a fixed value, an empty forbidden element under the
 * DAV namespace prefix. The value string is built once when the class initializes, and getValue
 * returns that same string for every resource. The definition only fixes the property identity and
 * adds no search SQL.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.FileResource;

/** The {@link Namespace#DAV DAV} "checkin-fork" property. */
public class CheckinForkProperty extends WebdavPropertyImpl {
    public static final PropertyDefinitionImpl CHECKIN_FORK = new CheckInForkDefinition();

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/CheckinForkProperty.java#18 $");
    } 

    public CheckinForkProperty( FileResource p_resource ) {
        super( CHECKIN_FORK, p_resource );
    }
    
    public String getValue() {
        return m_staticValue;
    }
    
    private static class CheckInForkDefinition extends PropertyDefinitionImpl {

        public CheckInForkDefinition() {
            super(new PropertyID(Namespace.findDavNamespace(), "checkin-fork"),
                    0, 
                    true, false, false);
        }
    }
    
    /**
     * Concatenated once at class initialization from the prefix WebdavUtil gives for the DAV
     * namespace, so every instance shares one string.
     */
    private static final String m_staticValue = "<" + 
    WebdavUtil.getNamespacePrefix(Namespace.findDavNamespace()) + "forbidden/>";
}
