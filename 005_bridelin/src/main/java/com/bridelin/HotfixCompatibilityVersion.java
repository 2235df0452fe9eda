/*
 * Exposes a static list of compatible version numbers, which starts empty, and registers an
 * identifier string with ClassVersionCache when the class loads.
 */
package com.bridelin;

import com.bridelin.common.api.ClassVersionCache;

public class HotfixCompatibilityVersion
{
    public static int[] getCompatibleVersion3List()
    {
       return m_hfCompatibleV3List;
    }

    private static int[] m_hfCompatibleV3List = new int[0];

  	static{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/HotfixCompatibilityVersion.java#4 $" );
  	}
}
