/*
 * A ContextException subclass carrying a Context and an optional message, registering its version
 * string with ClassVersionCache on class load.
 */
package com.bridelin.storageServer.api.userTemplates;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class NotHomeDirectoryTemplateException extends ContextException
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/userTemplates/NotHomeDirectoryTemplateException.java#12 $");
    }

    /**
     * Both constructors delegate to ContextException; this one passes no message text.
     */
    public NotHomeDirectoryTemplateException(Context p_ctx)
    {
        super(p_ctx);
    }
    public NotHomeDirectoryTemplateException(String p_s, Context p_ctx)
    {
        super(p_s, p_ctx);
    }

} // end class NotHomeDirectoryTemplateException
