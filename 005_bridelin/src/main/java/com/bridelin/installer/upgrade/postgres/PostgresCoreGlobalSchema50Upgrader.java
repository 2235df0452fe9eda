package com.bridelin.installer.upgrade.postgres;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.install.Installer;
import com.bridelin.installer.install.PostgresCoreGlobalSchemaInstaller;
import com.bridelin.installer.upgrade.CoreGlobalSchema50Upgrader;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.tables.IDG_USERS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * PostgreSQL upgrade to 5.0
 *
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/postgres/PostgresCoreGlobalSchema50Upgrader.java#8 $
 *
 */
public class PostgresCoreGlobalSchema50Upgrader extends CoreGlobalSchema50Upgrader {
    
    static
    {
        // Registers this file's revision string with ClassVersionCache when the class loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/postgres/PostgresCoreGlobalSchema50Upgrader.java#8 $");
    }
    
    public PostgresCoreGlobalSchema50Upgrader(GlobalSchemaInfo p_dbInfo)
    {
        super(p_dbInfo);
    }
    
    /**
     * Add the Hibernate sequence for PostgreSQL.
     * 
     * @throws Exception
     */
    @Override
    public void stepAddHibernateSequencePostGres() throws Exception
    {
        // Any SQLException, and not only the one for an existing sequence, is rolled back and
        // ignored. The rollback is needed because PostgreSQL aborts the rest of a transaction
        // after an error.
        try {
            String l_insert = "CREATE SEQUENCE HIBERNATE_SEQUENCE";
            
            PreparedStatement l_stmt = getPreparedStatement(l_insert);
            l_stmt.execute();
            l_stmt.close();
            
        } catch (SQLException l_sqe) {
            
            // This is okay in case the step was run twice.
            getConnection().rollback();
        }
    }

    
    /**
     * Recreates the IDG_USERS table with the current definition: the old table is renamed,
     * the new one created, the data copied over and the hex-encoded authenticators
     * converted to raw bytes.
     */
    @Override
    public void stepConvertPostgreSQLIDG_USERS() throws Exception
    {
        final String FORMER_IDG_USERS = "V430_IDG_USERS";
        // These three numbers are passed to every index and table call on IDG_USERS, so the drops,
        // the create and the re-created indexes all use the same definition.
        final int IDG_USERS_V1 = 5, IDG_USERS_V2 = 0, IDG_USERS_V3 = 19;
        
        
        SqlTable l_IDG_USERS = IDG_USERS.getInstance();
        
        // Drop all the indexes on IDG_USERS table
        Index[] l_indexes = l_IDG_USERS.getIndexes(IDG_USERS_V1, IDG_USERS_V2, IDG_USERS_V3);
        // The indexes are dropped before the rename. After a rename the old indexes stay attached
        // to V430_IDG_USERS, and their names would collide when the new indexes are created.
        for (int i = 0; i < l_indexes.length; i++)
        {
            PreparedStatement l_stmt = getPreparedStatement(getDatabaseInfo().getTableHandler()
                    .getDropStatement(l_indexes[i], l_IDG_USERS, false));
            l_stmt.execute();
            l_stmt.close();
        }
        
        // Change table name to prefix with 'V430' before recreate table
        PreparedStatement l_renameTable = getPreparedStatement("ALTER TABLE IDG_USERS RENAME TO V430_IDG_USERS");
        l_renameTable.execute();
        l_renameTable.close();
        
        
        // Create the table with the new definition
        PreparedStatement l_createTable = getPreparedStatement(getDatabaseInfo()
                .getTableHandler().getCreateStatement(l_IDG_USERS, IDG_USERS_V1, IDG_USERS_V2, IDG_USERS_V3));
        l_createTable.execute();
        l_createTable.close();
        
        
        /*
         * skipping USER_AUTHENTICATOR because the raw bytes need special
         * conversion
         */
        String l_allColumnsExceptUserAuthenticator = "PRINCIPAL_ID, USERNAME, USER_SERVER, CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE, LAST_UPDATED_BY, USER_AUTHENTICATION_TYPE, DISPLAY_NAME, HOME_DIRECTORY, HOME_DIRECTORY_VIRTUAL_SERVER, DATE_TIME_FORMAT_MASK, TIMEZONE_ID, LANGUAGE_CODE, EMAIL, TOKEN";
        
        // Each column is copied by name in the same order on both sides. Any column left out of
        // this list, USER_AUTHENTICATOR included, starts with its default value in the new table.
        PreparedStatement l_copyData = getPreparedStatement("INSERT INTO IDG_USERS ("+ l_allColumnsExceptUserAuthenticator +") SELECT "+ l_allColumnsExceptUserAuthenticator +" FROM "+ FORMER_IDG_USERS);
        l_copyData.execute();
        l_copyData.close();
        
        // Create each index on IDG_USERS table 
        for (int i = 0; i < l_indexes.length; i++)
        {
            PreparedStatement l_stmt = getPreparedStatement(getDatabaseInfo()
                    .getTableHandler().getCreateIndexStatement(l_indexes[i], l_IDG_USERS, IDG_USERS_V1, IDG_USERS_V2, IDG_USERS_V3));
            
            l_stmt.execute();
            l_stmt.close();
        }
        
        // Need special conversion with the bytes
        PreparedStatement l_select = getPreparedStatement("SELECT USER_AUTHENTICATOR, PRINCIPAL_ID FROM V430_IDG_USERS");
        // Select the hex-encoded authenticator and set it as bytes
        PreparedStatement l_update = getPreparedStatement("UPDATE IDG_USERS SET USER_AUTHENTICATOR = ? WHERE PRINCIPAL_ID = ?");
        
        ResultSet l_rs = l_select.executeQuery();
        while(l_rs.next())
        {
            String l_hexEncodedAuthenticator = l_rs.getString(1);
            // A null authenticator is skipped, which leaves that row's USER_AUTHENTICATOR at the
            // value the new table gave it.
            if (l_hexEncodedAuthenticator != null)
            {
                String l_principalId = l_rs.getString(2);
                // Each pair of hex digits becomes one byte, so a string of 2n characters gives n
                // bytes.
                byte [] l_authenticator = Hex.hexToBytes(l_hexEncodedAuthenticator);
                
                l_update.setBytes(1, l_authenticator);
                l_update.setString(2, l_principalId);
                
                //every row must be updated with the new bytes
                if (l_update.executeUpdate() != 1)
                {
                    throw new Exception("Row was not updated for [" + l_principalId + "]");
                }
            }
        }
        l_select.close();
        l_update.close();
        
        
    }
    

    @Override
    public Installer getInstaller()
    {
        return new PostgresCoreGlobalSchemaInstaller((GlobalSchemaInfo)getDatabaseInfo());
    }
      
    
}
