package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyImpl;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyChangedEventImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyOwner;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.webdav.NoBridelinResource;
import com.bridelin.webdav.WebdavResource;

import java.util.Set;

/**
 * The WebDAV Property implementation
 *
 * @see com.bridelin.common.properties.PropertyImpl
 *
 */
public abstract class WebdavPropertyImpl extends PropertyImpl
{
	static
	{
	    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/WebdavPropertyImpl.java#22 $");
	}
	protected WebdavResource m_resource;

	//***************************** Public Methods *****************************


	/**
	 * Sets the property's value.
	 *
	 * @param   p_value    	See @see com.bridelin.webdav.properties.WebdavPropertyImpl#setPropertyValue
	 * @param   p_valueLanguage    	See @see com.bridelin.webdav.properties.WebdavPropertyImpl#setPropertyValue
	 * @param   p_valueNamespaces    	See @see com.bridelin.webdav.properties.WebdavPropertyImpl#setPropertyValue
	 * @param   p_checkPermissions    	See @see com.bridelin.webdav.properties.WebdavPropertyImpl#setPropertyValue
	 * @param   p_context    	See @see com.bridelin.webdav.properties.WebdavPropertyImpl#setPropertyValue
	 * @exception   PropertyException If there is a general error setting the property.
	 * @exception   PropertyValueFormatException If the new value is invalid.
	 * @exception   InvalidPropertyValueException If this property value does not pass validation.
	 * @exception   PropertyWriteException If this property cannot be written.
	 * @exception   StorageServerException If an unexpected error occurs.
	 */
	public final void setPropertyValue(String p_value, String p_valueLanguage, Set<Namespace> p_valueNamespaces, boolean p_checkPermissions, Context p_context)
		throws InvalidPropertyValueException, PropertyException, StorageServerException,
			   PropertyValueFormatException, PropertyWriteException
	{
		// When requested, write permission on the entry is checked first, so a denied caller fails
		// before any value is read or changed.
		checkWritePermissions(p_checkPermissions, (DirectoryEntry)m_resource.getEntry(), this, p_context);


		// The old value stays null for a NoBridelinResource. Because a non-null new value never
		// equals null, a change event is then always queued.
		String l_oldValue = null;

		//The old value is not read when there is no associated Bridelin file
		if( !(m_resource instanceof NoBridelinResource))
		{
			// The old value must be read before the write, or the comparison in
			// throwPropChangeEvent would see the new value and never fire.
			l_oldValue = getValue();
		}

		// If the write throws, the method exits here and no change event is queued.
		internalSetPropertyValue(p_value, p_valueLanguage, p_valueNamespaces); //throws a PropertyWriteException if not implemented

		// The event goes out only after a successful write, and only if the value actually differs
		// from the old one.
		throwPropChangeEvent(p_value, l_oldValue);
	} //setPropertyValue


	/**
	 * Returns the resource passed to the constructor, so it can be null if the constructor was
	 * given null.
	 */
	public WebdavResource getWebdavResource()
	{
	    return m_resource;
	}

	/**
	* Get the resource that this property applies to
	* @return Returns the file system entry
	*/
	public FileSystemEntry getFileSystemEntry()
	{
		return m_resource.getEntry();
	} //getFileSystemEntry ()

	/**
	* Get the resource that this property applies to
	* @return Returns the file system entry
	*/
	public PropertyOwner getPropertyOwner()
	{
		return m_resource.getEntry();
	} //getPropertyOwner ()

	//***************************** Constructors *****************************

	/**
	 * The base constructor that must be called after creation of a WebdavProperty object
	 */
    protected WebdavPropertyImpl (PropertyDefinitionImpl p_propDef, WebdavResource p_resource)
    {
		// Every subclass passes its own static definition, so each property instance is tied to
		// one PropertyID.
		super(p_propDef);
		m_resource = p_resource;
    } //WebdavPropertyImpl


	/**
	 * Sets the property value of this file entry (will follow the WebDAV sematics in the property method classes).
	 *
	 * <br><br><b>Note:</b> WebDAV properties may define specific handling of this method by overriding it. It is
	 * recommended that if you do so you look closely at the specification for the specific property that you are
	 * setting.
	 *
	 * @param   p_value    			The value that you want to set the property to
	 * @param   p_valueLanguage		ISO 3166/ISO 639 language tag (internal default, similar to xml:lang for xml:fragments)
	*
	 * @exception   PropertyException If there is a general error setting the property.
	 * @exception   PropertyValueFormatException If the new value is invalid.
	 * @exception   InvalidPropertyValueException If this property value does not pass validation.
	 * @exception   PropertyWriteException If this property cannot be written.
	 * @exception   StorageServerException If an unexpected error occurs.
	 */
	protected void internalSetPropertyValue(String p_value, String p_valueLanguage, Set<Namespace> p_valueNamespaces)
		throws InvalidPropertyValueException, PropertyException, StorageServerException,
			   PropertyValueFormatException, PropertyWriteException
	{
		// The default makes a property read-only. Subclasses that do not override this reject
		// every set with a write failure.
		throw new PropertyWriteException(this, m_resource.getContext());
	} //internalSetPropertyValue

	/**
	 * Adds a property changed event to the entry's context when the value has changed
	 */
	private void throwPropChangeEvent( String p_newValue, String p_oldValue ) throws VetoEventException
	{
		// A null new value throws NullPointerException here, after the underlying write has
		// already happened.
		if( !p_newValue.equals(p_oldValue))
		{
			DirectoryEntry l_entry = (DirectoryEntry)m_resource.getEntry();
			// The event is queued on the entry's own context, which is not necessarily the context
			// held by the resource.
			ContextImpl l_context = (ContextImpl)l_entry.getContext();
			FileSystemEntryPropertyChangedEventImpl l_event = new FileSystemEntryPropertyChangedEventImpl(l_entry, m_propDef.getPropertyID() ,p_newValue );
			// The second argument is passed as true.
			l_context.addEvent( l_event, true );
		}
	}

} //class WebdavPropertyImpl
