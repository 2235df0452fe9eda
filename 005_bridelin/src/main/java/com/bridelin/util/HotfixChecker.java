package com.bridelin.util;

import com.bridelin.HotfixCompatibilityVersion;
import com.bridelin.HotfixVersion;
import com.bridelin.Version;
import com.bridelin.common.HotfixCheckException;
import com.bridelin.common.api.ClassVersionCache;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * This class provides a method for checking if hotfix versions are compatible with
 * the installed version.
 */

public class HotfixChecker {

	/**
	 * The name of the class representing the HotfixVersion.
	 */
	private static final String HOTFIX_CLASS = "com/bridelin/HotfixVersion.class";

	static {
		ClassVersionCache.addClass(
				"$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/util/HotfixChecker.java#1 $");
	}

	/**
	 * Check if the packaged hotfixes are compatible with the installed version.
	 * This check is performed by verifying the version number recorded in HotfixVersion
	 * 
	 * @throws HotfixCheckException On error in hotfix check
	 */
	public static void checkInstalledHotfixes() throws HotfixCheckException {
		try {
			// Find all HotfixVersion classes available
			ClassLoader l_classLoader = HotfixChecker.class.getClassLoader();
			assert(l_classLoader != null);

			// The resources are gathered but only the single loaded HotfixVersion class is
			// actually checked below.
			Enumeration<URL> l_resources = l_classLoader.getResources( HOTFIX_CLASS );

			List<URL> l_hotfixResources = new ArrayList<URL>();
			while( l_resources.hasMoreElements() ) {
				URL l_resource = l_resources.nextElement();
				l_hotfixResources.add( l_resource );
			} // while( hasMoreElements() )

			checkResourceAgainstCurrentVersion();

		} catch( IOException l_e ) {
			throw new HotfixCheckException(l_e);
		} 
		
	}

	/**
	 * Verify that the Hotfix version is compatible with the installed version (from Version)
	 * @throws HotfixCheckException if the version found is not compatible 
	 */
	private static void checkResourceAgainstCurrentVersion() throws HotfixCheckException {
		// Same release: the hotfix must be at least the installed fourth version number; an equal
		// or newer one is accepted.
		if (HotfixVersion.getReleaseVersion().equals( Version.getReleaseVersion())) {
			// If the main release V4 version in the patch is less then installed version
			// then we are actually installing an earlier hotfix for the current version
			if( Version.getV4() > HotfixVersion.getV4() ) {
				throw new HotfixCheckException( "Hotfix patch release version too low, expected at least "
					+ Version.getV4() + " got " + HotfixVersion.getV4() + "." );
			}
		} else {
			// Allow differing v3 if the version is listed as compatible.
			if (HotfixVersion.getV1() == Version.getV1() && HotfixVersion.getV2() == Version.getV2()) {
				int l_v3array[] = HotfixCompatibilityVersion.getCompatibleVersion3List();
				for(int l_v3:l_v3array)
					if (l_v3 == Version.getV3())
						return;
				throw new HotfixCheckException( "Hotfix main release version ("	+ HotfixVersion.getReleaseVersion() + ") is not compatible " +
					"with installed version. (" + Version.getReleaseVersion() + ")");
			}
			// Reached when the first or second number differs; no compatibility list applies then.
			throw new HotfixCheckException( "Hotfix main release version does not match, expected "
				+ Version.getReleaseVersion() + " got " + HotfixVersion.getReleaseVersion() + "." );
		}
	}

}
