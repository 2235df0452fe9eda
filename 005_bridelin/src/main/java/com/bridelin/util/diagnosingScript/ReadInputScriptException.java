/*
 * Reports malformed or unrecognized diagnostic script input, as thrown by
 * DiagnosticSqlScript.parseStatements with a message quoting the bad value, optionally carrying an
 * IOException cause.
 */
package com.bridelin.util.diagnosingScript;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;

import java.io.IOException;

public class ReadInputScriptException extends BridelinException
{
    public ReadInputScriptException(String p_message)
    {
        super(p_message);
    }

    public ReadInputScriptException(String p_message, IOException p_cause)
    {
        super(p_message, p_cause);
    }


    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/diagnosingScript/ReadInputScriptException.java#3 $");
    }
}
