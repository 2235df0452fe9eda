/*
 * Reports the DAV getcontentlength property of a file resource as decimal text and supplies DASL
 * search support for it. The nested definition passes is-defined, ordering and integer comparison
 * SQL to the generic WebDAV property helpers in DaslSql, each keyed by this property. None of
 * these methods draws a SQL counter, so each returns the incoming operator id unchanged.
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

/** The {@link Namespace#DAV DAV} "getcontentlength" property. */
public class ContentLengthProperty extends WebdavPropertyImpl {
    public static final PropertyDefinitionImpl CONTENT_LENGTH = new ContentLengthDefinition();
    
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/ContentLengthProperty.java#25 $");
    } 

    public ContentLengthProperty( FileResource p_resource ) {
        super( CONTENT_LENGTH, p_resource );
    }
    
    public String getValue() {
        
        // String.valueOf renders the length in decimal; for example, a length of 2048 becomes
        // "2048".
        return String.valueOf(((FileResource)m_resource).getContentLength());
        
    }
    
    private static class ContentLengthDefinition extends PropertyDefinitionImpl {

        public ContentLengthDefinition() {
            super(new PropertyID(Namespace.findDavNamespace(), "getcontentlength"), 
                    0,
                    true, false, true);
        }

        public Integer isDefinedSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, 
                Integer p_operatorId)
            throws ParseException {

            // The existence test is left entirely to DaslSql's WebDAV property helper.
            p_daslSql.webdavPropertyIsDefinedSql(p_sqlConstr,
                    1);

            return p_operatorId;
        }

        public Integer orderBySql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, 
                boolean p_isCaseless, Integer p_operatorId)
            throws ParseException, InternalException {

            // Ordering uses the shared WebDAV property order helper, keyed by this property's id,
            // with the caseless flag passed through.
            p_daslSql.webdavPropertyOrderBySql(p_sqlConstr, p_isCaseless, getPropertyID());
            
            return p_operatorId;
        }
        
        public Integer whereSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, 
                String p_value, int p_operator, boolean p_isCaseSensitive, 
                boolean p_isNot, Integer p_operatorId)
            throws InternalException, BadRequestException, ParseException {

            // Comparisons go through the integer helper, so the search value is handled as a
            // number rather than as text. The case-sensitivity and negation flags are passed
            // through unchanged.
            p_daslSql.webdavPropertyIntWhereSql(p_sqlConstr, p_value, p_operator, 
                    getPropertyID(), 1, 
                    p_isCaseSensitive, p_isNot);
            
            return p_operatorId;
        }
        
    }
}
