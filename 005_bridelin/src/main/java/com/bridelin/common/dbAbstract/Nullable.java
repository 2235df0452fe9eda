/*
 * Single-instance marker type: the private constructor leaves NOT_NULL as the only instance, which
 * is passed to column constructors that take a Nullable.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public final class Nullable
    {
    static
    {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/Nullable.java#14 $" );
    }
    private Nullable()
	{
	}
  
    public static final Nullable NOT_NULL = new Nullable();
    }
