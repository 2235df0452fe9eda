/*
 * Provides the description property as a string live property backed by a dead property stored
 * under XY_LIVE_DEAD_DESCRIPTION. Both constructors and both public static helpers resolve that
 * dead definition through getPropertyDefinition, which caches it in a static field shared by every
 * instance and every context.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.Collection;
import com.bridelin.webdav.FileResource;

/** Description property, which is a StringLiveDeadProperty.
*/
public class DescriptionProperty extends StringLiveDeadProperty
{
   /**
    * Files and collections are handled alike: each passes the dead definition looked up in its own
    * context, plus DESCRIPTION_PROPERTY_ID, to StringLiveDeadProperty.
    */
   public DescriptionProperty(FileResource p_file)
   { super(getPropertyDefinition(p_file.getContext()), 
      DESCRIPTION_PROPERTY_ID, p_file); }
   public DescriptionProperty(Collection p_collection)
   { super(getPropertyDefinition(p_collection.getContext()), 
      DESCRIPTION_PROPERTY_ID, p_collection); }

   /**
    * Builds a definition without a resource, wrapping the same cached dead definition and property
    * ID.
    */
   public static PropertyDefinitionImpl getDescriptionDefinition(Context p_context)
   {
      return new StringLiveDeadProperty.StringLiveDeadDefinition(
         getPropertyDefinition(p_context), DESCRIPTION_PROPERTY_ID);
   }

   public static PropertyDefinition getDeadPropertyDefinition(Context p_context)
   { return getPropertyDefinition(p_context); }

   public static PropertyID DESCRIPTION_PROPERTY_ID = new PropertyID(
      Namespace.findBridelinNamespace(), "description");

   /**
    * Overrides the parent hook using the resource's context; after the first successful lookup the
    * cached definition is returned whatever the context.
    */
   protected DeadPropertyDefinition getDeadPropertyDefinition()
   { return getPropertyDefinition(this.m_resource.getContext()); }

   private static DeadPropertyDefinition DESCRIPTION_PROPERTY_DEFINITION;
   private static final String DEAD_PROPERTY_NAME = "XY_LIVE_DEAD_DESCRIPTION";
   /** Looks up the dead property definition backing the description and
    keeps it once it has been found.
   */
   private static DeadPropertyDefinition getPropertyDefinition(Context p_context)
   {
      // The first successful lookup is kept for the life of the class, so later contexts reuse it;
      // a failed lookup is logged and null is returned, and the next call retries because the
      // field is still null.
      if(DESCRIPTION_PROPERTY_DEFINITION == null)
      {
         try
         {
            DESCRIPTION_PROPERTY_DEFINITION = (DeadPropertyDefinition)
               PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer",
                  DEAD_PROPERTY_NAME, p_context);
         }
         catch(BridelinException l_xe)
         {
            XSSLog.log(10, "StringLiveDeadProperty:160", l_xe.toString());
         }
      }
      return DESCRIPTION_PROPERTY_DEFINITION;
   }

   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/DescriptionProperty.java#10 $");
   }
}
