/*
 * Postgres variant of the 4.1-to-4.2 global schema upgrade. It URL-decodes stored text in a fixed
 * list of table columns. A temporary PL/pgSQL function, xyconv, is created first, then each column
 * is rewritten through it with a two-statement UPDATE, and the function is dropped at the end. A
 * pre-upgrade hook runs PostgresUtil parameter validation against the Bridelin connection.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.util.PostgresUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.PreparedStatement;

/**
 * Global schema upgrade from 4.1 to 4.2 when using postgres.
 *
 * @see GlobalSchemaUpgradeFrom41To42
 */
public class PostgresGlobalSchemaUpgradeFrom41To42 extends GlobalSchemaUpgradeFrom41To42 {

  static {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/PostgresGlobalSchemaUpgradeFrom41To42.java,v 51.1 2005/11/15 01:02:36 devuser1 Exp $");
  }

  public PostgresGlobalSchemaUpgradeFrom41To42(ProgressAnnouncer p_announcer)
  {
    super(p_announcer);
  }

  /**
   * The calls must stay in this order: xyconv has to exist before the first column update and is
   * dropped only after the last. If any update throws, the method exits before the drop and xyconv
   * remains; "create or replace" lets a rerun define it again.
   */
  public void stepUpgradeUTF8Data(UpgradeContext p_context) throws Exception {
    // Each upgradeUTF8Data call below passes literal table and column names, which are spliced
    // directly into the SQL text.
    createUpgradeFunction(p_context);

    upgradeUTF8Data(p_context, "IDG_ADDRESS_BOOK_ENTRIES", "PRINCIPAL_ID");
    upgradeUTF8Data(p_context, "IDG_ADDRESS_BOOK_ENTRIES", "ENTRY_PRINCIPAL_ID");
    upgradeUTF8Data(p_context, "IDG_ADDRESS_BOOK_ENTRIES", "CREATED_BY");

    upgradeUTF8Data(p_context, "IDG_GLOBAL_GROUPS", "PRINCIPAL_ID");
    upgradeUTF8Data(p_context, "IDG_GLOBAL_GROUPS", "GROUP_NAME");
    upgradeUTF8Data(p_context, "IDG_GLOBAL_GROUPS", "DESCRIPTION");
    upgradeUTF8Data(p_context, "IDG_GLOBAL_GROUPS", "CREATED_BY");

    upgradeUTF8Data(p_context, "IDG_GROUP_MEMBERS", "GROUP_PRINCIPAL_ID");
    upgradeUTF8Data(p_context, "IDG_GROUP_MEMBERS", "MEMBER_PRINCIPAL_ID");
    upgradeUTF8Data(p_context, "IDG_GROUP_MEMBERS", "CREATED_BY");

    upgradeUTF8Data(p_context, "IDG_SESSIONS", "PRINCIPAL_ID");

    upgradeUTF8Data(p_context, "IDG_USERS", "PRINCIPAL_ID");
    upgradeUTF8Data(p_context, "IDG_USERS", "CREATED_BY");
    upgradeUTF8Data(p_context, "IDG_USERS", "LAST_UPDATED_BY");
    upgradeUTF8Data(p_context, "IDG_USERS", "DISPLAY_NAME");
    upgradeUTF8Data(p_context, "IDG_USERS", "HOME_DIRECTORY");

    upgradeUTF8Data(p_context, "XY_ACL_CFG", "PRINCIPAL_ID");

    upgradeUTF8Data(p_context, "XY_DIR_CFG", "NAME");

    upgradeUTF8Data(p_context, "XY_FILE_SYSTEMS", "DISPLAY_NAME");

    upgradeUTF8Data(p_context, "XY_LANGUAGES", "CREATED_BY");
    upgradeUTF8Data(p_context, "XY_LANGUAGES", "LAST_UPDATED_BY");

    upgradeUTF8Data(p_context, "XY_LDAP_DOMAINS", "DOMAIN_NAME");
    upgradeUTF8Data(p_context, "XY_LDAP_DOMAINS", "DOMAIN_DESC");

    upgradeUTF8Data(p_context, "XY_NOTIFICATIONS", "SUBSCRIBER_PRINCIPAL_ID");
    upgradeUTF8Data(p_context, "XY_NOTIFICATIONS", "SUBSCRIBER_DISPLAY_NAME");
    upgradeUTF8Data(p_context, "XY_NOTIFICATIONS", "FULL_PATH");
    upgradeUTF8Data(p_context, "XY_NOTIFICATIONS", "DELIVERY_URL");
    upgradeUTF8Data(p_context, "XY_NOTIFICATIONS", "USER_DISPLAY_NAME");
    upgradeUTF8Data(p_context, "XY_NOTIFICATIONS", "DETAILS_ARG0");
    upgradeUTF8Data(p_context, "XY_NOTIFICATIONS", "DETAILS_ARG1");
    upgradeUTF8Data(p_context, "XY_NOTIFICATIONS", "DETAILS_ARG2");
    upgradeUTF8Data(p_context, "XY_NOTIFICATIONS", "DETAILS_ARG3");

    upgradeUTF8Data(p_context, "XY_ROOT_DIRECTORIES", "ROOT_DIRECTORY_NAME");
    upgradeUTF8Data(p_context, "XY_ROOT_DIRECTORIES", "CREATED_BY");
    upgradeUTF8Data(p_context, "XY_ROOT_DIRECTORIES", "LAST_UPDATED_BY");

    upgradeUTF8Data(p_context, "XY_SMB_SHARES", "DIRECTORY_NAME");

    upgradeUTF8Data(p_context, "XY_TIMEZONES", "CREATED_BY");
    upgradeUTF8Data(p_context, "XY_TIMEZONES", "LAST_UPDATED_BY");

    upgradeUTF8Data(p_context, "XY_USER_TEMPLATE", "NAME");
    upgradeUTF8Data(p_context, "XY_USER_TEMPLATE", "DESCRIPTION");
    upgradeUTF8Data(p_context, "XY_USER_TEMPLATE", "TRASH_PATH");

    // The drop statement names the text argument type, matching the signature created by
    // createUpgradeFunction.
    dropUpgradeFunction(p_context);
  }

