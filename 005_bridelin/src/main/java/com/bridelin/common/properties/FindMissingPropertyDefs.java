/*
 * Lists property definition IDs that stored property values use in each document store but that
 * match no DeadPropertyDefinition returned by a wildcard definition search. main gets an admin
 * context and loads the definitions once. For each store it queries the distinct definition IDs in
 * XYF_PROPERTIES, and for every unmatched ID it prints the ID and each value row carrying it. The
 * two private helpers run those queries on the store's connection and return wrapped result sets
 * for main to read. The context is rolled back in the finally block.
 */
package com.bridelin.common.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.util.XSSLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FindMissingPropertyDefs
{
    public static void main(String[] p_args)
    {
        Context l_context = null;
        // Stays false only if every ID in every scanned store matched, and it decides whether the
        // closing "No errors found." line is printed.
        boolean l_foundError = false;

        try
        {
            // Every later database connection comes through this context, which is why the finally
            // block rolls it back once it exists.
            l_context = AdminUtil.getContextForAdmin("127.0.0.1");
            // Searched once, before the store loop, so IDs from all stores are compared against
            // the same array.
            PropertyDefinition[] l_defs = PropertyDefinitionManager.searchForPropertyDefinitions("*", "*", false, false, l_context);
            String[] l_fileSystems = DocumentStore.getAllDocumentStoreNames(l_context);

            for (String l_fileSystem : l_fileSystems)
            {
                JDBCResultSetWrapper l_definedProperties = null;
                JDBCResultSetWrapper l_propertyValues = null;

                try
                {
                    l_definedProperties = getDefinedProperties(l_fileSystem, l_context);

                    // Each row holds one distinct PROPERTY_DEFINITION_ID from this store's
                    // property table, read as an int from column 1.
                    while (l_definedProperties.next())
                    {
                        // for each property definition found in the database

                        int l_propDefId = l_definedProperties.getInt(1);

                        // check for it in our in-memory collection

                        boolean l_found = false;

                        // Linear scan per ID, so the cost is the number of distinct IDs times the
                        // number of definitions.
                        for (PropertyDefinition l_def : l_defs)
                        {
                            // Only dead definitions carry the compared ID, so an ID that matches
                            // nothing but a non-dead definition is still reported as missing.
                            if (!(l_def instanceof DeadPropertyDefinition))
                            {
                                continue;
                            }

                            DeadPropertyDefinition l_deadDef = (DeadPropertyDefinition) l_def;

                            if (l_deadDef.getID() == l_propDefId)
                            {
                                l_found = true;
                            }
                            else
                            {
                                // continue with search
                                continue;
                            }

                            // stop searching once found
                            if (l_found)
                            {
                                // Reached only when the IDs are equal, because the else branch
                                // continues first.
                                break; // exit this def loop
                            }

                        }

                        // The report for one missing ID is the ID on its own line, then one
                        // tab-indented line per value row, then a blank line.
                        if (!l_found)
                        {
                            l_foundError = true;

                            // not already defined in memory

                            System.out.println(l_propDefId);

                            l_propertyValues = getPropertyValues(l_fileSystem, l_propDefId, l_context);

                            // i is pre-incremented, so the reads use JDBC's 1-based indexes 1 to
                            // 12 in the SELECT order of getPropertyValues, and the type of each
                            // getter must match its column.
                            while (l_propertyValues.next())
                            {
                                // type, object id, version

                                int i = 0;

                                System.out.print("\t");
                                System.out.print(l_propertyValues.getInt(++i));
                                System.out.print("\t");
                                System.out.print(l_propertyValues.getInt(++i));
                                System.out.print("\t");
                                System.out.print(l_propertyValues.getInt(++i));

                                System.out.print("\t");
                                System.out.print(l_propertyValues.getInt(++i)); // definition id

                                System.out.print("\t");
                                System.out.print(l_propertyValues.getInt(++i)); // value position

                                System.out.print("\t");
                                System.out.print(l_propertyValues.getString(++i)); // short string value

                                System.out.print("\t");
                                System.out.print(l_propertyValues.getLong(++i)); // number

                                System.out.print("\t");
                                System.out.print(l_propertyValues.getTimestamp(++i)); // date

                                System.out.print("\t");
                                System.out.print(l_propertyValues.getString(++i)); // string value

                                System.out.print("\t");
                                System.out.print(l_propertyValues.getString(++i)); // value language

                                System.out.print("\t");
                                System.out.print(l_propertyValues.getString(++i)); // short string display

                                System.out.print("\t");
                                System.out.print(l_propertyValues.getBigDecimal(++i)); // big decimal

                                System.out.println();
                            }

                            System.out.println();
                        }
                    }
                }
                finally
                {
                    // Closed after each store's scan, even when reading its rows throws.
                    if (l_definedProperties != null)
                    {
                        l_definedProperties.close();
                    }
                }
            }

            if (!l_foundError)
            {
                System.out.println("No errors found.");
            }
        }
        catch (BridelinException l_exBridelin)
        {
            // The catch sits outside the store loop, so a failure in one store skips every store
            // after it and skips the summary line.
            l_exBridelin.printStackTrace();
        }
        finally
        {
            if (l_context != null)
            {
                try
                {
                    // The context is rolled back rather than committed, and a failed rollback is
                    // only logged, so main never throws from here.
                    l_context.rollbackContext(); // always rollback
                }
                catch (BridelinException l_exNOP)
                {
                    XSSLog.logException(0, "somewhere", "Rollback failed", l_exNOP);
                }
            }
        }
    }

    private static JDBCResultSetWrapper getDefinedProperties(String p_fileSystem, Context p_context)
        throws BridelinException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_set = null;

        try
        {
            // Each document store has its own connection, looked up by store name through the
            // context.
            JDBCConnection l_con = ((ContextImpl) p_context).getDBConnection(p_fileSystem);

            // DISTINCT makes each definition ID come back once per store, however many values use
            // it.
            l_stmt = l_con.prepareStatement("SELECT DISTINCT PROPERTY_DEFINITION_ID FROM XYF_PROPERTIES");
            l_set = l_stmt.executeQuery();

            // On success the statement and result set stay open inside the wrapper, and the caller
            // must close that wrapper.
            return l_con.getJDBCResultSetWrapper(l_stmt, l_set);
        }
        catch (SQLException l_exSQL)
        {
            // No wrapper took ownership yet, so whatever opened before the SQL failure is closed
            // here before the error is rethrown as a StorageServerException.
            try
            {
                if (l_set != null)
                {
                    l_set.close();
                }

                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
            catch (SQLException l_exNOP)
            {
                // nothing we can do about this
            }

            throw new StorageServerException("FindMissingProperty:73", l_exSQL, p_context);
        }
    }

    private static JDBCResultSetWrapper getPropertyValues(String p_fileSystem, int p_propDef, Context p_context)
        throws BridelinException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_set = null;

        try
        {
            JDBCConnection l_con = ((ContextImpl) p_context).getDBConnection(p_fileSystem);

            l_stmt = l_con.prepareStatement("SELECT PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, SHORT_STRING_VALUE, NUMBER_VALUE, DATE_VALUE, STRING_VALUE, VALUE_LANG, SHORT_STRING_DISPLAY, BIG_DECIMAL_VALUE FROM XYF_PROPERTIES WHERE PROPERTY_DEFINITION_ID = ?");
            // The definition ID is bound as the single parameter, which limits the rows to values
            // of that one definition.
            l_stmt.setInt(1, p_propDef);
            l_set = l_stmt.executeQuery();

            // The caller receives this wrapper open, as with getDefinedProperties.
            return l_con.getJDBCResultSetWrapper(l_stmt, l_set);
        }
        catch (SQLException l_exSQL)
        {
            // A failure while closing is swallowed so that the original SQLException is the one
            // passed on.
            try
            {
                if (l_set != null)
                {
                    l_set.close();
                }

                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
            catch (SQLException l_exNOP)
            {
                // nothing we can do about this
            }

            throw new StorageServerException("FindMissingProperty:112", l_exSQL, p_context);
        }
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/FindMissingPropertyDefs.java#9 $");
    }
}
