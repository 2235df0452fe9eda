package com.bridelin.common.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.sql.DeadPropertySql;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidator2;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyOwner;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.util.PeriodicLogger;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Base class for a single dead property of a PropertyOwner, with static helpers for creating,
 * loading, versioning and deleting dead properties in the database.
 *
 * @see <code>DeadPropertyDefinition</code> class
 */

public abstract class DeadProperty extends PropertyImpl
{

    public static final String GLOBAL_SCHEMA_PROPERTY = "XY_PROPERTIES";

    public static final String DOC_STORE_SCHEMA_PROPERTY = "XYF_PROPERTIES";

    /**
     * Used for when a property isn't versioned
     */
    public static final int NON_VERSIONED_PROP_VERSION = -1;


    //instance variables
    protected InternalPropertyOwner m_owner;
    protected int m_versionNumber;


    protected String m_valueLang;
    protected String[] m_stringValue;
    protected java.lang.Long[] m_numberValue;
    protected java.sql.Timestamp[] m_dateValue;
    protected java.math.BigDecimal[] m_bigDecimalValue;
    protected String[] m_shortStringValue;

    /**
     * Creates a dead property for the definition <code>p_propDef</code> on the owner <code>p_owner</code>,
     * choosing the DeadProperty subclass that matches the datatype of the definition (an indexed subclass
     * when the definition is an <code>IndexedDeadPropertyDefinition</code> and the datatype supports it).
     *
     * @param p_owner The owner of the property.
     * @param p_versionNumber The version number of the property, or <i>NON_VERSIONED_PROP_VERSION</i>.
     * @param p_propDef The property definition.  Cannot be null.
     * @param p_propValue The value of the property.
     * @param p_valueNamespaces The namespaces that qualify the property value.
     * @param p_indexedProperties Used by indexed properties to report colliding properties.
     * @param p_valueLang The language of the property value.  This value can be NULL.
     * @param p_pm A context for the authenticated principal.
     * @return A DeadProperty subclass instance matching the datatype, or null for an unknown datatype.
     * @exception DuplicatePropertyException A property already exists.
     * @exception InvalidPropertyValueException The <code>p_propValue</code> is not valid for the <code>p_propDef</code>.
     * @exception PropertyValueFormatException The <code>p_propValue</code> is not formatted correctly for the datatype.
     */
    public static DeadProperty internalCreate(InternalPropertyOwner p_owner, int p_versionNumber, DeadPropertyDefinition p_propDef,
    											Object p_propValue, Set<Namespace> p_valueNamespaces, Set<IndexedDeadProperty> p_indexedProperties,
    											String p_valueLang, Context p_pm)
    		throws StorageServerException, DuplicatePropertyException, PropertyValueFormatException,	InvalidPropertyValueException
	{
		// Picks the subclass from the numeric datatype code. The codes must stay in step with the
		// same codes in createOnLoad, delete and preemptiveDelete (code 0 is the XML type that
		// owns namespace rows).
		int l_datatype = p_propDef.getDatatype();
		if (l_datatype == 1)
		{
			return StringDeadProperty.internalCreateProp(p_owner, p_versionNumber, p_propDef, p_propValue, p_valueNamespaces, p_valueLang, p_pm);
		}
		else if (l_datatype == 9)
		{
			// Only the datatypes 9, 3, 11 and 5 have indexed variants. For every other datatype an
			// IndexedDeadPropertyDefinition is created as a plain dead property, and
			// p_indexedProperties is ignored.
			if (p_propDef instanceof IndexedDeadPropertyDefinition)
				return StringIndexedProperty.internalCreateProp(p_owner, p_versionNumber, p_propDef, p_propValue, p_indexedProperties, p_pm);
			else
				return ShortStringDeadProperty.internalCreateProp(p_owner, p_versionNumber, p_propDef, p_propValue, p_pm);
		}
		else if (l_datatype == 0)
		{
			return XmlDeadProperty.internalCreateProp(p_owner, p_versionNumber, p_propDef, p_propValue, p_valueNamespaces, p_valueLang, p_pm);
		}
		else if (l_datatype == 3)
		{
			if (p_propDef instanceof IndexedDeadPropertyDefinition)
				return LongIndexedProperty.internalCreateProp(p_owner, p_versionNumber, p_propDef, p_propValue, p_indexedProperties, p_pm);
			else
				return LongDeadProperty.internalCreateProp(p_owner, p_versionNumber, p_propDef, p_propValue, p_pm);
		}
		else if (l_datatype == 11)
		{
			if (p_propDef instanceof IndexedDeadPropertyDefinition)
				return BigDecimalIndexedProperty.internalCreateProp(p_owner, p_versionNumber, p_propDef, p_propValue, p_indexedProperties, p_pm);
			else
				return BigDecimalDeadProperty.internalCreateProp(p_owner, p_versionNumber, p_propDef, p_propValue, p_pm);
		}
		else if (l_datatype == 5)
		{
			if (p_propDef instanceof IndexedDeadPropertyDefinition)
				return TimestampIndexedProperty.internalCreateProp(p_owner, p_versionNumber, p_propDef, p_propValue, p_indexedProperties, p_pm);
			else
				return TimestampDeadProperty.internalCreateProp(p_owner, p_versionNumber, p_propDef, p_propValue, p_pm);
		}
		else if (l_datatype == 7)
		{
			return BooleanDeadProperty.internalCreateProp(p_owner, p_versionNumber, p_propDef, p_propValue, p_pm);
		}
		else if (l_datatype == 2)
		{
			return StringArrayDeadProperty.internalCreateProp(p_owner, p_versionNumber, p_propDef, p_propValue, p_pm);
		}
		else if (l_datatype == 10)
		{
			return ShortStringArrayDeadProperty.internalCreateProp(p_owner, p_versionNumber, p_propDef, p_propValue, p_pm);
		}
		else if (l_datatype == 4)
		{
			return LongArrayDeadProperty.internalCreateProp(p_owner, p_versionNumber, p_propDef, p_propValue, p_pm);
		}
		else if (l_datatype == 12)
		{
			return BigDecimalArrayDeadProperty.internalCreateProp(p_owner, p_versionNumber, p_propDef, p_propValue, p_pm);
		}
		else if (l_datatype == 6)
		{
			return TimestampArrayDeadProperty.internalCreateProp(p_owner, p_versionNumber, p_propDef, p_propValue, p_pm);
		}
		else if (l_datatype == 8)
		{
			return BooleanArrayDeadProperty.internalCreateProp(p_owner, p_versionNumber, p_propDef, p_propValue, p_pm);
		}
		else if (l_datatype == 13)
		{
			return ClobDeadProperty.internalCreateProp(p_owner, p_versionNumber, p_propDef, p_propValue, p_pm);
		}
		else if (l_datatype == 14)
		{
			return BlobDeadProperty.internalCreateProp(p_owner, p_versionNumber, p_propDef, p_propValue, p_pm);
		}
		else
		{
			// An unknown datatype gives null instead of an exception, so callers must check for
			// null.
			return null;
		}
	}

