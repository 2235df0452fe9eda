package com.bridelin.common.properties.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.util.XSSLog;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
* Provides access to the db api for dead properties
*/
public class DeadPropertySql {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/sql/DeadPropertySql.java#13 $");
    }

    /**
    * Create a dead property value in the properties table
    * @param p_dbcon the connection to use
    * @param p_table the table in which to create the dead property
    * @param p_ownerType the owner type of the property
    * @param p_ownerID the owner id of the property
    * @param p_versionNumber the version number of the property
    * @param p_propertyDefinitionID the property definition ID of the property
    * @param p_valuePosition the value position of a value in a list property
    * @exception InternalException on error
    */
    public void createA(JDBCConnection p_dbcon, String p_table, int p_ownerType,
                        int p_ownerID, int p_versionNumber, int p_propertyDefinitionID, int p_valuePosition,
                        String p_shortStringValue, Long p_numberValue, Timestamp p_dateValue,
                        String p_stringValue, String p_valueLang, String p_shortStringDisplay,
                        BigDecimal p_bigDecimalValue, boolean p_derived)
                        throws InternalException {
        PreparedStatement l_stmt = null;

        try {
            try {
                // The table name is concatenated into the SQL, so p_table must be one of the known
                // property table names; all values go through placeholders.
                l_stmt = p_dbcon.prepareStatement("INSERT INTO "  + p_table + " " +
                     "(PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, " +
                     "PROPERTY_DEFINITION_ID, VALUE_POSITION, SHORT_STRING_VALUE, " +
                     "NUMBER_VALUE, DATE_VALUE, STRING_VALUE, " +
                     "VALUE_LANG, SHORT_STRING_DISPLAY, BIG_DECIMAL_VALUE, IS_DERIVED ) " +
                     "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                l_stmt.setInt(1, p_ownerType);
                l_stmt.setInt(2, p_ownerID);
                l_stmt.setInt(3, p_versionNumber);
                l_stmt.setInt(4, p_propertyDefinitionID);
                l_stmt.setInt(5, p_valuePosition);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(6, p_shortStringValue);
                // A null number value is written as SQL NULL of type BIGINT, because setLong
                // cannot take null.
                if (p_numberValue != null) {
                    l_stmt.setLong(7, p_numberValue.longValue());
                }
                else {
                    l_stmt.setNull(7, Types.BIGINT);
                }
                l_stmt.setTimestamp(8, p_dateValue);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(9, p_stringValue);
                l_stmt.setString(10, p_valueLang);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(11, p_shortStringDisplay);
                l_stmt.setBigDecimal(12, p_bigDecimalValue);
                l_stmt.setString(13, (p_derived ? "Y" : "N"));
                l_stmt.execute();
            }
            finally {
                if (l_stmt != null) {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch (SQLException l_sqe) {
            // The string passed with the exception is a fixed location tag, not a line number in
            // this file; keep it unique when adding new throws.
            throw new InternalException("DeadPropertySql:78", l_sqe);
        }
    }

    /**
    * Load dead properties from the properties table
    * @param p_dbcon the connection to use
    * @param p_table the table in which to look for the dead properties
    * @param p_ownerType the owner type of the property
    * @param p_ownerID the owner id of the property
    * @param p_versionNumber the version number of the property
    * @exception InternalException on error
    */
    public JDBCResultSetWrapper loadDeadProperties(JDBCConnection p_dbcon, String p_table,
                                                   int p_ownerType, int p_ownerID,
                                                   int p_versionNumber, int p_secondVersionNumer)
                                                   throws InternalException {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try {
            String l_namespaceTable = getNamespaceTable(p_table);
            // The first half of the UNION returns rows that have a namespace entry, with its
            // NAMESPACE_ID; the second half returns rows with no namespace entry and substitutes
            // -1 in that column, so every property row appears exactly once and callers must treat
            // -1 as "no namespace".
            l_stmt = p_dbcon.prepareStatement("SELECT XFP.PROPERTY_DEFINITION_ID, " +
                     "XFP.VALUE_POSITION, XFP.SHORT_STRING_VALUE, XFP.NUMBER_VALUE, " +
                     "XFP.DATE_VALUE, XFP.STRING_VALUE, XFP.VALUE_LANG, " +
                     "XPN.NAMESPACE_ID, XFP.VERSION_NUMBER, XFP.SHORT_STRING_DISPLAY, " +
                     "XFP.BIG_DECIMAL_VALUE " +
                     "FROM " + p_table + " XFP, " +
                     "     " + l_namespaceTable + " XPN " +
                     "WHERE XFP.PROPERTY_OWNER_TYPE = XPN.PROPERTY_OWNER_TYPE " +
                     "      AND XFP.PROPERTY_OWNER_ID = XPN.PROPERTY_OWNER_ID " +
                     "      AND XFP.PROPERTY_DEFINITION_ID = XPN.PROPERTY_DEFINITION_ID " +
                     "      AND XFP.PROPERTY_OWNER_TYPE = ? " +
                     "      AND XFP.PROPERTY_OWNER_ID = ? AND XFP.VERSION_NUMBER IN (?, ?) " +
                     "UNION " +
                     "SELECT XFP.PROPERTY_DEFINITION_ID, XFP.VALUE_POSITION, " +
                     "XFP.SHORT_STRING_VALUE, XFP.NUMBER_VALUE, XFP.DATE_VALUE, " +
                     "XFP.STRING_VALUE, XFP.VALUE_LANG, -1, XFP.VERSION_NUMBER, " +
                     "XFP.SHORT_STRING_DISPLAY, XFP.BIG_DECIMAL_VALUE  " +
                     "FROM " + p_table + " XFP " +
                     "WHERE XFP.PROPERTY_OWNER_TYPE = ? AND XFP.PROPERTY_OWNER_ID = ? AND XFP.VERSION_NUMBER IN (?, ?) " +
                     "AND NOT EXISTS (SELECT -1 FROM " + l_namespaceTable + " WHERE "+
                     "                PROPERTY_OWNER_TYPE = XFP.PROPERTY_OWNER_TYPE AND " +
                     "                PROPERTY_OWNER_ID = XFP.PROPERTY_OWNER_ID AND " +
                     "                PROPERTY_DEFINITION_ID = XFP.PROPERTY_DEFINITION_ID) " +
                     "ORDER BY 1, 2");
            // Parameters 1-4 bind the first SELECT and 5-8 repeat the same values for the second
            // SELECT; adding a placeholder to either half shifts every later index.
            l_stmt.setInt(1, p_ownerType);
            l_stmt.setInt(2, p_ownerID);
            // The two version parameters are bound second-version first; since the query uses IN
            // (?, ?), the order does not change which rows match, but both halves of the UNION
            // must receive the same pair in the same positions.
            l_stmt.setInt(3, p_secondVersionNumer);
            l_stmt.setInt(4, p_versionNumber);
            l_stmt.setInt(5, p_ownerType);
            l_stmt.setInt(6, p_ownerID);
            l_stmt.setInt(7, p_secondVersionNumer);
            l_stmt.setInt(8, p_versionNumber);
            l_rset = l_stmt.executeQuery();
            // On success the statement and result set are not closed here; ownership passes to the
            // returned wrapper, and the caller must close it.
            JDBCResultSetWrapper l_result = p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
            return l_result;
        }
        catch (SQLException l_sqe) {
            // Only the failure path closes the resources; a secondary close error is swallowed so
            // the original SQLException is the one reported.
            try {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_stmt != null) {
                    l_stmt.close();
                }
            }
            catch (SQLException l_sqe2) { }
            throw new InternalException("DeadPropertySql:30", l_sqe);
        }
    }

    /**
    * Update a dead property
    * @param p_dbcon the connection to use
    * @param p_shortStringDisplay display
    * @param p_table table in which a dead property is located
    * @param p_ownerType owner type of the dead property
    * @param p_ownerID owner id of the dead property
    * @param p_versionNumber version number of the dead property
    * @param p_definitionID definition ID of the dead property
    * @exception InternalException on error
    */
    public void updateProperty(JDBCConnection p_dbcon, String p_shortStringValue,
                               Long p_numberValue, Timestamp p_dateValue, String p_stringValue, String p_valueLang,
                               String p_shortStringDisplay, BigDecimal p_bigDecimalValue, 
                               String p_table, int p_ownerType,
                               int p_ownerID, int p_versionNumber, int p_definitionID,
                               int p_valuePosition)
                               throws InternalException {
        PreparedStatement l_stmt = null;

        try {
            try {
                // The row is identified by owner, version, definition and value position, so only
                // one value of a list property is updated per call.
                l_stmt = p_dbcon.prepareStatement("UPDATE "  + p_table + " " +
                         "SET SHORT_STRING_VALUE = ?, " +
                         "NUMBER_VALUE = ?, DATE_VALUE = ?, STRING_VALUE = ?, VALUE_LANG = ?, " +
                         "SHORT_STRING_DISPLAY = ?, BIG_DECIMAL_VALUE = ? " +
                         "WHERE PROPERTY_OWNER_TYPE = ? AND PROPERTY_OWNER_ID = ? AND VERSION_NUMBER = ? " +
                         "AND PROPERTY_DEFINITION_ID = ? AND VALUE_POSITION = ?");
                ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_shortStringValue);
                if (p_numberValue == null) {
                    l_stmt.setNull(2, Types.BIGINT);
                }
                else {
                    l_stmt.setLong(2, p_numberValue.longValue());
                }
                l_stmt.setTimestamp(3, p_dateValue);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(4, p_stringValue);
                l_stmt.setString(5, p_valueLang);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(6, p_shortStringDisplay);
                l_stmt.setBigDecimal(7, p_bigDecimalValue);
                l_stmt.setInt(8, p_ownerType);
                l_stmt.setInt(9, p_ownerID);
                l_stmt.setInt(10, p_versionNumber);
                l_stmt.setInt(11, p_definitionID);
                l_stmt.setInt(12, p_valuePosition);
                int l_result = l_stmt.executeUpdate();
                // A count other than one is logged but not thrown: zero means no matching row
                // existed, and more than one means the key is not unique, but the caller continues
                // either way.
                if (l_result != 1) {
                    XSSLog.log(10,
                               "DeadPropertySql:178",
                               "Error updating existing dead property: " + l_result + " records changed");
                }
            }
            finally {
                if (l_stmt != null) {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch (SQLException l_sqe) {
            throw new InternalException("DeadPropertySql:40", l_sqe);
        }
    }

    /**
    * Delete the values of a property from the given value position to the end.
    * @param p_dbcon the connection to use
    * @param p_table the table where the property exists
    * @param p_ownerType the owner type of the property
    * @param p_ownerID the owner ID of the property
    * @param p_versionNumber the version of the property
    * @param p_definitionID the property definition ID of the property
    * @param p_valuePosition the first value position to delete; all values
    * at this position and after it are deleted
    * @exception InternalException on error
    */
    public void updatePropertyDeleteExtra(JDBCConnection p_dbcon, String p_table, int p_ownerType,
                                          int p_ownerID, int p_versionNumber, int p_definitionID,
                                          int p_valuePosition)
            throws InternalException {
        PreparedStatement l_stmt = null;

        try {
            try {
                // VALUE_POSITION >= p_valuePosition removes this position and every later one; for
                // example, shortening a five-value list to three passes 3 so positions 3 and 4 are
                // deleted when positions start at 0.
                l_stmt = p_dbcon.prepareStatement("DELETE FROM " + p_table + " " +
                         "WHERE PROPERTY_OWNER_TYPE = ? AND PROPERTY_OWNER_ID = ? AND VERSION_NUMBER = ? " +
                         "AND PROPERTY_DEFINITION_ID = ? AND VALUE_POSITION >= ?");
                l_stmt.setInt(1, p_ownerType);
                l_stmt.setInt(2, p_ownerID);
                l_stmt.setInt(3, p_versionNumber);
                l_stmt.setInt(4, p_definitionID);
                l_stmt.setInt(5, p_valuePosition);
                l_stmt.executeUpdate();
            }
            finally {
                if (l_stmt != null) {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch (SQLException l_sqe) {
            throw new InternalException("DeadPropertySql:231", l_sqe);
        }
    }

    /**
    * Add a namespace to the db. Nothing is inserted if the same namespace
    * entry already exists.
    * @param p_dbcon the connection to use
    * @param p_table the table to insert the namespace into
    * @param p_ownerType the owner type of the namespace to add
    * @param p_ownerID the struct id of the namespace to add
    * @param p_defintionID the property definition ID of the namespace
    * @param p_internalNamespaceID the internal ID of the namespace
    * @exception InternalException on error
    */
    public void addPropertyNamespace(JDBCConnection p_dbcon, String p_table, int p_ownerType,
                                     int p_ownerID, int p_defintionID, int p_internalNamespaceID)
                                     throws InternalException {
        PreparedStatement l_stmt = null;

        try {
            try {
                String l_namespaceTable = getNamespaceTable(p_table);
                // The insert selects from BRIDELIN_DUAL under NOT EXISTS, so a duplicate namespace
                // row is skipped rather than inserted; the check and the insert are one statement,
                // but concurrent callers can still race unless the table has a unique constraint.
                l_stmt = p_dbcon.prepareStatement("INSERT INTO " + l_namespaceTable + " " +
                         "(PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, " +
                         "PROPERTY_DEFINITION_ID, NAMESPACE_ID) SELECT ?, ?, ?, ? " +
                         "FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM " +  l_namespaceTable +
                         " WHERE PROPERTY_OWNER_TYPE = ? AND " +
                         "PROPERTY_OWNER_ID = ? AND " +
                         "PROPERTY_DEFINITION_ID = ? AND NAMESPACE_ID =?)");
                // Parameters 1-4 supply the inserted values and 5-8 repeat them for the NOT EXISTS
                // test; both groups must stay identical.
                l_stmt.setInt(1, p_ownerType);
                l_stmt.setInt(2, p_ownerID);
                l_stmt.setInt(3, p_defintionID);
                l_stmt.setInt(4, p_internalNamespaceID);
                l_stmt.setInt(5, p_ownerType);
                l_stmt.setInt(6, p_ownerID);
                l_stmt.setInt(7, p_defintionID);
                l_stmt.setInt(8, p_internalNamespaceID);
                l_stmt.execute();
            }
            finally {
                if (l_stmt != null) {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_sqe) {
            throw new InternalException("DeadPropertySql:50", l_sqe);
        }
    }

    /**
    * Create an indexed value
    * @param p_dbcon the connection to use
    * @param p_table the table corresponding to the normal table
    * @param p_ownerType the owner type of the indexed value
    * @param p_ownerID the owner ID of the indexed value
    * @param p_versionNumber the version number of the indexed value
    * @param p_value the value of the indexed value
    * @param p_display the display name for the indexed value. May be null
    * @param p_datatype the datatype of the value
    * @exception InternalException on error
    */
    public void createIndexed(JDBCConnection p_dbcon, String p_table,
                              int p_ownerType, int p_ownerID, int p_versionNumber,
                              Object p_value, Object p_display, int p_datatype,
                              int p_columnNumber)
                              throws InternalException {
        PreparedStatement l_stmt = null;
        try {
            try {
                // The index table has numbered column groups 1-5, and getColumnName selects the
                // value column from the datatype; p_columnNumber is appended to the SQL text, so
                // it must be in that range.
                String l_table = getIndexTable(p_table);
                l_stmt = p_dbcon.prepareStatement("INSERT INTO " + l_table + " " +
                                                  "(PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, " +
                                                  getColumnName(p_datatype, p_columnNumber) +
                                                  ", DISPLAY" + p_columnNumber + ") VALUES (?, ?, ?, ?, ?)");
                l_stmt.setInt(1, p_ownerType);
                l_stmt.setInt(2, p_ownerID);
                l_stmt.setInt(3, p_versionNumber);
                // Datatype 9 is bound as a string, 3 as a long, 11 as a BigDecimal, and any other
                // value as a Timestamp; the branches must stay in step with getColumnName, and
                // p_value must have the matching Java type or the cast fails with
                // ClassCastException.
                if (p_datatype == 9) {
                    ((JDBCPreparedStatement)l_stmt).setUTF8String(4, (String)p_value);
                }
                else if (p_datatype == 3) {
                    if (p_value == null) {
                        l_stmt.setNull(4, Types.BIGINT);
                    }
                    else {
                        l_stmt.setLong(4, ((Long)p_value).longValue());
                    }
                }
                else if (p_datatype == 11) {
                    if (p_value == null) {
                        l_stmt.setNull(4, Types.DECIMAL);
                    }
                    else {
                        l_stmt.setBigDecimal(4, (BigDecimal)p_value);
                    }
                }
                else {
                    l_stmt.setTimestamp(4, (Timestamp)p_value);
                }
                ((JDBCPreparedStatement)l_stmt).setUTF8String(5, (String)p_display);
                l_stmt.execute();
            }
            finally {
                if (l_stmt != null) {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch (SQLException l_sqe) {
            throw new InternalException("DeadPropertySql:314", l_sqe);
        }
    }

    /**
    * Update an indexed property
    * @param p_dbcon the connection to use
    * @param p_value the value to set to
    * @param p_display the display name to set
    * @param p_datatype the datatype of the value
    * @param p_columnNumber the column to update
    * @param p_table the normal table corresponding to the indexed table
    * @param p_ownerType the owner type for the indexed property
    * @param p_ownerID the owner ID for the indexed property
    * @param p_versionNumber the version number for the indexed property
    * @exception InternalException on error
    */
    public void updateIndexedProperty(JDBCConnection p_dbcon, Object p_value,
                                      Object p_display, int p_datatype, int p_columnNumber,
                                      String p_table, int p_ownerType, int p_ownerID,
                                      int p_versionNumber)
                                      throws InternalException {
        PreparedStatement l_stmt = null;

        try {
            try {
                String l_table = getIndexTable(p_table);
                // The WHERE clause has no column-number condition, because one index row per owner
                // and version holds all five column groups; the update overwrites only the chosen
                // group.
                l_stmt = p_dbcon.prepareStatement("UPDATE " + l_table + " SET " +
                                                  getColumnName(p_datatype, p_columnNumber) +
                                                  " = ?, DISPLAY" + p_columnNumber + " = ? " +
                                                  "WHERE PROPERTY_OWNER_TYPE = ? AND PROPERTY_OWNER_ID = ? " +
                                                  "AND VERSION_NUMBER = ?");
                if (p_datatype == 9) {
                    ((JDBCPreparedStatement)l_stmt).setUTF8String(1, (String)p_value);
                }
                else if (p_datatype == 3) {
                    if (p_value == null) {
                        l_stmt.setNull(1, Types.BIGINT);
                    }
                    else {
                        l_stmt.setLong(1, ((Long)p_value).longValue());
                    }
                }
                else if (p_datatype == 11) {
                    if (p_value == null) {
                        l_stmt.setNull(1, Types.DECIMAL);
                    }
                    else {
                        l_stmt.setBigDecimal(1, (BigDecimal)p_value);
                    }
                }
                else {
                    l_stmt.setTimestamp(1, (Timestamp)p_value);
                }
                ((JDBCPreparedStatement)l_stmt).setUTF8String(2, (String)p_display);
                l_stmt.setInt(3, p_ownerType);
                l_stmt.setInt(4, p_ownerID);
                l_stmt.setInt(5, p_versionNumber);
                int l_result = l_stmt.executeUpdate();
                // As with updateProperty, a count other than one is logged at level 10 and the
                // method still returns normally.
                if (l_result != 1) {
                    XSSLog.log(10,
                               "DeadPropertySql:363",
                               "Error updating existing dead indexed property: " + l_result + " records changed");
                }
            }
            finally {
                if (l_stmt != null) {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch (SQLException l_sqe) {
            throw new InternalException("DeadPropertySql:374", l_sqe);
        }
    }

    /**
    * Load indexed properties from the index properties table
    * @param p_dbcon the connection to use
    * @param p_table the table in which to look for the dead properties
    * @param p_ownerType the owner type of the property
    * @param p_ownerID the owner id of the property
    * @param p_versionNumber the version number of the property
    * @exception InternalException on error
    */
    public JDBCResultSetWrapper loadIndexedProperties(JDBCConnection p_dbcon, String p_table,
                                                      int p_ownerType, int p_ownerID,
                                                      int p_versionNumber)
                                                      throws InternalException {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try {
            String l_table = getIndexTable(p_table);
            // Columns are returned in a fixed order: strings 1-5, longs 1-5, timestamps 1-5,
            // displays 1-5, then big decimals 1-5; callers that read by index depend on this
            // order.
            l_stmt = p_dbcon.prepareStatement("SELECT " +
                                              "STRING1, STRING2, STRING3, STRING4, STRING5, LONG1, " +
                                              "LONG2, LONG3, LONG4, LONG5, TIMESTAMP1, TIMESTAMP2, " +
                                              "TIMESTAMP3, TIMESTAMP4, TIMESTAMP5, DISPLAY1, " +
                                              "DISPLAY2, DISPLAY3, DISPLAY4, DISPLAY5, " +
                                              "BIG_DECIMAL1, BIG_DECIMAL2, BIG_DECIMAL3, BIG_DECIMAL4, " +
                                              "BIG_DECIMAL5 " +
                                              "FROM " + l_table + " " +
                                              "WHERE PROPERTY_OWNER_TYPE = ? AND PROPERTY_OWNER_ID = ? " +
                                              "AND VERSION_NUMBER = ?");
            l_stmt.setInt(1, p_ownerType);
            l_stmt.setInt(2, p_ownerID);
            l_stmt.setInt(3, p_versionNumber);
            l_rset = l_stmt.executeQuery();
            JDBCResultSetWrapper l_result = p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
            return l_result;
        }
        catch (SQLException l_sqe) {
            try {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_stmt != null) {
                    l_stmt.close();
                }
            }
            catch (SQLException l_sqe2) { }
            throw new InternalException("DeadPropertySql:165", l_sqe);
        }
    }

    /**
    * Deletes a property from the properties table and the namespace table.
    * @param p_dbcon the connection to use
    * @param p_table the table where the property exists
    * @param p_ownerType the owner type of the property
    * @param p_ownerID the owner ID of the property
    * @param p_versionNumber the version of the property
    * @param p_propertyDefID the property definition ID of the property
    * @param p_hasPropertyNamespaces whether or not a namespace table exists
    * for this property
    * @return true if a property was deleted, false if not
    * @exception InternalException on error
    */
    public boolean delete(JDBCConnection p_dbcon, String p_table, int p_ownerType,
                          int p_ownerID, int p_versionNumber, int p_propertyDefID,
                          boolean p_hasPropertyNamespaces) throws InternalException {
        PreparedStatement l_stmt = null;
        int l_deletedRows = 0;
        try {
            try {
                String l_namespaces = getNamespaceTable(p_table);
                // The namespace table name is derived before the first delete so that both deletes
                // refer to the table pair that belongs to p_table.
                l_stmt = p_dbcon.prepareStatement("DELETE FROM " + p_table + " " +
                                                  "WHERE PROPERTY_OWNER_TYPE = ? AND PROPERTY_OWNER_ID = ? AND VERSION_NUMBER = ? AND " +
                                                  "PROPERTY_DEFINITION_ID = ?");
                l_stmt.setInt(1, p_ownerType);
                l_stmt.setInt(2, p_ownerID);
                l_stmt.setInt(3, p_versionNumber);
                l_stmt.setInt(4, p_propertyDefID);
                // Row counts from both deletes are summed, so true is returned if either the
                // property values or only a namespace entry were removed.
                l_deletedRows += l_stmt.executeUpdate();
                // The first statement is closed and nulled before the second is prepared so the
                // finally block closes only the statement that is still open.
                l_stmt.close();
                l_stmt = null;
                // The namespace delete has no VERSION_NUMBER condition, so it removes the
                // namespace entry for the definition across all versions of the owner, not only
                // p_versionNumber.
                if (p_hasPropertyNamespaces) {
                    l_stmt = p_dbcon.prepareStatement("DELETE FROM " + l_namespaces +
                                                      " WHERE PROPERTY_OWNER_TYPE = ? AND " +
                                                      "PROPERTY_OWNER_ID = ? AND PROPERTY_DEFINITION_ID = ?");
                    l_stmt.setInt(1, p_ownerType);
                    l_stmt.setInt(2, p_ownerID);
                    l_stmt.setInt(3, p_propertyDefID);
                    l_deletedRows += l_stmt.executeUpdate();
                }
            }
            finally {
                if (l_stmt != null) {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_sqe) {
            throw new InternalException("DeadPropertySql:70", l_sqe);
        }
        return (l_deletedRows > 0);
    }

    /**
    * Delete indexed values
    * @param p_dbcon the connection to use
    * @param p_table the table corresponding to the normal table
    * @param p_ownerType the owner type that owns the values to delete
    * @param p_ownerID the owner ID of the values to delete
    * @param p_versionNumber the version number of the values to delete
    * @exception InternalException on error
    */
    public void deleteIndexed(JDBCConnection p_dbcon, String p_table, int p_ownerType,
                              int p_ownerID, int p_versionNumber)
                              throws InternalException {
        PreparedStatement l_stmt = null;
        try {
            try {
                String l_table = getIndexTable(p_table);
                l_stmt = p_dbcon.prepareStatement("DELETE FROM " + l_table + " " +
                                                  "WHERE PROPERTY_OWNER_TYPE = ? AND PROPERTY_OWNER_ID = ? AND VERSION_NUMBER = ?");
                l_stmt.setInt(1, p_ownerType);
                l_stmt.setInt(2, p_ownerID);
                l_stmt.setInt(3, p_versionNumber);
                // All indexed values for the owner and version are removed in a single row delete;
                // there is no per-column delete.
                l_stmt.execute();
            }
            finally {
                if (l_stmt != null) {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_sqe) {
            throw new InternalException("DeadPropertySql:70", l_sqe);
        }
    }

    /**
    * Update version for properties
    * @param p_dbcon the connection to use
    * @param p_table the table where the properties exist
    * @param p_ownerType the owner type for the properties
    * @param p_ownerID the owner ID for the properties
    * @param p_oldVersion the original version number for the properties
    * @param p_newVersion the new version number for the properties
    * @exception InternalException on error
    */
    public void updateVersionProperties(JDBCConnection p_dbcon, String p_table,
                                        int p_ownerType, int p_ownerID, int p_oldVersion,
                                        int p_newVersion)
            throws InternalException {
        PreparedStatement l_stmt = null;
        try {
            try {
                String l_indexTable = getIndexTable(p_table);
                // Update the standard properties
                l_stmt = p_dbcon.prepareStatement("UPDATE " + p_table + " " +
                                                  "SET VERSION_NUMBER = ? WHERE PROPERTY_OWNER_TYPE = ? AND PROPERTY_OWNER_ID = ? AND " +
                                                  "VERSION_NUMBER = ?");
                l_stmt.setInt(1, p_newVersion);
                l_stmt.setInt(2, p_ownerType);
                l_stmt.setInt(3, p_ownerID);
                l_stmt.setInt(4, p_oldVersion);
                l_stmt.executeUpdate();
                l_stmt.close();
                l_stmt = null;
                // update the index properties
                l_stmt = p_dbcon.prepareStatement("UPDATE " + l_indexTable + " " +
                                                  "SET VERSION_NUMBER = ? WHERE PROPERTY_OWNER_TYPE = ? AND PROPERTY_OWNER_ID = ? AND " +
                                                  "VERSION_NUMBER = ?");
                l_stmt.setInt(1, p_newVersion);
                l_stmt.setInt(2, p_ownerType);
                l_stmt.setInt(3, p_ownerID);
                l_stmt.setInt(4, p_oldVersion);
                l_stmt.executeUpdate();
            }
            finally {
                if (l_stmt != null) {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch (SQLException l_sqe) {
            throw new InternalException("DeadPropertySql:40", l_sqe);
        }
    }

    /**
     * Update IS_DERIVED property
     * @param p_dbcon the connection to use
     * @param p_table the table where the properties exist
     * @param p_propDefId the property definition ID of the properties
     * @param p_derived the new derived flag
     * @throws InternalException on error
     */
    public void updateDerivedProperties(JDBCConnection p_dbcon,
                                 String p_table,
                                 int p_propDefId,
                                 boolean p_derived)  throws InternalException {
        PreparedStatement l_stmt = null;
        try {
            try {
                // Update the derived properties
                l_stmt = p_dbcon.prepareStatement("UPDATE " + p_table + " " +
                                                  "SET IS_DERIVED= ? WHERE PROPERTY_DEFINITION_ID = ? "
                );
                // IS_DERIVED is stored as "Y" or "N"; the copy method compares against 'Y', so any
                // other stored value counts as not derived.
                l_stmt.setString(1, (p_derived ? "Y" : "N"));
                l_stmt.setInt(2, p_propDefId );
                l_stmt.executeUpdate();
            }
            finally {
                if (l_stmt != null) {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch (SQLException l_sqe) {
            throw new InternalException("DeadPropertySql:40", l_sqe);
        }
    }

    /**
    * Copy properties to the new version (Versioning functionality)
    * @param p_dbcon the connection to use
    * @param p_table the table where the properties exist
    * @param p_ownerType the owner type for the properties
    * @param p_ownerID the owner ID for the properties
    * @param p_oldVersion the original version number for the properties
    * @param p_newVersion the new version number for the properties
    * @exception InternalException on error
    */
    public void copyVersionProperties(JDBCConnection p_dbcon, String p_table,
                                      int p_ownerType, int p_ownerID, int p_oldVersion,
                                      int p_newVersion)
            throws InternalException {
        PreparedStatement l_stmt = null;
        try {
            try {
                String l_indexTable = getIndexTable(p_table);
                // copy the standard properties
                l_stmt = p_dbcon.prepareStatement("INSERT INTO " + p_table + " " +
                                                  "(PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, " +
                                                  "PROPERTY_DEFINITION_ID, VALUE_POSITION, SHORT_STRING_VALUE, " +
                                                  "NUMBER_VALUE, DATE_VALUE, STRING_VALUE, " +
                                                  "VALUE_LANG, SHORT_STRING_DISPLAY, BIG_DECIMAL_VALUE, IS_DERIVED) " +
                                                  "SELECT PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, " + getSelectIntParameter() + ", " +
                                                  "PROPERTY_DEFINITION_ID, VALUE_POSITION, SHORT_STRING_VALUE, " +
                                                  "NUMBER_VALUE, DATE_VALUE, STRING_VALUE, " +
                                                  "VALUE_LANG, SHORT_STRING_DISPLAY, BIG_DECIMAL_VALUE, IS_DERIVED FROM " +
                                                  p_table + " " +
                                                  "WHERE PROPERTY_OWNER_TYPE = ? AND PROPERTY_OWNER_ID = ? AND " +
                                                  "VERSION_NUMBER = ? AND IS_DERIVED <> 'Y'");
                // Parameter 1 is the new version from the SELECT list; 2-4 select the source rows
                // by owner and old version.
                l_stmt.setInt(1, p_newVersion);
                l_stmt.setInt(2, p_ownerType);
                l_stmt.setInt(3, p_ownerID);
                l_stmt.setInt(4, p_oldVersion);
                l_stmt.executeUpdate();
                l_stmt.close();
                l_stmt = null;
                // copy the indexed properties
                l_stmt = p_dbcon.prepareStatement("INSERT INTO " + l_indexTable + " " +
                                                  "(PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, " +
                                                  "STRING1, STRING2, STRING3, STRING4, STRING5, " +
                                                  "LONG1, LONG2, LONG3, LONG4, LONG5, " +
                                                  "TIMESTAMP1, TIMESTAMP2, TIMESTAMP3, TIMESTAMP4, TIMESTAMP5, " +
                                                  "DISPLAY1, DISPLAY2, DISPLAY3, DISPLAY4, DISPLAY5, " +
                                                  "BIG_DECIMAL1, BIG_DECIMAL2, BIG_DECIMAL3, BIG_DECIMAL4, " +
                                                  "BIG_DECIMAL5) SELECT " +
                                                  "PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, " + getSelectIntParameter() + ", " +
                                                  "STRING1, STRING2, STRING3, STRING4, STRING5, " +
                                                  "LONG1, LONG2, LONG3, LONG4, LONG5, " +
                                                  "TIMESTAMP1, TIMESTAMP2, TIMESTAMP3, TIMESTAMP4, TIMESTAMP5, " +
                                                  "DISPLAY1, DISPLAY2, DISPLAY3, DISPLAY4, DISPLAY5, " +
                                                  "BIG_DECIMAL1, BIG_DECIMAL2, BIG_DECIMAL3, BIG_DECIMAL4, " +
                                                  "BIG_DECIMAL5 FROM " +
                                                  l_indexTable + " " +
                                                  "WHERE PROPERTY_OWNER_TYPE = ? AND PROPERTY_OWNER_ID = ? AND " +
                                                  "VERSION_NUMBER = ?");
                l_stmt.setInt(1, p_newVersion);
                l_stmt.setInt(2, p_ownerType);
                l_stmt.setInt(3, p_ownerID);
                l_stmt.setInt(4, p_oldVersion);
                l_stmt.executeUpdate();
            }
            finally {
                if (l_stmt != null) {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch (SQLException l_sqe) {
            throw new InternalException("DeadPropertySql:539", l_sqe);
        }
    }

    /**
    * Get the column name of the index table for the given datatype and number
    */
    protected String getColumnName(int p_datatype, int p_columnNumber) {
        // The datatype codes here must match the binding branches in createIndexed and
        // updateIndexedProperty; any unknown code maps to the TIMESTAMP column.
        if (p_datatype == 9) {
            return "STRING" + p_columnNumber;
        }
        else if (p_datatype == 3) {
            return "LONG" + p_columnNumber;
        }
        else if (p_datatype == 11) {
            return "BIG_DECIMAL" + p_columnNumber;
        }
        else {
            return "TIMESTAMP" + p_columnNumber;
        }
    }

    /**
    * Get the namespaces table for the corresponding table
    * @param p_table the table name
    * @return XY_PROPERTY_NAMESPACES for XY_PROPERTIES, otherwise XYF_PROPERTY_NAMESPACES
    */
    protected static String getNamespaceTable(String p_table) {
        String l_return = "XYF_PROPERTY_NAMESPACES";
        // Only an exact, case-sensitive match on XY_PROPERTIES selects the XY_ tables; any other
        // name, including a misspelling, falls back to the XYF_ tables, and a null p_table throws
        // NullPointerException.
        if (p_table.equals("XY_PROPERTIES")) {
            l_return = "XY_PROPERTY_NAMESPACES";
        }

        return l_return;
    }

    /**
    * Get the index table table for the corresponding table
    * @param p_table the table name
    * @return XY_INDEXED_PROPERTIES for XY_PROPERTIES, otherwise XYF_INDEXED_PROPERTIES
    */
    protected static String getIndexTable(String p_table) {
        String l_return = "XYF_INDEXED_PROPERTIES";
        // Same rule as getNamespaceTable: only XY_PROPERTIES maps to XY_INDEXED_PROPERTIES,
        // everything else maps to XYF_INDEXED_PROPERTIES.
        if (p_table.equals("XY_PROPERTIES")) {
            l_return = "XY_INDEXED_PROPERTIES";
        }

        return l_return;
    }

    /**
     * Returns the placeholder text used for the new version number in INSERT ... SELECT;
     * subclasses may override it where a bare ? is not accepted in a SELECT list.
     */
    protected String getSelectIntParameter() {
        return "?";
    }
}
