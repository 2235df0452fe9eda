/*
 * Reports the DAV checkout-fork property with a fixed value, an empty forbidden element under the
 * DAV namespace prefix. The string is assembled once when the class initializes, and getValue
 * returns it unchanged for every resource. The nested definition only supplies the property
 * identity and flags, without any search SQL.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.FileResource;

/** The {@link Namespace#DAV DAV} "checkout-fork" property. */
public class CheckoutForkProperty extends WebdavPropertyImpl {
    public static final PropertyDefinitionImpl CHECKOUT_FORK = new CheckOutForkDefinition();

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/CheckoutForkProperty.java#18 $");
    } 

    public CheckoutForkProperty( FileResource p_resource ) {
        super( CHECKOUT_FORK, p_resource );
    }
    
    public String getValue() {
        return m_staticValue;
    }
    
    private static class CheckOutForkDefinition extends PropertyDefinitionImpl {

        public CheckOutForkDefinition() {
            super(new PropertyID(Namespace.findDavNamespace(), "checkout-fork"),
                     0, 
                    true, false, false);
        }
    }
    
    /**
     * Built once at class initialization from the DAV namespace prefix, so all instances return
     * the same string.
     */
    private static final String m_staticValue = "<" + 
    WebdavUtil.getNamespacePrefix(Namespace.findDavNamespace()) + "forbidden/>";
}
