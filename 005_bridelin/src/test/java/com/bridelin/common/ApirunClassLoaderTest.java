package com.bridelin.common;

import static org.junit.Assert.assertTrue;

import com.bridelin.installer.application.InstallAndBootTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The command-line tools start through ApirunClassLoader: without a home it refuses, with one it
 * loads the named tool, which answers a missing option with its own usage message.
 */
public class ApirunClassLoaderTest
{
    @Test
    public void toolStartsThroughTheLoaderOrRefusesWithoutHome() throws Exception
    {
        String l_noHome = InstallAndBootTest.run("bridelin", "", ApirunClassLoader.class.getName(), "com.bridelin.fileSystem.ResetDirectorySizes");
        assertTrue(l_noHome, l_noHome.startsWith("exit 1\n"));
        assertTrue(l_noHome, l_noHome.contains("Bridelin.Home must be set to run API."));

        File l_home = Files.createTempDirectory("home").toFile();
        assertTrue(new File(l_home, "wfs-7.2/lib").mkdirs());
        String l_tool = InstallAndBootTest.run("bridelin", "", "-DBridelin.Home=" + l_home, "-DBridelin.Version=7.2",
                                               ApirunClassLoader.class.getName(), "com.bridelin.fileSystem.ResetDirectorySizes");
        assertTrue(l_tool, l_tool.contains("Missing required option: a"));
        assertTrue(l_tool, l_tool.contains("usage: resetDirectorySizes"));
    }
}
