package com.bridelin.common.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.Property;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Cache of the dead properties of one InternalPropertyOwner at one version.
 * Properties are loaded lazily from the database in two phases: regular dead
 * properties first, then indexed dead properties.</p>
 *
 * <p>The cache also tracks the namespaces used by its properties.</p>
 */
public class PropertyCache {

	private InternalPropertyOwner m_owner;
	private int                   m_versionNumber;
	private boolean               m_isLoadedFromDB;
	private boolean               m_isIndexedLoaded;
	private Map<PropertyID, DeadProperty> m_properties;
	private Set<Namespace>               m_propExternalNamespaces;
    private Set<Namespace>               m_propInternalNamespaces;

    /*********************************************************************
     ******* P U B L I C   M E T H O D S
     *********************************************************************/

	/*
	 * Looks for the property in the local cache and if it isn't there, tries to load it
	 * from the database.
	 */
	public DeadProperty find(PropertyID p_propID, Context p_context) throws StorageServerException {
		// A miss in the cache may only mean the properties have not been loaded yet, so loading is
		// tried before returning null.
		DeadProperty l_return = internalFind(p_propID);
		if (l_return == null) {

// Properties are loaded in two phases: regular properties first, then indexed properties.

			if (!m_isLoadedFromDB)
				loadPropertiesFromDB(p_context);
			l_return = m_properties.get(p_propID);
			if (l_return == null) {
				// The indexed phase runs only when the regular phase did not have the property, so
				// a lookup of a regular property never loads the indexed ones.
				if (!m_isIndexedLoaded)
					loadIndexedPropertiesFromDB(p_context);
				l_return = m_properties.get(p_propID);
			}
		}

		return l_return;
	}

	/**
	 * Returns all of the dead properties in the system as an array, either including
	 * internal properties or not.
	 *
	 * @param p_returnNonReadOutsideAPI If true we return all properties, if false we only return ones marked as externally readable.
	 */
	public Property[] getProperties(boolean p_returnNonReadOutsideAPI, Context p_context) throws StorageServerException {
		// Both phases must be loaded before copying, otherwise the array would hold only what
		// earlier lookups happened to bring in.
		if (!m_isLoadedFromDB)
			loadPropertiesFromDB(p_context);
		if (!m_isIndexedLoaded)
			loadIndexedPropertiesFromDB(p_context);
		if (p_returnNonReadOutsideAPI) {
			Property[] l_return = new Property[m_properties.size()];
			m_properties.values().toArray(l_return);
			return l_return;
		} else {
			List<Property> l_vec = new ArrayList<Property>();
			Iterator<DeadProperty> l_e = m_properties.values().iterator();
			while (l_e.hasNext()) {
				Property l_next = l_e.next();
				// Only properties whose definition is marked readable outside the API are
				// returned; the rest are left out, not replaced.
				if (l_next.getPropertyDefinition().isReadableOutsideAPI())
					l_vec.add(l_next);
			}
			return l_vec.toArray(new Property[l_vec.size()]);
		}
	}

	public Set<IndexedDeadProperty> getIndexedProperties(Context p_context) throws StorageServerException {
		// Only the indexed phase is loaded here; regular properties appear in the scan only if
		// already loaded, but they are filtered out by type anyway.
		if (!m_isIndexedLoaded)
			loadIndexedPropertiesFromDB(p_context);

		Set<IndexedDeadProperty> l_return = new HashSet<IndexedDeadProperty>();

		Iterator<DeadProperty> l_e = m_properties.values().iterator();
		while (l_e.hasNext()) {
			PropertyImpl l_next = l_e.next();
			if (l_next instanceof IndexedDeadProperty)
				l_return.add((IndexedDeadProperty)l_next);
		}

		return l_return;
	}

	/*********************************************************************
	 ******* C O N S T R U C T O R
	 *********************************************************************/
	/**
	 * @param p_owner InternalPropertyOwner associated to this cache
	 * @param p_versionNumber Version number of the version to associate with this cache
	 **/
	public PropertyCache(InternalPropertyOwner p_owner, int p_versionNumber) {
		m_owner = p_owner;
		m_versionNumber = p_versionNumber;
		m_properties = new Hashtable<PropertyID, DeadProperty>();
		m_propExternalNamespaces = new HashSet<Namespace>(10);
		// m_isIndexedLoaded and m_propInternalNamespaces keep their defaults of false and null;
		// the value namespaces are built on first use in getNamespacesUsed.
		m_isLoadedFromDB = false;
	}