    /**
     * Changes the version number of every dead property in one version of an entry to a new version number.
	 *
 	 * @param p_pm A context for the authenticated principal.
     * @param p_newVersionNumber The new version number that the properties should have.
     * @param p_owner The property owner whose properties' versions are to be changed.
     * @param p_oldVersionNumber The version number of the old properties.
     * @exception StorageServerException An error occured trying to perform this operation.
     */
    public static void updateVersionProperties(InternalPropertyOwner p_owner, int p_newVersionNumber, int p_oldVersionNumber, Context p_pm)
    		throws StorageServerException
	{
		try
		{
			// The owner is locked before the rows are changed, so concurrent writers of the same
			// owner are serialized.
			p_owner.lockOwner(p_pm);
			JDBCConnection l_dbcon = getConnection(p_owner, p_pm);
			DeadPropertySql l_deadSql = (DeadPropertySql)l_dbcon.sqlClassLookup(m_className);
			// Every dead property row of the owner that has the old version is renumbered in one
			// SQL call. Properties with other versions are not touched.
			l_deadSql.updateVersionProperties(l_dbcon, getDatabaseTableName(p_owner), p_owner.getPropertyOwnerType(), p_owner.getPropertyOwnerID(p_pm), p_oldVersionNumber, p_newVersionNumber);
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("DeadProperty:125", l_ie, p_pm);
		}
	}

    /**
     * For a given type of property in a given connection pool, set all instances of that property
     * to be "derived" or "non-derived".
     *
     * @param p_pool The connection pool to use.
     * @param p_propDef The definition ID to use.
     * @param p_derived Should the properties be set to derived or non-derived.
     * @param p_pm A context for the authenticated principal.
     * @exception StorageServerException An error occured trying to perform this operation.
     */
    public static void updateDerivedProperties(String p_pool, int p_propDef, boolean p_derived, Context p_pm)
    		throws StorageServerException
	{
		try
		{
			JDBCConnection l_dbcon = getConnection(p_pool, p_pm);
			DeadPropertySql l_deadSql = (DeadPropertySql)l_dbcon.sqlClassLookup(m_className);
			// This applies to every owner in the pool's table that has this definition, not to a
			// single owner, so no owner lock is taken.
			l_deadSql.updateDerivedProperties(l_dbcon, getDatabaseTableName(p_pool), p_propDef, p_derived);
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("DeadProperty:125", l_ie, p_pm);
		}
	}

    /**
     * Copies every dead property in one version of an entry to a new version number.
     */
    public static void copyVersionProperties(InternalPropertyOwner p_owner, int p_oldVersionNumber, int p_newVersionNumber, Context p_pm)
    		throws StorageServerException
	{
		try
		{
			p_owner.lockOwner(p_pm);
			JDBCConnection l_dbcon = getConnection(p_owner, p_pm);
			DeadPropertySql l_deadSql = (DeadPropertySql)l_dbcon.sqlClassLookup(m_className);
			// The argument order here is old then new, while updateVersionProperties takes new
			// before old.
			l_deadSql.copyVersionProperties(l_dbcon, getDatabaseTableName(p_owner), p_owner.getPropertyOwnerType(), p_owner.getPropertyOwnerID(p_pm), p_oldVersionNumber, p_newVersionNumber);
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("DeadProperty:125", l_ie, p_pm);
		}
	}

    /**
     * This method returns the <code>PropertyOwner</code> that owns this <code>Property</code>.
     *
     * @return The <code>PropertyOwner</code> owning this <code>Property</code>.
     */
    @Override
    public PropertyOwner getPropertyOwner()
    {
		return m_owner;
	}

    /**
     * This method returns the <code>FileSystemEntry</code> that contains this <code>Property</code>.
     *
     * @return The <code>FileSystemEntry</code> containing this <code>Property</code>, or null if the owner is not one.
     */
    @Override
    public FileSystemEntry getFileSystemEntry()
    {
		// Owners that are not file system entries, such as other InternalPropertyOwner kinds, give
		// null.
		if (m_owner instanceof FileSystemEntry)
			return (FileSystemEntry) m_owner;
		return null;
	}


	 /**
     * Change the value of a property.
     *
     * @param p_value The new value of the property.
     * @param p_currentDefinition Whether write permissions should be checked.
     * @param p_language The new language of the property.
     * @param p_valueNamespaces The namespaces that qualify <code>p_value</code>.
     * @param p_pm A context for the authenticated principal.
     * @exception InvalidPropertyValueException The value is not valid.
     * @exception StorageServerException An error occured trying to perform this operation.
     * @exception PropertyWriteException The property value cannot be modified..
     */
    @Override
    public void setPropertyValue(String p_value, String p_language, Set<Namespace> p_valueNamespaces, boolean p_currentDefinition, Context p_pm)
    		throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException
	{

		// The permission check comes first, so a write that is refused never reaches the database
		// or the instance fields.
		checkWritePermissions(p_currentDefinition, m_owner, this, p_pm);
		internalChangePropertyValue(p_value, p_language, p_valueNamespaces, p_pm);
	}

	 /**
     * Get the language or <i>null</i> if no language defined on this property.
     *
     * @return The language.
     */
    @Override
    public String getValueLang()
    {
		return m_valueLang;
	}

	/**
	 * Returns the value of the property as a string regardless of the datatype.
	 *
	 * @return Value of the property.
	 */
	@Override
	public abstract String getValue();

	/**
     * Depending on the datatype of the definition, return the "native" value of the property instance.
     */
    public abstract Object getNativeValue();

	/**
     * Set the native value of the property to <code>p_nativeValue</code>.
     *
     * @param p_nativeValue The new value of the property.
     * @param p_checkWritePermission Should write permissions be checked.
     * @param p_pm A context for the authenticated principal.
     * @exception InvalidPropertyValueException The value is not valid.
     * @exception StorageServerException An error occured trying to perform this operation.
     * @exception PropertyWriteException The property value cannot be modified.
     */
    public abstract void setNativeValue(java.lang.Object p_nativeValue, boolean p_checkWritePermission, Context p_pm)
    		throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException;


    /**
     * Deletes the database rows of this property for its version. p_indexedProps is accepted but
     * not used here.
     */
    public void delete(Set<IndexedDeadProperty> p_indexedProps, Context p_pm) throws StorageServerException
	{
		m_owner.lockOwner(p_pm);
		try
		{
			// Versioned properties delete only their own version's rows. Non-versioned ones use
			// -1.
			int l_versionNumber = m_versionNumber;
			JDBCConnection l_dbcon = getConnection(m_owner, p_pm);
			DeadPropertySql l_deadSql = (DeadPropertySql)l_dbcon.sqlClassLookup(m_className);

			// namespace rows only exist for XML properties
			boolean l_deleteNamespaceTable = m_propDef.getDatatype() == 0;

			// Only the database rows are removed. The instance and any cache entry are left as
			// they are.
			l_deadSql.delete(l_dbcon, getDatabaseTableName(m_owner), m_owner.getPropertyOwnerType(), m_owner.getPropertyOwnerID(p_pm), l_versionNumber, ((DeadPropertyDefinition)getPropertyDefinition()).getID(), l_deleteNamespaceTable);
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("DeadProperty:45", l_ie, p_pm);
		}
	}

