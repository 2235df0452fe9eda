package com.bridelin.storageServer.classification.properties;

import com.bridelin.common.ArrayUtil;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.ClassificationPermissionsException;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.storageServer.classification.sql.DocumentClassPropertySql;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidator2;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * <code>DocumentClassPropertyManager</code> is responsible for managing a set of properties assigned to a
 * document class. This class maintains the arrays of property information related to document class properties.
 * 
 * 
 * @see DocumentClassProperty
 * @see DocumentClassPropertyBase
 * 
 */

public class DocumentClassPropertyManager
{

    /**
     * Creates a new DocumentClassPropertyManager object based on properties that are currently associated with the
     * given document class object.
     * 
     * @param p_documentClassID
     *            the ID of the DocumentClass these properties are for
     * @param p_properties
     *            current properties assigned to the DocumentClass
     * @param p_context
     *            context used to access the base schema.
     * @throws BridelinException
     * @throws InternalException
     * @throws StorageServerException
     */
    public static DocumentClassPropertyManager create(int p_documentClassID,
	    DocumentClassProperty[] p_properties, Context p_context)
	    throws BridelinException, InternalException, StorageServerException
    {
	DocumentClassPropertyManager l_new = new DocumentClassPropertyManager(
		p_documentClassID, p_properties);

	// set all of the properties in the database
	l_new.setPropertyArrayInDB(p_context);

	return l_new;
    }

    /**
     * Creates a new DocumentClassPropertyManager object with properties that already exist in the database
     * 
     * @param p_documentClassID
     *            the ID of the DocumentClass to get the properties of
     * @param p_context
     *            context used to access the base schema.
     * @throws StorageServerException
     */
    public static DocumentClassPropertyManager initialize(int p_documentClassID,
	    Context p_context) throws StorageServerException
    {
	// get all of the DocumentClassProperties from the database
	JDBCConnection l_dbcon = ((ContextImpl) p_context)
		.getBaseDBConnection();
	DocumentClassPropertySql l_dcSql = null;
	JDBCResultSetWrapper l_jdbcRset = null;
	DocumentClassPropertyManager l_docClassPropDefs = null;

	try
	{
	    try
	    {
		l_dcSql = (DocumentClassPropertySql) l_dbcon
			.sqlClassLookup(m_className);

		l_jdbcRset = l_dcSql
			.getDocumentClassProperties(l_dbcon, p_documentClassID);

		// create holders to repeat for each property defn
		PropertyDefinition l_propDef = null;
		int l_position = -1;
		boolean l_mandatory = false;
		boolean l_deleteable = false;
		Vector l_propertyVector = new Vector();

		while (l_jdbcRset.next())
		{
		    // get the property define information
		    l_propDef = DeadPropertyDefinition.findDeadDefinition(
			    l_jdbcRset.getInt(1), p_context);
		    l_position = l_jdbcRset.getInt(2);
		    l_mandatory = l_jdbcRset.getString(3).equals("Y");
		    l_deleteable = l_jdbcRset.getString(4).equals("Y");

		    // Inserting at the stored position assumes rows arrive ordered by position with no
		    // gaps; a position greater than the current size throws IndexOutOfBoundsException.
		    l_propertyVector.add(l_position, new DocumentClassProperty(
			    l_propDef, l_mandatory, l_deleteable));
		}
		DocumentClassProperty[] l_properties = new DocumentClassProperty[l_propertyVector
			.size()];
		l_properties = (DocumentClassProperty[]) l_propertyVector
			.toArray(l_properties);

		l_docClassPropDefs = new DocumentClassPropertyManager(
			p_documentClassID, l_properties);
	    }
	    finally
	    {
		if (l_jdbcRset != null)
		    l_jdbcRset.close();
	    }
	    return l_docClassPropDefs;
	}
	catch (InternalException l_ie)
	{
	    throw new StorageServerException(
		    "DocumentClassPropertyDefintions:85 Error initializing",
		    l_ie, p_context);
	}
    }

