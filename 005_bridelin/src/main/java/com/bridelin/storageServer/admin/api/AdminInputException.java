package com.bridelin.storageServer.admin.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.storageServer.api.Parameters;

import javax.servlet.http.HttpServletRequest;

/**
* For admins, a little different than a normal BridelinException in that the constructor takes only a message to be used by the programmer (for trace messages).  The
* constructor takes a message code which is looked up in the admin messages and hence translated to an actual message to be displayed to the user.
*<p>
* This class provides a message parameter so that the exception stack can contain descriptions for easier debugging.  if the message code provided is good, we will reuse content from messsages properties.
* if the message code is not good, the additional message content can still be useful.  if the user has a context, a message code is translated to a readable message.
*/
public class AdminInputException extends ContextException {

    /**
     * Stored apart from the already translated super message so getMessage and getMessageCode can
     * use it again in another language or bundle.
     */
    private String m_messageCode;
    private String [] m_formattingStrings;

    static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/api/AdminInputException.java#33 $");}

    public AdminInputException(String p_traceMessage, String p_messageCode, Context p_context) {
        this(p_traceMessage, p_messageCode, (String[])null, p_context);
    }

    public AdminInputException(String p_traceMessage, String p_messageCode, String[] p_formattingStrings, Context p_context) {
        this(p_traceMessage, p_messageCode, p_formattingStrings, (Exception)null, p_context);
    }

    public AdminInputException(String p_traceMessage, String p_messageCode, Exception p_e, Context p_context) {
        this(p_traceMessage, p_messageCode, (String[])null, p_e, p_context);
    }

    public AdminInputException(String p_traceMessage, String p_messageCode, String[] p_formattingStrings, Exception p_e, Context p_context) {
        // The message is translated once, at construction, in the context user's language and
        // appended after the trace message, e.g. "bad quota QUOTA_INVALID text". getLanguageCode
        // dereferences the context, so a null context fails here.
        super(p_traceMessage + " " + InternalAdminUtil.translateAdminString(getLanguageCode(p_context), p_messageCode, p_formattingStrings), p_e, p_context);
        m_messageCode = p_messageCode;
        m_formattingStrings = p_formattingStrings;
    } 

    /**
    * Where this exception is being passed back by a remote server request, pass in the HttpServletRequest and the
    * user has not context
    */
    public String getMessage(HttpServletRequest p_req) {
        // Retranslates for the request's language instead of reusing the context-language text
        // built in the constructor.
        if (m_formattingStrings == null) {
            return InternalAdminUtil.translateAdminString(p_req, m_messageCode);
        } else {
            return InternalAdminUtil.translateAdminString(p_req, m_messageCode, m_formattingStrings);
        }
    }

    /**
    * Returns the message code so that an interface can use it directly (say to use a different bundle).
    */
    public String getMessageCode() {
        return m_messageCode;        
    }    

    /**
    * get the language code for the user IN THIS CONTEXT
    * falls back to the default language if there is no context user or its language cannot be read
    */
    private static String getLanguageCode(Context p_context) {
        String l_languageCode;
        // getContextUser is called twice; a null user skips the lookup and goes straight to the
        // default language.
        if (p_context.getContextUser() != null) {
            try {
                l_languageCode = p_context.getContextUser().getLanguageCode();
            } catch (BridelinException l_e) {
                // A failed language lookup is treated like a missing one and ends up on the
                // default language below.
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
                l_languageCode = null;
            }
        } else {
            l_languageCode = null;
        }
        // Covers three cases: no context user, a lookup failure, or a user whose language code is
        // null.
        if (l_languageCode==null) {
            l_languageCode = Parameters.getDefaultLanguage();
        }
        return l_languageCode;
    }
}
