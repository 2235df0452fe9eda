/*
 * Defines the DAV-namespace property isstructureddocument, whose value is the empty string for any
 * resource. The static definition is created once when the class loads, and each instance passes
 * it and its resource to the superclass, so every instance shares the property ID.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

/**
 *	This class is type ISSTRUCTUREDDOCUMENT property
 *
 */

public class IsStructuredDocumentProperty extends WebdavPropertyImpl{
        public static final PropertyDefinitionImpl IS_STRUCTURED_DOCUMENT = new IsStructuredDocumentDefinition();

        static {
            ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/IsStructuredDocumentProperty.java#12 $");
        }

        /**
         * Get the property value.
         * @return String Value empty string
         */
        public String getValue(){
            // The value is fixed and never reads the resource given to the constructor.
            return "";
        }

        /**
         * Protected: only this package or subclasses create instances.
         */
        protected IsStructuredDocumentProperty(WebdavResource p_res){
            super(IS_STRUCTURED_DOCUMENT, p_res);
        }
        /**
         * Inner class for the property definition
         *
         */
        private static class IsStructuredDocumentDefinition extends PropertyDefinitionImpl{
            public IsStructuredDocumentDefinition(){
                super(new PropertyID(Namespace.findDavNamespace(), "isstructureddocument"), 0, true, false, false);
            }
        }
}
