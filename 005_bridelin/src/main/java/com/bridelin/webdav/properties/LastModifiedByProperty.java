/*
 * Exposes the name of whoever last updated a resource as the Bridelin-namespace property
 * lastmodifiedby, read from the resource on each getValue call. Its definition also builds DASL
 * search SQL. Where and order-by clauses are delegated to principal-string helpers of DaslSql.
 * Each call draws a fresh counter from getNextSqlCounter and passes along the needsJoin result for
 * the same operator id.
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

public class LastModifiedByProperty extends WebdavPropertyImpl {

	public static final PropertyDefinitionImpl LAST_MODIFIED_BY= new LastModifiedByDefinition();

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/LastModifiedByProperty.java#23 $");
	}

    public LastModifiedByProperty(WebdavResource p_resource) {
		super(LAST_MODIFIED_BY, p_resource);
	}

	/**
	 * Get the string value of this property.
	 * @return String lastModifiedBy
	 */
	public String getValue() {
		// Nothing is cached here, and the resource is asked on every call.
		return m_resource.getLastUpdatedBy();
		}

	/**
	 *	Inner class for this property definition.
	 *
	 */
	private static class LastModifiedByDefinition extends PropertyDefinitionImpl {

		/**
		 * lastModifiedBy is a BRIDELIN property.
		 *
		 */
		public LastModifiedByDefinition() {
			// Lives in the Bridelin namespace, not DAV, so clients must query it under that
			// namespace.
			super(new PropertyID(Namespace.findBridelinNamespace(), "lastmodifiedby"), 1, true, false, false);
		}

		public Integer whereSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot, Integer p_operatorId) throws InternalException, BadRequestException, ParseException {
			// The fresh counter, not p_operatorId, is passed to the SQL helper and returned to the
			// caller. The date and integer definitions in this package instead return p_operatorId
			// unchanged.
			Integer l_ret = getNextSqlCounter(p_operatorId);
			// Matches the value as a principal string under this property's ID, with the
			// case-sensitivity and negation flags passed through.
			p_daslSql.webdavPropertyPrincipalStringWhereSql(p_sqlConstr, p_value, p_operator, p_isCaseSensitive, 0, getPropertyID(), p_isNot, l_ret, needsJoin(p_operatorId));

			return l_ret;
		}

		public Integer orderBySql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, boolean p_isCaseless, Integer p_operatorId) throws ParseException, InternalException, BadRequestException {
			// Same counter scheme as whereSql: a fresh counter is drawn, used in the clause and
			// returned.
			Integer l_counter = getNextSqlCounter(p_operatorId);
			p_daslSql.webdavPropertyPrincipalStringOrderBySql(p_sqlConstr, p_isCaseless, getPropertyID(), l_counter, needsJoin(p_operatorId));

			return l_counter;
		}
	}
}
