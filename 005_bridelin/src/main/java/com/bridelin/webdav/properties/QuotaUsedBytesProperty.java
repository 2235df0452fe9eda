package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.webdav.Collection;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

/**
 * The quota-used-bytes property: the amount of quota used by a collection, in bytes.
 */
public class QuotaUsedBytesProperty extends WebdavPropertyImpl
{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/QuotaUsedBytesProperty.java#21 $"); }

	/**
	 * Read-only and collection-only; it reports the same getSize value as quotaused, but in bytes.
	 */
	public static final PropertyDefinitionImpl QUOTA_USED_BYTES = new QuotaUsedBytesDefinition();

	/** Constructor */
	public QuotaUsedBytesProperty(Collection p_collection)
	{
		// Only a Collection is accepted, because getValue casts the resource to Collection.
		super(QUOTA_USED_BYTES, p_collection);
	}

	/** The property value as a string */
	public String getValue()
	{
			// The exact size is returned without the 512-byte rounding that quotaused applies.
			long l_quotaUsedInBytes = ((Collection)m_resource).getSize();
			return Long.toString(l_quotaUsedInBytes);
	}

	// The Property Definition
	private static class QuotaUsedBytesDefinition extends PropertyDefinitionImpl
	{
		/** Constructor */
		public QuotaUsedBytesDefinition()
		{
			super(new PropertyID(Namespace.findDavNamespace(), "quota-used-bytes"), 1, true, false, false);
		}

		/**
		 * Only collections have quotas, so this is only used if it's a collection.
		 */
		public Integer isDefinedSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, Integer p_operatorId) throws ParseException
		{
			// Restricts "is defined" searches to collections, so files never match.
			p_daslSql.webdavPropertyIsDefinedSql(p_sqlConstr, 2);
			return p_operatorId;
		}

		/**
		 * This can only be ordered in collection search, so the ORDER BY clause is only used if it's a collection.
		 */
		public Integer orderBySql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, boolean p_isCaseless, Integer p_operatorId) throws ParseException, InternalException
		{
			// Uses directory-only ordering, since files have no quota usage.
			p_daslSql.webdavPropertyDirectoryOnlyOrderBySql(p_sqlConstr, p_isCaseless, getPropertyID());
			return p_operatorId;
		}

		/**
		 * This can only be searched in collection search, so the WHERE clause is only used if it's a collection.
		 */
		public Integer whereSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot, Integer p_operatorId) throws InternalException, BadRequestException, ParseException
		{
			// Integer comparison, so 900 sorts before 1000.
			p_daslSql.webdavPropertyIntWhereSql(p_sqlConstr, p_value, p_operator, getPropertyID(), 2, p_isCaseSensitive, p_isNot);
			return p_operatorId;
		}
	}
}
