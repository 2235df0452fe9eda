/*
 * Serves the DAV getetag property of a file and supports it in DASL searches. getValue returns the
 * FileResource's ETag. One shared definition handles the defined, order-by and where clauses by
 * calling ETag-specific DaslSql methods. Each of those methods returns operatorId unchanged
 * instead of drawing a new counter.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

public class ETagProperty extends WebdavPropertyImpl
  {  

    /**
     * Single definition instance shared by every ETagProperty.
     */
    public static final PropertyDefinitionImpl ETAG = new ETagDefinition();

    public ETagProperty( FileResource p_file )
      {
        super( ETAG, p_file );
      }

    @Override
    public String getValue()
      {    
        // The constructor only accepts a FileResource, so this cast holds for instances built by
        // it.
        return ((FileResource)m_resource).getETag();
      }
    
    /**
     * Registers this class's identifier string with ClassVersionCache on class load.
     */
    static
      {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/ETagProperty.java#23 $");
      }
    

    private static class ETagDefinition extends PropertyDefinitionImpl
      {
        public ETagDefinition()
          {
            // The ID lives in the DAV namespace with local name "getetag".
            super( new PropertyID( Namespace.findDavNamespace(), "getetag" ), 1, true, false, false );
          }

        @Override
        public Integer isDefinedSql( DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, Integer operatorId ) throws ParseException
          { 
            // No SQL counter is drawn; the incoming operatorId is passed straight back.
            p_daslSql.webdavPropertyIsDefinedSql( p_sqlConstr, 1 );
            return operatorId;
          }


        @Override
        public Integer orderBySql( DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, boolean p_isCaseless, Integer operatorId )
            throws ParseException
          {
            // Ordering is delegated entirely to DaslSql; p_isCaseless is not used.
            p_daslSql.eTagOrderBySql( p_sqlConstr );
            return operatorId;
          }
      
      
        @Override
        public Integer whereSql( DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, String p_value,
                             int p_operator, boolean p_isCaseSensitive, boolean p_isNot,
                             Integer operatorId ) throws BadRequestException, ParseException
          {
            // The raw request value goes to DaslSql unchanged, and LIKE is not rejected here.
            p_daslSql.eTagWhereSql( p_sqlConstr, p_value, p_operator, p_isCaseSensitive, p_isNot );
            return operatorId;
          }

      }

  }
