package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.webdav.Collection;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;
import java.util.Set;

/**
 * The quota property for specifying the number of bytes a collection may contain.
 */
public class QuotaProperty extends WebdavPropertyImpl
{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/QuotaProperty.java#27 $"); }

	/**
	 * Writable quota setting in the Bridelin namespace, as opposed to the read-only DAV quota
	 * properties.
	 */
	public static final PropertyDefinitionImpl QUOTA = new QuotaDefinition();

	/** Default quota value */
	public static final long DEFAULT_QUOTA = -1L;

	/** constructor */
	public QuotaProperty(Collection p_collection)
	{
		super(QUOTA, p_collection);
	}

	/**
	 * Returns value as an integer string.
	 */
	public String getValue()
	{
		// Can return DEFAULT_QUOTA, -1, which is passed through unchanged.
		return Long.toString(((Collection)m_resource).getQuota());
	}

	/**
	 * The quota property is writable. The value is parsed using Long.parseLong(String)
	 */
	protected void internalSetPropertyValue(String p_value, String p_xmlLang, Set<Namespace> p_valueNamespaces) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException
	{
		// Surrounding whitespace is trimmed before parsing; a non-numeric value is refused as a
		// format error.
		try
		{
			((Collection)m_resource).setQuota(Long.parseLong(p_value.trim()));
		}
		catch(NumberFormatException l_nfe)
		{
			throw new PropertyValueFormatException(p_value + " not a long", m_resource.getContext());
		}
		catch(EntryPermissionDeniedException l_epde)
		{
			// A permission failure becomes a property write error tied to this property and its
			// context.
			throw new PropertyWriteException(this, m_resource.getContext());
		}
	}

	// The Property Definition
	private static class QuotaDefinition extends PropertyDefinitionImpl
	{
		/** constructor */
		public QuotaDefinition()
		{
			// The fourth flag is true only here among these definitions, matching the fact that
			// this is the one writable property.
			super(new PropertyID(Namespace.findBridelinNamespace(), "quota"), 1, true, true, false);
		}

		/**
		 * Only collections have quotas, so this is only used if its a collection.
		 */
		public Integer isDefinedSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, Integer p_operatorId) throws ParseException
		{
			// Only the entry type that carries quotas can match, so files never satisfy "is
			// defined" for quota.
			p_daslSql.webdavPropertyIsDefinedSql(p_sqlConstr, 2);
			return p_operatorId;
		}

		/**
		 * Only collections have quotas, so this is only used if its a collection.
		 */
		public Integer orderBySql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, boolean p_isCaseless, Integer p_operatorId) throws ParseException, InternalException
		{
			    // Uses the directory-only ordering, so files are not sorted by a quota they do not
			    // have.
			    p_daslSql.webdavPropertyDirectoryOnlyOrderBySql(p_sqlConstr, p_isCaseless, getPropertyID());
			return p_operatorId;
		}

		/**
		 * This can only be searched in collection search, so the WHERE clause is only used if its a collection.
		 */
		public Integer whereSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot, Integer p_operatorId) throws InternalException, BadRequestException, ParseException
		{
			// Compares the value as an integer, not a string, so the ordering is numeric.
			p_daslSql.webdavPropertyIntWhereSql(p_sqlConstr, p_value, p_operator, getPropertyID(), 2, p_isCaseSensitive, p_isNot);
			return p_operatorId;
		}
	}
}