    /**
     * Returns all of the properties assigned to this DocumentClassPropertyManager.
     * 
     * @return Array of DocumentClassProperty objects
     */
    public DocumentClassProperty[] getDocClassProperties()
    {
	return m_properties;
    }

    /**
     * Sets all of the DocumentClassProperty objects of this DocumentClassPropertyManager. Removes the current property
     * array and replaces it with the given array.
     * 
     * @param p_properties
     *            the array of DocumentClassProperties to set for this DocumentClassPropertyManager
     * @param p_context
     *            context used to access the base schema.
     * @throws BridelinException
     * @throws StorageServerException
     * @throws InternalException
     * @throws ClassificationPermissionsException
     *             if an undeleteable DocumentClassProperty is being deleted.
     */
    public void setDocumentClassProperties(
	    DocumentClassProperty[] p_properties, Context p_context)
	    throws BridelinException, StorageServerException, InternalException,
	    ClassificationPermissionsException
    {
	// The check runs before the replacement, so an undeleteable property that is missing from the
	// new array leaves both the array and the database untouched.
	checkSettingArray(p_properties, p_context);
	m_properties = p_properties;
	// A null argument becomes an empty array, which clears every property of this class in the
	// database.
	if (m_properties == null)
	    m_properties = new DocumentClassProperty[0];

	setPropertyArrayInDB(p_context);
    }

    /**
     * Insert a new DocumentClassProperty into the DocumentClassPropertyManager's array of properties. The added
     * property is saved to the database.
     * 
     * @param p_property
     *            the DocumentClassProperty being added
     * @param p_position
     *            the position to insert the new DocumentClassProperty
     * @param p_context
     *            context used to access the base schema.
     * @throws BridelinException
     * @throws InternalException
     * @throws StorageServerException
     */
    public void insertDocumentClassProperty(DocumentClassProperty p_property,
	    int p_position, Context p_context) throws BridelinException,
	    InternalException, StorageServerException
    {
	List l_propList = new ArrayList(Arrays.asList(m_properties));
	l_propList.add(p_position, p_property);
	// toArray reuses m_properties only when it is large enough. After an insert the list is one
	// longer, so a new array is always allocated.
	m_properties = (DocumentClassProperty[]) l_propList.toArray(m_properties);

	setPropertyArrayInDB(p_context);
    }

    /**
     * Add the given DocumentClassProperty to the end of the array of properties associated with this class. The
     * DocumentClassProperty is written to the database.
     * 
     * @param p_property
     *            DocumentClassProperty object that should be added
     * @param p_context
     *            context used to access the base schema.
     * @throws BridelinException
     */
    public void addDocumentClassProperty(DocumentClassProperty p_property,
	    Context p_context) throws BridelinException
    {
	// add the DocumentClassProperty to property array of the DocumentClassPropertyManager
	m_properties = ArrayUtil.add(m_properties, p_property);

	// add the new DocumentClassProperty to the database
	JDBCConnection l_dbcon = ((ContextImpl) p_context)
		.getBaseDBConnection();
	DocumentClassPropertySql l_dcSql = (DocumentClassPropertySql) l_dbcon
		.sqlClassLookup(m_className);
	// The position written is the last index of the array that has just grown. Only this one row
	// is inserted, and existing rows are left unchanged.
	l_dcSql.addDocumentClassProperty(l_dbcon, m_docClassID,
		((DeadPropertyDefinition) p_property.getDefinition(p_context))
			.getID(), m_properties.length - 1,
		p_property.isMandatory(), p_property.isDeleteable());

    }

