package com.bridelin.common.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.IntHashtable;

import java.util.Hashtable;
import java.util.Map;

/**
 * Holds all known namespaces and is the single place where namespaces are
 * looked up, either by name or by ID.
 */
public class NamespaceCache {

	/**
	 * Adds a namespace to the local cache
	 */
	protected synchronized static void addNamespace(Namespace p_namespace) {
		// The name map and the ID map must stay in step: find(String) and find(int) read different
		// maps, so a namespace put in only one is found only one way.
		m_namespaces.put(p_namespace.getName(), p_namespace);
		m_namespacesInts.put(p_namespace.getID(), p_namespace);
	}

	/**
	 * Finds a namespace by the String representation of that namespace. If the name
	 * does not exist in the cache, a <code>null</code> value is returned.
	 *
	 * @param p_namespaceName The string name or notation that identifies the namespace
	 */
	protected synchronized static Namespace find(String p_namespaceName) {
		// First we'll check to see if the Namespace matches a prebuilt one
		Namespace l_return = null;

		// check for a null passed in value
		if (p_namespaceName == null) {
			// A null name and an empty name both map to the same prebuilt namespace with ID -2.
			l_return = m_null;
		} else if (p_namespaceName.equals("DAV:")) {
			l_return = m_dav;
		} else if (p_namespaceName.equals("http://www.bridelin.com/namespaces/StorageServer")) {
			l_return = m_wfs;
		} else if (p_namespaceName.equals("http://www.bridelin.com/namespaces/custom/")) {
			l_return = m_webui;
		} else if (p_namespaceName.equals("http://www.bridelin.com/namespaces/StorageServer/acl/")) {
			l_return = m_acl;
		} else if (p_namespaceName.equals("http://schemas.xmlsoap.org/soap/encoding/")) {
			l_return = m_soapEncoding;
		} else if (p_namespaceName.equals("http://www.w3.org/2001/XMLSchema")) {
			l_return = m_xmlSchema;
		} else if (p_namespaceName.equals("http://www.w3.org/2001/XMLSchema-instance")) {
			l_return = m_xmlSchemaInst;
		// an empty namespace on the XML document
		} else if (p_namespaceName.length() == 0) {
			l_return = m_null;
		// It's a custom namespace
		} else {
			// Custom names are matched exactly as given, so a trailing slash or letter case makes
			// a different namespace.
			l_return = m_namespaces.get(p_namespaceName);
		}

		return l_return;
	}

	/**
	 * Finds a namespace by its ID.  If the ID is not known, a <code>null</code>
	 * value is returned.
	 *
	 * @param p_namespaceID The ID of the namespace
	 */
	protected synchronized static Namespace find(int p_namespaceID) {
		// The prebuilt IDs run from 0 down to -7, so custom namespaces are expected to use other
		// IDs; an added namespace with one of these IDs is never returned by ID.
		Namespace l_return = null;

		// We'll check for prebuilt namespace values, and if none is found, we'll check the
		// cache for any other existing reference
		if (p_namespaceID == 0)
			l_return = m_dav;
		else if (p_namespaceID == -1)
			l_return = m_wfs;
		else if (p_namespaceID == -4)
			l_return = m_webui;
		else if (p_namespaceID == -3)
			l_return = m_acl;
		else if (p_namespaceID == -2)
			l_return = m_null;
		else if (p_namespaceID == -5)
			l_return = m_soapEncoding;
		else if (p_namespaceID == -6)
			l_return = m_xmlSchema;
		else if (p_namespaceID == -7)
			l_return = m_xmlSchemaInst;
		else
			l_return = m_namespacesInts.get(p_namespaceID);

		return l_return;  // returns null if it doesn't exist
	}

/*
  The following two hashtables are keyed by the namespace name and the namespace ID
  respectively.  They hold all namespaces that are not prebuilt.
*/
	private static Map<String, Namespace>  m_namespaces = new Hashtable<String, Namespace>();
	private static IntHashtable<Namespace> m_namespacesInts = new IntHashtable<Namespace>();

	// The prebuilt namespace objects
	private static Namespace m_dav = new Namespace(0, "DAV:");
	/**
	 * Each prebuilt name and ID here must match the literals tested in both find methods, or a
	 * lookup by name and by ID return different objects.
	 */
	private static Namespace m_wfs = new Namespace(-1, "http://www.bridelin.com/namespaces/StorageServer");
	private static Namespace m_xmlSchema = new Namespace(-6, "http://www.w3.org/2001/XMLSchema");
	private static Namespace m_xmlSchemaInst = new Namespace(-7, "http://www.w3.org/2001/XMLSchema-instance");
	private static Namespace m_soapEncoding = new Namespace(-5, "http://schemas.xmlsoap.org/soap/encoding/");
	private static Namespace m_acl = new Namespace(-3, "http://www.bridelin.com/namespaces/StorageServer/acl/");
	private static Namespace m_webui = new Namespace(-4, "http://www.bridelin.com/namespaces/custom/");
	/**
	 * Prebuilt namespaces are never put in the maps, so they are reached only through the checks
	 * in the find methods.
	 */
	private static Namespace m_null = new Namespace(-2, "");

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/NamespaceCache.java#12 $");
    }

}
