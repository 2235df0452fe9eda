package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Column type for binary large objects. The constructors only forward to init.
 */
public class BlobColumn extends Column {

    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/BlobColumn.java#17 $"); } //used for version tracking - DO NOT DELETE OR MODIFY THIS LINE
    
    public BlobColumn(int p_position, DbVersion p_version) {
        init(p_position, p_version);
    }

    
    /**
     * This overload sets nullability explicitly in addition to position and version.
     */
    public BlobColumn(Nullable p_canBeNull, int p_position, DbVersion p_version) {
        init(p_canBeNull, p_position, p_version);
    }
}
