/*
 * Renames property definitions whose names still hold escape sequences to their unescaped form,
 * using the inherited docstore upgrade steps otherwise, with a PostgreSQL installer. One query
 * lists candidate names, a guarded UPDATE renames one name at a time with numeric-suffix retries,
 * and one commit at the end covers every rename.
 */
package com.bridelin.installer.upgrade.postgres;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.installer.install.Installer;
import com.bridelin.installer.install.PostgresCoreDocstoreSchemaInstaller;
import com.bridelin.installer.upgrade.CoreDocstoreSchema43Upgrader;
import com.bridelin.storageServer.api.installer.DocstoreInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * @see CoreDocstoreSchema43Upgrader 
 */
public class PostgresCoreDocstoreSchema43Upgrader extends CoreDocstoreSchema43Upgrader {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/postgres/PostgresCoreDocstoreSchema43Upgrader.java#7 $");
    }
    
    public PostgresCoreDocstoreSchema43Upgrader(DocstoreInfo p_dbInfo)
    {
        super(p_dbInfo);
    }
    
    /**
     * Loop on all properties with _x0000_ in them and fix them.
     * This query selects all property names with an _x followed later by an _ in them.
     * If the unescaped name is already taken, a numeric suffix is appended until the rename succeeds.
     * @see com.bridelin.installer.upgrade.CoreDocstoreSchema43Upgrader#stepUnescapeEncodedPropertyNames()
     */
    @Override
    public void stepUnescapeEncodedPropertyNames() throws Exception
    {
        // The escaped underscores are meant to match literally, not as the LIKE single-character
        // wildcard; DISTINCT hands each name to the loop once even when several rows share it.
        String l_sql = "SELECT DISTINCT PROPERTY_NAME FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME LIKE '%\\\\_x%\\\\_%' ESCAPE '\\\\' ";
        
        PreparedStatement l_s = getGlobalSchemaPreparedStatement(l_sql);
        ResultSet l_rs = l_s.executeQuery();
        
        // The NOT EXISTS guard makes executeUpdate return 0 instead of creating a duplicate name,
        // and that 0 drives the retry loop below.
        String l_update = "UPDATE XY_PROPERTY_DEFINITIONS SET PROPERTY_NAME = ? WHERE PROPERTY_NAME = ? AND NOT EXISTS (SELECT -1 FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ?) ";
        PreparedStatement l_s2 = getGlobalSchemaPreparedStatement(l_update);
        
        String l_before = null;
        String l_after  = null;
        
        while (l_rs.next())
        {
            int l_result = 0;
            int l_attemptCount = 0;
            
            l_before = l_rs.getString(1);
            l_after = Xml.unescapeStringForXmlElementName(l_before);
            
            // Skipping unchanged names is required, because the NOT EXISTS check would always find
            // the row itself and the retry loop would never end.
            if (l_before.equals(l_after))
            {
                continue;
            }
            
            while (l_result == 0)
            {
                try
                {
                    String l_newName = l_after;
                    
                    // The first attempt uses the bare name and later ones append the attempt
                    // count, e.g. if "Name" is taken the loop tries "Name1", then "Name2", until
                    // one update succeeds.
                    if (l_attemptCount > 0)
                    {
                        l_newName = l_newName + l_attemptCount;
                    }
                    
                    getDatabaseInfo().setUTF8String(l_s2, 1, l_newName);
                    getDatabaseInfo().setUTF8String(l_s2, 2, l_before);
                    getDatabaseInfo().setUTF8String(l_s2, 3, l_newName);
                    
                    l_result = l_s2.executeUpdate();
                    l_attemptCount++;
                }
                catch (Exception l_e)
                {
                    // The rethrow leaves the loop before the commit below is reached.
                    System.out.println("GlobalSchemaUpgrade41To43 stepUnescapeEncodedPropertyNames failed trying to unescape " + l_before + " into " + l_after + " Exception: " + l_e.getMessage());
                    throw l_e;
                }
            }
        }
        
       // Both statements come from the global schema connection, so this single commit covers
       // every rename made above.
       getGlobalSchemaConnection().commit();
    }
    
    /**
     * @see com.bridelin.installer.upgrade.CoreDocstoreSchema43Upgrader#getInstaller()
     */
    @Override
    public Installer getInstaller()
    {
        return new PostgresCoreDocstoreSchemaInstaller((DocstoreInfo)getDatabaseInfo());
    }
}
