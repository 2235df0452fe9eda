package com.bridelin.installer.application;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

/**
 * Test helper, run in its own JVM: the steps of the installer's full install that follow its
 * licence question (global schema, then a document store), answered from standard input.
 */
public class InstallBehindLicence
{
    private static void step(String p_name, Class<?>[] p_types, Object... p_args) throws Exception
    {
        Method l_method = BridelinInstaller.class.getDeclaredMethod(p_name, p_types);
        l_method.setAccessible(true);
        l_method.invoke(null, p_args);
    }

    public static void main(String[] p_args) throws Exception
    {
        System.setProperty("Bridelin.Home", p_args[0]);
        BufferedReader l_reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        step("initModel", new Class<?>[] { ResourceBundle.class },
             ResourceBundle.getBundle("com.bridelin.installer.messages.installerPrompts"));
        step("initGlobals", new Class<?>[] { BufferedReader.class, String.class }, l_reader, p_args[0]);
        step("readInPropertiesFile", new Class<?>[0]);
        step("doGlobalSchemaInstall", new Class<?>[0]);
        step("writePropertiesFile", new Class<?>[0]);
        step("doDocumentStoreInstall", new Class<?>[0]);
        System.exit(0);
    }
}
