/*
 * Defines the DAV-namespace property iscollection, whose value is the empty string for any
 * resource. One definition object, built when the class loads, is passed to the superclass by
 * every instance, so all instances share the same property ID.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

/**
 *	This class is type ISCOLLECTION property
 *
 */

public class IsCollectionProperty extends WebdavPropertyImpl{
        public static final PropertyDefinitionImpl IS_COLLECTION = new IsCollectionDefinition();

        static {
            ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/IsCollectionProperty.java#12 $");
        }

        /**
         * Get the property value.
         * @return String Value empty string
         */
        public String getValue(){
            // The resource held by the superclass is never read here, so this value is the same
            // for every resource.
            return "";
        }

        protected IsCollectionProperty(WebdavResource p_res){
            super(IS_COLLECTION, p_res);
        }

        /**
         * Inner class for the property definition
         *
         */
        private static class IsCollectionDefinition extends PropertyDefinitionImpl{
            public IsCollectionDefinition(){
                super(new PropertyID(Namespace.findDavNamespace(), "iscollection"), 0, true, false, false);
            }
        }

}