    /**
    * Load the dead properties of a property owner.
    *
    *<p>Properties whose returned version number matches the version of <code>p_propCache</code> are loaded into that cache;
    * all others are loaded into <code>p_secondPropertyCache</code>.
    */
    public static void loadDeadProperties(InternalPropertyOwner p_owner, PropertyCache p_propCache, PropertyCache p_secondPropertyCache, Context p_pm)
    	throws StorageServerException
	{
		JDBCConnection l_dbcon = getConnection(p_owner, p_pm);
		int l_versionNumber = p_propCache.getVersionNumber();
		// -50 stands in for "no second version" in the query and in the comparisons below, since
		// real versions are -1 or higher.
		int l_secondVersionNumber = -50;
		if(p_secondPropertyCache != null)
			l_secondVersionNumber = p_secondPropertyCache.getVersionNumber();
		try
		{
			DeadPropertySql l_deadSql = (DeadPropertySql)l_dbcon.sqlClassLookup(m_className);
			JDBCResultSetWrapper l_rset = null;
			try
			{
				l_rset = l_deadSql.loadDeadProperties(l_dbcon, getDatabaseTableName(p_owner), p_owner.getPropertyOwnerType(), p_owner.getPropertyOwnerID(p_pm), l_versionNumber, l_secondVersionNumber);

				 // -99 is the "no property read yet" marker checked at line 412 and at the end of
				 // the loop.
				 int l_propDef = -99;
				int l_currentPropDef;
				String l_currentShortStringValue;
				Long l_currentNumberValue;
				Timestamp l_currentDateValue;
				int l_propertyValuePosition = -99;
				int l_currentPropertyValuePosition;
				String l_currentStringValue;
				String l_currentValueLang;
				int l_currentInnerNamespaceID;
				int l_currentReturnedVersionNumber;
				String l_currentShortStringDisplay;
				BigDecimal l_currentBigDecimalValue;
				boolean l_haveNamespaces = false;
				List<String> l_stringValue = null;
				List<String> l_shortStringValue = null;
				List<String> l_shortStringDisplay = null;
				List<Long> l_numberValue = null;
				List<Timestamp> l_dateValue = null;
				List<BigDecimal> l_bigDecimalValue = null;
				Set<Namespace> l_propertyNamespaces = null;
				String l_valueLang = null;
				int l_returnedVersionNumber = -50;
				while (l_rset.next())
				{
					l_currentPropDef = l_rset.getInt(1);
					l_currentPropertyValuePosition = l_rset.getInt(2);
					l_currentShortStringValue = l_rset.getString(3);
					// Null text columns are turned into "" so that list entries and later string
					// comparisons never hold null for these three columns.
					if (l_currentShortStringValue == null)
						l_currentShortStringValue = "";
					// getLong returns 0 for SQL NULL, so wasNull is checked to keep a missing
					// number as null rather than 0.
					l_currentNumberValue = new Long(l_rset.getLong(4));
					if (l_rset.wasNull())
						l_currentNumberValue = null;
					l_currentDateValue = l_rset.getTimestamp(5);
					l_currentStringValue = l_rset.getString(6);
					if (l_currentStringValue == null)
						l_currentStringValue = "";
					l_currentValueLang = l_rset.getString(7);
					l_currentInnerNamespaceID = l_rset.getInt(8);
					// -1 stands for "no namespace on this row" and is tested for below.
					if (l_rset.wasNull())
						l_currentInnerNamespaceID = -1;
					l_currentReturnedVersionNumber = l_rset.getInt(9);
					l_currentShortStringDisplay = l_rset.getString(10);
					if (l_currentShortStringDisplay == null)
						l_currentShortStringDisplay = "";
					l_currentBigDecimalValue = l_rset.getBigDecimal(11);

					// Rows arrive grouped by definition ID, so a change of ID means the previous
					// property is complete and can be built. This relies on the query returning
					// all rows of one definition together, ordered by value position.
					if (l_currentPropDef != l_propDef)
					{
						// -99 marks "no property started yet", so nothing is built before the
						// first row has been read.
						if (l_propDef != -99)
						{
							// A property whose rows came back with a version other than the first
							// cache's version goes into the second cache. When there is no second
							// cache, -50 was passed to the query, and any row that does not match
							// the first version would be routed to a null cache.
							PropertyCache l_loadMe = p_propCache;
							if(l_returnedVersionNumber != l_versionNumber)
								l_loadMe = p_secondPropertyCache;
							createOnLoad(p_owner, l_loadMe, l_propDef, l_shortStringValue, l_numberValue, l_dateValue, l_stringValue, l_shortStringDisplay, l_bigDecimalValue, l_propertyNamespaces, l_valueLang, p_pm);
						}
						l_propDef = l_currentPropDef;
						l_shortStringValue = new ArrayList<>(10);
						l_shortStringValue.add(l_currentShortStringValue);
						l_stringValue = new ArrayList<>(10);
						l_stringValue.add(l_currentStringValue);
						l_shortStringDisplay = new ArrayList<>(10);
						l_shortStringDisplay.add(l_currentShortStringDisplay);
						l_numberValue = new ArrayList<>(10);
						l_numberValue.add(l_currentNumberValue);
						l_bigDecimalValue = new ArrayList<>(10);
						l_bigDecimalValue.add(l_currentBigDecimalValue);
						l_dateValue = new ArrayList<>(10);
						l_dateValue.add(l_currentDateValue);

						l_valueLang = l_currentValueLang;
						l_propertyNamespaces = new HashSet<Namespace>(5);
						if (l_currentInnerNamespaceID != -1)
						{
							Namespace l_namespace = Namespace.find(l_currentInnerNamespaceID);
							// A namespace ID stored in the database that cannot be resolved is
							// treated as corrupt data, and loading stops.
							if (l_namespace == null)
					  		  	throw new StorageServerException("DeadProperty:256", p_pm);
					  		  	else
					  		  	 l_propertyNamespaces.add(l_namespace);
						}
						l_propertyValuePosition = l_currentPropertyValuePosition;
						l_returnedVersionNumber = l_currentReturnedVersionNumber;
						l_haveNamespaces = false;
					}
					else
					{
						// Several rows with the same value position are the same value repeated
						// once per namespace, so only the namespace is collected and no value is
						// added twice.
						if (l_propertyValuePosition == l_currentPropertyValuePosition)
						{
							// Namespaces are only collected while the first value position is
							// still being read. Once a second position has been seen they are not
							// read again, because every position repeats the same namespace set.
							if ((!l_haveNamespaces) && (l_currentInnerNamespaceID != -1))
							{
								Namespace l_namespace = Namespace.find(l_currentInnerNamespaceID);
								if (l_namespace == null)
						  		  	throw new StorageServerException("DeadProperty:272", p_pm);
								else
									l_propertyNamespaces.add(l_namespace);
						    }
						}
						else
						{
							// A new value position appends one entry to every list, so all lists
							// stay the same length and index i in each list refers to position i.
							l_haveNamespaces = true;
							l_propertyValuePosition = l_currentPropertyValuePosition;
							l_shortStringValue.add(l_currentShortStringValue);
							l_stringValue.add(l_currentStringValue);
							l_shortStringDisplay.add(l_currentShortStringDisplay);
							l_numberValue.add(l_currentNumberValue);
							l_bigDecimalValue.add(l_currentBigDecimalValue);
							l_dateValue.add(l_currentDateValue);
						}
					}
				} 

				// Create the last property read
				if (l_propDef != -99)
				{
					PropertyCache l_loadMe = p_propCache;
					if(l_returnedVersionNumber != l_versionNumber)
						l_loadMe = p_secondPropertyCache;
					createOnLoad(p_owner, l_loadMe, l_propDef, l_shortStringValue, l_numberValue, l_dateValue, l_stringValue, l_shortStringDisplay, l_bigDecimalValue, l_propertyNamespaces, l_valueLang, p_pm);
				}
			}
			finally
			{
				if(l_rset != null)
					l_rset.close();
			}
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("DeadProperty:30", l_ie, p_pm);
		}
	}


