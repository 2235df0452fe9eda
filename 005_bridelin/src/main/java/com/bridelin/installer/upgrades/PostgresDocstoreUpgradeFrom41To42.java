/*
 * Postgres steps for the 4.1 to 4.2 docstore upgrade: it validates database parameters, rewrites
 * string columns containing '+' or '%' through the xyconv SQL function, and renames property
 * definitions whose names change when unescaped. The column rewrites run between the create and
 * drop helpers of PostgresGlobalSchemaUpgradeFrom41To42. Renames retry with a numeric suffix until
 * an update succeeds without colliding with an existing name.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.Xml;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.util.PostgresUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PostgresDocstoreUpgradeFrom41To42 extends DocstoreUpgradeFrom41To42 {

  static {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/PostgresDocstoreUpgradeFrom41To42.java,v 51.1 2005/11/15 01:02:36 builder Exp $");
  }

	public PostgresDocstoreUpgradeFrom41To42(ProgressAnnouncer p_announcer) {
		super(p_announcer);
	}

	public void stepUpgradeUTF8Data(UpgradeContext p_context) throws Exception {
  	// If any upgradeUTF8Data call throws, the drop below is skipped because there is no finally
  	// block.
  	PostgresGlobalSchemaUpgradeFrom41To42.createUpgradeFunction(p_context);

  	upgradeUTF8Data(p_context, "XYF_BANDWIDTH_USAGE", "ROOT_DIRECTORY");
  	upgradeUTF8Data(p_context, "XYF_COMMENTS", "COMMENT_TEXT");
  	upgradeUTF8Data(p_context, "XYF_DELETE_HISTORY", "FULL_PATH");
  	// Tables with two columns are handled by two separate calls, one UPDATE pair each; seventeen
  	// table and column pairs are processed.
  	upgradeUTF8Data(p_context, "XYF_FILE_PROPERTIES", "PROPERTY_NAME");
  	upgradeUTF8Data(p_context, "XYF_FILE_PROPERTIES", "PROPERTY_VALUE");
  	upgradeUTF8Data(p_context, "XYF_FILE_VERSIONS", "VER_COMMENT");
  	upgradeUTF8Data(p_context, "XYF_FILES", "PRE_MOVE_NAME");
  	upgradeUTF8Data(p_context, "XYF_FILES", "TRASHCAN_PATH");
  	upgradeUTF8Data(p_context, "XYF_FILES", "CHILD_INHERIT_ON_CREATE");
  	upgradeUTF8Data(p_context, "XYF_LOCKS", "OWNER");
  	upgradeUTF8Data(p_context, "XYF_LOGS", "FULL_PATH");
  	upgradeUTF8Data(p_context, "XYF_NAMESPACES", "NAMESPACE_NAME");
  	upgradeUTF8Data(p_context, "XYF_PRINCIPAL_LOOKUPS", "PRINCIPAL_ID");
  	upgradeUTF8Data(p_context, "XYF_PROPERTY_NAMESPACES", "PROPERTY_NAME");
  	upgradeUTF8Data(p_context, "XYF_TICKETS", "TARGET_PATH");
  	upgradeUTF8Data(p_context, "XYF_URLS", "FULL_PATH");
  	upgradeUTF8Data(p_context, "XYF_URLS", "FILE_NAME");
  	
  	PostgresGlobalSchemaUpgradeFrom41To42.dropUpgradeFunction(p_context);	
	}
	
  public void stepUnescapeEncodedPropertyNames(UpgradeContext p_context) throws Exception
  {
  	// Selects the distinct candidate names for unescaping; names that come out unchanged are
  	// skipped in the loop.
  	String l_sql = "SELECT DISTINCT PROPERTY_NAME FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME LIKE '%\\\\_x%\\\\_%' ESCAPE '\\\\' ";
  	PreparedStatement l_s = p_context.getBridelinDbPreparedStatement(l_sql);
  	ResultSet l_rs = l_s.executeQuery();

  	// The NOT EXISTS guard makes the update affect zero rows when the target name is already
  	// taken, which the retry loop detects.
  	String l_update = "UPDATE XY_PROPERTY_DEFINITIONS SET PROPERTY_NAME = ? WHERE PROPERTY_NAME = ? AND NOT EXISTS (SELECT -1 FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ?) ";  	
  	PreparedStatement l_s2 = p_context.getBridelinDbPreparedStatement(l_update);
  	
  	String l_before = null;
  	String l_after = null;
  	
  	// foreach row in (rs)
		while (l_rs.next())
		{
			int l_result = 0;	// not yet successful
			// Example: if the unescaped name foo already exists, the first attempt returns 0, then
			// foo1 is tried, then foo2, until an update changes rows.
			int l_attemptCount = 0;	// first attempt uses simple derived name, later attempts append a uniqueness marker

			l_before = l_rs.getString(1);
			l_after = Xml.unescapeStringForXmlElementName(l_before);
			if (l_after.equals(l_before))
				continue;
			
			// while the update has not yet exactly happened once ('property exists' protection caused the update to not execute)
			while (l_result == 0)
			{
				try
				{
					String l_newName = l_after;
					
					// 2nd and later attempts need to have uniqueness added
					if(l_attemptCount>0)
						l_newName += l_attemptCount;
					
					setUTF8String(l_s2, 1, l_newName);	// new name (property_name)
					setUTF8String(l_s2, 2, l_before);	// old name, to be replaced by new (property_name = ?)
					setUTF8String(l_s2, 3, l_newName);	// new name, protection against an existing property with that name

					// Any nonzero count ends the retry; the count can exceed 1 when several rows
					// share the old name, since all of them are renamed.
					l_result = l_s2.executeUpdate();
					l_attemptCount++;
				}
				catch(Exception l_e)
				{
					// report which name failed to convert, then stop the step
					System.out.println("GlobalSchemaUpgrade41To43 stepUnescapeEncodedPropertyNames failed trying to unescape " + l_before + " into " + l_after + " Exception: " + l_e.getMessage());
					throw l_e;
				}
			}
		}
		// Commits once after all renames instead of per row.
		p_context.getBridelinDbConnection().commit();  	
  }

  protected void preupgradehook(UpgradeContext p_upgradeContext) throws InstallModelException, NoValueException
  {
  	// Exceptions from the validation propagate to the caller; m_announcer receives any progress
  	// reports.
  	PostgresUtil.validateDBParameters(m_announcer, p_upgradeContext.getDatabaseInfo(), p_upgradeContext.getPrimaryDbConnection());    	      	
  }
	
	/**
	 * Runs two UPDATEs as one statement string on the primary connection. The first prefixes a
	 * 13-character marker to xyconv(value) where the value contains '+' or '%'; the second removes
	 * the marker from every value starting with it, because substring from position 14 skips 13
	 * characters. Example: a value a+b ends as xyconv('a+b').
	 */
	private void upgradeUTF8Data(UpgradeContext p_context, String p_table, String p_column) throws Exception
	{
		String l_sql = "UPDATE " + p_table 
			+ " SET " + p_column + " = '*x*Y*t*H*o*S*' || xyconv(" + p_column + ")"
			+ " WHERE POSITION('+' in " + p_column + ") > 0 " 
			+ " OR POSITION('%' in " + p_column + ") > 0; " 
			+ "UPDATE " + p_table 
			+ " SET " + p_column + " = substring(" + p_column + " from 14) "
			+ " WHERE " + p_column + " LIKE '*x*Y*t*H*o*S*%'"; 
		
		PreparedStatement l_stmt = p_context.getPrimaryDbPreparedStatement(l_sql);
		l_stmt.execute();
		l_stmt.close();
	}
}
