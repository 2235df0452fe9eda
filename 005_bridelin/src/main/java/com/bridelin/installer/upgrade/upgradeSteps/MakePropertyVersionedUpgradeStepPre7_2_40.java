package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MakePropertyVersionedUpgradeStepPre7_2_40 extends UpgradeStep
{
    /**
     * Class constructor.
     * 
     * @param p_majorVersion
     *        the major version# of the product version this step is for.
     * 
     * @param p_minorVersion
     *        the minor version# of the product version this step is for.
     * 
     * @param p_subVersion
     *        the sub version# of the product version this step is for.
     *
     * @param p_stepID
     *        The stepID of the step. The stepIDs must be unique and the format of these ids must be unique for each type 
     *        of step. Note that since a type of step may have been added in a previous version part of the stepID 
     *        generation should include previous versions (major, minor and sub versions), to differentiate 
     *        it from other steps of the same type added in previous versions. Typically the same stepID of the 
     *        equivalent step of type CREATE_TABLE_STEP if the equivalent step is of type CREATE_TABLE_STEP.
     */
    public MakePropertyVersionedUpgradeStepPre7_2_40(int p_majorVersion, int p_minorVersion, int p_subVersion, String p_propertyName, int p_namespaceID, String p_stepID)
        
    {
        super(p_majorVersion, p_minorVersion, p_subVersion, "MAKE_PROPERTY_VERSIONED_PARAMETER", new String[]{p_propertyName}, p_stepID);
        m_propertyName = p_propertyName;
        m_namespaceID = p_namespaceID;
    }
    
    /**
     * Executes the make property versioned step.
     * 
     * @param p_upgrade
     *        the Upgrader.
     * 
     * @throws InstallModelException
     *         if there is a problem.
     * 
     * @throws NoValueException
     *         if there is a problem.
     */
    public void step(Upgrader p_upgrade)
        throws InstallModelException, NoValueException
    {
        makePropertyVersioned(p_upgrade, m_propertyName, m_namespaceID);
    }
    
    /**
     * Makes a property versioned.
     * 
     * @param p_upgrade
     *        the Upgrader.
     * 
     * @param p_propertyName
     *        The name of the property to be made versioned.
     * 
     * @param p_namespaceID
     *        The namespace of the property.
     * 
     * @throws NoValueException
     *         if there is a problem.
     * 
     * @throws InstallModelException
     *         if there is a problem.
     */
    public static void makePropertyVersioned(Upgrader p_upgrade, String p_propertyName, int p_namespaceID)
        throws NoValueException, InstallModelException
    {
        try
        {
            // Looks up the property definition's ID by name and namespace; the name is bound as a
            // UTF-8 string through the database info, not as a plain setString.
            String l_selectSql = "SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ? AND NAMESPACE_ID = ? ";
            // Only unversioned rows (VERSION_NUMBER = -1) are counted, so the owner ID range
            // covers just the rows still waiting to be converted.
            String l_rangeSql = "SELECT MIN(PROPERTY_OWNER_ID), MAX(PROPERTY_OWNER_ID) FROM XYF_PROPERTIES WHERE PROPERTY_DEFINITION_ID = ? AND VERSION_NUMBER = -1 ";
            // Copies each unversioned row once per file version of its owner, taking the version
            // number from XYF_FILE_VERSIONS. Both owner ID bounds are exclusive.
            String l_insertSql = "INSERT INTO XYF_PROPERTIES "
                               + "(PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, "
                               + " PROPERTY_DEFINITION_ID, VALUE_POSITION, SHORT_STRING_VALUE, "
                               + " NUMBER_VALUE, DATE_VALUE, STRING_VALUE, VALUE_LANG, "
                               + " SHORT_STRING_DISPLAY, BIG_DECIMAL_VALUE) "
                               + "SELECT XP.PROPERTY_OWNER_TYPE, XP.PROPERTY_OWNER_ID, XV.VERSION, "
                               + "       XP.PROPERTY_DEFINITION_ID, XP.VALUE_POSITION, XP.SHORT_STRING_VALUE, "
                               + "       XP.NUMBER_VALUE, XP.DATE_VALUE, XP.STRING_VALUE, XP.VALUE_LANG, "
                               + "       XP.SHORT_STRING_DISPLAY, XP.BIG_DECIMAL_VALUE "
                               + "FROM XYF_PROPERTIES XP, XYF_FILE_VERSIONS XV "
                               + "WHERE XP.PROPERTY_OWNER_ID = XV.FILE_ID AND XP.VERSION_NUMBER = -1 "
                               + "AND XP.PROPERTY_DEFINITION_ID = ? AND XP.PROPERTY_OWNER_ID > ? AND XP.PROPERTY_OWNER_ID < ? ";
            // Deletes the unversioned originals over the same exclusive range as the insert, so
            // each batch both copies and removes exactly the same rows.
            String l_cleanUpSql = "DELETE FROM XYF_PROPERTIES " 
                                + "WHERE PROPERTY_DEFINITION_ID = ? AND VERSION_NUMBER = -1 " 
                                + "AND PROPERTY_OWNER_ID > ? AND PROPERTY_OWNER_ID < ? ";
            
            int l_propDefID = -1;
            PreparedStatement l_selectStmt = p_upgrade.getGlobalSchemaPreparedStatement(l_selectSql);
            p_upgrade.getDatabaseInfo().setUTF8String(l_selectStmt, 1, p_propertyName);
            l_selectStmt.setInt(2, p_namespaceID);
            ResultSet l_rset = l_selectStmt.executeQuery();
            if (l_rset.next())
            {
                l_propDefID = l_rset.getInt(1);
            }
            l_rset.close();
            l_selectStmt.close();
            
            // If the definition is not found, there is nothing to convert and the step ends
            // without error.
            if (l_propDefID == -1)
            {
                return; //property does not exist
            }

            PreparedStatement l_rangeStmt = p_upgrade.getPreparedStatement(l_rangeSql); 
            l_rangeStmt.setInt(1, l_propDefID);
            l_rset = l_rangeStmt.executeQuery();
            // An aggregate query returns one row even when nothing matches. In that case MIN and
            // MAX are SQL NULL, getInt returns 0 for both, and the loop below runs over the range
            // 0 to 0.
            if(!l_rset.next())
            {
                l_rset.close();
                l_rangeStmt.close();
                return; //no range returned
            }
            int l_min = l_rset.getInt(1);
            int l_max = l_rset.getInt(2);
            l_rset.close();
            l_rangeStmt.close();
            
            //Process records in batches
            int l_greater = l_min - 1;
            // Example: with l_min = 5, the first batch has bounds 4 and 1004, and the exclusive
            // comparisons select owner IDs 5 through 1003.
            int l_less = l_greater + VERSIONED_PROP_BATCH_COUNT;
            PreparedStatement l_insertStmt = p_upgrade.getPreparedStatement(l_insertSql);
            PreparedStatement l_cleanUpStmt = p_upgrade.getPreparedStatement(l_cleanUpSql);
            
            // Each pass starts with the last owner ID not yet covered. Example: after bounds 4 and
            // 1004 the next pair is 1003 and 2003, so ID 1004 is picked up. The loop ends once the
            // lower bound passes l_max.
            while (l_greater <= l_max)
            {
                //Insert versioned properties
                if (l_propDefID != -1)
                {
                    l_insertStmt.setInt(1, l_propDefID);
                    l_insertStmt.setInt(2, l_greater);
                    l_insertStmt.setInt(3, l_less);
                    l_insertStmt.executeUpdate();
                    
                    //Clean up the old property
                    l_cleanUpStmt.setInt(1, l_propDefID);
                    l_cleanUpStmt.setInt(2, l_greater);
                    l_cleanUpStmt.setInt(3, l_less);
                    l_cleanUpStmt.executeUpdate();
                    
                    // Committing after each batch keeps transactions small. The insert and delete
                    // of a batch are committed together, so a batch that is finished never leaves
                    // both copies behind.
                    p_upgrade.getConnection().commit();
                }

                l_greater = l_less-1;
                l_less = l_greater + VERSIONED_PROP_BATCH_COUNT;
            }
            l_insertStmt.close();
            l_cleanUpStmt.close();
        }
        catch (SQLException l_sqle)
        {
            l_sqle.printStackTrace();
            throw new InstallModelException("UPGRADE",
                "Illegal make property versioned: '" + p_propertyName + "'", 
                l_sqle);
        }
        
    }

    //VARIABLES
    private String m_propertyName = null;
    private int m_namespaceID;
    
    private static final int VERSIONED_PROP_BATCH_COUNT = 1000;
    
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/MakePropertyVersionedUpgradeStepPre7_2_40.java#7 $");
    }

}
