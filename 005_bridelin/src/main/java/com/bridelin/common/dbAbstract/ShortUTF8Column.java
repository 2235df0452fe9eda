/*
 * A ShortStringColumn variant that reports its text as UTF-8. The constructors only forward to the
 * superclass, so size and every other setting come from there.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class ShortUTF8Column extends ShortStringColumn {
    static {
        ClassVersionCache.addClass(
                "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/ShortUTF8Column.java#15 $");
    }

    public ShortUTF8Column(Nullable p_canBeNull, int p_position,
                           DbVersion p_version) {
        super(p_canBeNull, p_position, p_version);
    }

    public ShortUTF8Column(int p_position, DbVersion p_version) {
        super(p_position, p_version);
    }

    /**
     * Constant true; this override is the only behavior the class changes.
     */
    public boolean isUTF8() {
        return true;
    }
}
