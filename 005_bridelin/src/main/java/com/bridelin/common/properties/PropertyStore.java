/*
 * Keeps one owner's dead properties in two kinds of PropertyCache: a single non-versioned cache
 * made in the constructor, and versioned caches created lazily per owner version in
 * m_versionPropertyCaches. Each read first calls optimizationToLoadTwoPropertyCaches, so that one
 * DeadProperty.loadDeadProperties pass fills the current versioned cache and the non-versioned
 * cache together. Every shown add path ends in internalAddProperty, which locks the owner with a
 * flag check, checks permissions and duplicates, picks the cache from the definition's
 * isVersioned, creates the property, caches it, sets the owner's may-have flag and fires an event.
 * Deletes lock the owner, delete, drop the entry from the matching cache and fire a removal event.
 */
package com.bridelin.common.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EntryMissingException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.BigDecimalArrayProperty;
import com.bridelin.storageServer.properties.api.BigDecimalProperty;
import com.bridelin.storageServer.properties.api.BooleanArrayProperty;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.DuplicatePropertyDefinitionException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.storageServer.properties.api.ShortStringProperty;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.properties.api.StringProperty;
import com.bridelin.storageServer.properties.api.TimestampArrayProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;
import com.bridelin.util.IntHashtable;
import com.bridelin.util.XSSLog;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Set;

public class PropertyStore
{
	/**
	 * Owner whose version number, flags, lock and events drive every cache and write here;
	 * subclasses can reach it directly.
	 */
	protected InternalPropertyOwner m_propertyOwner;
	/**
	 * Holds properties whose definition is not versioned; it is shared by all versions of the
	 * owner and lives as long as this store.
	 */
	private PropertyCache m_nonVersionedProperties;


	public InternalPropertyOwner getPropertyOwner(){
		return m_propertyOwner;
	}

	/**
	 * p_returnNonReadOutsideAPI is passed unchanged to both caches, so here it decides whether
	 * properties not readable outside the API are included; no owner-level permission check is
	 * made.
	 */
	public Property[] internalGetProperties(boolean p_returnNonReadOutsideAPI, Context p_context) throws StorageServerException{
		optimizationToLoadTwoPropertyCaches(p_context);

		Property[] l_nonVersionedProps = m_nonVersionedProperties.getProperties(p_returnNonReadOutsideAPI, p_context);
		Property[] l_versionedProps = getVersionedProperties(p_context).getProperties(p_returnNonReadOutsideAPI, p_context);

		// When one side is empty, the other cache's array is returned as it is, without a copy.
		if (l_nonVersionedProps.length == 0){
			return l_versionedProps;
		}
		if (l_versionedProps.length == 0){
			return l_nonVersionedProps;
	    }

		// Non-versioned properties come first, e.g. 2 non-versioned and 3 versioned give length 5,
		// with indexes 0..1 non-versioned and 2..4 versioned.
		Property[] l_return = new Property[l_nonVersionedProps.length + l_versionedProps.length];
		System.arraycopy(l_nonVersionedProps, 0, l_return, 0, l_nonVersionedProps.length);
		System.arraycopy(l_versionedProps, 0, l_return, l_nonVersionedProps.length, l_versionedProps.length);
		return l_return;
	}

	/**
	 * Returns the union of the namespaces used by both caches, built by adding the versioned
	 * cache's set into the set from the non-versioned cache.
	 */
	public Set<Namespace> getPropertyNamespaces(Context p_context) throws StorageServerException{
		optimizationToLoadTwoPropertyCaches(p_context);

		Set<Namespace> l_return = m_nonVersionedProperties.getNamespacesUsed(p_context);
		l_return.addAll(getVersionedProperties(p_context).getNamespacesUsed(p_context));
		return l_return;
	}


