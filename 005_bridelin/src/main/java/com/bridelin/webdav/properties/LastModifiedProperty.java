/*
 * Exposes a resource's last-modified timestamp as the DAV property getlastmodified, formatted as
 * an HTTP date, and lets PROPPATCH change that timestamp under limited conditions.
 * internalSetPropertyValue writes only for file entries outside records-management space, and only
 * when Parameters.allowProppatchDates() is on. Otherwise it refuses with PropertyWriteException,
 * which is also what permission and other Bridelin failures become. The nested definition builds
 * DASL search SQL from date comparisons, date ranges and plain ordering, and returns the caller's
 * operator id unchanged.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.recordsManagement.RecordsManagementUtil;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Set;

/**
 *	<p>
 *	This class is type DATE property
 *	</p>
 *
 */

public class LastModifiedProperty extends WebdavPropertyImpl {

    public static final PropertyDefinitionImpl LAST_MODIFIED = new LastModifiedDefinition();

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/LastModifiedProperty.java#29 $");
	}

    public LastModifiedProperty(WebdavResource p_resource) {

        super(LAST_MODIFIED, p_resource);
    }

    /**
     * Gets the lastModified property in HTTP date format.
     * @return String, Last Modified date
     */
    public String getValue() {
        String returnValue = null;
        Timestamp lastModifiedTS = m_resource.getLastModifiedDate();
        // Uses the HTTP date form, the same form internalSetPropertyValue expects for a new value.
        returnValue = WebdavUtil.formatHTTPDate(lastModifiedTS);
        return returnValue;
    }

	/**
	 * Allows PROPPATCH of getlastmodified on files outside records management
	 * space, when PROPPATCH of dates is enabled; otherwise the write is refused.
	 * @param p_value String value new date of form rfc1123 (HTTP date)
	 * @param p_xmlLang  not used
	 * @param p_valueNamespaces not used
	 */
	protected void internalSetPropertyValue(String p_value, String p_xmlLang, Set<Namespace> p_valueNamespaces)
		throws InvalidPropertyValueException, PropertyException,
			StorageServerException, PropertyValueFormatException,
			PropertyWriteException
	{
        // Starts as true so that, unless the records-management check runs and reports otherwise,
        // the write is treated as inside RM space and refused.
        boolean l_isRM = true;
        try {
        	FileSystemEntry l_entry = m_resource.getEntry();
        	// Only file entries can have their date changed, and any other entry type falls to the
        	// refusal in the else branch.
        	if (l_entry instanceof FileSystemFile) {
	            try {
	                // A failure of this lookup is wrapped as a StorageServerException carrying the
	                // resource's context.
	                l_isRM = RecordsManagementUtil.isInRMSpace(l_entry);
	            } catch (BridelinException l_xe) {
	                throw new StorageServerException("ProppatchDocHandler:601", l_xe,
	                                                 m_resource.getContext());
	            }
	
	            // Both conditions must allow it: date PROPPATCH enabled by configuration and the
	            // file outside records management.
	            if (!Parameters.allowProppatchDates() || l_isRM) {
	            	throw new PropertyWriteException(this, m_resource.getContext());
	            }
	            else {
	            	// Parses the client's HTTP-date string into a Timestamp before the entry is
	            	// touched.
	            	java.sql.Timestamp l_date = WebdavUtil.convertToHTTPDateTimeStamp(p_value);
	            	// Changes the timestamp on the storage entry obtained above.
	            	l_entry.changeLastUpdateTimestamp(l_date);
	            }
        	}
        	else {
            	throw new PropertyWriteException(this, m_resource.getContext());
       		}
        }
        catch (EntryPermissionDeniedException l_epde) {
        	// A permission failure on the entry is reported as a refused write rather than as a
        	// permission error.
        	throw new PropertyWriteException(this, m_resource.getContext());
        }
        catch (BridelinException l_xe) {
        	// Any other Bridelin failure is also turned into a refused write, and its cause is not
        	// logged.
        	CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe);
        	throw new PropertyWriteException(this, m_resource.getContext());
        }
        
	}

    /**
     *	Inner class for the property definition
     */
    private static class LastModifiedDefinition extends  PropertyDefinitionImpl {

        /**
         * getlastmodified is a DAV namespace property.
         *
         */
        public LastModifiedDefinition() {
            super(new PropertyID(Namespace.findDavNamespace(), "getlastmodified"), 0, true, true, true);
        }

        /**
         * Sorting uses the generic property order-by and takes no new counter, so p_operatorId is
         * returned unchanged.
         */
        public Integer orderBySql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, boolean p_isCaseless, Integer p_operatorId) throws ParseException, InternalException {
			p_daslSql.webdavPropertyOrderBySql(p_sqlConstr, p_isCaseless, getPropertyID());
			return p_operatorId;
        }

		public Integer whereSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot, Integer p_operatorId) throws InternalException, BadRequestException, ParseException {
			// Comparison is done as a date, and the value string is handed to DaslSql without
			// being parsed here.
			p_daslSql.webdavPropertyDateWhereSql(p_sqlConstr, p_value, p_operator, getPropertyID(), p_isCaseSensitive, p_isNot);
			return p_operatorId;
		}

		/**
		 * Builds a range clause between two date strings, with the inclusive and negation flags
		 * passed to DaslSql.
		 */
		public Integer rangeSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, String p_startValue, String p_endValue, boolean p_isInclusive, boolean p_isCaseSensitive, boolean p_isNot, Integer p_operatorId) throws ParseException, BadRequestException, InternalException {
			p_daslSql.webdavPropertyDateRangeSql(p_sqlConstr, p_startValue, p_endValue, p_isInclusive, getPropertyID(), p_isNot);
			return p_operatorId;
		}
    }
}
