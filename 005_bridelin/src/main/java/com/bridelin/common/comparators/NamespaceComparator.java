package com.bridelin.common.comparators;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;

/**
 *
 * This comparator orders Namespace objects by their names.
 *
 */
public class NamespaceComparator extends AbstractComparator
{

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/comparators/NamespaceComparator.java#13 $");
    }//end of static block


    /**
     * Constructor of this comparator that is passed in the class that will be compared by the compare method.
     *
     */
    public NamespaceComparator()
    {
        // Binds the reflective lookup to compare(Namespace, Namespace) below; renaming or retyping
        // that method makes this constructor throw IllegalStateException.
        super(Namespace.class);

        return ;
    }//end of constructor

    /**
     * public int compare(Namespace p_Namespace1, Namespace p_Namespace2)
     *
     * This method compares the names of the namespaces specified
     */
    public int compare(Namespace p_Namespace1, Namespace p_Namespace2)
    {
        // Plain String ordering, which is case sensitive and locale independent. A null name
        // throws NullPointerException.
        return (p_Namespace1.getName().compareTo(p_Namespace2.getName()));
    }//end of compare(Namespace, Namespace)

}//end of NamespaceComparator
