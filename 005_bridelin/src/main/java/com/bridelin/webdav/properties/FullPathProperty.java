/*
 * Serves the resource's full path as a Bridelin-namespace property named "fullpath" and lets DASL
 * queries filter and sort on it. getValue reads the path straight from the resource. The shared
 * definition emits order-by and where SQL through DaslSql's webdav-property methods, keyed by its
 * own property ID. It passes operatorId back unchanged.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

public class FullPathProperty extends WebdavPropertyImpl
  {  

    /**
     * Single definition shared by every FullPathProperty instance.
     */
    public static final PropertyDefinitionImpl FULL_PATH = new FullPathDefinition();

    /**
     * Accepts any WebdavResource, so files and collections both carry this property.
     */
    public FullPathProperty( WebdavResource p_resource )
      {
        super( FULL_PATH, p_resource );
      }

    @Override
    public String getValue()
      {    
        return m_resource.getFullPath();
      }
        
    static
      {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/FullPathProperty.java#6 $");
      }


    private static class FullPathDefinition extends PropertyDefinitionImpl
      {
        public FullPathDefinition()
          {
            super( new PropertyID( Namespace.findBridelinNamespace(), "fullpath" ), 1, true, false, true );
          }

        @Override
        public Integer orderBySql( DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, boolean p_isCaseless, Integer operatorId )
            throws ParseException, InternalException, BadRequestException
          {
            // The definition's own property ID selects which stored value is sorted on.
            p_daslSql.webdavPropertyOrderBySql( p_sqlConstr, p_isCaseless, getPropertyID() );
            return operatorId;
          }

        @Override
        public Integer whereSql( DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, String p_value,
                             int p_operator, boolean p_isCaseSensitive, boolean p_isNot,
                             Integer operatorId )
           throws InternalException, BadRequestException, ParseException
          {
            // Uses the UTF string variant of the where builder, unlike the content-type and
            // content-language properties, which use the plain string variant.
            p_daslSql.webdavPropertyUtfStringWhereSql( p_sqlConstr, p_value, p_operator, p_isCaseSensitive,
                                                       0, getPropertyID(), p_isNot, false );
            // No new SQL counter is drawn; the caller's operatorId is returned as is.
            return operatorId;
          }
      }
  }
