/*
 * Reports the quota still available on a collection, in bytes, as a decimal string read from the
 * collection each time it is requested. Its definition lets DASL searches test whether the
 * property is defined by handing that check to the shared SQL builder.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.webdav.Collection;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

/**
 * The quota-available-bytes property: the quota remaining on a collection, in bytes.
 */
public class QuotaAvailableBytesProperty extends WebdavPropertyImpl
{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/QuotaAvailableBytesProperty.java#19 $"); }

	public static final PropertyDefinitionImpl QUOTA_AVAILABLE_BYTES = new QuotaAvailableBytesDefinition();

	/** Constructor  */
	public QuotaAvailableBytesProperty(Collection p_collection)
	{
		super(QUOTA_AVAILABLE_BYTES, p_collection);
	}

	public String getValue()
	{
        // Long.toString keeps the full 64-bit value, and a negative count is printed with its
        // minus sign.
        return Long.toString(((Collection)m_resource).getAvailableQuota());
	}

	// The Property Definition
	private static class QuotaAvailableBytesDefinition extends PropertyDefinitionImpl
	{
		/** Constructor  */
        public QuotaAvailableBytesDefinition()
		{
            super(new PropertyID(Namespace.findDavNamespace(), "quota-available-bytes"), 1,
                    true, false, false);
        }

        public Integer isDefinedSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, Integer p_operatorId) throws ParseException
		{
            // Passes the fixed value 2, the same value the quota and quota-used-bytes definitions
            // pass. The operator id is returned unchanged because no SQL counter is taken here.
            p_daslSql.webdavPropertyIsDefinedSql(p_sqlConstr, 2);
            return p_operatorId;
		}
	}
}
