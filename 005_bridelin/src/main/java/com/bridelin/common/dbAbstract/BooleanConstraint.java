package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Limits a column to the two flag values Y and N.
 */
public class BooleanConstraint extends ValueConstraint {
    
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/BooleanConstraint.java#14 $"); } //used for version tracking - DO NOT DELETE OR MODIFY THIS LINE

    public BooleanConstraint(Column p_column) {
        // Uppercase single letters are the only values accepted.
        super(p_column, new String[] { "Y", "N"});
    }

}
