package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RemoveParameterUpgradeStep extends UpgradeStep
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
    public RemoveParameterUpgradeStep(int p_majorVersion, int p_minorVersion, int p_subVersion, String p_parameterName, String p_stepID)
        
    {
        super(p_majorVersion, p_minorVersion, p_subVersion, "REMOVE_PARAMETER", new String[]{p_parameterName}, p_stepID);
        m_paramName = p_parameterName;
    }
    
    /**
     * Executes the remove parameter step.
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
        removeParameter(p_upgrade, m_paramName);
    }
    
    /**
     * Removes a server group parameter.
     * 
     * @param p_upgrade
     *        the Upgrader.
     * 
     * @param p_paramName
     *        The name of the parameter to be removed.
     * 
     * @throws NoValueException
     *         if there is a problem.
     * 
     * @throws InstallModelException
     *         if there is a problem.
     */
    public static void removeParameter(Upgrader p_upgrade, String p_paramName)
        throws NoValueException, InstallModelException
    {
        try
        {
            // The placeholder text for the varchar column comes from the database info, so the
            // parameter marker matches the column type on each database.
            String l_sql = "DELETE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = " + 
                            p_upgrade.getDatabaseInfo().getVarcharStmtParam(XY_SERVER_GROUP_PARAMETERS.PARAMETER_NAME);
            // The statement is prepared on the global schema, where XY_SERVER_GROUP_PARAMETERS is
            // kept.
            PreparedStatement l_stmt = p_upgrade.getGlobalSchemaPreparedStatement(l_sql);
            l_stmt.setString(1, p_paramName);
            // If no row has this name, nothing is deleted and no error is raised, so the step can
            // be run again safely.
            l_stmt.executeUpdate();  
        }
        catch (SQLException l_sqle)
        {
            l_sqle.printStackTrace();
            throw new InstallModelException("UPGRADE",
                "Illegal parameter: '" + p_paramName + "'", 
                l_sqle);
        }
        
    }

    private String m_paramName = null;
    
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/RemoveParameterUpgradeStep.java#9 $");
    }

}
