package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Column type for character large objects. The constructors only forward to init.
 */
public class ClobColumn extends Column {
    
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/ClobColumn.java#11 $"); } //used for version tracking - DO NOT DELETE OR MODIFY THIS LINE

    public ClobColumn(int p_position, DbVersion p_version) {
        init(p_position, p_version);
    }

    
    /**
     * This overload sets nullability explicitly in addition to position and version.
     */
    public ClobColumn(Nullable p_canBeNull, int p_position, DbVersion p_version) {
        init(p_canBeNull, p_position, p_version);
    }

}
