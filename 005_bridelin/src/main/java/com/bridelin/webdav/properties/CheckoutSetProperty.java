/*
 * Reports the DAV checkout-set property of a version resource as an href to whatever holds its
 * checkout. Only a Version at the latest version number can have a value. When it is checked out
 * in place, the href points at the resource's own real URL; otherwise it points at a constructed
 * version path for the file entry. Any Bridelin exception is logged and the value is empty.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.Version;

/** The {@link Namespace#DAV DAV} "checkout-set" property. */
public class CheckoutSetProperty extends WebdavPropertyImpl {
    public static final PropertyDefinitionImpl CHECKOUT_SET = new CheckOutSetDefinition();
    
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/CheckoutSetProperty.java#20 $");
    } 

    public CheckoutSetProperty( FileResource p_resource ) {
        super( CHECKOUT_SET, p_resource );
    }
    
    public String getValue() {
        try {
            // only versions on the tip have a checkout set
            if(!(m_resource instanceof Version) || 
                ((FileResource)m_resource).getLatestVersion() != 
                ((FileResource)m_resource).getVersionNumber()) {
                return "";
            }
            
            // For an in-place checkout, the checkout set is the resource itself, so its own real
            // URL is returned.
            if(((FileResource)m_resource).isCheckedOutInPlace()) {
                return WebdavUtil.getHrefElement(m_resource.getRealUrl(), 
                        m_resource.getServletOutPrefix(),
                        m_resource.getContext());
            } 
            
            // A tip version that is not checked out has an empty checkout set.
            if(!((FileResource)m_resource).isCheckedOut()) {
                return "";
            }
            
            // Otherwise the href comes from getConstructedVersionPath for the entry with the fixed
            // -10 argument, formatted with the servlet prefix and context.
            return WebdavUtil.getHrefElement(Version.getConstructedVersionPath(
                    (FileSystemFile)m_resource.getEntry(),
                    -10),
                    m_resource.getServletOutPrefix(),
                    m_resource.getContext());
        } catch(BridelinException l_xe) {
            // Any Bridelin failure is logged and the property reads as empty.
            XSSLog.logException(10, "CheckoutSetProperty:59","Unexpected error getting property value", 
                    l_xe);
            return "";
        }
    }
    
    private static class CheckOutSetDefinition extends PropertyDefinitionImpl {

        public CheckOutSetDefinition() {
            super(new PropertyID(Namespace.findDavNamespace(), "checkout-set"), 
                0, 
                true, false, false);
        }
    }
}
