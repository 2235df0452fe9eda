/*
 * Wraps a database deadlock SQLException, with or without a workflow id, as its own
 * JetEngineException type, which the parent's SQLException constructors throw when they detect a
 * deadlock.
 */
package com.bridelin.workflow.jetengine;

import com.bridelin.common.api.ClassVersionCache;

import java.sql.SQLException;

public class DeadlockJetEngineException extends JetEngineException
{
    // CVS version id: "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/DeadlockJetEngineException.java#5 $"
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/DeadlockJetEngineException.java#5 $"); }

    DeadlockJetEngineException(SQLException p_e) throws DeadlockJetEngineException
    {
        // The parent skips its deadlock check for this type, so building this exception does not
        // throw another one.
        super(p_e);
    }

    DeadlockJetEngineException(SQLException l_e, String p_workflowId) throws DeadlockJetEngineException
    {
        super(l_e, p_workflowId);
    }

    /**
     * Deadlock exceptions are not logged automatically.
     *
     * @return <code>false</code>
     */
    @Override
    protected boolean shouldBeAutomaticallyLogged()
    {
        // This override is already in effect inside the parent constructors, so they skip
        // logWorkflowException.
        return false;
    }

}
