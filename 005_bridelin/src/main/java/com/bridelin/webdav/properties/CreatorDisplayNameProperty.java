/*
 * Reports the DAV creator-displayname property by returning the resource's creator display name
 * unchanged. Its definition only fixes the property identity and flags, so it adds no search SQL
 * of its own.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

/**
 * "creator-displayname" WebDAV property.
 */
public class CreatorDisplayNameProperty extends WebdavPropertyImpl {

    public static final PropertyDefinitionImpl CREATOR_NAME = new CreatorDisplayNameDefinition();
    
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/CreatorDisplayNameProperty.java#18 $");
    } 

    public CreatorDisplayNameProperty(WebdavResource p_resource) {
        super(CREATOR_NAME, p_resource );
    }
    
    public String getValue() {
        // No formatting or fallback is applied here; whatever the resource returns is the property
        // value.
        return m_resource.getCreatorDisplayName(); 
    }
    
    private static class CreatorDisplayNameDefinition extends PropertyDefinitionImpl {

        public CreatorDisplayNameDefinition() {
            super(
                    new PropertyID(Namespace.findDavNamespace(), "creator-displayname"), 
                    1, 
                    true,
                    false,
                    false);
        }
        
    }
}
