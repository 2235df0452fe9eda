package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OraclePreparedStatement;

public class OracleDocstoreUpgradeFrom41To42 extends DocstoreUpgradeFrom41To42{

  static
  {
    //Adds the version of this class to the ClassVersionCache
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/OracleDocstoreUpgradeFrom41To42.java,v 51.2 2006/03/21 01:59:07 devuser Exp $");
  }


  /**
   * Standard constructor
   *
   * @param p_announcer The ProgressAnnouncer that reports the upgrade progress
   */
  public OracleDocstoreUpgradeFrom41To42(ProgressAnnouncer p_announcer)
  {
    super(p_announcer);
  }

  /**
   * Adds the SHORT_STRING_VALUE column to the XYF_FILE_PROPERTIES table
   * @param p_context Driving object for the upgrade
   */
  public void stepAddShortString(UpgradeContext p_context)
    throws SQLException
  {
    p_context.getStatement().execute("ALTER TABLE XYF_FILE_PROPERTIES ADD (SHORT_STRING_VALUE NVARCHAR2(2000))");
  }


  public void stepCreatePropTempTable(UpgradeContext p_context)
    throws Exception
  {
    Statement l_stmt = p_context.getStatement();
    l_stmt.execute("CREATE TABLE V410_PROP_TEMP "
                   + "(NAMESPACE_ID NUMBER, "
                   + " PROPERTY_NAME NVARCHAR2(2000), "
                   + " PROP_DEF_ID NUMBER)");
  }


  /**
   * Unescapes the property definition names that contain XML-escaped
   * characters. If the unescaped name is already taken, a counter is
   * appended to it.
   *
   * @param p_context Driving object for the upgrade
   */
  public void stepUnescapeEncodedPropertyNames(UpgradeContext p_context)
    throws Exception
  {
    String l_sql = "SELECT DISTINCT PROPERTY_NAME FROM XY_PROPERTY_DEFINITIONS "
      + "WHERE PROPERTY_NAME LIKE N'%\\_x%\\_%' ESCAPE N'\\' ";
    // The LIKE matches names containing _x..._ escape sequences. The backslash escapes the
    // underscore so it is taken as a literal character and not as a wildcard.
    PreparedStatement l_s = p_context.getBridelinDbPreparedStatement(l_sql);
    ResultSet l_rs = l_s.executeQuery();

    // The UPDATE changes nothing if the new name already exists
    String l_update = "UPDATE XY_PROPERTY_DEFINITIONS " +
       "SET PROPERTY_NAME = ? " +
       "WHERE PROPERTY_NAME = ? " +
       "AND NOT EXISTS (SELECT -1 FROM XY_PROPERTY_DEFINITIONS " +
          "WHERE PROPERTY_NAME = ?) ";

    PreparedStatement l_s2 = p_context.getBridelinDbPreparedStatement(l_update);

    String l_before = null;
    String l_after = null;

    // iterate through each of the properties we need to unescape
    while(l_rs.next())
    {
      int l_result = 0;
      int l_attemptCount = 0;
      l_before = l_rs.getString(1);
      l_after = Xml.unescapeStringForXmlElementName(l_before);
      if (l_after.equals(l_before))
        continue;

      // Each loop repeats until one row is updated. The tried names run as the plain name, then
      // name1, name2 and so on. If l_before no longer exists, the update always matches 0 rows and
      // the loop does not end.
      while (l_result == 0)
      {
        try
        {
          String l_newName = l_after;

          // After a failed attempt, append the attempt count to the name
          if (l_attemptCount > 0) l_newName += l_attemptCount;

          // Do our setups
          setUTF8String(l_s2, 1, l_newName);
          setUTF8String(l_s2, 2, l_before);
          setUTF8String(l_s2, 3, l_newName);

          // No row updated means the name is taken, so try again
          l_result = l_s2.executeUpdate();

          l_attemptCount++;

        }
        catch(Exception l_e)
        {
          System.out.println("OracleGlobalSchemaUpgrade41To43 stepUnescapeEncodedPropertyNames failed "
                                 + "trying to unescape " + l_before +
                                 " into " + l_after + " Exception: " + l_e.getMessage());
          throw l_e;
        }
      }

    }

    // A single commit covers every rename made by this step.
    p_context.getBridelinDbConnection().commit();

  }


  /**
   *  renames the old index to the renamed index in the renamed (V4XX_XXX) table
   *
   * @param p_context generalized upgrade context with connection to files
   * @param p_table the table that the index was on
   * @param p_index the index we're renaming
   * @param p_versionPrefix the prefix to put on the front of the index name
   */
  protected void stepRenameIndex(UpgradeContext p_context, SqlTable p_table, Index p_index, String p_versionPrefix)
    throws SQLException
  {
    p_context.getStatement().execute("ALTER INDEX " + p_index.getName() + " RENAME TO " + p_versionPrefix + p_index.getName());
  }


  /**
   * Binds a string parameter in the national character set.
   * @param p_stmt a prepared statement to bind the value to.
   * @param p_parameterIndex index of the parameter
   * @param p_String value to bind
   */
  protected void setUTF8String(PreparedStatement p_stmt, int p_parameterIndex, String p_String)
    throws SQLException
  {
    ((OraclePreparedStatement)p_stmt).setFormOfUse(p_parameterIndex, OraclePreparedStatement.FORM_NCHAR);
    p_stmt.setString(p_parameterIndex, p_String);
  }



  /*
   * Oracle limits the number of returned property names with ROWNUM.
   */
  protected String getSelectDistinctPropNamesWithLimit(boolean p_where){

    StringBuffer l_buffer = new StringBuffer();

    l_buffer.append("SELECT PROPERTY_NAME FROM (SELECT DISTINCT(PROPERTY_NAME) ");
    l_buffer.append("FROM V410_XYF_FILE_PROPERTIES ");
    l_buffer.append("WHERE PROPERTY_NAMESPACE_ID = ? ");
    if(p_where)
    {
      l_buffer.append("AND PROPERTY_NAME > ? ");
    }
    // ROWNUM is applied outside the sorted subquery, so this returns the first 9999 distinct
    // names in order, as the caller's paging by "PROPERTY_NAME > ?" needs.
    l_buffer.append("ORDER BY PROPERTY_NAME) ");
    l_buffer.append("WHERE ROWNUM <  10000");

    return l_buffer.toString();
  }

}