    /**
     * Move the given DocumentClassProperty to the given position in this DocumentClassPropertyManager's array.
     * 
     * @param p_property
     *            DocumentClassProperty to move to the given position.
     * @param p_position
     *            index the DocumentClassProperty should be moved to.
     * @param p_context
     *            context used to access the base schema.
     * @throws BridelinException
     * @throws InternalException
     * @throws StorageServerException
     */
    public void moveDocumentClassProperty(DocumentClassProperty p_property,
	    int p_position, Context p_context) throws BridelinException,
	    InternalException, StorageServerException
    {
	// place the DocumentClassProperty to the given position and update the
	// DocumentClassPropertyManager's array

	if (!m_properties[p_position].equals(p_property))
	{ // if p_property is already at that position, don't do anything
	    List l_propList = new ArrayList(Arrays.asList(m_properties));
	    l_propList.remove(p_property);
	    l_propList.add(p_position, p_property);
	    // The list size equals the old array length, so toArray fills the existing array in place.
	    // Any caller holding the array returned by getDocClassProperties sees the reordered
	    // contents.
	    m_properties = (DocumentClassProperty[]) l_propList
		    .toArray(m_properties);

	    // reset the database
	    setPropertyArrayInDB(p_context);
	}
    }

    /**
     * Sets the deleteable bit of the given DocumentClassProperty to the given boolean. This change will be made to the
     * database.
     * 
     * @param p_property
     *            DocumentClassProperty to set deleteable to
     * @param p_deleteable
     *            boolean deleteable bit specifying whether the property is deleteable
     * @param p_context
     *            context used to access the base schema.
     * @throws BridelinException
     */
    public void setDocumentClassPropertyDeleteable(
	    DocumentClassProperty p_property, boolean p_deleteable,
	    Context p_context) throws BridelinException
    {
	if (p_property.isDeleteable() != p_deleteable)
	{
	    // indexOf uses equals, so the index is that of the first matching element. If the property
	    // is not in this manager, nothing is changed in memory or in the database.
	    int l_index = java.util.Arrays.asList(m_properties).indexOf(
		    p_property);
	    if (l_index != -1)
	    {
		// The flag is changed on the passed object before the database row is updated. If the
		// update throws, memory and the database disagree.
		p_property.m_deleteable = p_deleteable;

		// reset the database
		JDBCConnection l_dbcon = ((ContextImpl) p_context)
			.getBaseDBConnection();
		DocumentClassPropertySql l_dcSql = (DocumentClassPropertySql) l_dbcon
			.sqlClassLookup(m_className);
		// The row is updated in place using the current array index as its position. No other rows
		// are rewritten.
		l_dcSql
			.updateDocumentClassProperty(
				l_dbcon,
				m_docClassID,
				((DeadPropertyDefinition) p_property
					.getDefinition(p_context)).getID(),
				l_index, p_property.isMandatory(), p_property
					.isDeleteable());
	    }
	}
    }

    /**
     * Sets the mandatory bit of the given DocumentClassProperty to the given boolean. This change will be made to the
     * database.
     * 
     * @param p_property
     *            DocumentClassProperty to set mandatory to
     * @param p_mandatory
     *            boolean mandatory bit specifying whether the property is mandatory
     * @param p_context
     *            context used to access the base schema.
     * @throws BridelinException
     */
    public void setDocumentClassPropertyMandatory(
	    DocumentClassProperty p_property, boolean p_mandatory,
	    Context p_context) throws BridelinException
    {
	if (p_property.isMandatory() != p_mandatory)
	{
	    int l_index = java.util.Arrays.asList(m_properties).indexOf(
		    p_property);
	    if (l_index != -1)
	    {
		// The flag is changed on the passed object before the database update, as in
		// setDocumentClassPropertyDeleteable.
		p_property.m_mandatory = p_mandatory;

		// reset the database
		JDBCConnection l_dbcon = ((ContextImpl) p_context)
			.getBaseDBConnection();
		DocumentClassPropertySql l_dcSql = (DocumentClassPropertySql) l_dbcon
			.sqlClassLookup(m_className);
		l_dcSql
			.updateDocumentClassProperty(
				l_dbcon,
				m_docClassID,
				((DeadPropertyDefinition) p_property
					.getDefinition(p_context)).getID(),
				l_index, p_property.isMandatory(), p_property
					.isDeleteable());
	    }
	}
    }

