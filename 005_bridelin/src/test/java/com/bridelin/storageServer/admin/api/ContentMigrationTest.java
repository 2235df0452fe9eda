package com.bridelin.storageServer.admin.api;

import static org.junit.Assert.assertNotNull;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.installer.application.InstallAndBootTest;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Migrates local folders into a server installed into fresh databases and started behind its
 * licence check in this JVM.
 */
public class ContentMigrationTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        InstallAndBootTest.startBehindLicence("bridelin_migration", "bridelin_migration_docs");
    }

    @Test
    public void entriesWithInvalidNamesAreSkippedAndTheRestIsMigrated() throws Exception
    {
        File l_source = Files.createTempDirectory("source").toFile();
        Files.write(new File(l_source, "a:b.txt").toPath(), "x".getBytes());
        new File(l_source, "d:e").mkdir();
        Files.write(new File(l_source, "d:e/f.txt").toPath(), "z".getBytes());
        new File(l_source, "sub").mkdir();
        Files.write(new File(l_source, "sub/c.txt").toPath(), "y".getBytes());
        Context l_admin = AdminUtil.getContextForAdmin("ContentMigrationTest");
        VirtualServer l_vm = VirtualServer.find("vm");
        FileSystem.createTopLevelDirectoryWithNorm(new CreateTopLevelDirectoryData(l_vm, "/target", "1",
            l_admin.getContextUser().getPrincipalID()), FileSystem.UnicodeNorm.FAIL, l_admin);
        l_admin.commitContext();

        new ContentMigration(l_source.getPath(), "/target", new ByteArrayOutputStream(), l_vm, l_admin, null,
            ContentMigration.CHANGELASTMODIFIEDTOCURRENT, 0L, false).migrateTree();

        assertNotNull(DirectoryEntry.find(l_vm, "/target/sub/c.txt", true, (ContextImpl) l_admin));
    }
}
