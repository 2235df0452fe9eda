/*
 * Sets the ALIAS column of XWFN_VARIABLE rows as one upgrade step. step() passes the variable
 * name, alias and target stored by the constructor to addSearchingAliasToVariable. That method
 * picks one of two UPDATE statements, binds the values, runs the statement and closes it. For the
 * TASKS target, a row matches when its name equals "docflowVar_" + task node name + "_" + variable
 * name, for any task of the variable's process. For any other target, a row matches when its NAME
 * equals the variable name. SQL errors are rethrown as InstallModelException.
 */
package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
*  This upgrade step will set the searching alias for variable in workflow upgrade.
*/
public class UpdateWorkflowSearchingAliasUpgradeStep extends UpgradeStep
{

	   static {com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/UpdateWorkflowSearchingAliasUpgradeStep.java#4 $");};

    private String m_variableName;
    
    private String m_searchingAlias;
    
    // the current upgrade target
    public enum Target { WORKFLOW, TASKS };
    
    /**
     * @param p_majorVersion
     * @param p_minorVersion
     * @param p_subVersion
     * @param p_varName
     * @param p_searchingAlias
     * @param p_target
     * @param p_stepID
     */
    public UpdateWorkflowSearchingAliasUpgradeStep(int p_majorVersion, int p_minorVersion, int p_subVersion, String p_varName
            , String p_searchingAlias, Target p_target, String p_stepID)
    {
        // Uses the base constructor without a method name, so the base class's reflective step()
        // is never needed; the variable name and alias become arguments of the step message.
        super(p_majorVersion, p_minorVersion, p_subVersion,"ADD_WORKFLOW_VARIABLE_ALIAS"
               , new String[]{p_varName, p_searchingAlias}, p_stepID);
        m_variableName = p_varName;
        m_searchingAlias = p_searchingAlias;
        // The field initializer to WORKFLOW runs before this body, so the argument replaces it. A
        // null target falls into the name-equality branch, because only TASKS is tested.
        m_target = p_target;
    }
    
    /**
     * process the upgrade step
     * 
     * @param p_upgrader
     *            the current upgrader
     */
    @Override
    public void step(com.bridelin.installer.upgrade.Upgrader p_upgrader) throws InstallModelException, com.bridelin.common.api.NoValueException
    {
        addSearchingAliasToVariable(p_upgrader,m_variableName,m_searchingAlias, m_target);
    }
    
    /**
     * returns the statement used to populate the searching field in variable table by variable name.
     * @param p_upgrader
     * @return the update statement for task variables
     */
    public String getUpdateWorkflowSearchingAliasStatement(com.bridelin.installer.upgrade.Upgrader p_upgrader)
    {
        // the target is tasks variable
        String l_op = p_upgrader.getDatabaseInfo().getStringConcatOp();
        
        // This parameter expression appears twice below, once on each side of T.NODE_NAME, which
        // is why the TASKS branch binds three values.
        String l_varNameColumn = p_upgrader.getDatabaseInfo().getVarcharStmtParam(com.bridelin.workflow.tables.XWFN_VARIABLE.NAME);
        
        StringBuffer l_statement = new StringBuffer();
       
        // Example: for variable "amount" and a task node "Approve" in the same process, the row
        // named "docflowVar_Approve_amount" gets the alias.
        l_statement.append("UPDATE XWFN_VARIABLE SET ALIAS = ? WHERE ID IN ")
                       .append("(SELECT V.ID FROM XWFN_VARIABLE V JOIN XWFN_PROCESS P ON V.PROCESS_ID = P.ID ")
                       .append("JOIN XWFN_TASK T ON P.ID = T.PROCESS_ID ")
                       .append("WHERE V.NAME = (").append(l_varNameColumn).append(" ").append(l_op).append(" T.NODE_NAME ")
                       .append(l_op).append(" ").append(l_varNameColumn).append("))");
        return l_statement.toString();
    }
    
    /**
     * this function will add the new searching alias for the variable
     * @param p_upgrader
     * @param p_variableName
     * @param p_searchingAlias
     * @param p_target
     * @throws InstallModelException
     * @throws com.bridelin.common.api.NoValueException
     */
    public void addSearchingAliasToVariable(com.bridelin.installer.upgrade.Upgrader p_upgrader, String p_variableName, String p_searchingAlias,Target p_target) throws InstallModelException, com.bridelin.common.api.NoValueException
    {
        try
        {
            PreparedStatement l_stmt = null;
            try
            {
                if(p_target == Target.TASKS)
                {
                    l_stmt = p_upgrader.getPreparedStatement( getUpdateWorkflowSearchingAliasStatement(p_upgrader));
                    int l_count = 1;
                    l_stmt.setString(l_count++,p_searchingAlias);
                    // The prefix and suffix are bound in the order their placeholders appear
                    // around T.NODE_NAME; swapping them would match no rows.
                    l_stmt.setString(l_count++,"docflowVar_");
                    l_stmt.setString(l_count++,"_"+p_variableName);
                }
                else
                {

                    // Exact name match across every process, with no join on tasks.
                    l_stmt = p_upgrader.getPreparedStatement("UPDATE XWFN_VARIABLE SET ALIAS = ? WHERE NAME = "
                            + p_upgrader.getDatabaseInfo().getVarcharStmtParam( com.bridelin.workflow.tables.XWFN_VARIABLE.NAME));
                    int l_count = 1;
                    l_stmt.setString(l_count++,p_searchingAlias);
                    l_stmt.setString(l_count++,p_variableName);
                }
                // Zero matching rows is not an error, and the step still completes.
                l_stmt.executeUpdate();
            }
            finally
            {
                // l_stmt stays null if getPreparedStatement threw, so only a created statement is
                // closed.
                if(l_stmt != null)
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch(SQLException l_sqle)
        {
            l_sqle.printStackTrace();
            // The SQLException is kept as the cause, and the message names both the alias and the
            // variable.
            throw new InstallModelException("UpdateWorkflowSearchingAliasUpgradeStep:61","Error when adding new searching alias " + p_searchingAlias + " for workflow variable " + p_variableName
                    ,l_sqle);
        }
    }
    
    ////////////
    // data //
    ////////////
    
    private Target m_target = Target.WORKFLOW;
}
