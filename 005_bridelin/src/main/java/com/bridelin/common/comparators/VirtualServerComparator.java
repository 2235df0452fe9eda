package com.bridelin.common.comparators;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

import java.text.Collator;

/**
 * This class will compare two objects that implement the VirtualServer interface.
 */
public class VirtualServerComparator extends AbstractComparator {

    static {
        // Register header information with ClassVersionCache:
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/common/comparators/VirtualServerComparator.java,v 51.1 2005/11/15 01:02:46 asmith Exp $");
    }

    /** Class constructor. */
    public VirtualServerComparator() {
        // VirtualServer is looked up by name once and kept for later instances.
        super(virtualServerClass == null ?
            (virtualServerClass = classForName("com.bridelin.common.api.VirtualServer")) :
            virtualServerClass);
    }

    /**
     * This method will be invoked automagically from AbstractComparator if the passed in objects 
     * implement the VirtualServer interface.  
     *
     * This is where the actual object comparison magic happens.
     *
     * This method never returns null.
     */
     public int compare(VirtualServer p_vs1, VirtualServer p_vs2) {
        // Names are ordered with the default locale's collator, so results can vary with the
        // locale the server runs in.
        Collator l_collator = Collator.getInstance();
        return l_collator.compare(p_vs1.getName(), p_vs2.getName());
     }
     static Class virtualServerClass;
     static Class classForName(String className) {
         try {
             return Class.forName(className);
         } catch (ClassNotFoundException e) {
             throw new NoClassDefFoundError(e.getMessage());
         }
     }
}
