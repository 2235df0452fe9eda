package blackboard.db;

import blackboard.platform.log.LogServiceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * A utility class for database platform functions.
 *
 */

public final class DbPlatformUtil
{
  /**
   * A dbType argument must equal one of these exact strings; any other value makes
   * isResourceGovernanceSupported return false.
   */
  private static final String SQLSERVER_TYPE = "sqlserver";
  private static final String ORACLE_TYPE = "oracle";

  /**
   * The caches are process-wide. If a lookup finds no row, the cache stays null and the query is
   * repeated on the next call.
   */
  private static String _mssqlVersion;
  private static String _mssqlEdition;
  private static String _oracleVersion;

  /**
   * A version string may be formatted similarly to X.Y.U.Z.VMW.ABC.
   *
   *  Two version strings are compared by each dot-separated number block,
   *  in order. A missing block counts as 0.
   *
   *  RULE: When a prefix does not have any suffix appended, it is older.
   *       "9" (for SQL 2005) is smaller than "10" (SQL 2008).
     * "8" is smaller than "8.1"
     * "11.0" is smaller than "110"
   *
   */
  public static int compareVersions(final String version1, final String version2)
  {
    // Strict mode: a block containing a non-digit parses as -1, so "8.x" sorts below "8.0".
    return compareVersions(version1, version2, false);
  }

  public static int compareVersions(final String version1,
                                    final String version2,
                                    final boolean lenient)
  {

    // Null sorts before any non-null version, and two nulls are equal.
    if (null == version1 && null == version2)
      return 0;
    if (null == version1)
      return -1;
    if (null == version2)
      return 1;


    StringTokenizer st1 = new StringTokenizer(version1, ".");
    StringTokenizer st2 = new StringTokenizer(version2, ".");


    // Compares block by block, and a missing block in version2 counts as 0: "8.1" vs "8" gives 8 =
    // 8, then 1 > 0, so the result is 1. StringTokenizer skips empty tokens, so "8..1" compares
    // like "8.1".
    while ( st1.hasMoreTokens() ) {
      int num1 = getNum(st1.nextToken(), lenient);
      int num2 = 0;
      if ( st2.hasMoreTokens() )
        num2 = getNum(st2.nextToken(), lenient);

      if (num1 > num2)
        return 1;
      else if (num1 < num2)
        return -1;
     }

     // Reached when version1 ran out first. Example: "8" vs "8.1" calls compareVersions("8.1",
     // "8"), which returns 1 and is negated to -1. "8" vs "8.0" comes back as 0.
     if ( st2.hasMoreTokens() ) {
       // st1 is a prefix of st2, so compare the other way round
       return -compareVersions(version2, version1, lenient);
     }
     else
       return 0;
   }

   /**
    * Convert the digits of the string to an integer.
    * If a non-digit character is found, the number parsed so far is returned
    * when lenient, otherwise -1 is returned.
    */
   private static int getNum(final String strNum, final boolean lenient)
   {
     // Builds the number left to right: "105" gives 1, 10, 105. "12abc" gives 12 when lenient and
     // -1 otherwise.
     int num = 0;
     for (int i=0; i < strNum.length(); ++i)
       try
       {
         num = 10 * num + Integer.parseInt(Character.toString(strNum.charAt(i)));
       }
       catch (NumberFormatException ex)
       {
         return (lenient) ? num : -1;
       }

     return num;
   }

   public static boolean isResourceGovernanceSupported(final Connection con,
                                                       final String dbType)
   {
     // SQL Server counts as supported unless its major version is 9 or its edition starts with
     // "Standard". Oracle counts only when the banner says Enterprise and the major version is not
     // 10. Either branch may throw RuntimeException if the version lookup fails.
     if (SQLSERVER_TYPE.equals(dbType))
       return (isSQLServer2005(con) || isSQLServerStandardEdition(con)) ? false : true;
     else if (ORACLE_TYPE.equals(dbType))
       return (isOracle10G(con) || !isOracleEnterpriseEdition(con)) ? false : true;
    return false;
   }