	/**
	 * Returns null instead of throwing for a null definition, a missing property, or, when
	 * p_checkPermissions is set, an owner or property that may not be read.
	 */
	public Property getProperty(PropertyDefinition p_propDef, boolean p_checkPermissions, Context p_context) throws StorageServerException
	{
         //check to see if we can bypass all the hassle from not being able to read the props:
		 if (p_checkPermissions && !m_propertyOwner.arePropertiesReadableOnPropertyOwner()){
			 return null;
		 }

		 if (p_propDef==null){
			 return null; //can't find it, so don't throw error, just return null
		 }

		 optimizationToLoadTwoPropertyCaches(p_context);

		 // The versioned cache is checked first, so if the same property ID were present in both
		 // caches the versioned one would be returned.
		 Property l_return = getVersionedProperties(p_context).find(((PropertyDefinitionImpl)p_propDef).getPropertyID(), p_context);
		 if (l_return == null){
			 l_return = m_nonVersionedProperties.find(((PropertyDefinitionImpl)p_propDef).getPropertyID(), p_context);
		}

		 if (l_return==null){
			 return null;
		  }

		 // With checks on, a property not readable outside the API is reported as absent rather
		 // than as an error.
		 if (p_checkPermissions){
			 if (l_return.getPropertyDefinition().isReadableOutsideAPI()){
                 return l_return;
			 }
			 else{
                 return null;
			 }
		 }
		 else{
			 return l_return;
		 }
	}

	/**
	 * With permission checks on, an owner whose properties are unreadable gives an empty array,
	 * not null.
	 */
	public Property[] getProperties(boolean p_checkPermissions, Context p_context)
	throws StorageServerException
	{

		if (p_checkPermissions){
			 if (! m_propertyOwner.arePropertiesReadableOnPropertyOwner()){
				 return new Property[0];
			 }
		}

      // The flag is inverted: checking permissions passes false so hidden properties are filtered
      // out, while not checking passes true so all are returned.
      return internalGetProperties(!p_checkPermissions, p_context);

	}

	/**
	 * Adds a property by ID, looking up or creating its dead definition first, then delegating to
	 * the definition-based add.
	 */
	public Property addProperty(PropertyID p_propID,
								 int p_datatype,
								 String p_value,
								 String p_xmlLang,
								 Set<Namespace> p_extraNamespaces,
								 boolean p_checkPermissions,
								 Context p_context)
			throws PropertyException, StorageServerException,
			   UnsupportedPropertyException, DuplicatePropertyException,
			   PropertyWriteException, PropertyValueFormatException,
			   InvalidPropertyValueException{
		if (p_propID == null){
			throw new StorageServerException("DirectoryEntry:89 - no property id", p_context);
		}

		// IDs listed as unsupported WebDAV properties are rejected before any definition lookup or
		// storage work.
		if (UnsupportedWebdavPropertyDefinition.find(p_propID) != null){
			throw new UnsupportedPropertyException(p_propID, p_context);
		}

		// An ID that has a live definition cannot also hold a dead property, so it is reported as
		// a duplicate.
		if (PropertyDefinitionImpl.getLivePropertyDefinition(p_propID) != null){
			throw new DuplicatePropertyException(p_context);
		}

		int l_datatype = p_datatype;
//fall back from the XML data type when extra namespaces are given
		if (l_datatype == 1 && (p_extraNamespaces != null && p_extraNamespaces.size() != 0)){
			l_datatype = 0;
		}

		try{
			DeadPropertyDefinition l_deadPropDef = DeadPropertyDefinition.findDeadDefinition(p_propID, p_context);

			if (l_deadPropDef == null){
				// When no definition exists for the ID yet, one is created with the possibly
				// adjusted datatype, so the first add of a new ID also registers its definition.
				l_deadPropDef = DeadPropertyDefinition.createPropertyDefinition(p_propID.getNamespaceName(), p_propID.getPropertyName(), l_datatype,  true, true, true, true, false, false, false, null,  p_context);
			}

			return addProperty(l_deadPropDef, p_value, p_xmlLang, p_extraNamespaces, p_checkPermissions, p_context);
		}
		catch (InternalException l_ie){
			throw new StorageServerException("PropertyStore:114", l_ie, p_context);
		}
		catch (DuplicatePropertyDefinitionException l_dde){
			throw new DuplicatePropertyException("PropertyStore:118", p_context);
		}
	   }