	 /**
	  * Property object must be created through one of the creation methods.
	  */
	protected DeadProperty(DeadPropertyDefinition p_def, String[] p_shortStringValue, java.lang.Long[] p_numberValue,
							java.sql.Timestamp[] p_dateValue, String[] p_stringValue,  java.math.BigDecimal[] p_bigDecimalValue, String p_valueLang,
							Set<Namespace> p_valueNamespaces, InternalPropertyOwner p_owner, int p_versionNumber)
	{
		// The arrays are kept by reference, not copied. Callers that pass arrays they still change
		// must copy them first, using the copy helpers below.
		super(p_def);
		m_owner = p_owner;
		m_versionNumber = p_versionNumber;

		m_shortStringValue = p_shortStringValue;
		m_stringValue = p_stringValue;
		m_numberValue = p_numberValue;
		m_dateValue = p_dateValue;
		m_bigDecimalValue = p_bigDecimalValue;
		m_valueLang = p_valueLang;
		// m_valueNamespaces is taken from the superclass and added to, so a null set leaves it
		// empty.
		if (p_valueNamespaces != null)
			m_valueNamespaces.addAll(p_valueNamespaces);
	}

	/**
	 * Writes the values of a new property to the database, one record per value position, followed by
	 * its namespaces.  Each datatype class passes in the array for its datatype and sets the others to null.
	 */
	protected static void internalWriteToDB(InternalPropertyOwner p_owner, int p_versionNumber, DeadPropertyDefinition p_propDef,
								String[] p_shortStringValue, java.lang.Long[] p_numberValue, java.sql.Timestamp[] p_dateValue,
								String[] p_stringValue, String[] p_shortStringDisplay, java.math.BigDecimal[] p_bigDecimalValue,
								Set<Namespace> p_valueNamespaces, String p_valueLang, Context p_pm)
    	throws StorageServerException, DuplicatePropertyException, PropertyValueFormatException
	{
		try
		{
			// The namespace set is checked before any lock or write, so a bad set fails without
			// touching the database.
			validatePropertyValues(p_propDef.getPropertyID(), p_valueNamespaces, p_pm);
			p_owner.lockOwner(p_pm);
			JDBCConnection l_dbcon = getConnection(p_owner, p_pm);
			DeadPropertySql l_deadSql = (DeadPropertySql)l_dbcon.sqlClassLookup(m_className);
			// A versioned definition needs a real version number, and a non-versioned one needs
			// exactly -1 (NON_VERSIONED_PROP_VERSION). A mismatch is rejected before any row is
			// written.
			if (p_propDef.isVersioned())
			{
				if (p_versionNumber == -1)
					throw new StorageServerException("DeadProperty:132", p_pm);
			}
			else
			{
				if (p_versionNumber != -1)
					throw new StorageServerException("DeadProperty:136", p_pm);
			}

			// The row count is the longest value array. For example, a string array of 3 and a
			// number array of 1 give 3 rows, and with both non-empty, index 1 of the number array
			// is out of bounds. In practice each datatype passes only one array.
			int l_maxLength = 0;
			if (p_stringValue != null)
				l_maxLength = p_stringValue.length;
			if (p_dateValue != null)
				l_maxLength = Math.max(l_maxLength, p_dateValue.length);
			if (p_numberValue != null)
				l_maxLength = Math.max(l_maxLength, p_numberValue.length);
			if (p_bigDecimalValue != null)
				l_maxLength = Math.max(l_maxLength, p_bigDecimalValue.length);

			// Short strings override rather than take the maximum. The display array must match
			// the value array in length, because both are indexed with the same position.
			if(p_shortStringValue != null)
			{
				if(p_shortStringDisplay != null && p_shortStringDisplay.length != p_shortStringValue.length)
					throw new StorageServerException("DeadProperty:449", p_pm);  //Actual value of shortstring display array must equal the short string value array
				l_maxLength = p_shortStringValue.length;
			}

			for (int i = 0; i < l_maxLength; i++)
			{
				String l_stringValue = null;
				// An empty or null array gives a null column for every row, which is how the
				// unused datatype columns are left blank.
				if (p_stringValue != null && p_stringValue.length != 0)
					l_stringValue = p_stringValue[i];
				java.lang.Long l_numberValue = null;
				if (p_numberValue != null && p_numberValue.length != 0)
					l_numberValue = p_numberValue[i];
				java.sql.Timestamp l_dateValue = null;
				if (p_dateValue != null && p_dateValue.length != 0)
					l_dateValue = p_dateValue[i];
				String l_shortStringValue = null;
				if (p_shortStringValue != null && p_shortStringValue.length != 0)
					l_shortStringValue = p_shortStringValue[i];
				String l_shortStringDisplay = null;
				if(p_shortStringDisplay != null && p_shortStringDisplay.length != 0)
					l_shortStringDisplay = p_shortStringDisplay[i];
				java.math.BigDecimal l_bigDecimalValue = null;
				if (p_bigDecimalValue != null && p_bigDecimalValue.length != 0)
					l_bigDecimalValue = p_bigDecimalValue[i];
				// One row per value position i, starting at 0. Loading rebuilds the arrays in
				// position order from these rows.
				l_deadSql.createA(l_dbcon, getDatabaseTableName(p_owner), p_owner.getPropertyOwnerType(), p_owner.getPropertyOwnerID(p_pm), p_versionNumber, p_propDef.getID(), i, l_shortStringValue, l_numberValue, l_dateValue, l_stringValue, p_valueLang, l_shortStringDisplay, l_bigDecimalValue, p_propDef.isDerived());
			}

			// Each namespace gets one row per property, not per value position. Loading reads
			// namespaces only from the first position's rows.
			if (p_valueNamespaces != null && !p_valueNamespaces.isEmpty())
			{
				Iterator l_e = p_valueNamespaces.iterator();
				while (l_e.hasNext())
				{
				  Namespace l_inner = (Namespace)l_e.next();
				  l_deadSql.addPropertyNamespace(l_dbcon, getDatabaseTableName(p_owner), p_owner.getPropertyOwnerType(), p_owner.getPropertyOwnerID(p_pm), p_propDef.getID(), l_inner.getID());
				}
			}
		}
		catch (InternalException p_ie)
		{
			throw new StorageServerException("DeadProperty:70", p_ie, p_pm);
		}
	}

	protected abstract void internalChangePropertyValue(String p_value, String p_valueLanguage, Set<Namespace> p_valueNamespaces, Context p_pm)
    		throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException;


