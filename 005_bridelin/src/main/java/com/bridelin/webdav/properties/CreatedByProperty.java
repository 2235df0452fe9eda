/*
 * Reports the Bridelin createdby property directly from the resource and makes it searchable and
 * sortable. Unlike the DAV properties here, its where and order-by SQL treat the value as a
 * principal string and need their own SQL counter. Each method takes the next counter from the
 * incoming operator id, tells DaslSql whether that operator id needs a join, and returns the new
 * counter instead of the incoming id.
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

/** The {@link Namespace#BRIDELIN BRIDELIN} "createdby" property. */
public class CreatedByProperty extends WebdavPropertyImpl {
    
    public static final PropertyDefinitionImpl CREATED_BY = new CreatedByDefinition();
    
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/CreatedByProperty.java#23 $");
    } 

    public CreatedByProperty( WebdavResource p_resource ) {
        super( CREATED_BY, p_resource );
    }
    
    public String getValue() {
        // The value is the resource's creator string, with no formatting applied.
        return m_resource.getCreatedBy();
    }
    
    private static class CreatedByDefinition extends PropertyDefinitionImpl {

        public CreatedByDefinition() {
            super(
                    new PropertyID(Namespace.findBridelinNamespace(), "createdby"), 
                    1,
                    true, 
                    false, 
                    false);
        }
        
        public Integer whereSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, 
                String p_value, int p_operator, boolean p_isCaseSensitive, 
                boolean p_isNot, Integer p_operatorId)
            throws InternalException, BadRequestException, ParseException {
            // A fresh counter is drawn here and passed to the principal string helper, together
            // with needsJoin for the incoming id. That counter, not p_operatorId, is what the
            // method returns.
            Integer l_ret = getNextSqlCounter(p_operatorId);
            p_daslSql.webdavPropertyPrincipalStringWhereSql(p_sqlConstr, 
                    p_value, p_operator, p_isCaseSensitive, 0, getPropertyID(),
                    p_isNot, l_ret, needsJoin(p_operatorId));
            return l_ret;
        }

        public Integer orderBySql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, 
                boolean p_isCaseless, Integer p_operatorId)
            throws ParseException, InternalException, BadRequestException {
            
            // Ordering follows the same counter and join steps as whereSql, so the returned
            // counter is the one the ORDER BY SQL was built with.
            Integer l_counter = getNextSqlCounter(p_operatorId);
            p_daslSql.webdavPropertyPrincipalStringOrderBySql(p_sqlConstr, p_isCaseless, 
                    getPropertyID(), l_counter, needsJoin(p_operatorId));

            return l_counter;
            
        }
    }
}