  /**
   * Validates against the Bridelin connection, the same one the column updates use.
   */
  protected void preupgradehook(UpgradeContext p_upgradeContext) throws InstallModelException, NoValueException
  {
    PostgresUtil.validateDBParameters(m_announcer,
                                      p_upgradeContext.getDatabaseInfo(),
                                      p_upgradeContext.getBridelinDbConnection());
  }

  /**
   * Creates the xyconv function, which decodes URL encoded text ('+' as space
   * and %XX hex escapes).
   */
  protected static void createUpgradeFunction(UpgradeContext p_context) throws
      Exception {
    // The function body is itself a single-quoted string, so every quote inside it is doubled.
    // Starting substring at 0 with length l_pos yields the l_pos-1 characters before the '%'. Each
    // hex digit is mapped from its ASCII code: '0'-'9' minus 48, 'A'-'F' minus 55, after upper().
    // Example: '%2C' gives 50-48=2 and 67-55=12, so chr(2*16+12)=chr(44)=','. A '+' has already
    // become a space before the loop starts.
    String l_sql =
        "    create or replace function xyconv(text) returns text as \n" +
        "    ' \n" +
        "    declare \n" +
        "      l_return text := ''''; \n" +
        "      l_buffer text; \n" +
        "      l_hex1 integer; \n" +
        "      l_hex2 integer; \n" +
        "      l_char text; \n" +
        "      l_pos integer; \n" +
        "    begin \n" +
        "      l_buffer := replace($1,''+'','' ''); \n" +
        "      loop \n" +
        "        l_pos := position(''%'' in l_buffer); \n" +
        "        if l_pos = 0 then \n" +
        "          l_return = l_return || l_buffer; \n" +
        "          exit; \n" +
        "        end if; \n" +
        " \n" +
        "        l_return := l_return || substring(l_buffer from 0 for l_pos); \n" +
        "        l_hex1 := ascii(upper(substring(l_buffer from l_pos + 1 for 1))); \n" +
        "        l_hex2 := ascii(upper(substring(l_buffer from l_pos + 2 for 1))); \n" +
        "        l_buffer := substring(l_buffer from l_pos + 3); \n" +
        " \n" +
        "        if ( l_hex1 > 47 ) and ( l_hex1 < 58 ) then \n" +
        "          l_hex1 := l_hex1 - 48; \n" +
        "        elsif ( l_hex1 > 64 ) and ( l_hex1 < 71 ) then \n" +
        "          l_hex1 := l_hex1 - 55; \n" +
        "        end if; \n" +
        " \n" +
        "        if ( l_hex2 > 47 ) and ( l_hex2 < 58 ) then \n" +
        "          l_hex2 := l_hex2 - 48; \n" +
        "        elsif ( l_hex2 > 64 ) and ( l_hex2 < 71 ) then \n" +
        "          l_hex2 := l_hex2 - 55; \n" +
        "        end if; \n" +
        " \n" +
        "        l_char := chr(l_hex1 * 16 + l_hex2); \n" +
        "        l_return := l_return || l_char; \n" +
        " \n" +
        "      end loop; \n" +
        "      return l_return; \n" +
        "    end; \n" +
        "    ' language plpgsql";
    // Created over the primary connection, while the column updates run over the Bridelin
    // connection.
    PreparedStatement l_stmt = p_context.getPrimaryDbPreparedStatement(l_sql);
    l_stmt.execute();
    l_stmt.close();
  }

  /**
   * Dropped over the primary connection, the same connection that created it.
   */
  protected static void dropUpgradeFunction(UpgradeContext p_context) throws
      Exception {
    String l_sql = "drop function xyconv(text)";
    PreparedStatement l_stmt = p_context.getPrimaryDbPreparedStatement(l_sql);
    l_stmt.execute();
    l_stmt.close();
  }

  /**
   * Builds two UPDATE statements joined by a semicolon and runs them as one prepared statement.
   * Example: "John+Doe%2C" first becomes the prefix followed by "John Doe,", and then the prefix
   * is removed, leaving "John Doe,". Rows without '+' or '%' are not changed by the first
   * statement.
   */
  private void upgradeUTF8Data(UpgradeContext p_context, String p_table,
                               String p_column) throws Exception {
    String l_sql;
    // Kept in SQL quotes for use as a literal. The replaceAll strips those quotes again for the
    // LIKE pattern, and "from 14" skips its 13 characters because Postgres positions start at 1.
    String prefix = "'*x*Y*t*H*o*S*'";

    // decoded values are first marked with the 13 character prefix, which the
    // second statement strips off again
    l_sql = "UPDATE " + p_table + " SET " + p_column + " = " + prefix +
        " || xyconv(" + p_column + ")" + " WHERE POSITION('+' in " +
        p_column + ") > 0 " +
        " OR POSITION('%' in " + p_column + ") > 0; " +
        "UPDATE " + p_table + " SET " + p_column + " = substring(" + p_column +
        " from 14) " +
        " WHERE " + p_column + " LIKE '" + prefix.replaceAll("'", "") + "%'";

    // The function call is resolved on the Bridelin connection, while createUpgradeFunction
    // defined it over the primary connection.
    PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
    l_stmt.execute();
    l_stmt.close();
  }

}