	/**
     * Change the stored values of a property in the database.  Existing value positions are updated,
     * additional positions are created, surplus old positions are deleted, and namespaces not yet
     * associated with the property are added.
     *
     * @param p_valueLanguage The language of the new property value.  NULL accepted.
     * @param p_valueNamespaces The namespaces to be associated with the property value.  <code>null</code> is allowed.
     * @param p_pm A context for the authenticated principal.
     * @exception StorageServerException An error occured trying to perform this operation.
	 */
	protected void internalChangeDBValue(String[] p_shortStringValue, java.lang.Long[] p_numberValue, java.sql.Timestamp[] p_dateValue,
											String[] p_stringValue, String[] p_shortStringDisplay, java.math.BigDecimal[] p_bigDecimalValue,
											String p_valueLanguage, Set<Namespace> p_valueNamespaces, Context p_pm) throws StorageServerException
	{
		try
		{
			m_owner.lockOwner(p_pm);
			JDBCConnection l_dbcon = getConnection(m_owner, p_pm);
			DeadPropertySql l_deadSql = (DeadPropertySql)l_dbcon.sqlClassLookup(m_className);

			// Old positions 0..oldMax-1 are updated in place, positions from oldMax onward are
			// inserted, and any rows left past the new length are deleted. For example, old length
			// 4 and new length 2 gives 2 updates and then a deletion of positions 2 and up.
			int l_count = 0;

			//Number of value positions in the new value: the longest of the given arrays.
			int l_maxLength = 0;
			if (p_stringValue != null)
				l_maxLength = p_stringValue.length;
			if (p_dateValue != null)
				l_maxLength = Math.max(l_maxLength, p_dateValue.length);
			if (p_numberValue != null)
				l_maxLength = Math.max(l_maxLength, p_numberValue.length);
			if (p_bigDecimalValue != null)
				l_maxLength = Math.max(l_maxLength, p_bigDecimalValue.length);
			if(p_shortStringValue != null)
			{
				if(p_shortStringDisplay != null && p_shortStringDisplay.length != p_shortStringValue.length)
					throw new StorageServerException("DeadProperty:546", p_pm); //Actual value of shortstring display array must equal the short string value array
				// Here the short string length is taken with Math.max, while internalWriteToDB
				// overwrites the length with it.
				l_maxLength = Math.max(l_maxLength, p_shortStringValue.length);
			}

			// The old length comes from the instance fields, so they must still hold the previous
			// value when this runs, which means before internalChangeInstValue.
			int l_oldMaxLength = 0;

			if (m_stringValue != null)
				l_oldMaxLength = m_stringValue.length;
			if (m_dateValue != null)
				l_oldMaxLength = Math.max(l_oldMaxLength, m_dateValue.length);
			if (m_numberValue != null)
				l_oldMaxLength = Math.max(l_oldMaxLength, m_numberValue.length);
			if (m_shortStringValue != null)
				l_oldMaxLength = Math.max(l_oldMaxLength, m_shortStringValue.length);
			if (m_bigDecimalValue != null)
				l_oldMaxLength = Math.max(l_oldMaxLength, m_bigDecimalValue.length);


			while (l_count < l_maxLength)
			{
				//Positions that already exist are updated; positions beyond the old values are created.
  			  	String l_stringValue = null;
				if (p_stringValue != null && p_stringValue.length !=0)
					l_stringValue = p_stringValue[l_count];
				java.lang.Long l_numberValue = null;
				if (p_numberValue != null && p_numberValue.length !=0)
  					l_numberValue = p_numberValue[l_count];
  				java.sql.Timestamp l_dateValue = null;
				if (p_dateValue != null && p_dateValue.length !=0)
  					l_dateValue = p_dateValue[l_count];
  				String l_shortStringValue = null;
				if(p_shortStringValue != null && p_shortStringValue.length != 0)
					l_shortStringValue = p_shortStringValue[l_count];
				String l_shortStringDisplay = null;
				if(p_shortStringDisplay != null && p_shortStringDisplay.length != 0)
					l_shortStringDisplay = p_shortStringDisplay[l_count];
				java.math.BigDecimal l_bigDecimalValue = null;
				if (p_bigDecimalValue != null && p_bigDecimalValue.length !=0)
  					l_bigDecimalValue = p_bigDecimalValue[l_count];

				// The row for this position exists only if the old value was that long.
				if (l_count < l_oldMaxLength)
  					l_deadSql.updateProperty(l_dbcon, l_shortStringValue, l_numberValue, l_dateValue, l_stringValue, p_valueLanguage, l_shortStringDisplay, l_bigDecimalValue, getDatabaseTableName(m_owner), m_owner.getPropertyOwnerType(), m_owner.getPropertyOwnerID(p_pm), m_versionNumber, ((DeadPropertyDefinition)getPropertyDefinition()).getID(), l_count);
  				else
  					l_deadSql.createA(l_dbcon, getDatabaseTableName(m_owner), m_owner.getPropertyOwnerType(), m_owner.getPropertyOwnerID(p_pm), m_versionNumber, ((DeadPropertyDefinition)getPropertyDefinition()).getID(), l_count, l_shortStringValue, l_numberValue, l_dateValue, l_stringValue, p_valueLanguage, l_shortStringDisplay, l_bigDecimalValue, ((DeadPropertyDefinition)getPropertyDefinition()).isDerived());

				l_count++;
			}

			//Delete old value positions beyond the new values.
  			if (l_count < l_oldMaxLength)
				l_deadSql.updatePropertyDeleteExtra(l_dbcon, getDatabaseTableName(m_owner), m_owner.getPropertyOwnerType(), m_owner.getPropertyOwnerID(p_pm), m_versionNumber, ((DeadPropertyDefinition)getPropertyDefinition()).getID(), l_count);

			//finally, add any namespaces
			if (p_valueNamespaces != null)
			{
				Iterator l_enum = p_valueNamespaces.iterator();
				while (l_enum.hasNext())
				{
					Namespace l_ns = (Namespace)l_enum.next();
					//only add namespaces the property doesn't have yet
					if (!m_valueNamespaces.contains(l_ns))
						l_deadSql.addPropertyNamespace(l_dbcon, getDatabaseTableName(m_owner), m_owner.getPropertyOwnerType(), m_owner.getPropertyOwnerID(p_pm), ((DeadPropertyDefinition)getPropertyDefinition()).getID(), l_ns.getID());
				}
			}
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("DeadProperty:20", l_ie, p_pm);
		}
	}

 	/**
 	 * Updates the in-memory value after the database change and fires a change event when the
 	 * string form differs.
 	 */
 	protected void internalChangeInstValue(String[] p_shortStringValue, java.lang.Long[] p_numberValue, java.sql.Timestamp[] p_dateValue,
											String[] p_stringValue, String[] p_shortStringDisplay, java.math.BigDecimal[] p_bigDecimalValue,
											String p_valueLanguage, Set<Namespace> p_valueNamespaces) throws StorageServerException
	{
		 // The old string form is taken before the fields change, for the comparison at the end.
		 String l_oldValue = getValue();

		//change the instance variables
		  if (p_shortStringDisplay != null && p_shortStringDisplay.length != 0)
  			  m_shortStringValue = p_shortStringDisplay;
  		  else
  			  m_shortStringValue = p_shortStringValue;
  		m_stringValue = p_stringValue;
  		m_numberValue = p_numberValue;
  		m_dateValue = p_dateValue;
  		m_bigDecimalValue = p_bigDecimalValue;
  		m_valueLang = p_valueLanguage;

  		// As in the database update, namespaces are only added, never removed.
  		if (p_valueNamespaces != null)
  			m_valueNamespaces.addAll(p_valueNamespaces);

		throwPropChangeEvent(getValue(), l_oldValue);
	}

