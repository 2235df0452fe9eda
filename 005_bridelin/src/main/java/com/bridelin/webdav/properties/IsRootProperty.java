/*
 * Defines the DAV-namespace property isroot and always reports it as an empty string. Its
 * definition object is built once at class load and passed, along with the resource, to the
 * superclass by the constructor, so every instance shares one property ID.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

/**
 *	This class is type ISROOT property
 *
 */

public class IsRootProperty extends WebdavPropertyImpl{
        public static final PropertyDefinitionImpl IS_ROOT = new IsRootDefinition();

        static {
            ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/IsRootProperty.java#12 $");
        }

        /**
         * Get the property value.
         * @return String Value empty string
         */
        public String getValue(){
            // Returns a fixed empty string, and nothing about the resource is checked here.
            return "";
        }

        protected IsRootProperty(WebdavResource p_res){
            super(IS_ROOT, p_res);
        }

        /**
         * Inner class for the property definition
         *
         */
        private static class IsRootDefinition extends PropertyDefinitionImpl{
            public IsRootDefinition(){
                super(new PropertyID(Namespace.findDavNamespace(), "isroot"), 0, true, false, false);
            }
        }
}
