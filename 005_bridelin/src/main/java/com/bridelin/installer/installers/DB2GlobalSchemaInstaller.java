/*
 * Supplies the DB2 SQL for the global schema. createBridelinHashtables calls the superclass
 * version and then replaces seven DDL maps with empty ones, so no constraints, tables, indexes or
 * package statements remain in them. Language and timezone rows are built as literal INSERT
 * strings with a fixed CREATION_DATE produced by TO_DATE.
 */
package com.bridelin.installer.installers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.DB2GlobalSchemaInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.GlobalSchemaInstaller;

import java.util.Hashtable;

public class DB2GlobalSchemaInstaller extends GlobalSchemaInstaller {
    static {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/installers/DB2GlobalSchemaInstaller.java,v 51.4 2006/08/04 15:28:08 devuser Exp $");
    }

    /**
     * Constructs a GlobalSchemaInstaller for DB2
     */

    public DB2GlobalSchemaInstaller(DB2GlobalSchemaInfoImpl p_dbInfo,
            ProgressAnnouncer p_announcer) {
        super(p_dbInfo, p_announcer);
    }

    /**
     * Initialize the class variables that contain the instructions for constructing
     * the Bridelin global schema database (tables, indexes, etc etc)
     */

    protected void createBridelinHashtables() {

        /* get the Hashtables for tables, indexes, and constraints from the superclass */

        super.createBridelinHashtables();

        // These reassignments come after the superclass call, so whatever it placed in these seven
        // maps is dropped. The insert-row map that addTimezone writes to is not reset here.
        m_createBridelinConstraints = new Hashtable<String, String>();
        m_createBridelinTables = new Hashtable<String, String>();
        m_createBridelinIndexes = new Hashtable<String, String>();
        m_dropBridelinPackageHeaders = new Hashtable<String, String>();
        m_dropBridelinPackageBodies = new Hashtable<String, String>();
        m_createBridelinPackageHeaders = new Hashtable<String, String>();
        m_createBridelinPackageBodies = new Hashtable<String, String>();

    }

    /**
     * 	For language table insertion
     */
    protected String getLangInsertSql(String l_locale) {
        // The locale is spliced between single quotes as it is given; CREATION_DATE is always the
        // same constant timestamp.
        return "INSERT INTO XY_LANGUAGES (LANGUAGE_CODE, CREATION_DATE) VALUES ('"
                + l_locale
                + "',TO_DATE('2000-01-01 00:00:00', 'YYYY-MM-DD HH24:MI:SS'))";
    }

    /**
     * Adds the insert of a row into the 'XY_Timezones' table for the given timezone
     */
    protected void addTimezone(String p_timezone, boolean p_javaBuiltIn,
            String p_rawOffset, boolean p_usesDST, String p_javaVersion) {
        String l_insertString = null;

        // Built-in zones insert only the ID, date, 'Y' and the Java version, leaving RAW_OFFSET
        // and USES_DST to the column defaults; p_rawOffset and p_usesDST are ignored on this path.
        if (p_javaBuiltIn) {
            l_insertString = "INSERT INTO XY_TIMEZONES "
                    + " (TIMEZONE_ID, CREATION_DATE, "
                    + " JAVA_BUILT_IN, JAVA_VERSION) VALUES ('" + p_timezone
                    + "', TO_DATE('2000-01-01 00:00:00', 'YYYY-MM-DD HH24:MI:SS'), "
                    +

                    " " + "'Y'" + ", '" + p_javaVersion + "')";
        } else {
            // p_rawOffset goes in unquoted, as a numeric literal. Example: "3600000" with
            // p_usesDST true gives values ..., 3600000, 'N', '<version>', 'Y'.
            l_insertString = "INSERT INTO XY_TIMEZONES "
                    + " (TIMEZONE_ID, CREATION_DATE, "
                    + " RAW_OFFSET, JAVA_BUILT_IN, JAVA_VERSION, "
                    + " USES_DST) VALUES ('" + p_timezone
                    + "', TO_DATE('2000-01-01 00:00:00', 'YYYY-MM-DD HH24:MI:SS'), "
                    +

                    "" + p_rawOffset + ", " + "'N', '" + p_javaVersion + "', '"
                    + (p_usesDST == true ? "Y" : "N") + "')";
        }

        // The key is the table name plus the zone ID, so adding the same zone twice keeps only the
        // later insert.
        m_insertBridelinRows.put("XY_TIMEZONES/" + p_timezone, l_insertString);
    }

}
