/*
 * Supplies SQL Server text for seeding the global schema's language and timezone rows, each
 * stamped with a fixed creation-date literal.
 */
package com.bridelin.installer.install;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;

import java.util.HashMap;

/**
 * MSSQL specific code for installing a Bridelin FileSystem database.
 *
 */
public class MSSQLCoreGlobalSchemaInstaller extends CoreGlobalSchemaInstaller {
    static {
        ClassVersionCache
                .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/install/MSSQLCoreGlobalSchemaInstaller.java#6 $");
    }

    public MSSQLCoreGlobalSchemaInstaller(GlobalSchemaInfo p_dbInfo) {
        super(p_dbInfo);
    }

    /**
     * The locale is placed between single quotes exactly as given, so the caller passes the bare
     * code.
     */
    protected String getLangInsertSql(String l_locale) {
        return "INSERT INTO XY_LANGUAGES (LANGUAGE_CODE, " +
                "CREATION_DATE) VALUES ('" + l_locale + "'," +"'2000-01-01')";
    }

    /**
     * Built-in zones insert only the id, the date, 'Y' and the Java version. Other zones also get
     * RAW_OFFSET, written unquoted so it must be numeric text, and USES_DST as 'Y' or 'N'. For
     * example, ("Zone/X", false, "3600000", true, v) ends in "3600000, 'N', 'v', 'Y')".
     */
    protected void addTimezone(String p_timezone, boolean p_javaBuiltIn, String p_rawOffset, boolean p_usesDST,
            String p_javaVersion) {
        String l_insertString = null;
        if (p_javaBuiltIn) {
            l_insertString = "INSERT INTO XY_TIMEZONES " + " (TIMEZONE_ID, CREATION_DATE, " + " JAVA_BUILT_IN,"
                    + " JAVA_VERSION) VALUES ('" + p_timezone + "', " + " '2000-01-01', " + "'Y', '" + p_javaVersion
                    + "')";
        } else {
            l_insertString = "INSERT INTO XY_TIMEZONES (TIMEZONE_ID, "
                    + "CREATION_DATE, " + " RAW_OFFSET, JAVA_BUILT_IN, "
                    + "JAVA_VERSION, " + " USES_DST) VALUES ('" + p_timezone
                    + "', " + " '2000-01-01', " + p_rawOffset
                    + ", 'N', '" + p_javaVersion + "', '"
                    + (p_usesDST ? "Y" : "N") + "')";
        }
        HashMap<String, String> l_insertRows = this.getInsertRowsSql();
        // Because the key is built from the zone id, adding the same zone twice keeps only the
        // later statement.
        l_insertRows.put("XY_TIMEZONES/" + p_timezone, l_insertString);
        this.setInsertRowsSql(l_insertRows);
    }
}
