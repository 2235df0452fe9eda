package com.bridelin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The command-line tools start through ApirunClassLoader: without a home it refuses, with one it
 * loads the named tool, which answers a missing option with its own usage message.
 */
public class ApirunClassLoaderTest
{
    private static String[] run(String... p_args) throws Exception
    {
        List<String> l_command = new ArrayList<String>();
        l_command.add(System.getProperty("java.home") + "/bin/java");
        l_command.add("-cp");
        l_command.add(System.getProperty("java.class.path"));
        for (String l_arg : p_args)
            l_command.add(l_arg);
        Process l_process = new ProcessBuilder(l_command).redirectErrorStream(true).start();
        String l_out = new String(l_process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] { String.valueOf(l_process.waitFor()), l_out };
    }

    @Test
    public void toolStartsThroughTheLoaderOrRefusesWithoutHome() throws Exception
    {
        String[] l_noHome = run(ApirunClassLoader.class.getName(), "com.bridelin.fileSystem.ResetDirectorySizes");
        assertEquals("1", l_noHome[0]);
        assertTrue(l_noHome[1], l_noHome[1].contains("Bridelin.Home must be set to run API."));

        File l_home = Files.createTempDirectory("home").toFile();
        assertTrue(new File(l_home, "wfs-7.2/lib").mkdirs());
        String[] l_tool = run("-DBridelin.Home=" + l_home, "-DBridelin.Version=7.2",
                              ApirunClassLoader.class.getName(), "com.bridelin.fileSystem.ResetDirectorySizes");
        assertTrue(l_tool[1], l_tool[1].contains("Missing required option: a"));
        assertTrue(l_tool[1], l_tool[1].contains("usage: resetDirectorySizes"));
    }
}
