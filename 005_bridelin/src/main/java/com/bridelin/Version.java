/*
 * Holds four fixed version numbers and exposes them one by one and as dotted strings built once at
 * class initialization, giving "7.2.147" and "7.2.147.1312".
 */
package com.bridelin;

import com.bridelin.common.api.ClassVersionCache;

public class Version
{
	private static int m_v1 = 7;
	private static int m_v2 = 2;
	private static int m_v3 = 147;
	private static int m_v4 = 1312;

	/**
	 * Static initializers run top to bottom, so the number fields must stay declared above these
	 * strings that concatenate them.
	 */
	private final static String RELEASE_VERSION =m_v1 + "." + m_v2+ "." + m_v3;
	private final static String PATCH_VERSION = RELEASE_VERSION+"."+m_v4;

	public static String getReleaseVersion()
	{
		return (RELEASE_VERSION);
	}

	public static String getPatchVersion()
	{
		return (PATCH_VERSION);
	}

	public static int getV1() {
		return m_v1;
	}

	public static int getV2() {
		return m_v2;
	}

	public static int getV3() {
		return m_v3;
	}

       	public static int getV4() {
		return m_v4;
	}

  	static{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/Version.java#1989 $" );
  	}
}
