/*
 * Defines the DAV-namespace property isreadonly, reporting an empty string as its value for any
 * resource. A single static definition, created when the class is loaded, is shared by all
 * instances through the superclass constructor.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

/**
 *	This class is type ISREADONLY property
 *
 */

public class IsReadOnlyProperty extends WebdavPropertyImpl{
        public static final PropertyDefinitionImpl IS_READ_ONLY = new IsReadOnlyDefinition();

        static {
            ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/IsReadOnlyProperty.java#12 $");
        }

        /**
         * Get the property value.
         * @return String Value empty string
         */
        public String getValue(){
            // The value is constant and does not depend on the resource.
            return "";
        }

        /**
         * Protected, so only this package and subclasses can create one.
         */
        protected IsReadOnlyProperty(WebdavResource p_res){
            super(IS_READ_ONLY, p_res);
        }

        /**
         * Inner class for the property definition
         *
         */
        private static class IsReadOnlyDefinition extends PropertyDefinitionImpl{
            public IsReadOnlyDefinition(){
                super(new PropertyID(Namespace.findDavNamespace(), "isreadonly"), 0, true, false, false);
            }
        }
}
