/*
 * Serves a file's DAV getcontenttype value and lets DASL queries filter and sort on it. getValue
 * reads the content type from the FileResource. The shared definition emits file-only order-by SQL
 * and string where SQL through DaslSql, keyed by its own property ID. Each method hands operatorId
 * back unchanged.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

/**
 * The getcontenttype property.
 */
public class GetContentTypeProperty extends WebdavPropertyImpl
  {
    /**
     * Single definition instance reused by every GetContentTypeProperty.
     */
    public static final PropertyDefinitionImpl GET_CONTENT_TYPE = new GetContentTypeDefinition();
  
    /**
     * Restricted to FileResource, so the cast in getValue holds for instances built here.
     */
    public GetContentTypeProperty( FileResource p_resource )
      {
        super( GET_CONTENT_TYPE, p_resource );
      }
  
    @Override
    public String getValue()
      {
        return ((FileResource)m_resource).getContentType();
      }
        
    static
      {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/GetContentTypeProperty.java#22 $");
      }
      
    private static class GetContentTypeDefinition extends PropertyDefinitionImpl
      {
        public GetContentTypeDefinition()
          {
            // The ID lives in the DAV namespace with local name "getcontenttype".
            super( new PropertyID( Namespace.findDavNamespace(), "getcontenttype" ), 1, true, false, true );
          }


        @Override
        public Integer orderBySql( DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, boolean p_isCaseless, Integer operatorId )
            throws ParseException, InternalException, BadRequestException
          {
            // Uses the file-only order-by builder, matching a property that only files carry.
            p_daslSql.webdavPropertyFileOnlyOrderBySql( p_sqlConstr, p_isCaseless, getPropertyID() );
            return operatorId;
          }

        @Override
        public Integer whereSql( DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, String p_value,
                             int p_operator, boolean p_isCaseSensitive, boolean p_isNot,
                             Integer operatorId )
           throws InternalException, BadRequestException, ParseException
          {
            // Same where builder and arguments as getcontentlanguage; only the property ID
            // differs.
            p_daslSql.webdavPropertyStringWhereSql( p_sqlConstr, p_value, p_operator, p_isCaseSensitive,
                                                    1, getPropertyID(), p_isNot );
            // No counter is drawn, so operatorId passes through unchanged.
            return operatorId;
          }
      }
  }
