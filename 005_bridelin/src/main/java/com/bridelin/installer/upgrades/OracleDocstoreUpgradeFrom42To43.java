/*
 * Supplies Oracle SQL for several steps of the upgrade class it extends. It recreates a global
 * temporary search table and rewrites property names that match an escaped pattern into their
 * unescaped form. It also renames indexes with a prefix and leaves the blob-storage index step
 * empty. Each step takes its statement, prepared statements and connection from the UpgradeContext
 * it is given, and string parameters go through setUTF8String so Unicode values reach NVARCHAR2
 * columns as NCHAR.
 */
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

import oracle.jdbc.OraclePreparedStatement;

public class OracleDocstoreUpgradeFrom42To43 extends DocstoreUpgradeFrom42To43 {
	
   static {
       // Registers this class's header string with ClassVersionCache once, when the class is
       // loaded.
       ClassVersionCache.addClass( "$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/OracleDocstoreUpgradeFrom42To43.java,v 51.2 2006/03/21 01:59:07 devuser Exp $");
   }

   public OracleDocstoreUpgradeFrom42To43(ProgressAnnouncer p_announcer) {
       super( p_announcer);
   }

	/**
	 * Drops and recreates the full text search temporary table with an NVARCHAR2 path column.
	 */
   public void stepRecreateFullTextSearch( UpgradeContext p_context) throws Exception {	   
       // The DROP has no existence check, so if the table is absent execute throws and the CREATE
       // below never runs.
       p_context.getStatement().execute( "DROP TABLE XYF_FULL_TEXT_SEARCH_TEMP ");
       // ON COMMIT DELETE ROWS keeps each session's rows only until its transaction commits.
       p_context.getStatement().execute( "CREATE GLOBAL TEMPORARY TABLE XYF_FULL_TEXT_SEARCH_TEMP ("+
               "QUERY_ID               NUMBER          NOT NULL, "+
               " VIRTUAL_SERVER         NUMBER          NOT NULL, "+
               " SEARCH_SCORE           NUMBER          NOT NULL, "+
               " FULL_PATH              NVARCHAR2(2000) NOT NULL "+
               ") ON COMMIT DELETE ROWS ");
   }
   
   /**
    * Unescapes XML-escaped property names; a numeric suffix is appended when the
    * unescaped name is already taken.
    */
   public void stepUnescapeEncodedPropertyNames(UpgradeContext p_context) throws Exception {
   	
   	// The backslash ESCAPE makes both underscores literal, so a name such as abc_x12_def matches
   	// while abcx12def does not.
   	String l_sql="SELECT DISTINCT PROPERTY_NAME FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME LIKE N'%\\_x%\\_%' ESCAPE N'\\' ";
   	PreparedStatement l_s=p_context.getBridelinDbPreparedStatement( l_sql);
   	ResultSet l_rs=l_s.executeQuery();

   	// When the target name already exists, the NOT EXISTS guard makes the update touch zero rows,
   	// and the loop below treats that as a collision.
   	String l_update="UPDATE XY_PROPERTY_DEFINITIONS "+
   		"SET PROPERTY_NAME = ? WHERE PROPERTY_NAME = ? AND "+
       "NOT EXISTS (SELECT -1 FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ?) ";
   	PreparedStatement l_s2=p_context.getBridelinDbPreparedStatement( l_update);
   	
   	String l_before=null;
   	String l_after=null;
   	
   	while(l_rs.next()) {
   		int l_result=0;
   		int l_attemptCount = 0;
   		
   		l_before=l_rs.getString( 1);
   		l_after=Xml.unescapeStringForXmlElementName( l_before);

   		// A name that unescapes to itself is never updated. Otherwise attempts repeat until some
   		// row changes: if the unescaped name "b" is taken, the first try of "b" returns 0, the
   		// second tries "b1", the third "b2", and so on.
   		while(l_result == 0 && !l_after.equals(l_before)) {
	    		try {
	    			String l_newName = l_after;
	    			if(l_attemptCount>0)
		    			l_newName = l_newName + l_attemptCount;
	    			// Parameters 1 and 3 both carry the candidate name, so the value written and
	    			// the NOT EXISTS probe always agree.
	    			setUTF8String( l_s2, 1, l_newName);
	    			setUTF8String( l_s2, 2, l_before);
	    			setUTF8String( l_s2, 3, l_newName);
	    			l_result=l_s2.executeUpdate();
	    			l_attemptCount++;
	    		} catch(Exception l_e) {
	    			System.out.println( "OracleGlobalSchemaUpgrade41To43 stepUnescapeEncodedPropertyNames failed trying to unescape "+l_before+" into "+l_after+" Exception: "+l_e.getMessage());
	    			//Deliberately throwing here to prevent the step successfully completing without
	    			//renaming all the property names.
	    			throw l_e;
	    		}
	    	}
   	}
   	// All renames are committed together here, and an exception thrown from the loop skips this
   	// commit.
   	p_context.getBridelinDbConnection().commit();
   }
   
    /**
     * This is an empty override, so the Oracle run of this step makes no database change.
     */
    public void stepCreateBlobStorageIndex(UpgradeContext p_context) throws Exception {
        // nothing to do on Oracle
   }

    /**
     * The new name is the prefix followed by the old name. For example, prefix P_ on index IDX1
     * gives P_IDX1.
     */
    protected void stepRenameIndex(UpgradeContext p_context,SqlTable p_table, Index p_index,String p_versionPrefix) throws SQLException {
        p_context.getStatement().execute("ALTER INDEX "+p_index.getName()+" RENAME TO "+p_versionPrefix+p_index.getName());
	}
    
    /**
     * setFormOfUse must come before setString so the driver sends the value in the national
     * character set. The cast throws ClassCastException if the statement is not an
     * OraclePreparedStatement.
     */
    protected void setUTF8String( PreparedStatement p_stmt, int p_parameterIndex, String p_String) throws SQLException {
		((OraclePreparedStatement) p_stmt).setFormOfUse( p_parameterIndex, OraclePreparedStatement.FORM_NCHAR);
    	p_stmt.setString( p_parameterIndex, p_String);
    }
}
