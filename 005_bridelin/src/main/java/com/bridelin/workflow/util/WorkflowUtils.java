package com.bridelin.workflow.util;

import com.bridelin.common.OutputStreamUTF8Writer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.graph.exe.ComplexProcessQuery;
import com.bridelin.workflow.graph.exe.ProcessInstance;
import com.bridelin.workflow.graph.exe.ProcessQuery;
import com.bridelin.workflow.graph.exe.ProcessQueryCriterion;
import com.bridelin.workflow.graph.exe.RuntimeSessionJet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 
   A helper class with various common utilities used in the workflow 
   user interface.
  */
public class WorkflowUtils
{
    /**
     * Registers this file's revision string with the version cache once, when the class is loaded.
     */
    static
    {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/util/WorkflowUtils.java#19 $" );
    }

    /**
       Writes a read-only activity definition to system output in
       an XML format.
       @param p_def A read-only activity definition
     */
    public static void printActivity( ActivityDefinition p_def ) throws IOException, WorkflowException
    {
        // Output goes to standard output encoded as UTF-8. The writer is flushed but not closed,
        // so System.out stays open.
        OutputStreamWriter l_outw = new OutputStreamUTF8Writer( System.out );
        ActivityDefinitionXMLWriter l_writer = new ActivityDefinitionXMLWriter( l_outw );
        l_writer.writeActivity( p_def );
        l_writer.flush();
    }

    /**
       Writes a process instance activity definition to system output in
       an XML format.
       @param p_act A process instance activity
     */
    public static void printActivity( Activity p_act ) throws IOException, WorkflowException
    {

        // Same as the definition overload, but renders a running process instance activity rather
        // than a read-only definition.
        OutputStreamWriter l_outw = new OutputStreamUTF8Writer( System.out );
        ActivityXMLWriter l_writer = new ActivityXMLWriter( l_outw );
        l_writer.writeActivity( p_act );
        l_writer.flush();
    }

    /**
       Produces an XML description of a workflow activity.
       @param p_def A read-only activity definition
       @return A descriptive XML string, or an empty string on an I/O error.
     */
    public static String activityToString( ActivityDefinition p_def ) throws WorkflowException
    {
        // An IOException is swallowed and turned into an empty string, so callers cannot tell a
        // failed write from an empty result. WorkflowException still propagates.
        try
        {
            StringWriter l_stringWriter = new StringWriter();
            ActivityDefinitionXMLWriter l_writer = new ActivityDefinitionXMLWriter( new PrintWriter( l_stringWriter ) );

            l_writer.writeActivity( p_def );

            l_writer.flush();
            // The flush must come first so that text buffered in the PrintWriter reaches the
            // StringWriter before its buffer is read.
            return l_stringWriter.getBuffer().toString();
        }
        catch ( IOException l_ex )
        {
            return "";
        }
    }

    /**
       Produces an XML description of a process instance activity.
       @param p_act A process instance activity
       @return A descriptive XML string, or an empty string on an I/O error.
     */
    public static String activityToString( Activity p_act ) throws WorkflowException
    {
        // Mirrors the definition overload: IOException becomes an empty string, and
        // WorkflowException propagates.
        try
        {
            StringWriter l_stringWriter = new StringWriter();
            ActivityXMLWriter l_writer = new ActivityXMLWriter( new PrintWriter( l_stringWriter ) );

            l_writer.writeActivity( p_act );

            l_writer.flush();
            return l_stringWriter.getBuffer().toString();
        }
        catch ( IOException l_ex )
        {
            return "";
        }
    }

    /**
       Logs a workflow exception.
       @param p_exception The workflow exception raised by a workflow
       method call.
       @param p_threadName Name of the calling thread; not used.
     */
    public static void logWorkflowException( WorkflowException p_exception, String p_threadName )
    {
        // The thread name is ignored; only the exception is passed to the log.
        XSSLog.logException( 53, "WorkflowUtils:115", p_exception );
    }

    /**
     * Replaces workflow data entry ids.
     *
     * @param p_invalidEntryId the invalid entry ID to replace in workflow variables. null accepted.
     * @param p_newEntryId the entry ID to use instead of the invalid. should not be null, or
     * there is no reason to replace anything
     * @param p_session the session used to access workflow instances
     * @return list of instance IDs, where ID was replaced
     */
    public static List<String> replaceEntryIdInWorkflowData( String p_invalidEntryId, String p_newEntryId, RuntimeSessionJet p_session ) throws WorkflowException
    {
        // One subquery holds two criteria: the run state and a "document" variable equal to the
        // old entry ID.
        ComplexProcessQuery l_query = p_session.createProcessQuery();
        ProcessQuery        l_subq = l_query.addSubquery();

        ProcessQueryCriterion l_runCrit = l_subq.addCriterion();
        l_runCrit.isRunning( false );

        // The match is by variable name "document". A null old ID is still wrapped as a string
        // value, as the javadoc allows.
        l_subq.addCriterion()
              .varValueEquals( "document",
                               new VariableValue[]{ ValueFactory.createStringValue( p_invalidEntryId ) },
                               ProcessQueryCriterion.SEARCH_BY_NAME );

        // The same query runs twice, once for non-running and once for running instances, by
        // flipping the shared criterion. The set removes any instance returned by both runs.
        Set<String> l_insts = new HashSet<String>(); 
        String[] l_res = p_session.findProcessInstances( l_query );
        l_insts.addAll( Arrays.asList( l_res ) );
        // Mutating the criterion after the first call changes the query object itself, so the
        // second find sees running instances only.
        l_runCrit.isRunning( true );
        l_res = p_session.findProcessInstances( l_query );
        l_insts.addAll( Arrays.asList( l_res ) );

        List<String> l_result = new ArrayList<String>();
        // Iteration follows HashSet order, so the returned ID list has no defined ordering.
        for ( String l_instId : l_insts )
        {
            // replace invalid entryID
            ProcessInstance l_inst = p_session.loadProcessInstance( l_instId );
            // The "document" variable is overwritten in every matched instance. Each replaced ID
            // is reported exactly once.
            l_inst.getVariableContext().setVariable( "document", ValueFactory.createStringValue( p_newEntryId ) );
            l_result.add( l_instId );
        }

        return l_result;
    }

}
