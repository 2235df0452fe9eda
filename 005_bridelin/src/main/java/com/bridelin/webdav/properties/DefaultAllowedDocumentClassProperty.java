/*
 * Exposes a collection's default allowed document class as a property whose value is the class
 * name, and turns DASL searches on it into SQL over the dead property that stores it. getValue
 * reads the class from the directory entry. The nested definition keeps the virtual server and
 * context needed to look up class IDs and the dead property definition. In whereSql the client's
 * class name is converted to the numeric class ID before the condition is built, because the
 * stored value holds the ID. Each SQL method takes a fresh counter from getNextSqlCounter and
 * returns it.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.ContextException;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.classification.DocumentClassImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.Collection;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

public class DefaultAllowedDocumentClassProperty extends WebdavPropertyImpl
{
   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/DefaultAllowedDocumentClassProperty.java#15 $");
   }

   public DefaultAllowedDocumentClassProperty(Collection p_col)
   {
      // Each property instance builds its own definition from the collection's virtual server and
      // context, which that definition later uses to resolve class names and the dead property.
      super(new DefaultAllowedDocumentClassDefinition(p_col), p_col);
   }

   public String getValue()
   {
      try
      {
         // The cast requires the resource's entry to be a FileSystemDirectory.
         FileSystemDirectory l_dir = (FileSystemDirectory)this.m_resource.getEntry();
         DocumentClass l_defaultAllowedDocClass = l_dir.getDefaultAllowedDocumentClass();
         // A directory with no default class yields the empty string, whereas a failed lookup in
         // the catch below yields null after logging.
         if (l_defaultAllowedDocClass == null)
            return "";
         return l_defaultAllowedDocClass.getName();
      }
      catch(BridelinException l_xe)
      {
         // popException on the resource's context is called only for a ContextException; every
         // caught error is logged.
         if(l_xe instanceof ContextException) ((ContextImpl)this.m_resource.getContext()).popException();
         XSSLog.log(10, "DefaultAllowedDocumentClassProperty:80", l_xe.toString());
         return null;
      }
   }

   /**
    * Builds a definition without a Collection, for callers that have only a virtual server and a
    * context.
    */
   public static PropertyDefinitionImpl getDefaultAllowedDocumentClassPropertyDefinition(VirtualServer p_virtualServer, Context p_context)
   { return new DefaultAllowedDocumentClassDefinition(p_virtualServer, p_context); }

   public static PropertyID DEFAULT_ALLOWED_DOCUMENTCLASS_PROPERTY_ID = 
      new PropertyID(Namespace.findBridelinNamespace(), "default-allowed-documentclass");

   private static class DefaultAllowedDocumentClassDefinition extends PropertyDefinitionImpl
   {
      public DefaultAllowedDocumentClassDefinition(Collection p_col)
      { this(p_col.getEntry().getVirtualServer(), p_col.getContext()); }

      public DefaultAllowedDocumentClassDefinition(VirtualServer p_virtualServer, Context p_context)
      {
         super(DEFAULT_ALLOWED_DOCUMENTCLASS_PROPERTY_ID,
            1, true, false, false);
         this.m_virtualServer = p_virtualServer;
         this.m_context = p_context;
      }

      public Integer isDefinedSql(DaslSql p_daslSql,
         DaslSqlConstructor p_sqlConstr, Integer p_operatorId) throws ParseException
      {
         // The new counter is passed into the generated SQL and returned, and the dead
         // definition's ID selects which stored values the test applies to.
         Integer l_counter = getNextSqlCounter(p_operatorId);
         p_daslSql.deadPropertyIsDefinedSql(p_sqlConstr, 
            getDeadDefinition().getID(), l_counter, needsJoin(p_operatorId),
            2);
         return l_counter;
      }

      public Integer isNotDefinedSql(DaslSql p_daslSql,
         DaslSqlConstructor p_sqlConstr, Integer p_operatorId) throws ParseException
      {
         Integer l_counter = getNextSqlCounter(p_operatorId);
         p_daslSql.deadPropertyIsNotDefinedSql(p_sqlConstr, 
            getDeadDefinition().getID(), l_counter,
            2);
         return l_counter;
      }

      public Integer whereSql(DaslSql p_daslSql,
         DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, 
         boolean p_isCaseSensitive, boolean p_isNot, Integer p_operatorId)
         throws ParseException, BadRequestException, InternalException
      {
         // Operator code 5, which the message names as LIKE, is rejected before any class lookup
         // or SQL is built.
         if(p_operator == 5)
         {
            throw new BadRequestException("DefaultAllowedDocumentClassProperty:130  "+
               "This Property does not support LIKE searches.");
         }

         // We need to convert the name of the DocumentClass passed in by the client to the
         // document class's ID, since that's what the DeadProperty value looks like.
         int l_numberValue = -1;
         // If no class has the given name, find returns null and the value stays -1, so a search
         // for an unknown name such as Foo is still built, with the string -1 as its value.
         try
         {
            DocumentClassImpl l_docClassImpl = null;
            l_docClassImpl = DocumentClassImpl.find(
               p_value, m_virtualServer, m_context);
            if(l_docClassImpl != null)
               l_numberValue = l_docClassImpl.getID();
         }
         catch(BridelinException l_xe)
         {
            // An InternalException passes through as is; any other BridelinException becomes a new
            // InternalException naming the requested class.
            if(l_xe instanceof InternalException)
               throw (InternalException)l_xe;
            throw new InternalException("DefaultAllowedDocumentClassProperty:104 "+
               "Error getting ID of DocumentClass "+p_value);
         }

         // The ID goes in as its decimal string, matched against the dead property from
         // getDeadDefinition, and the new counter is returned to the caller.
         Integer l_ret = getNextSqlCounter(p_operatorId);
         p_daslSql.deadPropertyWhereSql(p_sqlConstr, 
            String.valueOf(l_numberValue), p_operator, p_isCaseSensitive,
            getDeadDefinition().getID(), l_ret, needsJoin(p_operatorId),
            1, p_isNot,
            2);
         return l_ret;
      }

      private DeadPropertyDefinition m_deadPropImpl;
      /**
       * Looks up the dead property definition on first use and keeps it in m_deadPropImpl; a
       * StorageServerException is logged and null is returned, and because the field stays null
       * the next call tries again.
       */
      private DeadPropertyDefinition getDeadDefinition()
      {
         if(this.m_deadPropImpl == null)
         {
            try
            {
               this.m_deadPropImpl = (DeadPropertyDefinition)
                  DocumentClassImpl.getDefaultDocumentClassPropertyDefinition(
                  this.m_virtualServer, this.m_context);
            }
            catch(StorageServerException l_sse)
            { XSSLog.log(10, "DefaultAllowedDocumentClassProperty:160", l_sse.toString()); }
         }
         return this.m_deadPropImpl;
      }
      /**
       * Set once in the constructor and used for both the class-name lookup and the dead
       * definition lookup.
       */
      private VirtualServer m_virtualServer;
      private Context m_context;
   }
}
