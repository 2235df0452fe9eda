/*
 * Describes an upgrade step that adds one named sequence. The constructor keeps the name. step
 * casts the context's upgrade to GlobalSchemaUpgrade and calls stepAddSequence, printing any
 * SQLException before wrapping it in InstallModelException.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.SQLException;

public class AddSequenceUpgradeStep extends UpgradeStep
    {

	private String m_sequenceName = null;
	
	static
	    {
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/engine/AddSequenceUpgradeStep.java,v 51.1 2005/11/15 01:02:45 devuser1 Exp $");
	    }

	public AddSequenceUpgradeStep(int p_subVersion, String p_sequenceName, String p_stepID)
	    {
		super(p_subVersion, "not-used", "CREATE_SEQUENCE", new String[] {p_sequenceName}, p_stepID);
		m_sequenceName = p_sequenceName;
	    }


	public void step(UpgradeContext p_upgradeContext) throws InstallModelException, NoValueException
	    {
		// The cast needs a GlobalSchemaUpgrade; NoValueException from stepAddSequence passes
		// through unwrapped.
		GlobalSchemaUpgrade l_upgrade = (GlobalSchemaUpgrade)p_upgradeContext.getUpgrade();
		try
		    {
			l_upgrade.stepAddSequence(p_upgradeContext, m_sequenceName);
		    }
		catch (SQLException l_sqle)
		    {
			l_sqle.printStackTrace();
			throw new InstallModelException("UPGRADE",
			"Bad Sequence: '" + m_sequenceName + "'",
			l_sqle);
		    }
	    }
    }
