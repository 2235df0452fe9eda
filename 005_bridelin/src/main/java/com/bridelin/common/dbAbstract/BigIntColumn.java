package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Column type for big integers. The constructors only pass position, version and nullability to
 * init.
 */
public class BigIntColumn extends Column {
    
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/BigIntColumn.java#17 $"); } //used for version tracking - DO NOT DELETE OR MODIFY THIS LINE

    public BigIntColumn(int p_position, DbVersion p_version) {
        init(p_position, p_version);
    }

    
    /**
     * This overload lets the column set nullability explicitly.
     */
    public BigIntColumn(Nullable p_canBeNull, int p_position, DbVersion p_version) {
        init(p_canBeNull, p_position, p_version);
    }

}