    /**
     * Delete the given DocumentClassProperty. This is verifies that it is a deleteable property and then is
     * removed from the DocumentClassPropertyManager's array and from the database.
     * 
     * @param p_property
     *            DocumentClassProperty to delete to
     * @param p_context
     *            context used to access the base schema.
     * @throws BridelinException
     * @throws InternalException
     * @throws StorageServerException
     * @throws ClassificationPermissionsException
     */
    public void deleteDocumentClassProperty(DocumentClassProperty p_property,
	    Context p_context) throws BridelinException, InternalException,
	    StorageServerException, ClassificationPermissionsException
    {
	// remove the given DocumentClassProperty from the property array
	checkPropDeleteable(p_property, p_context);

	// checkPropDeleteable only reads the flag on the argument. It does not check whether the
	// property is actually in this manager's array.
	m_properties = ArrayUtil.remove(m_properties, p_property);

	setPropertyArrayInDB(p_context);
    }

    /**
     * Determine if the mandatory properties have all been defined on the given property array
     * 
     * @param p_properties
     *            the array of Property objects to check against
     * @param p_context
     *            context used to access the base schema.
     * @return boolean - the result of the check. Returns true if valid, false if not.
     * @throws BridelinException
     */
    public boolean arePropertiesValid(Property[] p_properties, Context p_context)
	    throws BridelinException
    {
	// Validity means every mandatory definition appears among p_properties with a non-null value.
	// Optional properties and extra properties are ignored.
	List l_requiredDocClassPropertyDefs = getRequiredProperties(p_context);
	int l_numRequiredProps = l_requiredDocClassPropertyDefs.size();
	// This is a quick rejection: fewer supplied properties than required definitions can never
	// cover them all.
	if (p_properties.length < l_numRequiredProps)
	{
	    // If there are less props than the required ones, it is invalid.
	    return false;
	}
	int l_requiredCount = 0;
	for (int i = 0; i < p_properties.length; i++)
	{
	    // Matching is done on PropertyDefinition equality, not on the DocumentClassProperty
	    // itself.
	    if (l_requiredDocClassPropertyDefs.contains(p_properties[i]
		    .getPropertyDefinition()))
	    {
		if (p_properties[i].getValue() == null)
		{
		    return false;
		}
		l_requiredCount++;
	    }
	}
	// Duplicates of one required definition are counted each time. For example, two values for
	// required A with required B missing gives a count of 2, which equals the 2 required, so the
	// check passes.
	return (l_requiredCount == l_numRequiredProps);
    }

