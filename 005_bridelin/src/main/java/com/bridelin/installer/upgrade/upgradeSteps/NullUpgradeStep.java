package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.upgrade.Upgrader;

/**
 * A step with no step ID and no parameters that changes nothing when run.
 */
public class NullUpgradeStep extends UpgradeStep
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/NullUpgradeStep.java#7 $");
	}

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
     */
    public NullUpgradeStep(int p_majorVersion, int p_minorVersion, int p_subVersion)
    {
        // Passes null as the step ID, so this step carries no restart identifier.
        super(p_majorVersion, p_minorVersion, p_subVersion, "no-op", new String[] {},null);    	
    }
    
    /**
     * does nothing
     * @see UpgradeStep#step(Upgrader)
     */
    public void step(Upgrader p_upgrade){return;} 

}