   /**
    * Method to find the existence of resource governor. This is implemented
    * assuming the name of the resource governor object in the database is
    * pre-defined.
    *
    * Assuming name of Resource Governor object to be
    * SQLSERVER  - "groupLowPriority"
    * ORACLE     - "Bb_plan"
    */
   public static boolean hasResourceGovernor(final Connection con,
                                              final String dbType)
   {
     // Stays false when governance is unsupported or the query fails; the SQLException is only
     // logged at info level.
     boolean exists = false;

     if (isResourceGovernanceSupported(con, dbType))
     {
       String sql = null;

       if (SQLSERVER_TYPE.equals(dbType))
         sql = "SELECT rgwg.name FROM sys.dm_resource_governor_workload_groups rgwg WHERE rgwg.name = 'groupLowPriority' ";
       else if (ORACLE_TYPE.equals(dbType))
         sql = "SELECT plan FROM DBA_RSRC_PLANS where plan = upper ('Bb_plan')";
       else
         throw new IllegalArgumentException("Unsupported database type: " + dbType);

       try
       {
         try (Statement stmt = con.createStatement();)
         {
           ResultSet results = stmt.executeQuery(sql.toString());
           // True when at least one row matches the fixed governor name. Closing the statement
           // also closes its ResultSet.
           exists = (results != null && results.next());
         }
       }
       catch (SQLException e)
       {
         LogServiceFactory.getInstance().logInfo(
             "Could not find database priority governor.", e);
       }
     }

     return exists;
   }

   public static boolean isMSSQLVersionSatisfied(final Connection con,
       final String requiredMSSqlVersion) throws SQLException
   {
     // Strict comparison, so "10.50.1600.1" against "10.0" gives 10 = 10, then 50 > 0, which is
     // satisfied.
     String mssqlVersion = retrieveSQLVersion(con);
     return (0 <= compareVersions(mssqlVersion, requiredMSSqlVersion));
   }

   private static String retrieveSQLProperty(final String property, final Connection con) throws SQLException
   {
     // The property name is bound as a parameter. The result is the first column of the first row,
     // or null when no row comes back.
     String sql = "SELECT SERVERPROPERTY( ? )";
     String value = null;

     PreparedStatement stmt = null;
     ResultSet results = null;
     try {
       stmt = con.prepareStatement(sql);
       stmt.setString(1, property);
       results = stmt.executeQuery();

       if (null != results && results.next())
         value = results.getString(1);
     } catch (SQLException e) {
       // Rethrows with the SQL text as the message and keeps the driver's exception as the cause.
       throw new SQLException (sql, e);
     } finally {
       DbUtil.close(results);
       DbUtil.close(stmt);
     }

     return value;
   }

   public static String retrieveOracleVersion(final Connection con)
       throws SQLException
   {
     // Returns the cached banner without touching the connection.
     if (_oracleVersion != null)
     {
       return _oracleVersion;
     }

     String sql = " SELECT BANNER FROM v$version ";
     Statement stmt = null;
     ResultSet results = null;
     try
     {
       stmt = con.createStatement();
       results = stmt.executeQuery(sql);

       if (null != results && results.next())
       {
         // Only the first row of v$version is kept.
         _oracleVersion = results.getString(1);
       }
     }
     catch (SQLException e)
     {
       throw new SQLException(sql, e);
     }
     finally
     {
       DbUtil.close(results);
       DbUtil.close(stmt);
     }

     return _oracleVersion;
   }

   public static String retrieveSQLVersion(final Connection con) throws SQLException
   {
     if (_mssqlVersion == null)
     {
       // The isSQLServer200x/2012 checks parse the major number from this string, the text before
       // its first dot.
       _mssqlVersion = retrieveSQLProperty("productversion", con);
     }
     return _mssqlVersion;
   }

   public static String retrieveSQLEdition(final Connection con) throws SQLException
   {
     if (_mssqlEdition == null)
     {
       _mssqlEdition = retrieveSQLProperty("edition", con);
     }
     return _mssqlEdition;
   }

