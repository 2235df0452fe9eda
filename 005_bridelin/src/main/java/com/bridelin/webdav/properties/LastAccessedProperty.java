/*
 * Defines the DAV-namespace property lastaccessed with a constant empty value for any resource.
 * One static definition object is shared by all instances and handed to the superclass along with
 * the resource.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

/**
 *	This class is type LASTACCESSED property
 *
 */

public class LastAccessedProperty extends WebdavPropertyImpl{
        /**
         * Static initializers run in textual order, so this is built before the static block below
         * runs.
         */
        public static final PropertyDefinitionImpl LAST_ACCESSED = new LastAccessedDefinition();

        static {
            ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/LastAccessedProperty.java#12 $");
        }

        /**
         * Get the property value.
         * @return String Value empty string
         */
        public String getValue(){
            // No access time is read from the resource, and the value is always empty.
            return "";
        }

        protected LastAccessedProperty(WebdavResource p_res){
            super(LAST_ACCESSED, p_res);
        }

        /**
         * Inner class for the property definition
         *
         */
        private static class LastAccessedDefinition extends PropertyDefinitionImpl{
            public LastAccessedDefinition(){
                super(new PropertyID(Namespace.findDavNamespace(), "lastaccessed"), 0, true, false, false);
            }
        }
}
