package com.bridelin.storageServer.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.installer.application.InstallAndBootTest;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.classification.ExpiredEntry;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Purges expired entries on a server installed into fresh databases and started behind its
 * licence check in this JVM.
 */
public class PurgeExpiredEntriesThreadTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        InstallAndBootTest.startBehindLicence("bridelin_purge", "bridelin_purge_docs");
    }

    private static void waitFor(ExpiredEntriesReportImpl p_report, int p_status) throws Exception
    {
        long l_until = System.currentTimeMillis() + 30000;
        while (p_report.getStatus() < p_status && System.currentTimeMillis() < l_until)
            Thread.sleep(100);
        assertTrue("status " + p_report.getStatus(), p_report.getStatus() >= p_status);
    }

    @Test
    public void theReportShowsWhatThePurgeDidWithEachEntry() throws Exception
    {
        Context l_admin = AdminUtil.getContextForAdmin("PurgeExpiredEntriesThreadTest");
        VirtualServer l_vm = VirtualServer.find("vm");
        String l_owner = l_admin.getContextUser().getPrincipalID();
        Parameters.getGlobalParameter(Parameters.CLASSIFICATION_ENABLED_FLAG).setParameterValue("TRUE", l_admin);
        ClassificationManager.enableClassification(l_vm, l_admin);
        FileSystem.createTopLevelDirectoryWithNorm(new CreateTopLevelDirectoryData(l_vm, "/old", "1", l_owner), FileSystem.UnicodeNorm.FAIL, l_admin);
        for (String l_name : new String[] { "a.txt", "b.txt" })
            FileSystem.createFile(new CreateFileData(l_vm, "/old", l_name, "text/plain", l_owner, new ByteArrayInputStream(new byte[] { 1 })), l_admin)
                .setExpirationTimestamp(new Timestamp(System.currentTimeMillis() - 86400000L));
        l_admin.commitContext();

        ExpiredEntriesReportImpl l_report = (ExpiredEntriesReportImpl) ClassificationManager.generateExpiredEntriesReport("/old", l_vm, l_admin);
        waitFor(l_report, 11);
        assertEquals(2, l_report.getExpiredEntries().length);
        // b.txt no longer expires when the purge runs
        ((FileSystemFile) FileSystem.findEntry(l_vm, "/old/b.txt", false, l_admin)).setExpirationTimestamp(null);
        l_admin.commitContext();
        l_report.purgeExpiredEntries(l_admin);
        waitFor(l_report, 13);
        for (ExpiredEntry l_entry : l_report.getExpiredEntries())
        {
            boolean l_purged = l_entry.getFullPathName().endsWith("/a.txt");
            assertEquals(l_entry.getFullPathName(), l_purged ? 25 : 22, l_entry.getStatus());
            assertEquals(l_purged ? null : ExpiredEntryImpl.ENTRY_IS_NOT_YET_EXPIRED_ERROR, ((ExpiredEntryImpl) l_entry).getMessageCode());
        }
        assertEquals(13, l_report.getStatus());
    }
}
