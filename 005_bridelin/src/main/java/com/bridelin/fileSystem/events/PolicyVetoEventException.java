package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.VetoEventException;

/** This Exception is used to veto Policy events because of a failed Policy
 *  evaluation.  The fields of this Exception define what HTTP error
 *  response should be sent for the vetoed action.
 */
public class PolicyVetoEventException extends VetoEventException
{
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/PolicyVetoEventException.java#12 $");
    }

    /**
     * Constructor
     *
     * @param p_msg
     * @param p_event
     * @param p_responseCode the HTTP response code to be used for the vetoed event's response
     * @param p_responseBody the HTML body string to be used in the vetoed event's response
     * @param p_responseType the client media interface type
     * @param p_context
     */
    public PolicyVetoEventException(String p_msg, FileSystemEvent p_event,
                                    int p_responseCode, String p_responseBody, int p_responseType,
                                    Context p_context)
    {
        // The response fields are stored exactly as given, with no range check on the code or
        // type, and the body may be null.
        super(p_msg, p_event, p_context);
        m_responseCode = p_responseCode;
        m_responseBody = p_responseBody;
        m_responseType = p_responseType;
    }

    /**
     * Constructor.
     * Response Code will be set to 403 FORBIDDEN
     * and will use the given p_msg String as the response body
     *
     * @param p_msg
     * @param p_event
     * @param p_context
     */
    public PolicyVetoEventException(String p_msg, FileSystemEvent p_event, Context p_context)
    {
        super(p_msg, p_event, p_context);
        // The default response is 403, and the same value is written into the title and body of
        // the HTML page built below.
        m_responseCode = 403;
        // The value 2 is passed through unchanged as the client media interface type, and callers
        // read it back through getResponseType.
        m_responseType = 2;
        // The message is inserted into the HTML without escaping, so any markup in p_msg ends up
        // in the response body exactly as given.
        m_responseBody =
            "<html><title>Error " + m_responseCode + "</title>" +
            "<body>" +
            "\nError: " + m_responseCode + "\n<p><p>" +
            p_msg + "</p></p>" +
            "\n</body></html>";
    }

    public int getResponseCode() {
        return m_responseCode;
    }
    public String getResponseBody() {
        return m_responseBody;
    }
    public int getResponseType() {
        return m_responseType;
    }
    private int m_responseCode;
    private String m_responseBody;
    private int m_responseType;
}
