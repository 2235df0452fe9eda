/*
 * Serves a file's DAV getcontentlanguage value and supports it in DASL where and order-by clauses.
 * getValue asks the FileResource for its content language. The shared definition uses DaslSql's
 * file-only order-by method and its string where method, both keyed by the property ID. Neither
 * method draws a counter; each returns operatorId.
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
 * The getcontentlanguage property.
 */
public class GetContentLanguageProperty extends WebdavPropertyImpl
  {
    /**
     * One definition object shared by every instance of this property.
     */
    public static final PropertyDefinitionImpl GET_CONTENT_LANGUAGE = new GetContentLanguageDefinition();

    /**
     * Only FileResource is accepted, which is why getValue can cast m_resource.
     */
    public GetContentLanguageProperty( FileResource p_resource )
      {
        super( GET_CONTENT_LANGUAGE, p_resource );
      }

    @Override
    public String getValue()
      {
        return ((FileResource)m_resource).getContentLanguage();
      }
    
    static
      {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/GetContentLanguageProperty.java#22 $");
      }
    
    private static class GetContentLanguageDefinition extends PropertyDefinitionImpl
      {
        public GetContentLanguageDefinition()
          {
            // The ID lives in the DAV namespace with local name "getcontentlanguage".
            super( new PropertyID( Namespace.findDavNamespace(), "getcontentlanguage" ), 1, true, false, true );
          }
        
        @Override
        public Integer orderBySql( DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, boolean p_isCaseless, Integer operatorId )
            throws ParseException, InternalException, BadRequestException
          {
            // The file-only order-by variant is used, matching a property that only files carry.
            p_daslSql.webdavPropertyFileOnlyOrderBySql( p_sqlConstr, p_isCaseless, getPropertyID() );
            return operatorId;
          }


        @Override
        public Integer whereSql( DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, String p_value,
                             int p_operator, boolean p_isCaseSensitive, boolean p_isNot,
                             Integer operatorId )
           throws InternalException, BadRequestException, ParseException
          {
            // Matching is delegated to the plain string where builder, keyed by this definition's
            // property ID.
            p_daslSql.webdavPropertyStringWhereSql( p_sqlConstr, p_value, p_operator, p_isCaseSensitive,
                                                         1, getPropertyID(), p_isNot );
            // The caller's operatorId is returned unchanged because no counter is consumed.
            return operatorId;
          }
      }
  }
