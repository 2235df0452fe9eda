/*
 * Exposes a collection's disposition rule as a WebDAV property and turns DASL searches on it into
 * SQL. getValue asks DispositionManager for the rule attached to the collection's directory and
 * returns the rule's name. It returns null when no rule is attached or the lookup fails. The
 * nested definition keeps the virtual server and context it was built with. Each of its SQL
 * methods draws a fresh counter and passes DaslSql the dead-property ID that getDeadDefinition
 * resolves on first use. whereSql first turns the rule name from the request into the rule's ID,
 * so the comparison value handed to DaslSql is an ID, not a name.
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
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionManager;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRule;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionManagerUtil;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionRuleInternal;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.Collection;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

/**
 * Built only from a Collection, and getValue casts that collection's entry to FileSystemDirectory.
 */
public class DispositionRuleProperty extends WebdavPropertyImpl 
  {

    /**
     * Each property instance gets its own definition, built from the collection's virtual server
     * and context.
     */
    public DispositionRuleProperty( Collection p_collection )
      {
        super( new DispositionRuleDefinition( p_collection ), p_collection );
      }
      
    
    @Override
    public String getValue()
      {
        try
          {
            // Only BridelinException is caught below, so a cast failure here escapes getValue.
            FileSystemDirectory l_dir = (FileSystemDirectory) m_resource.getEntry();
            DispositionRule l_rule = DispositionManager.getDispositionRule( l_dir, m_resource.getContext() );
            
            // No attached rule and a failed lookup both yield null to the caller.
            if ( l_rule == null )
                return null;
            else
                return l_rule.getName ( m_resource.getContext() );
          }
        catch( BridelinException l_xe )
          {
            // Only a ContextException makes getValue pop the pending exception off the context
            // before logging; other BridelinExceptions are just logged.
            if ( l_xe instanceof ContextException )
                ((ContextImpl) m_resource.getContext()).popException();
            XSSLog.log( 10, "DocumentClassProperty:80", l_xe.toString() );
          }
        // Reached only after a caught and logged failure.
        return null;
      }
    
    
    /**
     * Gives callers that have a server and context but no Collection a definition; each call
     * builds a new instance with its own cached dead-property definition.
     */
    public static PropertyDefinitionImpl getDispositionRulePropertyDefinition( VirtualServer p_virtualServer,
                                                                               Context       p_context       )
      {
        return new DispositionRuleDefinition( p_virtualServer, p_context );
      }

        
    /**
     * Resolves rule names with the server and context captured at construction, and caches the
     * dead-property definition per instance after the first successful lookup.
     */
    private static class DispositionRuleDefinition extends PropertyDefinitionImpl
      {
        /**
         * Delegates to the two-argument constructor using the collection's entry's virtual server
         * and the collection's context.
         */
        public DispositionRuleDefinition( Collection p_directory )
          {    
            this( p_directory.getEntry().getVirtualServer(), p_directory.getContext() );
          }
  
  
        public DispositionRuleDefinition( VirtualServer p_virtualServer,
                                          Context       p_context       )
          {
            super( DISPOSITIONRULE_PROPERTY_ID, 1, true, false, false );
            m_virtualServer = p_virtualServer;
            m_context       = p_context;
          }

    
        @Override
        public Integer isDefinedSql( DaslSql          p_daslSql    , 
                                     DaslSqlConstructor     p_sqlConstr  ,      
                                     Integer operatorId
                                     ) throws ParseException
          {  
            // The counter drawn here is the one returned, so the caller gets the same number that
            // was passed into the SQL fragment.
            Integer l_counter = getNextSqlCounter (operatorId );
            p_daslSql.deadPropertyIsDefinedSql( p_sqlConstr, getDeadDefinition().getID(), l_counter, 
                                                needsJoin(operatorId), 2 );
            return l_counter;
          }

        @Override
        public Integer isNotDefinedSql( DaslSql          p_daslSql    , 
                                        DaslSqlConstructor     p_sqlConstr  , 
                                        Integer operatorId
                                        ) throws ParseException
          {  
            Integer l_counter = getNextSqlCounter (operatorId );
            // Unlike isDefinedSql, this call passes no needsJoin result to DaslSql.
            p_daslSql.deadPropertyIsNotDefinedSql( p_sqlConstr, getDeadDefinition().getID(), l_counter,
                                                   2 );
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
                throw new BadRequestException( "DispositionRuleProperty:131  This Property does not support LIKE searches." );
              }

            // If no rule has the given name, l_id stays the empty string and that string is passed
            // to DaslSql as the comparison value.
            String l_id = "";
            try
              {
                // The lookup uses the server and context captured when the definition was built,
                // not values supplied with the query.
                DispositionRule l_rule = DispositionManager.findDispositionRule( p_value, m_virtualServer, m_context );
                if ( l_rule != null )
                    l_id = ((DispositionRuleInternal) l_rule).getID();
              }
            catch ( BridelinException l_xe )
              {
                // Rethrows InternalException as is and wraps every other BridelinException in a
                // new one, so whereSql throws only the exception types it declares.
                if( l_xe instanceof InternalException )
                    throw (InternalException)l_xe;
                else
                    throw new InternalException( "DocumentClassProperty:104 Error getting ID of DocumentClass " + p_value );
              }
              
            // The counter is drawn only after the LIKE check and the rule lookup, so a rejected or
            // failed search consumes none.
            Integer l_ret = getNextSqlCounter (operatorId );
            p_daslSql.deadPropertyWhereSql( p_sqlConstr, l_id, p_operator, p_isCaseSensitive,
                                            getDeadDefinition().getID(), l_ret, needsJoin(operatorId),
                                            0, p_isNot, 2 );
            return l_ret;
          }


    
        /**
         * A BridelinException during the lookup is logged and null is returned; the field stays
         * null, so the next call tries again.
         */
        private DeadPropertyDefinition getDeadDefinition()
          {
            if( m_deadPropImpl == null )
              {
                try
                  {
                    m_deadPropImpl = DispositionManagerUtil.getDispositionRulePropDef( m_context );
                  }
                catch( BridelinException l_sse )
                  {
                    XSSLog.log( 10, "DocumentClassProperty:160", l_sse.toString() ); 
                  }
              }
            return m_deadPropImpl;
          }
        
  
        /**
         * Cache for the disposition-rule dead-property definition; null until a lookup succeeds.
         */
        private DeadPropertyDefinition m_deadPropImpl;
        private VirtualServer m_virtualServer;
        private Context m_context;

      } // end class

    /**
     * ID in the Bridelin namespace with local name "dispositionrule", passed to the superclass by
     * every definition instance.
     */
    public static PropertyID DISPOSITIONRULE_PROPERTY_ID = new PropertyID( Namespace.findBridelinNamespace(), "dispositionrule" );

    /**
     * Registers this class's identifier string with ClassVersionCache when the class is loaded.
     */
    static
      {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/DispositionRuleProperty.java#17 $");
      }
    
  } // end class
