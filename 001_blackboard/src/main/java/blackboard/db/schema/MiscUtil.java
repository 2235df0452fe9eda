package blackboard.db.schema;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Install and upgrade state of a database, as recorded in the system registry by the installer:
 * the version upgraded from, absent on a fresh install.
 */
public final class MiscUtil
{
  /** System registry key of the version an upgrade started from. */
  public static final String UPGRADE_FROM_VERSION_KEY = "upgrade_from_bb_version";

  private MiscUtil()
  {
  }

  /** @return true if the database is being installed, not upgraded. */
  public static boolean isFreshInstall(DbSchema schema, String dbIdentifier)
  {
    return getUpgradeFromBbVersion(schema, dbIdentifier) == null;
  }

  /** @return the product version the database is being upgraded from, or null on a fresh install. */
  public static String getUpgradeFromBbVersion(DbSchema schema, String dbIdentifier)
  {
    try
    {
      // Until the registry table exists nothing has been recorded, so the install counts as fresh
      // rather than failing.
      if (!schema.entityExists("system_registry", DbSchema.EntityType.Table))
      {
        return null;
      }
      return schema.executeSingleValueQuery("select registry_value from system_registry where registry_key = ?",
                                            new ArrayList<String>(Arrays.asList(UPGRADE_FROM_VERSION_KEY)));
    }
    catch (SQLException e)
    {
      // A failed read is rethrown unchecked. It is never taken as a fresh install, which would
      // send an upgrade down the install path.
      throw new IllegalStateException("Cannot read the install state of " + dbIdentifier, e);
    }
  }
}
