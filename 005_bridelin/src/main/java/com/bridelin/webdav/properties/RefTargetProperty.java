/*
 * Supplies the DAV reftarget property for any WebDAV resource. The value never depends on the
 * resource and is always the empty string, and the definition registers the name in the DAV
 * namespace.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

public class RefTargetProperty extends WebdavPropertyImpl {
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/RefTargetProperty.java#13 $"); }

    // Property definition instance
    public static final PropertyDefinitionImpl REF_TARGET = new RefTargetDefinition();

    /** WebDAV reftarget property always return empty */
    public String getValue(){
        return "";
    }

    /** Constructor */
    protected RefTargetProperty(WebdavResource p_res){
        // The constructor is protected, so instances come from this package or from subclasses. It
        // binds the shared REF_TARGET definition to the given resource.
        super(REF_TARGET, p_res);
    }

    /**
     * Definition object for webdav reftarget
     */
    private static class RefTargetDefinition extends PropertyDefinitionImpl
        {
        public RefTargetDefinition(){
            super(new PropertyID(Namespace.findDavNamespace(), "reftarget"), 0, true, false, false);
        }

    }
}
