/*
 * Checked exception built from a message or a wrapped exception, adding nothing to
 * InternalException but its own type.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

public class HotfixCheckException extends InternalException
{
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/HotfixCheckException.java#4 $"); }
    public HotfixCheckException(String p_msg) { super (p_msg); }
    public HotfixCheckException(Exception p_e) { super (p_e); }
}
