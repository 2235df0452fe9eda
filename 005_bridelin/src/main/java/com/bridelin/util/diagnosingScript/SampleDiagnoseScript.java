/*
 * Sample script built on DiagnosticSqlScript that reads one statement per input line. It runs the
 * parent's parsed statements and checks first, then adds its own output: two local files copied to
 * the output, a single-value select, an insert and a delete run through outputSqlQuery, and a full
 * table dump after switching to docstore "1".
 */
package com.bridelin.util.diagnosingScript;

import com.bridelin.common.api.ClassVersionCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SampleDiagnoseScript extends DiagnosticSqlScript
{
    @Override
    public boolean isVersionSupported(int p_v1, int p_v2, int p_v3, int p_v4)
    {
        return true;
    }

    @Override
    public SeparationMethod getInputStatementsSeparator()
    {
        // Each input line is a statement, unlike the parent's blocks separated by empty lines.
        return SeparationMethod.LINE_BREAK;
    }

    @Override
    public boolean databaseAcceptedByScript(DatabaseType p_database)
    {
        return true;
    }

    @Override
    public void runDiagnostics() throws Exception
    {

        // Parsing and checks run first, so a rejected database or version stops the run before the
        // sample sections.
        super.runDiagnostics();

        List<File> l_files = new ArrayList<>();
        // Relative paths, resolved against the process working directory.
        File l_file = new File("somefile");
        l_files.add(l_file);
        l_file = new File("otherfile");
        l_files.add(l_file);
        copyFilesToOutput("These are my beloved files:", l_files);


        addHeadingToIndexHtml("One result sample");
        startNewStatementResults("one result sample", "one_result_sample.htm", true);
        String l_select = "SELECT A from TEST where B>10";
        String[] l_result = getOneStringValueUsingSelect(l_select);
        outputText("Result: " + Arrays.toString(l_result));


        String l_insert = "INSERT INTO TEST (A, B) VALUES ('ohohohioo', 12)";
        outputSqlQuery("hulala", l_insert, getMaxRows(), getMaxValueLength());

        String l_delete = "DELETE FROM TEST WHERE B = 25";
        outputSqlQuery("hulala22", l_delete, getMaxRows(), getMaxValueLength());

        changeDocstore("1");
        outputSqlQuery("XYF_URLS", "SELECT * FROM XYF_URLS", getMaxRows(), getMaxValueLength());
    }

    @Override
    public boolean useInputFile()
    {
        return true;
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/diagnosingScript/SampleDiagnoseScript.java#3 $");
    }
}