	/**
	 *	Throws a PropertyChangedEvent on the property owner if the value has changed
	 */
	protected void throwPropChangeEvent(String p_newValue, String p_oldValue) throws StorageServerException
	{
		// No event is fired when the string form is unchanged. A null new value would throw here.
		if (!(p_newValue.equals(p_oldValue)))
			m_owner.throwPropChangeEvent(m_propDef, p_newValue);
	}

	/**
	 * Verifies that <code>p_valueNamespaces</code> contains only elements of type <code>Namespace</code>.
	 */
	protected static void validatePropertyValues(PropertyID p_qName, Set<Namespace> p_valueNamespaces, Context p_pm)
    		throws PropertyValueFormatException
	{
	    if (p_valueNamespaces != null)
	    {
			//search through and verify the objects are namespaces
			Iterator l_iter = p_valueNamespaces.iterator();
			while (l_iter.hasNext())
			{
		  		Object l_obj = l_iter.next();
		  		// The generic type is not checked at runtime, so a raw set can still hold other
		  		// objects. They are rejected here with a format error.
		  		if (! (l_obj instanceof Namespace))
					throw new PropertyValueFormatException("DeadProperty:63  Non-namespaces found in p_valueNamespaces", p_pm);
			}
		}
	}

	/**
	 * These copy helpers give each instance its own array, since the constructor keeps arrays by
	 * reference.
	 */
	protected static String[] copyStringArray(String[] p_in)
	{
		return copyArray(p_in);
	}
	protected static Timestamp[] copyTimestampArray(Timestamp[] p_in)
	{
		if (p_in == null)
			return null;
		Timestamp[] l_out = new Timestamp[p_in.length];
		for (int i = 0; i < p_in.length; i++)
		{
			if (p_in[i] == null)
				l_out[i] = null;
			else
				l_out[i] = (Timestamp)p_in[i].clone();
		}
		return l_out;
	}
	protected static Long[] copyLongArray(Long[] p_in)
	{
		return copyArray(p_in);
	}
	protected static BigDecimal[] copyBigDecimalArray(BigDecimal[] p_in)
	{
		return copyArray(p_in);
	}

	/**
	 * Test if value being set of this property is valid based on the validator attached to this property.
	 *
	 * @param p_value Value to be set for this property.
	 * @param p_propertyOwner Owner of this property.
 	 * @param p_pm A context for the authenticated principal.
	 * @exception InvalidPropertyValueException If the value set for this property is not valid.
	 * @exception StorageServerException If there is an exception validating this property.
	 */
	protected void checkValueValid(Object p_value, PropertyOwner p_propertyOwner, Context p_pm) throws InvalidPropertyValueException, StorageServerException
	{
		checkValueValid(m_propDef, p_value, p_propertyOwner, p_pm);
	}

	/**
	 * Test if value being set of this property is valid based on the validator attached to this property.
	 *
	 * @param p_propDef Definition of this property.
	 * @param p_value Value to be set for this property.
	 * @param p_propertyOwner Owner of the property.
 	 * @param p_pm A context for the authenticated principal.
	 * @exception InvalidPropertyValueException If the value set for this property is not valid.
	 * @exception StorageServerException If there is an exception validating this property.
	 */
	protected static void checkValueValid(PropertyDefinition p_propDef, Object p_value, PropertyOwner p_propertyOwner, Context p_pm) throws InvalidPropertyValueException, StorageServerException
	{
		  boolean l_valid = true;

		  try
		  {
			  // As in the interpret methods, the check is skipped when there is no validator, and
			  // the value is accepted.
			  PropertyDefinitionValidator2 l_validator2 = p_propDef.getPropertyDefinitionValidator2();
			  if (l_validator2 != null)
				  l_valid = l_validator2.isValueValid(p_value, p_propertyOwner, p_pm);
		  }
		  catch (BridelinException l_xe)
		  {
			  // Storage errors are passed on as they are. Any other validator failure is wrapped
			  // without its cause.
			  if (l_xe instanceof StorageServerException)
				  throw (StorageServerException)l_xe;
			  else
				  throw new StorageServerException("DeadProperty:669 Error validating value for " + p_propDef.getPropertyName(), p_pm);
		  }
		  if (!l_valid)
			  throw new InvalidPropertyValueException("DeadProperty:675 Invalid value for " + p_propDef.getPropertyName(), p_propDef, p_pm);

	}


	protected static String getDatabaseTableName(InternalPropertyOwner p_owner)
	{
		return getDatabaseTableName(p_owner.getConnectionPoolNameForPropertyStorage());
	}

	protected static String getDatabaseTableName(String p_pool)
	{
		// The pool "BRIDELIN_POOL" uses the global table. Every other pool uses the document store
		// table.
		if (p_pool.equals("BRIDELIN_POOL"))
			return GLOBAL_SCHEMA_PROPERTY;
		else
			return DOC_STORE_SCHEMA_PROPERTY;
	}

	protected static JDBCConnection getConnection(InternalPropertyOwner p_owner, Context p_pm) throws StorageServerException
	{
		return getConnection(p_owner.getConnectionPoolNameForPropertyStorage(), p_pm);

	}
	protected static JDBCConnection getConnection(String p_pool, Context p_pm) throws StorageServerException
	{
		// The base pool uses the context's base connection, and other pools get a connection by
		// name. Both need p_pm to be a ContextImpl.
		if (p_pool.equals("BRIDELIN_POOL"))
			return((ContextImpl)p_pm).getBaseDBConnection();
		else
			return((ContextImpl)p_pm).getDBConnection(p_pool);

	}

    /**
     * Translates from a stored value to a display value for the property. Calls through to the
	 * protected static interpretDisplayFromStored method.
     */
	protected Object interpretDisplayFromStored(Object p_value, Context p_pm) throws StorageServerException
	{
		return interpretDisplayFromStored(getPropertyDefinition(), p_value, m_owner, p_pm);
	}

    /**
     * Translates from a stored value to a display value for the property
     */
	protected static Object interpretDisplayFromStored(PropertyDefinition p_defProp, Object p_value, InternalPropertyOwner p_propertyOwner, Context p_pm) throws StorageServerException
	{
      Object l_returnValue = null;

      try
      {
        PropertyDefinitionValidator2 l_valProp = p_defProp.getPropertyDefinitionValidator2();

		// Without a validator the stored and display values are the same, so the value is returned
		// unchanged.
		if (l_valProp == null)
			return p_value;

        l_returnValue = l_valProp.interpretDisplayValueFromStoredValue(p_value, p_defProp, p_propertyOwner, p_pm);
      }
      catch (BridelinException l_exBridelin)
      {
        if (l_exBridelin instanceof StorageServerException)
          throw (StorageServerException)l_exBridelin;

        throw new StorageServerException("DeadProperty:869 - Failed to map display value to stored value.", l_exBridelin, p_pm);
      }

       return l_returnValue;
	}

