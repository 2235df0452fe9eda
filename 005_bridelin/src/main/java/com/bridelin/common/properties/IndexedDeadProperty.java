package com.bridelin.common.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.sql.DeadPropertySql;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Set;

/**
 * Holds one value from an owner's row of indexed columns. Subclasses differ only in the type kept
 * in m_value. The loader expects zero or one such row per owner and version number.
 */
public abstract class IndexedDeadProperty extends DeadProperty {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/IndexedDeadProperty.java#15 $");
    }

    /**
     * This is called by DeadProperty's loadDeadProperties to initialize DeadProperty objects from a database result set.
     * Having this here lets us keep all the indexed vs. unindexed database stuff together.
     */
    public static void initPropertiesFromResultSet(JDBCResultSetWrapper p_rset, InternalPropertyOwner p_owner,
            PropertyCache p_propCache, int p_numberStart, Context p_context) throws InternalException,
            StorageServerException {
        // Every property built from this row gets the cache's version number, and delete and
        // internalChangeDBValue later address the row by that number.
        int l_versionNumber = p_propCache.getVersionNumber();
        IndexedDeadPropertyDefinition l_propDef;
        String l_string;
        /*
         * String Indexed Properties
         */
        for (int i = 1; i <= IndexedDeadPropertyDefinition.MAX_NUMBER_INDEXED_PROPERTIES; i++) {
            // Column layout, with p_numberStart added to each: strings at i (1-5), longs at i+5
            // (6-10), timestamps at i+10 (11-15), string display values at i+15 (16-20) and
            // BigDecimals at i+20 (21-25). With p_numberStart 0 and i = 2 the reads are columns 2,
            // 7, 12, 17 and 22. The offsets are steps of 5, equal to
            // MAX_NUMBER_INDEXED_PROPERTIES, so changing that constant shifts every block.
            l_string = p_rset.getString(i + p_numberStart);
            if (!(p_rset.wasNull())) {
                // The datatype code passed here must match the block being read: 9 for strings,
                // then 3, 5 and 11 in the loops below. i is the column number within that
                // datatype.
                l_propDef = DeadPropertyDefinitionCache.getIndexedDef(
                        9, i, p_context);
                // if display value exists, let it overwrite existing value
                String l_display = p_rset.getString(i + 15 + p_numberStart);
                if (!p_rset.wasNull()) {
                    l_string = l_display;
                }
                p_propCache.addPropertyToCache(new StringIndexedProperty(l_propDef, l_string, p_owner, l_versionNumber));
            }
        }
        /*
         * Long Indexed Properties
         */
        for (int i = 1; i <= IndexedDeadPropertyDefinition.MAX_NUMBER_INDEXED_PROPERTIES; i++) {
            // getLong gives 0 for SQL NULL, so wasNull() is what separates an absent long from a
            // stored zero.
            long l_long = p_rset.getLong(i + 5 + p_numberStart);
            if (!(p_rset.wasNull())) {
                l_propDef = DeadPropertyDefinitionCache.getIndexedDef(
                        3, i, p_context);
                p_propCache.addPropertyToCache(new LongIndexedProperty(l_propDef, l_long, p_owner,
                        l_versionNumber));
            }
        }
        /*
         * Timestamp Indexed Properties
         */
        for (int i = 1; i <= IndexedDeadPropertyDefinition.MAX_NUMBER_INDEXED_PROPERTIES; i++) {
            Timestamp l_ts = p_rset.getTimestamp(i + 10 + p_numberStart);
            if (l_ts != null) { // nulls are not allowed for timestamps, so this is checked for null, not wasNull()
                l_propDef = DeadPropertyDefinitionCache.getIndexedDef(
                        5, i, p_context);
                p_propCache.addPropertyToCache(new TimestampIndexedProperty(l_propDef, l_ts, p_owner, l_versionNumber));
            }
        }
        /*
         * BigDecimal Indexed Properties
         */
        for (int i = 1; i <= IndexedDeadPropertyDefinition.MAX_NUMBER_INDEXED_PROPERTIES; i++) {
            // The BigDecimal block comes after the display block, which sits between the
            // timestamps and the BigDecimals.
            BigDecimal l_bd = p_rset.getBigDecimal(i + 20 + p_numberStart);
            if (!(p_rset.wasNull())) {
                l_propDef = DeadPropertyDefinitionCache.getIndexedDef(
                        11, i, p_context);
                p_propCache.addPropertyToCache(new BigDecimalIndexedProperty(l_propDef, l_bd, p_owner, l_versionNumber));
            }
        }
    }

    /**
     * Delete indexed dead property. This updates the value to null if there is more than one property for this object,
     * or if there is only one and it is not what is being deleted. Otherwise it deletes the entire row.
     */
    @Override
    public void delete(Set<IndexedDeadProperty> p_indexedProps, Context p_context) throws StorageServerException {
        // Lock before choosing between nulling a column and deleting the row, as the other write
        // paths here do.
        m_owner.lockOwner(p_context);
        // Outcomes: more than one property means only this column is set to NULL. Exactly one that
        // is this property means the whole row is deleted. Exactly one that is another property
        // means the column is nulled. None means the row is deleted.
        boolean l_update = true;
        if (p_indexedProps.size() > 1) {
            l_update = true;
        } else if (p_indexedProps.size() == 1) {
            // are we just carrying around the DB copy rathern than the instance copy?
            if (p_indexedProps.contains(this)) {
                l_update = false;
            }
        } else {
            // This would be an error condition - there has to be at least one property for the object at this point
            // to delete.
            l_update = false;
        }
        try {
            JDBCConnection l_dbcon = getConnection(m_owner, p_context);
            DeadPropertySql l_deadSql = (DeadPropertySql) l_dbcon.sqlClassLookup(m_className);
            if (l_update) {
                l_deadSql.updateIndexedProperty(l_dbcon, null, null, getPropertyDefinition().getDatatype(),
                        ((IndexedDeadPropertyDefinition) getPropertyDefinition()).getColumnNumber(),
                        getDatabaseTableName(m_owner), m_owner.getPropertyOwnerType(),
                        m_owner.getPropertyOwnerID(p_context), m_versionNumber);
            } else {
                // Removes the whole row for this owner type, owner ID and version, including every
                // other indexed column on it.
                l_deadSql.deleteIndexed(l_dbcon, getDatabaseTableName(m_owner), m_owner.getPropertyOwnerType(),
                        m_owner.getPropertyOwnerID(p_context), m_versionNumber);
            }
        } catch (InternalException l_ie) {
            throw new StorageServerException("IndexedDeadProperty:45", l_ie, p_context);
        }
    }

    /**
     * Subclasses primary function is to hold the actual value.
     */
    protected Object m_value;

    /**
     * Subclasses call this to inherit from IndexedProperty.
     */
    protected IndexedDeadProperty(DeadPropertyDefinition p_def, Object p_value, InternalPropertyOwner p_owner,
            int p_versionNumber) {
        // The base-class value slots are passed as null; the value is kept in m_value instead.
        super(p_def, null, null, null, null, null, null, null, p_owner, p_versionNumber);
        m_value = p_value;
    }

    /**
     * For use by DeadProperty & CacheHashtable to construct objects from the DB. Call this on a specific property
     * owner, it will load up all its associated IndexedDeadProperties.
     */
    protected static void loadDeadProperties(InternalPropertyOwner p_owner, PropertyCache p_propCache,
            Context p_context) throws StorageServerException {
        JDBCConnection l_dbcon = DeadProperty.getConnection(p_owner, p_context);
        JDBCResultSetWrapper l_rset = null;
        int l_versionNumber = p_propCache.getVersionNumber();
        try {
            DeadPropertySql l_deadSql = (DeadPropertySql) l_dbcon.sqlClassLookup(m_className);
            try {
                l_rset = l_deadSql.loadIndexedProperties(l_dbcon, getDatabaseTableName(p_owner), p_owner
                        .getPropertyOwnerType(), p_owner.getPropertyOwnerID(p_context), l_versionNumber);
                // there should always be either zero or one rows to retrieve
                if (l_rset.next()) {
                    // Offset 0 means the indexed columns are read from positions 1 through 25 of
                    // this result set.
                    initPropertiesFromResultSet(l_rset, p_owner, p_propCache, 0, p_context);
                }
            } finally {
                // Closed even when initPropertiesFromResultSet throws.
                if (l_rset != null) {
                    l_rset.close();
                }
            }
        } catch (InternalException l_ie) {
            throw new StorageServerException("IndexedDeadProperty:30", l_ie, p_context);
        }
    }

    /**
     * Inserts or updates a property's value in the database.
     */
    protected static void internalWriteToDB(InternalPropertyOwner p_owner, int p_versionNumber,
            DeadPropertyDefinition p_propDef, Object p_value, Object p_display,
            Set<IndexedDeadProperty> p_indexedProps, Context p_context) throws StorageServerException,
            PropertyValueFormatException {
        try {
            validatePropertyValues(p_propDef.getPropertyID(), null, p_context);
            // Owner is locked before any read of the connection or write, as in delete and
            // internalChangeDBValue.
            p_owner.lockOwner(p_context);
            JDBCConnection l_dbcon = DeadProperty.getConnection(p_owner, p_context);
            DeadPropertySql l_deadSql = (DeadPropertySql) l_dbcon.sqlClassLookup(m_className);

            // IndexedDeadPropertyDefinition's constructor always passes versioned as true, so its
            // definitions pass this check.
            if (!p_propDef.isVersioned()) {
                throw new StorageServerException("IndexedDeadProperty:136", p_context);
            } else if (p_versionNumber != -1) {
                // An empty set means no row exists yet for this owner and version, so one is
                // created holding only this column. Otherwise only this column and its display
                // value are updated. Creating when a row exists would give the loader more than
                // the one row it reads.
                if (p_indexedProps.size() == 0) {
                    l_deadSql.createIndexed(l_dbcon, getDatabaseTableName(p_owner), p_owner.getPropertyOwnerType(), p_owner
                            .getPropertyOwnerID(p_context), p_versionNumber, p_value, p_display, p_propDef.getDatatype(),
                            ((IndexedDeadPropertyDefinition) p_propDef).getColumnNumber());
                } else {
                    l_deadSql.updateIndexedProperty(l_dbcon, p_value, p_display, p_propDef.getDatatype(),
                            ((IndexedDeadPropertyDefinition) p_propDef).getColumnNumber(), getDatabaseTableName(p_owner),
                            p_owner.getPropertyOwnerType(), p_owner.getPropertyOwnerID(p_context), p_versionNumber);
                }
            } else {
                throw new StorageServerException("IndexedDeadProperty:132", p_context);
            }
        } catch (InternalException p_ie) {
            throw new StorageServerException("IndexedDeadProperty:70", p_ie, p_context);
        }
    }

    /**
     * Change the value in the database for this property. This method also handle NULLing the property value
     * when p_value is null
     */
    protected void internalChangeDBValue(Object p_value, Object p_display, Context p_context)
            throws StorageServerException {
        try {
            m_owner.lockOwner(p_context);
            JDBCConnection l_dbcon = DeadProperty.getConnection(m_owner, p_context);
            DeadPropertySql l_deadSql = (DeadPropertySql) l_dbcon.sqlClassLookup(m_className);

            // A null p_value and p_display set the column to NULL but keep the row, unlike delete,
            // which may remove it.
            l_deadSql.updateIndexedProperty(l_dbcon, p_value, p_display, getPropertyDefinition().getDatatype(),
                    ((IndexedDeadPropertyDefinition) getPropertyDefinition()).getColumnNumber(),
                    getDatabaseTableName(m_owner), m_owner.getPropertyOwnerType(), m_owner.getPropertyOwnerID(p_context),
                    m_versionNumber);

        } catch (InternalException l_ie) {
            throw new StorageServerException("IndexedDeadProperty:20", l_ie, p_context);
        }
    }

    /**
     * Change the value of this property object, but don't make any database changes.
     */
    protected void internalChangeInstValue(Object p_value) throws StorageServerException {
        // Remember what the old value was - this is needed later if we have to throw an event for listeners.
        String l_oldValue = getValue();

        m_value = p_value;

        // Throw event for listeners
        throwPropChangeEvent(getValue(), l_oldValue);
    }

}
