package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class DB2GlobalSchemaUpgradeFrom330To40 extends GlobalSchemaUpgradeFrom330To40
    {
    /* --------------------------------------------------------------
     * ClassVersionCache linkage goo.
     */
    static
      {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/DB2GlobalSchemaUpgradeFrom330To40.java,v 51.1 2005/11/15 01:02:36 asmith Exp $");
      }

  	public DB2GlobalSchemaUpgradeFrom330To40(ProgressAnnouncer p_announcer)
  		{
  		super(p_announcer);
      }


    /**
     * step 10:
     * Creates the upgrade restart table.
     */
  	protected void step10(Statement p_regStmt, Connection p_dbcon)
       throws SQLException 
       {
       try
         {
         // The restart table keeps one step name per row, up to 100 characters.
         p_regStmt.execute("create table v330_upgrade_restart (step varchar(100))");
         p_dbcon.commit();
         }
       catch (SQLException l_se)
         {
         // some of these things might fail the first time through if they're
         // done more than one time - if this is so, just move on
         p_dbcon.rollback();
         }
       }

   }