	/**
	 * A null definition gives NullPointerException here, unlike the StorageServerException raised
	 * for null deeper in the add path.
	 */
	public Property addProperty(PropertyDefinition p_propDef, String p_value, boolean p_checkPermissions, Context p_context)
            throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {

		 if (p_propDef == null){
			 throw new NullPointerException();
		 }

		 // Only dead definitions can be added through this method; any other definition is treated
		 // as already present and rejected.
		 if (!(p_propDef instanceof DeadPropertyDefinition)) {
			 throw new DuplicatePropertyException("DirectoryEntry:1010", p_context);
		 }

		return addProperty((DeadPropertyDefinition)p_propDef, p_value, null, null, p_checkPermissions, p_context);
	}


	/**
	 * Explicitly try to add a DeadProperty for the given DeadPropertyDefinition.
	 */
	public Property addProperty(DeadPropertyDefinition p_propDef, String p_value, String p_valueLang, Set<Namespace> p_extraNamespaces, boolean p_checkPermissions, Context p_context)
	throws PropertyException, StorageServerException,
		   UnsupportedPropertyException, DuplicatePropertyException,
		   PropertyWriteException, PropertyValueFormatException,
		   InvalidPropertyValueException
	{

	    return internalAddProperty(p_propDef, p_value, p_valueLang, p_extraNamespaces, p_checkPermissions, true, p_context);
	}



