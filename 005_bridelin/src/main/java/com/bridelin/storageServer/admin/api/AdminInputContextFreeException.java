package com.bridelin.storageServer.admin.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.admin.InternalAdminUtil;

import javax.servlet.http.HttpServletRequest;

/**
* For admins, a little different than a normal BridelinException in that it does not require a calling context.  The message code is passed on
* untranslated; it is only translated when a request is supplied to getMessage.  A context should be used if it is available
* (use AdminInputException since this supports localization).
*/
public class AdminInputContextFreeException extends BridelinException {

    /**
     * Kept untranslated so getMessage can translate it later in the language of whatever request
     * is supplied.
     */
    private String m_messageCode;
    private String [] m_formattingStrings;

    static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/api/AdminInputContextFreeException.java#5 $");}

    /**
     * The trace message is accepted but never stored or passed on; only the message code reaches
     * the superclass, untranslated.
     */
    public AdminInputContextFreeException(String p_traceMessage, String p_messageCode, String[] p_formattingStrings, Exception p_e) {
        super(p_messageCode, p_e);
        m_messageCode = p_messageCode;
        m_formattingStrings = p_formattingStrings;
    }

    public AdminInputContextFreeException(String p_traceMessage, String p_messageCode, String[] p_formattingStrings) {
        this(p_traceMessage, p_messageCode, p_formattingStrings, null);
    } 

    /**
    * translates the message code (with the formatting strings, if any) using the language of the given request
    */
    public String getMessage(HttpServletRequest p_req) {
        // A null array selects the overload without formatting arguments; an empty array still
        // goes through the formatting overload.
        if (m_formattingStrings == null) {
            return InternalAdminUtil.translateAdminString(p_req, m_messageCode);
        } else {
            return InternalAdminUtil.translateAdminString(p_req, m_messageCode, m_formattingStrings);
        }
    }
}
