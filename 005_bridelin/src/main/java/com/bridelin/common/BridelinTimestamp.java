/*
 * Subclasses java.sql.Timestamp without adding state, and registers a version string with
 * ClassVersionCache when the class first loads.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

import java.sql.Timestamp;

/**
 * Our specific subclass of the java.sql.Timestamp class.
 */
public class BridelinTimestamp extends Timestamp
{
    /**
     * Takes milliseconds since the epoch, passed unchanged to Timestamp.
     */
    public BridelinTimestamp(long time) {
        super(time);
    }

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/BridelinTimestamp.java#20 $");
    }
}
