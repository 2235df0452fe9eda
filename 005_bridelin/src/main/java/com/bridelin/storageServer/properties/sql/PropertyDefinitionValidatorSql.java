/*
 * Stores, reads and deletes the allowed-value rows of property definitions in
 * XY_PROPERTY_VALUE_CHOICES, where each row pairs a property definition ID with one value held in
 * a column chosen by the value's type. The add methods insert one row each with a "Y"/"N" default
 * flag, getPropertyValueChoices selects every typed column for one definition ID, and the remove
 * methods delete rows matching an ID and, except for removeDefaultBooleanValue, a value. Every
 * method works on the connection the caller passes in and never commits, so the caller owns the
 * transaction. Statements are closed before return except in the select, and each SQLException is
 * rethrown wrapped in an InternalException carrying a string tag.
 */
package com.bridelin.storageServer.properties.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * SQL access to the value choices of property definitions.
 */
public class PropertyDefinitionValidatorSql
{
    /**
     * Runs once when the class loads and registers this class's identifier string with
     * ClassVersionCache.
     */
    static
    {
        // setup class version
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/properties/sql/PropertyDefinitionValidatorSql.java#17 $");
    }

    //################SHORT STRING VALUES###################

    /**
     * @return Number of rows added. (1 if successful)
     */
    public int addShortStringPropertyValueChoice(JDBCConnection p_dbcon, int p_propertyDefinitionID, String p_propertyChoice, String p_valueLang,
            boolean p_defaultValue) throws InternalException
    {
        // Starts as null so the finally block can tell whether prepareStatement got far enough to
        // need a close.
        PreparedStatement l_stmt = null;
        // The outer try wraps SQLExceptions from both the update and the close in the inner
        // finally, so a failing close is reported the same way as a failing insert.
        try
        {
            try
            {
                // Of the value columns, only SHORT_STRING_VALUE is named here. A row written by
                // this method carries its choice in that column alone among the typed value
                // columns.
                l_stmt = p_dbcon
                        .prepareStatement("INSERT INTO XY_PROPERTY_VALUE_CHOICES ("
                                + "PROPERTY_DEFINITION_ID, SHORT_STRING_VALUE, VALUE_LANG, DEFAULT_VALUE) "
                                + " VALUES (?, ?, ?, ?) ");
                // The next parameter is set through JDBCPreparedStatement.setUTF8String, so the
                // connection must return that statement type or the cast throws
                // ClassCastException.
                l_stmt.setInt(1, p_propertyDefinitionID);
                ((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_propertyChoice);
                l_stmt.setString(3, p_valueLang);
                // The default flag is stored as text: true becomes "Y", false becomes "N".
                l_stmt.setString(4, p_defaultValue ? "Y" : "N");

                // Returns the update count, which for this single-row INSERT is 1 when the row is
                // written.
                return l_stmt.executeUpdate();
            }
            finally
            {
                // Runs whether or not executeUpdate threw, so the statement is closed on every
                // path after it was prepared.
                if (l_stmt != null)
                { l_stmt.close(); }
            }
        }
        catch (SQLException l_sqe)
        {
            // Converts the checked SQLException into InternalException, keeping the original as
            // the cause.
            throw new InternalException("PropertyDefinitionValidatorSql:55", l_sqe);
        }
    }

    //################STRING VALUES###################

    /**
     * @return Number of rows added. (1 if successful)
     */
    public int addStringPropertyValueChoice(JDBCConnection p_dbcon, int p_propertyDefinitionID, String p_propertyChoice, String p_valueLang,
            boolean p_defaultValue) throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                // Same flow as the short-string insert, but the choice goes into STRING_VALUE, so
                // the two string kinds are told apart only by which column holds the value.
                l_stmt = p_dbcon.prepareStatement("INSERT INTO XY_PROPERTY_VALUE_CHOICES (PROPERTY_DEFINITION_ID, STRING_VALUE, VALUE_LANG, DEFAULT_VALUE) "
                        + " VALUES (?, ?, ?, ?) ");
                l_stmt.setInt(1, p_propertyDefinitionID);
                ((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_propertyChoice);
                l_stmt.setString(3, p_valueLang);
                l_stmt.setString(4, p_defaultValue ? "Y" : "N");

                return l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                { l_stmt.close(); }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("PropertyDefinitionValidatorSql:83", l_sqe);
        }
    }

