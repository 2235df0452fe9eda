/*
 * An abstract SqlTable base with no members of its own. Constructing a subclass runs SqlTable's
 * constructor, which collects that subclass's declared static schema fields.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public abstract class TinyTable
    extends SqlTable
{

    // Automatically set values
    static
    {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/TinyTable.java#17 $" );
    }

    protected TinyTable()
    {
    }

}
