package com.bridelin.common.comparators.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.comparators.AbstractComparator;

import java.util.Comparator;

public class VirtualServerComparator extends AbstractComparator {

    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/comparators/api/VirtualServerComparator.java#2 $"); } //used for version tracking - DO NOT DELETE OR MODIFY THIS LINE
    /**
     * Creates a VirtualServerComparator
     * @see com.bridelin.common.api.VirtualServer
     */
    public VirtualServerComparator()
    {
        super(VirtualServer.class);
    }

    /**
     * Compares the virtual servers by name, currently using a {@link DefaultLocationComparator} to accomplish this.
     * 
     * @see com.bridelin.common.api.VirtualServer
     */
    public int compare(VirtualServer p_vs1, VirtualServer p_vs2)
    {
        // A new comparator is built on every call. A null server is passed on as a null name, so
        // null handling is left to DefaultLocationComparator.
        Comparator l_comparator = new DefaultLocationComparator();
        String l_vs1Name = p_vs1 == null ? null : p_vs1.getName();
        String l_vs2Name = p_vs2 == null ? null : p_vs2.getName();
        return l_comparator.compare(l_vs1Name, l_vs2Name);
    }

}
