package com.bridelin.common.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.common.properties.sql.DeadPropertyDefinitionSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyDefinitionException;
import com.bridelin.storageServer.properties.api.IllegalPropertyDefinitionActionException;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

/**
 * A definition bound to one fixed column. Its datatype and m_column together pick which of the
 * five columns of that type in the indexed-property row hold its values.
 */
public class IndexedDeadPropertyDefinition extends DeadPropertyDefinition {

    static {
        ClassVersionCache
                .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/IndexedDeadPropertyDefinition.java#19 $");
    }

    /**
     * The maximum number of indexed dead properties with each datatype. For instance, there can be MAX_NUMBER_INDEXED
     * indexed properties of type string, but only MAX_NUMBER_INDEXED indexed properties of type long.
     */
    public static final int MAX_NUMBER_INDEXED_PROPERTIES = 5;

    /**
     * Creates a <code>IndexedDeadPropertyDefinition</code> with the specified parameters.
     * 
     * @param p_namespace -
     *            the namespace of this property definition
     * 
     * @param p_propertyName -
     *            the name of this property definition
     * 
     * @param p_datatype -
     *            the datatype of the property, from the PropertyDatatypes class.
     * 
     * @param p_isReadable -
     *            are objects with properties defined from this one readable?
     * @param p_isWriteable -
     *            are properties defined from this one writable?
     * @param p_isCaseSensitive -
     *            are values for properties of this type case sensitive?
     * @param p_isProtected -
     *            are properties of this definition protected?
     * @param p_isFullTextIndexed -
     *            should this type be fulltext indexed?
     * @param p_description -
     *            description for this property
     * @param p_context
     * @return the newly created <code>IndexedDeadPropertyDefinition</code>
     * @throws StorageServerException if anything else goes wrong.
     * @throws IllegalPropertyDefinitionActionException if no free indexed column is available for the datatype
     * @throws DuplicatePropertyDefinitionException if property definition already exists.
     */
    public static IndexedDeadPropertyDefinition createIndexedPropertyDefinition(String p_namespace,
            String p_propertyName, int p_datatype, boolean p_isReadable, boolean p_isWriteable,
            boolean p_isCaseSensitive, boolean p_isProtected, boolean p_isFullTextIndexed, String p_description,
            Context p_context) throws StorageServerException, DuplicatePropertyDefinitionException,
            IllegalPropertyDefinitionActionException {

        // Only these four datatype codes have indexed columns; they are the same four that
        // IndexedDeadProperty.initPropertiesFromResultSet loads.
        if (p_datatype != 9 && p_datatype != 3
                && p_datatype != 5 && p_datatype != 11) {
            throw new StorageServerException("IndexedDeadPropDef:93", p_context);
        }

        try {
            // First thing to do is make sure there are indexed properties available to be created.

            int l_column = DeadPropertyDefinitionCache.getFreeColumn(p_datatype, p_context);
            // -1 means every column for this datatype is taken, so at most
            // MAX_NUMBER_INDEXED_PROPERTIES (5) definitions can exist per datatype.
            if (l_column == -1) {
                throw new IllegalPropertyDefinitionActionException("IndexedDeadPropDef:91", p_context);
            }

            // find or create the namespace the property will be in
            Namespace l_namespace = Namespace.find(p_namespace);
            if (l_namespace == null) {
                l_namespace = Namespace.create(p_namespace);
            }

            // make sure a property def doesn't already exist
            PropertyID l_propID = new PropertyID(l_namespace, p_propertyName);
            DeadPropertyDefinition l_propDef = (DeadPropertyDefinition) DeadPropertyDefinition.find(l_propID, p_context);
            if (l_propDef != null) {
                // Nothing has been written to the property definitions table yet when this throws.
                throw new DuplicatePropertyDefinitionException("DeadPropertyDefintion:66", p_context);
            }

            int l_id = SequenceGenerator.getNextval("xy_property_definitions");

            JDBCConnection l_connection = ((ContextImpl) p_context).getBaseDBConnection();
            DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql) l_connection
                    .sqlClassLookup("com.bridelin.common.properties.DeadPropertyDefinition");

            // Versioned is stored as true and derived as false, matching the constructor and
            // isDerived(). l_column records which slot the definition owns.
            l_sql.create(l_connection, l_id, l_namespace.getID(), p_propertyName, p_datatype, true, // versioned always
                    // true for Dead P's
                    p_isReadable, p_isWriteable, p_isCaseSensitive, true,
                    p_isProtected, p_description, l_column, p_isFullTextIndexed, false); // derived always false for Dead
            // P's.

            IndexedDeadPropertyDefinition l_return = new IndexedDeadPropertyDefinition(l_propID, l_id, p_datatype,
                    p_isReadable, p_isWriteable, p_isCaseSensitive, p_isProtected, p_isFullTextIndexed, p_description,
                    l_column);

            // make sure the cache has it's own version of the new property
            l_return.setValidator(null, p_context);
            DeadPropertyDefinitionCache.addDefinition(l_return, p_context);
            return l_return;
        } catch (InternalException l_ie) {
            throw new StorageServerException("DeadPropertyDefinition:51", l_ie, p_context);
        }
    }

    /**
     * Gets all Indexed property definitions, for use by DeadPropertyDefinitionCache.
     */
    public static Set<IndexedDeadPropertyDefinition> getIndexedDefinitions(Context p_context)
            throws StorageServerException {
        Set<IndexedDeadPropertyDefinition> l_return = new HashSet<IndexedDeadPropertyDefinition>();
        IndexedDeadPropertyDefinition l_indexedPropDef = null;

        try {
            JDBCConnection l_connection = ((ContextImpl) p_context).getBaseDBConnection();
            DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql) l_connection
                    .sqlClassLookup("com.bridelin.common.properties.DeadPropertyDefinition");

            JDBCResultSetWrapper l_rset = null;
            try {
                l_rset = l_sql.getAllIndexedProperties(l_connection);

                while (l_rset.next()) {
                    int l_id = l_rset.getInt(1);
                    Namespace l_ns = Namespace.find(l_rset.getInt(2));
                    PropertyID l_propID = new PropertyID(l_ns, l_rset.getString(3));

                    // Result set positions: 1 id, 2 namespace id, 3 name, 4 datatype, 6 readable,
                    // 7 writeable, 8 case sensitive, 12 protected, 14 full text indexed, 13
                    // description, 10 column. Only an exact "Y" counts as true.
                    l_indexedPropDef = new IndexedDeadPropertyDefinition(l_propID, l_id, l_rset.getInt(4), l_rset
                            .getString(6).equals("Y"), l_rset.getString(7).equals("Y"),
                            l_rset.getString(8).equals("Y"), // is case sensitive
                            l_rset.getString(12).equals("Y"), l_rset.getString(14).equals("Y"), l_rset.getString(13), // isFullTextIndexed
                            l_rset.getInt(10));
                    // The validator text comes from column 11 and is applied after construction.
                    l_indexedPropDef.setValidator(l_rset.getString(11), p_context);

                    l_return.add(l_indexedPropDef);
                }
            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
            }
        } catch (InternalException l_ie) {
            throw new StorageServerException("DeadPropertyDefinition:162", l_ie, p_context);
        }

        return l_return;
    }

    /**
     * Indexed dead properties can never be derived - they are always static/stored in the database.
     */
    @Override
    public boolean isDerived() {
        return false;
    }

    /**
     * Indexed dead properties cannot be derived - if an invalid attempt to set the definition as derived is made, throws
     * an IllegalPropertyDefinitionActionException
     */
    @Override
    public void setDerived(boolean p_derived, Context p_context) throws BridelinException {
        throw new IllegalPropertyDefinitionActionException("IndexedDeadPropertyDefinition:174"
                + " - Derived is not valid for this type of PropertyDefinition.", p_context);
    }

    /**
     * Use the given query object to translate this indexed dead property's contribution to "IS DEFINED" to SQL.
     */
    @Override
    public Integer isDefinedSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, Integer p_operatorId)
            throws ParseException {
        p_daslSql.deadIndexedPropertyIsDefinedSql(p_sqlConstr, getDatatype(), m_column);
        return getColumnNumber();
    }

    /**
     * Use the given query object to translate this indexed dead property's contribution to "ORDER BY" to SQL.
     */
    @Override
    public Integer orderBySql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, boolean p_isCaseless,
            Integer p_operatorId) throws ParseException, BadRequestException {
        p_daslSql.deadIndexedPropertyOrderBySql(p_sqlConstr, p_isCaseless, getDatatype(), m_column);
        return getColumnNumber();
    }

    /**
     * Use the given query object to translate this indexed dead property's contribution to a WHERE clause to SQL.
     */
    @Override
    public Integer whereSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr, String p_value, int p_operator,
            boolean p_isCaseSensitive, boolean p_isNot, Integer p_operatorId) throws BadRequestException,
            ParseException {
        boolean l_caseSensitive = true;
        String l_value = convertAndValidateDASLLiteral(p_value, p_sqlConstr);

        // Datatype 9 is the code used for the string indexed columns.
        if (getDatatype() == 9) {
            // If property is not case sensitive we're going to lower case what the user entered, for comparison
            // purposes,
            // and then specify that the query is case sensitive because we've already done the lower case work
            if (!isCaseSensitive()) {
                // Example: a definition that is not case sensitive and input "AbC" gives "abc",
                // compared with l_caseSensitive still true.
                l_value = l_value.toLowerCase();
            }
            // Only a caseless query on a case-sensitive definition ends up with a case-insensitive
            // comparison.
            if (!p_isCaseSensitive) {
                if (isCaseSensitive()) {
                    l_caseSensitive = false;
                }
            }
        }
        p_daslSql.deadIndexedPropertyWhereSql(p_sqlConstr, l_value, p_operator, l_caseSensitive,
                getDatatype(), m_column, p_isNot);

        return getColumnNumber();
    }

    public int getColumnNumber() {
        return m_column;
    }

    /**
     * The column this indexed dead property lives in.
     */
    private int m_column;

    /**
     * This protected version is used by the static creation methods as well as the type-specific constructors so we can
     * see the whole list of properties and not worry about static vs. instance realities.
     */
    protected IndexedDeadPropertyDefinition(PropertyID p_propID, int p_ID, int p_datatype, boolean p_isReadable,
            boolean p_isWriteable, boolean p_isCaseSensitive, boolean p_isProtected, boolean p_isFullTextIndexed,
            String p_description, int p_column) {
        super(p_propID, p_ID, p_datatype, true, // versioned
                p_isReadable, p_isWriteable, p_isCaseSensitive, p_isProtected, p_isFullTextIndexed, false, // derived
                p_description);
        m_column = p_column;
    }

    /**
     * Searches for indexed property values in the DB that correspond to this property, and returns true if it finds any.
     * This overrides the implementation in DeadPropertyDefinition.
     */
    @Override
    protected boolean definesProperties(Context p_context) throws StorageServerException {
        // Get all db connections and look up properties in each one
        try {
            // Every document store is checked and then the base database. The first row found
            // anywhere returns true.
            String[] l_docstores = DocumentStore.getAllDocumentStoreNames(p_context);
            JDBCConnection l_dbcon = null;
            JDBCResultSetWrapper l_rset = null;
            try {
                for (int i = 0; i < l_docstores.length; i++) {
                    l_dbcon = ((ContextImpl) p_context).getDBConnection(l_docstores[i]);
                    DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql) l_dbcon
                            .sqlClassLookup("com.bridelin.common.properties.DeadPropertyDefinition");
                    // Check each table in each store for any properties that have this def
                    l_rset = l_sql.findExistingDefinedIndexedProperties(l_dbcon, getDatatype(), getColumnNumber());
                    // On this early return the finally block closes l_rset.
                    if (l_rset.next()) {
                        return true;
                    }
                    l_rset.close();
                    // Nulled after closing so the finally block does not close it a second time.
                    l_rset = null;
                    l_dbcon = null;
                }
                // Check system DB too
                l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
                DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql) l_dbcon
                        .sqlClassLookup("com.bridelin.common.properties.DeadPropertyDefinition");
                l_rset = l_sql.findExistingDefinedIndexedProperties(l_dbcon, getDatatype(), getColumnNumber());
                if (l_rset.next()) {
                    return true;
                }
                return false;
            } finally {
                if (l_rset != null) {
                    l_rset.close();
                    l_rset = null;
                }
            }
        } catch (BridelinException l_xe) {
            // A StorageServerException is rethrown unchanged; any other BridelinException is
            // wrapped.
            if (l_xe instanceof StorageServerException) {
                throw (StorageServerException) l_xe;
            }
            throw new StorageServerException("PropertyDefinitionImpl:290", l_xe, p_context);
        }
    }
}