    /**
     * Adds the default value of every mandatory property that is missing on the given entry and has a default.
     * 
     * @return true if at least one property was added
     */
    public boolean applyDefaultsToMandatory(FileSystemEntry p_entry,
	    Context p_context) throws StorageServerException
    {
	// Wraps any BridelinException that is not a StorageServerException, so callers only see
	// StorageServerException.
	try
	{
	    // Existing definitions on the entry are collected once, so each mandatory property is
	    // added at most once per call.
	    Property[] l_propArray = p_entry.getProperties(true, p_context);
	    List l_entryProps = new ArrayList(l_propArray.length);
	    for (int i = 0; i < l_propArray.length; i++)
	    {
		l_entryProps.add(l_propArray[i].getPropertyDefinition());
	    }

	    Iterator l_itr = getRequiredProperties(p_context).iterator();
	    PropertyDefinition l_mandatoryProp = null;
	    PropertyDefinitionValidator2 l_validator = null;
	    Object l_defaultValue = null;
	    boolean l_changed = false;
	    while (l_itr.hasNext())
	    {
		l_mandatoryProp = (PropertyDefinition) l_itr.next();
		l_validator = l_mandatoryProp
			.getPropertyDefinitionValidator2();
		// The default is fetched only when the property is missing from the entry. A mandatory
		// property with a null default is skipped and does not set l_changed.
		if (!(l_entryProps.contains(l_mandatoryProp))
			&& ((l_defaultValue = l_validator.getDefaultValue()) != null))
		{
		    // The branch is chosen by the datatype code from getDatatype. For the array types, a
		    // single default value is wrapped into a one-element array.
		    if (l_mandatoryProp.getDatatype() == 7)
		    {
			p_entry.addBooleanProperty(l_mandatoryProp,
				(Boolean) l_defaultValue, false,
				p_context);
		    }
		    else if (l_mandatoryProp.getDatatype() == 8)
		    {
			Boolean[] l_value = null;
			if (l_defaultValue instanceof java.lang.Boolean[])
			    l_value = (Boolean[]) l_defaultValue;
			else
			    l_value = new Boolean[] { (Boolean) l_defaultValue };
			p_entry.addBooleanArrayProperty(l_mandatoryProp, l_value,
				false, p_context);
		    }
		    else if (l_mandatoryProp.getDatatype() == 3)
		    {
			p_entry.addLongProperty(l_mandatoryProp,
				(Long) l_defaultValue, false, p_context);
		    }
		    else if (l_mandatoryProp.getDatatype() == 4)
		    {
			Long[] l_value = null;
			if (l_defaultValue instanceof java.lang.Long[])
			    l_value = (Long[]) l_defaultValue;
			else
			    l_value = new Long[] { (Long) l_defaultValue };
			p_entry.addLongArrayProperty(l_mandatoryProp, l_value,
				false, p_context);
		    }
		    else if (l_mandatoryProp.getDatatype() == 11)
		    {
			p_entry.addBigDecimalProperty(l_mandatoryProp,
				(BigDecimal) l_defaultValue, false, p_context);
		    }
		    else if (l_mandatoryProp.getDatatype() == 12)
		    {
			BigDecimal[] l_value = null;
			if (l_defaultValue instanceof BigDecimal[])
			    l_value = (BigDecimal[]) l_defaultValue;
			else
			    l_value = new BigDecimal[] { (BigDecimal) l_defaultValue };
			p_entry.addBigDecimalArrayProperty(l_mandatoryProp,
				l_value, false, p_context);
		    }
		    else if (l_mandatoryProp.getDatatype() == 9)
		    {
			p_entry.addShortStringProperty(l_mandatoryProp,
				(String) l_defaultValue, false, p_context);
		    }
		    else if (l_mandatoryProp.getDatatype() == 10)
		    {
			String[] l_value = null;
			if (l_defaultValue instanceof java.lang.String[])
			    l_value = (String[]) l_defaultValue;
			else
			    l_value = new String[] { (String) l_defaultValue };
			p_entry.addShortStringArrayProperty(l_mandatoryProp,
				l_value, false, p_context);
		    }
		    else if (l_mandatoryProp.getDatatype() == 1)
		    {
			p_entry.addStringProperty(l_mandatoryProp,
				(String) l_defaultValue, false, p_context);
		    }
		    else if (l_mandatoryProp.getDatatype() == 2)
		    {
			String[] l_value = null;
			if (l_defaultValue instanceof java.lang.String[])
			    l_value = (String[]) l_defaultValue;
			else
			    l_value = new String[] { (String) l_defaultValue };
			p_entry.addStringArrayProperty(l_mandatoryProp, l_value,
				false, p_context);
		    }
		    else if (l_mandatoryProp.getDatatype() == 5)
		    {
			p_entry.addTimestampProperty(l_mandatoryProp,
				(java.sql.Timestamp) l_defaultValue, false,
				p_context);
		    }
		    else if (l_mandatoryProp.getDatatype() == 6)
		    {
			Timestamp[] l_value = null;
			if (l_defaultValue instanceof java.sql.Timestamp[])
			    l_value = (Timestamp[]) l_defaultValue;
			else
			    l_value = new Timestamp[] { (Timestamp) l_defaultValue };
			p_entry.addTimestampArrayProperty(l_mandatoryProp,
				l_value, false, p_context);
		    }
		    // This is set even when the datatype matches no branch and nothing was added.
		    l_changed = true;
		}
	    }

	    return l_changed;
	}
	catch (BridelinException l_xe)
	{
	    if (l_xe instanceof StorageServerException)
		throw (StorageServerException) l_xe;
	    throw new StorageServerException(
		    "Error applying default mandatory properties", l_xe,
		    p_context);
	}
    }

