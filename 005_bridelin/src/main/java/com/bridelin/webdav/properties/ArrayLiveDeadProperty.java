package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.webdav.WebdavResource;

/**
 * Base class for live properties whose value is an array.
 */
public abstract class ArrayLiveDeadProperty extends WebdavPropertyImpl
{
    /**
     * Subclasses also report how many elements the value holds.
     */
    public ArrayLiveDeadProperty(PropertyDefinitionImpl p_propDef,
                                   WebdavResource p_resource)
    {
        super(p_propDef, p_resource);
    }

    /* Number of elements in the value. */
    abstract public int getArraySize();

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/ArrayLiveDeadProperty.java#8 $");
    }

}
