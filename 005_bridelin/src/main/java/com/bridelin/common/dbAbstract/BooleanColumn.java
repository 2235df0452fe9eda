package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Column type for boolean values. It is paired with BooleanConstraint, which limits stored values.
 */
public class BooleanColumn extends Column {
    
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/BooleanColumn.java#19 $"); } //used for version tracking - DO NOT DELETE OR MODIFY THIS LINE
    
    public BooleanColumn(int p_position, DbVersion p_version) {
        init(p_position, p_version);
    }

    
    /**
     * This overload sets nullability explicitly in addition to position and version.
     */
    public BooleanColumn(Nullable p_canBeNull, int p_position, DbVersion p_version) {
        init(p_canBeNull, p_position, p_version);
    }

}
