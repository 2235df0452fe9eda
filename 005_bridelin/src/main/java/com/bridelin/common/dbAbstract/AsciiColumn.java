/*
 * A string column that reports itself as not UTF-8 and is otherwise built exactly as StringColumn
 * is.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class AsciiColumn extends StringColumn {
    
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/AsciiColumn.java#15 $"); } //used for version tracking - DO NOT DELETE OR MODIFY THIS LINE

    public AsciiColumn(Nullable p_canBeNull, int p_position, DbVersion p_version) {
        super(p_canBeNull, p_position, p_version);
    }
    
    public AsciiColumn(int p_position, DbVersion p_version) {
		super(p_position, p_version);
	}

    /**
     * Returning false here is the only behaviour this class overrides from StringColumn.
     */
    @Override
    public boolean isUTF8() {
        return false;
    }
}
