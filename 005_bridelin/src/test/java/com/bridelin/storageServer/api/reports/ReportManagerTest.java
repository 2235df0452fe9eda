package com.bridelin.storageServer.api.reports;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.installer.application.InstallAndBootTest;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.security.api.roles.Role;
import com.bridelin.storageServer.security.api.roles.RolesManager;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saves reports on a server installed into fresh databases and started behind its licence check
 * in this JVM.
 */
public class ReportManagerTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        InstallAndBootTest.startBehindLicence("bridelin_reports", "bridelin_reports_docs");
    }

    /** A context of a new user "reporter", who may run reports. */
    private static Context reporter() throws Exception
    {
        Context l_admin = AdminUtil.getContextForAdmin("ReportManagerTest");
        VirtualServer l_vm = VirtualServer.find("vm");
        UserBase l_user = PrincipalManager.createUnregisteredUser("reporter", "vm", InternalUser.encryptPassword("secret12"),
            "Reporter", null, null, null, null, null, null, l_admin.getContextUser().getPrincipalID());
        PrincipalManager.registerUser(l_user.getPrincipalID(), l_user.getRegisterUserToken());
        Role l_role = RolesManager.createRole("reporters", "", RolesManager.NOT_PROTECTED_ROLE, l_vm, l_admin);
        l_role.addAbility(RolesManager.findAbility(ReportManager.XY_ABILITY_TO_RUN_REPORTS, l_vm, l_admin), RolesManager.IGNORE_ROLE_PERMISSIONS, l_admin);
        l_role.addPrincipalID(l_user.getPrincipalID(), RolesManager.IGNORE_ROLE_PERMISSIONS, l_admin);
        l_admin.commitContext();
        return ContextFactory.create(PrincipalManager.findUser(l_user.getPrincipalID()), null);
    }

    @Test
    public void aFirstReportOfATypeThatCannotBeSavedIsRefused() throws Exception
    {
        Context l_context = reporter();
        try
        {
            try
            {
                ReportManager.save(ReportManager.getReportInstance(ReportManager.ROLES_AND_ABILTIES_REPORT, "roles", VirtualServer.find("vm")), l_context);
                fail("a roles report was saved");
            }
            catch (StorageServerException expected)
            {
            }
            assertNull(ReportManager.getSavedReportNames(l_context));
        }
        finally
        {
            l_context.rollbackContext();
        }
    }
}
