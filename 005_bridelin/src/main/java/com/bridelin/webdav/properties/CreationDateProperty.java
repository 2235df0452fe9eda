/*
 * Reports the DAV creationdate property as ISO 8601 text and, unlike the read-only properties
 * beside it, lets a PROPPATCH change it. The write path checks, in order, that the entry is a
 * FileSystemFile, whether it lies in records-management space, and whether server parameters allow
 * date proppatches. Only then is the ISO 8601 value converted to a Timestamp and stored on the
 * entry. Refusals and Bridelin failures surface as PropertyWriteException. The nested definition
 * sends ordering, comparison and range searches to the date helpers in DaslSql.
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
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Set;

/** The {@link Namespace#DAV DAV} "creationdate" property. */
public class CreationDateProperty extends WebdavPropertyImpl {

    public static final PropertyDefinitionImpl CREATION_DATE = new CreationDateDefinition();

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/CreationDateProperty.java#29 $");
    }

    public CreationDateProperty(WebdavResource p_resource) {
        super(CREATION_DATE, p_resource);
    }

    public String getValue() {
        // The resource's creation date is formatted to ISO 8601 on each read.
        return ServletUtil.formatDateToISO8601(m_resource.getCreationDate());
    }

    protected void internalSetPropertyValue(String p_value, String p_xmlLang, Set<Namespace> p_valueNamespaces)
    throws InvalidPropertyValueException, PropertyException, StorageServerException,
            PropertyValueFormatException, PropertyWriteException {
        try {
            FileSystemEntry l_entry = m_resource.getEntry();

            //only FileSystemFiles can have their creation date set
            if(!(l_entry instanceof FileSystemFile)) {
                // Folders and any other non-file entries are refused before any other check runs.
                throw new PropertyWriteException(this, m_resource.getContext());
            }

            //we cannot proppatch the creation date on RM files
            boolean l_isRM = true;
            // The flag starts as true, so the write stays refused unless this check completes and
            // reports the file outside records-management space. A failure here is rethrown as a
            // StorageServerException carrying the resource context.
            try {
                l_isRM = RecordsManagementUtil.isInRMSpace(l_entry);
            } catch(BridelinException l_xe) {
                throw new StorageServerException("ProppatchDocHandler:601", l_xe,
                        m_resource.getContext());
            }

            //is proppatching dates on files allowed?
            if(!Parameters.allowProppatchDates() || l_isRM) {
                // Either condition alone refuses the write: date proppatching switched off in the
                // parameters, or a file in records-management space.
                throw new PropertyWriteException(this, m_resource.getContext());
            }

            // The value is parsed only after every permission check has passed, and is then
            // written with changeCreationTimestamp.
            Timestamp l_date = WebdavUtil.convertISO8601ToTimeStamp(p_value);
            l_entry.changeCreationTimestamp(l_date);
        } catch(EntryPermissionDeniedException l_epde) {
            // A permission denial from the entry becomes a write refusal for this property.
            throw new PropertyWriteException(this, m_resource.getContext());
        } catch(BridelinException l_xe) {
            // Other Bridelin failures are dropped without logging and are also reported as a write
            // refusal.
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",
                    l_xe);
            throw new PropertyWriteException(this, m_resource.getContext());
        }
    }

    private static class CreationDateDefinition extends PropertyDefinitionImpl {

        public CreationDateDefinition() {
            super(new PropertyID(Namespace.findDavNamespace(), "creationdate"), 0, true,
                    true,
                    true
            );
        }

        /**
         * Ordering uses the shared WebDAV property order helper. No counter is drawn, so the
         * operator id is returned as given.
         */
        public Integer orderBySql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, boolean p_isCaseless,
                Integer p_operatorId) throws ParseException, InternalException {
            p_daslSql.webdavPropertyOrderBySql(p_sqlConstr, p_isCaseless, getPropertyID());

            return p_operatorId;
        }

        public Integer whereSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, String p_value, int p_operator,
                boolean p_isCaseSensitive, boolean p_isNot, Integer p_operatorId) throws InternalException,
                BadRequestException, ParseException {

            // Comparison values go to the date helper with this property's id, and the
            // case-sensitivity and negation flags pass through.
            p_daslSql.webdavPropertyDateWhereSql(p_sqlConstr, p_value, p_operator, getPropertyID(), p_isCaseSensitive,
                    p_isNot);

            return p_operatorId;
        }

        public Integer rangeSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, String p_startValue,
                String p_endValue, boolean p_isInclusive, boolean p_isCaseSensitive, boolean p_isNot,
                Integer p_operatorId) throws ParseException, BadRequestException, InternalException {

            // The start and end values and the inclusive flag go to the date range helper, along
            // with this property's id and the negation flag. The operator id is returned
            // unchanged.
            p_daslSql.webdavPropertyDateRangeSql(p_sqlConstr, p_startValue, p_endValue, p_isInclusive,
                    getPropertyID(), p_isNot);

            return p_operatorId;
        }
    }
}
