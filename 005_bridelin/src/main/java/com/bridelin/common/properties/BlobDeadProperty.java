package com.bridelin.common.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.util.Base64StringInputStream;
import com.bridelin.util.Base64StringUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A Blob is stored Base64 encoded, split into chunks as a StringArrayDeadProperty
 * so that values larger than a single chunk can be stored.
 */
public class BlobDeadProperty extends StringArrayDeadProperty
{
	/**
	 * constructor
	 */
	protected BlobDeadProperty(DeadPropertyDefinition p_def, String[] p_stringValue, InternalPropertyOwner p_owner, int p_versionNumber)
		{
		super(p_def, p_stringValue, p_owner, p_versionNumber);
		}

	/** The max length of an encoded chunk of the blob */
	public static final int MAX_ENCODED_CHUNK_LENGTH = 2000;
	/**
	 * Each encoded chunk holds at most MAX_ENCODED_CHUNK_LENGTH characters, so a value that
	 * encodes to 4500 characters is stored as three chunks of 2000, 2000 and 500.
	 */
	public static final int DATATYPE_BLOB = 14;
	private byte[] m_byteBuffer;

	/** id and rev strings */
	static
	 	{
	 	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/BlobDeadProperty.java#8 $");
	 	}
	/**
	 * Get the value of the property, in its NativeType
	 * @return get the value of the property as an InputStream
	 */
	public Object getNativeValue()
		{
		return getStreamValue();
		}

	/**
	 * Get the value of the property, in its byte form
	 * @return get the value of the Blob property as a byte array
	 */
	public byte[] getByteValue()
		{
		// The decode is done once and cached; setNativeValue with a byte array fills the cache
		// directly, while a stream or null value clears it.
		if(m_byteBuffer == null)
			m_byteBuffer = Base64StringUtil.decode(m_stringValue, MAX_ENCODED_CHUNK_LENGTH);
		return m_byteBuffer;
		}

	/**
	 * Get the value of the property, in a stream form
	 * @return an InputStream pointing to the value of the stored blob - might be very large!
	 */
	public InputStream getStreamValue()
		{
		//creates a new stream each time, so you can read the Blob more than once if you wish.
		return new Base64StringInputStream(m_stringValue, MAX_ENCODED_CHUNK_LENGTH);
		}

	/**
	 * Set the property value - for a native type - non String
	 * @param p_value The Object value to set the property to, a byte array or an InputStream
	 * @param p_checkPermissions true checks ACLs if the AttachedPrincipalSet of the Context to see if this property can be set, false doesn't perform this check
	 * @param p_context The Context to use for this operation in DB operations
	 * @throws PropertyValueFormatException if the value is not of the correct native type
	 */
	public void setNativeValue(Object p_value, boolean p_checkPermissions, com.bridelin.security.api.Context p_context) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException
		{
		//decompose the string to fit into the proper lengths
		String[] l_storedValue = null;
		m_byteBuffer = null;
		if(p_value instanceof byte[])
			{
			// The byte array is kept as the cached decoded value, so later reads through
			// getByteValue skip decoding; this caches the caller's own array, not a copy.
			l_storedValue = Base64StringUtil.encodeAndChunk(new ByteArrayInputStream((byte[])p_value), MAX_ENCODED_CHUNK_LENGTH, p_context);
			//store as the byte value too, for future reads
			m_byteBuffer = (byte[])p_value;
			}
		else if(p_value instanceof InputStream)
			l_storedValue = Base64StringUtil.encodeAndChunk((InputStream)p_value, MAX_ENCODED_CHUNK_LENGTH, p_context);
		else if(p_value != null)
			throw new PropertyValueFormatException("BlobDeadProperty:66 - Invalid property value: " + p_value, p_context);
		// A null value passes the type checks above and reaches here as a null array.
		super.setNativeValue(l_storedValue, p_checkPermissions, p_context);
		}

	/**
	 * Accepts a byte array, an InputStream or an already encoded String array; anything else,
	 * including null, is rejected before anything is written.
	 */
	protected static DeadProperty internalCreateProp(InternalPropertyOwner p_owner, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue, com.bridelin.security.api.Context p_context) throws StorageServerException, DuplicatePropertyException, PropertyValueFormatException, InvalidPropertyValueException
		{
		String[] l_storedValue = null;
		//decompose the string to fit into the proper lengths
		if(p_propValue instanceof byte[])
			l_storedValue = Base64StringUtil.encodeAndChunk(new ByteArrayInputStream((byte[]) p_propValue), MAX_ENCODED_CHUNK_LENGTH, p_context);
		else if(p_propValue instanceof InputStream)
			l_storedValue = Base64StringUtil.encodeAndChunk((InputStream) p_propValue, MAX_ENCODED_CHUNK_LENGTH, p_context);
		else if(p_propValue instanceof String[])
			l_storedValue = (String[])p_propValue;
		else
			throw new PropertyValueFormatException("BlobDeadProperty:66", p_context);

		//verify the value is good to store
		DeadProperty.checkValueValid(p_propDef, l_storedValue, p_owner, p_context);
		//private method that does write value to the db - The blob has only the encoded values stored to db
		DeadProperty.internalWriteToDB(p_owner, p_versionNumber, p_propDef, null, null, null, l_storedValue, null, null, null, null, p_context);
		// The property keeps the encoded chunks, not the raw bytes, so the first getByteValue call
		// decodes them.
		return new BlobDeadProperty(p_propDef, l_storedValue, p_owner, p_versionNumber);
		}

	}