    //################NUMBER VALUES###################

    /**
     * @return Number of rows added. (1 if successful)
     */
    public int addLongPropertyValueChoice(JDBCConnection p_dbcon, int p_propertyDefinitionID, long p_propertyChoice, boolean p_defaultValue)
            throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                // Number choices fill NUMBER_VALUE and set no VALUE_LANG, unlike the two string
                // inserts.
                l_stmt = p_dbcon
                        .prepareStatement("INSERT INTO XY_PROPERTY_VALUE_CHOICES (PROPERTY_DEFINITION_ID, NUMBER_VALUE, DEFAULT_VALUE) "
                                + " VALUES (?, ?, ?) ");
                l_stmt.setInt(1, p_propertyDefinitionID);
                // The long is bound as-is; removeLongPropertyValueChoice must be given the same
                // long to find this row again.
                l_stmt.setLong(2, p_propertyChoice);
                l_stmt.setString(3, p_defaultValue ? "Y" : "N");

                return l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                { l_stmt.close(); }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("PropertyDefinitionValidatorSql:83", l_sqe);
        }
    }

    //################BIGDECIMAL VALUES###################

    /**
     * @return Number of rows added. (1 if successful)
     */
    public int addBigDecimalPropertyValueChoice(JDBCConnection p_dbcon, int p_propertyDefinitionID, BigDecimal p_propertyChoice, boolean p_defaultValue)
            throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                // Decimal choices go to BIG_DECIMAL_VALUE, a separate column from NUMBER_VALUE
                // used by the long insert.
                l_stmt = p_dbcon
                        .prepareStatement("INSERT INTO XY_PROPERTY_VALUE_CHOICES (PROPERTY_DEFINITION_ID, BIG_DECIMAL_VALUE, DEFAULT_VALUE) "
                                + " VALUES (?, ?, ?) ");
                l_stmt.setInt(1, p_propertyDefinitionID);
                l_stmt.setBigDecimal(2, p_propertyChoice);
                l_stmt.setString(3, p_defaultValue ? "Y" : "N");

                return l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                { l_stmt.close(); }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("PropertyDefinitionValidatorSql:83", l_sqe);
        }
    }

    //################DATE VALUES###################

    /**
     * @return Number of rows added. (1 if successful)
     */
    public int addDatePropertyValueChoice(JDBCConnection p_dbcon, int p_propertyDefinitionID, java.sql.Timestamp p_propertyChoice, boolean p_defaultValue)
            throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                // Date choices are stored as a full Timestamp in DATE_VALUE, with no language
                // column.
                l_stmt = p_dbcon
                        .prepareStatement("INSERT INTO XY_PROPERTY_VALUE_CHOICES (PROPERTY_DEFINITION_ID, DATE_VALUE, DEFAULT_VALUE) "
                                + " VALUES (?, ?, ?) ");
                l_stmt.setInt(1, p_propertyDefinitionID);
                // The later delete matches DATE_VALUE by equality, so it must be given a Timestamp
                // equal to the one stored here.
                l_stmt.setTimestamp(2, p_propertyChoice);
                l_stmt.setString(3, p_defaultValue ? "Y" : "N");

                return l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                { l_stmt.close(); }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("PropertyDefinitionValidatorSql:134", l_sqe);
        }
    }

    //################BOOLEAN VALUES###################
    public int setDefaultBooleanPropertyValue(JDBCConnection p_dbcon, int p_propertyDefinitionID, Boolean p_defaultBooleanValue) throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                // A boolean default is kept as an ordinary value-choice row, using
                // SHORT_STRING_VALUE to hold its "Y"/"N" text.
                l_stmt = p_dbcon.prepareStatement("INSERT INTO XY_PROPERTY_VALUE_CHOICES (PROPERTY_DEFINITION_ID, SHORT_STRING_VALUE, DEFAULT_VALUE) "
                        + "VALUES (?, ?, ?)");
                // The unboxing on the following line throws NullPointerException for a null
                // Boolean after the statement is prepared. That exception is not an SQLException,
                // so it passes out unwrapped, though the finally block still closes the statement.
                l_stmt.setInt(1, p_propertyDefinitionID);
                // Boolean properties are represented by the string "Y" for true, or "N" for false.
                String l_booleanStringVal = p_defaultBooleanValue.booleanValue() ? "Y" : "N";
                l_stmt.setString(2, l_booleanStringVal);
                // DEFAULT_VALUE is always "Y" here because the row is itself the default. For
                // example, a default of false writes (id, "N", "Y").
                l_stmt.setString(3, "Y");

                return l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                { l_stmt.close(); }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("PropertyDefinitionValidatorSql:181", l_sqe);
        }
    }

    //################SHARED############################

    public JDBCResultSetWrapper getPropertyValueChoices(JDBCConnection p_dbcon, int p_propertyDefinitionID) throws InternalException
    {
        // Both handles start as null so the catch block closes only what was actually opened.
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try
        {
            // Selects all typed value columns plus VALUE_LANG and DEFAULT_VALUE. Each add method
            // fills one typed column, so the reader has to inspect which column carries the value
            // for each row.
            l_stmt = p_dbcon.prepareStatement("SELECT "
                    + " SHORT_STRING_VALUE, "
                    + " NUMBER_VALUE, "
                    + " DATE_VALUE, "
                    + " STRING_VALUE, "
                    + " BIG_DECIMAL_VALUE, "
                    + " VALUE_LANG, "
                    + " DEFAULT_VALUE"
                    + " FROM "
                    + " XY_PROPERTY_VALUE_CHOICES "
                    + "WHERE PROPERTY_DEFINITION_ID = ? ");

            l_stmt.setInt(1, p_propertyDefinitionID);
            // No finally block follows, so on success the result set and statement stay open past
            // this method.
            l_rset = l_stmt.executeQuery();

            // The open statement and result set are handed to the returned wrapper together, so
            // their lifetime passes to whoever holds that wrapper.
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        }
        catch (SQLException l_sqe)
        {
            // Only on failure are the handles closed here, the result set before the statement
            // that produced it.
            try
            {
                if (l_rset != null)
                { l_rset.close(); }
                if (l_stmt != null)
                { l_stmt.close(); }
            }
            catch (SQLException l_sqe2)
            {}

            // Errors from the cleanup closes are dropped in the empty catch, so the exception
            // reported is always the query's own SQLException.
            throw new InternalException("PropertyDefinitionValidatorSql:163", l_sqe);
        }
    }

    //################REMOVE#############################
    public void removeDefaultBooleanValue(JDBCConnection p_dbcon, int p_propertyDefID) throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                // The WHERE clause filters only on the definition ID, so this deletes every choice
                // row for the definition, not just the boolean default row.
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_PROPERTY_VALUE_CHOICES " + " WHERE PROPERTY_DEFINITION_ID = ? ");

                l_stmt.setInt(1, p_propertyDefID);

                // The deleted-row count is ignored, so removing from a definition with no rows
                // completes without error.
                l_stmt.executeUpdate();
            }

            finally
            {
                if (l_stmt != null)
                { l_stmt.close(); }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("PropertyDefinitionValidatorSql:228", l_sqe);
        }
    }

    public void removeShortStringPropertyValueChoice(JDBCConnection p_dbcon, int p_propertyDefID, String p_propertyChoice) throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                // Matches on both ID and SHORT_STRING_VALUE. If the same choice was added twice,
                // every matching row is removed.
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_PROPERTY_VALUE_CHOICES " + " WHERE PROPERTY_DEFINITION_ID = ? "
                        + " AND SHORT_STRING_VALUE = ? ");

                // The value is bound through setUTF8String, as in the matching insert, so the
                // lookup value is encoded the same way as the stored one.
                l_stmt.setInt(1, p_propertyDefID);
                ((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_propertyChoice);

                l_stmt.executeUpdate();
            }

            finally
            {
                if (l_stmt != null)
                { l_stmt.close(); }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("PropertyDefinitionValidatorSql:185", l_sqe);
        }
    }

    public void removeStringPropertyValueChoice(JDBCConnection p_dbcon, int p_propertyDefID, String p_propertyChoice) throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                // Targets STRING_VALUE only, so a short-string choice with the same text is left
                // untouched.
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_PROPERTY_VALUE_CHOICES " + " WHERE PROPERTY_DEFINITION_ID = ? "
                        + " AND STRING_VALUE = ? ");

                l_stmt.setInt(1, p_propertyDefID);
                ((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_propertyChoice);

                l_stmt.executeUpdate();
            }

            finally
            {
                if (l_stmt != null)
                { l_stmt.close(); }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("PropertyDefinitionValidatorSql:207", l_sqe);
        }
    }

    public void removeLongPropertyValueChoice(JDBCConnection p_dbcon, int p_propertyDefID, long p_propertyChoice) throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                // Compares NUMBER_VALUE with the given long; rows holding decimal choices in
                // BIG_DECIMAL_VALUE are not matched.
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_PROPERTY_VALUE_CHOICES " + " WHERE PROPERTY_DEFINITION_ID = ? "
                        + " AND NUMBER_VALUE = ? ");

                l_stmt.setInt(1, p_propertyDefID);
                l_stmt.setLong(2, p_propertyChoice);

                l_stmt.executeUpdate();
            }

            finally
            {
                if (l_stmt != null)
                { l_stmt.close(); }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("PropertyDefinitionValidatorSql:229", l_sqe);
        }
    }

    public void removeBigDecimalPropertyValueChoice(JDBCConnection p_dbcon, int p_propertyDefID, BigDecimal p_propertyChoice) throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                // Compares BIG_DECIMAL_VALUE using the database's numeric equality on the bound
                // BigDecimal.
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_PROPERTY_VALUE_CHOICES " + " WHERE PROPERTY_DEFINITION_ID = ? "
                        + " AND BIG_DECIMAL_VALUE = ? ");

                l_stmt.setInt(1, p_propertyDefID);
                l_stmt.setBigDecimal(2, p_propertyChoice);

                l_stmt.executeUpdate();
            }

            finally
            {
                if (l_stmt != null)
                { l_stmt.close(); }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("PropertyDefinitionValidatorSql:229", l_sqe);
        }
    }

    public void removeDatePropertyValueChoice(JDBCConnection p_dbcon, int p_propertyDefID, java.sql.Timestamp p_propertyChoice) throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                // Deletes date choices whose DATE_VALUE equals the given Timestamp for this
                // definition.
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_PROPERTY_VALUE_CHOICES " + " WHERE PROPERTY_DEFINITION_ID = ? "
                        + " AND DATE_VALUE = ? ");

                l_stmt.setInt(1, p_propertyDefID);
                l_stmt.setTimestamp(2, p_propertyChoice);

                // As with the other removes, a value that matches no row deletes nothing and
                // raises no error.
                l_stmt.executeUpdate();
            }

            finally
            {
                if (l_stmt != null)
                { l_stmt.close(); }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("PropertyDefinitionValidatorSql:251", l_sqe);
        }
    }

}