    /**
     * Returns an array of PropertyDefinition objects that correspond to the given DocumentClassProperty array.
     * 
     * @param p_documentClassProperties
     *            DocumentClassProperty objects to get PropertyDefinitions for be retrieved
     * @param p_context
     *            context used to access the base schema.
     * @return Array of PropertyDefinition objects
     * @throws BridelinException
     */
    public static PropertyDefinition[] getPropertyDefinitions(
	    DocumentClassProperty[] p_documentClassProperties, Context p_context)
	    throws BridelinException
    {

	// A null argument throws NullPointerException. An empty array returns an empty result.
	PropertyDefinition[] l_propertyDefinitions = new PropertyDefinition[p_documentClassProperties.length];

	for (int i = 0; i < p_documentClassProperties.length; i++)
	{
	    l_propertyDefinitions[i] = p_documentClassProperties[i]
		    .getDefinition(p_context);
	}

	return l_propertyDefinitions;
    }

    /**
     * Determines whether a specific PropertyDefinition object is in use as a document class property.
     * 
     * @param p_propDef
     *            PropertyDefinition object to check if it has been used
     * @param p_context
     *            context used to access the base schema.
     * @return boolean indicating whether the property definition is used
     * @throws StorageServerException
     */
    public static boolean isPropertyUsed(PropertyDefinition p_propDef,
	    Context p_context) throws StorageServerException
    {
	JDBCConnection l_dbcon = ((ContextImpl) p_context)
		.getBaseDBConnection();
	JDBCResultSetWrapper l_jdbcRset = null;

	try
	{
	    try
	    {
		DocumentClassPropertySql l_dcSql = (DocumentClassPropertySql) l_dbcon
			.sqlClassLookup(m_className);
		l_jdbcRset = l_dcSql.isPropertyUsed(l_dbcon,
			((DeadPropertyDefinition) p_propDef).getID());

		// Any returned row means the definition is assigned to at least one document class.
		return (l_jdbcRset.next() ? true : false);
	    }
	    finally
	    {
		if (l_jdbcRset != null)
		    l_jdbcRset.close();
	    }
	}
	catch (InternalException l_ie)
	{
	    throw new StorageServerException(
		    "DocumentClassPropertyDefintions:244 Error in isPropertyUsed",
		    l_ie, p_context);
	}
    }

    /**
     * Checks if any of the DocumentClassProperty objects are mandatory and do not have defaults.
     * 
     * @param p_properties
     *            DocumentClassProperty array to check for mandatory properties without defaults
     * @param p_context
     *            context used to access the base schema.
     * @return boolean result of the check
     * @throws StorageServerException
     */
    public static boolean checkForMandatoryWithoutDefaults(
	    DocumentClassProperty[] p_properties, Context p_context)
	    throws StorageServerException
    {
	// check there are any properties being added
	if (p_properties == null || p_properties.length == 0)
	    return false;

	for (int i = 0; i < p_properties.length; i++)
	{
	    try
	    {
		if (p_properties[i].isMandatory())
		{
		    PropertyDefinitionValidator2 l_validator = p_properties[i]
			    .getDefinition(p_context)
			    .getPropertyDefinitionValidator2();
		    // Returns on the first mandatory property with no default; the remaining properties
		    // are not checked.
		    if (l_validator.getDefaultValue() == null)
			return true;
		}
	    }
	    catch (BridelinException l_xe)
	    {
		if (l_xe instanceof StorageServerException)
		    throw (StorageServerException) l_xe;
		throw new StorageServerException(
			"DocumentClassPropertyManager:263 Error checking new Properties for Mandatory Violations.",
			l_xe, p_context);
	    }
	}

	return false;
    }

    // PRIVATE

