package com.bridelin.util.eventDump;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.util.api.ApirunUtility;

import java.util.LinkedHashMap;

/**
 The util that allows to dump the async events queue along with the entries queue of the search indexing thread. The result of
 dump usage is the report file being generated in the same location as the XSS log, which is supposed to be analyzed later.
*/
public class EventDump
{
    /** The enum, containing all available operations */
    public enum Operation
    {
        /**
        <ul>
            <li>name - dump</li>
            <li>description - dumps the WFS async events and search indexing thread queues into a report file</li>
        </ul>
        */
        OP_DUMP("dump", "dumps the WFS async event queue and the search index entry queue statistics into a file.");

        /**
        Sets mandatory fields of the operation.
        */
        private Operation(String p_actionName, String p_description)
        {
            m_actionName = p_actionName;
            m_description = p_description;
        }

        /**
        Returns name of the operation.

        @return - action name of the operation
        */
        String getActionName()
        {
            return m_actionName;
        }

        /**
        Returns description of the operation

        @return - description of the operation
        */
        String getDescription()
        {
            return m_description;
        }

        /**
        Returns operation by the given name.

        @param p_actionName - name of the operation to be returned.

        @return - operation by the given name if found, null otherwise.
        */
        public static Operation getOperationFromName(String p_actionName)
        {
            // Matching is exact and case-sensitive; a null or unknown name gives null.
            for (Operation l_operation : values())
            {
                if (l_operation.getActionName().equals(p_actionName))
                {
                    return l_operation;
                }
            }
            return null;
        }

        private String m_actionName = null;
        private String m_description = null;
    }

    private ApirunUtility m_script;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/eventDump/EventDump.java#7 $");
    }

    public EventDump(ApirunUtility p_script)
            throws InternalException
    {
        if (p_script == null)
            throw new InternalException("Script utility can not be null.");
        m_script = p_script;
    }

    /** Main method of EventDump utility **/
    public static void main(String[] p_args)
    {
        ApirunUtility l_script = new ApirunUtility("eventDump", 0, getUtilityUsage());
        ApirunUtility.ScriptResult l_result = ApirunUtility.ScriptResult.SUCCESS;
        try
        {
            addOptions(l_script);
            l_script.parseCommandLine(p_args);

            Operation l_operation = null;

            if (l_script.areArgsOk())
            {
                // A null result here is not an argument error; it reaches the else branch below
                // and is thrown as an unrecognized operation.
                l_operation = Operation.getOperationFromName(l_script.getActionOptionStringValue());
            }

            // Checked again because parsing or option lookup may have marked the arguments
            // invalid.
            if (l_script.areArgsOk())
            {
                if (l_operation == Operation.OP_DUMP)
                {
                    EventDump l_instance = new EventDump(l_script);
                    l_instance.proceed();
                }
                else
                {
                    // The null operation prints as "null" inside the quotes.
                    throw new InternalException("Unrecognized Operation: \"" + l_operation + "\"");
                }
            }
            // Checked last so that any path with bad arguments prints help and reports
            // ARGUMENT_ERROR.
            if (!l_script.areArgsOk())
            {
                l_script.printHelpAndError();
                l_result = ApirunUtility.ScriptResult.ARGUMENT_ERROR;
            }
        }
        catch (Exception l_e)
        {
            l_script.log(l_e);
            l_result = ApirunUtility.ScriptResult.EXCEPTION;
        }
        finally
        {
            // Always exits the JVM with the code from finishScript, including after an exception.
            System.exit(l_script.finishScript(l_result));
        }
    }

    /** Add all available options **/
    private static void addOptions(ApirunUtility p_script)
            throws BridelinException
    {
        // LinkedHashMap keeps the enum declaration order for the actions listed in help.
        LinkedHashMap<String, String> l_actions = new LinkedHashMap<String, String>(Operation.values().length);
        for (Operation l_operation : Operation.values())
        {
            l_actions.put(l_operation.getActionName(), l_operation.getDescription());
        }
        p_script.addActionOption(l_actions);
        p_script.addBridelinLogFileOption(ApirunUtility.Optionality.OPTIONAL);
    }

    /** @return a one line description of the Script **/
    private static String getUtilityUsage()
    {
        return "Dumps the WFS async event queue and the search index entry queue statistics into a file. The dump file is created in the same location as the Bridelin log.";
    }

    /** Proceed with the dump operation **/
    private void proceed()
            throws BridelinException
    {
        // The server must be running before the request can be sent; the dump itself is produced
        // by each server, not by this process.
        m_script.runServer();
        InternalAdminUtil.sendEventDumpRequestToAllServers();
    }
}