	/**
     * Translates from a display value to a stored value for the property. Calls through to the
	 * protected static interpretStoredFromDisplay method.
     */
	protected Object interpretStoredFromDisplay(Object p_value, Context p_pm) throws StorageServerException
	{
		return interpretStoredFromDisplay(getPropertyDefinition(), p_value, m_owner, p_pm);
	}

    /**
     * Translates from a display value to a stored value for the property
     */
	protected static Object interpretStoredFromDisplay(PropertyDefinition p_defProp, Object p_value, InternalPropertyOwner p_propertyOwner, Context p_pm) throws StorageServerException
	{
      Object l_returnValue = null;

      try
      {
        PropertyDefinitionValidator2 l_valProp = p_defProp.getPropertyDefinitionValidator2();

		if (l_valProp == null)
			return p_value;

  		// Although the message says "display value to stored value", this method maps a display
  		// value to a stored value, and the message was copied into both methods.
  		l_returnValue = l_valProp.interpretStoredValueFromDisplayValue(p_value, p_defProp, p_propertyOwner, p_pm);
      }
      catch (BridelinException l_exBridelin)
      {
        if (l_exBridelin instanceof StorageServerException)
          throw (StorageServerException)l_exBridelin;

        throw new StorageServerException("DeadProperty:869 - Failed to map display value to stored value.", l_exBridelin, p_pm);
      }

      return l_returnValue;
	}

	/**
	 * Deletes a single property of a directory entry directly in the database.
	 *
	 * @param p_versionNumber The version number of the property, or -1 if the property is not versioned.
	 * @return Was a property deleted.
	 * @param p_propDef The definition for the property to be deleted.
	 * @param p_pm A context for the authenticated user.
	 */
	protected static boolean preemptiveDelete(DirectoryEntry p_owner, int p_versionNumber, DeadPropertyDefinition p_propDef, Context p_pm) throws StorageServerException
	{
		// The lock is taken outside the try, so a lock failure comes out as it is, without the
		// DeadProperty:954 wrapper.
		p_owner.lockOwner(p_pm);
		try
		{
			JDBCConnection l_dbcon = getConnection(p_owner, p_pm);
			DeadPropertySql l_deadSql = (DeadPropertySql)l_dbcon.sqlClassLookup(m_className);
			// namespace rows only exist for XML properties
			boolean l_deleteNamespaceTable = p_propDef.getDatatype() == 0;
			// The return value reports whether a row was deleted, so callers can tell whether the
			// property existed.
			return l_deadSql.delete(l_dbcon, getDatabaseTableName(p_owner), p_owner.getPropertyOwnerType(), p_owner.getPropertyOwnerID(p_pm), p_versionNumber, p_propDef.getID(), l_deleteNamespaceTable);
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("DeadProperty:954", l_ie, p_pm);
		}
	}

	/**
	 * This is the key passed to sqlClassLookup to find the DeadPropertySql implementation for the
	 * connection's database.
	 */
	protected static String m_className = "com.bridelin.common.properties.DeadProperty";

