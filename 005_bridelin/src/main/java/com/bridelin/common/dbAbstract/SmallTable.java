/*
 * An abstract table base that adds nothing to SqlTable. Its empty constructor still runs
 * SqlTable's reflective collection of the concrete subclass's static fields.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public abstract class SmallTable
        extends SqlTable {
    static {
        ClassVersionCache.addClass(
                "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/SmallTable.java#16 $");
    }

    protected SmallTable() {
    }
}