	/*
	 * Adds the property to the local cache
	 */
	public void addPropertyToCache(DeadProperty p_prop) {
		m_properties.put(((PropertyDefinitionImpl)p_prop.getPropertyDefinition()).getPropertyID(), p_prop);
		// The property's name namespace is recorded on add but not dropped on removal, so the set
		// can hold namespaces no longer used.
		m_propExternalNamespaces.add(((PropertyDefinitionImpl)p_prop.getPropertyDefinition()).getPropertyID().getNamespace());
	}

	/*
	 * Removes a property from the local cache
	 */
	public void removePropertyFromCache(PropertyID p_prop) {
		m_properties.remove(p_prop);
	}
	/* 
	 * internal local cache find:
	 */
	protected DeadProperty internalFind(PropertyID p_propID) {
		return m_properties.get(p_propID);
	}
	/*
	 * Loads the properties of this owner/version from the database
	 */
	private void loadPropertiesFromDB(Context p_context) throws StorageServerException {
		if (!m_isLoadedFromDB && m_owner.mayHaveDeadProperties()) {
			DeadProperty.loadDeadProperties(m_owner, this, null, p_context);
		}
		// The flag is set even when the owner cannot have dead properties, so the check on the
		// owner runs once and later calls skip loading.
		m_isLoadedFromDB = true;
	}

	/*
	 * Loads the indexed properties of this owner/version from the database
	 */
	private void loadIndexedPropertiesFromDB(Context p_context) throws StorageServerException {
		// Version -1 never loads indexed properties, yet is still marked loaded, so indexed
		// lookups on it always find only what was added by hand.
		if (!m_isIndexedLoaded && m_owner.mayHaveDeadProperties() && (m_versionNumber != -1)) {
			IndexedDeadProperty.loadDeadProperties(m_owner, this, p_context);
		}
		m_isIndexedLoaded = true;

	}

    /********************************************************************
    *******         M A I N T E N A N C E   M E T H O D S
    *********************************************************************/

	/*
	 * Returns the version number associated with this property cache object
	 */
	public int getVersionNumber() {
		return m_versionNumber;
	}

	/*
	 * Returns the namespaces used by the properties in this object: the namespaces of the
	 * property names and the namespaces found in the property values.  The value namespaces
	 * are collected once and then kept.
	 */
	public Set<Namespace> getNamespacesUsed(Context p_context) throws StorageServerException {
		if (!m_isLoadedFromDB)
			loadPropertiesFromDB(p_context);
		// The value namespaces are gathered once; properties added or changed afterwards are not
		// reflected in this part of the result.
		if (m_propInternalNamespaces == null) {
			m_propInternalNamespaces = new HashSet<Namespace>(10);
			// Cycle over the set and build the other list
			Iterator<DeadProperty> l_enum = m_properties.values().iterator();
			while (l_enum.hasNext()) {
				PropertyImpl l_prop = l_enum.next();
				m_propInternalNamespaces.addAll(l_prop.getPropertyValueNamespaces());
			}
		}
		// We combine everything into one list
		Set<Namespace> l_allNames = new HashSet<Namespace>(m_propInternalNamespaces);
		l_allNames.addAll(m_propExternalNamespaces);
		return l_allNames;
	}

	public void updateVersionProperties(int p_oldVersionNumber, int p_newVersionNumber, Context p_context) throws StorageServerException {
		// A cache for version -1 is left alone: nothing is written to the database and the version
		// number stays -1.
		if (m_versionNumber == -1) {
			return;
		}
		// The database is updated before the version number changes, so if the call throws, the
		// cache keeps its old version.
		DeadProperty.updateVersionProperties(m_owner, p_newVersionNumber, p_oldVersionNumber, p_context);
		m_versionNumber = p_newVersionNumber;
	}

	/*
	 * Copies all of the properties stored in this version to another version
	 */
	public void copyVersionProperties(int p_oldVersionNumber, int p_newVersionNumber, Context p_context) throws StorageServerException {
		if (m_versionNumber == -1) {
			return;
		}
		// The cache moves to the new version after the copy, while the loaded properties stay in
		// memory unchanged.
		DeadProperty.copyVersionProperties(m_owner, p_oldVersionNumber, p_newVersionNumber, p_context);
		m_versionNumber = p_newVersionNumber;
	}

	public void setIndexLoaded(boolean p_set) {
		// Setting a load flag to true without loading makes later lookups trust the cache as
		// complete; setting it to false lets the next lookup load again.
		m_isIndexedLoaded = p_set;
	}

	public boolean isDBLoaded() {
		return m_isLoadedFromDB;
	}

	public void setDBLoaded(boolean p_set) {
		m_isLoadedFromDB = p_set;
	}

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/PropertyCache.java#11 $");
    }
}
