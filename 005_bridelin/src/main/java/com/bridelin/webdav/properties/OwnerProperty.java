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

/**
 * Owner DAV property. webdav:owner is a DASL search-able property.
 */
public class OwnerProperty extends WebdavPropertyImpl
{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/OwnerProperty.java#24 $"); }

	/** The webdav:owner property definition. */
	public static final PropertyDefinitionImpl OWNER = new OwnerDefinition();

	/** Constructor */
	public OwnerProperty(WebdavResource p_resource)
		{ super(OWNER, p_resource); }

	/**
	 * Get the value of the webdav:owner property.
	 */
	public String getValue()
		{ return m_resource.getOwner(); }

	/**
	 * The webdav:owner property definititon.
	 */
	private static class OwnerDefinition extends PropertyDefinitionImpl
	{
		/** Constructor */
		public OwnerDefinition()
			{ super(new PropertyID(Namespace.findDavNamespace(), "owner"), 0, true, false, false); }

        /**
         * Builds the WHERE clause for a DASL search on the owner property.
         */
        @Override
        public Integer whereSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot, Integer p_operatorId)
            throws InternalException, BadRequestException, ParseException
        {
            // Takes the next SQL counter for this operator so the principal join and its alias
            // stay distinct from other terms in the same query.
            Integer l_ret = getNextSqlCounter(p_operatorId);
            // Owner is matched as a principal string, not a plain column, and a join is added only
            // when needsJoin says this operator needs one.
            p_daslSql.webdavPropertyPrincipalStringWhereSql(p_sqlConstr, p_value, p_operator, p_isCaseSensitive, 0, getPropertyID(), p_isNot, l_ret, needsJoin(p_operatorId));
            return l_ret;
		}

		/**
		 * When doing a DASL search, files and collections can be ordered by the owner property, so we have to handle the 'orderby' sql for webdav:owner.
		 */
		public Integer orderBySql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, boolean p_isCaseless, Integer p_operatorId)
            throws ParseException, InternalException, BadRequestException
		{
			// Ordering takes its own counter as well, so the order-by join alias cannot collide
			// with a where-clause alias.
			Integer l_counter = getNextSqlCounter(p_operatorId);
			p_daslSql.webdavPropertyPrincipalStringOrderBySql(p_sqlConstr, p_isCaseless, getPropertyID(), l_counter, needsJoin(p_operatorId));

			// The counter is returned so the caller can track which counter this clause used.
			return l_counter;
		}
	}
}
