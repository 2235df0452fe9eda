package com.bridelin.common.comparators;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Class:  AbstractComparator
 *
 * This class serves as an abstract base class for comparators.  The concept for a comparator is this:
 *
 * * The constructor of the comparator takes the class that will be passed into the compare method that is used to sort the object.
 * * The comparator must define a method named compare that accepts as its parameters two classes of the class that is passed into the constructor.
 *
 * @see #compare(Object p_o1, Object p_o2)
 * @see #AbstractComparator(Class p_classToCompare)
 *
 */
public abstract class AbstractComparator implements Comparator<Object>
{
    // Static block to add the $Id string to the ClassVersionCache
    static{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/comparators/AbstractComparator.java#15 $");
    }

    /**
     * The class of the objects that will be compared.
     */
    private Class<?> m_classToCompare;

    /**
     * The method in the class metadata that will be called when comparing objects.  This method
     * must have the following signature:
     *
     * <PRE>
     * public int compare(X o1, X o2)
     * </PRE>
     *
     * @see #AbstractComparator(Class p_classToCompare)
     */
    private Method m_methodToCall;

    /**
     * Constructor of this comparator that is passed in the class that will be compared by the compare method.  This method
     * also searches for a method in the object's metadata that is called when comparing two objects.  This method is called
     * as follows:
     *
     * <PRE>
     * public int compare(Class p_o1, Class p_o2)
     * </PRE>
     *
     * @param p_classToCompare The class that will be cast and passed into the compare method of this class.  This parameter must not be null.
     * @exception IllegalStateException This exception is thrown if the method named compare(p_classToCompare, p_classToCompare) can't be found.
     */
    public AbstractComparator(Class<?> p_classToCompare)
    {
        m_classToCompare = p_classToCompare;

        try
        {
            // Looks the method up on the runtime subclass, so each subclass must declare a public
            // compare whose two parameter types are exactly the class passed in. A supertype or
            // subtype parameter does not match, and construction fails here.
            m_methodToCall = this.getClass().getMethod("compare", m_classToCompare, m_classToCompare);
        }
        catch(NoSuchMethodException l_nsme)
        {
            // The failure is logged before the throw, so the cause survives even if the caller
            // swallows the exception.
            XSSLog.logException(0, "AbstractComparator:59 - The method: 'compare(" + p_classToCompare.toString() + ", " + m_classToCompare.toString() + ")' doesn't exist.  This comparator is not usable.", l_nsme);
            throw new IllegalStateException("AbstractComparator:60 - The method: 'compare(" + p_classToCompare.toString() + ", " + m_classToCompare.toString() + ")' doesn't exist.  This comparator is not usable.");
        }//end of catch block on getMethod call

        return;
    }//end of constructor

    /**
     * public int compare(Object p_o1, Object p_o2)
     *
     * This method attempts to determine the ordering of the two objects p_o1 and p_o2 based on
     * a method called from the object's metadata.  This method looks for a method on the subclass
     * that has the following signature:
     *
     * <PRE>
     * public int compare(X o1, X o2);
     * </PRE>
     *
     * where X is the class that was passed into the constructor of this class.  This method
     * asserts that p_o1 and p_o2 are the same classes as the class that was passed into the
     * constructor of this comparator.  It then invokes that method.  The return value is the
     * value returned from the compare method that is called.
     *
     * Note that this compare method will not be called if the two values are references to the same
     * object.  Also note that null is never passed into this method.
     *
     * @see #AbstractComparator(Class p_classToCompare)
     */
    @Override
    public final int compare(Object p_o1, Object p_o2)
    {
        if (p_o1 == null || p_o2 == null)
        {
            throw new NullPointerException("AbstractComparator:46");
        }

        // Instances of subclasses of the configured class are accepted, because the check uses
        // isAssignableFrom rather than an exact class match.
        if (m_classToCompare.isAssignableFrom(p_o1.getClass()) == false || m_classToCompare.isAssignableFrom(p_o2.getClass()) == false)
        {
            throw new ClassCastException("AbstractComparator:48 - " + p_o1.getClass().getName() + " or " + p_o2.getClass().getName() + " is not the same class as " + m_classToCompare.getName());
        }

        //check to see if we got the same instance
        if (p_o1 == p_o2)
        {
            return 0;
        }

        Integer l_returnValue = null;

        try
        {
            // Reflection boxes the int result as an Integer. A checked exception thrown by the
            // subclass, such as BridelinException, arrives here wrapped.
            l_returnValue = (Integer)m_methodToCall.invoke(this, new Object[]{p_o1, p_o2});
        }
        catch(InvocationTargetException l_ite)
        {
            // Logs the subclass's own exception rather than the reflection wrapper, then rethrows
            // unchecked because Comparator.compare cannot declare checked exceptions.
            XSSLog.logException(0, "AbstractComparator:88 Compare Method generated exception ", l_ite.getTargetException());
            throw new IllegalStateException("AbstractComparator:89 - the compare method generated an error.  See the log for details.");
        }//end of catch InvocationTargetException
        catch(IllegalAccessException l_iae)
        {
            XSSLog.logException(0, "AbstractComparator:91", l_iae);
            throw new IllegalStateException("AbstractComparator:92 - the compare method generated an error.  See the log for details.");
        }//end of catch IllegalAccessException

        // Cannot be null here: both failure paths above throw, and the target method returns a
        // primitive int.
        return l_returnValue.intValue();
    }//end of compare(Object, Object) method

}//end of AbstractComparator class
