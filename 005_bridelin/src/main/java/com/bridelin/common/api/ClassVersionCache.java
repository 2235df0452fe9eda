package com.bridelin.common.api;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * This is a cache for the API classes for the purpose of version verification.
 * <p>
 * Every concrete class in the API must contain a static initialization block in the following form,
 * in order to add itself to this cache when it is loaded:<br>
 *
 * <code>
 * static {<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;ClassVersionCache.addClass(&quot;className3.0&quot;);<br>
 * }<br>
 * </code>
 *
 */

public class ClassVersionCache {

	/**
	 * Adds the class to the cache.
	 *
	 * @param p_classVersion Passed class version
	 * @return String The class version
	 */

	public static synchronized String addClass(String p_classVersion) {
		// Resolved before the cache entry is added, so the stack depth assumed by getCallingClass
		// stays at this method plus its caller.
		Class l_callingClass = getCallingClass();
		if(l_callingClass != null) {
			// When the calling class can't be determined, only the version string is kept, so
			// getLoadedClassNames may list fewer entries than printClasses prints.
			m_loadedClasses.add(l_callingClass.getName());
		}
		// Duplicates are not filtered; a version string passed twice is printed twice.
		m_classes.addElement (p_classVersion);
		return p_classVersion;
	}

	/**
	 * Prints out the classes currently in the cache
	 *
	 * @param p_out Output stream to print on
	 */

	public static synchronized void printClasses (PrintWriter p_out) {

		// Runs under the class lock, so no entry can be added while the list is being printed.
		Enumeration<String> l_e = m_classes.elements();

		while (l_e.hasMoreElements()) {
			String l_classVersion = l_e.nextElement();
			p_out.print (l_classVersion);
			p_out.println ();
		}

	}


	public static synchronized Set<String>  getLoadedClassNames() {
		// Returns a copy so callers can iterate without holding the class lock and can't change
		// the cache.
		Set<String> l_copy = new HashSet<String>();
		l_copy.addAll(m_loadedClasses);
		return l_copy;
	}

	/*
	 * prevent instantiation
	 */
	private ClassVersionCache() {
		super();
	}

	/**
	 * This is a non-standard/ suspect way to get the calling class of a Static usage.
	 * This does the job without does does a little bit more introspection than is allowed
	 * by the JDK.  This seems stable though and is only used for debug/ informational purposes
	 * in this instance.
	 * @return The class of the calling Static Class file (if successful), null otherwise.
	 */
	private static Class getCallingClass() {
		// Stays null on any failure, which addClass treats as "no class name to record".
		Class l_callingClass = null;
		try {
			//	This below is pretty much the only reasonable way to get the calling class in this case.
			final Class[] l_ctx = new SecurityManager() {
				// Overridden to make visible .
				protected Class[] getClassContext() {
					return super.getClassContext();
				}
			}.getClassContext();
			// This is all very non-standard but a bit of a show stopper for general development/ coding
			// activities.  If a problem occurs with this then it is fine to leave a null in here..
			l_callingClass = l_ctx[3];
			// Yup normally 3 is what it is for this(1), addClass(2), caller (3);
		} catch (Throwable l_ex) {
			// NO need to log this as it still should be on a % of the EDM class anyway...sigh
			CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",l_ex);
		}
		return l_callingClass;
	}



	//
	// VARIABLES
	//


	private static Vector <String> m_classes = new Vector <String> ();

	//We initially use the vector as the debug output.
	//This has one housekeeping requirement.  If the classes are statically unloaded with
	//code then they need to be handled in the code. Either not called or removed elsewhere.
	private static Set<String> m_loadedClasses = new HashSet<String>();

	 static {
		 // Registers this class itself; the field initializers above run first because static
		 // initializers execute in source order, so the collections already exist.
		 addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/ClassVersionCache.java#21 $");
	 }

}
