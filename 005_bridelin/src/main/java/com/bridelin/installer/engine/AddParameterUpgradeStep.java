/*
 * Describes an upgrade step that inserts one server-group parameter row into the global schema,
 * identified by its ParameterData index. At run time it reads the target major and minor version
 * from the GlobalSchemaUpgrade. Together with the step's own sub-version, these pick one of three
 * insert methods on that upgrade, whose SQL differs.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.SQLException;

public class AddParameterUpgradeStep extends UpgradeStep {

    /**
     * Holds -1 until the constructor stores the real index; step resolves the name from it again.
     */
    private int m_paramIndex = -1;

    static
        {
            ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/engine/AddParameterUpgradeStep.java,v 51.3 2006/03/17 19:00:41 devuser2 Exp $");
        }

    public AddParameterUpgradeStep(int p_subVersion, int p_paramIndex, String p_stepID)
        {
            super(p_subVersion, "not-used", "CREATE_PARAMETER", new String[] {ParameterData.getParameterName(p_paramIndex)}, p_stepID);
            m_paramIndex = p_paramIndex;
        }


    public void step(UpgradeContext p_upgradeContext) throws InstallModelException, NoValueException
        {

            // The cast requires the context to be running a GlobalSchemaUpgrade; any other Upgrade
            // gives ClassCastException.
            GlobalSchemaUpgrade l_upgrade = (GlobalSchemaUpgrade)p_upgradeContext.getUpgrade();
            String l_paramName = ParameterData.getParameterName(m_paramIndex);
            
            try
                {
                    int l_major = l_upgrade.getUpgradeMajorVersion();
                    int l_minor = l_upgrade.getUpgradeMinorVersion();
                    // m_subVersion is the field inherited from UpgradeStep. Example: major 5,
                    // minor 1, sub-version 5 fails this test because 5 is not above 5, but passes
                    // the next because 5 > 4, so stepAddParameterPre5160 runs. 4.3 with
                    // sub-version 31 falls through to stepAddParameterPre4331.
                    if ( (l_major > 5) ||
                         ((l_major == 5) && (l_minor > 1)) ||
                         (((l_major == 5) && (l_minor == 1)) && (m_subVersion > 5) ))
                        {
                            l_upgrade.stepAddParameter(p_upgradeContext, l_paramName);
                        }
                    else if ( (l_major > 4) ||
                              ( (l_major == 4) && (l_minor > 3) ) ||
                              ( ( (l_major == 4) && (l_minor == 3) ) && (m_subVersion > 31) ) )
                        {
                            l_upgrade.stepAddParameterPre5160(p_upgradeContext, l_paramName);
                        }
                    else
                        {
                            l_upgrade.stepAddParameterPre4331(p_upgradeContext, l_paramName);
                        }
                }
            catch (SQLException l_sqle)
                {
                    // Only SQLException is printed and wrapped; NoValueException and
                    // InstallModelException from the calls pass through unchanged.
                    l_sqle.printStackTrace();
                    throw new InstallModelException("UPGRADE",
                                                    "Illegal parameter: '" + l_paramName + "'",
                                                    l_sqle);
                }
            
        }
}