	/**
	 * When a property is loaded from the database and put into the cache, this method is called to create
	 * the correct instance of DeadProperty, and to add the instance to the cache.
	 *
	 * @param p_owner The owner of the property.
	 * @param p_propCache The cache that can store the property.
	 * @param p_propDefinitionID The definition ID of the property.
	 * @param p_shortStringValue The short string value.
	 * @param p_numberValue The long value.
	 * @param p_dateValue The date value.
	 * @param p_stringValue The string value.
	 * @param p_shortStringDisplay The short string display value.
	 * @param p_bigDecimalValue The big decimal value.
	 * @param p_innerNamespaces The namespaces that bound the property.
	 * @param p_valueLang The language of the property.
	 * @param p_pm A context for the authenticated user.
	 * @exception StorageServerException A Bridelin error occured.
	 */
	private static void createOnLoad(InternalPropertyOwner p_owner, PropertyCache p_propCache, int p_propDefinitionID, List<String> p_shortStringValue, List<Long> p_numberValue,
			List<Timestamp> p_dateValue, List<String> p_stringValue, List<String> p_shortStringDisplay,
			List<BigDecimal> p_bigDecimalValue, Set<Namespace> p_innerNamespaces, String p_valueLang, Context p_pm)
		throws StorageServerException
	{
		 try
		 {
			//get the property definition
			DeadPropertyDefinition l_propDef = DeadPropertyDefinition.findDeadDefinition(p_propDefinitionID, p_pm);
			// Rows whose definition no longer exists are skipped and logged through the periodic
			// logger, so loading goes on and the log is not flooded.
			if(l_propDef == null)
			{
				//orphaned property (no definition): log it and skip it
				getOrphanedPropertyLogger().log(10, "DeadProperty:1008",
						"Orphaned property found, def id= " + p_propDefinitionID + ". Cleanup your database to prevent other errors to happen.", false);

				return;
			}
			DeadProperty l_dead = p_propCache.internalFind(l_propDef.getPropertyID());
			// A property that is already cached is kept and the loaded rows are dropped, so cached
			// changes are not overwritten.
			if (l_dead == null)
			{
				//get validator
				PropertyDefinitionValidator2 l_propVal = l_propDef.getPropertyDefinitionValidator2();
				int l_dataType = l_propDef.getDatatype();
				String[] l_propertyValue;
				Long[] l_propertyValues;
				Timestamp[] l_propertyValuet;
				BigDecimal[] l_propertyValueb;
				// The version is taken from the target cache, not from the rows, and the two match
				// because of the cache routing in loadDeadProperties.
				int l_versionNumber = p_propCache.getVersionNumber();
				//go through the cases
				if (l_dataType == 1)
				{
					 l_propertyValue = null;
					l_propertyValue = p_stringValue.toArray(new String[p_stringValue.size()]);
					// Single-value types pass only element 0 through the validator, and the result
					// is a one-element array.
					if (l_propVal != null && l_propertyValue.length > 0)
						l_propertyValue = new String[]{(String)l_propVal.interpretDisplayValueFromStoredValue(l_propertyValue[0], l_propDef, p_owner, p_pm)};
					l_dead = new StringDeadProperty(l_propDef, l_propertyValue, p_valueLang, p_innerNamespaces, p_owner, l_versionNumber);
				}
				else if (l_dataType == 9)
				{
					l_propertyValue = null;
					// Case-insensitive short strings load the display column, which keeps the
					// original case. Case-sensitive ones load the value column.
					if (! l_propDef.isCaseSensitive())
						l_propertyValue = p_shortStringDisplay.toArray(new String[p_shortStringDisplay.size()]);
					else
						l_propertyValue = p_shortStringValue.toArray(new String[p_shortStringValue.size()]);
					if (l_propVal != null && l_propertyValue.length > 0)
						l_propertyValue = new String[]{(String)l_propVal.interpretDisplayValueFromStoredValue(l_propertyValue[0], l_propDef, p_owner, p_pm)};
					l_dead = new ShortStringDeadProperty(l_propDef, l_propertyValue, p_valueLang, p_innerNamespaces, p_owner, l_versionNumber);
				}
				else if (l_dataType == 0)
				{
					l_propertyValue = p_stringValue.toArray(new String[p_stringValue.size()]);
					if (l_propVal != null && l_propertyValue.length > 0)
						l_propertyValue = new String[]{(String)l_propVal.interpretDisplayValueFromStoredValue(l_propertyValue[0], l_propDef, p_owner, p_pm)};
					l_dead = new XmlDeadProperty(l_propDef, l_propertyValue, p_valueLang, p_innerNamespaces, p_owner, l_versionNumber);
				}
				else if (l_dataType == 3)
				{
					l_propertyValues = p_numberValue.toArray(new Long[p_numberValue.size()]);
					if (l_propVal != null && l_propertyValues.length > 0)
						l_propertyValues = new Long[]{(Long)l_propVal.interpretDisplayValueFromStoredValue(l_propertyValues[0], l_propDef, p_owner, p_pm)};
					l_dead = new LongDeadProperty(l_propDef, l_propertyValues, p_owner, l_versionNumber);
				}
				else if (l_dataType == 11)
				{
					l_propertyValueb = p_bigDecimalValue.toArray(new BigDecimal[p_bigDecimalValue.size()]);
					if (l_propVal != null && l_propertyValueb.length > 0)
						l_propertyValueb = new BigDecimal[]{(BigDecimal)l_propVal.interpretDisplayValueFromStoredValue(l_propertyValueb[0], l_propDef, p_owner, p_pm)};
					l_dead = new BigDecimalDeadProperty(l_propDef, l_propertyValueb, p_owner, l_versionNumber);
				}
				else if (l_dataType == 5)
				{
					l_propertyValuet = p_dateValue.toArray(new Timestamp[p_dateValue.size()]);
					if (l_propVal != null && l_propertyValuet.length > 0)
						l_propertyValuet = new Timestamp[]{(Timestamp)l_propVal.interpretDisplayValueFromStoredValue(l_propertyValuet[0], l_propDef, p_owner, p_pm)};
					l_dead = new TimestampDeadProperty(l_propDef, l_propertyValuet, p_owner, l_versionNumber);
				}
				else if (l_dataType == 7)
				{
					// Booleans are stored in the short string column and are not passed through
					// the validator.
					l_propertyValue = p_shortStringValue.toArray(new String[p_shortStringValue.size()]);
					l_dead = new BooleanDeadProperty(l_propDef, l_propertyValue, p_owner, l_versionNumber);
				}
				else if (l_dataType == 10)
				{
					l_propertyValue = null;
					if (! l_propDef.isCaseSensitive())
						l_propertyValue = p_shortStringDisplay.toArray(new String[p_shortStringDisplay.size()]);
					else
						l_propertyValue = p_shortStringValue.toArray(new String[p_shortStringValue.size()]);
					// Array types pass the whole array to the validator, not each element.
					if ( l_propVal != null)
						l_propertyValue = (String[])l_propVal.interpretDisplayValueFromStoredValue(l_propertyValue, l_propDef, p_owner, p_pm);
					l_dead = new ShortStringArrayDeadProperty(l_propDef, l_propertyValue, p_owner, l_versionNumber);
				}
				else if (l_dataType == 2)
				{
					l_propertyValue = null;
					l_propertyValue = p_stringValue.toArray(new String[p_stringValue.size()]);
					if (l_propVal != null)
						l_propertyValue = (String[])l_propVal.interpretDisplayValueFromStoredValue(l_propertyValue, l_propDef, p_owner, p_pm);
					l_dead = new StringArrayDeadProperty(l_propDef, l_propertyValue, p_owner, l_versionNumber);
				}
				else if (l_dataType == 4)
				{
					l_propertyValues = p_numberValue.toArray(new Long[p_numberValue.size()]);
					if (l_propVal != null)
						l_propertyValues = (Long[])l_propVal.interpretDisplayValueFromStoredValue(l_propertyValues, l_propDef, p_owner, p_pm);
					l_dead = new LongArrayDeadProperty(l_propDef, l_propertyValues, p_owner, l_versionNumber);
				}
				else if (l_dataType == 12)
				{
					l_propertyValueb = p_bigDecimalValue.toArray(new BigDecimal[p_bigDecimalValue.size()]);
					if (l_propVal != null)
						l_propertyValueb = (BigDecimal[])l_propVal.interpretDisplayValueFromStoredValue(l_propertyValueb, l_propDef, p_owner, p_pm);
					l_dead = new BigDecimalArrayDeadProperty(l_propDef, l_propertyValueb, p_owner, l_versionNumber);
				}
				else if (l_dataType == 6)
				{
					l_propertyValuet = p_dateValue.toArray(new Timestamp[p_dateValue.size()]);
					if (l_propVal != null)
						l_propertyValuet = (Timestamp[])l_propVal.interpretDisplayValueFromStoredValue(l_propertyValuet, l_propDef, p_owner, p_pm);
					l_dead = new TimestampArrayDeadProperty(l_propDef, l_propertyValuet, p_owner, l_versionNumber);
				}
				else if (l_dataType == 8)
				{
					l_propertyValue = p_shortStringValue.toArray(new String[p_shortStringValue.size()]);
					l_dead = new BooleanArrayDeadProperty(l_propDef, l_propertyValue, p_owner, l_versionNumber);
				}
				else if (l_dataType == 13)
				{
					l_propertyValue = null;
					l_propertyValue = p_stringValue.toArray(new String[p_stringValue.size()]);
					if (l_propVal != null)
						l_propertyValue = (String[])l_propVal.interpretDisplayValueFromStoredValue(l_propertyValue, l_propDef, p_owner, p_pm);
					l_dead = new ClobDeadProperty(l_propDef, l_propertyValue, p_owner, l_versionNumber);
				}
				else if (l_dataType == 14)
				{
					// Blob values are neither interpreted nor passed through the validator.
					l_dead = new BlobDeadProperty(l_propDef, p_stringValue.toArray(new String[p_stringValue.size()]), p_owner, l_versionNumber);
				}
				else
				{
					// This is reached only if a definition has a datatype code not listed above.
					// It is rethrown as DeadProperty:498 by the catch below.
					throw new StorageServerException("DeadProperty:1117 - Unknown property type", p_pm);
				}
				p_propCache.addPropertyToCache(l_dead);
			}
		}
		catch (BridelinException l_exBridelin)
		{
			throw new StorageServerException("DeadProperty:498", l_exBridelin, p_pm);
		}
	}

	/**
	 * Logger for orphaned properties.
	 */
	private static PeriodicLogger m_logger = null;

	/**
	 * A synchronized method that creates the logger object for the PeriodicLogger (15 minutes).
	 */
	private static synchronized PeriodicLogger getOrphanedPropertyLogger()
	{
		if (m_logger == null)
		{
			// Fifteen minutes in milliseconds: 60 * 60 * 1000 / 4 = 900000, so a repeated orphan
			// message is logged at most about once per quarter hour.
			m_logger = new PeriodicLogger(60l * 60l * 1000l / 4l);
		}
		return (m_logger);
	}

	/**
	 * Returns a copy of the array. If the parameter is null this method returns null.
	 */
	private static <T> T[] copyArray(T[] p_in)
	{
		if (p_in == null)
		{
			return null;
		}
		else
		{
			// A shallow copy: only the array is new, and its elements are shared.
			return Arrays.copyOf(p_in, p_in.length);
		}
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/DeadProperty.java#25 $");
	}
}
