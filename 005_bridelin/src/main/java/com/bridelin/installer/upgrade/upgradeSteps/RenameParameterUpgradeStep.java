package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RenameParameterUpgradeStep extends UpgradeStep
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
    public RenameParameterUpgradeStep(int p_majorVersion, int p_minorVersion, int p_subVersion, String p_oldParamName, int p_paramIndex, String p_stepID)
        
    {
        // The new name is looked up from the parameter index when the step is built, and it is
        // stored with the step's parameters.
        super(p_majorVersion, p_minorVersion, p_subVersion, "RENAME_PARAMETER", 
        		new String[]{p_oldParamName, ParameterData.getParameterName(p_paramIndex)}, p_stepID);
        m_paramIndex = p_paramIndex;
        m_oldParamName = p_oldParamName;
    }
    
    /**
     * Executes the rename parameter step.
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
        renameParameter(p_upgrade, m_oldParamName, m_paramIndex);
    }
    
    /**
     * Renames a server group parameter.
     * 
     * @param p_upgrade
     *        the Upgrader.
     * 
     * @param p_oldParamName
     *        The current name of the parameter.
     * 
     * @param p_paramIndex
     *        The index of the parameter whose name becomes the new name.
     * 
     * @throws NoValueException
     *         if there is a problem.
     * 
     * @throws InstallModelException
     *         if there is a problem.
     */
    public static void renameParameter(Upgrader p_upgrade, String p_oldParamName, int p_paramIndex)
        throws NoValueException, InstallModelException
    {
        // The new name is computed outside the try block so that the error message below can use
        // it.
        String l_newParamName = ParameterData.getParameterName(p_paramIndex);
        try
        {
            // Only the old name in the WHERE clause goes through the database-specific varchar
            // placeholder; the new value uses a plain marker.
            String l_sql = "UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_NAME = ? WHERE PARAMETER_NAME = " + 
                            p_upgrade.getDatabaseInfo().getVarcharStmtParam(XY_SERVER_GROUP_PARAMETERS.PARAMETER_NAME);
            PreparedStatement l_stmt = p_upgrade.getGlobalSchemaPreparedStatement(l_sql);
            l_stmt.setString(1, l_newParamName);
            l_stmt.setString(2, p_oldParamName);
            // If no row has the old name, nothing is updated and no error is raised.
            l_stmt.executeUpdate();  
        }
        catch (SQLException l_sqle)
        {
            l_sqle.printStackTrace();
            throw new InstallModelException("UPGRADE",
                "Illegal parameter: '" + l_newParamName + "'", 
                l_sqle);
        }
        
    }

    //VARIABLES
    private String m_oldParamName = "";
    private int m_paramIndex = -1;
    
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/RenameParameterUpgradeStep.java#9 $");
    }
}
