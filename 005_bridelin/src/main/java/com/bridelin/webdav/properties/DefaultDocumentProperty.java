/*
 * Provides the DAV defaultdocument property, whose value is always the empty string regardless of
 * the resource.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

/** The WebDAV defaultdocument property.
*/
public class DefaultDocumentProperty extends WebdavPropertyImpl
{
   /** PropertyDefinition for this property.
   */
   public static final PropertyDefinitionImpl DEFAULT_DOCUMENT = new DefaultDocumentDefinition();

   static
   {
      // Registers this class's $Id string with ClassVersionCache when the class is loaded.
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/DefaultDocumentProperty.java#12 $");
   }

   public String getValue()
   {
      return "";
   }

   /**
    * Protected, so only this package or subclasses create instances, and all of them share the
    * single DEFAULT_DOCUMENT definition.
    */
   protected DefaultDocumentProperty(WebdavResource p_res)
   {
      super(DEFAULT_DOCUMENT, p_res);
   }

   private static class DefaultDocumentDefinition extends PropertyDefinitionImpl
   {
      public DefaultDocumentDefinition()
      {
         super(new PropertyID(Namespace.findDavNamespace(), "defaultdocument"),
            0, true, false, false);
      }
   }
}
