/*
 * Exposes the document class of a file or collection as a WebDAV property and turns DASL searches
 * on it into SQL. getValue reads the entry's DocumentClass and returns its name. It returns an
 * empty string when the entry has no class and null when the lookup throws. The nested definition
 * keeps a virtual server and context. Its SQL methods each draw a counter with getNextSqlCounter
 * and pass DaslSql the dead-property ID that getDeadDefinition resolves lazily. whereSql converts
 * the class name from the request into the class's numeric ID, so the comparison runs on that
 * number in string form.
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
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.classification.DocumentClassImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.Collection;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

/**
 * Works for both FileResource and Collection; both constructors build a fresh definition from the
 * resource.
 */
public class DocumentClassProperty extends WebdavPropertyImpl 
  {

    public DocumentClassProperty( FileResource p_file )
      {
        // The FileResource is passed to the definition's WebdavResource constructor, which reads
        // its entry's virtual server and its context.
        super( new DocumentClassDefinition( p_file ), p_file );
      }

    public DocumentClassProperty( Collection p_collection )
      {
        super( new DocumentClassDefinition( p_collection ), p_collection );
      }
      
    
    @Override
    public String getValue()
      {
        try
          {
            FileSystemEntry l_entry = m_resource.getEntry();
            DocumentClass l_docClass = l_entry.getDocumentClass();
            // An entry with no class gives "", which differs from the null returned on failure.
            if ( l_docClass == null)
                return "";
            else
              return l_docClass.getName();
          }
        catch( BridelinException l_xe )
          {
            // Only a ContextException makes getValue pop the pending exception off the context
            // before logging; any other BridelinException is only logged.
            if ( l_xe instanceof ContextException )
                ((ContextImpl) m_resource.getContext()).popException();
            XSSLog.log( 10, "DocumentClassProperty:80", l_xe.toString() );
          }
        // Reached only after a caught and logged failure.
        return null;
      }
    
    
    /**
     * Gives callers that have a server and context but no resource a definition; each call returns
     * a new instance.
     */
    public static PropertyDefinitionImpl getDocumentClassPropertyDefinition( VirtualServer p_virtualServer,
                                                                            Context       p_context       )
      {
        return new DocumentClassDefinition( p_virtualServer, p_context );
      }

        
    /**
     * Holds the server and context used both for name-to-ID lookup in whereSql and for resolving
     * the dead-property definition, which is cached per instance.
     */
    private static class DocumentClassDefinition extends PropertyDefinitionImpl
      {

        /**
         * Accepts any WebdavResource and delegates with its entry's virtual server and its
         * context.
         */
        public DocumentClassDefinition( WebdavResource p_resource )
          {    
            this( p_resource.getEntry().getVirtualServer(), p_resource.getContext() );
          }
  
  
        public DocumentClassDefinition( VirtualServer p_virtualServer,
                                        Context       p_context       )
          {
            super( DOCUMENTCLASS_PROPERTY_ID, 1, true, false, false );
            m_virtualServer = p_virtualServer;
            m_context       = p_context;
          }

    
        @Override
        public Integer isDefinedSql( DaslSql          p_daslSql    , 
                                     DaslSqlConstructor     p_sqlConstr  ,      
                                     Integer operatorId
                                     ) throws ParseException
          {  
            // The same counter is passed into the SQL fragment and returned to the caller.
            Integer l_counter = getNextSqlCounter (operatorId );
            p_daslSql.deadPropertyIsDefinedSql( p_sqlConstr, getDeadDefinition().getID(), l_counter, 
                                                needsJoin(operatorId), 0  );
            return l_counter;
          }

        @Override
        public Integer isNotDefinedSql( DaslSql          p_daslSql    , 
                                        DaslSqlConstructor     p_sqlConstr  , 
                                        Integer operatorId
                                        ) throws ParseException
          {  
            Integer l_counter = getNextSqlCounter (operatorId );
            // Unlike isDefinedSql, no needsJoin result is passed here.
            p_daslSql.deadPropertyIsNotDefinedSql( p_sqlConstr, getDeadDefinition().getID(), l_counter, 
                                                   0 );
            return l_counter;
          }

        @Override
        public Integer whereSql( DaslSql          p_daslSql       , 
                                 DaslSqlConstructor     p_sqlConstr     , 
                                 String		p_value         , 
                                 int		p_operator      , 
                                 boolean	p_isCaseSensitive, 
                                 boolean        p_isNot         ,
                                 Integer operatorId
                                 ) throws ParseException, BadRequestException, InternalException
          {
            // operator 5 is LIKE
            if( p_operator == 5 )
              {
                throw new BadRequestException( "DocumentClassProperty:130  This Property does not support LIKE searches." );
              }

            // Defaults to -1 so an unknown class name still yields a numeric comparison value: a
            // name with ID 42 becomes "42", and an unmatched name becomes "-1".
            int l_numberValue = -1;
            try
              {
                // The lookup uses the server and context captured at construction.
                DocumentClassImpl l_docClassImpl = DocumentClassImpl.find( p_value, m_virtualServer, m_context );
                if ( l_docClassImpl != null )l_numberValue = l_docClassImpl.getID();
              }
            catch ( BridelinException l_xe )
              {
                // Other BridelinExceptions are wrapped so whereSql throws only the declared
                // exception types.
                if( l_xe instanceof InternalException )
                    throw (InternalException)l_xe;
                else
                    throw new InternalException( "DocumentClassProperty:104 Error getting ID of DocumentClass " + p_value );
              }
              
            // Drawn after the LIKE check and the ID lookup, so a rejected or failed search
            // consumes no counter.
            Integer l_ret = getNextSqlCounter (operatorId );
            p_daslSql.deadPropertyWhereSql( p_sqlConstr, String.valueOf(l_numberValue), p_operator, p_isCaseSensitive,
                                            getDeadDefinition().getID(), l_ret, needsJoin(operatorId),
                                            1, p_isNot, 0 );
            return l_ret;
          }


    
        /**
         * Lazily fetches and caches the definition through DocumentClassImpl. Only
         * StorageServerException is caught, logged and turned into a null result; the field stays
         * null and later calls retry.
         */
        private DeadPropertyDefinition getDeadDefinition()
          {
            if( m_deadPropImpl == null )
              {
                try
                  {
                    // The result is cast to DeadPropertyDefinition, because the lookup method is
                    // declared to return a broader type.
                    m_deadPropImpl = (DeadPropertyDefinition)DocumentClassImpl.getDocumentClassPropertyDefinition( m_virtualServer, m_context );
                  }
                catch( StorageServerException l_sse )
                  {
                    XSSLog.log( 10, "DocumentClassProperty:160", l_sse.toString() ); 
                  }
              }
            return m_deadPropImpl;
          }
        
  
        /**
         * Cache for the document-class dead-property definition; null until a lookup succeeds.
         */
        private DeadPropertyDefinition m_deadPropImpl;
        private VirtualServer m_virtualServer;
        private Context m_context;

      } // end class

    /**
     * ID in the Bridelin namespace with local name "documentclass", used by every definition
     * instance.
     */
    public static PropertyID DOCUMENTCLASS_PROPERTY_ID = new PropertyID( Namespace.findBridelinNamespace(), "documentclass" );

    /**
     * Registers this class's identifier string with ClassVersionCache when the class is loaded.
     */
    static
      {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/DocumentClassProperty.java#20 $");
      }
    
  } // end class
