/*
 * Defines the DAV-namespace property ishidden, and getValue returns the empty string for every
 * resource. The definition lives in one static field set at class load, and each constructor call
 * hands it to the superclass together with the resource.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

/**
 *	This class is type ISHIDDEN property
 *
 */

public class IsHiddenProperty extends WebdavPropertyImpl{
        public static final PropertyDefinitionImpl IS_HIDDEN = new IsHiddenDefinition();

        static {
            ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/IsHiddenProperty.java#12 $");
        }

        /**
         * Get the property value.
         * @return String Value empty string
         */
        public String getValue(){
            // The wrapped resource is not read, so the result never depends on which resource this
            // instance was built for.
            return "";
        }

        protected IsHiddenProperty(WebdavResource p_res){
            super(IS_HIDDEN, p_res);
        }

        /**
         * Inner class for the property definition
         *
         */
        private static class IsHiddenDefinition extends PropertyDefinitionImpl{
            public IsHiddenDefinition(){
                super(new PropertyID(Namespace.findDavNamespace(), "ishidden"), 0, true, false, false);
            }
        }
}
