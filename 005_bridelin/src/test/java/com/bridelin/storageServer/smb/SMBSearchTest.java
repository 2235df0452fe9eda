package com.bridelin.storageServer.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.installer.application.InstallAndBootTest;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.starla.smb.server.SMBSrvFileInfo;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Maps and searches SMB paths on a server installed into fresh databases and started behind its
 * licence check in this JVM.
 */
public class SMBSearchTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        InstallAndBootTest.startBehindLicence("bridelin_smb", "bridelin_smb_docs");
    }

    /** Creates the top-level directory on the server, with a file of each given name. */
    private static void folder(VirtualServer p_vs, Context p_admin, String p_folder, String... p_names) throws Exception
    {
        String l_owner = p_admin.getContextUser().getPrincipalID();
        FileSystem.createTopLevelDirectoryWithNorm(new CreateTopLevelDirectoryData(p_vs, p_folder, "1", l_owner), FileSystem.UnicodeNorm.FAIL, p_admin);
        for (String l_name : p_names)
            FileSystem.createFile(new CreateFileData(p_vs, p_folder, l_name, "text/plain", l_owner, new ByteArrayInputStream(new byte[] { 1 })), p_admin);
        p_admin.commitContext();
    }

    @Test
    public void aPathMappedOnOneVirtualServerDoesNotChangeTheMappingOnAnother() throws Exception
    {
        Context l_admin = AdminUtil.getContextForAdmin("SMBSearchTest");
        VirtualServer.addNewVirtualServer("other");
        VirtualServer l_vm = VirtualServer.find("vm");
        VirtualServer l_other = VirtualServer.find("other");
        folder(l_vm, l_admin, "/docs", "a.txt");
        folder(l_other, l_admin, "/docs", "a.txt", "A.TXT");
        PathMapper l_pm = new PathMapper();
        l_pm.map(l_vm, "/docs/A.TXT", l_admin);
        assertEquals("/docs/a.txt", l_pm.getMappedEntryName());
        l_pm.map(l_other, "/docs/A.TXT", l_admin);
        assertEquals("/docs/A.TXT", l_pm.getMappedEntryName());
        l_admin.rollbackContext();
    }

    @Test
    public void aSearchGivesBackItsDatabaseConnection() throws Exception
    {
        Context l_admin = AdminUtil.getContextForAdmin("SMBSearchTest");
        VirtualServer l_vm = VirtualServer.find("vm");
        folder(l_vm, l_admin, "/list", "b.txt");
        JDBCConnectionPool l_pool = JDBCConnectionPool.getJDBCConnectionPool(
            ((DirectoryEntry) FileSystem.findEntry(l_vm, "/list/b.txt", false, l_admin)).getDocstoreName());
        l_admin.rollbackContext();
        int l_before = l_pool.getUsedConnections();
        SMBSearchContext l_search = new SMBSearchContext(l_admin.getContextUser(), new SMBBridelinDeviceContext("list", l_vm, "/list"));
        l_search.initSearch(l_vm, "/list/*", 0);
        assertEquals(l_before, l_pool.getUsedConnections());
        SMBSrvFileInfo l_info = new SMBSrvFileInfo();
        assertTrue(l_search.nextFileInfo(l_info));
        assertEquals("b.txt", l_info.getFileName());
        l_admin.rollbackContext();
    }
}
