package com.bridelin.storageServer.migration;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * Various utility methods for migration
 */
public class MigrationUtil
{
    private static final String IS_IMPORT_TRANSACTION="isImportTransaction";
    
    static
    {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/migration/MigrationUtil.java,v 1.5 2007/01/30 22:22:23 bdeveloper Exp $");
    }

    /**
     * Returns true if the context has been marked as an import transaction.
     * @param p_context the context to check
     * @return true if the context has been marked as an import transaction
     */
    public static boolean isImportTransaction(Context p_context)
    {
        // Only whether the key is present matters; any non-null value marks an import transaction.
        String l_value = (String)p_context.getTransactionalData().get(IS_IMPORT_TRANSACTION);
        if (l_value == null)
            return false;
        else
            return true;
    }

    /**
     * Encode the CDATA tag string. The only problem is when text contains ]]>
     * Replaces that with ]]&gt; (all cases)
     */
    public static String escapeCDATA(String p_str)
    {
        if(p_str == null) return p_str;
        // The pattern is a regular expression, so the brackets are escaped; a null input comes
        // back unchanged.
        return p_str.replaceAll("\\]\\]>","]]&gt;");
    }

    /**
     * Unencode the CDATA tag string. Reverse of escapeCDATA
     * Replaces that with ]]> (all cases)
     */
    public static String unescapeCDATA(String p_str)
    {
        if(p_str == null) return p_str;
        // Text that held a literal "]]&gt;" before escaping also turns into "]]>" here, so the
        // round trip does not always give back the input.
        return p_str.replaceAll("\\]\\]&gt;","]]>");
    }
}