   public static boolean isSQLServer2005(final Connection con)
   {
     String mssqlVersion = null;
     try
     {
       mssqlVersion = retrieveSQLVersion(con);
     }
     catch (Exception e)
     {
       throw new RuntimeException("Version info for SQL Server is unavailable", e);
     }
     // Example: "9.00.1399.06" gives "9", which is true. A version with no dot makes substring
     // throw, and a null version throws NullPointerException.
     return 9 == Integer.parseInt(
         mssqlVersion.substring(0, mssqlVersion.indexOf('.')));
   }

   public static boolean isSQLServer2008(final Connection con)
   {
     String mssqlVersion = null;
     try
     {
       mssqlVersion = retrieveSQLVersion(con);
     }
     catch (Exception e)
     {
       throw new RuntimeException("Version info for SQL Server is unavailable", e);
     }
     // Same parsing as isSQLServer2005, matching major version 10.
     return 10 == Integer.parseInt(
         mssqlVersion.substring(0, mssqlVersion.indexOf('.')));
   }

   public static boolean isSQLServer2012(final Connection con)
   {
     String mssqlVersion = null;
     try
     {
       mssqlVersion = retrieveSQLVersion(con);
     }
     catch (Exception e)
     {
       throw new RuntimeException("Version info for SQL Server is unavailable", e);
     }
     // Same parsing, matching major version 11.
     return 11 == Integer.parseInt(
         mssqlVersion.substring(0, mssqlVersion.indexOf('.')));
   }

   public static boolean isSQLServerStandardEdition(final Connection con)
   {
     String mssqlEdition = null;
     try
     {
       mssqlEdition = retrieveSQLEdition(con);
     }
     catch (Exception e)
     {
       throw new RuntimeException("Edition info for SQL Server is unavailable", e);
     }
     // Case-sensitive prefix match on the edition text.
     return mssqlEdition.startsWith("Standard");
   }

   public static boolean isOracleEnterpriseEdition(final Connection con)
   {
     String oracleVersion = null;
     try
     {
       oracleVersion = retrieveOracleVersion(con);
     }
     catch (Exception e)
     {
       throw new RuntimeException("Version info for Oracle is unavailable", e);
     }
     // Case-sensitive substring match on the cached banner.
     return oracleVersion.contains("Enterprise");
   }

   public static boolean isOracle10G(final Connection con)
   {
     String oracleVersion = null;
     try
     {
       oracleVersion = retrieveOracleVersion(con);
     }
     catch (Exception e)
     {
       throw new RuntimeException("Version info for Oracle is unavailable", e);
     }

     // Takes the banner up to its first dot and splits it on spaces; the last word is the major
     // number. For example "... Release 10.2.0" gives "10". A banner with no dot throws.
     String[] section = oracleVersion
         .substring(0, oracleVersion.indexOf('.')).split(" ");
     return 10 == Integer.parseInt(section[section.length - 1]);
   }

   public static String getCurrentConsumerGroup(Connection con)
   {
     StringBuilder consumerGroupQuery = new StringBuilder();
     // Joins the consumer groups to the session info and keeps the row for the session whose audit
     // id matches the current session id.
     consumerGroupQuery.append(" select rcg.name ")
       .append(" from V$RSRC_CONSUMER_GROUP rcg inner join V$RSRC_SESSION_INFO rsi ")
       .append(" on rcg.id = rsi.current_consumer_group_id ")
       .append(" where sid = ( select sid from v$session where " +
           "audsid = sys_context('userenv','sessionid') )");

     String value = null;
     Statement stmt = null;
     ResultSet results = null;
     try
     {
       stmt = con.createStatement();
       results = stmt.executeQuery(consumerGroupQuery.toString());

       if (results != null && results.next())
       {
         value = results.getString(1);
       }
     }
     catch (SQLException e)
     {
       LogServiceFactory.getInstance().logError("Error getting current consumer group", e);
       // On a SQL error, returns a marker text instead of null, so null means only that no row was
       // found.
       value = ":: ERROR GETTING CONSUMER GROUP ::";
     }
     finally
     {
       // The null checks matter because an exception can leave the statement or the result set
       // unassigned.
       if (results != null)
       {
         DbUtil.close(results);
       }

       if (stmt != null)
       {
         DbUtil.close(stmt);
       }
     }

     return value;
   }
}