    /**
     * Creates a new DocumentClassPropertyManager object.
     * 
     * @param p_docClassID
     *            ID of the DocumentClass this property manager is for
     * @param p_properties
     *            the current list of properties for the DocumentClass
     */
    private DocumentClassPropertyManager(int p_docClassID,
	    DocumentClassProperty[] p_properties)
    {
	m_docClassID = p_docClassID;
	// A null argument is normalized to an empty array, so the other methods can read
	// m_properties.length without a null check.
	if (p_properties == null)
	    m_properties = new DocumentClassProperty[0];
	else
	    m_properties = p_properties;
    }

    // WRITE OUT THE PROPERTY ARRAY
    private void setPropertyArrayInDB(Context p_context) throws BridelinException
    {
	// get the connection, setup the DocumentClassPropertySql object and clear the current document class properties
	JDBCConnection l_dbcon = ((ContextImpl) p_context)
		.getBaseDBConnection();
	DocumentClassPropertySql l_dcSql = (DocumentClassPropertySql) l_dbcon
		.sqlClassLookup(m_className);
	// Every rewrite deletes all rows for this class first and then re-inserts them, so each stored
	// position always matches the array index. For example, after deleting index 1 of three
	// properties, the old index 2 is stored as 1.
	l_dcSql.clearDocumentClassProperties(l_dbcon, m_docClassID);

	// With an empty array, only the clear step runs, which leaves no rows for this class.
	if (m_properties != null && m_properties.length > 0)
	{ // make sure there is something in the array to write
	    // write out to the database all of the properties along with their position
	    for (int i = 0; i < m_properties.length; i++)
	    {
		// Each property is written with its array index as its position, which is the order that
		// initialize rebuilds.
		l_dcSql.addDocumentClassProperty(l_dbcon, m_docClassID,
			((DeadPropertyDefinition) m_properties[i]
				.getDefinition(p_context)).getID(), i,
			m_properties[i].isMandatory(), m_properties[i]
				.isDeleteable());
	    }
	}
    }

    // RETURN A LIST OF MANDATORY PROPERTIES
    private List getRequiredProperties(Context p_context)
	    throws BridelinException
    {
	// make a list of PropertyDefinitions
	List l_list = new ArrayList();

	// collect the definitions of all mandatory properties
	for (int i = 0; i < m_properties.length; i++)
	{
	    // The order of the returned definitions follows the order of the property array.
	    if (m_properties[i].isMandatory())
		l_list.add(m_properties[i].getDefinition(p_context));
	}
	return l_list;
    }

    // CHECK IF THE NEW ARRAY CONTAINS ALL OF THOSE FROM THE OLD ARRAY
    private void checkSettingArray(DocumentClassProperty[] p_newArray,
	    Context p_context) throws ClassificationPermissionsException
    {
	List l_new = null;
	// setup the new array list; an empty or missing new array means every current property would be removed
	if (p_newArray != null && p_newArray.length > 0)
	    l_new = java.util.Arrays.asList(p_newArray);
	else
	    l_new = new ArrayList();

	for (int i = 0; i < m_properties.length; i++)
	{
	    // Membership is tested with equals against the new array.
	    if (!l_new.contains(m_properties[i]))
	    {
		if (!m_properties[i].isDeleteable())
		    throw new ClassificationPermissionsException(
			    "DocumentClassPropertyManager:345 Can not delete undeleteable DocumentClassProperty",
			    p_context);
	    }
	}
    }

    // Check to see if this DocumentClassProperty can be deleted
    private void checkPropDeleteable(DocumentClassProperty p_property,
	    Context p_context) throws ClassificationPermissionsException
    {
	if (!p_property.isDeleteable())
	    throw new ClassificationPermissionsException(
		    "DocumentClassPropertyManager:350 Can not delete undeleteable DocumentClassProperty",
		    p_context);
    }

    // CLASS VARIABLES
    private int m_docClassID;

    // array of DocumentClassProperties
    private DocumentClassProperty[] m_properties;

    // class name
    private static String m_className = "com.bridelin.storageServer.classification.properties.DocumentClassPropertyManager";

    static
    {
	ClassVersionCache
		.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/properties/DocumentClassPropertyManager.java#34 $");
    }

}// end class DocumentClassPropertyManager