 /**
  * Each typed adder casts the definition to DeadPropertyDefinition without the instanceof check
  * used above, so a non-dead definition ends in ClassCastException; the result cast succeeds only
  * if internalCreate returns the subclass that matches the definition's datatype.
  */
 public StringProperty addStringProperty(PropertyDefinition p_propDef, String p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {

	 return (StringProperty) internalAddProperty((DeadPropertyDefinition)p_propDef, p_value, null, null, p_checkPermissions, true, p_context);
 }

 public StringArrayProperty addStringArrayProperty(PropertyDefinition p_propDef, String[] p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {

	 return (StringArrayProperty) internalAddProperty((DeadPropertyDefinition)p_propDef, p_value, null, null, p_checkPermissions, true, p_context);
 }

 public ShortStringProperty addShortStringProperty(PropertyDefinition p_propDef, String p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {

	 return (ShortStringProperty) internalAddProperty((DeadPropertyDefinition)p_propDef, p_value, null, null, p_checkPermissions, true, p_context);
 }

 public ShortStringArrayProperty addShortStringArrayProperty(PropertyDefinition p_propDef, String[] p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {

	 return (ShortStringArrayProperty) internalAddProperty((DeadPropertyDefinition)p_propDef, p_value, null, null, p_checkPermissions, true, p_context);
 }

 public LongProperty addLongProperty(PropertyDefinition p_propDef, Long p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {

	 return (LongProperty) internalAddProperty((DeadPropertyDefinition)p_propDef, p_value, null, null, p_checkPermissions, true, p_context);
 }

 public LongArrayProperty addLongArrayProperty(PropertyDefinition p_propDef, Long[] p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {

	 return (LongArrayProperty) internalAddProperty((DeadPropertyDefinition)p_propDef, p_value, null, null, p_checkPermissions, true, p_context);
 }

 public BigDecimalProperty addBigDecimalProperty(PropertyDefinition p_propDef, BigDecimal p_value,boolean p_checkPermissions,  Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {

	 return (BigDecimalProperty) internalAddProperty((DeadPropertyDefinition)p_propDef, p_value, null, null, p_checkPermissions, true, p_context);
 }

 public BigDecimalArrayProperty addBigDecimalArrayProperty(PropertyDefinition p_propDef, BigDecimal[] p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {

	 return (BigDecimalArrayProperty) internalAddProperty((DeadPropertyDefinition)p_propDef, p_value, null, null, p_checkPermissions, true, p_context);
 }

 public BooleanProperty addBooleanProperty(PropertyDefinition p_propDef, Boolean p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {

	 return (BooleanProperty) internalAddProperty((DeadPropertyDefinition)p_propDef, p_value, null, null, p_checkPermissions, true, p_context);
 }

 public BooleanArrayProperty addBooleanArrayProperty(PropertyDefinition p_propDef, Boolean[] p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {

	 return (BooleanArrayProperty) internalAddProperty((DeadPropertyDefinition)p_propDef, p_value, null, null, p_checkPermissions, true, p_context);
 }

 public TimestampProperty addTimestampProperty(PropertyDefinition p_propDef, Timestamp p_value,boolean p_checkPermissions,  Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {

	 return (TimestampProperty) internalAddProperty((DeadPropertyDefinition)p_propDef, p_value, null, null, p_checkPermissions, true, p_context);
 }

 public TimestampArrayProperty addTimestampArrayProperty(PropertyDefinition p_propDef, Timestamp[] p_value,boolean p_checkPermissions,  Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {

	 return (TimestampArrayProperty) internalAddProperty((DeadPropertyDefinition)p_propDef, p_value, null, null, p_checkPermissions, true, p_context);
 }

 /**
  * Unlike the other typed adders, this one passes the language and extra namespaces through to
  * internalAddProperty.
  */
 public XmlDeadProperty addXmlProperty(PropertyDefinition p_propDef, String p_value, String p_valueLang, Set<Namespace> p_extraNamespaces, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {

	 return (XmlDeadProperty) internalAddProperty((DeadPropertyDefinition)p_propDef, p_value, p_valueLang, p_extraNamespaces, p_checkPermissions, true, p_context);
 }

	public ClobDeadProperty addClobProperty(PropertyDefinition p_propDef, String p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {

		 return (ClobDeadProperty) internalAddProperty((DeadPropertyDefinition)p_propDef, p_value, null, null, p_checkPermissions, true, p_context);
	}

	public BlobDeadProperty addBlobProperty(PropertyDefinition p_propDef, byte[] p_value, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
		 return (BlobDeadProperty) internalAddProperty((DeadPropertyDefinition)p_propDef, p_value, null, null, p_checkPermissions, true, p_context);
	}

	/**
	 * Same as the byte[] variant, but the stream is handed to internalAddProperty as the value.
	 */
	public BlobDeadProperty addBlobProperty(PropertyDefinition p_propDef, InputStream p_stream, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException {
		 return (BlobDeadProperty) internalAddProperty((DeadPropertyDefinition)p_propDef, p_stream, null, null, p_checkPermissions, true, p_context);
	}


/**
 * Only DeadProperty instances can be deleted; any other property gives PropertyWriteException
 * whether or not permissions are checked.
 */
public void deleteProperty(Property p_prop, boolean p_checkPermissions, Context p_context) throws PropertyException, PropertyWriteException, StorageServerException{

	if (p_prop==null){
		throw new StorageServerException("DirectoryEntry:854", p_context);
	}

	if (p_prop instanceof DeadProperty){
		if (p_checkPermissions){
		    (m_propertyOwner).canWritePropertiesToPropertyOwner();
			// With checks on, a definition not writeable outside the API blocks the delete before
			// the owner is locked.
			if (!(p_prop.getPropertyDefinition().isWriteableOutsideAPI())){
				throw new PropertyWriteException(p_prop, p_context);
			}
		}
	}
	else{
		throw new PropertyWriteException(p_prop, p_context);
	}

	// The owner is locked before the stored property is deleted and the cache is changed, matching
	// the order used by the add path.
	m_propertyOwner.lockOwner(p_context);

	((DeadProperty)p_prop).delete(getVersionedProperties(p_context).getIndexedProperties(p_context), p_context);
	DeadPropertyDefinition l_propDef = (DeadPropertyDefinition) ((PropertyImpl)p_prop).getPropertyDefinition();
	PropertyID l_propID = l_propDef.getPropertyID();

	// The cache is chosen by the definition's isVersioned flag, the same rule internalAddProperty
	// uses to choose where the property was cached.
	if (l_propDef.isVersioned()){
		getVersionedProperties(p_context).removePropertyFromCache(l_propID);
	}
	else{
		m_nonVersionedProperties.removePropertyFromCache(l_propID);
	}

	// The removal event is fired only after the store and the cache have both been updated.
	m_propertyOwner.throwPropRemovedEvent((PropertyDefinitionImpl)p_prop.getPropertyDefinition());

}



/**
 * Only the non-versioned cache is built here; versioned caches are created on demand by
 * getVersionedProperties.
 */
public PropertyStore(InternalPropertyOwner p_owner)
{
	m_propertyOwner = p_owner;
	// The non-versioned cache gets version number -1, which is the version number that
	// non-versioned properties are created and deleted under.
	m_nonVersionedProperties = new PropertyCache(m_propertyOwner, -1);
}



/**
 * Both version helpers act only on the cache of the owner's current version, creating it first if
 * needed.
 */
public void updateVersionProperties(int p_oldVersionNumber, int p_newVersionNumber, Context p_context) throws StorageServerException{
getVersionedProperties(p_context).updateVersionProperties(p_oldVersionNumber, p_newVersionNumber, p_context);
}
public void copyVersionProperties(int p_oldVersionNumber, int p_newVersionNumber, Context p_context) throws StorageServerException{
getVersionedProperties(p_context).copyVersionProperties(p_oldVersionNumber, p_newVersionNumber, p_context);
}
/**
 * The owner's current version is read on every call, so after the version changes a new empty
 * cache is created and stored, and older caches stay in the table.
 */
public PropertyCache getVersionedProperties(Context p_context) throws StorageServerException{
int l_currentVersion = m_propertyOwner.getCurrentVersionForProperties();
PropertyCache l_return = m_versionPropertyCaches.get(l_currentVersion);
if (l_return == null){
	l_return = new PropertyCache(m_propertyOwner, l_currentVersion);
	m_versionPropertyCaches.put(l_currentVersion, l_return);
}
return l_return;
}



/**
 * The p_isAdd flag only controls whether the add event is fired; every caller in this class passes
 * true.
 */
public Property internalAddProperty(DeadPropertyDefinition p_propDef,
									Object p_value,
									String p_valueLang,
									Set<Namespace> p_extraNamespaces,
									boolean p_checkPermissions,
									boolean p_isAdd,
									Context p_context) throws
               PropertyException, StorageServerException,
               UnsupportedPropertyException,
               DuplicatePropertyException,
               PropertyValueFormatException, InvalidPropertyValueException{

	// Locking comes first so that the permission and duplicate checks and the creation below all
	// happen while the owner is locked.
	lockOwnerWithCheck(p_context);

	commonAddPropertySetup(p_propDef, p_checkPermissions, p_context);

	// need the versioned or non-versioned prop cache
	PropertyCache l_propCache = m_nonVersionedProperties;
	// Versioned definitions go to the cache for the owner's current version, all others to the
	// shared non-versioned cache.
	if (p_propDef.isVersioned()){
		l_propCache = getVersionedProperties(p_context);
	}

//check for an inconsistent hasDeadProperty flag on directory entries
	if (m_propertyOwner instanceof DirectoryEntry && (!m_propertyOwner.mayHaveDeadProperties() || ((DirectoryEntry)m_propertyOwner).wasHasDeadPropFlagWrong())){
		DirectoryEntry l_ownerEntry = (DirectoryEntry) m_propertyOwner;
		// A true result means the flag did not match the stored data; the entry is then marked so
		// that later adds repeat this check.
		boolean l_hasDeadPropFlagIsWrong = DeadProperty.preemptiveDelete(l_ownerEntry, l_propCache.getVersionNumber(), p_propDef, p_context);
		if (l_hasDeadPropFlagIsWrong){
			l_ownerEntry.setHasDeadPropFlagAsWrong();
			if (XSSLog.m_bInfo) XSSLog.log (18, "PropertyStore:532", "Detected inconsistent hasDeadProperty flag for entry " + l_ownerEntry.getName() + " ID " + l_ownerEntry.getEntryID() + " and property " + p_propDef.getPropertyName());
		}
	}//end check for buggy data in DB for DirectoryEntry

	// The indexed properties always come from the current versioned cache, even when the new
	// property goes into the non-versioned cache.
	DeadProperty l_return = DeadProperty.internalCreate(m_propertyOwner, l_propCache.getVersionNumber(), p_propDef, p_value, p_extraNamespaces, getVersionedProperties(p_context).getIndexedProperties(p_context), p_valueLang, p_context);

	l_propCache.addPropertyToCache(l_return);

	// Setting the flag after the first add makes later cache loads query the database instead of
	// assuming there is nothing stored.
	if (!m_propertyOwner.mayHaveDeadProperties()){
		m_propertyOwner.changeMayHaveDeadProperties(true);
	}

	if (p_isAdd){
		m_propertyOwner.throwPropAddedEvent(p_propDef, l_return.getValue());
	}

	return l_return;

  }

  /**
   * Shared pre-checks: rejects a null definition, enforces write permission when asked, and
   * rejects a property that already exists.
   */
  private void commonAddPropertySetup(DeadPropertyDefinition p_propDef, boolean p_checkPermissions, Context p_context) throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException, PropertyValueFormatException{
	  if (p_propDef == null){
		  throw new StorageServerException("DirectoryEntry:89 - no property id", p_context);
	  }

	  if (p_checkPermissions){
		  (m_propertyOwner).canWritePropertiesToPropertyOwner();
		  // A definition not writeable outside the API is reported as unsupported, not as a write
		  // error.
		  if (!p_propDef.isWriteableOutsideAPI()){
			  throw new UnsupportedPropertyException(p_propDef.getPropertyID(), p_context);
		  }
	  }

	 // The lookup runs with permission checks off, so a property that is hidden from outside
	 // readers still counts as a duplicate.
	 if (getProperty(p_propDef, false, p_context) != null){
		 throw new DuplicatePropertyException("Property " + p_propDef + " already exists on this resource ", p_context);
	 }
  }


//loads the caches for both versioned and nonversioned props in one pass through DeadProperty
  private void optimizationToLoadTwoPropertyCaches(Context p_context) throws StorageServerException {
      //DeadProperty loads both versioned and non-versioned props from the DB:
	  PropertyCache l_versioned = getVersionedProperties(p_context);
	  // Both caches are checked and marked together, so a single database load fills them both.
	  PropertyCache l_nonVersioned = m_nonVersionedProperties;

	  // If either cache is already marked loaded, nothing is reloaded, because the two are always
	  // marked at the same time below.
	  if (l_versioned.isDBLoaded() || l_nonVersioned.isDBLoaded()){
		  //one or both has been loaded, so not necessary
	  }
	  else{
		  // Owners flagged as having no dead properties skip the database read, yet both caches
		  // are still marked loaded, so they stay empty until an add fills them.
		  if (m_propertyOwner.mayHaveDeadProperties()){
		      DeadProperty.loadDeadProperties(m_propertyOwner, l_versioned, l_nonVersioned, p_context);
		  }
		  l_versioned.setDBLoaded(true);
		  l_nonVersioned.setDBLoaded(true);
	  }
  }
  
  /**
   * Locks the owner and throws an EntryMissingException if its hasDeadProperty flag changed between before and after locking.
   * @throws StorageServerException
   */
  private void lockOwnerWithCheck(Context p_context) throws StorageServerException{
	  // The flag is read before locking so that a change made while waiting for the lock can be
	  // detected.
	  boolean l_hasDeadPropFlagValue = m_propertyOwner.mayHaveDeadProperties();
	  m_propertyOwner.lockOwner(p_context);
	  if (l_hasDeadPropFlagValue != m_propertyOwner.mayHaveDeadProperties()){
		  throw new EntryMissingException("PropertyStore:630", p_context);
	  }
  }

  /**
   * Versioned caches keyed by owner version number; entries are added by getVersionedProperties
   * and none are removed in this class.
   */
  private IntHashtable<PropertyCache> m_versionPropertyCaches = new IntHashtable<PropertyCache>();

  static 
  {
    // Registers this class's identifier string with ClassVersionCache once, when the class is
    // loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/PropertyStore.java#18 $");
	}
}
